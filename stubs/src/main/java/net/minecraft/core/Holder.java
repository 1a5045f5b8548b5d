// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** True when the value is registered under this key. */
    default boolean is(ResourceKey<T> key) {
        Registry<T> registry = Registry.byName(key.registry());
        return registry != null && key.location().equals(registry.idOf(value()));
    }

    /** True when the value's id is listed in the tag. */
    default boolean is(TagKey<T> tag) {
        Registry<T> registry = Registry.byName(tag.registry().location());
        return registry != null && registry.tagContains(tag, value());
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}

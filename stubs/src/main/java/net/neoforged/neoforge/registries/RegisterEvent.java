// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Posted on the mod bus once per registry; each DeferredRegister of that registry fills it then. */
public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** Host entry point: posts the event for every registry in BuiltInRegistries.ORDER. */
    public static void postAll(IEventBus modBus) {
        for (Registry<?> registry : BuiltInRegistries.ORDER) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}

// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/** A readable and writable place holding one stack (e.g. the stack carried on the cursor). */
public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);

    static SlotAccess of(Supplier<ItemStack> getter, Consumer<ItemStack> setter) {
        return new SlotAccess() {
            @Override public ItemStack get() { return getter.get(); }
            @Override public boolean set(ItemStack stack) { setter.accept(stack); return true; }
        };
    }
}

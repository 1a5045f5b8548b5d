// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    @Override public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize(stack)) stack.setCount(getMaxStackSize(stack));
        setChanged();
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items[slot] = ItemStack.EMPTY;
        return stack;
    }

    /** Merges into matching stacks, then fills empty slots; returns what did not fit (EMPTY if all did). */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            ItemStack existing = items[i];
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (move > 0) { existing.grow(move); rest.shrink(move); setChanged(); }
            }
        }
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = rest.split(getMaxStackSize(rest));
                setChanged();
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /**
     * Empty in this stub, so nothing hears about changes; the game's SimpleContainer calls each of
     * its registered listeners here.
     */
    @Override public void setChanged() {}

    @Override public String toString() {
        List<String> parts = new ArrayList<>();
        for (ItemStack stack : items) if (!stack.isEmpty()) parts.add(stack.toString());
        return parts.toString();
    }
}

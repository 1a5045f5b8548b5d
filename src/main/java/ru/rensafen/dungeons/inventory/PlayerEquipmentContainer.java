package ru.rensafen.dungeons.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A live 4-slot view of the player's worn armour: index 0 head, 1 chest, 2 legs, 3 feet, the order
 * of GrandiaInventoryMenu's armour slots. It holds no items itself, so every read and write goes
 * to the player's equipment.
 */
public class PlayerEquipmentContainer implements Container {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private final Player player;

    public PlayerEquipmentContainer(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return SLOTS.length;
    }

    @Override
    public boolean isEmpty() {
        for (EquipmentSlot slot : SLOTS) {
            if (!player.getItemBySlot(slot).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        return index >= 0 && index < SLOTS.length ? player.getItemBySlot(SLOTS[index]) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        ItemStack stack = getItem(index);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        // split takes from the worn stack itself; writing it back keeps the player's slot in step.
        ItemStack taken = stack.split(count);
        setItem(index, stack);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        ItemStack stack = getItem(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        player.setItemSlot(SLOTS[index], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        if (index >= 0 && index < SLOTS.length) {
            player.setItemSlot(SLOTS[index], stack);
        }
    }

    @Override
    public void setChanged() {
        player.getInventory().setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        for (EquipmentSlot slot : SLOTS) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}

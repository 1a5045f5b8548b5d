// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;

/**
 * Slots shown together, plus the stack carried on the cursor. Clicks are handled plainly:
 * PICKUP (button 0 all, 1 half / one), QUICK_MOVE (the menu's quickMoveStack, repeated while it moves
 * something), SWAP (button 0-8 hotbar, 40 offhand), THROW (button 0 one, 1 the stack); slot id -999 with
 * PICKUP drops the carried stack.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    /** Nothing to send: both sides live in one process. */
    public void broadcastChanges() {}

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack; }

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) giveBack(player, carried);
        carried = ItemStack.EMPTY;
    }

    /** Every stack left in the container goes back to the player (inventory, else dropped). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) giveBack(player, stack);
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * Moves the stack into slots [start, end) (backwards if reverse): first merging into equal stacks,
     * then into empty slots. Shrinks the stack in place; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack existing = slot.getItem();
                if (existing.isEmpty() || existing == stack || !ItemStack.isSameItemSameComponents(stack, existing) || !slot.mayPlace(stack)) continue;
                int room = slot.getMaxStackSize(existing) - existing.getCount();
                if (room <= 0) continue;
                int amount = Math.min(room, stack.getCount());
                existing.grow(amount);
                stack.shrink(amount);
                slot.setChanged();
                moved = true;
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            if (amount <= 0) continue;
            slot.set(stack.split(amount));
            moved = true;
        }
        return moved;
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only four click types are handled here, while vanilla's ClickType also has CLONE,
        // QUICK_CRAFT and PICKUP_ALL, so drag-splitting, middle-click cloning and double-click
        // gathering do not exist in this stub.
        switch (clickType) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> quickMove(slotId, player);
            case SWAP -> swap(slotId, button, player);
            case THROW -> throwFromSlot(slotId, button, player);
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private boolean validSlot(int slotId) { return slotId >= 0 && slotId < slots.size(); }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? takeCarried() : carried.split(1), true);
            return;
        }
        if (!validSlot(slotId)) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        boolean primary = button == 0;
        // NeoForge's hook: a handler may take over the click (and cancel the default).
        SlotAccess carriedAccess = SlotAccess.of(this::getCarried, this::setCarried);
        // Only the NeoForge event can take over the click here; vanilla also lets the carried
        // item's overrideStackedOnOther and the slot item's overrideOtherStackedOnMe take it, and
        // this stub never calls those.
        if (NeoForge.EVENT_BUS.post(new ItemStackedOnOtherEvent(carried, inSlot, primary ? ClickAction.PRIMARY : ClickAction.SECONDARY, player, carriedAccess)).isCanceled()) return;
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(primary ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(carried)) {
                int amount = Math.min(primary ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                if (amount > 0) slot.set(carried.split(amount));
            }
        } else if (ItemStack.isSameItemSameComponents(carried, inSlot)) {
            if (slot.mayPlace(carried)) {
                int amount = Math.min(primary ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                if (amount > 0) {
                    inSlot.grow(amount);
                    carried.shrink(amount);
                    slot.setChanged();
                }
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack put = carried;
            carried = inSlot;
            slot.set(put);
        }
    }

    private ItemStack takeCarried() {
        ItemStack stack = carried;
        carried = ItemStack.EMPTY;
        return stack;
    }

    private void quickMove(int slotId, Player player) {
        if (!validSlot(slotId)) return;
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        // The cap of 64 repeats belongs to this stub. Vanilla keeps calling quickMoveStack with no
        // limit for as long as it returns a non-empty stack of the same item as the slot holds.
        for (int guard = 0; guard < 64 && !moved.isEmpty() && slot.hasItem() && slot.getItem().getItem() == moved.getItem(); guard++) {
            moved = quickMoveStack(player, slotId);
        }
    }

    private void swap(int slotId, int button, Player player) {
        if (!validSlot(slotId) || !((button >= 0 && button < 9) || button == 40)) return;
        Slot slot = slots.get(slotId);
        Inventory inventory = player.getInventory();
        if (slot.container == inventory && slot.getSlotIndex() == button) return;
        ItemStack held = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (held.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                slot.set(ItemStack.EMPTY);
                inventory.setItem(button, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(held)) {
                int max = slot.getMaxStackSize(held);
                if (held.getCount() > max) {
                    slot.set(held.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.set(held);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(held) && held.getCount() <= slot.getMaxStackSize(held)) {
            slot.set(held);
            inventory.setItem(button, inSlot);
        }
        inventory.setChanged();
    }

    private void throwFromSlot(int slotId, int button, Player player) {
        if (!carried.isEmpty() || !validSlot(slotId)) return;
        Slot slot = slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) return;
        ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        if (!thrown.isEmpty()) player.drop(thrown, true);
    }
}

/*
 * Menu for a smith upgrade with two input slots, an output slot that refuses placement, and the
 * player's nine hotbar slots. Button 0 from the client makes the server merge item and resource
 * through GrandiaEquipment.mergeSmithUpgrade, use one of each and place the result. Slot indexes
 * 0–2 are the smith container and 3–11 the hotbar; quickMoveStack and the locked-hotbar click
 * check rely on that order. Items still in the container go back to the player when the menu
 * closes on the server.
 */
package ru.rensafen.dungeons.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;

public final class GrandiaSmithMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = GrandiaInventoryMenu.MAIN_DRAW_W;
    public static final int PANEL_DRAW_W = 176;
    /**
     * Centres the 176 px panel within the shared inventory width.
     */
    public static final int PANEL_X = (IMAGE_WIDTH - PANEL_DRAW_W) / 2;
    public static final int HOTBAR_Y = 100;
    /**
     * Height is the hotbar top plus the hotbar height plus an 8 px margin.
     */
    public static final int IMAGE_HEIGHT = HOTBAR_Y + GrandiaInventoryMenu.HOTBAR_DRAW_H + 8;

    private static final int ITEM_SLOT = 0;
    private static final int RESOURCE_SLOT = 1;
    private static final int RESULT_SLOT = 2;
    private static final int PLAYER_HOTBAR_START = 3;
    private final SimpleContainer container = new SimpleContainer(3);

    /**
     * Network constructor; no extra data is read from the buffer.
     */
    public GrandiaSmithMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory);
    }

    public GrandiaSmithMenu(int containerId, Inventory inventory) {
        super(GrandiaMenuTypes.SMITH.get(), containerId);
        addSlot(new Slot(container, ITEM_SLOT, PANEL_X + 30, 35));
        addSlot(new Slot(container, RESOURCE_SLOT, PANEL_X + 80, 35));
        addSlot(new SmithResultSlot(container, RESULT_SLOT, PANEL_X + 133, 35));
        // Hotbar slots are added after the three container slots, which is what
        // PLAYER_HOTBAR_START = 3 assumes.
        for (int col = 0; col < 9; col++) {
            addSlot(new GrandiaInventoryMenu.HotbarLockedSlot(inventory, col, GrandiaInventoryMenu.getHotbarSlotX(IMAGE_WIDTH, col), GrandiaInventoryMenu.getHotbarSlotY(HOTBAR_Y)));
        }
    }

    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        // Calls on the client return false, so the merge only happens on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        return switch (id) {
            case 0 -> upgrade(serverPlayer);
            default -> false;
        };
    }

    private boolean upgrade(ServerPlayer player) {
        ItemStack target = container.getItem(ITEM_SLOT);
        ItemStack resource = container.getItem(RESOURCE_SLOT);
        ItemStack result = GrandiaEquipment.mergeSmithUpgrade(target, resource);
        // An empty result means the pair cannot be merged, and no input is consumed. A result not
        // yet taken out blocks the merge, since setItem would overwrite it.
        if (result.isEmpty() || !container.getItem(RESULT_SLOT).isEmpty()) return false;

        // The stacks come straight from the container, so shrinking them uses the inputs in place;
        // a resource stack of 3 leaves 2.
        target.shrink(1);
        resource.shrink(1);
        container.setItem(RESULT_SLOT, result);
        if (target.isEmpty()) container.setItem(ITEM_SLOT, ItemStack.EMPTY);
        if (resource.isEmpty()) container.setItem(RESOURCE_SLOT, ItemStack.EMPTY);
        container.setChanged();
        return true;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        return true;
    }

    @NotNull
    @Override
    public ItemStack quickMoveStack(@NotNull Player player, int index) {
        // An out-of-range index moves nothing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();

        // Locked hotbar items refuse shift-moves and show the locked message instead.
        if (index >= PLAYER_HOTBAR_START && GrandiaEquipment.isHotbarLockedForPlayer(player, original)) {
            GrandiaEquipment.showCursedCombatLocked(player, original);
            return ItemStack.EMPTY;
        }

        // The result and both inputs move into the hotbar, filled from the end because of the
        // reverse flag.
        if (index == RESULT_SLOT) {
            if (!moveItemStackTo(original, PLAYER_HOTBAR_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (index < PLAYER_HOTBAR_START) {
            if (!moveItemStackTo(original, PLAYER_HOTBAR_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(original, ITEM_SLOT, RESULT_SLOT, false)) {
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks the original in place; a fully moved stack leaves the slot
        // cleared.
        if (original.isEmpty()) slot.set(ItemStack.EMPTY);
        slot.setChanged();
        return copy;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Locked hotbar clicks are stopped before the default slot handling runs.
        if (GrandiaInventoryMenu.blockLockedHotbarClick(this, slotId, button, clickType, player, PLAYER_HOTBAR_START)) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void removed(@NotNull Player player) {
        super.removed(player);
        // Returning items only on the server keeps them from being handed back twice.
        if (!player.level().isClientSide) clearContainer(player, container);
    }

    private static final class SmithResultSlot extends Slot {
        private SmithResultSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            return false;
        }
    }
}

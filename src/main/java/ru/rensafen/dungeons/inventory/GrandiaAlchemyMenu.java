/*
 * Runs an alchemy table menu on the server with three ingredient slots, one output slot and the
 * player's nine hotbar slots. Crafting happens only when the client presses button 0. The
 * seed-to-potion recipe is tried first, and when its inputs don't match, the wand or staff
 * dismantle and upgrade operation is tried next. Both recipes refuse to run while the output slot
 * holds anything, take their inputs straight from the shared four-slot container, and put their
 * product in slot 3. Shift-clicks and clicks pass through the cursed-combat hotbar lock, and
 * whatever is left in the table goes back to the player when the menu closes.
 */
package ru.rensafen.dungeons.inventory;

import java.util.Random;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;

public final class GrandiaAlchemyMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = GrandiaInventoryMenu.MAIN_DRAW_W;
    public static final int PANEL_DRAW_W = 176;
    /**
     * Centres the 176-wide panel inside the wider image, so the slot x positions below are offsets
     * from the panel's left edge.
     */
    public static final int PANEL_X = (IMAGE_WIDTH - PANEL_DRAW_W) / 2;
    public static final int HOTBAR_Y = 100;
    public static final int IMAGE_HEIGHT = HOTBAR_Y + GrandiaInventoryMenu.HOTBAR_DRAW_H + 8;
    /**
     * Container indices 0 to 2 are ingredients and 3 is the output, so INPUTS also serves as the
     * output index; menu slot indices 4 to 12 are the hotbar slots added after them.
     */
    private static final int INPUTS = 3;
    private static final int RESULT = 3;
    private static final int PLAYER_INV_START = 4;

    /**
     * Holds the ingredients and the result for this menu alone; its contents exist only while the
     * menu is open and are handed back in removed.
     */
    private final SimpleContainer container = new SimpleContainer(4);

    /**
     * Constructor used when the menu is opened over the network; nothing is read from the buffer.
     */
    public GrandiaAlchemyMenu(final int containerId, final Inventory inventory, final RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory);
    }

    public GrandiaAlchemyMenu(final int containerId, final Inventory inventory) {
        super(GrandiaMenuTypes.ALCHEMY_TABLE.get(), containerId);
        // The order of addSlot calls fixes the menu indices that quickMoveStack and clicked rely
        // on: the four container slots first, then hotbar columns 0 to 8.
        this.addSlot(new IngredientSlot(this.container, 0, PANEL_X + 30, 34));
        this.addSlot(new IngredientSlot(this.container, 1, PANEL_X + 58, 34));
        this.addSlot(new IngredientSlot(this.container, 2, PANEL_X + 86, 34));
        this.addSlot(new ResultSlot(this.container, RESULT, PANEL_X + 133, 34));
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new GrandiaInventoryMenu.HotbarLockedSlot(inventory, col,
                    GrandiaInventoryMenu.getHotbarSlotX(IMAGE_WIDTH, col),
                    GrandiaInventoryMenu.getHotbarSlotY(HOTBAR_Y)));
        }
    }

    @Override
    public boolean stillValid(@NotNull final Player player) {
        // Always valid, so the menu never closes itself because of distance or a missing block.
        return true;
    }

    @Override
    public boolean clickMenuButton(@NotNull final Player player, final int id) {
        // Only button id 0 crafts, and only on the server; the client copy returns false and gets
        // the new slot contents through broadcastChanges.
        return id == 0 && player instanceof ServerPlayer serverPlayer && craft(serverPlayer);
    }

    private boolean craft(final ServerPlayer player) {
        // The seed recipe needs all three inputs to be seeds, so any wand or shard in the inputs
        // makes it fall through to the wand operation.
        if (this.craftSeedPotion(player)) {
            this.broadcastChanges();
            return true;
        }
        final boolean crafted = this.craftWandShardOperation(player);
        if (crafted) {
            this.broadcastChanges();
        }
        return crafted;
    }

    private boolean craftSeedPotion(final ServerPlayer player) {
        // Every input must hold a seed, but the seeds need not match each other.
        for (int i = 0; i < INPUTS; ++i) {
            if (!isSeed(this.container.getItem(i))) {
                return false;
            }
        }
        if (!this.container.getItem(INPUTS).isEmpty()) {
            return false;
        }
        // A fresh Random seeded from the player's random picks the potion type uniformly from
        // POTION_TYPES, so the result does not depend on which seeds were used.
        final Random random = new Random(player.getRandom().nextLong());
        final String type = GrandiaItems.POTION_TYPES.get(random.nextInt(GrandiaItems.POTION_TYPES.size()));
        final Item item = GrandiaItems.itemByType(type);
        // Checked before any seed is consumed, so an unresolved type leaves the inputs intact.
        if (item == null) {
            return false;
        }
        for (int i = 0; i < INPUTS; ++i) {
            this.container.getItem(i).shrink(1);
        }
        final ItemStack result = new ItemStack(item);
        // The last argument is true when the player's data does not yet list this potion type as
        // known.
        GrandiaEquipment.prepareTypedLoot(player, result, type,
                !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), "potion", type));
        this.container.setItem(INPUTS, result);
        this.container.setChanged();
        GrandiaQuestData.onPotionBrewed(player);
        GrandiaDungeons.LOGGER.debug("[Grandia] Alchemy craft result: {}", type);
        return true;
    }

    // Ровно один жезл или посох, остальные непустые слоты — проклятые осколки.
    // Без осколков жезл разбирается на 2 + текущий уровень осколков, улучшение стоит столько же.
    private boolean craftWandShardOperation(final ServerPlayer player) {
        // A full output slot blocks both dismantling and upgrading, so a finished item is never
        // overwritten.
        if (!this.container.getItem(INPUTS).isEmpty()) {
            return false;
        }
        int wandSlot = -1;
        int shardCount = 0;
        for (int i = 0; i < INPUTS; ++i) {
            final ItemStack stack = this.container.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (GrandiaEquipment.isWandOrStaffStack(stack)) {
                // A second wand or staff anywhere in the inputs rejects the operation.
                if (wandSlot >= 0) {
                    return false;
                }
                wandSlot = i;
            } else if (isCursedShard(stack)) {
                // Shard counts add up across slots: 2 in slot 0 and 1 in slot 2 give 3.
                shardCount += stack.getCount();
            } else {
                return false;
            }
        }
        if (wandSlot < 0) {
            return false;
        }
        final ItemStack wand = this.container.getItem(wandSlot);
        final int upgrade = GrandiaEquipment.upgradeLevel(wand);
        if (shardCount <= 0) {
            // Example: a level 1 wand with no shards becomes 3 shards; only one item of the wand
            // stack is consumed.
            final int shards = 2 + upgrade;
            wand.shrink(1);
            this.container.setItem(INPUTS, new ItemStack(GrandiaItems.CURSED_SHARD.get(), shards));
            this.container.setChanged();
            player.displayClientMessage(Component.translatable(
                    "message.grandia_dungeons.wand_dismantled"), true);
            return true;
        }
        final int cost = 2 + upgrade;
        // Example: a level 2 staff needs 4 shards, and with 3 in the inputs the player gets a
        // message and nothing is consumed.
        if (shardCount < cost) {
            player.displayClientMessage(Component.translatable(
                    "message.grandia_dungeons.not_enough_cursed_shards"), true);
            return false;
        }
        // The upgrade is applied to a one-item copy first, so if upgradeWandOrStaff refuses, the
        // original wand and the shards stay where they are.
        final ItemStack result = wand.copy();
        result.setCount(1);
        if (!GrandiaEquipment.upgradeWandOrStaff(result)) {
            return false;
        }
        wand.shrink(1);
        // Only cost shards are taken, and any surplus stays in the input slots.
        this.consumeShards(cost);
        this.container.setItem(INPUTS, result);
        this.container.setChanged();
        // The message receives the new level, read back from the upgraded copy.
        player.displayClientMessage(Component.translatable(
                "message.grandia_dungeons.wand_upgraded",
                GrandiaEquipment.upgradeLevel(result)), true);
        return true;
    }

    /**
     * Takes shards slot by slot from slot 0 upward until amount is met; e.g. 2 shards in slot 0
     * and 5 in slot 2 with amount 3 empty slot 0 and leave 4 in slot 2.
     */
    private void consumeShards(final int amount) {
        int remaining = amount;
        for (int i = 0; i < INPUTS && remaining > 0; ++i) {
            final ItemStack stack = this.container.getItem(i);
            if (!isCursedShard(stack)) {
                continue;
            }
            final int consumed = Math.min(remaining, stack.getCount());
            stack.shrink(consumed);
            remaining -= consumed;
        }
    }

    private static boolean isSeed(final ItemStack stack) {
        // A stack counts as a seed when the group of its type is "seed"; the type comes from
        // actualTypeOr, with the item's registry path as the fallback argument.
        return !stack.isEmpty() && "seed".equals(GrandiaItems.groupForType(GrandiaEquipment.actualTypeOr(stack,
                stack.getItem().builtInRegistryHolder().key().location().getPath())));
    }

    private static boolean isCursedShard(final ItemStack stack) {
        return !stack.isEmpty() && stack.is(GrandiaItems.CURSED_SHARD.get());
    }

    /**
     * Shift-click routing and IngredientSlot.mayPlace both use this test, so both accept exactly
     * seeds, cursed shards and wands or staffs.
     */
    private static boolean isAlchemyInput(final ItemStack stack) {
        return isSeed(stack) || isCursedShard(stack) || GrandiaEquipment.isWandOrStaffStack(stack);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull final Player player, final int index) {
        // An index out of range is treated as an empty slot instead of throwing.
        final Slot slot = index >= 0 && index < this.slots.size() ? this.slots.get(index) : null;
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack original = slot.getItem();
        final ItemStack copy = original.copy();
        // Moving an item out of a hotbar slot is refused, with a message, when the player's hotbar
        // is locked for that stack.
        if (index >= PLAYER_INV_START && GrandiaEquipment.isHotbarLockedForPlayer(player, original)) {
            GrandiaEquipment.showCursedCombatLocked(player, original);
            return ItemStack.EMPTY;
        }
        // Items from the output slot and the ingredient slots both move into the hotbar range,
        // which is searched from the last slot backward.
        if (index == RESULT) {
            if (!this.moveItemStackTo(original, PLAYER_INV_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_INV_START) {
            if (!this.moveItemStackTo(original, PLAYER_INV_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!isAlchemyInput(original)) {
            return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(original, 0, INPUTS, false)) {
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks original in place; an emptied slot is reset to EMPTY, and the
        // copy taken before the move is returned to show what moved.
        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        }
        slot.setChanged();
        return copy;
    }

    @Override
    public void clicked(final int slotId, final int button, final ClickType clickType, final Player player) {
        // The locked-hotbar check runs before vanilla click handling, and when it reports true the
        // click is dropped entirely.
        if (GrandiaInventoryMenu.blockLockedHotbarClick(this, slotId, button, clickType, player, PLAYER_INV_START)) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void removed(@NotNull final Player player) {
        super.removed(player);
        // Runs on the server only, so items are returned once; all four slots, the output
        // included, go back to the player or are dropped.
        if (!player.level().isClientSide) {
            this.clearContainer(player, this.container);
        }
    }

    /**
     * Input slot that accepts only what isAlchemyInput allows, the same rule quick-move follows.
     */
    private static final class IngredientSlot extends Slot {
        private IngredientSlot(final SimpleContainer container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(@NotNull final ItemStack stack) {
            return isAlchemyInput(stack);
        }
    }

    /**
     * Output slot that players can take from but never place into; only the craft methods fill it.
     */
    private static final class ResultSlot extends Slot {
        private ResultSlot(final SimpleContainer container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(@NotNull final ItemStack stack) {
            return false;
        }
    }
}

/*
 * Builds a custom inventory screen whose slots hold rings, an artifact, a hidden backpack item,
 * the four armor pieces, the nine player hotbar slots and a block of extra storage, and places
 * each slot on scaled texture art. Slot positions come from raw texture pixel centers multiplied
 * by a scale factor, and the public static helpers repeat the same math so that drawing code can
 * line up with the slots. On the server the accessory and storage containers come from
 * GrandiaExtraSlotsData, while the client builds blank containers of the same sizes. Shift-clicks,
 * ordinary clicks and pickups all pass through GrandiaEquipment checks, which can refuse to move
 * cursed or combat-locked items.
 */
package ru.rensafen.dungeons.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;
import ru.rensafen.dungeons.registry.GrandiaTags;

public final class GrandiaInventoryMenu extends AbstractContainerMenu {
    public static final int MAIN_TEX_W = 2172;
    public static final int MAIN_TEX_H = 724;
    /**
     * 330 / 2172 ≈ 0.15193, so the main panel draws at 330 × 110 (724 × 0.15193 = 110).
     */
    public static final float MAIN_SCALE = 330f / MAIN_TEX_W;
    public static final int MAIN_DRAW_W = Math.round(MAIN_TEX_W * MAIN_SCALE);
    public static final int MAIN_DRAW_H = Math.round(MAIN_TEX_H * MAIN_SCALE);

    public static final int STORAGE_TEX_W_SMALL = 1381;
    public static final int STORAGE_TEX_W_BIG = 1568;
    public static final int STORAGE_TEX_H_1 = 318;
    public static final int STORAGE_TEX_H_2 = 459;
    public static final int STORAGE_TEX_H_3 = 601;
    public static final int STORAGE_TEX_H_4 = 746;
    public static final int STORAGE_TEX_H_5 = 1003;
    /**
     * Agrees with MAIN_SCALE to seven digits, so storage and hotbar art come out at the same pixel
     * density as the main panel.
     */
    public static final float STORAGE_SCALE = 0.1519337f;

    public static final int HUD_TEX_W = 1767;
    public static final int HUD_TEX_H = 556;

    public static final int HOTBAR_RAW_X = 0;
    public static final int HOTBAR_RAW_Y = 0;
    public static final int HOTBAR_RAW_W = 2048;
    public static final int HOTBAR_RAW_H = 682;
    public static final int[] HOTBAR_RAW_CENTERS_X = {244, 439, 634, 829, 1024, 1219, 1414, 1609, 1804};
    public static final int HOTBAR_RAW_CENTER_Y = 329;
    /**
     * The integer product 1767 × 2048 is divided by 1767, which leaves 2048 × 0.1519337 ≈ 311.2,
     * so the width is 311. The same cancelling gives a height of 682 × 0.1519337 ≈ 103.6, which
     * rounds to 104.
     */
    public static final int HOTBAR_DRAW_W = Math.round(HUD_TEX_W * HOTBAR_RAW_W / (float) HUD_TEX_W * STORAGE_SCALE);
    public static final int HOTBAR_DRAW_H = Math.round(HUD_TEX_H * HOTBAR_RAW_H / (float) HUD_TEX_H * STORAGE_SCALE);
    public static final int GAP_MAIN_STORAGE = 5;
    public static final int GAP_STORAGE_HOTBAR = 4;

    /**
     * Menu slot indices: 0–4 are rings, 5 is the artifact, 6 is the backpack, 7–10 are armor from
     * head to feet, 11–19 are the hotbar and 20 onward is storage. quickMoveStack and
     * isEquippedSlot depend on these bounds and on the order in which the constructor adds slots.
     */
    public static final int SLOT_RING_1 = 0;
    public static final int SLOT_RING_5 = 4;
    public static final int SLOT_ARTIFACT = 5;
    public static final int SLOT_BACKPACK = 6;
    public static final int SLOT_ARMOR_START = 7;
    public static final int SLOT_HOTBAR_START = 11;
    public static final int SLOT_STORAGE_START = SLOT_HOTBAR_START + 9;

    private final Player player;
    private final SimpleContainer accessories;
    private final SimpleContainer storage;
    private final PlayerEquipmentContainer armor;
    /**
     * Number of 8-slot storage rows that get real on-screen slots; it also selects the storage
     * texture size and shifts the hotbar down.
     */
    private final int visibleStorageRows;

    /**
     * Client-side entry point: the buffer is ignored, and the menu gets blank containers whose
     * contents are filled in by menu sync.
     */
    public GrandiaInventoryMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, true);
    }

    /**
     * Server-side entry point, backed by the player's persistent accessory and storage containers.
     */
    public GrandiaInventoryMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, false);
    }

    private GrandiaInventoryMenu(int containerId, Inventory inventory, boolean clientSide) {
        super(GrandiaMenuTypes.GRANDIA_INVENTORY.get(), containerId);
        this.player = inventory.player;
        this.accessories = clientSide ? new SimpleContainer(GrandiaExtraSlotsData.ACCESSORY_SLOT_COUNT) : GrandiaExtraSlotsData.getAccessories(player.getUUID());
        this.storage = clientSide ? new SimpleContainer(GrandiaExtraSlotsData.STORAGE_SLOT_COUNT) : GrandiaExtraSlotsData.getStorage(player.getUUID());
        this.armor = new PlayerEquipmentContainer(player);
        // The client reads the row count from the backpack level, while the server asks
        // GrandiaExtraSlotsData. Both sides add every storage slot whatever the row count, so slot
        // indices still match between them.
        this.visibleStorageRows = clientSide ? GrandiaPlayerData.getBackpackLevel(player.getUUID()) : GrandiaExtraSlotsData.getVisibleStorageRows(player.getUUID());

        // Paired with stopOpen in removed.
        this.accessories.startOpen(player);
        this.storage.startOpen(player);

        // Raw texture centers are turned into slot corners; for example, (500,155) becomes
        // (round(75.97) − 8, round(23.55) − 8) = (68,16).
        int[][] armorPos = scaleMainPositions(new int[][]{{500,155},{500,310},{500,454},{500,598}});
        int[][] ringPos = scaleMainPositions(new int[][]{{1264,151},{1448,151},{1626,151},{1356,309},{1547,303}});
        int[] artifactPos = scaleMainPosition(1310, 540);
        // ringPos has five entries, one for each of the ring indices 0–4 in accessories.
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; i++) this.addSlot(new TaggedSingleItemSlot(accessories, i, ringPos[i][0], ringPos[i][1], GrandiaTags.RINGS));
        // Accessory index 5 holds the artifact, right after the rings.
        this.addSlot(new TaggedSingleItemSlot(accessories, SLOT_ARTIFACT - SLOT_RING_1, artifactPos[0], artifactPos[1], GrandiaTags.ARTIFACTS));
        // The backpack item is held in a slot that is never shown or usable, which keeps index 6
        // taken so the armor slots begin at 7.
        this.addSlot(new LockedHiddenSlot(accessories, GrandiaExtraSlotsData.BACKPACK_SLOT));
        for (int i = 0; i < 4; i++) this.addSlot(new ArmorEquipmentSlot(armor, i, armorPos[i][0], armorPos[i][1]));

        int hotbarOffsetX = getHotbarOffsetX();
        int hotbarOffsetY = getHotbarOffsetY(visibleStorageRows);
        for (int i = 0; i < 9; i++) {
            // For slot 0 the x is 9 + round(244 × 0.1519337) − 8 = 9 + 37 − 8 = 38; the −8 turns
            // the art center into the top-left corner of the 16-pixel item square.
            int slotX = hotbarOffsetX + Math.round((HOTBAR_RAW_CENTERS_X[i] - HOTBAR_RAW_X) * STORAGE_SCALE) - 8;
            int slotY = hotbarOffsetY + Math.round((HOTBAR_RAW_CENTER_Y - HOTBAR_RAW_Y) * STORAGE_SCALE) - 8;
            // per-slot nudges to line up with the hotbar texture
            if (i == 1) slotX += 2;
            // getHotbarSlotX repeats these same nudges, so the two places must be changed
            // together.
            if (i == 2 || i == 3) slotX += 3;
            this.addSlot(new HotbarLockedSlot(inventory, i, slotX, slotY));
        }

        int storageOffsetY = MAIN_DRAW_H + GAP_MAIN_STORAGE;
        // A small texture is 210 wide, so (330 − 210) / 2 = 60; with 5 rows it is 238 wide, giving
        // an offset of 46.
        int storageOffsetX = (MAIN_DRAW_W - getStorageDrawWidth(visibleStorageRows)) / 2;
        for (int i = 0; i < GrandiaExtraSlotsData.STORAGE_SLOT_COUNT; i++) {
            int row = i / 8;
            int col = i % 8;
            // Storage is filled row-major with 8 columns. Rows beyond the visible count become
            // off-screen locked slots so the following indices stay the same.
            if (row < visibleStorageRows) {
                int rawCenterX = getStorageSlotCenterX(visibleStorageRows, col);
                int rawCenterY = getStorageSlotCenterY(visibleStorageRows, row);
                int slotX = storageOffsetX + Math.round(rawCenterX * STORAGE_SCALE) - 8;
                int slotY = storageOffsetY + Math.round(rawCenterY * STORAGE_SCALE) - 8;
                this.addSlot(new Slot(storage, i, slotX, slotY));
            } else {
                this.addSlot(new LockedHiddenSlot(storage, i));
            }
        }
    }

    /**
     * Five rows use the wider texture and its own column centers, and every other row count uses
     * the small table. The column index is clamped into range rather than allowed to throw.
     */
    private static int getStorageSlotCenterX(int rows, int col) {
        if (rows == 5) {
            int[] xs = {158, 335, 512, 690, 869, 1046, 1223, 1395};
            return xs[Math.max(0, Math.min(col, xs.length - 1))];
        } else {
            int[] xs = {145, 300, 455, 612, 767, 922, 1077, 1231};
            return xs[Math.max(0, Math.min(col, xs.length - 1))];
        }
    }

    /**
     * Row centers follow the same rule; the small table covers rows 0–3.
     */
    private static int getStorageSlotCenterY(int rows, int row) {
        if (rows == 5) {
            int[] ys = {125, 288, 451, 614, 777};
            return ys[Math.max(0, Math.min(row, ys.length - 1))];
        } else {
            int[] ys = {112, 250, 388, 533};
            return ys[Math.max(0, Math.min(row, ys.length - 1))];
        }
    }

    private static int[][] scaleMainPositions(int[][] rawCenters) {
        int[][] result = new int[rawCenters.length][2];
        for (int i = 0; i < rawCenters.length; i++) {
            result[i] = scaleMainPosition(rawCenters[i][0], rawCenters[i][1]);
        }
        return result;
    }

    /**
     * Scales one raw center and subtracts 8 to get the slot's top-left corner.
     */
    private static int[] scaleMainPosition(int rawCenterX, int rawCenterY) {
        return new int[]{Math.round(rawCenterX * MAIN_SCALE) - 8, Math.round(rawCenterY * MAIN_SCALE) - 8};
    }

    public Player getPlayer() { return player; }
    public int getVisibleStorageRows() { return visibleStorageRows; }
    public static int getStorageTextureWidth(int rows) { return rows == 5 ? STORAGE_TEX_W_BIG : STORAGE_TEX_W_SMALL; }
    public int getStorageTextureWidth() { return getStorageTextureWidth(visibleStorageRows); }
    public int getStorageTextureHeight() { return getStorageTextureHeight(visibleStorageRows); }
    /**
     * Gives 0 for any row count outside 1–5, so such counts draw no storage texture.
     */
    public static int getStorageTextureHeight(int rows) {
        return switch (rows) {
            case 1 -> STORAGE_TEX_H_1;
            case 2 -> STORAGE_TEX_H_2;
            case 3 -> STORAGE_TEX_H_3;
            case 4 -> STORAGE_TEX_H_4;
            case 5 -> STORAGE_TEX_H_5;
            default -> 0;
        };
    }
    public int getStorageDrawWidth() { return getStorageDrawWidth(visibleStorageRows); }
    /**
     * For rows ≤ 0 the width is 0, so the storage block takes no space.
     */
    public static int getStorageDrawWidth(int rows) { return rows <= 0 ? 0 : Math.round(getStorageTextureWidth(rows) * STORAGE_SCALE); }
    public int getStorageDrawHeight() { return getStorageDrawHeight(visibleStorageRows); }
    public static int getStorageDrawHeight(int rows) { return rows <= 0 ? 0 : Math.round(getStorageTextureHeight(rows) * STORAGE_SCALE); }
    /**
     * (330 − 311) / 2 = 9, using integer division.
     */
    public static int getHotbarOffsetX() { return (MAIN_DRAW_W - HOTBAR_DRAW_W) / 2; }

    public static int getCenteredHotbarOffsetX(int imageWidth) { return (imageWidth - HOTBAR_DRAW_W) / 2; }

    /**
     * Works like the constructor's hotbar placement, but centers on any image width; with
     * imageWidth 330 it gives the same x values as the slots.
     */
    public static int getHotbarSlotX(int imageWidth, int index) {
        int clamped = Math.max(0, Math.min(index, HOTBAR_RAW_CENTERS_X.length - 1));
        int slotX = getCenteredHotbarOffsetX(imageWidth) + Math.round((HOTBAR_RAW_CENTERS_X[clamped] - HOTBAR_RAW_X) * STORAGE_SCALE) - 8;
        if (clamped == 1) slotX += 2;
        if (clamped == 2 || clamped == 3) slotX += 3;
        return slotX;
    }

    public static int getHotbarSlotY(int hotbarY) { return hotbarY + Math.round((HOTBAR_RAW_CENTER_Y - HOTBAR_RAW_Y) * STORAGE_SCALE) - 8; }
    /**
     * With no storage rows this is 110 + 4 = 114; with one row it adds 5 + round(318 × 0.1519337)
     * = 48, giving 167.
     */
    public static int getHotbarOffsetY(int rows) { return MAIN_DRAW_H + (rows > 0 ? GAP_MAIN_STORAGE + getStorageDrawHeight(rows) : 0) + GAP_STORAGE_HOTBAR; }
    public static int getCenteredStorageOffsetX(int imageWidth, int rows) { return (imageWidth - getStorageDrawWidth(rows)) / 2; }
    public static int getStorageSlotX(int imageWidth, int rows, int col) { return getCenteredStorageOffsetX(imageWidth, rows) + Math.round(getStorageSlotCenterX(rows, col) * STORAGE_SCALE) - 8; }
    public static int getStorageSlotY(int storageY, int rows, int row) { return storageY + Math.round(getStorageSlotCenterY(rows, row) * STORAGE_SCALE) - 8; }
    public static int getTotalDrawHeight(int rows) { return getHotbarOffsetY(rows) + HOTBAR_DRAW_H; }
    /**
     * round(1585 × 0.15193) = 241, minus half the 26-pixel size, gives x = 228; the same math
     * gives y = 82 − 13 = 69.
     */
    public static int getBackpackVisualX() {
        return Math.round(1585 * MAIN_SCALE) - (getBackpackVisualSize() / 2);
    }
    public static int getBackpackVisualY() {
        return Math.round(540 * MAIN_SCALE) - (getBackpackVisualSize() / 2);
    }
    public static int getBackpackVisualSize() {
        return 26;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack copy = source.copy();
        // End index (exclusive) of the storage slots that are shown; for example, 2 rows give 20 +
        // 16 = 36.
        int visibleStorageEnd = SLOT_STORAGE_START + (visibleStorageRows * 8);

        // Cursed-item rules can veto the shift-click entirely; the message shown depends on
        // whether the item comes from an equipped slot or from elsewhere.
        if (!GrandiaEquipment.canMoveFromSlot(player, isEquippedSlot(index), index >= SLOT_HOTBAR_START && index < SLOT_STORAGE_START, source, ClickType.QUICK_MOVE)) {
            if (isEquippedSlot(index)) GrandiaEquipment.showCursedEquipmentLocked(player, source);
            else GrandiaEquipment.showCursedCombatLocked(player, source);
            return ItemStack.EMPTY;
        }
        // Equipped cursed items stay put even when canMoveFromSlot allowed the move.
        if (isEquippedSlot(index) && GrandiaEquipment.isCursedEquippedLocked(source)) {
            GrandiaEquipment.showCursedEquipmentLocked(player, source);
            return ItemStack.EMPTY;
        }
        if (index >= SLOT_HOTBAR_START && index < SLOT_STORAGE_START && GrandiaEquipment.isHotbarLockedForPlayer(player, source)) {
            GrandiaEquipment.showCursedCombatLocked(player, source);
            return ItemStack.EMPTY;
        }

        // Hotbar items try their matching equipment slot first, then visible storage; returning
        // EMPTY ends the shift-click without changes.
        if (index >= SLOT_HOTBAR_START && index < SLOT_STORAGE_START) {
            if (!moveToPreferredEquipmentSlot(source) && !(visibleStorageRows > 0 && this.moveItemStackTo(source, SLOT_STORAGE_START, visibleStorageEnd, false))) return ItemStack.EMPTY;
        } else if (index >= SLOT_STORAGE_START && index < visibleStorageEnd) {
            // Storage items try an equipment slot first, then the hotbar.
            if (!moveToPreferredEquipmentSlot(source) && !this.moveItemStackTo(source, SLOT_HOTBAR_START, SLOT_STORAGE_START, false)) return ItemStack.EMPTY;
        } else {
            // Equipped slots and every remaining index send the item to visible storage first,
            // then to the hotbar.
            if ((visibleStorageRows <= 0 || !this.moveItemStackTo(source, SLOT_STORAGE_START, visibleStorageEnd, false)) && !this.moveItemStackTo(source, SLOT_HOTBAR_START, SLOT_STORAGE_START, false)) return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks source in place, so an emptied stack clears the slot and a
        // partial move only marks it changed.
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public void clicked(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Clicking an equipped slot that holds a locked cursed item is refused before any click
        // type is processed.
        if (slotId >= 0 && slotId < this.slots.size()) {
            Slot slot = this.slots.get(slotId);
            if (isEquippedSlot(slotId) && slot.hasItem() && GrandiaEquipment.isCursedEquippedLocked(slot.getItem())) {
                GrandiaEquipment.showCursedEquipmentLocked(player, slot.getItem());
                return;
            }
        }
        // Hotbar lock checks are done before the default click handling.
        if (blockLockedHotbarClick(this, slotId, button, clickType, player, SLOT_HOTBAR_START)) return;
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Covers rings and artifact (0–5) and armor (7–10), and leaves out the backpack slot at 6.
     */
    private static boolean isEquippedSlot(int index) { return (index >= SLOT_RING_1 && index <= SLOT_ARTIFACT) || (index >= SLOT_ARMOR_START && index < SLOT_HOTBAR_START); }

    /**
     * Static and given the hotbar start index, so any menu with nine hotbar slots in a row can use
     * it. It returns true when the click was blocked and a message was shown.
     */
    public static boolean blockLockedHotbarClick(AbstractContainerMenu menu, int slotId, int button, ClickType clickType, Player player, int hotbarStart) {
        // Covers a direct click on a hotbar slot that holds a locked item.
        if (slotId >= hotbarStart && slotId < hotbarStart + 9 && slotId < menu.slots.size()) {
            Slot slot = menu.slots.get(slotId);
            if (slot.hasItem() && GrandiaEquipment.isHotbarLockedForPlayer(player, slot.getItem())) {
                GrandiaEquipment.showCursedCombatLocked(player, slot.getItem());
                return true;
            }
        }
        // A number-key swap would move the locked item out of the hotbar slot matching that key.
        if (clickType == ClickType.SWAP && GrandiaEquipment.isPlayerHotbarSlot(button)) {
            int hotbarSlotId = hotbarStart + button;
            if (hotbarSlotId >= 0 && hotbarSlotId < menu.slots.size()) {
                Slot hotbarSlot = menu.slots.get(hotbarSlotId);
                if (hotbarSlot.hasItem() && GrandiaEquipment.isHotbarLockedForPlayer(player, hotbarSlot.getItem())) {
                    GrandiaEquipment.showCursedCombatLocked(player, hotbarSlot.getItem());
                    return true;
                }
            }
        }
        // Button 40 is the offhand swap, which is blocked when the offhand item is locked.
        if (clickType == ClickType.SWAP && button == 40 && GrandiaEquipment.isHotbarLockedForPlayer(player, player.getOffhandItem())) {
            GrandiaEquipment.showCursedCombatLocked(player, player.getOffhandItem());
            return true;
        }
        return false;
    }

    /**
     * Picks a target by ring/artifact tag or by the GrandiaEquipment checks, and armor goes only
     * to its own piece's slot. It returns false when no target fits, so the caller falls back to
     * storage or hotbar.
     */
    private boolean moveToPreferredEquipmentSlot(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(GrandiaTags.RINGS) || GrandiaEquipment.isRingStack(stack)) return moveItemStackTo(stack, SLOT_RING_1, SLOT_ARTIFACT, false);
        if (stack.is(GrandiaTags.ARTIFACTS) || GrandiaEquipment.isArtifactStack(stack)) return moveItemStackTo(stack, SLOT_ARTIFACT, SLOT_BACKPACK, false);
        if (stack.getItem() instanceof ArmorItem armorItem) {
            int armorSlot = armorSlotIndex(armorItem.getEquipmentSlot());
            if (armorSlot >= 0) return moveItemStackTo(stack, SLOT_ARMOR_START + armorSlot, SLOT_ARMOR_START + armorSlot + 1, false);
        }
        return false;
    }

    /**
     * Must match ArmorEquipmentSlot.ORDER and the armor slot order 7–10.
     */
    private static int armorSlotIndex(EquipmentSlot equipmentSlot) {
        return switch (equipmentSlot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> -1;
        };
    }

    /**
     * The menu is never closed for validity reasons.
     */
    @Override
    public boolean stillValid(@NotNull Player player) { return true; }

    @Override
    public void removed(@NotNull Player player) {
        // Ends the open session begun in the constructor for both shared containers.
        super.removed(player);
        accessories.stopOpen(player);
        storage.stopOpen(player);
    }

    /**
     * Holds one item at most, whatever the stack's own limit.
     */
    private static class SingleItemSlot extends Slot {
        private SingleItemSlot(SimpleContainer container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public int getMaxStackSize() { return 1; }
        @Override public int getMaxStackSize(@NotNull ItemStack stack) { return 1; }
    }

    /**
     * Accepts items in its tag, or items that GrandiaEquipment classifies as rings or artifacts.
     */
    private static final class TaggedSingleItemSlot extends SingleItemSlot {
        private final TagKey<Item> allowedTag;

        private TaggedSingleItemSlot(SimpleContainer container, int slot, int x, int y, TagKey<Item> allowedTag) {
            super(container, slot, x, y);
            this.allowedTag = allowedTag;
        }

        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            if (stack.is(this.allowedTag)) return true;
            // The fallback applies only when the slot was built with the exact RINGS or ARTIFACTS
            // key, since == compares references.
            if (this.allowedTag == GrandiaTags.RINGS && GrandiaEquipment.isRingStack(stack)) return true;
            if (this.allowedTag == GrandiaTags.ARTIFACTS && GrandiaEquipment.isArtifactStack(stack)) return true;
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            ItemStack stack = this.getItem();
            if (GrandiaEquipment.isCursedEquippedLocked(stack)) {
                GrandiaEquipment.showCursedEquipmentLocked(player, stack);
                return false;
            }
            return true;
        }
    }

    /**
     * Sits at (−2000,−2000) and reports itself inactive, so it is neither drawn nor clickable and
     * refuses every place and pickup.
     */
    private static final class LockedHiddenSlot extends Slot {
        private LockedHiddenSlot(SimpleContainer container, int slot) { super(container, slot, -2000, -2000); }
        @Override public boolean mayPlace(@NotNull ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public boolean isActive() { return false; }
    }

    private static final class ArmorEquipmentSlot extends Slot {
        /**
         * Slot index 0–3 maps to head, chest, legs and feet; mayPlace accepts only ArmorItems
         * whose equipment slot equals this entry.
         */
        private static final EquipmentSlot[] ORDER = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        private final int index;
        private ArmorEquipmentSlot(PlayerEquipmentContainer container, int slot, int x, int y) { super(container, slot, x, y); this.index = slot; }
        @Override public boolean mayPlace(@NotNull ItemStack stack) { return stack.getItem() instanceof ArmorItem armorItem && armorItem.getEquipmentSlot() == ORDER[index]; }
        @Override public int getMaxStackSize() { return 1; }
        @Override public boolean mayPickup(Player player) {
            ItemStack stack = this.getItem();
            if (GrandiaEquipment.isCursedEquippedLocked(stack)) {
                GrandiaEquipment.showCursedEquipmentLocked(player, stack);
                return false;
            }
            return true;
        }
    }

    /**
     * Wraps a player Inventory slot and refuses pickup of a combat-locked item, showing the lock
     * message.
     */
    public static final class HotbarLockedSlot extends Slot {
        public HotbarLockedSlot(Inventory inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            ItemStack stack = this.getItem();
            if (GrandiaEquipment.isHotbarLockedForPlayer(player, stack)) {
                GrandiaEquipment.showCursedCombatLocked(player, stack);
                return false;
            }
            return true;
        }
    }
}

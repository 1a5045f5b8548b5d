/*
 * Builds a trader menu with fourteen stock slots that cannot be clicked, placed above the player's
 * nine hotbar slots. On the server, fillStock seeds a Random from the player's UUID, floor and
 * potion/scroll mappings, fills the offers in a fixed order, and blanks any index already recorded
 * as bought on that floor. The client copy starts with empty stock and gets its contents through
 * the normal menu slot sync. Buying does not go through slot clicks: the screen sends the stock
 * index as a menu button id, and clickMenuButton prices the offer, charges coins, hands over the
 * item or backpack level, and records the index as bought.
 */
package ru.rensafen.dungeons.inventory;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;

public final class GrandiaTraderMenu extends AbstractContainerMenu {
    public static final int STOCK_SIZE = 14;
    public static final int IMAGE_WIDTH = GrandiaInventoryMenu.MAIN_DRAW_W;
    public static final int PANEL_DRAW_W = 220;
    /**
     * Centres the 220-wide panel inside the shared inventory image width.
     */
    public static final int PANEL_X = (IMAGE_WIDTH - PANEL_DRAW_W) / 2;
    /**
     * The screen draws the panel 98 + 24 = 122 pixels tall, so the hotbar at 130 starts 8 pixels
     * below it.
     */
    public static final int HOTBAR_Y = 98 + 32;
    public static final int IMAGE_HEIGHT = HOTBAR_Y + GrandiaInventoryMenu.HOTBAR_DRAW_H + 8;

    private static final int STOCK_COLS = 7;
    private static final int STOCK_SLOT_START_X = 21;
    private static final int STOCK_SLOT_STEP_X = 27;
    private static final int STOCK_SLOT_ROW_0_Y = 34;
    private static final int STOCK_SLOT_ROW_1_Y = 64;
    /**
     * Hotbar slots are added right after the 14 stock slots, so they take menu indices 14 to 22.
     */
    private static final int PLAYER_HOTBAR_START = STOCK_SIZE;
    private static final int TRADER_PRICE_MULTIPLIER = 2;

    private final SimpleContainer stock;
    private final Player player;
    /**
     * Read once at construction and used for displayed prices; clickMenuButton reads the floor
     * again when charging.
     */
    private final int floor;

    /**
     * Client constructor: the buffer is not read, and the stock stays empty until the server syncs
     * the slots.
     */
    public GrandiaTraderMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory, true);
    }

    public GrandiaTraderMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, false);
    }

    private GrandiaTraderMenu(int containerId, Inventory inventory, boolean clientSide) {
        super(GrandiaMenuTypes.TRADER.get(), containerId);
        this.player = inventory.player;
        // A stored floor below 1 is treated as floor 1, both here and in pricing.
        this.floor = Math.max(1, GrandiaPlayerData.getFloor(player.getUUID()));
        this.stock = new SimpleContainer(STOCK_SIZE);
        // Only the server instance fills the stock; filling on the client would also use up Random
        // draws with no effect.
        if (!clientSide && inventory.player instanceof ServerPlayer serverPlayer) {
            fillStock(serverPlayer, stock);
            GrandiaDungeons.LOGGER.debug("[Grandia] Trader stock synced: floor={}, slots={}", floor, STOCK_SIZE);
        }

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < STOCK_COLS; col++) {
                // Row-major index: for example, row 1, column 3 gives 1 * 7 + 3 = 10.
                int index = row * STOCK_COLS + col;
                addSlot(new ReadOnlyStockSlot(stock, index,
                        PANEL_X + stockSlotX(col),
                        stockSlotY(row)));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new GrandiaInventoryMenu.HotbarLockedSlot(inventory, col,
                    GrandiaInventoryMenu.getHotbarSlotX(IMAGE_WIDTH, col), GrandiaInventoryMenu.getHotbarSlotY(HOTBAR_Y)));
        }
    }

    private static void fillStock(ServerPlayer player, SimpleContainer stock) {
        int floor = Math.max(1, GrandiaPlayerData.getFloor(player.getUUID()));
        // Mixes the hash codes of the current potion and scroll mappings into the seed, so the
        // same floor gives different stock when those mappings differ.
        long runSalt = GrandiaPlayerData.itemMappings(player.getUUID(), "potion").hashCode() * 31L
                + GrandiaPlayerData.itemMappings(player.getUUID(), "scroll").hashCode();
        Random random = new Random(player.getUUID().getMostSignificantBits()
                ^ ((long) floor * 341873128712L)
                ^ player.getUUID().getLeastSignificantBits()
                ^ runSalt);

        // List order sets the stock index used for purchase records: 0-1 weapons, 2-3 armor, then
        // up to two scrolls, healing potion, other potion, ankh, wand, bag, backpack, artifact,
        // ring. Fewer than two scrolls shifts every later index down.
        List<ItemStack> offers = new ArrayList<>(STOCK_SIZE);
        addEquipmentOffer(offers, player, floor, random, true);
        addEquipmentOffer(offers, player, floor, random, true);
        addEquipmentOffer(offers, player, floor, random, false);
        addEquipmentOffer(offers, player, floor, random, false);
        for (String type : pickDifferent(filtered(GrandiaItems.SCROLL_TYPES, "scroll_of_upgrade"), 2, random)) {
            offers.add(typedStock(player, type));
        }
        offers.add(typedStock(player, "potion_of_healing"));
        offers.add(typedStock(player, randomType(filtered(GrandiaItems.POTION_TYPES, "potion_of_strength", "strength_potion", "potion_of_healing"), random)));
        offers.add(new ItemStack(GrandiaItems.ANKH.get()));
        offers.add(typedStock(player, randomType(GrandiaItems.WAND_TYPES, random)));
        offers.add(new ItemStack(bagForTrader(player, floor)));
        // Takes the higher of the two stored backpack levels, so the offer is never at or below
        // the level the player already has.
        int currentBackpack = Math.max(GrandiaPlayerData.getBackpackLevel(player.getUUID()), GrandiaExtraSlotsData.getBackpackLevel(player.getUUID()));
        // At level 5 the next level equals the current one, so the backpack slot becomes EMPTY and
        // is later filled by fallbackOffer.
        int nextBackpack = Math.min(5, currentBackpack + 1);
        Item backpack = nextBackpack > currentBackpack ? GrandiaItems.getBackpackByLevel(nextBackpack) : null;
        offers.add(backpack == null ? ItemStack.EMPTY : new ItemStack(backpack));
        offers.add(typedStock(player, randomType(GrandiaItems.ARTIFACT_TYPES, random)));
        offers.add(typedStock(player, randomType(GrandiaItems.RING_TYPES, random)));

        // Fills all 14 slots. Missing or empty offers are replaced with a fallback, and indices
        // already bought stay blank. Fallbacks draw from the same Random, so which slots are
        // bought changes the fallback items.
        for (int i = 0; i < STOCK_SIZE; i++) {
            ItemStack offer = i < offers.size() ? offers.get(i) : ItemStack.EMPTY;
            if (GrandiaPlayerData.isTraderOfferPurchased(player.getUUID(), floor, i)) {
                stock.setItem(i, ItemStack.EMPTY);
            } else {
                stock.setItem(i, offer.isEmpty() ? fallbackOffer(player, random) : offer);
            }
        }
    }

    /**
     * If identified loot cannot be made, an iron sword or chestplate is prepared instead. For
     * example, floor 11 gives 10 + 2 = 12 and 1 for the two level arguments.
     */
    private static void addEquipmentOffer(List<ItemStack> offers, ServerPlayer player, int floor, Random random, boolean weapon) {
        ItemStack stack = GrandiaEquipment.createIdentifiedEquipmentLoot(floor, weapon, random);
        if (stack.isEmpty()) {
            stack = GrandiaEquipment.prepareGrandiaLoot(new ItemStack(weapon ? Items.IRON_SWORD : Items.IRON_CHESTPLATE),
                    weapon ? "weapon" : "armor",
                    10 + Math.max(0, (floor - 1) / 5),
                    Math.max(0, (floor - 1) / 10),
                    false);
        }
        offers.add(stack);
    }

    /**
     * The fallback pool is every scroll except upgrade, every potion except strength, plus all
     * runes and seeds.
     */
    private static ItemStack fallbackOffer(ServerPlayer player, Random random) {
        List<String> fallback = new ArrayList<>();
        fallback.addAll(filtered(GrandiaItems.SCROLL_TYPES, "scroll_of_upgrade"));
        fallback.addAll(filtered(GrandiaItems.POTION_TYPES, "potion_of_strength", "strength_potion"));
        fallback.addAll(GrandiaItems.RUNE_TYPES);
        fallback.addAll(GrandiaItems.SEED_TYPES);
        return typedStock(player, randomType(fallback, random));
    }

    private static Item bagForTrader(ServerPlayer player, int floor) {
        List<Item> bags = List.of(
                GrandiaItems.SEED_BAG.get(),
                GrandiaItems.WAND_BAG.get(),
                GrandiaItems.RING_ARTIFACT_BAG.get(),
                GrandiaItems.ARMOR_WEAPON_BAG.get(),
                GrandiaItems.SCROLL_BAG.get(),
                GrandiaItems.POTION_BAG.get()
        );
        // Floors 1 to 10 give index 0, 11 to 15 give 1, 16 to 20 give 2. The UUID-based start
        // offset rotates which bag each player sees first.
        int traderIndex = Math.max(0, ((floor - 1) / 5) - 1);
        int startOffset = Math.floorMod(player.getUUID().hashCode(), bags.size());
        return bags.get((startOffset + traderIndex) % bags.size());
    }

    /**
     * Removes exact matches of any banned name and keeps the order of the rest.
     */
    private static List<String> filtered(List<String> source, String... banned) {
        List<String> result = new ArrayList<>();
        for (String type : source) {
            boolean skip = false;
            for (String ban : banned) {
                if (type.equals(ban)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Draws without replacement, so the results are distinct list entries; it returns fewer than
     * amount when the pool runs out.
     */
    private static List<String> pickDifferent(List<String> source, int amount, Random random) {
        List<String> pool = new ArrayList<>(source);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < amount && !pool.isEmpty(); i++) {
            result.add(pool.remove(random.nextInt(pool.size())));
        }
        return result;
    }

    private static String randomType(List<String> types, Random random) {
        // An empty list yields "scroll_of_identification" instead of calling nextInt(0), which
        // would throw.
        return types.isEmpty() ? "scroll_of_identification" : types.get(random.nextInt(types.size()));
    }

    public static int stockSlotX(int col) {
        // The column is clamped to 0-6, and x is relative to the panel. For example, column 3
        // gives 21 + 3 * 27 = 102.
        return STOCK_SLOT_START_X + Math.max(0, Math.min(STOCK_COLS - 1, col)) * STOCK_SLOT_STEP_X;
    }

    public static int stockSlotY(int row) {
        // Any row above 0 maps to the second row's y.
        return row <= 0 ? STOCK_SLOT_ROW_0_Y : STOCK_SLOT_ROW_1_Y;
    }

    private static ItemStack typedStock(ServerPlayer player, String type) {
        Item item = GrandiaItems.itemByType(type);
        // A type with no registered item is offered as a single bread.
        if (item == null) {
            return new ItemStack(Items.BREAD);
        }
        ItemStack stack = new ItemStack(item);
        String group = GrandiaItems.groupForType(type);
        // Only artifacts, potions, rings and scrolls can appear unidentified, and only when the
        // player has not learned that type yet.
        boolean unidentified = List.of("artifact", "potion", "ring", "scroll").contains(group)
                && !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), group, type);
        GrandiaEquipment.prepareTypedLoot(player, stack, type, unidentified);
        // Forces a single item after preparation, so each offer sells exactly one.
        stack.setCount(1);
        return stack;
    }

    public int priceForSlot(int slot) {
        // Indices outside the stock cost 0. The floor used is the one captured when the menu
        // opened.
        return slot >= 0 && slot < STOCK_SIZE ? priceFor(stock.getItem(slot), slot, floor) : 0;
    }

    /**
     * Prices as if on floor 1.
     */
    public static int priceFor(ItemStack stack, int slot) {
        return priceFor(stack, slot, 1);
    }

    public static int priceFor(ItemStack stack, int slot, int floor) {
        if (stack.isEmpty()) {
            return 0;
        }
        // Uses the item's real type when the equipment layer gives one, otherwise the item's
        // registry path, so unidentified items are priced by their true group.
        String actualType = GrandiaEquipment.actualTypeOr(stack, stack.getItem().builtInRegistryHolder().key().location().getPath());
        String group = GrandiaItems.groupForType(actualType);
        // The checks run in order, so ankhs, backpacks and bags take their fixed base before any
        // group or loot check.
        int base = stack.is(GrandiaItems.ANKH.get()) || stack.is(GrandiaItems.BLESSED_ANKH.get()) ? 145
                : GrandiaItems.isBackpack(stack.getItem()) ? 135
                : GrandiaBagMenu.isBag(stack) ? 95
                : "artifact".equals(group) ? 190
                : "ring".equals(group) || "wand".equals(group) ? 135
                : GrandiaEquipment.isGrandiaLoot(stack) ? switch (GrandiaEquipment.typeFor(stack)) {
                    case "weapon", "armor",
                         "bow", "crossbow", "staff", "dagger", "longsword" -> 125;
                    default -> 95;
                } : switch (group) {
                    case "scroll", "potion" -> 58;
                    case "rune" -> 70;
                    case "food", "seed" -> 24;
                    default -> 40;
                };
        // Every 5 floors multiplies the price by 1.7. For example, a scroll (base 58) on floor 12
        // has block 2: 58 * 1.18 * 2.89 ≈ 197.8, rounded to 198 and doubled to 396. On floor 1 it
        // is 68 * 2 = 136.
        int scalingFloor = Math.max(1, floor);
        int block = Math.max(0, (scalingFloor - 1) / 5);
        int scaled = Math.max(1, (int) Math.round(base * 1.18 * Math.pow(1.7D, block)));
        return Math.max(1, scaled * TRADER_PRICE_MULTIPLIER);
    }

    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        // The button id is the stock index. Client-side calls and ids out of range are refused.
        if (!(player instanceof ServerPlayer serverPlayer) || id < 0 || id >= STOCK_SIZE) {
            return false;
        }
        ItemStack offer = stock.getItem(id);
        // Charges by the player's current floor, which can differ from the floor behind the price
        // the screen shows.
        int price = priceFor(offer, id, Math.max(1, GrandiaPlayerData.getFloor(player.getUUID())));
        if (offer.isEmpty() || price <= 0 || GrandiaPlayerData.getCoins(player.getUUID()) < price) {
            return false;
        }

        // Coins are taken before delivery. The checks above ensure the balance covers the price.
        GrandiaPlayerData.addCoins(player.getUUID(), -price);
        // A backpack is not given as an item; it raises the stored level in both data stores to
        // the higher of the old and the offered level.
        if (GrandiaItems.isBackpack(offer.getItem())) {
            int newLevel = Math.max(GrandiaPlayerData.getBackpackLevel(player.getUUID()), GrandiaItems.getBackpackLevel(offer.getItem()));
            GrandiaExtraSlotsData.setBackpackLevel(player.getUUID(), newLevel);
            GrandiaPlayerData.setBackpackLevel(player.getUUID(), newLevel);
            serverPlayer.displayClientMessage(Component.translatable("message.grandia_dungeons.backpack_upgraded", newLevel), true);
        } else if (!player.getInventory().add(offer.copy())) {
            player.drop(offer.copy(), false);
        }
        // Recorded before clearing the slot, so a later fillStock for this floor leaves the index
        // blank.
        GrandiaPlayerData.markTraderOfferPurchased(player.getUUID(), Math.max(1, GrandiaPlayerData.getFloor(player.getUUID())), id);
        stock.setItem(id, ItemStack.EMPTY);
        stock.setChanged();
        // Pushes the emptied slot to the client, which then hides that buy button.
        broadcastChanges();
        GrandiaDungeons.LOGGER.debug("[Grandia] Trader purchase: item={}, price={}", offer.getItem().builtInRegistryHolder().key().location(), price);
        return true;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        // Stock slots never shift-click; only hotbar slots move.
        if (!slot.hasItem() || index < STOCK_SIZE) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        // A locked item shows its notice and stays put.
        if (GrandiaEquipment.isHotbarLockedForPlayer(player, original)) {
            GrandiaEquipment.showCursedCombatLocked(player, original);
            return ItemStack.EMPTY;
        }
        // The non-short-circuit | tries both hotbar ranges (before and after the clicked slot) and
        // succeeds if either moved anything.
        if (!(this.moveItemStackTo(original, PLAYER_HOTBAR_START, index, false)
                | this.moveItemStackTo(original, index + 1, this.slots.size(), false))) {
            return ItemStack.EMPTY;
        }
        slot.setChanged();
        return copy;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Locked hotbar clicks are stopped before default slot handling; 14 marks where hotbar
        // slots start.
        if (GrandiaInventoryMenu.blockLockedHotbarClick(this, slotId, button, clickType, player, PLAYER_HOTBAR_START)) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Stock slots can be neither taken from nor placed into, so items leave the stock only through
     * clickMenuButton.
     */
    private static final class ReadOnlyStockSlot extends Slot {
        private ReadOnlyStockSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(@NotNull Player player) {
            return false;
        }
    }
}

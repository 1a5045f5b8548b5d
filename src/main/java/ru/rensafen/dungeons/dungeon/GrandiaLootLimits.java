/*
 * Caps how many upgrade scrolls or runes and strength potions a player gets from dungeon loot.
 * Floors are grouped in blocks of five. Each block draws a random candidate budget (4–7 upgrades,
 * 1–2 strength potions), and GrandiaPlayerData returns the limit actually used. Separately, each
 * floor allows at most 2 upgrades and 1 strength potion. Each replace method checks both limits,
 * records the award when allowed, and otherwise returns a substitute: an identification or
 * remove-curse scroll or rune, or a healing, haste or purity potion or seed of strength.
 */
package ru.rensafen.dungeons.dungeon;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaLootLimits {
    private static final int MIN_UPGRADES_PER_BLOCK = 4;
    private static final int MAX_UPGRADES_PER_BLOCK = 7;
    private static final int MAX_UPGRADES_PER_FLOOR = 2;

    private static final int MIN_STRENGTH_PER_BLOCK = 1;
    private static final int MAX_STRENGTH_PER_BLOCK = 2;
    private static final int MAX_STRENGTH_PER_FLOOR = 1;

    private static final List<String> SCROLL_REPLACEMENTS = List.of(
            "scroll_of_identification",
            "scroll_of_remove_curse",
            "rune_of_identification",
            "rune_of_remove_curse"
    );

    private static final List<String> STRENGTH_REPLACEMENTS = List.of(
            "potion_of_healing",
            "potion_of_haste",
            "potion_of_purity",
            "seed_of_strength"
    );

    private GrandiaLootLimits() {
    }

    public static int blockIndex(int floor) {
        // Floors 1–5 map to block 1, floors 6–10 to block 2, and zero or negative floors to block
        // 1.
        return Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
    }

    public static int getUpgradeLimitForBlock(UUID playerId, int floor, Random random) {
        final int block = blockIndex(floor);
        // nextInt(4) yields 0..3, so the candidate is 4..7. A number is drawn from random on every
        // call, whatever the returned limit is.
        final int limit = MIN_UPGRADES_PER_BLOCK
                + random.nextInt(MAX_UPGRADES_PER_BLOCK - MIN_UPGRADES_PER_BLOCK + 1);
        return GrandiaPlayerData.ensureUpgradeScrollBudget(playerId, block, limit);
    }

    public static boolean canDropUpgrade(UUID playerId, int floor, Random random) {
        final int block = blockIndex(floor);
        final int limit = getUpgradeLimitForBlock(playerId, floor, random);
        // Both counters must be below their caps; the per-block cap is whatever the budget call
        // returned.
        return GrandiaPlayerData.getUpgradeScrollsAwarded(playerId, block) < limit
                && GrandiaPlayerData.getUpgradeItemsAwardedForFloor(playerId, floor) < MAX_UPGRADES_PER_FLOOR;
    }

    /**
     * Increments both the block and the floor counter. Call it only after canDropUpgrade returned
     * true, or the counters overcount.
     */
    public static void markUpgradeDropped(UUID playerId, int floor) {
        final int block = blockIndex(floor);
        GrandiaPlayerData.addUpgradeScrollAwarded(playerId, block, 1);
        GrandiaPlayerData.addUpgradeItemAwardedForFloor(playerId, floor, 1);
    }

    public static int getStrengthLimitForBlock(UUID playerId, int floor, Random random) {
        final int block = blockIndex(floor);
        final int limit = MIN_STRENGTH_PER_BLOCK
                + random.nextInt(MAX_STRENGTH_PER_BLOCK - MIN_STRENGTH_PER_BLOCK + 1);
        return GrandiaPlayerData.ensureStrengthPotionBudget(playerId, block, limit);
    }

    public static boolean canDropStrength(UUID playerId, int floor, Random random) {
        final int block = blockIndex(floor);
        final int limit = getStrengthLimitForBlock(playerId, floor, random);
        return GrandiaPlayerData.getStrengthPotionsAwarded(playerId, block) < limit
                && GrandiaPlayerData.getStrengthPotionsAwardedForFloor(playerId, floor) < MAX_STRENGTH_PER_FLOOR;
    }

    public static void markStrengthDropped(UUID playerId, int floor) {
        final int block = blockIndex(floor);
        GrandiaPlayerData.addStrengthPotionAwarded(playerId, block, 1);
        GrandiaPlayerData.addStrengthPotionAwardedForFloor(playerId, floor, 1);
    }

    public static ItemStack replaceUpgradeIfLimited(ItemStack stack, ServerPlayer player, int floor, Random random) {
        // Other stacks, empty stacks and a missing player pass through without touching any
        // counter.
        if (stack.isEmpty() || player == null || !isUpgradeItem(stack)) {
            return stack;
        }
        final UUID playerId = player.getUUID();
        if (canDropUpgrade(playerId, floor, random)) {
            markUpgradeDropped(playerId, floor);
            return stack;
        }
        return replacement(player, random);
    }

    public static String replaceUpgradeTypeIfLimited(String type, ServerPlayer player, int floor, Random random) {
        if (!isUpgradeType(type) || player == null) {
            return type;
        }
        final UUID playerId = player.getUUID();
        if (canDropUpgrade(playerId, floor, random)) {
            markUpgradeDropped(playerId, floor);
            return type;
        }
        // The type string is swapped for one of four types, drawn uniformly; no counter changes.
        return SCROLL_REPLACEMENTS.get(random.nextInt(SCROLL_REPLACEMENTS.size()));
    }

    public static String replaceLimitedTypeIfNeeded(String type, ServerPlayer player, int floor, Random random) {
        if (isUpgradeType(type)) {
            return replaceUpgradeTypeIfLimited(type, player, floor, random);
        }
        if (isStrengthType(type) && player != null) {
            final UUID playerId = player.getUUID();
            if (canDropStrength(playerId, floor, random)) {
                markStrengthDropped(playerId, floor);
                // Both accepted spellings are normalized to "potion_of_strength" when the drop is
                // allowed.
                return "potion_of_strength";
            }
            return STRENGTH_REPLACEMENTS.get(random.nextInt(STRENGTH_REPLACEMENTS.size()));
        }
        // Any other type, and a strength type with a null player, come back unchanged.
        return type;
    }

    public static boolean isUpgradeItem(ItemStack stack) {
        final Item item = stack.getItem();
        return item == GrandiaItems.SCROLL_OF_UPGRADE.get() || item == GrandiaItems.RUNE_OF_UPGRADE.get();
    }

    public static boolean isUpgradeType(String type) {
        return "scroll_of_upgrade".equals(type) || "rune_of_upgrade".equals(type);
    }

    public static boolean isStrengthType(String type) {
        return "potion_of_strength".equals(type) || "strength_potion".equals(type);
    }

    private static ItemStack replacement(ServerPlayer player, Random random) {
        final String type = SCROLL_REPLACEMENTS.get(Mth.clamp(random.nextInt(SCROLL_REPLACEMENTS.size()), 0, SCROLL_REPLACEMENTS.size() - 1));
        final Item item = GrandiaItems.itemByType(type);
        if (item == null) {
            // If no item is registered for the drawn type, 10 to 20 cursed coins are given
            // instead.
            return new ItemStack(GrandiaItems.CURSED_COIN.get(), 10 + random.nextInt(11));
        }
        final ItemStack stack = new ItemStack(item);
        // The last argument is true when the player does not yet know this type within its group.
        GrandiaEquipment.prepareTypedLoot(player, stack, type, !GrandiaPlayerData.isItemTypeKnown(
                player.getUUID(),
                GrandiaItems.groupForType(type),
                type
        ));
        return stack;
    }
}

package ru.rensafen.dungeons.dungeon;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.registry.GrandiaItems;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {

    private static ConsumableLootConfig consumableLootConfig;

    // Floors are grouped into blocks of five; each block has its own budget.
    private static void maybeDropBudgetedConsumable(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random, boolean strengthPotion) {
        // Floors are split into blocks of five, so floors 1-5 are block 1 and floor 6 is block 2.
        // A floor below 1 counts as floor 1.
        int block = Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
        // The random value is only a candidate target (1-2 potions or 4-7 scrolls). The value
        // returned is the target actually used for this player and block.
        int target = strengthPotion
                ? GrandiaPlayerData.ensureStrengthPotionBudget(player.getUUID(), block, 1 + random.nextInt(2))
                : GrandiaPlayerData.ensureUpgradeScrollBudget(player.getUUID(), block, 4 + random.nextInt(4));
        int awarded = strengthPotion
                ? GrandiaPlayerData.getStrengthPotionsAwarded(player.getUUID(), block)
                : GrandiaPlayerData.getUpgradeScrollsAwarded(player.getUUID(), block);
        int floorAwarded = strengthPotion ? GrandiaPlayerData.getStrengthPotionsAwardedForFloor(player.getUUID(), floor) : 0;
        // A block that has reached its target gets nothing, and a floor never yields more than one
        // strength potion.
        if (awarded >= target || (strengthPotion && floorAwarded >= 1)) {
            logBudget(strengthPotion, block, awarded, target);
            return;
        }
        // Position inside the block, from 1 to 5; for example, floor 7 gives 2.
        int floorInBlock = ((Math.max(1, floor) - 1) % 5) + 1;
        // Killing the boss on the fifth floor of a block tries to hand out whatever is left of the
        // block budget in one go.
        boolean bossCatchup = floorInBlock == 5 && Objects.equals(normalizeSource(source), "boss");
        int drops = bossCatchup ? (target - awarded) : 0;
        if (strengthPotion) {
            // These per-floor caps only limit the boss catch-up count, because the chance path
            // below sets drops to 1 on its own.
            drops = Math.min(drops, Math.max(0, 1 - floorAwarded));
        } else {
            drops = Math.min(drops, Math.max(0, 2 - GrandiaPlayerData.getUpgradeItemsAwardedForFloor(player.getUUID(), floor)));
        }
        if (!bossCatchup) {
            double chance = consumableChance(source, strengthPotion);
            double urgency = floorInBlock / 5.0;
            // The chance grows by 0.18 for each missing item beyond the floors left in the block.
            // Example: on floor 3 of a block with target 6 and 1 awarded, 5 are missing and 2
            // floors remain, adding 0.54. Urgency then adds 0.6 * 0.08 = 0.048.
            chance += Math.max(0.0, (target - awarded) - Math.max(0, 5 - floorInBlock)) * 0.18;
            chance += urgency * 0.08;
            // The chance is capped at 0.82, so a drop is never certain outside boss catch-up.
            if (random.nextDouble() <= Math.min(0.82, chance)) {
                drops = 1;
            }
        }
        for (int i = 0; i < drops && awarded < target; i++) {
            // The upgrade drop limiter can stop a scroll drop even when budget remains, which ends
            // the whole loop.
            if (!strengthPotion && !GrandiaLootLimits.canDropUpgrade(player.getUUID(), floor, random)) {
                break;
            }
            String type = strengthPotion ? "potion_of_strength" : "scroll_of_upgrade";
            Item item = GrandiaItems.itemByType(type);
            // If the type lookup returns null, the registered item for that budget is used
            // instead, so a budgeted drop is never lost.
            ItemStack stack = new ItemStack(item == null ? (strengthPotion ? GrandiaItems.STRENGTH_POTION.get() : GrandiaItems.SCROLL_OF_UPGRADE.get()) : item);
            // The item drops unidentified while the player does not yet know this type.
            prepareTypedLoot(player, stack, type, !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), strengthPotion ? "potion" : "scroll", type));
            drop(level, pos, player, stack);
            awarded++;
            if (strengthPotion) {
                GrandiaPlayerData.addStrengthPotionAwarded(player.getUUID(), block, 1);
                GrandiaPlayerData.addStrengthPotionAwardedForFloor(player.getUUID(), floor, 1);
                floorAwarded++;
            } else {
                GrandiaLootLimits.markUpgradeDropped(player.getUUID(), floor);
            }
        }
        logBudget(strengthPotion, block, awarded, target);
    }

    private static void logBudget(boolean strengthPotion, int block, int awarded, int target) {
        if (strengthPotion) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Strength potion budget: block={}, generated={}/{}", block, awarded, target);
        } else {
            GrandiaDungeons.LOGGER.debug("[Grandia] Upgrade scroll budget: block={}, generated={}/{}", block, awarded, target);
        }
    }

    private static void maybeDropBudgetedResource(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random, String type, int target, List<String> pool) {
        // A zero or negative target, or an empty pool, means this resource never drops.
        if (target <= 0 || pool.isEmpty()) {
            return;
        }
        int block = Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
        // The food target is derived from the player UUID and the block, in the range 2-4, instead
        // of the passed target.
        int budgetTarget = "food".equals(type) ? foodBudgetTarget(player, block) : target;
        int awarded = GrandiaPlayerData.getBlockResourceAwarded(player.getUUID(), type, block);
        if (awarded >= budgetTarget) {
            if ("food".equals(type)) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Food drop skipped because block budget is full: block={}", block);
                GrandiaDungeons.LOGGER.debug("[Grandia] Food budget: block={}, generated={}, target={}", block, awarded, budgetTarget);
            } else {
                GrandiaDungeons.LOGGER.debug("[Grandia] Resource budget: block={}, type={}, generated={}, target={}", block, type, awarded, budgetTarget);
            }
            return;
        }
        int floorInBlock = ((Math.max(1, floor) - 1) % 5) + 1;
        String normalizedSource = normalizeSource(source);
        // Here a boss chest on the fifth floor also triggers catch-up, not only the boss.
        boolean bossCatchup = floorInBlock == 5 && (Objects.equals(normalizedSource, "boss") || Objects.equals(normalizedSource, "boss_chest"));
        int drops = 0;
        if (bossCatchup) {
            drops = budgetTarget - awarded;
        } else {
            double chance = "food".equals(type)
                    ? foodChance(normalizedSource, floorInBlock)
                    : 0.10 + floorInBlock * 0.025;
            if (random.nextDouble() <= chance) {
                drops = 1;
            }
        }
        for (int i = 0; i < drops && awarded < budgetTarget; i++) {
            // Food uses its own weighted table, so for food the pool only has to be non-empty.
            String itemType = "food".equals(type) ? randomFoodType(random) : pool.get(random.nextInt(pool.size()));
            Item item = GrandiaItems.itemByType(itemType);
            // An unknown item type is skipped without being counted, but the loop counter still
            // advances, so catch-up can fall short.
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            prepareTypedLoot(player, stack, itemType, !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), GrandiaItems.groupForType(itemType), itemType));
            drop(level, pos, player, stack);
            GrandiaPlayerData.addBlockResourceAwarded(player.getUUID(), type, block, 1);
            awarded++;
        }
        if ("food".equals(type)) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Food budget: block={}, generated={}, target={}", block, awarded, budgetTarget);
        } else {
            GrandiaDungeons.LOGGER.debug("[Grandia] Resource budget: block={}, type={}, generated={}, target={}", block, type, awarded, budgetTarget);
        }
    }

    private static void maybeDropArrows(ServerPlayer player, int floor, String source, Random random) {
        if (player == null) {
            return;
        }
        String normalizedSource = normalizeSource(source);
        if (!isChestSource(normalizedSource) && !Objects.equals(normalizedSource, "boss")) {
            return;
        }
        // Ordinary mobs never reach this point, so the default rate only applies to other chest
        // sources.
        double chance = switch (normalizedSource) {
            case "platinum_chest", "boss_chest" -> 0.12;
            case "gold_chest" -> 0.09;
            case "normal_chest", "treasure_chest" -> 0.05;
            case "boss" -> 0.10;
            default -> 0.03;
        };
        boolean hunter = GrandiaPlayerData.getGrandiaClass(player.getUUID()) == GrandiaClass.HUNTER;
        if (hunter) {
            // The hunter bonus is capped at 0.25. For example, a boss chest goes from 0.12 to
            // 0.20.
            chance = Math.min(0.25, chance + 0.08);
        }
        if (random.nextDouble() > chance) {
            return;
        }
        int base = switch (normalizedSource) {
            case "platinum_chest", "boss_chest" -> 4;
            case "gold_chest" -> 3;
            case "boss" -> 4;
            default -> 2;
        };
        // The spread is 2 below floor 15, 3 on floors 15-29, 4 on 30-44 and 5 from floor 45 on.
        int spread = 2 + Math.min(3, Math.max(1, floor) / 15);
        int count = base + random.nextInt(Math.max(1, spread));
        if (hunter) {
            count += 2 + random.nextInt(3);
        }
        // A hunter gets at most 12 arrows and other classes at most 8. Arrows go through
        // giveOrDrop instead of being dropped at the position.
        giveOrDrop(player, new ItemStack(Items.ARROW, Math.min(count, hunter ? 12 : 8)));
    }

    private static void maybeDropTemporaryTorches(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random) {
        // Temporary torches start only on floor 21.
        if (floor < 21 || player == null) {
            return;
        }
        String normalizedSource = normalizeSource(source);
        if (!isChestSource(normalizedSource) && !Objects.equals(normalizedSource, "boss")) {
            return;
        }
        int block = Math.max(1, ((floor - 1) / 5) + 1);
        // The target is 5-10 and fixed for each player and block, because it comes from the UUID
        // hash. floorMod keeps it non-negative when the hash is negative.
        int target = 5 + Math.floorMod((player.getUUID().hashCode() ^ (block * 67)), 6);
        int awarded = GrandiaPlayerData.getBlockResourceAwarded(player.getUUID(), "temporary_torch", block);
        if (awarded >= target) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Torch budget: block={}, generated={}, target={}", block, awarded, target);
            return;
        }
        int floorInBlock = ((floor - 1) % 5) + 1;
        boolean bossCatchup = floorInBlock == 5 && Objects.equals(normalizedSource, "boss");
        double chance = switch (normalizedSource) {
            case "platinum_chest", "boss_chest" -> 0.30;
            case "gold_chest" -> 0.22;
            case "normal_chest", "treasure_chest" -> 0.14;
            case "boss" -> 0.24;
            default -> 0.08;
        };
        // Boss catch-up skips the roll.
        if (!bossCatchup && random.nextDouble() > chance) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Torch budget: block={}, generated={}, target={}", block, awarded, target);
            return;
        }
        // A normal drop gives 1-3 torches; catch-up gives everything left. Both are capped by the
        // remaining budget.
        int count = Math.min(target - awarded, bossCatchup ? (target - awarded) : 1 + random.nextInt(3));
        if (count <= 0) {
            return;
        }
        ItemStack torches = markTemporaryTorchStack(new ItemStack(Items.TORCH, count));
        drop(level, pos, player, torches);
        GrandiaPlayerData.addBlockResourceAwarded(player.getUUID(), "temporary_torch", block, count);
        GrandiaDungeons.LOGGER.debug("[Grandia] Torch budget: block={}, generated={}, target={}", block, awarded + count, target);
    }

    /**
     * Stacks that are not torches are returned unchanged.
     */
    public static ItemStack markTemporaryTorchStack(ItemStack stack) {
        if (!stack.is(Items.TORCH)) {
            return stack;
        }
        // Existing custom data is copied, so other keys on the stack are kept.
        CompoundTag tag = ((CustomData) stack.getOrDefault(
                DataComponents.CUSTOM_DATA,
                CustomData.EMPTY)).copyTag();
        tag.putBoolean("grandia_temporary_torch", true);
        // 6000 ticks is five minutes at 20 ticks per second.
        tag.putLong("grandia_torch_lifetime_ticks", 6000L);
        stack.set(DataComponents.CUSTOM_DATA,
                CustomData.of(tag));
        return stack;
    }

    private static int foodBudgetTarget(ServerPlayer player, int block) {
        // The result is always 2, 3 or 4 for a given player and block.
        return 2 + Math.floorMod(player.getUUID().hashCode() ^ (block * 31), 3);
    }

    private static double foodChance(String source, int floorInBlock) {
        double base = switch (source) {
            case "ordinary", "ordinary_mob" -> 0.006;
            case "elite" -> 0.018;
            case "mimic" -> 0.08;
            case "miniboss" -> 0.10;
            case "boss" -> 0.16;
            case "gold_chest" -> 0.07;
            case "platinum_chest", "boss_chest" -> 0.10;
            default -> 0.035;
        };
        // The chance is capped at 0.18. A boss on floor 5 would reach 0.19 without the cap.
        return Math.min(0.18, base + floorInBlock * 0.006);
    }

    private static String randomFoodType(Random random) {
        // Weights out of 100: ration 28, bread 28, canned 16, dried meat 16, pie 6, cheese 6.
        int roll = random.nextInt(100);
        if (roll < 28) return "dungeon_ration";
        if (roll < 56) return "bread";
        if (roll < 72) return "canned_food";
        if (roll < 88) return "dried_meat";
        if (roll < 94) return "pie";
        return "cheese";
    }

    private static void maybeDropRandomConsumable(ServerLevel level, BlockPos pos, ServerPlayer player, String source, Random random) {
        String normalizedSource = normalizeSource(source);
        if (random.nextDouble() > randomConsumableChance(normalizedSource)) {
            return;
        }
        // One group is picked at random, and the other is used if the first yields nothing.
        boolean scrollRoll = random.nextBoolean();
        String type = chooseRandomConsumableType(scrollRoll ? "scroll" : "potion", random);
        if (type.isBlank()) {
            type = chooseRandomConsumableType(scrollRoll ? "potion" : "scroll", random);
        }
        // The extra pool is used only a quarter of the time, and only when both groups are empty.
        if (type.isBlank() && random.nextDouble() < 0.25) {
            type = chooseExtraConsumableType(random);
        }
        if (type.isBlank()) {
            return;
        }
        // Strength potions and upgrade scrolls or runes come only from the budgeted path, never
        // from this random roll.
        if (isBudgetOnlyConsumable(type)) {
            return;
        }
        Item item = GrandiaItems.itemByType(type);
        if (item == null) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Missing {} item skipped: {}", type.startsWith("scroll_") ? "scroll" : "potion", type);
            return;
        }
        ItemStack stack = new ItemStack(item);
        String group = GrandiaItems.groupForType(type);
        prepareTypedLoot(player, stack, type, !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), group, type));
        drop(level, pos, player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] {} roll selected actualType={}", "scroll".equals(group) ? "Scroll" : "Potion", type);
    }

    private static boolean isBudgetOnlyConsumable(String type) {
        // The check ignores case, and null counts as not budget-only.
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return Objects.equals(normalized, "potion_of_strength")
                || Objects.equals(normalized, "strength_potion")
                || Objects.equals(normalized, "scroll_of_upgrade")
                || Objects.equals(normalized, "rune_of_upgrade");
    }

    private static double randomConsumableChance(String source) {
        return switch (source) {
            case "platinum_chest", "boss_chest" -> 0.30;
            case "gold_chest" -> 0.22;
            case "normal_chest", "treasure_chest" -> 0.16;
            case "ordinary", "ordinary_mob" -> 0.012;
            case "elite" -> 0.05;
            case "mimic" -> 0.14;
            case "miniboss" -> 0.18;
            case "boss" -> 0.28;
            // This default only matters for chest sources that are not listed above.
            default -> isChestSource(source) ? 0.14 : 0.04;
        };
    }

    private static String chooseRandomConsumableType(String group, Random random) {
        ConsumableLootConfig config = consumableLootConfig();
        // A missing group config gives an empty pool, so the result is "".
        List<RandomPoolEntry> pool = "scroll".equals(group) && config.scrolls != null
                ? config.scrolls.random_pool
                : "potion".equals(group) && config.potions != null
                ? config.potions.random_pool
                : List.of();
        int total = 0;
        List<RandomPoolEntry> valid = new ArrayList<>();
        for (RandomPoolEntry entry : pool) {
            // Entries with a blank type or a weight of zero or less are ignored. Entries whose
            // item is missing are logged and skipped.
            if (entry != null && entry.type != null && !entry.type.isBlank() && entry.weight > 0) {
                Item item = GrandiaItems.itemByType(entry.type);
                if (item == null) {
                    GrandiaDungeons.LOGGER.warn("[Grandia] Missing {} item skipped: {}", group, entry.type);
                    continue;
                }
                if (isBudgetOnlyConsumable(entry.type)) {
                    continue;
                }
                valid.add(entry);
                total += entry.weight;
            }
        }
        if (total <= 0 || valid.isEmpty()) {
            return "";
        }
        // A weighted pick: with weights 3 and 1, rolls 0-2 choose the first entry and roll 3 the
        // second.
        int roll = random.nextInt(total);
        for (RandomPoolEntry entry : valid) {
            roll -= entry.weight;
            if (roll < 0) {
                return entry.type;
            }
        }
        return valid.get(valid.size() - 1).type;
    }

    private static ItemStack prepareConsumableLoot(ItemStack stack, String type, boolean unidentified) {
        putBoolean(stack, "grandia_loot_item", true);
        putString(stack, "grandia_consumable_type", type);
        putString(stack, "grandia_actual_type", type);
        // A rune of identification is never marked as an unidentified consumable.
        putBoolean(stack, "grandia_unidentified_consumable", unidentified && !Objects.equals(type, "rune_of_identification"));
        return stack;
    }

    public static ItemStack prepareTypedLoot(ServerPlayer player, ItemStack stack, String type, boolean unidentified) {
        if (stack.isEmpty()) {
            return stack;
        }
        // "strength_potion" is an alias stored as "potion_of_strength".
        String normalized = "strength_potion".equals(type) ? "potion_of_strength" : type;
        String group = GrandiaItems.groupForType(normalized);
        // If the type has no group, the group is taken from the stack itself.
        if (group.isBlank()) {
            group = groupForStack(stack, normalized);
        }
        putBoolean(stack, "grandia_loot_item", true);
        putString(stack, "grandia_actual_type", normalized);
        putString(stack, "grandia_consumable_type", normalized);
        putString(stack, "grandia_equipment_type", group);
        // Only potions, scrolls and rings get a per-player appearance, and only when a player is
        // given.
        if (player != null && ("potion".equals(group) || "scroll".equals(group) || "ring".equals(group))) {
            String appearance = GrandiaPlayerData.appearanceFor(player.getUUID(), group, normalized);
            putString(stack, "grandia_appearance_id", appearance);
            applyAppearanceModelData(stack, group, appearance);
        }
        boolean canBeUnidentified = "potion".equals(group) || "scroll".equals(group) || "ring".equals(group) || "wand".equals(group) || "artifact".equals(group);
        // Only potions and scrolls get the consumable flag. Rings, wands and artifacts are hidden
        // only through "grandia_unidentified".
        putBoolean(stack, "grandia_unidentified_consumable", canBeUnidentified && unidentified && ("potion".equals(group) || "scroll".equals(group)));
        putBoolean(stack, "grandia_unidentified", canBeUnidentified && unidentified);
        putBoolean(stack, "grandia_identified", !canBeUnidentified || !unidentified);
        if (("potion".equals(group) || "scroll".equals(group)) && !unidentified) {
            markKnownConsumable(player, stack, group, normalized);
        }
        if (canBeUnidentified) {
            putInt(stack, "grandia_identify_progress", 0);
            putInt(stack, "grandia_identify_required", identifyRequired(group.isBlank() ? normalized : group));
        }
        if ("ring".equals(group) || "wand".equals(group) || "artifact".equals(group)) {
            putInt(stack, "grandia_upgrade_level", 0);
            putInt(stack, "grandia_actual_upgrade_level", 0);
            putInt(stack, "grandia_display_upgrade_level", 0);
            // A curse is rolled only for a single item and only with a player, at a 12% chance.
            putBoolean(stack, "grandia_cursed", stack.getCount() == 1 && player != null && player.getRandom().nextFloat() < 0.12F);
            putBoolean(stack, "grandia_curse_revealed", false);
            // The curse type uses a new Random, not the player's random.
            putString(stack, "grandia_curse_type", isCursed(stack) ? randomCurse(group, new Random()) : "");
            if ("wand".equals(group)) {
                putInt(stack, "grandia_wand_max_charges", maxWandCharges(stack));
                putInt(stack, "grandia_wand_charges", maxWandCharges(stack));
            }
        }
        // Artifacts never keep an appearance id or custom model data, even if the stack already
        // had them.
        if ("artifact".equals(group)) {
            CompoundTag tag = customTag(stack);
            tag.remove("grandia_appearance_id");
            setCustomTag(stack, tag);
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            GrandiaDungeons.LOGGER.debug("[Grandia] Artifact texture mapped: artifact={}, texture={}", normalized, normalized);
        }
        normalizeStackableConsumable(player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] Generated loot: item={}, type={}, group={}, hidden={}",
                itemId(stack), normalized, group, customTag(stack).getBoolean("grandia_unidentified_consumable"));
        return stack;
    }

    private static void markKnownConsumable(ServerPlayer player, ItemStack stack, String group, String type) {
        // An empty stack or a blank type is left untouched.
        if (stack.isEmpty() || type == null || type.isBlank()) {
            return;
        }
        String normalized = "strength_potion".equals(type) ? "potion_of_strength" : type;
        String resolvedGroup = group == null || group.isBlank() ? GrandiaItems.groupForType(normalized) : group;
        putBoolean(stack, "grandia_loot_item", true);
        putString(stack, "grandia_actual_type", normalized);
        putString(stack, "grandia_consumable_type", normalized);
        putString(stack, "grandia_equipment_type", resolvedGroup);
        putBoolean(stack, "grandia_unidentified_consumable", false);
        putBoolean(stack, "grandia_unidentified", false);
        putBoolean(stack, "grandia_identified", true);
        normalizeStackableConsumable(player, stack);
    }

    private static final class RandomPoolEntry {
        String type = "";
        /**
         * An entry without an explicit weight counts as weight 1, and its blank default type makes
         * it ignored.
         */
        int weight = 1;
    }

    private static final class ConsumableLootConfig {
        boolean enabled = true;
        ConsumableGroupConfig scrolls = new ConsumableGroupConfig();
        ConsumableGroupConfig potions = new ConsumableGroupConfig();
        Map<String, ConsumableLootEntry> items = new LinkedHashMap<>();
    }
}

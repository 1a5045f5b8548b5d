package ru.rensafen.dungeons.dungeon;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.registry.GrandiaItems;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    private static StrengthConfig strengthConfig;

    /**
     * Repairs a loaded consumable config in place. A missing scroll or potion group is replaced by
     * the default group. An empty budget map is replaced by the default map. A non-empty random
     * pool keeps its own entries and gains any default types it lacks. Only after this merge are
     * the pools filtered and the two budgets pinned.
     */
    private static void normalizeConsumableStructuredPools(ConsumableLootConfig config) {
        ConsumableLootConfig defaults = defaultConsumableLootConfig();
        if (config.scrolls == null) {
            config.scrolls = defaults.scrolls;
        } else {
            if (config.scrolls.guaranteed_budget == null || config.scrolls.guaranteed_budget.isEmpty()) {
                config.scrolls.guaranteed_budget = defaults.scrolls.guaranteed_budget;
            }
            if (config.scrolls.random_pool != null && !config.scrolls.random_pool.isEmpty()) {
                mergePoolDefaults(config.scrolls.random_pool, defaults.scrolls.random_pool);
            } else {
                config.scrolls.random_pool = defaults.scrolls.random_pool;
            }
        }
        if (config.potions == null) {
            config.potions = defaults.potions;
        } else {
            if (config.potions.guaranteed_budget == null || config.potions.guaranteed_budget.isEmpty()) {
                config.potions.guaranteed_budget = defaults.potions.guaranteed_budget;
            }
            if (config.potions.random_pool != null && !config.potions.random_pool.isEmpty()) {
                mergePoolDefaults(config.potions.random_pool, defaults.potions.random_pool);
            } else {
                config.potions.random_pool = defaults.potions.random_pool;
            }
        }
        // Sanitizing runs after the merge, so default entries that were added pass the same filter
        // as configured ones.
        sanitizeRandomPool(config.scrolls.random_pool);
        sanitizeRandomPool(config.potions.random_pool);
        // The scroll and potion budgets are always forced to these ranges. Values for these keys
        // in the config are overwritten, not respected.
        normalizeBudget(config.scrolls.guaranteed_budget, "scroll_of_upgrade", 4, 7);
        normalizeBudget(config.potions.guaranteed_budget, "potion_of_strength", 1, 2);
    }

    /**
     * Filters the pool in place, so the list must be mutable. Entries are dropped when they are
     * null, have a blank type, have a weight of zero or less, are budget-only, or have no
     * registered item. Weights are then capped, so 250 becomes 100 while 40 stays 40.
     */
    private static void sanitizeRandomPool(List<RandomPoolEntry> pool) {
        if (pool == null) {
            return;
        }
        // Budget-only and unknown types never belong in the random pool
        pool.removeIf(candidate -> candidate == null || candidate.type == null || candidate.type.isBlank()
                || candidate.weight <= 0 || isBudgetOnlyConsumable(candidate.type)
                || GrandiaItems.itemByType(candidate.type) == null);
        // Every entry left here is non-null, because the filter above removed nulls.
        for (RandomPoolEntry entry : pool) {
            entry.weight = Math.min(entry.weight, 100);
        }
    }

    /**
     * A null map is left alone. A missing entry is created with min and max. An existing entry has
     * both bounds overwritten.
     */
    private static void normalizeBudget(Map<String, BudgetEntry> budgets, String type, int min, int max) {
        if (budgets == null) {
            return;
        }
        BudgetEntry entry = budgets.get(type);
        if (entry == null) {
            budgets.put(type, budget(min, max));
            return;
        }
        entry.per_5_floors_min = min;
        entry.per_5_floors_max = max;
    }

    /**
     * Appends each default whose type string is not already in the pool. The match is exact and
     * case-sensitive. The default objects are added themselves, not copies.
     */
    private static void mergePoolDefaults(List<RandomPoolEntry> pool, List<RandomPoolEntry> defaults) {
        List<String> present = pool.stream().filter(candidate -> candidate != null && candidate.type != null)
                .map(candidate -> candidate.type).toList();
        for (RandomPoolEntry entry : defaults) {
            if (!present.contains(entry.type)) {
                pool.add(entry);
            }
        }
    }

    private static BudgetEntry budget(int min, int max) {
        BudgetEntry entry = new BudgetEntry();
        entry.per_5_floors_min = min;
        entry.per_5_floors_max = max;
        return entry;
    }

    private static void addPool(List<RandomPoolEntry> pool, String type, int weight) {
        RandomPoolEntry entry = new RandomPoolEntry();
        entry.type = type;
        entry.weight = weight;
        pool.add(entry);
    }

    /**
     * Null entries and entries with a blank type are skipped.
     */
    private static List<String> poolTypes(List<RandomPoolEntry> pool) {
        return pool.stream().filter(entry -> entry != null && entry.type != null && !entry.type.isBlank())
                .map(entry -> entry.type).toList();
    }

    /**
     * Returns a new mutable list, in potion, scroll, rune, seed, food, ring, wand, artifact order.
     */
    private static List<String> allGrandiaLootTypes() {
        List<String> types = new ArrayList<>();
        types.addAll(GrandiaItems.POTION_TYPES);
        types.addAll(GrandiaItems.SCROLL_TYPES);
        types.addAll(GrandiaItems.RUNE_TYPES);
        types.addAll(GrandiaItems.SEED_TYPES);
        types.addAll(GrandiaItems.FOOD_TYPES);
        types.addAll(GrandiaItems.RING_TYPES);
        types.addAll(GrandiaItems.WAND_TYPES);
        types.addAll(GrandiaItems.ARTIFACT_TYPES);
        return types;
    }

    private static IdentificationRulesConfig defaultIdentificationRulesConfig() {
        return new IdentificationRulesConfig();
    }

    private static void addConsumable(ConsumableLootConfig config, String item, String category, int weight,
            boolean enabled) {
        ConsumableLootEntry entry = new ConsumableLootEntry();
        entry.item = item;
        entry.loot_category = category;
        entry.weight = weight;
        entry.loot_enabled = enabled;
        config.items.put(item, entry);
    }

    private static SourceLoot source(double chance, int tierBonus) {
        SourceLoot source = new SourceLoot();
        source.equipment_chance = chance;
        source.tier_bonus = tierBonus;
        return source;
    }

    /**
     * A null entry or a null type becomes an empty string, so callers never see null.
     */
    private static String normalizedType(StrengthEntry entry) {
        return entry != null && entry.type != null ? entry.type.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Case-insensitive. A null type is treated as empty and is never a weapon.
     */
    private static boolean isWeaponType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "weapon", "bow", "crossbow", "staff", "dagger", "longsword" -> true;
            default -> false;
        };
    }

    /**
     * Weapon types plus wand and grimoire.
     */
    private static boolean isCombatEquipmentType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return isWeaponType(normalized)
                || Objects.equals(normalized, "wand")
                || Objects.equals(normalized, "grimoire");
    }

    /**
     * The exclusions come first, so armor, utilities, rings and artifacts never count as combat
     * items, whatever type they are tagged with.
     */
    private static boolean isCombatItem(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() instanceof ArmorItem || isExplicitNonCombatUtility(stack) || isRingStack(stack) || isArtifactStack(stack)) {
            return false;
        }
        if (isWandStack(stack) || isGrimoireStack(stack)) return true;
        return isCombatEquipmentType(typeFor(stack));
    }

    /**
     * Empty stacks count as utility. So does any item whose type maps to a group other than wand
     * or grimoire. Items with a blank group fall through to the explicit list below.
     */
    private static boolean isExplicitNonCombatUtility(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        if (customTag(stack).getBoolean("grandia_utility_item")) {
            return true;
        }
        if (stack.is(GrandiaItems.DEW_FLASK.get()) || stack.is(GrandiaItems.WATERSKIN.get())) {
            return true;
        }
        if (GrandiaItems.isBackpack(stack.getItem()) || stack.is(GrandiaItems.SEED_BAG.get())
                || stack.is(GrandiaItems.WAND_BAG.get()) || stack.is(GrandiaItems.RING_ARTIFACT_BAG.get())
                || stack.is(GrandiaItems.ARMOR_WEAPON_BAG.get())
                || stack.is(GrandiaItems.SCROLL_BAG.get()) || stack.is(GrandiaItems.POTION_BAG.get())) {
            return true;
        }
        // When the stack has no explicit type, the registry path is used as the fallback type.
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        String group = GrandiaItems.groupForType(type);
        if (!group.isBlank()
                && !Objects.equals(group, "wand")
                && !Objects.equals(group, "grimoire")) {
            return true;
        }
        return stack.is(GrandiaItems.CURSED_COIN.get())
                || stack.is(GrandiaItems.CURSED_SHARD.get())
                || stack.is(GrandiaItems.DEW_DROP.get())
                || stack.is(GrandiaItems.DUNGEON_CORE.get())
                || stack.is(GrandiaItems.DUNGEON_KEY.get())
                || stack.is(GrandiaItems.GOLDEN_KEY.get())
                || stack.is(GrandiaItems.PLATINUM_KEY.get())
                || stack.is(GrandiaItems.ANKH.get())
                || stack.is(GrandiaItems.BLESSED_ANKH.get());
    }

    private static boolean isArmorType(String type) {
        return Objects.equals(type == null ? "" : type.toLowerCase(Locale.ROOT), "armor");
    }

    /**
     * Only the vanilla binding curse is detected here. Unenchanted and empty stacks return false
     * without scanning.
     */
    private static boolean hasVanillaBindingCurse(ItemStack stack) {
        if (stack.isEmpty() || !stack.isEnchanted()) return false;
        for (Holder<Enchantment> holder : stack.getEnchantments().keySet()) {
            if (holder.is(Enchantments.BINDING_CURSE)) return true;
        }
        return false;
    }

    /**
     * Requires an ArmorItem. The stack must also carry the loot mark or resolve to the armor type.
     */
    private static boolean isGrandiaArmorStack(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem)) {
            return false;
        }
        return isGrandiaLoot(stack) || isArmorType(typeFor(stack));
    }

    private static boolean isGrandiaAccessoryType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return Objects.equals(normalized, "ring")
                || Objects.equals(normalized, "wand")
                || Objects.equals(normalized, "artifact")
                || Objects.equals(normalized, "grimoire");
    }

    /**
     * Rings, wands, artifacts and grimoires always qualify. Weapons and armor qualify only when
     * they are marked as Grandia loot.
     */
    private static boolean isPlayerUpgradeableTarget(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (isRingStack(stack) || isWandStack(stack) || isArtifactStack(stack) || isGrimoireStack(stack)) {
            return true;
        }
        String type = typeFor(stack);
        return isGrandiaLoot(stack) && (isWeaponType(type) || isArmorType(type));
    }

    private static boolean ignoresStrengthRequirement(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_ignore_strength_requirement");
    }

    /**
     * The copy always carries an explicit base. For example, a source with required 12 and base 0
     * yields a copy with base 12.
     */
    private static StrengthEntry copyEntry(StrengthEntry source) {
        StrengthEntry copy = new StrengthEntry();
        copy.type = source.type;
        copy.required_strength = source.required_strength;
        copy.base_required_strength = source.baseRequired();
        copy.loot_category = source.loot_category;
        copy.tier = source.tier;
        copy.min_floor = source.min_floor;
        copy.max_floor = source.max_floor;
        copy.loot_enabled = source.loot_enabled;
        return copy;
    }

    /**
     * Picks the best-scoring weapon from the dump. Only weapons whose id or display name contains
     * a hint are scored. The score starts at 100 and gains 80 - 8 * modIndex for a preferred mod.
     * It loses 12 for each tier above 1 and 3 for each rounded damage point above 4. Example: mod
     * index 1, tier 3, damage 6.6 gives 100 + 72 - 24 - 9 = 139. Ties keep the first candidate
     * found.
     */
    private static ItemStack starterItem(List<String> preferredModids, List<String> hints, String fallbackId) {
        List<EquipmentInfo> equipment = readDumpEquipment();
        EquipmentInfo best = null;
        int bestScore = Integer.MIN_VALUE;
        for (EquipmentInfo info : equipment) {
            if (info != null && info.is_weapon) {
                String haystack = (info.id + " " + info.display_name).toLowerCase(Locale.ROOT);
                if (!containsAny(haystack, hints)) {
                    continue;
                }
                // Prefer weapons from the listed mods, then low tiers and low base damage
                int score = 100;
                int modIndex = preferredModids.indexOf(info.modid);
                if (modIndex >= 0) {
                    score += 80 - modIndex * 8;
                }
                score -= Math.max(0, info.tier_guess - 1) * 12;
                score -= Math.max(0, (int) Math.round(info.base_damage) - 4) * 3;
                if (score > bestScore) {
                    bestScore = score;
                    best = info;
                }
            }
        }
        // The chosen candidate must pass the full weapon check, otherwise the fallback id is used.
        String idText = best != null && isValidStarterWeapon(best.id) ? best.id : fallbackId;
        if (best != null && !Objects.equals(idText, best.id)) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon candidate rejected: item={}, reason=not_weapon",
                    best.id);
        }
        if (idText != null && !idText.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new)
                    .orElse(ItemStack.EMPTY);
            // The resolved item is checked again. If it fails, the fallback is loaded instead, and
            // the fallback is returned even when it fails the same check.
            if (!stack.isEmpty() && !isValidStarterWeapon(itemId(stack))) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon candidate rejected: item={}, reason=not_weapon",
                        itemId(stack));
                ResourceLocation fallback = ResourceLocation.tryParse(fallbackId);
                if (fallback != null) {
                    stack = BuiltInRegistries.ITEM.getOptional(fallback).map(ItemStack::new)
                            .orElse(ItemStack.EMPTY);
                }
            }
            return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Valid only for a registered, non-air item that the dump inspection marks as a weapon and not
     * as armor. Its loot category must also be a weapon type that the whitelist allows.
     */
    private static boolean isValidStarterWeapon(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            return false;
        }
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || item.get() == Items.AIR) {
            return false;
        }
        EquipmentInfo info = inspectItem(idText, item.get());
        if (info == null || !info.is_weapon || info.is_armor) {
            return false;
        }
        String category = lootCategory(info);
        return isWeaponType(category) && isAllowedByWhitelist(idText, category);
    }

    /**
     * A type set in the stack's custom data overrides the strength config. An unknown item yields
     * an empty string.
     */
    private static String typeForTaggedOrConfigured(ItemStack stack) {
        String tagged = customTag(stack).getString("grandia_equipment_type");
        if (!tagged.isBlank()) {
            return tagged.toLowerCase(Locale.ROOT);
        }
        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        return normalizedType(entry);
    }

    private static void markUnbreakable(ItemStack stack) {
        // The false flag hides the "Unbreakable" tooltip line.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
    }

    private static void dyeLeatherBlack(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem) {
            // 0x101010, near-black
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(1052688, false));
        }
    }

    /**
     * Returns a copy. Changes reach the stack only through setCustomTag. An empty stack yields a
     * fresh, empty tag.
     */
    private static CompoundTag customTag(ItemStack stack) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Writes on an empty stack are silently dropped.
     */
    private static void setCustomTag(ItemStack stack, CompoundTag tag) {
        if (!stack.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * Read-modify-write of the whole custom tag. The other keys survive because the full copied
     * tag is written back.
     */
    private static void putInt(ItemStack stack, String key, int value) {
        CompoundTag tag = customTag(stack);
        tag.putInt(key, value);
        setCustomTag(stack, tag);
    }

    private static void putBoolean(ItemStack stack, String key, boolean value) {
        CompoundTag tag = customTag(stack);
        tag.putBoolean(key, value);
        setCustomTag(stack, tag);
    }

    private static void putString(ItemStack stack, String key, String value) {
        CompoundTag tag = customTag(stack);
        // Null is stored as an empty string, because a compound tag cannot hold a null value.
        tag.putString(key, value == null ? "" : value);
        setCustomTag(stack, tag);
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * If a player is given, the item goes to that player and the level and position are ignored.
     */
    private static void drop(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack stack) {
        if (player != null) {
            giveOrDrop(player, stack);
            return;
        }
        drop(level, pos, stack);
    }

    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Spawns at the block's horizontal centre, slightly above its base.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, stack));
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Whatever addItem could not place is dropped at the player.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static void removeStarterItems(ServerPlayer player) {
        // This covers every inventory slot, including armor and offhand, and clears any stack
        // tagged as a starter item.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (customTag(player.getInventory().getItem(slot)).getBoolean("grandia_starter_item")) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        player.getInventory().setChanged();
    }

    public record DumpResult(int itemCount, int addedConfigEntries, Path path) {
    }

    public record LootValidationResult(int equipmentCount, int consumableCount, int removedCount, List<String> warnings) {
    }

    private static final class DumpRoot {
        List<EquipmentInfo> items = new ArrayList<>();
    }

    private static final class EquipmentInfo {
        String id = "";
        String modid = "";
        String display_name = "";
        boolean is_weapon;
        boolean is_armor;
        String equipment_slot = "";
        double base_damage;
        double base_armor;
        double base_attack_speed;
        String rarity = "common";
        int tier_guess = 1;
        String loot_category = "forbidden";
    }

    private static final class StrengthConfig {
        boolean auto_generate_missing = true;
        boolean show_tooltips = true;
        Map<String, StrengthEntry> items = new LinkedHashMap<>();
    }

    public static final class StrengthEntry {
        public String type = "";
        public int required_strength = 0;
        public int base_required_strength = 0;
        public int tier = 0;
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        /**
         * A base of zero or less means "not set", so the current requirement is used instead.
         */
        int baseRequired() {
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }
    }

    private static final class EquipmentLootConfig {
        boolean enabled = true;
        Map<String, SourceLoot> sources = new LinkedHashMap<>();
        Map<String, LootEntryConfig> items = new LinkedHashMap<>();
    }

    private static final class SourceLoot {
        /**
         * A fraction between 0 and 1, so 0.05 is a 5% roll.
         */
        double equipment_chance = 0.05D;
        int tier_bonus = 0;
    }

    private static final class LootEntryConfig {
        String item = "";
        String type = "";
        String loot_category = "forbidden";
        int required_strength = 10;
        int base_required_strength = 10;
        int tier = 1;
        int min_floor = 1;
        int max_floor = 5;
        int weight = 50;
        boolean loot_enabled = true;
    }

    private static final class LootWhitelistConfig {
        boolean enabled = true;
        List<String> allowed_namespaces = new ArrayList<>();
        List<String> blocked_item_keywords = new ArrayList<>();
        List<String> allowed_weapon_keywords = new ArrayList<>();
        List<String> allowed_grandia_items = new ArrayList<>();
    }

    private static final class ConsumableLootConfig {
        boolean enabled = true;
        ConsumableGroupConfig scrolls = new ConsumableGroupConfig();
        ConsumableGroupConfig potions = new ConsumableGroupConfig();
        Map<String, ConsumableLootEntry> items = new LinkedHashMap<>();
    }

    private static final class ConsumableGroupConfig {
        Map<String, BudgetEntry> guaranteed_budget = new LinkedHashMap<>();
        List<RandomPoolEntry> random_pool = new ArrayList<>();
    }

    /**
     * Bounds on how many of this item are guaranteed per 5 floors.
     */
    private static final class BudgetEntry {
        int per_5_floors_min = 0;
        int per_5_floors_max = 0;
    }

    private static final class RandomPoolEntry {
        String type = "";
        int weight = 1;
    }

    private static final class ConsumableLootEntry {
        String item = "";
        String loot_category = "";
        int weight = 1;
        boolean loot_enabled = true;
    }

    private static final class IdentificationRulesConfig {
        boolean equipment_from_chests_can_be_unidentified = true;
        boolean equipment_from_mobs_can_be_unidentified = false;
        double normal_chest_unidentified_chance = 0.45D;
        double gold_chest_unidentified_chance = 0.35D;
        double platinum_chest_unidentified_chance = 0.25D;
        double boss_chest_unidentified_chance = 0.15D;
        double curse_chance_normal = 0.08D;
        double curse_chance_gold = 0.10D;
        double curse_chance_platinum = 0.12D;
        double curse_chance_boss = 0.10D;
        double bonus_upgrade_chance_normal = 0.10D;
        double bonus_upgrade_chance_gold = 0.18D;
        double bonus_upgrade_chance_platinum = 0.28D;
        double bonus_upgrade_chance_boss = 0.35D;
    }
}

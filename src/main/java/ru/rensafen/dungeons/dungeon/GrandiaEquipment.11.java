package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.registry.GrandiaItems;

/**
 * Builds and filters equipment and consumable loot tables from JSON files under the
 * grandia_dungeons config folder.
 */
@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    private static final String ITEM_TYPE_WEAPON = "weapon";
    private static final String ITEM_TYPE_ARMOR = "armor";
    private static final String CATEGORY_FORBIDDEN = "forbidden";
    private static final String CATEGORY_SHIELD = "shield";

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path LOOT_WHITELIST_CONFIG_FILE = CONFIG_DIR.resolve("loot_whitelist.json");
    private static final List<String> TOOL_KEYWORDS = List.of("pickaxe", "shovel", "hoe");
    private static final List<String> AXE_WEAPON_HINTS = List.of(
            "battleaxe", "battle_axe", "greataxe", "great_axe", "waraxe", "war_axe");
    private static final List<String> DAGGER_HINTS = List.of("dagger", "knife", "dirk", "shortblade");
    private static final List<String> LONGSWORD_HINTS = List.of("longsword", "long_sword", "greatsword", "great_sword", "claymore");
    private static final List<String> STAFF_HINTS = List.of("staff", "wand", "scepter", "sceptre");
    private static final Set<String> BLOCKED_EQUIPMENT_LOOT_ITEMS = Set.of(
            "arphex:blade_display",
            "arphex:scythe_display"
    );
    private static StrengthConfig strengthConfig;
    private static EquipmentLootConfig lootConfig;
    private static LootWhitelistConfig lootWhitelistConfig;
    private static ConsumableLootConfig consumableLootConfig;
    private static IdentificationRulesConfig identificationRulesConfig;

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
        String loot_category = CATEGORY_FORBIDDEN;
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
        public String loot_category = CATEGORY_FORBIDDEN;
        public boolean loot_enabled = true;

        /**
         * A base requirement of zero or less falls back to required_strength.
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

    private static final class LootEntryConfig {
        String item = "";
        String type = "";
        String loot_category = CATEGORY_FORBIDDEN;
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

    private static final class IdentificationRulesConfig {
        boolean equipment_from_chests_can_be_unidentified = true;
        boolean equipment_from_mobs_can_be_unidentified = false;
        double normal_chest_unidentified_chance = 0.45;
        double gold_chest_unidentified_chance = 0.35;
        double platinum_chest_unidentified_chance = 0.25;
        double boss_chest_unidentified_chance = 0.15;
        double curse_chance_normal = 0.08;
        double curse_chance_gold = 0.10;
        double curse_chance_platinum = 0.12;
        double curse_chance_boss = 0.10;
        double bonus_upgrade_chance_normal = 0.10;
        double bonus_upgrade_chance_gold = 0.18;
        double bonus_upgrade_chance_platinum = 0.28;
        double bonus_upgrade_chance_boss = 0.35;
    }

    private static int addMissingLootEntries(EquipmentLootConfig config, StrengthConfig strengths) {
        int added = 0;
        if (config.items == null) {
            config.items = new LinkedHashMap<>();
        }
        for (Map.Entry<String, StrengthEntry> entry : strengths.items.entrySet()) {
            StrengthEntry strength = entry.getValue();
            // && binds tighter than ||. An entry is skipped when loot is disabled, or when its
            // type is neither a weapon nor an armor type.
            if (!strength.loot_enabled || !isWeaponType(strength.type) && !isArmorType(strength.type)) {
                continue;
            }
            // A blank or null loot_category falls back to the entry's type.
            String category = strength.loot_category == null || strength.loot_category.isBlank()
                    ? strength.type
                    : strength.loot_category;
            if (!isEquipmentCategory(category) || !isAllowedByWhitelist(entry.getKey(), category)) {
                continue;
            }
            // Existing loot entries are overwritten from the strength config but keep their
            // weight. They are not counted in the returned total.
            LootEntryConfig existing = config.items.get(entry.getKey());
            if (existing != null) {
                existing.item = entry.getKey();
                existing.type = strength.type;
                existing.required_strength = strength.required_strength;
                existing.base_required_strength = strength.baseRequired();
                existing.tier = strength.tier;
                existing.min_floor = strength.min_floor;
                existing.max_floor = strength.max_floor;
                existing.loot_category = category;
                existing.loot_enabled = strength.loot_enabled
                        && isEquipmentCategory(existing.loot_category)
                        && isAllowedByWhitelist(entry.getKey(), existing.loot_category);
                continue;
            }
            LootEntryConfig loot = new LootEntryConfig();
            loot.item = entry.getKey();
            loot.type = strength.type;
            loot.loot_category = category;
            loot.required_strength = strength.required_strength;
            loot.base_required_strength = strength.baseRequired();
            loot.tier = strength.tier;
            loot.min_floor = strength.min_floor;
            loot.max_floor = strength.max_floor;
            loot.loot_enabled = true;
            // New entries get a weight that falls by 7 per tier above 1, with a floor of 1. Tier 1
            // gives 60, tier 3 gives 46, tier 9 gives 4, and tier 10 or higher gives 1. Tier 0 or
            // below counts as tier 1.
            loot.weight = Math.max(1, 60 - Math.max(0, strength.tier - 1) * 7);
            config.items.put(entry.getKey(), loot);
            added++;
        }
        return added;
    }

    private static int removeForbiddenLootEntries(EquipmentLootConfig config) {
        if (config == null || config.items == null || config.items.isEmpty()) {
            return 0;
        }
        // Ids are collected first and removed afterwards, so the map is not changed while it is
        // being iterated.
        List<String> remove = new ArrayList<>();
        for (Map.Entry<String, LootEntryConfig> entry : config.items.entrySet()) {
            LootEntryConfig value = entry.getValue();
            // A null entry gets an empty category. A blank loot_category falls back to the entry's
            // type.
            String category = value == null || value.loot_category == null || value.loot_category.isBlank()
                    ? value == null ? "" : value.type
                    : value.loot_category;
            if (value == null
                    || !value.loot_enabled
                    || !isEquipmentCategory(category)
                    || !isAllowedByWhitelist(entry.getKey(), category)
                    || value.required_strength <= 0) {
                remove.add(entry.getKey());
            }
        }
        for (String id : remove) {
            config.items.remove(id);
            GrandiaDungeons.LOGGER.info("[Grandia] Removed forbidden loot item: {}", id);
        }
        return remove.size();
    }

    private static String classifyEquipmentType(EquipmentInfo info) {
        if (info == null) {
            return ITEM_TYPE_WEAPON;
        }
        // Check order matters. Armor wins first, and "crossbow" must be tested before "bow",
        // because "crossbow" also contains "bow". Matching uses the id and the display name
        // together.
        String haystack = (info.id + " " + info.display_name).toLowerCase(Locale.ROOT);
        if (info.is_armor) {
            return ITEM_TYPE_ARMOR;
        }
        if (containsAny(haystack, DAGGER_HINTS)) {
            return "dagger";
        }
        if (containsAny(haystack, LONGSWORD_HINTS)) {
            return "longsword";
        }
        if (containsAny(haystack, STAFF_HINTS)) {
            return "staff";
        }
        if (haystack.contains("crossbow")) {
            return "crossbow";
        }
        if (haystack.contains("bow")) {
            return "bow";
        }
        return ITEM_TYPE_WEAPON;
    }

    private static String lootCategory(EquipmentInfo info) {
        if (info == null) {
            return CATEGORY_FORBIDDEN;
        }
        if (info.loot_category != null && !info.loot_category.isBlank()) {
            return info.loot_category.toLowerCase(Locale.ROOT);
        }
        // Uses a stored loot_category if present, lowercased, before classifying by name.
        return info.is_armor ? ITEM_TYPE_ARMOR : classifyEquipmentType(info);
    }

    private static String lootCategory(EquipmentInfo info, Item item, ItemStack stack) {
        if (info == null) {
            return CATEGORY_FORBIDDEN;
        }
        if (info.is_armor) {
            return ITEM_TYPE_ARMOR;
        }
        if (!info.is_weapon) {
            return CATEGORY_FORBIDDEN;
        }
        return classifyEquipmentType(info);
    }

    private static boolean isEquipmentCategory(String category) {
        String normalized = category == null ? "" : category.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case ITEM_TYPE_WEAPON,
                    ITEM_TYPE_ARMOR,
                    "bow",
                    "crossbow",
                    "dagger",
                    "longsword",
                    "staff",
                    CATEGORY_SHIELD -> true;
            default -> false;
        };
    }

    private static boolean isAllowedByWhitelist(String itemId, String category) {
        String normalizedItemId = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        // The blocked set is checked against the lowercased id, so its entries must be lowercase.
        if (BLOCKED_EQUIPMENT_LOOT_ITEMS.contains(normalizedItemId)) {
            return false;
        }
        if (!isEquipmentCategory(category)) {
            return false;
        }

        // tryParse yields null for an id that is not a valid resource location. Such ids are
        // rejected.
        ResourceLocation id = ResourceLocation.tryParse(normalizedItemId);
        if (id == null) {
            return false;
        }

        LootWhitelistConfig config = lootWhitelistConfig();
        // With the whitelist disabled, the namespace and keyword checks are skipped. The fixed
        // block set and the category check above still apply.
        if (!config.enabled) {
            return true;
        }
        if (!config.allowed_namespaces.contains(id.getNamespace())) {
            return false;
        }

        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (containsAny(path, config.blocked_item_keywords)) {
            return false;
        }

        String normalizedCategory = category == null ? "" : category.toLowerCase(Locale.ROOT);
        // Bows, crossbows and armor are accepted here unless the path names a tool. They therefore
        // bypass the axe check below.
        if ((Objects.equals(normalizedCategory, "bow")
                || Objects.equals(normalizedCategory, "crossbow")
                || Objects.equals(normalizedCategory, ITEM_TYPE_ARMOR))
                && !containsAny(path, TOOL_KEYWORDS)) {
            return true;
        }
        if (containsAny(path, TOOL_KEYWORDS)) {
            return false;
        }
        // "axe" alone is rejected unless the path names a war axe such as "battleaxe". "pickaxe"
        // has already been rejected as a tool by this point.
        if (path.contains("axe") && !containsAny(path, AXE_WEAPON_HINTS)) {
            return false;
        }
        return !containsAny(path, config.blocked_item_keywords);
    }

    private static boolean isAllowedGrandiaConsumable(String itemId, String category) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null || !Objects.equals(id.getNamespace(), "grandia_dungeons")) {
            return false;
        }
        // These ids are compared exactly as given, without lowercasing.
        if (Objects.equals(itemId, "grandia_dungeons:cursed_shard")
                || Objects.equals(itemId, "grandia_dungeons:ankh")
                || Objects.equals(itemId, "grandia_dungeons:blessed_ankh")) {
            return false;
        }
        String path = id.getPath();
        List<String> removedPaths = List.of("stale_pie", "mushroom_stew", "cursed_berries");
        if (removedPaths.contains(path)) {
            return false;
        }
        // Еда допускается только из списка GrandiaItems.FOOD_TYPES.
        if (Objects.equals(category, "grandia_food") && !GrandiaItems.FOOD_TYPES.contains(path)) {
            return false;
        }

        LootWhitelistConfig config = lootWhitelistConfig();
        // The explicit allow list only applies after the fixed exclusions above. It cannot
        // re-enable those items.
        if (config.allowed_grandia_items.contains(itemId)) {
            return true;
        }

        String normalized = category == null ? "" : category.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "grandia_consumable",
                    "grandia_scroll",
                    "grandia_potion",
                    "grandia_runestone",
                    "grandia_seed",
                    "grandia_artifact",
                    "grandia_ring",
                    "grandia_material",
                    "grandia_wand",
                    "grandia_food",
                    "grandia_coins",
                    "grandia_keys" -> true;
            default -> false;
        };
    }

    private static boolean isToolItem(Item item, String path) {
        String normalized = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return item instanceof PickaxeItem
                || item instanceof ShovelItem
                || item instanceof HoeItem
                || containsAny(normalized, TOOL_KEYWORDS);
    }

    private static boolean isBlockedLootItem(Item item, ItemStack stack, String path) {
        String normalized = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (item instanceof BlockItem || isToolItem(item, normalized)) {
            return true;
        }
        if (normalized.contains("horse_armor")) {
            return true;
        }
        // Any stack with a food component is blocked, whatever its item class.
        if (stack.has(DataComponents.FOOD)) {
            return true;
        }
        // A path containing "axe" without a war-axe hint decides the result right here. Blocked
        // keywords are not checked for such a path.
        if (normalized.contains("axe") && !containsAny(normalized, AXE_WEAPON_HINTS)) {
            return item instanceof AxeItem || normalized.endsWith("_axe") || normalized.contains("_axe_");
        }
        return containsAny(normalized, lootWhitelistConfig().blocked_item_keywords);
    }

    /**
     * Armor power is scaled by 1.35 before the bonus. Base is 10 plus 2 per tier above 1, and
     * every 2 points of power over 4 add 1. A weapon with power 9 at tier 3 needs 14 + floor(5 /
     * 2) = 16. Armor with power 6 becomes 8.1 and adds 2.
     */
    private static int requiredFromPowerAndTier(double power, int tier, boolean weapon) {
        double normalized = weapon ? power : power * 1.35;
        int base = 10 + Math.max(0, tier - 1) * 2;
        int powerBonus = (int) Math.floor(Math.max(0.0, normalized - 4.0) / 2.0);
        return base + powerBonus;
    }

    private static boolean hasAttribute(ItemStack stack, Holder<Attribute> attribute) {
        // Counts modifiers of every operation. attributeValue sums only ADD_VALUE ones.
        return stack.getAttributeModifiers().modifiers().stream()
                .anyMatch(entry -> entry.attribute().equals(attribute));
    }

    private static double attributeValue(ItemStack stack, Holder<Attribute> attribute) {
        double total = 0.0;
        for (ItemAttributeModifiers.Entry entry : stack.getAttributeModifiers().modifiers()) {
            if (!entry.attribute().equals(attribute)) {
                continue;
            }
            AttributeModifier modifier = entry.modifier();
            // Multiplicative modifiers are ignored, so the total is the sum of flat additions
            // only.
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                total += modifier.amount();
            }
        }
        return total;
    }

    private static String equipmentSlot(ItemStack stack) {
        // Non-armor items get a slot only from the substrings of their id. Otherwise the slot is
        // empty.
        if (stack.getItem() instanceof ArmorItem armor) {
            return slotName(armor.getEquipmentSlot());
        }
        String id = itemId(stack);
        if (id.contains("helmet")) return "helmet";
        if (id.contains("chestplate")) return "chestplate";
        if (id.contains("leggings")) return "leggings";
        if (id.contains("boots")) return "boots";
        return "";
    }

    private static String slotName(EquipmentSlot slot) {
        // The switch covers every EquipmentSlot constant. A new constant would stop this switch
        // expression from compiling.
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            case FEET -> "boots";
            case MAINHAND -> "mainhand";
            case OFFHAND -> "offhand";
            case BODY -> "body";
        };
    }

    private static boolean containsAny(String text, List<String> hints) {
        // Only the text is lowercased, so hints must already be lowercase to match. A null text
        // matches nothing.
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (String hint : hints) {
            if (lower.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * score / 4 is integer division, so score 8 with RARE gives 1 + 2 + 2 = 5. The result is
     * always between 1 and 6.
     */
    private static int tierGuess(Rarity rarity, int score) {
        int rarityBonus = switch (rarity) {
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 3;
            default -> 0;
        };
        return Mth.clamp(1 + score / 4 + rarityBonus, 1, 6);
    }

    /**
     * Each missing strength point costs 12% damage, down to a floor of 35%. At 3 missing the
     * multiplier is 0.64, and from 6 missing it stays at 0.35. A negative value raises it above
     * 1.0.
     */
    private static double weaponDamageMultiplier(int missing) {
        return Math.max(0.35, 1.0 - missing * 0.12);
    }

    /**
     * Each missing point costs 8% attack speed. The floor of 0.45 is first hit at 7 missing.
     */
    private static double weaponAttackSpeedMultiplier(int missing) {
        return Math.max(0.45, 1.0 - missing * 0.08);
    }

    /**
     * Each missing point costs 10% armor. At 6 missing the multiplier is 0.40, and from 7 missing
     * it is clamped to 0.35.
     */
    private static double armorMultiplier(int missing) {
        return Math.max(0.35, 1.0 - missing * 0.10);
    }

    /**
     * Floors are grouped in blocks of five (1-5, 6-10, ...), each about 2 strength higher than the
     * last. Floors 1-3 need 10 and floors 4-5 need 11. Floor 10 is block 2 and needs 11 + min(2, 4
     * / 2) = 13. Floor 0 or below counts as floor 1. From floor 30 on, the result stays at 21.
     */
    private static int defaultRequiredStrength(int floor) {
        int block = Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
        return switch (block) {
            case 1 -> floor >= 4 ? 11 : 10;
            case 2 -> 11 + Math.min(2, Math.max(0, floor - 6) / 2);
            case 3 -> 13 + Math.min(2, Math.max(0, floor - 11) / 2);
            case 4 -> 15 + Math.min(2, Math.max(0, floor - 16) / 2);
            case 5 -> 17 + Math.min(2, Math.max(0, floor - 21) / 2);
            default -> 19 + Math.min(2, Math.max(0, floor - 26) / 2);
        };
    }

    /**
     * These thresholds match the block ranges of defaultRequiredStrength, so required strength 13
     * maps back to tier 2.
     */
    private static int tierForRequired(int required) {
        if (required <= 11) return 1;
        if (required <= 13) return 2;
        if (required <= 15) return 3;
        if (required <= 17) return 4;
        if (required <= 19) return 5;
        return 6;
    }

    /**
     * Returns the first floor of the block for a required strength. Required 13 gives floor 6 and
     * anything above 19 gives floor 26.
     */
    private static int minFloorForRequired(int required) {
        if (required <= 11) return 1;
        if (required <= 13) return 6;
        if (required <= 15) return 11;
        if (required <= 17) return 16;
        if (required <= 19) return 21;
        return 26;
    }

    /**
     * Плавный коэффициент качества этажа: от 1/30 на первом этаже до 1.0 с 30-го этажа.
     */
    private static double floorQuality(int floor) {
        return Mth.clamp(floor, 1, 30) / 30.0;
    }

    /**
     * For every source, strength potions have a lower chance than other consumables.
     */
    private static double consumableChance(String source, boolean strengthPotion) {
        return switch (normalizeSource(source)) {
            case "ordinary", "ordinary_mob" -> strengthPotion ? 0.006 : 0.01;
            case "elite" -> strengthPotion ? 0.025 : 0.035;
            case "miniboss" -> strengthPotion ? 0.14 : 0.20;
            case "boss" -> strengthPotion ? 0.28 : 0.35;
            case "gold_chest" -> strengthPotion ? 0.12 : 0.16;
            case "platinum_chest" -> strengthPotion ? 0.16 : 0.20;
            case "mimic" -> strengthPotion ? 0.09 : 0.12;
            default -> strengthPotion ? 0.08 : 0.11;
        };
    }

    /**
     * A null or blank source counts as "normal_chest", which takes the default branch of
     * consumableChance. "ordinary" is renamed to "ordinary_mob".
     */
    private static String normalizeSource(String source) {
        if (source == null || source.isBlank()) return "normal_chest";
        String normalized = source.toLowerCase(Locale.ROOT);
        return Objects.equals(normalized, "ordinary") ? "ordinary_mob" : normalized;
    }

    /**
     * Each config is read on first use and then kept in its static field.
     */
    private static StrengthConfig strengthConfig() {
        if (strengthConfig == null) {
            strengthConfig = readStrengthConfig();
        }
        return strengthConfig;
    }

    private static EquipmentLootConfig lootConfig() {
        if (lootConfig == null) {
            lootConfig = readLootConfig();
        }
        return lootConfig;
    }

    private static LootWhitelistConfig lootWhitelistConfig() {
        if (lootWhitelistConfig == null) {
            lootWhitelistConfig = readLootWhitelistConfig();
        }
        return lootWhitelistConfig;
    }

    private static ConsumableLootConfig consumableLootConfig() {
        if (consumableLootConfig == null) {
            consumableLootConfig = readConsumableLootConfig();
        }
        return consumableLootConfig;
    }

    private static IdentificationRulesConfig identificationRulesConfig() {
        if (identificationRulesConfig == null) {
            identificationRulesConfig = readIdentificationRulesConfig();
        }
        return identificationRulesConfig;
    }

    private static LootWhitelistConfig readLootWhitelistConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            LootWhitelistConfig config;
            if (Files.exists(LOOT_WHITELIST_CONFIG_FILE)) {
                config = GSON.fromJson(Files.readString(LOOT_WHITELIST_CONFIG_FILE, StandardCharsets.UTF_8), LootWhitelistConfig.class);
                // Gson returns null for an empty file, so the defaults are used instead.
                if (config == null) {
                    config = defaultLootWhitelistConfig();
                }
            } else {
                config = defaultLootWhitelistConfig();
            }
            // The config is normalized, then written back. This means the file on disk always
            // shows the values actually in use, including the defaults on first run.
            normalizeLootWhitelist(config);
            Files.writeString(LOOT_WHITELIST_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            return config;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read loot_whitelist.json. Using defaults.", exception);
            return defaultLootWhitelistConfig();
        }
    }

}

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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.registry.GrandiaItems;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {

    /**
     * Outcome of dumpItems; the path is always the dump file, even on failure.
     */
    public record DumpResult(int itemCount, int addedConfigEntries, Path path) {
    }

    /**
     * Also returned by validateConsumablePools, where equipmentCount is 0, consumableCount is the
     * number of valid pool types and removedCount holds the warning count.
     */
    public record LootValidationResult(int equipmentCount, int consumableCount, int removedCount, List<String> warnings) {
    }

    // JSON shapes of the config and dump files; field names match the JSON keys.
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

    private static final class EquipmentLootConfig {
        boolean enabled = true;
        Map<String, SourceLoot> sources = new LinkedHashMap<>();
        Map<String, LootEntryConfig> items = new LinkedHashMap<>();
    }

    private static final class LootEntryConfig {
        String item = "";
        String type = "";
        String loot_category = "forbidden";
        /**
         * With this default, the required_strength check in validateLoot trips only on an explicit
         * zero or negative value.
         */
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
        double normal_chest_unidentified_chance = 0.45;
        double gold_chest_unidentified_chance = 0.35;
        double platinum_chest_unidentified_chance = 0.25;
        double boss_chest_unidentified_chance = 0.15;
        double curse_chance_normal = 0.08;
        double curse_chance_gold = 0.1;
        double curse_chance_platinum = 0.12;
        double curse_chance_boss = 0.1;
        double bonus_upgrade_chance_normal = 0.1;
        double bonus_upgrade_chance_gold = 0.18;
        double bonus_upgrade_chance_platinum = 0.28;
        double bonus_upgrade_chance_boss = 0.35;
    }

    public static final int MAX_STRENGTH = 30;
    public static final int MAX_UPGRADE_LEVEL = 50;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path ITEM_DUMP_FILE = CONFIG_DIR.resolve("item_dump.json");
    private static final Path STRENGTH_CONFIG_FILE = CONFIG_DIR.resolve("equipment_strength.json");
    private static final Path LOOT_CONFIG_FILE = CONFIG_DIR.resolve("equipment_loot.json");
    private static final Path CONSUMABLE_LOOT_CONFIG_FILE = CONFIG_DIR.resolve("consumable_loot.json");
    private static final Path LOOT_WHITELIST_CONFIG_FILE = CONFIG_DIR.resolve("loot_whitelist.json");
    private static final Path IDENTIFICATION_RULES_FILE = CONFIG_DIR.resolve("identification_rules.json");

    /**
     * Keys for data stored under these names; changing a value stops it matching data already
     * saved under the old key.
     */
    public static final String TAG_LOOT_ITEM = "grandia_loot_item";
    public static final String TAG_STARTER_ITEM = "grandia_starter_item";
    public static final String TAG_REQUIRED_STRENGTH = "grandia_required_strength";
    public static final String TAG_BASE_REQUIRED_STRENGTH = "grandia_base_required_strength";
    public static final String TAG_EFFECTIVE_REQUIRED_STRENGTH = "grandia_effective_required_strength";
    public static final String TAG_IGNORE_STRENGTH_REQUIREMENT = "grandia_ignore_strength_requirement";
    public static final String TAG_UPGRADE_LEVEL = "grandia_upgrade_level";
    public static final String TAG_EQUIPMENT_TYPE = "grandia_equipment_type";
    public static final String TAG_UNIDENTIFIED = "grandia_unidentified";
    public static final String TAG_IDENTIFIED = "grandia_identified";
    public static final String TAG_CURSED = "grandia_cursed";
    public static final String TAG_CURSE_REVEALED = "grandia_curse_revealed";
    public static final String TAG_CURSE_TYPE = "grandia_curse_type";
    public static final String TAG_ACTUAL_UPGRADE_LEVEL = "grandia_actual_upgrade_level";
    public static final String TAG_DISPLAY_UPGRADE_LEVEL = "grandia_display_upgrade_level";
    public static final String TAG_IDENTIFY_PROGRESS = "grandia_identify_progress";
    public static final String TAG_IDENTIFY_REQUIRED = "grandia_identify_required";
    public static final String TAG_EQUIPMENT_KIND = "grandia_equipment_kind";
    public static final String TAG_UNIDENTIFIED_CONSUMABLE = "grandia_unidentified_consumable";
    public static final String TAG_CONSUMABLE_TYPE = "grandia_consumable_type";
    public static final String TAG_ACTUAL_TYPE = "grandia_actual_type";
    public static final String TAG_APPEARANCE_ID = "grandia_appearance_id";
    public static final String TAG_WAND_CHARGES = "grandia_wand_charges";
    public static final String TAG_WAND_MAX_CHARGES = "grandia_wand_max_charges";
    public static final String TAG_WAND_LAST_RECHARGE_TICK = "grandia_wand_last_recharge_tick";
    public static final String TAG_STAFF_ABSORBED_ABILITY = "grandia_staff_absorbed_ability";
    public static final String TAG_STAFF_ATTRIBUTES_UPGRADE_LEVEL = "grandia_staff_attributes_upgrade_level";
    public static final String TAG_UTILITY_ITEM = "grandia_utility_item";
    public static final String TAG_HOTBAR_LOCKED = "grandia_hotbar_locked";
    public static final String TAG_HOTBAR_LOCK_OWNER = "grandia_hotbar_lock_owner";

    private static final String WARRIOR_STARTER_TACHI_ID = "epicfight:iron_tachi";
    private static final String PALADIN_STARTER_GREATSWORD_ID = "epicfight:iron_greatsword";
    private static final String WARRIOR_STARTER_FALLBACK_ID = "minecraft:wooden_sword";
    private static final ResourceLocation UPGRADE_ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "upgrade_attack_speed");
    private static final ResourceLocation STRENGTH_ATTACK_SPEED_PENALTY_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "strength_attack_speed_penalty");
    private static final ResourceLocation MAGE_STARTER_STAFF_ATTACK_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "mage_starter_staff_attack_damage");
    private static final ResourceLocation MAGE_STARTER_STAFF_ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "mage_starter_staff_attack_speed");
    private static final ResourceLocation STAFF_UPGRADE_ATTACK_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "staff_upgrade_attack_damage");
    private static final ResourceLocation STAFF_UPGRADE_ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "staff_upgrade_attack_speed");
    private static final ResourceLocation CLASS_SKILL_MOVEMENT_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_movement_speed");
    private static final ResourceLocation CLASS_SKILL_ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_attack_speed");
    private static final ResourceLocation CLASS_SKILL_ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_armor");
    private static final ResourceLocation CLASS_SKILL_TOUGHNESS_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_toughness");
    private static final ResourceLocation RING_HASTE_SPEED_ID_0 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_haste_speed_0");
    private static final ResourceLocation RING_HASTE_SPEED_ID_1 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_haste_speed_1");
    private static final ResourceLocation RING_FUROR_ATTACK_SPEED_ID_0 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_furor_attack_speed_0");
    private static final ResourceLocation RING_FUROR_ATTACK_SPEED_ID_1 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_furor_attack_speed_1");
    private static final ResourceLocation RING_MIGHT_HEALTH_ID_0 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_might_health_0");
    private static final ResourceLocation RING_MIGHT_HEALTH_ID_1 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_might_health_1");
    private static final int RING_EFFECT_DURATION = 160;
    private static final Map<UUID, Long> RING_EVASION_COOLDOWN = new ConcurrentHashMap<>();
    private static final Map<String, Long> CLASS_SKILL_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<ItemStack>> LAST_COMBAT_CARRY_LOCKS = new ConcurrentHashMap<>();

    private static final List<String> WEAPON_MODS = List.of(
            "simplyswords",
            "cataclysm",
            "simplycataclysm",
            "born_in_chaos_v1",
            "mcb",
            "fdbosses",
            "block_factorys_bosses",
            "bossesrise",
            "mochas_bosses",
            "epicknights",
            "epicknightsaddon",
            "arphex"
    );

    private static final List<String> WEAPON_HINTS = List.of(
            "sword", "blade", "dagger", "knife", "dirk", "katana", "saber", "rapier", "longsword", "greatsword",
            "claymore", "spear", "lance", "glaive", "halberd", "scythe", "mace", "hammer", "battleaxe", "greataxe",
            "waraxe", "trident", "bow", "crossbow", "staff", "wand", "scepter", "sceptre"
    );

    private static final List<String> BLOCKED_LOOT_KEYWORDS = List.of(
            "hoe", "pickaxe", "shovel", "fishing_rod", "shears", "flint_and_steel", "meat", "beef", "pork", "chicken",
            "mutton", "fish", "food", "seed", "crop", "ingot", "nugget", "dust", "shard", "block", "spawn_egg",
            "bucket", "boat", "minecart", "music_disc", "book", "banner", "painting", "horse_armor"
    );

    private static final List<String> TOOL_KEYWORDS = List.of("pickaxe", "shovel", "hoe");
    private static final List<String> AXE_WEAPON_HINTS = List.of("battleaxe", "battle_axe", "greataxe", "great_axe", "waraxe", "war_axe");
    private static final List<String> DAGGER_HINTS = List.of("dagger", "knife", "dirk", "shortblade");
    private static final List<String> LONGSWORD_HINTS = List.of("longsword", "long_sword", "greatsword", "great_sword", "claymore");
    private static final List<String> STAFF_HINTS = List.of("staff", "wand", "scepter", "sceptre");
    private static final List<String> ARMOR_HINTS = List.of("helmet", "chestplate", "leggings", "boots", "armor", "mask", "hood", "robe");
    /**
     * Full item ids, matched as whole ids rather than by keyword.
     */
    private static final Set<String> BLOCKED_EQUIPMENT_LOOT_ITEMS = Set.of(
            "arphex:blade_display",
            "arphex:scythe_display"
    );

    /**
     * Null means not yet loaded; reload() resets all five.
     */
    private static StrengthConfig strengthConfig;
    private static EquipmentLootConfig lootConfig;
    private static LootWhitelistConfig lootWhitelistConfig;
    private static ConsumableLootConfig consumableLootConfig;
    private static IdentificationRulesConfig identificationRulesConfig;

    private GrandiaEquipment() {
    }

    /**
     * Order matters: loot entries are derived from the strength config, so strengths must be
     * filled in first, and pruning runs after adding so a forbidden entry added in this pass is
     * dropped before the file is written. Write failures are only logged, so the configs held in
     * memory keep the changes even if the files do not.
     */
    public static void bootstrapConfigs() {
        lootWhitelistConfig();
        consumableLootConfig();
        List<EquipmentInfo> equipment = readDumpEquipment();
        StrengthConfig strengths = strengthConfig();
        // An empty item dump falls back to a live scan, so the first start still seeds strength
        // entries before any dump exists.
        int added = addMissingStrengthEntries(strengths, equipment.isEmpty() ? scanEquipment("") : equipment);
        // Each file is rewritten only when entries were added or removed, so hand edits survive an
        // unchanged start.
        if (added > 0) {
            try {
                writeStrengthConfig(strengths);
            } catch (IOException exception) {
                GrandiaDungeons.LOGGER.warn("[Grandia] Failed to update equipment_strength.json from item dump.", exception);
            }
        }
        EquipmentLootConfig loot = lootConfig();
        int lootAdded = addMissingLootEntries(loot, strengths);
        int lootRemoved = removeForbiddenLootEntries(loot);
        if (lootAdded > 0 || lootRemoved > 0) {
            try {
                writeLootConfig(loot);
            } catch (IOException exception) {
                GrandiaDungeons.LOGGER.warn("[Grandia] Failed to update equipment_loot.json from item dump.", exception);
            }
        }
    }

    /**
     * Only drops the cached configs; nothing here reads the files again or checks their content.
     */
    public static void reload() {
        strengthConfig = null;
        lootConfig = null;
        lootWhitelistConfig = null;
        consumableLootConfig = null;
        identificationRulesConfig = null;
    }

    public static DumpResult dumpItems(String modid) {
        // A null modid is treated like an empty one, and case and surrounding spaces are ignored,
        // so " Cataclysm " and "cataclysm" scan the same.
        String normalizedModid = modid == null ? "" : modid.trim().toLowerCase(Locale.ROOT);
        List<EquipmentInfo> allEquipment = scanEquipment(normalizedModid);
        try {
            Files.createDirectories(CONFIG_DIR);
            DumpRoot dump = new DumpRoot();
            dump.items = allEquipment;
            // The dump is written before either config, so a later write failure can leave a fresh
            // dump next to stale configs.
            Files.writeString(ITEM_DUMP_FILE, GSON.toJson(dump), StandardCharsets.UTF_8);
            StrengthConfig config = strengthConfig();
            int added = addMissingStrengthEntries(config, allEquipment);
            if (added > 0) {
                writeStrengthConfig(config);
            }
            EquipmentLootConfig loot = lootConfig();
            int lootAdded = addMissingLootEntries(loot, config);
            int lootRemoved = removeForbiddenLootEntries(loot);
            if (lootAdded > 0 || lootRemoved > 0) {
                writeLootConfig(loot);
            }
            // addedConfigEntries counts only new strength entries; loot entries added or removed
            // here are not reported.
            return new DumpResult(allEquipment.size(), added, ITEM_DUMP_FILE);
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to write item dump.", exception);
            // Any IO failure reports zero counts, even if some files were already written.
            return new DumpResult(0, 0, ITEM_DUMP_FILE);
        }
    }

    public static LootValidationResult validateLoot() {
        EquipmentLootConfig equipment = lootConfig();
        ConsumableLootConfig consumables = consumableLootConfig();
        List<String> warnings = new ArrayList<>();
        int removed = 0;
        List<String> removeEquipment = new ArrayList<>();
        for (Map.Entry<String, LootEntryConfig> entry : equipment.items.entrySet()) {
            String idText = entry.getKey();
            LootEntryConfig value = entry.getValue();
            // A blank or missing loot_category falls back to the entry's type.
            String category = value.loot_category != null && !value.loot_category.isBlank() ? value.loot_category : value.type;
            boolean invalid = false;
            ResourceLocation id = ResourceLocation.tryParse(idText);
            // tryParse gives null for a malformed id, so bad syntax and unknown registry items end
            // up in the same warning.
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                invalid = true;
                warnings.add("Missing registry item in equipment_loot.json: " + idText);
            } else if (!isEquipmentCategory(category) || !isAllowedByWhitelist(idText, category)) {
                invalid = true;
                warnings.add("Forbidden equipment loot item: " + idText);
            } else if (value.required_strength <= 0) {
                invalid = true;
                warnings.add("Equipment item has no required_strength: " + idText);
            }
            // Invalid entries are only collected here; removing them inside the loop would modify
            // the map while iterating it.
            if (invalid) {
                removeEquipment.add(idText);
                GrandiaDungeons.LOGGER.warn("[Grandia] WARNING forbidden item in loot config: {}", idText);
            } else {
                // Valid entries are normalized in memory, but the file is rewritten only when
                // something was removed, so this normalization alone is never saved.
                value.item = idText;
                value.loot_category = category;
            }
        }
        for (String id : removeEquipment) {
            equipment.items.remove(id);
            removed++;
            GrandiaDungeons.LOGGER.info("[Grandia] Removed forbidden loot item: {}", id);
        }
        // Consumable entries are only warned about, never removed, and they still count toward the
        // returned consumable total.
        for (Map.Entry<String, ConsumableLootEntry> entry : consumables.items.entrySet()) {
            String idText = entry.getKey();
            ConsumableLootEntry value = entry.getValue();
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                warnings.add("Missing registry item in consumable_loot.json: " + idText);
                GrandiaDungeons.LOGGER.warn("[Grandia] WARNING forbidden item in loot config: {}", idText);
                continue;
            }
            if (!isAllowedGrandiaConsumable(idText, value.loot_category)) {
                warnings.add("Forbidden consumable loot item: " + idText);
                GrandiaDungeons.LOGGER.warn("[Grandia] WARNING forbidden item in loot config: {}", idText);
                continue;
            }
            value.item = idText;
        }
        // A write failure becomes a warning; the entries stay removed from the in-memory config.
        if (!removeEquipment.isEmpty()) {
            try {
                writeLootConfig(equipment);
            } catch (IOException exception) {
                warnings.add("Failed to write cleaned equipment_loot.json: " + exception.getMessage());
            }
        }
        // Logged even when warnings were produced; the counts are taken after removal.
        GrandiaDungeons.LOGGER.info(
                "[Grandia] Loot validation OK: equipment={}, consumables={}",
                equipment.items.size(),
                consumables.items.size()
        );
        // removed counts equipment entries only.
        return new LootValidationResult(equipment.items.size(), consumables.items.size(), removed, warnings);
    }

    public static LootValidationResult validateConsumablePools() {
        ConsumableLootConfig config = consumableLootConfig();
        List<String> warnings = new ArrayList<>();
        // A missing group counts as an empty pool, which then fails the size check below.
        int scrollTypes = validateRandomPool("scroll", config.scrolls == null ? List.of() : config.scrolls.random_pool, warnings);
        int potionTypes = validateRandomPool("potion", config.potions == null ? List.of() : config.potions.random_pool, warnings);
        // Scrolls need at least three valid types and potions at least two; for example 3 valid
        // scroll types and 1 potion type give consumableCount 4 and one warning.
        if (scrollTypes <= 2) warnings.add("Scroll random pool must contain more than upgrade/remove_curse.");
        if (potionTypes <= 1) warnings.add("Potion random pool must contain more than strength.");
        GrandiaDungeons.LOGGER.info("[Grandia] Consumable validation: scrollTypes={}, potionTypes={}", scrollTypes, potionTypes);
        return new LootValidationResult(0, scrollTypes + potionTypes, warnings.size(), warnings);
    }

    /**
     * Returns how many entries resolve to a registered item; blank and unresolved types are
     * skipped with a warning, and weights are not checked. A type listed twice counts twice.
     */
    private static int validateRandomPool(String group, List<RandomPoolEntry> pool, List<String> warnings) {
        int valid = 0;
        for (RandomPoolEntry entry : pool) {
            if (entry == null || entry.type == null || entry.type.isBlank()) {
                warnings.add("Blank " + group + " random pool entry.");
                continue;
            }
            if (GrandiaItems.itemByType(entry.type) == null) {
                warnings.add("Missing " + group + " item skipped: " + entry.type);
                continue;
            }
            valid++;
        }
        return valid;
    }

}

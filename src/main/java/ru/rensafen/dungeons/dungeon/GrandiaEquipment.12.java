package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.registry.GrandiaItems;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    /**
     * Pretty printing keeps the written files hand-editable. With HTML escaping disabled,
     * characters such as '<' and '=' are written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path STRENGTH_CONFIG_FILE = CONFIG_DIR.resolve("equipment_strength.json");
    private static final Path LOOT_CONFIG_FILE = CONFIG_DIR.resolve("equipment_loot.json");
    private static final Path CONSUMABLE_LOOT_CONFIG_FILE = CONFIG_DIR.resolve("consumable_loot.json");
    private static final Path IDENTIFICATION_RULES_FILE = CONFIG_DIR.resolve("identification_rules.json");

    /**
     * These namespaces seed the default allowed namespaces of the loot whitelist.
     */
    private static final List<String> WEAPON_MODS = List.of(
            "simplyswords", "cataclysm", "simplycataclysm", "born_in_chaos_v1",
            "mcb", "fdbosses", "block_factorys_bosses", "bossesrise",
            "mochas_bosses", "epicknights", "epicknightsaddon", "arphex"
    );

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
        /**
         * Generated entries start as "forbidden" unless a category is assigned. The built-in
         * entries always get their type as the category.
         */
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        /**
         * A base of zero or below falls back to the current requirement. For example, base 0 with
         * required 13 gives 13.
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

    private static final class ConsumableLootEntry {
        String item = "";
        String loot_category = "";
        int weight = 1;
        boolean loot_enabled = true;
    }

    private static final class IdentificationRulesConfig {
        boolean equipment_from_chests_can_be_unidentified = true;
        boolean equipment_from_mobs_can_be_unidentified = false;
        /**
         * Chest chances fall as the chest tier rises, from 0.45 for a normal chest to 0.15 for a
         * boss chest. Upgrade chances rise the other way, from 0.10 to 0.35.
         */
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

    private static ConsumableLootConfig readConsumableLootConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            ConsumableLootConfig config;
            if (Files.exists(CONSUMABLE_LOOT_CONFIG_FILE)) {
                String json = Files.readString(CONSUMABLE_LOOT_CONFIG_FILE, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, ConsumableLootConfig.class);
                // Gson returns null for empty input, so an empty file counts as a missing one.
                if (config == null) {
                    config = defaultConsumableLootConfig();
                }
            } else {
                config = defaultConsumableLootConfig();
            }
            if (config.items == null) {
                config.items = new LinkedHashMap<>();
            }
            normalizeConsumableStructuredPools(config);
            // Defaults are merged only for missing keys, so an edited entry keeps the user's
            // values, while a default entry deleted from the file comes back on the next load.
            defaultConsumableLootConfig().items.forEach(config.items::putIfAbsent);
            // Iterate over a copy so entries can be removed from the live map
            for (var entry : new ArrayList<>(config.items.entrySet())) {
                if (!isAllowedGrandiaConsumable(entry.getKey(), entry.getValue().loot_category)) {
                    config.items.remove(entry.getKey());
                    GrandiaDungeons.LOGGER.debug("[Grandia] Removed cursed shard from loot pool: {}", entry.getKey());
                }
            }
            // The null guards keep logging from throwing when a group was set to null in the file.
            GrandiaDungeons.LOGGER.debug("[Grandia] Scroll pool loaded: {}", poolTypes(config.scrolls == null ? List.of() : config.scrolls.random_pool));
            GrandiaDungeons.LOGGER.debug("[Grandia] Potion pool loaded: {}", poolTypes(config.potions == null ? List.of() : config.potions.random_pool));
            // The file is rewritten on every successful load. Merged defaults and normalized pools
            // therefore show up on disk, and any formatting the user chose is replaced by the
            // pretty-printed form.
            Files.writeString(CONSUMABLE_LOOT_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            return config;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read consumable_loot.json. Using defaults.", exception);
            return defaultConsumableLootConfig();
        }
    }

    private static IdentificationRulesConfig readIdentificationRulesConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            IdentificationRulesConfig config;
            if (Files.exists(IDENTIFICATION_RULES_FILE)) {
                String json = Files.readString(IDENTIFICATION_RULES_FILE, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, IdentificationRulesConfig.class);
                if (config == null) {
                    config = defaultIdentificationRulesConfig();
                }
            } else {
                config = defaultIdentificationRulesConfig();
            }
            // Fields absent from the file keep their initializer values. Writing the file back
            // then fills in the missing keys. The chances are not range-checked on load.
            Files.writeString(IDENTIFICATION_RULES_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            return config;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read identification_rules.json. Using defaults.", exception);
            return defaultIdentificationRulesConfig();
        }
    }

    private static StrengthConfig readStrengthConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            StrengthConfig config;
            if (Files.notExists(STRENGTH_CONFIG_FILE)) {
                config = defaultStrengthConfig();
            } else {
                String json = Files.readString(STRENGTH_CONFIG_FILE, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, StrengthConfig.class);
                if (config == null) {
                    config = defaultStrengthConfig();
                }
                if (config.items == null) {
                    config.items = new LinkedHashMap<>();
                }
            }
            mergeDefaults(config);
            if (config.auto_generate_missing) {
                List<EquipmentInfo> equipment = readDumpEquipment();
                // If the dump yields nothing, the code falls back to a direct scan.
                if (equipment.isEmpty()) {
                    equipment = scanEquipment("");
                }
                int added = addMissingStrengthEntries(config, equipment);
                // Merged defaults reach the disk only through this write, so an existing file is
                // left untouched when nothing new was generated.
                if (added > 0 || Files.notExists(STRENGTH_CONFIG_FILE)) {
                    writeStrengthConfig(config);
                }
            } else if (Files.notExists(STRENGTH_CONFIG_FILE)) {
                writeStrengthConfig(config);
            }
            return config;
        } catch (IOException | RuntimeException e) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read equipment_strength.json. Using defaults.", e);
            // The fallback skips both the merge and the auto-generation, so only the built-in
            // vanilla entries are available.
            return defaultStrengthConfig();
        }
    }

    /**
     * The directory is created here as well, so the write also works when this is called outside
     * the read path.
     */
    private static void writeStrengthConfig(StrengthConfig config) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        Files.writeString(STRENGTH_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
    }

    private static EquipmentLootConfig readLootConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            if (Files.notExists(LOOT_CONFIG_FILE)) {
                EquipmentLootConfig defaults = defaultLootConfig();
                Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(defaults), StandardCharsets.UTF_8);
                return defaults;
            }

            // A file whose root is not a JSON object throws here and falls through to the defaults
            // without being overwritten.
            JsonObject root = JsonParser.parseString(Files.readString(LOOT_CONFIG_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without "enabled" or "sources" is in an older layout and is replaced by the defaults
            if (!root.has("enabled") && !root.has("sources")) {
                EquipmentLootConfig migrated = defaultLootConfig();
                Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(migrated), StandardCharsets.UTF_8);
                return migrated;
            }

            EquipmentLootConfig config = GSON.fromJson(root, EquipmentLootConfig.class);
            if (config == null) {
                return defaultLootConfig();
            }
            // An empty or missing map is replaced as a whole. A map with only some sources keeps
            // just those sources, and the missing defaults are not merged in.
            if (config.sources == null || config.sources.isEmpty()) {
                config.sources = defaultLootConfig().sources;
            }
            // Unlike the strength config, default items are not merged into an existing loot file.
            if (config.items == null) {
                config.items = new LinkedHashMap<>();
            }
            // The file is rewritten only when something was removed, so a file that loads cleanly
            // stays byte-for-byte unchanged.
            int removed = removeForbiddenLootEntries(config);
            if (removed > 0) {
                Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            }
            return config;
        } catch (IOException | RuntimeException e) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read equipment_loot.json. Using defaults.", e);
            return defaultLootConfig();
        }
    }

    private static void writeLootConfig(EquipmentLootConfig config) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
    }

    private static StrengthConfig defaultStrengthConfig() {
        StrengthConfig config = new StrengthConfig();

        // The arguments are required strength, tier, min floor and max floor. For example, the
        // iron sword needs 13 strength, is tier 2, and covers floors 6 to 15.
        addStrength(config, "minecraft:wooden_sword", "weapon", 10, 1, 1, 5);
        addStrength(config, "minecraft:stone_sword", "weapon", 11, 1, 1, 10);
        addStrength(config, "minecraft:iron_sword", "weapon", 13, 2, 6, 15);
        addStrength(config, "minecraft:diamond_sword", "weapon", 17, 4, 16, 30);

        addStrength(config, "minecraft:leather_helmet", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:leather_chestplate", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:leather_leggings", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:leather_boots", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:iron_helmet", "armor", 12, 2, 6, 15);
        addStrength(config, "minecraft:iron_chestplate", "armor", 13, 2, 6, 15);
        addStrength(config, "minecraft:iron_leggings", "armor", 13, 2, 6, 15);
        addStrength(config, "minecraft:iron_boots", "armor", 12, 2, 6, 15);
        addStrength(config, "minecraft:diamond_helmet", "armor", 17, 4, 16, 30);
        addStrength(config, "minecraft:diamond_chestplate", "armor", 17, 4, 16, 30);
        addStrength(config, "minecraft:diamond_leggings", "armor", 17, 4, 16, 30);
        addStrength(config, "minecraft:diamond_boots", "armor", 17, 4, 16, 30);
        return config;
    }

    private static void mergeDefaults(StrengthConfig config) {
        StrengthConfig defaults = defaultStrengthConfig();
        for (var entry : defaults.items.entrySet()) {
            config.items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Both the required and base strength start equal. The loot category copies the type,
     * replacing the "forbidden" default.
     */
    private static void addStrength(StrengthConfig config, String item, String type, int required, int tier,
                                    int minFloor, int maxFloor) {
        StrengthEntry entry = new StrengthEntry();
        entry.type = type;
        entry.required_strength = required;
        entry.base_required_strength = required;
        entry.loot_category = type;
        entry.tier = tier;
        entry.min_floor = minFloor;
        entry.max_floor = maxFloor;
        entry.loot_enabled = true;
        config.items.put(item, entry);
    }

    private static EquipmentLootConfig defaultLootConfig() {
        EquipmentLootConfig config = new EquipmentLootConfig();

        config.sources.put("normal_chest", source(0.060D, 0));
        config.sources.put("gold_chest", source(0.125D, 1));
        config.sources.put("platinum_chest", source(0.235D, 2));
        config.sources.put("ordinary_mob", source(0.018D, 0));
        config.sources.put("elite", source(0.072D, 1));
        config.sources.put("miniboss", source(0.200D, 2));
        config.sources.put("boss", source(0.450D, 3));
        config.sources.put("mimic", source(0.110D, 1));
        // Default loot items come from the default strength entries, so adding a vanilla item
        // there also adds it here.
        addMissingLootEntries(config, defaultStrengthConfig());

        return config;
    }

    private static LootWhitelistConfig defaultLootWhitelistConfig() {
        LootWhitelistConfig config = new LootWhitelistConfig();
        config.allowed_namespaces = new ArrayList<>(WEAPON_MODS);
        config.allowed_namespaces.add("grandia_dungeons");
        config.allowed_namespaces.add("minecraft");
        config.allowed_namespaces.add("mobcompack");
        config.allowed_namespaces.add("simplycataclysm");
        config.blocked_item_keywords = new ArrayList<>(BLOCKED_LOOT_KEYWORDS);
        config.allowed_weapon_keywords = new ArrayList<>(WEAPON_HINTS);
        config.allowed_grandia_items = new ArrayList<>(List.of(
                "grandia_dungeons:cursed_coin",
                "grandia_dungeons:dungeon_key",
                "grandia_dungeons:golden_key",
                "grandia_dungeons:platinum_key",
                "grandia_dungeons:scroll_of_upgrade",
                "grandia_dungeons:scroll_of_identification",
                "grandia_dungeons:scroll_of_remove_curse",
                "grandia_dungeons:strength_potion",
                "grandia_dungeons:rune_of_identification"
        ));
        for (String type : allGrandiaLootTypes()) {
            config.allowed_grandia_items.add("grandia_dungeons:" + type);
        }
        return config;
    }

    /**
     * User lists are only extended here, never trimmed. Removing a default namespace or keyword
     * from the file has no effect, because it is re-added on the next pass.
     */
    private static void normalizeLootWhitelist(LootWhitelistConfig config) {
        if (config.allowed_namespaces == null) {
            config.allowed_namespaces = new ArrayList<>();
        }
        for (String namespace : defaultLootWhitelistConfig().allowed_namespaces) {
            if (!config.allowed_namespaces.contains(namespace)) {
                config.allowed_namespaces.add(namespace);
            }
        }
        // An empty list is treated like a missing one, so the blocked keywords can never be
        // emptied through the config.
        if (config.blocked_item_keywords == null || config.blocked_item_keywords.isEmpty()) {
            config.blocked_item_keywords = new ArrayList<>(BLOCKED_LOOT_KEYWORDS);
        } else {
            for (String keyword : BLOCKED_LOOT_KEYWORDS) {
                if (!config.blocked_item_keywords.contains(keyword)) {
                    config.blocked_item_keywords.add(keyword);
                }
            }
        }
        if (config.allowed_weapon_keywords == null || config.allowed_weapon_keywords.isEmpty()) {
            config.allowed_weapon_keywords = new ArrayList<>(WEAPON_HINTS);
        } else {
            for (String keyword : WEAPON_HINTS) {
                if (!config.allowed_weapon_keywords.contains(keyword)) {
                    config.allowed_weapon_keywords.add(keyword);
                }
            }
        }
        if (config.allowed_grandia_items == null || config.allowed_grandia_items.isEmpty()) {
            config.allowed_grandia_items = defaultLootWhitelistConfig().allowed_grandia_items;
        } else {
            // These three ids are stripped from a user list before the defaults are merged back
            // in. When the list is null or empty, the default list is used as is and nothing is
            // stripped.
            config.allowed_grandia_items.remove("grandia_dungeons:cursed_shard");
            config.allowed_grandia_items.remove("grandia_dungeons:ankh");
            config.allowed_grandia_items.remove("grandia_dungeons:blessed_ankh");
            for (String item : defaultLootWhitelistConfig().allowed_grandia_items) {
                if (!config.allowed_grandia_items.contains(item)) {
                    config.allowed_grandia_items.add(item);
                }
            }
        }
    }

    private static ConsumableLootConfig defaultConsumableLootConfig() {
        ConsumableLootConfig config = new ConsumableLootConfig();

        config.scrolls.guaranteed_budget.put("scroll_of_upgrade", budget(4, 7));
        // The scroll pool weights sum to 84, and the potion pool weights below sum to 76.
        addPool(config.scrolls.random_pool, "scroll_of_identification", 20);
        addPool(config.scrolls.random_pool, "scroll_of_remove_curse", 12);
        addPool(config.scrolls.random_pool, "scroll_of_mapping", 10);
        addPool(config.scrolls.random_pool, "scroll_of_magic_mapping", 8);
        addPool(config.scrolls.random_pool, "scroll_of_teleportation", 8);
        addPool(config.scrolls.random_pool, "scroll_of_recharging", 8);
        addPool(config.scrolls.random_pool, "scroll_of_rage", 6);
        addPool(config.scrolls.random_pool, "scroll_of_lullaby", 6);
        addPool(config.scrolls.random_pool, "scroll_of_mirror_image", 6);

        config.potions.guaranteed_budget.put("potion_of_strength", budget(1, 2));
        addPool(config.potions.random_pool, "potion_of_healing", 20);
        addPool(config.potions.random_pool, "potion_of_haste", 10);
        addPool(config.potions.random_pool, "potion_of_invisibility", 8);
        addPool(config.potions.random_pool, "potion_of_mind_vision", 8);
        addPool(config.potions.random_pool, "potion_of_toxic_gas", 6);
        addPool(config.potions.random_pool, "potion_of_fire", 6);
        addPool(config.potions.random_pool, "potion_of_frost", 6);
        addPool(config.potions.random_pool, "potion_of_purity", 8);
        addPool(config.potions.random_pool, "potion_of_experience", 4);

        addConsumable(config, "grandia_dungeons:cursed_coin", "grandia_coins", 100, true);
        addConsumable(config, "grandia_dungeons:dungeon_key", "grandia_keys", 20, true);
        addConsumable(config, "grandia_dungeons:golden_key", "grandia_keys", 8, true);
        addConsumable(config, "grandia_dungeons:platinum_key", "grandia_keys", 4, true);
        addConsumable(config, "grandia_dungeons:scroll_of_upgrade", "grandia_scroll", 12, true);
        addConsumable(config, "grandia_dungeons:scroll_of_identification", "grandia_scroll", 7, true);
        addConsumable(config, "grandia_dungeons:scroll_of_remove_curse", "grandia_scroll", 5, true);
        addConsumable(config, "grandia_dungeons:potion_of_strength", "grandia_potion", 8, true);
        addConsumable(config, "grandia_dungeons:rune_of_identification", "grandia_runestone", 4, true);

        for (String type : GrandiaItems.POTION_TYPES) {
            // Skipping this id keeps the explicit weight-8 entry from above instead of the generic
            // weight 5.
            if (!Objects.equals(type, "potion_of_strength")) {
                addConsumable(config, "grandia_dungeons:" + type, "grandia_potion", 5, true);
            }
        }
        for (String type : GrandiaItems.SCROLL_TYPES) {
            // The existence check preserves the explicit scroll weights set above. The loops for
            // seeds, food, rings, wands and artifacts have no such check.
            if (!config.items.containsKey("grandia_dungeons:" + type)) {
                addConsumable(config, "grandia_dungeons:" + type, "grandia_scroll", 5, true);
            }
        }
        for (String type : GrandiaItems.RUNE_TYPES) {
            if (!config.items.containsKey("grandia_dungeons:" + type)) {
                addConsumable(config, "grandia_dungeons:" + type, "grandia_runestone", 3, true);
            }
        }
        for (String type : GrandiaItems.SEED_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_seed", 4, true);
        }
        for (String type : GrandiaItems.FOOD_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_food", 8, true);
        }
        for (String type : GrandiaItems.RING_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_ring", 2, true);
        }
        for (String type : GrandiaItems.WAND_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_wand", 2, true);
        }
        for (String type : GrandiaItems.ARTIFACT_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_artifact", 1, true);
        }

        return config;
    }
}

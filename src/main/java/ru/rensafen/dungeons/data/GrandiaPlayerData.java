/*
 * Keeps each player's dungeon-run values in static maps keyed by player UUID: level, experience,
 * currencies, keys, floor, class and subclass, stats, skill levels, per-floor loot counters, and
 * item identification with shuffled appearances. Every accessor first calls ensure. The first
 * time, ensure loads the id's Properties through GrandiaDiskData, falling back to a copy in the
 * player's persistent NBT, and then fills defaults for anything missing. Mutators write their map
 * and call save, which writes the full value set to disk, mirrors it into NBT and sends a
 * GrandiaPlayerSyncPayload to the online player. The NBT fallback, the mirror and the sync only
 * happen for players registered through bindPlayer.
 */
package ru.rensafen.dungeons.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.network.GrandiaPlayerSyncPayload;
import ru.rensafen.dungeons.registry.GrandiaItems;

/**
 * Static-only holder. The private constructor blocks instances, and all state lives in the
 * concurrent maps below, shared by every caller.
 */
public final class GrandiaPlayerData {
    /**
     * Upper bound used when clamping floors, last-dungeon floors, max floor reached, trader keys
     * and boss-kill floors. Floor 0 or 40 becomes 1 or 30.
     */
    public static final int MAX_FLOOR = 30;
    /**
     * Upper bound for levels. At this level processLevelUps stops and caps leftover experience
     * just under the next threshold.
     */
    public static final int MAX_LEVEL = 150;

    /**
     * Each map below holds one value per player id. ensure gives every scalar map a default, so
     * the plain get calls in the accessors return non-null values once ensure has run.
     */
    private static final Map<UUID, Integer> LEVEL = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> EXP = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SKILL_POINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LEVEL_HP_BONUS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CURSED_COINS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SILVER_KEYS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> GOLDEN_KEYS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PLATINUM_KEYS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> FLOOR = new ConcurrentHashMap<>();
    /**
     * The four last-dungeon maps are filled together by saveLastDungeonPosition. They are empty
     * when no position is stored, which hasLastDungeonPosition reads as "none".
     */
    private static final Map<UUID, Integer> LAST_DUNGEON_FLOOR = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LAST_DUNGEON_X = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LAST_DUNGEON_Y = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LAST_DUNGEON_Z = new ConcurrentHashMap<>();
    private static final Map<UUID, GrandiaClass> CLASS = new ConcurrentHashMap<>();
    private static final Map<UUID, GrandiaSubclass> SUBCLASS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> PENDING_SUBCLASS_CHOICE = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> SUBCLASS_CHOSEN_THIS_RUN = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> CLASS_SELECTED = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> MAX_FLOOR_REACHED = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> HUD_DEBUG = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> BACKPACK_LEVEL = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> HUNGER = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> BASE_STRENGTH = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> RUN_STRENGTH_BONUS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> AGILITY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> DEFENSE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LUCK = new ConcurrentHashMap<>();
    /**
     * Per-floor-block maps: the key is a block number (clamped to 1..99 on load) and the value is
     * a count (clamped to 0..99 on load). resetFloorBlockBudgets empties them for a new run.
     */
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_STRENGTH_POTION_BUDGET = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_STRENGTH_POTIONS_AWARDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_UPGRADE_ITEMS_AWARDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_FOOD_AWARDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_IDENTIFY_AWARDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> FLOOR_BLOCK_REMOVE_CURSE_AWARDED = new ConcurrentHashMap<>();
    /**
     * Bit set of unlocked classes, one bit per GrandiaClass ordinal. The warrior bit is OR-ed in
     * on every load, save and read, so it can never be cleared.
     */
    private static final Map<UUID, Integer> UNLOCKED_CLASS_MASK = new ConcurrentHashMap<>();
    /**
     * Progress counters for class unlocks, keyed by caller-chosen string keys and stored as sorted
     * "key:value" pairs.
     */
    private static final Map<UUID, Map<String, Integer>> CLASS_UNLOCK_PROGRESS = new ConcurrentHashMap<>();
    /**
     * Floor number to marker. A value above 0 means the boss of that floor is dead, and
     * setBossKilled stores 1.
     */
    private static final Map<UUID, Map<Integer, Integer>> BOSS_KILLED_FLOORS = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> IDENTIFIED_SCROLL_TYPES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> IDENTIFIED_POTION_TYPES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> IDENTIFIED_RING_TYPES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> IDENTIFIED_WAND_TYPES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> IDENTIFIED_ARTIFACT_TYPES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> OPENED_DUNGEON_CHESTS = new ConcurrentHashMap<>();
    /**
     * Hidden item type to the appearance name shown for it during this run. rerollRunItemMappings
     * rebuilds these maps.
     */
    private static final Map<UUID, Map<String, String>> POTION_TYPE_TO_APPEARANCE = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, String>> SCROLL_TYPE_TO_APPEARANCE = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, String>> RING_TYPE_TO_APPEARANCE = new ConcurrentHashMap<>();

    private static final Map<UUID, Set<String>> TRADER_PURCHASED_OFFERS = new ConcurrentHashMap<>();

    /**
     * Skill levels per player. Only levels above 0 are stored, so a missing entry means level 0.
     */
    private static final Map<UUID, EnumMap<GrandiaSkill, Integer>> SKILLS = new ConcurrentHashMap<>();
    /**
     * Ids whose saved data has already been loaded. ensure uses it so load runs once per id until
     * reloadForCurrentWorld or clearAllRuntimeData removes the id.
     */
    private static final Set<UUID> LOADED = ConcurrentHashMap.newKeySet();

    /**
     * Online player handles. load uses them for the NBT fallback, and save uses them for the NBT
     * mirror and the network sync.
     */
    private static final Map<UUID, ServerPlayer> ONLINE_PLAYERS = new ConcurrentHashMap<>();
    /**
     * Name of the compound inside the player's persistent NBT that holds a string-only copy of the
     * saved Properties.
     */
    private static final String PLAYER_PERSISTENT_TAG = "GrandiaDungeonsPlayerData";

    /**
     * Appearance pool for potions. ensureRunItemMappings rejects any stored potion mapping whose
     * value is not in this list.
     */
    private static final List<String> POTION_APPEARANCES = List.of(
            "potion_01", "potion_02", "potion_03", "potion_04",
            "potion_05", "potion_06", "potion_07", "potion_08",
            "potion_09", "potion_10", "potion_11", "potion_12"
    );

    /**
     * Appearance pool for scrolls, checked and shuffled the same way as the potion pool.
     */
    private static final List<String> SCROLL_APPEARANCES = List.of(
            "scroll_01", "scroll_02", "scroll_03", "scroll_04",
            "scroll_05", "scroll_06", "scroll_07", "scroll_08",
            "scroll_09", "scroll_10", "scroll_11", "scroll_12"
    );

    /**
     * Pool used only by fallbackAppearance for the "ring" group. rerollRunItemMappings leaves ring
     * mappings empty.
     */
    private static final List<String> RING_APPEARANCES = List.of(
            "ruby", "sapphire", "emerald", "topaz", "amethyst",
            "onyx", "opal", "garnet", "jade", "diamond"
    );

    private GrandiaPlayerData() {
    }

    /**
     * Registers the online player. After this, load can fall back to NBT, and save can mirror into
     * NBT and sync the HUD. GrandiaDiskData.configureFor runs before registration. A null player
     * is ignored.
     */
    public static void bindPlayer(ServerPlayer player) {
        if (player == null) return;
        GrandiaDiskData.configureFor(player);
        ONLINE_PLAYERS.put(player.getUUID(), player);
    }

    /**
     * Drops only the online handle. The id's values stay in memory and in LOADED, so later reads
     * use the cached data without reloading.
     */
    public static void unbindPlayer(UUID id) {
        if (id == null) return;
        ONLINE_PLAYERS.remove(id);
    }

    /**
     * Forces a disk write, NBT mirror and sync even when no value changed.
     */
    public static void saveNow(UUID id) {
        ensure(id);
        save(id);
    }

    /**
     * Builds the sync payload from the getters, so ensure fills defaults first. A null player,
     * such as when save runs for an offline id, means nothing is sent.
     */
    public static void syncToPlayer(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.getUUID();
        ensure(id);
        PacketDistributor.sendToPlayer(
                player,
                new GrandiaPlayerSyncPayload(
                        id,
                        getLevel(id),
                        getExp(id),
                        getSkillPoints(id),
                        getHunger(id),
                        getCoins(id),
                        getSilverKeys(id),
                        getGoldenKeys(id),
                        getPlatinumKeys(id),
                        getFloor(id),
                        getGrandiaClass(id).id(),
                        getSubclass(id).id(),
                        isClassSelected(id),
                        hasPendingSubclassChoice(id),
                        getBackpackLevel(id),
                        serializeSkillLevels(id)
                )
        );
    }

    /**
     * Empties every map, including LOADED and ONLINE_PLAYERS. Each id's next access reloads from
     * disk, and players must be bound again before NBT fallback or sync work.
     */
    public static void clearAllRuntimeData() {
        LEVEL.clear();
        EXP.clear();
        SKILL_POINTS.clear();
        LEVEL_HP_BONUS.clear();
        CURSED_COINS.clear();
        SILVER_KEYS.clear();
        GOLDEN_KEYS.clear();
        PLATINUM_KEYS.clear();
        FLOOR.clear();
        LAST_DUNGEON_FLOOR.clear();
        LAST_DUNGEON_X.clear();
        LAST_DUNGEON_Y.clear();
        LAST_DUNGEON_Z.clear();
        CLASS.clear();
        SUBCLASS.clear();
        PENDING_SUBCLASS_CHOICE.clear();
        SUBCLASS_CHOSEN_THIS_RUN.clear();
        CLASS_SELECTED.clear();
        MAX_FLOOR_REACHED.clear();
        HUD_DEBUG.clear();
        BACKPACK_LEVEL.clear();
        HUNGER.clear();
        BASE_STRENGTH.clear();
        RUN_STRENGTH_BONUS.clear();
        AGILITY.clear();
        DEFENSE.clear();
        LUCK.clear();
        FLOOR_BLOCK_STRENGTH_POTION_BUDGET.clear();
        FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.clear();
        FLOOR_STRENGTH_POTIONS_AWARDED.clear();
        FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.clear();
        FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.clear();
        FLOOR_UPGRADE_ITEMS_AWARDED.clear();
        FLOOR_BLOCK_FOOD_AWARDED.clear();
        FLOOR_BLOCK_IDENTIFY_AWARDED.clear();
        FLOOR_BLOCK_REMOVE_CURSE_AWARDED.clear();
        UNLOCKED_CLASS_MASK.clear();
        CLASS_UNLOCK_PROGRESS.clear();
        BOSS_KILLED_FLOORS.clear();
        IDENTIFIED_SCROLL_TYPES.clear();
        IDENTIFIED_POTION_TYPES.clear();
        IDENTIFIED_RING_TYPES.clear();
        IDENTIFIED_WAND_TYPES.clear();
        IDENTIFIED_ARTIFACT_TYPES.clear();
        OPENED_DUNGEON_CHESTS.clear();
        POTION_TYPE_TO_APPEARANCE.clear();
        SCROLL_TYPE_TO_APPEARANCE.clear();
        RING_TYPE_TO_APPEARANCE.clear();
        TRADER_PURCHASED_OFFERS.clear();
        SKILLS.clear();
        LOADED.clear();
        ONLINE_PLAYERS.clear();
    }

    /**
     * Forgets one id's cached values and removes it from LOADED, then calls ensure so load reads
     * the current disk or NBT copy again. The online handle is kept, so the NBT fallback still
     * applies.
     */
    public static void reloadForCurrentWorld(UUID id) {
        LOADED.remove(id);

        LEVEL.remove(id);
        EXP.remove(id);
        SKILL_POINTS.remove(id);
        LEVEL_HP_BONUS.remove(id);
        CURSED_COINS.remove(id);
        SILVER_KEYS.remove(id);
        GOLDEN_KEYS.remove(id);
        PLATINUM_KEYS.remove(id);
        FLOOR.remove(id);
        LAST_DUNGEON_FLOOR.remove(id);
        LAST_DUNGEON_X.remove(id);
        LAST_DUNGEON_Y.remove(id);
        LAST_DUNGEON_Z.remove(id);
        CLASS.remove(id);
        SUBCLASS.remove(id);
        PENDING_SUBCLASS_CHOICE.remove(id);
        SUBCLASS_CHOSEN_THIS_RUN.remove(id);
        CLASS_SELECTED.remove(id);
        MAX_FLOOR_REACHED.remove(id);
        HUD_DEBUG.remove(id);
        BACKPACK_LEVEL.remove(id);
        HUNGER.remove(id);

        BASE_STRENGTH.remove(id);
        RUN_STRENGTH_BONUS.remove(id);
        AGILITY.remove(id);
        DEFENSE.remove(id);
        LUCK.remove(id);
        FLOOR_BLOCK_STRENGTH_POTION_BUDGET.remove(id);
        FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.remove(id);
        FLOOR_STRENGTH_POTIONS_AWARDED.remove(id);
        FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.remove(id);
        FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.remove(id);
        FLOOR_UPGRADE_ITEMS_AWARDED.remove(id);
        FLOOR_BLOCK_FOOD_AWARDED.remove(id);
        FLOOR_BLOCK_IDENTIFY_AWARDED.remove(id);
        FLOOR_BLOCK_REMOVE_CURSE_AWARDED.remove(id);
        UNLOCKED_CLASS_MASK.remove(id);
        CLASS_UNLOCK_PROGRESS.remove(id);
        BOSS_KILLED_FLOORS.remove(id);
        IDENTIFIED_SCROLL_TYPES.remove(id);
        IDENTIFIED_POTION_TYPES.remove(id);
        IDENTIFIED_RING_TYPES.remove(id);
        IDENTIFIED_WAND_TYPES.remove(id);
        IDENTIFIED_ARTIFACT_TYPES.remove(id);
        OPENED_DUNGEON_CHESTS.remove(id);
        POTION_TYPE_TO_APPEARANCE.remove(id);
        SCROLL_TYPE_TO_APPEARANCE.remove(id);
        RING_TYPE_TO_APPEARANCE.remove(id);
        TRADER_PURCHASED_OFFERS.remove(id);
        SKILLS.remove(id);

        ensure(id);
    }

    /**
     * LOADED.add returns true only on the first call for an id, so load runs before any defaults
     * and loaded values win over putIfAbsent. Later calls only fill gaps, which makes ensure cheap
     * to call at the start of every accessor.
     */
    public static void ensure(UUID id) {
        if (LOADED.add(id)) {
            load(id);
        }

        LEVEL.putIfAbsent(id, 1);
        EXP.putIfAbsent(id, 0);
        SKILL_POINTS.putIfAbsent(id, 0);
        LEVEL_HP_BONUS.putIfAbsent(id, 0);
        CURSED_COINS.putIfAbsent(id, 0);
        SILVER_KEYS.putIfAbsent(id, 0);
        GOLDEN_KEYS.putIfAbsent(id, 0);
        PLATINUM_KEYS.putIfAbsent(id, 0);
        FLOOR.putIfAbsent(id, 1);
        CLASS.putIfAbsent(id, GrandiaClass.WARRIOR);
        SUBCLASS.putIfAbsent(id, GrandiaSubclass.NONE);
        PENDING_SUBCLASS_CHOICE.putIfAbsent(id, false);
        // Depends on SUBCLASS being filled two steps earlier. A loaded subclass other than NONE
        // marks the subclass as already chosen this run.
        SUBCLASS_CHOSEN_THIS_RUN.putIfAbsent(id, SUBCLASS.getOrDefault(id, GrandiaSubclass.NONE) != GrandiaSubclass.NONE);
        CLASS_SELECTED.putIfAbsent(id, false);
        // Placed after the FLOOR default, so a fresh player gets max(1, 1) = 1, and a loaded floor
        // of 7 without a stored maximum gets 7.
        MAX_FLOOR_REACHED.putIfAbsent(id, Math.max(1, FLOOR.getOrDefault(id, 1)));
        HUD_DEBUG.putIfAbsent(id, false);
        BACKPACK_LEVEL.putIfAbsent(id, 0);
        HUNGER.putIfAbsent(id, 100);

        BASE_STRENGTH.putIfAbsent(id, 10);
        RUN_STRENGTH_BONUS.putIfAbsent(id, 0);
        AGILITY.putIfAbsent(id, 10);
        DEFENSE.putIfAbsent(id, 0);
        LUCK.putIfAbsent(id, 0);
        FLOOR_BLOCK_STRENGTH_POTION_BUDGET.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_STRENGTH_POTIONS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_UPGRADE_ITEMS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_BLOCK_FOOD_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_BLOCK_IDENTIFY_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        FLOOR_BLOCK_REMOVE_CURSE_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        // Merging with bitwise OR keeps any loaded unlocks and adds the warrior bit without
        // overwriting.
        UNLOCKED_CLASS_MASK.merge(id, 1 << GrandiaClass.WARRIOR.ordinal(), (a, b) -> a | b);
        CLASS_UNLOCK_PROGRESS.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        BOSS_KILLED_FLOORS.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        IDENTIFIED_SCROLL_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_POTION_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_RING_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_WAND_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_ARTIFACT_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        OPENED_DUNGEON_CHESTS.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        POTION_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        SCROLL_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        RING_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        TRADER_PURCHASED_OFFERS.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());

        // Runs after the containers exist. It rerolls potion and scroll appearances if the loaded
        // mappings are missing types or name unknown appearances.
        ensureRunItemMappings(id);
        SKILLS.computeIfAbsent(id, ignored -> new EnumMap<>(GrandiaSkill.class));
    }

    /**
     * Fills the maps from saved Properties. Each value is clamped or floored at 0, and missing
     * keys fall back to defaults. With an empty result it returns early, leaving every value to
     * ensure's defaults.
     */
    private static void load(UUID id) {
        Properties loaded = GrandiaDiskData.load(id);

        // Prefer the copy stored in the player's NBT when the disk copy is missing or has no class chosen yet
        ServerPlayer online = ONLINE_PLAYERS.get(id);
        // Example: the disk copy has class_selected false, but the NBT copy says true. The NBT
        // copy replaces the disk copy entirely, not key by key.
        if (online != null) {
            Properties persistent = loadPersistentProperties(online);
            boolean diskSelected = GrandiaDiskData.getBool(loaded, "class_selected", false);
            boolean persistentSelected = GrandiaDiskData.getBool(persistent, "class_selected", false);
            if (loaded.isEmpty() || (!diskSelected && persistentSelected)) {
                loaded = persistent;
            }
        }

        if (loaded.isEmpty()) {
            return;
        }

        // Clamped to 1..150 first, because the level-HP default two lines down is derived from it.
        int loadedLevel = Mth.clamp(GrandiaDiskData.getInt(loaded, "level", 1), 1, MAX_LEVEL);
        LEVEL.put(id, loadedLevel);
        EXP.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "exp", 0)));
        SKILL_POINTS.put(id, Mth.clamp(GrandiaDiskData.getInt(loaded, "skill_points", 0), 0, 999));
        // When no bonus was stored, it is estimated as 5 per level above 1. A saved level of 11
        // with no bonus gives 50.
        LEVEL_HP_BONUS.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "level_hp_bonus", Math.max(0, loadedLevel - 1) * 5)));
        CURSED_COINS.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "coins", 0)));
        SILVER_KEYS.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "silver_keys", 0)));
        GOLDEN_KEYS.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "golden_keys", 0)));
        PLATINUM_KEYS.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "platinum_keys", 0)));
        FLOOR.put(id, Mth.clamp(GrandiaDiskData.getInt(loaded, "floor", 1), 1, MAX_FLOOR));
        // 0 means no stored position. In that case the four last-dungeon maps stay empty rather
        // than holding (0, 70, 0).
        int savedLastFloor = Mth.clamp(GrandiaDiskData.getInt(loaded, "last_dungeon_floor", 0), 0, MAX_FLOOR);
        if (savedLastFloor > 0) {
            LAST_DUNGEON_FLOOR.put(id, savedLastFloor);
            LAST_DUNGEON_X.put(id, GrandiaDiskData.getInt(loaded, "last_dungeon_x", 0));
            LAST_DUNGEON_Y.put(id, GrandiaDiskData.getInt(loaded, "last_dungeon_y", 70));
            LAST_DUNGEON_Z.put(id, GrandiaDiskData.getInt(loaded, "last_dungeon_z", 0));
        }
        // Uses the just-loaded floor as the default, so older saves without a maximum start at
        // their current floor.
        MAX_FLOOR_REACHED.put(id, Mth.clamp(GrandiaDiskData.getInt(loaded, "max_floor_reached", FLOOR.get(id)), 1, MAX_FLOOR));
        BACKPACK_LEVEL.put(id, Mth.clamp(GrandiaDiskData.getInt(loaded, "backpack_level", 0), 0, 5));
        HUNGER.put(id, Mth.clamp(GrandiaDiskData.getInt(loaded, "hunger", 100), 0, 100));

        // Older saves only had "strength". When base_strength is absent, that total becomes the
        // base value, and the run bonus defaults to 0.
        int legacyStrength = Math.max(0, GrandiaDiskData.getInt(loaded, "strength", 10));
        BASE_STRENGTH.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "base_strength", legacyStrength)));
        RUN_STRENGTH_BONUS.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "run_strength_bonus", 0)));
        AGILITY.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "agility", 10)));
        DEFENSE.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "defense", 0)));
        LUCK.put(id, Math.max(0, GrandiaDiskData.getInt(loaded, "luck", 0)));
        loadFloorBlockMap(loaded, "floor_block_strength_potion_budget", FLOOR_BLOCK_STRENGTH_POTION_BUDGET.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_block_strength_potions_awarded", FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_strength_potions_awarded", FLOOR_STRENGTH_POTIONS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_block_upgrade_scroll_budget", FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_block_upgrade_scrolls_awarded", FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_upgrade_items_awarded", FLOOR_UPGRADE_ITEMS_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_block_food_awarded", FLOOR_BLOCK_FOOD_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_block_identify_awarded", FLOOR_BLOCK_IDENTIFY_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "floor_block_remove_curse_awarded", FLOOR_BLOCK_REMOVE_CURSE_AWARDED.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        // The stored mask is trusted as-is apart from forcing the warrior bit on.
        int unlockedMask = GrandiaDiskData.getInt(loaded, "unlocked_classes_mask", 1 << GrandiaClass.WARRIOR.ordinal());
        UNLOCKED_CLASS_MASK.put(id, unlockedMask | (1 << GrandiaClass.WARRIOR.ordinal()));
        loadStringIntMap(loaded, "class_unlock_progress", CLASS_UNLOCK_PROGRESS.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadFloorBlockMap(loaded, "boss_killed_floors", BOSS_KILLED_FLOORS.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadStringSet(loaded, "identified_scroll_types", IDENTIFIED_SCROLL_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        loadStringSet(loaded, "identified_potion_types", IDENTIFIED_POTION_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        loadStringSet(loaded, "identified_ring_types", IDENTIFIED_RING_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        loadStringSet(loaded, "identified_wand_types", IDENTIFIED_WAND_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        loadStringSet(loaded, "identified_artifact_types", IDENTIFIED_ARTIFACT_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        loadStringSet(loaded, "opened_dungeon_chests", OPENED_DUNGEON_CHESTS.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        loadStringStringMap(loaded, "potion_type_to_appearance", POTION_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadStringStringMap(loaded, "scroll_type_to_appearance", SCROLL_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadStringStringMap(loaded, "ring_type_to_appearance", RING_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        loadStringSet(loaded, "trader_purchased_offers", TRADER_PURCHASED_OFFERS.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()));
        HUD_DEBUG.put(id, GrandiaDiskData.getBool(loaded, "hud_debug", false));

        CLASS_SELECTED.put(id, GrandiaDiskData.getBool(loaded, "class_selected", false));
        PENDING_SUBCLASS_CHOICE.put(id, GrandiaDiskData.getBool(loaded, "pending_subclass_choice", false));
        SUBCLASS_CHOSEN_THIS_RUN.put(id, GrandiaDiskData.getBool(loaded, "subclass_chosen_this_run", false));

        // An unknown class id makes GrandiaClass.byId throw IllegalArgumentException, which is
        // caught here and turned into WARRIOR.
        String classId = loaded.getProperty("class", GrandiaClass.WARRIOR.id());
        try {
            CLASS.put(id, GrandiaClass.byId(classId));
        } catch (IllegalArgumentException ignored) {
            CLASS.put(id, GrandiaClass.WARRIOR);
        }

        // Runs after the class is set. A subclass that does not belong to the loaded class is
        // dropped to NONE, as is an unknown id.
        String subclassId = loaded.getProperty("subclass", GrandiaSubclass.NONE.id());
        try {
            GrandiaSubclass subclass = GrandiaSubclass.byId(subclassId);
            SUBCLASS.put(id, subclass.isFor(CLASS.get(id)) ? subclass : GrandiaSubclass.NONE);
        } catch (IllegalArgumentException ignored) {
            SUBCLASS.put(id, GrandiaSubclass.NONE);
        }

        // Every skill is read from its "skill.<id>" key and clamped to 0..maxLevel. Only positive
        // levels go into the fresh map, which then replaces any previous one.
        EnumMap<GrandiaSkill, Integer> skills = new EnumMap<>(GrandiaSkill.class);
        for (GrandiaSkill skill : GrandiaSkill.values()) {
            int level = Mth.clamp(GrandiaDiskData.getInt(loaded, "skill." + skill.id(), 0), 0, skill.maxLevel());
            if (level > 0) {
                skills.put(skill, level);
            }
        }
        SKILLS.put(id, skills);
    }

    /**
     * Every key is rewritten from the current maps inside the GrandiaDiskData.save callback. The
     * plain get calls rely on the ensure just above to make them non-null.
     */
    private static void save(UUID id) {
        ensure(id);
        GrandiaDiskData.save(id, props -> {
            props.setProperty("level", Integer.toString(LEVEL.get(id)));
            props.setProperty("exp", Integer.toString(EXP.get(id)));
            props.setProperty("skill_points", Integer.toString(SKILL_POINTS.get(id)));
            props.setProperty("level_hp_bonus", Integer.toString(LEVEL_HP_BONUS.get(id)));
            props.setProperty("coins", Integer.toString(CURSED_COINS.get(id)));
            props.setProperty("silver_keys", Integer.toString(SILVER_KEYS.get(id)));
            props.setProperty("golden_keys", Integer.toString(GOLDEN_KEYS.get(id)));
            props.setProperty("platinum_keys", Integer.toString(PLATINUM_KEYS.get(id)));
            props.setProperty("floor", Integer.toString(FLOOR.get(id)));
            // When no position is stored, this writes 0, which load reads back as "no position"
            // and so skips the coordinates.
            props.setProperty("last_dungeon_floor", Integer.toString(LAST_DUNGEON_FLOOR.getOrDefault(id, 0)));
            props.setProperty("last_dungeon_x", Integer.toString(LAST_DUNGEON_X.getOrDefault(id, 0)));
            props.setProperty("last_dungeon_y", Integer.toString(LAST_DUNGEON_Y.getOrDefault(id, 70)));
            props.setProperty("last_dungeon_z", Integer.toString(LAST_DUNGEON_Z.getOrDefault(id, 0)));
            props.setProperty("class", CLASS.get(id).id());
            props.setProperty("subclass", SUBCLASS.get(id).id());
            props.setProperty("pending_subclass_choice", Boolean.toString(PENDING_SUBCLASS_CHOICE.get(id)));
            props.setProperty("subclass_chosen_this_run", Boolean.toString(SUBCLASS_CHOSEN_THIS_RUN.get(id)));
            props.setProperty("class_selected", Boolean.toString(CLASS_SELECTED.get(id)));
            props.setProperty("max_floor_reached", Integer.toString(MAX_FLOOR_REACHED.get(id)));
            props.setProperty("hud_debug", Boolean.toString(HUD_DEBUG.get(id)));
            props.setProperty("backpack_level", Integer.toString(BACKPACK_LEVEL.get(id)));
            props.setProperty("hunger", Integer.toString(HUNGER.get(id)));
            // The combined strength (base plus run bonus plus active skills) is written under the
            // older key, so a reader of only "strength" still sees the effective value.
            props.setProperty("strength", Integer.toString(getStrength(id)));
            props.setProperty("base_strength", Integer.toString(BASE_STRENGTH.get(id)));
            props.setProperty("run_strength_bonus", Integer.toString(RUN_STRENGTH_BONUS.get(id)));
            props.setProperty("agility", Integer.toString(AGILITY.get(id)));
            props.setProperty("defense", Integer.toString(DEFENSE.get(id)));
            props.setProperty("luck", Integer.toString(LUCK.get(id)));
            saveFloorBlockMap(props, "floor_block_strength_potion_budget", FLOOR_BLOCK_STRENGTH_POTION_BUDGET.get(id));
            saveFloorBlockMap(props, "floor_block_strength_potions_awarded", FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.get(id));
            saveFloorBlockMap(props, "floor_strength_potions_awarded", FLOOR_STRENGTH_POTIONS_AWARDED.get(id));
            saveFloorBlockMap(props, "floor_block_upgrade_scroll_budget", FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.get(id));
            saveFloorBlockMap(props, "floor_block_upgrade_scrolls_awarded", FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.get(id));
            saveFloorBlockMap(props, "floor_upgrade_items_awarded", FLOOR_UPGRADE_ITEMS_AWARDED.get(id));
            saveFloorBlockMap(props, "floor_block_food_awarded", FLOOR_BLOCK_FOOD_AWARDED.get(id));
            saveFloorBlockMap(props, "floor_block_identify_awarded", FLOOR_BLOCK_IDENTIFY_AWARDED.get(id));
            saveFloorBlockMap(props, "floor_block_remove_curse_awarded", FLOOR_BLOCK_REMOVE_CURSE_AWARDED.get(id));
            // The warrior bit is forced on again so a bad in-memory mask never removes it on disk.
            props.setProperty("unlocked_classes_mask", Integer.toString(UNLOCKED_CLASS_MASK.get(id) | (1 << GrandiaClass.WARRIOR.ordinal())));
            saveStringIntMap(props, "class_unlock_progress", CLASS_UNLOCK_PROGRESS.get(id));
            saveFloorBlockMap(props, "boss_killed_floors", BOSS_KILLED_FLOORS.get(id));
            saveStringSet(props, "identified_scroll_types", IDENTIFIED_SCROLL_TYPES.get(id));
            saveStringSet(props, "identified_potion_types", IDENTIFIED_POTION_TYPES.get(id));
            saveStringSet(props, "identified_ring_types", IDENTIFIED_RING_TYPES.get(id));
            saveStringSet(props, "identified_wand_types", IDENTIFIED_WAND_TYPES.get(id));
            saveStringSet(props, "identified_artifact_types", IDENTIFIED_ARTIFACT_TYPES.get(id));
            saveStringSet(props, "opened_dungeon_chests", OPENED_DUNGEON_CHESTS.get(id));
            saveStringStringMap(props, "potion_type_to_appearance", POTION_TYPE_TO_APPEARANCE.get(id));
            saveStringStringMap(props, "scroll_type_to_appearance", SCROLL_TYPE_TO_APPEARANCE.get(id));
            saveStringStringMap(props, "ring_type_to_appearance", RING_TYPE_TO_APPEARANCE.get(id));
            saveStringSet(props, "trader_purchased_offers", TRADER_PURCHASED_OFFERS.get(id));

            // All skills are written, including level 0, so a lowered skill overwrites its old
            // value on disk.
            EnumMap<GrandiaSkill, Integer> skills = SKILLS.get(id);
            if (skills != null) {
                for (GrandiaSkill skill : GrandiaSkill.values()) {
                    props.setProperty("skill." + skill.id(), Integer.toString(skills.getOrDefault(skill, 0)));
                }
            }
        });

        // The NBT mirror happens after the disk write, so it copies what GrandiaDiskData now
        // returns for this id. Every saved change also reaches the online player's HUD.
        persistToPlayerNbt(id);
        // getOrDefault is not needed, because syncToPlayer returns at once for a null player.
        syncToPlayer(ONLINE_PLAYERS.get(id));
    }

    /**
     * Reads every key of the stored compound as a string into Properties. A missing compound
     * yields an empty Properties, which load treats as "no NBT copy".
     */
    private static Properties loadPersistentProperties(ServerPlayer player) {
        Properties props = new Properties();
        if (player == null) return props;
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(PLAYER_PERSISTENT_TAG)) return props;
        CompoundTag tag = persistent.getCompound(PLAYER_PERSISTENT_TAG);
        for (String key : tag.getAllKeys()) {
            props.setProperty(key, tag.getString(key));
        }
        return props;
    }

    // Mirrors the disk copy into the online player's persistent NBT
    private static void persistToPlayerNbt(UUID id) {
        // Reloads from GrandiaDiskData instead of copying the in-memory maps, so the NBT holds
        // what disk returns. An empty result leaves the previous NBT copy in place.
        ServerPlayer online = ONLINE_PLAYERS.get(id);
        if (online == null) return;
        Properties props = GrandiaDiskData.load(id);
        if (props.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        for (String key : props.stringPropertyNames()) {
            tag.putString(key, props.getProperty(key, ""));
        }
        online.getPersistentData().put(PLAYER_PERSISTENT_TAG, tag);
    }

    /**
     * Each getter runs ensure first, so its first call for an id triggers the load.
     */
    public static int getLevel(UUID id) { ensure(id); return LEVEL.get(id); }
    /**
     * Stores a clamped level without rolling skill points or HP. The ServerPlayer overload below
     * adds those rewards.
     */
    public static void setLevel(UUID id, int level) {
        ensure(id);
        LEVEL.put(id, Mth.clamp(level, 1, MAX_LEVEL));
        save(id);
    }
    /**
     * Compares with the level before the change. Going from 3 to 6 rolls three times for skill
     * points (1..3 each) and HP (1..5 each), and forces a full heal. Lowering the level gives no
     * rewards and only trims health to the new maximum unless fullHeal is set.
     */
    public static void setLevel(ServerPlayer player, int level, boolean fullHeal) {
        UUID id = player.getUUID();
        int oldLevel = getLevel(id);
        int newLevel = Mth.clamp(level, 1, MAX_LEVEL);
        setLevel(id, newLevel);
        if (newLevel > oldLevel) {
            int gained = newLevel - oldLevel;
            int gainedSkillPoints = rollLevelSkillPoints(player, gained);
            addSkillPoints(id, gainedSkillPoints);
            addLevelHpBonus(id, rollLevelHpBonus(player, gained));
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.skill_points_gained", gainedSkillPoints), true);
        }
        syncMaxHealth(player, fullHeal || newLevel > oldLevel);
    }

    /**
     * Death path: the run is reset without healing, so syncMaxHealth only trims health above the
     * new maximum.
     */
    public static void resetRunStateAfterDeath(ServerPlayer player) {
        resetRunStateForNewRun(player, false);
    }

    /**
     * Victory path: the same reset followed by a full heal.
     */
    public static void startNewRunAfterVictory(ServerPlayer player) {
        resetRunStateForNewRun(player, true);
    }

    /**
     * Returns run values to their starting numbers and clears per-run collections. CLASS, the
     * unlocked-class mask, unlock progress, max floor reached and the HUD debug flag are left
     * untouched, while CLASS_SELECTED goes back to false. It saves once at the end so disk, NBT
     * and client see the reset together.
     */
    private static void resetRunStateForNewRun(ServerPlayer player, boolean fullHeal) {
        UUID id = player.getUUID();
        ensure(id);

        LEVEL.put(id, 1);
        EXP.put(id, 0);
        SKILL_POINTS.put(id, 0);
        LEVEL_HP_BONUS.put(id, 0);
        CURSED_COINS.put(id, 0);
        SILVER_KEYS.put(id, 0);
        GOLDEN_KEYS.put(id, 0);
        PLATINUM_KEYS.put(id, 0);
        BACKPACK_LEVEL.put(id, 0);
        FLOOR.put(id, 1);
        LAST_DUNGEON_FLOOR.remove(id);
        LAST_DUNGEON_X.remove(id);
        LAST_DUNGEON_Y.remove(id);
        LAST_DUNGEON_Z.remove(id);

        CLASS_SELECTED.put(id, false);
        SUBCLASS.put(id, GrandiaSubclass.NONE);
        PENDING_SUBCLASS_CHOICE.put(id, false);
        SUBCLASS_CHOSEN_THIS_RUN.put(id, false);

        HUNGER.put(id, 100);
        BASE_STRENGTH.put(id, 10);
        RUN_STRENGTH_BONUS.put(id, 0);
        AGILITY.put(id, 10);
        DEFENSE.put(id, 0);
        LUCK.put(id, 0);
        // Also clears BOSS_KILLED_FLOORS, which in turn makes canChooseSubclass false and drops
        // unlockedTalentTier back to 1.
        resetFloorBlockBudgets(id);
        OPENED_DUNGEON_CHESTS.get(id).clear();
        TRADER_PURCHASED_OFFERS.get(id).clear();

        // Clears identified types and reshuffles potion and scroll appearances, so the new run
        // starts with different unknown looks.
        resetRunItemIdentificationState(id);
        GrandiaQuestData.resetRunQuests(id);
        SKILLS.computeIfAbsent(id, ignored -> new EnumMap<>(GrandiaSkill.class)).clear();

        save(id);
        syncMaxHealth(player, fullHeal);
    }
    /**
     * Goes through setLevel(UUID, int), so no rewards are rolled. The player overload goes through
     * the rewarding setLevel.
     */
    public static void addLevel(UUID id, int amount) { setLevel(id, getLevel(id) + amount); }
    public static void addLevel(ServerPlayer player, int amount, boolean fullHeal) { setLevel(player, getLevel(player.getUUID()) + amount, fullHeal); }
    public static int getExp(UUID id) { ensure(id); return EXP.get(id); }
    /**
     * Negative values are stored as 0. This overload does not turn experience into levels.
     */
    public static void setExp(UUID id, int exp) {
        ensure(id);
        EXP.put(id, Math.max(0, exp));
        save(id);
    }
    /**
     * Stores the experience, then lets processLevelUps convert as many thresholds as it can.
     * Returns the number of levels gained.
     */
    public static int setExp(ServerPlayer player, int exp) {
        UUID id = player.getUUID();
        setExp(id, exp);
        return processLevelUps(player);
    }
    /**
     * Plain add: a negative amount can lower experience, and no level-up happens.
     */
    public static void addExp(UUID id, int amount) { setExp(id, getExp(id) + amount); }
    /**
     * Negative amounts are treated as 0 here. Level-ups are then processed and their count
     * returned.
     */
    public static int addExp(ServerPlayer player, int amount) {
        UUID id = player.getUUID();
        setExp(id, getExp(id) + Math.max(0, amount));
        return processLevelUps(player);
    }
    public static int getExpNeed(UUID id) { return getExpNeedForLevel(getLevel(id)); }
    /**
     * 100 plus 25 for each level above 1, using the clamped level. Level 1 needs 100, level 5
     * needs 200, and level 150 needs 3825.
     */
    public static int getExpNeedForLevel(int level) {
        return 100 + Math.max(0, Mth.clamp(level, 1, MAX_LEVEL) - 1) * 25;
    }
    /**
     * Base health ignores the level argument and is 20 for every level. Growth comes from
     * LEVEL_HP_BONUS and skills.
     */
    public static int getMaxHealthForLevel(int level) {
        return 20;
    }
    public static int getLevelHpBonus(UUID id) { ensure(id); return LEVEL_HP_BONUS.get(id); }
    /**
     * Non-positive amounts are ignored without saving.
     */
    private static void addLevelHpBonus(UUID id, int amount) {
        ensure(id);
        if (amount <= 0) return;
        LEVEL_HP_BONUS.put(id, Math.max(0, LEVEL_HP_BONUS.get(id) + amount));
        save(id);
    }
    /**
     * Each level adds 1 + nextInt(5), which is 1..5, using the player's random source. Three
     * levels give 3..15.
     */
    private static int rollLevelHpBonus(ServerPlayer player, int levels) {
        int total = 0;
        for (int i = 0; i < levels; i++) total += 1 + player.getRandom().nextInt(5);
        return total;
    }
    private static int rollLevelHpBonus(int levels) {
        int total = 0;
        for (int i = 0; i < levels; i++) total += ThreadLocalRandom.current().nextInt(1, 6);
        return total;
    }

    /**
     * 20 plus the rolled level bonus plus class-matching skill bonuses. For a warrior with
     * WARRIOR_VITALITY 3 and a bonus of 12: 20 + 12 + 18 = 50. Skills of other classes count 0
     * through activeSkill.
     */
    public static int getMaxHealth(UUID id) {
        ensure(id);
        return getMaxHealthForLevel(getLevel(id))
                + getLevelHpBonus(id)
                + activeSkill(id, GrandiaSkill.WARRIOR_VITALITY) * 6
                + activeSkill(id, GrandiaSkill.PALADIN_HP_REGEN) * 4
                + activeSkill(id, GrandiaSkill.NECROMANCER_VAMPIRISM) * 2
                + activeSkill(id, GrandiaSkill.HUNTER_TRAPS) * 2
                + activeSkill(id, GrandiaSkill.SUMMONER_MINION_BUFFS) * 2;
    }

    /**
     * The attribute's base value is set first, so getMaxHealth below already reflects it. With
     * fullHeal false, health is only lowered when it exceeds the new maximum.
     */
    public static void syncMaxHealth(ServerPlayer player, boolean fullHeal) {
        int maxHealth = getMaxHealth(player.getUUID());
        AttributeInstance attribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (attribute != null) {
            attribute.setBaseValue(maxHealth);
        }
        if (fullHeal) {
            player.setHealth(player.getMaxHealth());
        } else if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Loops while below MAX_LEVEL and experience covers the current threshold. Example: level 1
     * with 250 exp pays 100 (level 2, 150 left), then 125 (level 3, 25 left), and stops because
     * level 3 needs 150. Two levels are gained, with HP and skill points rolled once per level.
     */
    private static int processLevelUps(ServerPlayer player) {
        UUID id = player.getUUID();
        ensure(id);
        int level = getLevel(id);
        int exp = getExp(id);
        int gained = 0;
        int hpGained = 0;
        int skillPointsGained = 0;
        while (level < MAX_LEVEL && exp >= getExpNeedForLevel(level)) {
            exp -= getExpNeedForLevel(level);
            level++;
            gained++;
            hpGained += 1 + player.getRandom().nextInt(5);
            skillPointsGained += rollLevelSkillPoints(player);
        }
        // At the cap, leftover experience is held at 3824, one below the level-150 threshold, so
        // the bar never shows as full.
        if (level >= MAX_LEVEL) {
            level = MAX_LEVEL;
            exp = Math.min(exp, getExpNeedForLevel(MAX_LEVEL) - 1);
        }
        LEVEL.put(id, level);
        EXP.put(id, Math.max(0, exp));
        if (gained > 0) {
            LEVEL_HP_BONUS.put(id, Math.max(0, LEVEL_HP_BONUS.get(id) + hpGained));
        }
        // Saves level, experience and HP before addSkillPoints, which saves again. The message and
        // full heal are only given when at least one level was gained.
        save(id);
        if (gained > 0) {
            addSkillPoints(id, skillPointsGained);
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.skill_points_gained", skillPointsGained), true);
            syncMaxHealth(player, true);
        } else {
            syncMaxHealth(player, false);
        }
        return gained;
    }

    /**
     * 1 + nextInt(3), which is 1 to 3 points per level.
     */
    private static int rollLevelSkillPoints(ServerPlayer player) {
        return 1 + player.getRandom().nextInt(3);
    }

    private static int rollLevelSkillPoints(ServerPlayer player, int levels) {
        int total = 0;
        for (int i = 0; i < levels; i++) {
            total += rollLevelSkillPoints(player);
        }
        return total;
    }

    public static int getSkillPoints(UUID id) { ensure(id); return SKILL_POINTS.get(id); }
    /**
     * Clamped to 0..999. addSkillPoints goes through here, so large gains stop at 999.
     */
    public static void setSkillPoints(UUID id, int points) {
        ensure(id);
        SKILL_POINTS.put(id, Mth.clamp(points, 0, 999));
        save(id);
    }
    public static void addSkillPoints(UUID id, int amount) { setSkillPoints(id, getSkillPoints(id) + amount); }
    public static int getCoins(UUID id) { ensure(id); return CURSED_COINS.get(id); }
    /**
     * Coins are floored at 0, so addCoins with a negative amount larger than the balance leaves 0.
     */
    public static void setCoins(UUID id, int coins) { ensure(id); CURSED_COINS.put(id, Math.max(0, coins)); save(id); }
    public static void addCoins(UUID id, int amount) { setCoins(id, getCoins(id) + amount); }
    public static int getSilverKeys(UUID id) { ensure(id); return SILVER_KEYS.get(id); }
    public static int getGoldenKeys(UUID id) { ensure(id); return GOLDEN_KEYS.get(id); }
    public static int getPlatinumKeys(UUID id) { ensure(id); return PLATINUM_KEYS.get(id); }
    /**
     * Maps a key item to its counter. DUNGEON_KEY uses the silver counter, and any other item
     * reads as 0.
     */
    public static int getKeyCount(UUID id, Item keyItem) {
        ensure(id);
        if (keyItem == GrandiaItems.GOLDEN_KEY.get()) {
            return GOLDEN_KEYS.get(id);
        } else if (keyItem == GrandiaItems.PLATINUM_KEY.get()) {
            return PLATINUM_KEYS.get(id);
        } else if (keyItem == GrandiaItems.DUNGEON_KEY.get()) {
            return SILVER_KEYS.get(id);
        }
        return 0;
    }
    /**
     * Unknown items return before save, so nothing is written for them.
     */
    public static void setKeyCount(UUID id, Item keyItem, int amount) {
        ensure(id);
        int value = Math.max(0, amount);
        if (keyItem == GrandiaItems.GOLDEN_KEY.get()) {
            GOLDEN_KEYS.put(id, value);
        } else if (keyItem == GrandiaItems.PLATINUM_KEY.get()) {
            PLATINUM_KEYS.put(id, value);
        } else if (keyItem == GrandiaItems.DUNGEON_KEY.get()) {
            SILVER_KEYS.put(id, value);
        } else {
            return;
        }
        save(id);
    }
    /**
     * Non-positive amounts are ignored.
     */
    public static void addKey(UUID id, Item keyItem, int amount) {
        if (amount <= 0) return;
        setKeyCount(id, keyItem, getKeyCount(id, keyItem) + amount);
    }
    /**
     * At least one key is always consumed, so an amount of 0 takes 1. Returns false without
     * changing anything when the count is too low, including for items that are not keys.
     */
    public static boolean consumeKey(UUID id, Item keyItem, int amount) {
        ensure(id);
        int needed = Math.max(1, amount);
        int current = getKeyCount(id, keyItem);
        if (current < needed) return false;
        setKeyCount(id, keyItem, current - needed);
        return true;
    }

    public static boolean isTraderOfferPurchased(UUID id, int floor, int slot) {
        ensure(id);
        return TRADER_PURCHASED_OFFERS.get(id).contains(traderOfferKey(floor, slot));
    }

    /**
     * Saves only when the key was not already present, so repeated purchases of the same slot
     * cause no extra writes.
     */
    public static void markTraderOfferPurchased(UUID id, int floor, int slot) {
        ensure(id);
        if (TRADER_PURCHASED_OFFERS.get(id).add(traderOfferKey(floor, slot))) {
            save(id);
        }
    }

    /**
     * Builds "floor:slot" after clamping. Floor 0 and slot 150 give "1:99", so out-of-range inputs
     * share keys with the edge slots.
     */
    private static String traderOfferKey(int floor, int slot) {
        return Mth.clamp(floor, 1, MAX_FLOOR) + ":" + Mth.clamp(slot, 0, 99);
    }
    public static int getFloor(UUID id) { ensure(id); return FLOOR.get(id); }

    /**
     * Records the current floor and the player's block position. hasLastDungeonPosition then
     * reports true because the floor is at least 1.
     */
    public static void saveLastDungeonPosition(ServerPlayer player) {
        UUID id = player.getUUID();
        ensure(id);
        BlockPos pos = player.blockPosition();
        LAST_DUNGEON_FLOOR.put(id, getFloor(id));
        LAST_DUNGEON_X.put(id, pos.getX());
        LAST_DUNGEON_Y.put(id, pos.getY());
        LAST_DUNGEON_Z.put(id, pos.getZ());
        save(id);
    }

    public static boolean hasLastDungeonPosition(UUID id) {
        ensure(id);
        return LAST_DUNGEON_FLOOR.getOrDefault(id, 0) > 0;
    }

    /**
     * With no stored position it falls back to the current floor.
     */
    public static int getLastDungeonFloor(UUID id) {
        ensure(id);
        return Mth.clamp(LAST_DUNGEON_FLOOR.getOrDefault(id, getFloor(id)), 1, MAX_FLOOR);
    }

    /**
     * Missing coordinates default to (0, 70, 0), the same defaults save writes.
     */
    public static BlockPos getLastDungeonPosition(UUID id) {
        ensure(id);
        return new BlockPos(
                LAST_DUNGEON_X.getOrDefault(id, 0),
                LAST_DUNGEON_Y.getOrDefault(id, 70),
                LAST_DUNGEON_Z.getOrDefault(id, 0)
        );
    }
    /**
     * The maximum only grows here. With a maximum of 7, setFloor(3) keeps 7, while setFloor(9)
     * raises it to 9.
     */
    public static void setFloor(UUID id, int floor) {
        ensure(id);
        int clampedFloor = Mth.clamp(floor, 1, MAX_FLOOR);
        FLOOR.put(id, clampedFloor);
        MAX_FLOOR_REACHED.merge(id, clampedFloor, Math::max);
        save(id);
    }
    public static int getMaxFloorReached(UUID id) { ensure(id); return MAX_FLOOR_REACHED.get(id); }
    /**
     * Unlike setFloor, this can lower the recorded maximum.
     */
    public static void setMaxFloorReached(UUID id, int floor) {
        ensure(id);
        MAX_FLOOR_REACHED.put(id, Mth.clamp(floor, 1, MAX_FLOOR));
        save(id);
    }
    public static GrandiaClass getGrandiaClass(UUID id) { ensure(id); return CLASS.get(id); }
    /**
     * Choosing a class clears any subclass and its pending or chosen flags, and marks the class as
     * selected. Unlocks are not checked here.
     */
    public static void setGrandiaClass(UUID id, GrandiaClass grandiaClass) {
        ensure(id);
        CLASS.put(id, grandiaClass);
        SUBCLASS.put(id, GrandiaSubclass.NONE);
        PENDING_SUBCLASS_CHOICE.put(id, false);
        SUBCLASS_CHOSEN_THIS_RUN.put(id, false);
        CLASS_SELECTED.put(id, true);
        save(id);
    }

    public static GrandiaSubclass getSubclass(UUID id) { ensure(id); return SUBCLASS.getOrDefault(id, GrandiaSubclass.NONE); }

    /**
     * A subclass name, when one is set, takes priority over the class name, and both are
     * translation keys.
     */
    public static Component getDisplayClassOrSubclassName(UUID id) {
        ensure(id);
        GrandiaSubclass subclass = getSubclass(id);
        if (subclass != GrandiaSubclass.NONE) {
            return Component.translatable("subclass.grandia_dungeons." + subclass.id() + ".name");
        }
        return Component.translatable("class.grandia_dungeons." + getGrandiaClass(id).id());
    }

    /**
     * Produces a chat prefix such as "[<name> Lv.5] " with a trailing space, for the caller to
     * append a message.
     */
    public static MutableComponent getPlayerRunPrefix(UUID id) {
        ensure(id);
        return Component.literal("[")
                .append(getDisplayClassOrSubclassName(id))
                .append(Component.literal(" Lv." + getLevel(id) + "] "));
    }
    /**
     * A null chest id reads as not opened.
     */
    public static boolean hasOpenedDungeonChest(UUID id, String chestId) {
        ensure(id);
        return chestId != null && OPENED_DUNGEON_CHESTS.get(id).contains(chestId);
    }
    /**
     * Null or blank ids are ignored. An id already in the set is still saved again.
     */
    public static void markDungeonChestOpened(UUID id, String chestId) {
        ensure(id);
        if (chestId == null || chestId.isBlank()) return;
        OPENED_DUNGEON_CHESTS.get(id).add(chestId);
        save(id);
    }

    /**
     * Writes values received in a sync payload straight into the maps with the same clamps as
     * load, without saving. The id is added to LOADED so a later ensure does not run load over
     * these values. SUBCLASS_CHOSEN_THIS_RUN is not in the payload, so it is derived from whether
     * a subclass is set.
     */
    public static void applyClientSync(
            UUID id,
            int level,
            int exp,
            int skillPoints,
            int hunger,
            int coins,
            int silverKeys,
            int goldenKeys,
            int platinumKeys,
            int floor,
            String classId,
            String subclassId,
            boolean classSelected,
            boolean pendingSubclassChoice,
            int backpackLevel,
            String skillLevels
    ) {
        LEVEL.put(id, Mth.clamp(level, 1, MAX_LEVEL));
        EXP.put(id, Math.max(0, exp));
        SKILL_POINTS.put(id, Math.max(0, skillPoints));
        HUNGER.put(id, Mth.clamp(hunger, 0, 100));
        CURSED_COINS.put(id, Math.max(0, coins));
        SILVER_KEYS.put(id, Math.max(0, silverKeys));
        GOLDEN_KEYS.put(id, Math.max(0, goldenKeys));
        PLATINUM_KEYS.put(id, Math.max(0, platinumKeys));
        FLOOR.put(id, Mth.clamp(floor, 1, MAX_FLOOR));
        try {
            CLASS.put(id, GrandiaClass.byId(classId));
        } catch (IllegalArgumentException ignored) {
            CLASS.put(id, GrandiaClass.WARRIOR);
        }
        try {
            GrandiaSubclass subclass = GrandiaSubclass.byId(subclassId);
            SUBCLASS.put(id, subclass.isFor(CLASS.get(id)) ? subclass : GrandiaSubclass.NONE);
        } catch (IllegalArgumentException ignored) {
            SUBCLASS.put(id, GrandiaSubclass.NONE);
        }
        CLASS_SELECTED.put(id, classSelected);
        PENDING_SUBCLASS_CHOICE.put(id, pendingSubclassChoice);
        SUBCLASS_CHOSEN_THIS_RUN.put(id, SUBCLASS.getOrDefault(id, GrandiaSubclass.NONE) != GrandiaSubclass.NONE);
        BACKPACK_LEVEL.put(id, Mth.clamp(backpackLevel, 0, 5));
        applyClientSkillSync(id, skillLevels);
        LOADED.add(id);
    }

    // Encodes skill levels as "skillId:level" pairs separated by commas
    public static String serializeSkillLevels(UUID id) {
        // Only levels above 0 after clamping are written, and an empty or missing map gives "".
        // Levels 3 and 1 for two skills give "id:3,id:1".
        ensure(id);
        EnumMap<GrandiaSkill, Integer> skills = SKILLS.get(id);
        if (skills == null || skills.isEmpty()) return "";
        StringJoiner joiner = new StringJoiner(",");
        for (var entry : skills.entrySet()) {
            int level = Mth.clamp(entry.getValue(), 0, entry.getKey().maxLevel());
            if (level > 0) joiner.add(entry.getKey().id() + ":" + level);
        }
        return joiner.toString();
    }

    /**
     * Replaces the map contents: it clears first, then skips blank tokens, tokens without a colon,
     * unknown skill ids and bad numbers. The RuntimeException catch covers both a failed byId
     * lookup and NumberFormatException.
     */
    public static void applyClientSkillSync(UUID id, String encoded) {
        EnumMap<GrandiaSkill, Integer> skills = SKILLS.computeIfAbsent(id, ignored -> new EnumMap<>(GrandiaSkill.class));
        skills.clear();
        if (encoded == null || encoded.isBlank()) return;
        for (String token : encoded.split(",")) {
            if (token == null || token.isBlank()) continue;
            String[] parts = token.split(":", 2);
            if (parts.length != 2) continue;
            try {
                GrandiaSkill skill = GrandiaSkill.byId(parts[0]);
                int level = Mth.clamp(Integer.parseInt(parts[1]), 0, skill.maxLevel());
                if (level > 0) skills.put(skill, level);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Three conditions: the floor-10 boss is dead, no subclass is set, and none was chosen earlier
     * this run. The last one keeps a cleared subclass from being re-picked unless clearSubclass
     * also reset the flag.
     */
    public static boolean canChooseSubclass(UUID id) {
        ensure(id);
        return isBossKilled(id, 10)
                && getSubclass(id) == GrandiaSubclass.NONE
                && !SUBCLASS_CHOSEN_THIS_RUN.getOrDefault(id, false);
    }

    /**
     * Rejects NONE, subclasses of another class, and any case where canChooseSubclass is false.
     * Success clears the pending prompt and marks the choice as used for this run.
     */
    public static boolean setSubclass(UUID id, GrandiaSubclass subclass) {
        ensure(id);
        if (subclass == null || subclass == GrandiaSubclass.NONE) return false;
        if (!subclass.isFor(getGrandiaClass(id))) return false;
        if (!canChooseSubclass(id)) return false;
        SUBCLASS.put(id, subclass);
        PENDING_SUBCLASS_CHOICE.put(id, false);
        SUBCLASS_CHOSEN_THIS_RUN.put(id, true);
        save(id);
        return true;
    }

    /**
     * Same as setSubclass but without the canChooseSubclass check, so it works before the floor-10
     * boss and when a subclass is already set.
     */
    public static boolean forceSetSubclass(UUID id, GrandiaSubclass subclass) {
        ensure(id);
        if (subclass == null || subclass == GrandiaSubclass.NONE) return false;
        if (!subclass.isFor(getGrandiaClass(id))) return false;
        SUBCLASS.put(id, subclass);
        PENDING_SUBCLASS_CHOICE.put(id, false);
        SUBCLASS_CHOSEN_THIS_RUN.put(id, true);
        save(id);
        return true;
    }

    /**
     * Also resets the chosen-this-run flag, which lets canChooseSubclass allow a new pick again.
     */
    public static void clearSubclass(UUID id) {
        ensure(id);
        SUBCLASS.put(id, GrandiaSubclass.NONE);
        PENDING_SUBCLASS_CHOICE.put(id, false);
        SUBCLASS_CHOSEN_THIS_RUN.put(id, false);
        save(id);
    }

    /**
     * The stored flag is ANDed with canChooseSubclass. It reads false as soon as the conditions
     * stop holding, even if the flag is still stored as true.
     */
    public static boolean hasPendingSubclassChoice(UUID id) {
        ensure(id);
        return PENDING_SUBCLASS_CHOICE.getOrDefault(id, false) && canChooseSubclass(id);
    }

    /**
     * Requesting a prompt while canChooseSubclass is false stores false.
     */
    public static void setPendingSubclassChoice(UUID id, boolean pending) {
        ensure(id);
        PENDING_SUBCLASS_CHOICE.put(id, pending && canChooseSubclass(id));
        save(id);
    }

    public static void openSubclassChoice(UUID id) {
        setPendingSubclassChoice(id, true);
    }

    // Talent tiers open up as the bosses of floors 5, 10 and 20 are defeated
    public static int unlockedTalentTier(UUID id) {
        ensure(id);
        if (isBossKilled(id, 20)) return 4;
        // Holding a subclass is enough for tier 3 even without the floor-10 kill, such as after
        // forceSetSubclass.
        if (getSubclass(id) != GrandiaSubclass.NONE || isBossKilled(id, 10)) return 3;
        if (isBossKilled(id, 5)) return 2;
        return 1;
    }

    public static boolean isClassSelected(UUID id) { ensure(id); return CLASS_SELECTED.get(id); }
    public static void setClassSelected(UUID id, boolean selected) {
        ensure(id);
        CLASS_SELECTED.put(id, selected);
        save(id);
    }

    /**
     * getOrDefault with 0 plus the forced warrior bit means the warrior class always reads as
     * unlocked.
     */
    public static int getUnlockedClassMask(UUID id) {
        ensure(id);
        return UNLOCKED_CLASS_MASK.getOrDefault(id, 0) | (1 << GrandiaClass.WARRIOR.ordinal());
    }

    public static boolean isClassUnlocked(UUID id, GrandiaClass grandiaClass) {
        ensure(id);
        return (getUnlockedClassMask(id) & (1 << grandiaClass.ordinal())) != 0;
    }

    /**
     * Returns false without saving when the bit is already set, so callers can use the result to
     * announce an unlock only once.
     */
    public static boolean unlockClass(UUID id, GrandiaClass grandiaClass) {
        ensure(id);
        int bit = 1 << grandiaClass.ordinal();
        int oldMask = getUnlockedClassMask(id);
        if ((oldMask & bit) != 0) return false;
        UNLOCKED_CLASS_MASK.put(id, oldMask | bit);
        save(id);
        return true;
    }

    public static int getClassUnlockProgress(UUID id, String key) {
        ensure(id);
        return CLASS_UNLOCK_PROGRESS.get(id).getOrDefault(key, 0);
    }

    /**
     * Negative amounts count as 0. Returns the new total after merging.
     */
    public static int addClassUnlockProgress(UUID id, String key, int amount) {
        ensure(id);
        int value = CLASS_UNLOCK_PROGRESS.get(id).merge(key, Math.max(0, amount), Integer::sum);
        save(id);
        return value;
    }

    public static void setClassUnlockProgress(UUID id, String key, int value) {
        ensure(id);
        CLASS_UNLOCK_PROGRESS.get(id).put(key, Math.max(0, value));
        save(id);
    }

    public static boolean isBossKilled(UUID id, int floor) {
        ensure(id);
        return BOSS_KILLED_FLOORS.get(id).getOrDefault(Mth.clamp(floor, 1, MAX_FLOOR), 0) > 0;
    }

    /**
     * Floors are clamped, so a kill on floor 45 is recorded as floor 30. Passing false removes the
     * entry.
     */
    public static void setBossKilled(UUID id, int floor, boolean killed) {
        ensure(id);
        int clamped = Mth.clamp(floor, 1, MAX_FLOOR);
        if (killed) BOSS_KILLED_FLOORS.get(id).put(clamped, 1);
        else BOSS_KILLED_FLOORS.get(id).remove(clamped);
        save(id);
    }

    public static int getSkillLevel(UUID id, GrandiaSkill skill) {
        ensure(id);
        // A temporary empty map is used when the player has none, so a missing skill reads as 0
        // without creating an entry.
        return SKILLS.getOrDefault(id, new EnumMap<>(GrandiaSkill.class)).getOrDefault(skill, 0);
    }

    /**
     * Level 0 or below removes the entry, keeping the rule that only positive levels are stored.
     * No skill-point change is made here.
     */
    public static void setSkillLevel(UUID id, GrandiaSkill skill, int level) {
        ensure(id);
        EnumMap<GrandiaSkill, Integer> skills = SKILLS.computeIfAbsent(id, ignored -> new EnumMap<>(GrandiaSkill.class));
        int clamped = Mth.clamp(level, 0, skill.maxLevel());
        if (clamped <= 0) skills.remove(skill);
        else skills.put(skill, clamped);
        save(id);
    }

    public static boolean isSkillForCurrentClass(UUID id, GrandiaSkill skill) {
        ensure(id);
        return getGrandiaClass(id) == skill.grandiaClass();
    }

    /**
     * All four must hold: a class is selected, the skill belongs to that class, the points cover
     * upgradeCost at the current level, and the skill is below its max.
     */
    public static boolean canUpgradeSkill(UUID id, GrandiaSkill skill) {
        ensure(id);
        return isClassSelected(id)
                && isSkillForCurrentClass(id, skill)
                && getSkillPoints(id) >= skill.upgradeCost(getSkillLevel(id, skill))
                && getSkillLevel(id, skill) < skill.maxLevel();
    }

    /**
     * The cost is taken for the level before the upgrade, matching the check in canUpgradeSkill.
     * Points are floored at 0 when subtracting.
     */
    public static boolean upgradeSkill(UUID id, GrandiaSkill skill) {
        ensure(id);
        if (!canUpgradeSkill(id, skill)) return false;
        EnumMap<GrandiaSkill, Integer> skills = SKILLS.computeIfAbsent(id, ignored -> new EnumMap<>(GrandiaSkill.class));
        int currentLevel = getSkillLevel(id, skill);
        skills.put(skill, currentLevel + 1);
        SKILL_POINTS.put(id, Math.max(0, SKILL_POINTS.get(id) - skill.upgradeCost(currentLevel)));
        save(id);
        return true;
    }

    /**
     * Adds up skill levels, not their upgrade costs, for the given class's skills.
     */
    public static int getSpentSkillPoints(UUID id, GrandiaClass grandiaClass) {
        ensure(id);
        int spent = 0;
        EnumMap<GrandiaSkill, Integer> skills = SKILLS.get(id);
        if (skills == null) return 0;
        for (GrandiaSkill skill : GrandiaSkill.forClass(grandiaClass)) {
            spent += skills.getOrDefault(skill, 0);
        }
        return spent;
    }

    // Skills of other classes do not count
    private static int activeSkill(UUID id, GrandiaSkill skill) {
        ensure(id);
        if (getGrandiaClass(id) != skill.grandiaClass()) return 0;
        return getSkillLevel(id, skill);
    }
    public static int getBackpackLevel(UUID id) { ensure(id); return BACKPACK_LEVEL.get(id); }
    /**
     * Clamped to 0..5, which is also the range used by load and applyClientSync.
     */
    public static void setBackpackLevel(UUID id, int level) {
        ensure(id);
        BACKPACK_LEVEL.put(id, Mth.clamp(level, 0, 5));
        save(id);
    }
    public static void addBackpackLevel(UUID id, int amount) { setBackpackLevel(id, getBackpackLevel(id) + amount); }
    public static int getHunger(UUID id) { ensure(id); return HUNGER.get(id); }
    public static void setHunger(UUID id, int hunger) {
        ensure(id);
        HUNGER.put(id, Mth.clamp(hunger, 0, 100));
        save(id);
    }
    public static void addHunger(UUID id, int amount) { setHunger(id, getHunger(id) + amount); }
    /**
     * Non-positive drains are ignored. The result is floored at 0 by setHunger's clamp.
     */
    public static void drainHunger(UUID id, int amount) {
        if (amount <= 0) return;
        setHunger(id, getHunger(id) - amount);
    }

    /**
     * Base plus run bonus plus class-matching skills. A warrior with base 10, run bonus 3,
     * WARRIOR_STRENGTH 2 and WARRIOR_MELEE_DAMAGE 5 gets 10 + 3 + 2 + 1 = 16, and the paladin term
     * adds 0.
     */
    public static int getStrength(UUID id) {
        ensure(id);
        return BASE_STRENGTH.get(id)
                + RUN_STRENGTH_BONUS.get(id)
                + activeSkill(id, GrandiaSkill.WARRIOR_STRENGTH)
                + activeSkill(id, GrandiaSkill.WARRIOR_MELEE_DAMAGE) / 3
                + activeSkill(id, GrandiaSkill.PALADIN_HOLY_DAMAGE) / 4;
    }

    /**
     * Sets the base and clears the run bonus, so the stored strength starts over from this value.
     */
    public static void setStrength(UUID id, int value) {
        ensure(id);
        BASE_STRENGTH.put(id, Math.max(0, value));
        RUN_STRENGTH_BONUS.put(id, 0);
        save(id);
    }

    public static int getBaseStrength(UUID id) {
        ensure(id);
        return BASE_STRENGTH.get(id);
    }

    public static int getRunStrengthBonus(UUID id) {
        ensure(id);
        return RUN_STRENGTH_BONUS.get(id);
    }

    /**
     * Clamped to 0..20 when set directly.
     */
    public static void setRunStrengthBonus(UUID id, int value) {
        ensure(id);
        RUN_STRENGTH_BONUS.put(id, Mth.clamp(value, 0, 20));
        save(id);
    }

    /**
     * Grows the run bonus toward maxStrength, measured against the combined strength. With a
     * current value of 18, max 20 and amount 5, only 2 is added. Returns false for non-positive
     * amounts or when already at the cap.
     */
    public static boolean addRunStrength(ServerPlayer player, int amount, int maxStrength) {
        UUID id = player.getUUID();
        ensure(id);
        int current = getStrength(id);
        if (amount <= 0 || current >= maxStrength) return false;
        int add = Math.min(amount, maxStrength - current);
        RUN_STRENGTH_BONUS.put(id, RUN_STRENGTH_BONUS.get(id) + add);
        save(id);
        return true;
    }

    public static int getStrengthPotionBudget(UUID id, int block) {
        ensure(id);
        return FLOOR_BLOCK_STRENGTH_POTION_BUDGET.get(id).getOrDefault(block, 0);
    }

    /**
     * Fixes a per-block budget once. A stored 1 or 2 is returned unchanged, otherwise the proposed
     * budget is clamped to 1..2 and stored. Asking with 5 on an empty block stores and returns 2.
     */
    public static int ensureStrengthPotionBudget(UUID id, int block, int budget) {
        ensure(id);
        Map<Integer, Integer> budgets = FLOOR_BLOCK_STRENGTH_POTION_BUDGET.get(id);
        int existing = budgets.getOrDefault(block, -1);
        if (existing >= 1 && existing <= 2) return existing;
        int normalized = Mth.clamp(budget, 1, 2);
        budgets.put(block, normalized);
        save(id);
        return normalized;
    }

    public static int getStrengthPotionsAwarded(UUID id, int block) {
        ensure(id);
        return FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.get(id).getOrDefault(block, 0);
    }

    /**
     * Counts are accumulated per block. Negative amounts are treated as 0 but still trigger a
     * save.
     */
    public static void addStrengthPotionAwarded(UUID id, int block, int amount) {
        ensure(id);
        FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.get(id).merge(block, Math.max(0, amount), Integer::sum);
        save(id);
    }

    public static int getStrengthPotionsAwardedForFloor(UUID id, int floor) {
        ensure(id);
        return FLOOR_STRENGTH_POTIONS_AWARDED.get(id).getOrDefault(Mth.clamp(floor, 1, MAX_FLOOR), 0);
    }

    /**
     * Same counting as the per-block version, keyed by clamped floor instead.
     */
    public static void addStrengthPotionAwardedForFloor(UUID id, int floor, int amount) {
        ensure(id);
        FLOOR_STRENGTH_POTIONS_AWARDED.get(id).merge(Mth.clamp(floor, 1, MAX_FLOOR), Math.max(0, amount), Integer::sum);
        save(id);
    }

    /**
     * Like the strength budget but with range 4..7. A stored 4..7 wins, and a proposed 10 becomes
     * 7.
     */
    public static int ensureUpgradeScrollBudget(UUID id, int block, int budget) {
        ensure(id);
        Map<Integer, Integer> budgets = FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.get(id);
        int existing = budgets.getOrDefault(block, -1);
        if (existing >= 4 && existing <= 7) return existing;
        int normalized = Mth.clamp(budget, 4, 7);
        budgets.put(block, normalized);
        save(id);
        return normalized;
    }

    public static int getUpgradeScrollsAwarded(UUID id, int block) {
        ensure(id);
        return FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.get(id).getOrDefault(block, 0);
    }

    public static void addUpgradeScrollAwarded(UUID id, int block, int amount) {
        ensure(id);
        FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.get(id).merge(block, Math.max(0, amount), Integer::sum);
        save(id);
    }

    public static int getUpgradeItemsAwardedForFloor(UUID id, int floor) {
        ensure(id);
        return FLOOR_UPGRADE_ITEMS_AWARDED.get(id).getOrDefault(Mth.clamp(floor, 1, MAX_FLOOR), 0);
    }

    public static void addUpgradeItemAwardedForFloor(UUID id, int floor, int amount) {
        ensure(id);
        FLOOR_UPGRADE_ITEMS_AWARDED.get(id).merge(Mth.clamp(floor, 1, MAX_FLOOR), Math.max(0, amount), Integer::sum);
        save(id);
    }

    /**
     * Clears every per-block and per-floor counter plus the boss-kill record. It does not save
     * itself; callers such as resetRunStateForNewRun save afterwards.
     */
    public static void resetFloorBlockBudgets(UUID id) {
        ensure(id);
        FLOOR_BLOCK_STRENGTH_POTION_BUDGET.get(id).clear();
        FLOOR_BLOCK_STRENGTH_POTIONS_AWARDED.get(id).clear();
        FLOOR_STRENGTH_POTIONS_AWARDED.get(id).clear();
        FLOOR_BLOCK_UPGRADE_SCROLL_BUDGET.get(id).clear();
        FLOOR_BLOCK_UPGRADE_SCROLLS_AWARDED.get(id).clear();
        FLOOR_UPGRADE_ITEMS_AWARDED.get(id).clear();
        FLOOR_BLOCK_FOOD_AWARDED.get(id).clear();
        FLOOR_BLOCK_IDENTIFY_AWARDED.get(id).clear();
        FLOOR_BLOCK_REMOVE_CURSE_AWARDED.get(id).clear();
        BOSS_KILLED_FLOORS.get(id).clear();
    }

    public static int getBlockResourceAwarded(UUID id, String type, int block) {
        ensure(id);
        return resourceMap(id, type).getOrDefault(block, 0);
    }

    public static void addBlockResourceAwarded(UUID id, String type, int block, int amount) {
        ensure(id);
        resourceMap(id, type).merge(block, Math.max(0, amount), Integer::sum);
        save(id);
    }

    /**
     * Chooses the counter map by type. "food", "identify" and "remove_curse" have their own maps,
     * and null or unknown types fall back to the food map.
     */
    private static Map<Integer, Integer> resourceMap(UUID id, String type) {
        return switch (type == null ? "" : type) {
            case "food" -> FLOOR_BLOCK_FOOD_AWARDED.get(id);
            case "identify" -> FLOOR_BLOCK_IDENTIFY_AWARDED.get(id);
            case "remove_curse" -> FLOOR_BLOCK_REMOVE_CURSE_AWARDED.get(id);
            default -> FLOOR_BLOCK_FOOD_AWARDED.get(id);
        };
    }

    public static boolean isConsumableTypeIdentified(UUID id, String group, String type) {
        return isItemTypeKnown(id, group, type);
    }

    public static void discoverConsumableType(UUID id, String group, String type) {
        discoverItemType(id, group, type);
    }

    /**
     * The type is normalised first, so "strength_potion" and "potion_of_strength" count as the
     * same item. Null or blank types read as unknown.
     */
    public static boolean isItemTypeKnown(UUID id, String group, String type) {
        ensure(id);
        if (type == null || type.isBlank()) return false;
        return knownSet(id, group).contains(normalizeItemType(type));
    }

    /**
     * Saves only when the type was newly added.
     */
    public static void discoverItemType(UUID id, String group, String type) {
        ensure(id);
        if (type == null || type.isBlank()) return;
        if (knownSet(id, group).add(normalizeItemType(type))) save(id);
    }

    /**
     * Returns an immutable copy, so callers cannot change the stored set through it.
     */
    public static Set<String> identifiedConsumableTypes(UUID id, String group) {
        ensure(id);
        return Set.copyOf(knownSet(id, group));
    }

    public static Set<String> knownTypes(UUID id, String group) {
        ensure(id);
        return Set.copyOf(knownSet(id, group));
    }

    /**
     * Immutable copy of the mapping for the group. Wand and artifact groups fall back to the
     * scroll mapping.
     */
    public static Map<String, String> itemMappings(UUID id, String group) {
        ensure(id);
        return Map.copyOf(mappingFor(id, group));
    }

    // Rings and wands are shown under their own type; potions and scrolls use the per-run shuffled appearance
    public static String appearanceFor(UUID id, String group, String type) {
        ensure(id);
        if (type == null || type.isBlank()) return "";
        // Ring and wand types are returned as their normalised type name without consulting any
        // mapping.
        if ("ring".equals(group) || "wand".equals(group)) return normalizeItemType(type);
        Map<String, String> map = mappingFor(id, group);
        String normalized = normalizeItemType(type);
        String existing = map.get(normalized);
        if (existing != null && !existing.isBlank()) return existing;
        // A missing entry triggers a completeness check and possible reshuffle. If the type is
        // still unmapped, such as a type outside the registered lists, a stable appearance is
        // picked by hash.
        ensureRunItemMappings(id);
        return map.getOrDefault(normalized, fallbackAppearance(group, normalized));
    }

    public static void resetConsumableDiscoveries(UUID id) {
        resetRunItemIdentificationState(id);
    }

    /**
     * Forgets all identified types and draws new appearance mappings, then saves so the new
     * mapping reaches disk and NBT.
     */
    public static void resetRunItemIdentificationState(UUID id) {
        ensure(id);
        IDENTIFIED_SCROLL_TYPES.get(id).clear();
        IDENTIFIED_POTION_TYPES.get(id).clear();
        IDENTIFIED_RING_TYPES.get(id).clear();
        IDENTIFIED_WAND_TYPES.get(id).clear();
        IDENTIFIED_ARTIFACT_TYPES.get(id).clear();
        rerollRunItemMappings(id);
        save(id);
    }

    // Rerolls the mappings when they are incomplete or reference unknown appearances
    public static void ensureRunItemMappings(UUID id) {
        // Rerolls when either the potion or the scroll map lacks a registered type or holds a
        // value missing from its pool. Saving happens only for ids already in LOADED.
        ensureKnownContainers(id);
        if (!hasCompleteMapping(POTION_TYPE_TO_APPEARANCE.get(id), GrandiaItems.POTION_TYPES)
                || !hasOnlyAppearances(POTION_TYPE_TO_APPEARANCE.get(id), POTION_APPEARANCES)
                || !hasCompleteMapping(SCROLL_TYPE_TO_APPEARANCE.get(id), GrandiaItems.SCROLL_TYPES)
                || !hasOnlyAppearances(SCROLL_TYPE_TO_APPEARANCE.get(id), SCROLL_APPEARANCES)) {
            rerollRunItemMappings(id);
            if (LOADED.contains(id)) save(id);
        }
    }

    /**
     * Replaces the maps instead of clearing them, so earlier copies from itemMappings keep their
     * old contents. The ring mapping becomes empty, and the debug log lists each hidden type with
     * its appearance.
     */
    private static void rerollRunItemMappings(UUID id) {
        ensureKnownContainers(id);
        POTION_TYPE_TO_APPEARANCE.put(id, shuffledMapping(GrandiaItems.POTION_TYPES, POTION_APPEARANCES));
        SCROLL_TYPE_TO_APPEARANCE.put(id, shuffledMapping(GrandiaItems.SCROLL_TYPES, SCROLL_APPEARANCES));
        RING_TYPE_TO_APPEARANCE.put(id, new ConcurrentHashMap<>());
        GrandiaDungeons.LOGGER.debug("[Grandia] New run item mappings generated");
        POTION_TYPE_TO_APPEARANCE.get(id).forEach((type, appearance) -> GrandiaDungeons.LOGGER.debug("[Grandia] Potion mapping: appearance={}, hiddenType={}", appearance, type));
        SCROLL_TYPE_TO_APPEARANCE.get(id).forEach((type, appearance) -> GrandiaDungeons.LOGGER.debug("[Grandia] Scroll mapping: appearance={}, hiddenType={}", appearance, type));
    }

    /**
     * Creates any missing identification sets and mapping maps without touching existing ones, so
     * later get calls are non-null.
     */
    private static void ensureKnownContainers(UUID id) {
        IDENTIFIED_SCROLL_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_POTION_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_RING_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_WAND_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        IDENTIFIED_ARTIFACT_TYPES.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet());
        POTION_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        SCROLL_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
        RING_TYPE_TO_APPEARANCE.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>());
    }

    /**
     * Null or unknown groups fall back to the scroll set.
     */
    private static Set<String> knownSet(UUID id, String group) {
        return switch (group == null ? "" : group) {
            case "potion" -> IDENTIFIED_POTION_TYPES.get(id);
            case "ring" -> IDENTIFIED_RING_TYPES.get(id);
            case "wand" -> IDENTIFIED_WAND_TYPES.get(id);
            case "artifact" -> IDENTIFIED_ARTIFACT_TYPES.get(id);
            default -> IDENTIFIED_SCROLL_TYPES.get(id);
        };
    }

    private static Map<String, String> mappingFor(UUID id, String group) {
        return switch (group == null ? "" : group) {
            case "potion" -> POTION_TYPE_TO_APPEARANCE.get(id);
            case "ring" -> RING_TYPE_TO_APPEARANCE.get(id);
            default -> SCROLL_TYPE_TO_APPEARANCE.get(id);
        };
    }

    /**
     * Needs at least as many entries as types, and each type present with a non-blank appearance.
     * Extra entries are allowed.
     */
    private static boolean hasCompleteMapping(Map<String, String> map, List<String> types) {
        if (map == null || map.size() < types.size()) return false;
        for (String type : types) {
            if (!map.containsKey(type) || map.get(type).isBlank()) return false;
        }
        return true;
    }

    /**
     * An empty map passes. Each value must be one of the pool's names.
     */
    private static boolean hasOnlyAppearances(Map<String, String> map, List<String> appearances) {
        if (map == null) return false;
        for (String appearance : map.values()) {
            if (!appearances.contains(appearance)) return false;
        }
        return true;
    }

    /**
     * Shuffles a copy of the pool and assigns in order. With more types than appearances, the
     * index wraps through modulo, so appearances repeat. With fewer, some appearances go unused.
     */
    private static Map<String, String> shuffledMapping(List<String> types, List<String> appearances) {
        List<String> shuffled = new ArrayList<>(appearances);
        Collections.shuffle(shuffled);
        Map<String, String> result = new ConcurrentHashMap<>();
        for (int i = 0; i < types.size(); i++) {
            result.put(types.get(i), shuffled.get(i % shuffled.size()));
        }
        return result;
    }

    /**
     * floorMod keeps the index non-negative even for negative hash codes, so the same type always
     * maps to the same pool entry.
     */
    private static String fallbackAppearance(String group, String type) {
        List<String> appearances = switch (group == null ? "" : group) {
            case "potion" -> POTION_APPEARANCES;
            case "ring" -> RING_APPEARANCES;
            default -> SCROLL_APPEARANCES;
        };
        return appearances.get(Math.floorMod(type.hashCode(), appearances.size()));
    }

    // "strength_potion" is an alias of "potion_of_strength"
    private static String normalizeItemType(String type) {
        if ("strength_potion".equals(type)) {
            return "potion_of_strength";
        }
        return type;
    }
    /**
     * Stored agility plus class-matching skills. An assassin with agility 10,
     * ASSASSIN_ATTACK_SPEED 2 and ASSASSIN_EVASION 3 gets 10 + 2 + 1 = 13.
     */
    public static int getAgility(UUID id) {
        ensure(id);
        return AGILITY.get(id)
                + activeSkill(id, GrandiaSkill.ASSASSIN_ATTACK_SPEED)
                + activeSkill(id, GrandiaSkill.ASSASSIN_EVASION) / 2
                + activeSkill(id, GrandiaSkill.HUNTER_ATTACK_SPEED) / 2;
    }
    public static void setAgility(UUID id, int value) { ensure(id); AGILITY.put(id, Math.max(0, value)); save(id); }

    /**
     * Stored defense plus skill bonuses, with integer division. A paladin with PALADIN_DEFENSE 2
     * and PALADIN_SHIELD 1 adds 5.
     */
    public static int getDefense(UUID id) {
        ensure(id);
        return DEFENSE.get(id)
                + activeSkill(id, GrandiaSkill.WARRIOR_DEFENSE)
                + activeSkill(id, GrandiaSkill.WARRIOR_BLOCK) / 2
                + activeSkill(id, GrandiaSkill.PALADIN_DEFENSE) * 2
                + activeSkill(id, GrandiaSkill.PALADIN_SHIELD)
                + activeSkill(id, GrandiaSkill.SUMMONER_SUMMON_DEFENSE) / 2;
    }
    public static void setDefense(UUID id, int value) { ensure(id); DEFENSE.put(id, Math.max(0, value)); save(id); }

    /**
     * Each skill term is halved with integer division, so level 1 in one of these skills adds
     * nothing.
     */
    public static int getLuck(UUID id) {
        ensure(id);
        return LUCK.get(id)
                + activeSkill(id, GrandiaSkill.ASSASSIN_WEAK_BONUS) / 2
                + activeSkill(id, GrandiaSkill.HUNTER_TRAPS) / 2
                + activeSkill(id, GrandiaSkill.NECROMANCER_CURSES) / 2
                + activeSkill(id, GrandiaSkill.SUMMONER_MINION_BUFFS) / 2;
    }
    public static void setLuck(UUID id, int value) { ensure(id); LUCK.put(id, Math.max(0, value)); save(id); }

    /**
     * Never below 1. Agility 10, level 4 and luck 0 with no skills give 20 + 2 + 0 = 22.
     */
    public static int getAccuracy(UUID id) {
        ensure(id);
        return Math.max(1, getAgility(id) * 2 + getLevel(id) / 2 + getLuck(id) / 3
                + activeSkill(id, GrandiaSkill.ASSASSIN_ACCURACY) * 4
                + activeSkill(id, GrandiaSkill.HUNTER_ACCURACY) * 4
                + activeSkill(id, GrandiaSkill.MAGE_STAFF_SPELLS));
    }
    /**
     * Clamped to 0..100. Luck 0, agility 10 and level 4 give 0 + 5 + 1 = 6.
     */
    public static int getCritChance(UUID id) {
        ensure(id);
        return Mth.clamp(getLuck(id) * 2 + getAgility(id) / 2 + getLevel(id) / 4
                        + activeSkill(id, GrandiaSkill.ASSASSIN_CRIT_CHANCE) * 3
                        + activeSkill(id, GrandiaSkill.HUNTER_CRIT_CHANCE) * 2
                        + activeSkill(id, GrandiaSkill.WARRIOR_MELEE_DAMAGE) / 2, 0, 100);
    }
    /**
     * Never below 50. Agility 10 and level 4 give 100 + 20 + 1 = 121 before skill terms.
     */
    public static int getAttackSpeed(UUID id) {
        ensure(id);
        return Math.max(50, 100 + getAgility(id) * 2 + getLevel(id) / 3
                + activeSkill(id, GrandiaSkill.ASSASSIN_ATTACK_SPEED) * 3
                + activeSkill(id, GrandiaSkill.HUNTER_ATTACK_SPEED) * 3
                + activeSkill(id, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 2);
    }
    public static int getMagicDefense(UUID id) {
        ensure(id);
        // The switch has no default, so a new GrandiaClass constant will not compile until it gets
        // a bonus here and in getMagicDamage.
        int classBonus = switch (getGrandiaClass(id)) {
            case MAGE -> 3;
            case SUMMONER -> 3;
            case NECROMANCER -> 4;
            case PALADIN -> 5;
            case WARRIOR -> 2;
            case ASSASSIN -> 1;
            case HUNTER -> 1;
        };
        // Half of the combined defense plus a third of the level plus the class bonus. A mage with
        // defense 0 at level 3 gets 0 + 1 + 3 = 4.
        return Math.max(0, getDefense(id) / 2 + getLevel(id) / 3 + classBonus
                + activeSkill(id, GrandiaSkill.MAGE_MAGIC_DEFENSE) * 3
                + activeSkill(id, GrandiaSkill.PALADIN_MAGIC_DEFENSE) * 3
                + activeSkill(id, GrandiaSkill.NECROMANCER_CURSES)
                + activeSkill(id, GrandiaSkill.SUMMONER_SUMMON_DEFENSE));
    }
    /**
     * Never below 1. Strength 10, level 2 and agility 10 give 10 + 1 + 3 = 14 before skill terms.
     */
    public static int getTotalDamage(UUID id) {
        ensure(id);
        return Math.max(1, getStrength(id) + getLevel(id) / 2 + getAgility(id) / 3
                + activeSkill(id, GrandiaSkill.WARRIOR_MELEE_DAMAGE) * 2
                + activeSkill(id, GrandiaSkill.ASSASSIN_WEAK_BONUS) * 2
                + activeSkill(id, GrandiaSkill.HUNTER_RANGED_DAMAGE) * 2
                + activeSkill(id, GrandiaSkill.PALADIN_HOLY_DAMAGE) * 2);
    }
    public static int getMagicDamage(UUID id) {
        ensure(id);
        // Base magic damage per class. A level-1 mage with luck 0 and no skills gets 0 + 0 + 10 =
        // 10.
        int classBonus = switch (getGrandiaClass(id)) {
            case MAGE -> 10;
            case SUMMONER -> 7;
            case NECROMANCER -> 8;
            case PALADIN -> 5;
            case WARRIOR -> 0;
            case ASSASSIN -> 2;
            case HUNTER -> 1;
        };
        return Math.max(0, getLevel(id) / 2 + getLuck(id) / 2 + classBonus
                + activeSkill(id, GrandiaSkill.MAGE_MAGIC_DAMAGE) * 2
                + activeSkill(id, GrandiaSkill.MAGE_STAFF_SPELLS) * 2
                + activeSkill(id, GrandiaSkill.MAGE_MANA)
                + activeSkill(id, GrandiaSkill.NECROMANCER_MAGIC_DAMAGE) * 2
                + activeSkill(id, GrandiaSkill.NECROMANCER_MINION_POWER)
                + activeSkill(id, GrandiaSkill.SUMMONER_SUMMON_POWER) * 2
                + activeSkill(id, GrandiaSkill.SUMMONER_MINION_BUFFS)
                + activeSkill(id, GrandiaSkill.PALADIN_HOLY_DAMAGE));
    }

    public static boolean isHudDebug(UUID id) { ensure(id); return HUD_DEBUG.get(id); }
    public static void setHudDebug(UUID id, boolean enabled) {
        ensure(id);
        HUD_DEBUG.put(id, enabled);
        save(id);
    }

    /**
     * Parses "block:value" pairs separated by commas into the target after clearing it. Blocks are
     * clamped to 1..99 and values to 0..99, and malformed pairs are skipped. The same format
     * stores floors and boss kills.
     */
    private static void loadFloorBlockMap(Properties props, String key, Map<Integer, Integer> target) {
        target.clear();
        String raw = props.getProperty(key, "");
        if (raw == null || raw.isBlank()) return;
        for (String token : raw.split(",")) {
            String[] parts = token.split(":");
            if (parts.length != 2) continue;
            try {
                int block = Mth.clamp(Integer.parseInt(parts[0].trim()), 1, 99);
                int value = Mth.clamp(Integer.parseInt(parts[1].trim()), 0, 99);
                target.put(block, value);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Writes entries sorted by key, so {3=1, 1=2} becomes "1:2,3:1". An empty or missing map
     * writes "", which clears the key on the next load.
     */
    private static void saveFloorBlockMap(Properties props, String key, Map<Integer, Integer> values) {
        if (values == null || values.isEmpty()) {
            props.setProperty(key, "");
            return;
        }
        StringBuilder builder = new StringBuilder();
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (!builder.isEmpty()) builder.append(',');
                    builder.append(entry.getKey()).append(':').append(entry.getValue());
                });
        props.setProperty(key, builder.toString());
    }

    /**
     * Keys are trimmed and values clamped to 0..999999. split(":") has no limit, so a key
     * containing a colon gives more than two parts and is skipped.
     */
    private static void loadStringIntMap(Properties props, String key, Map<String, Integer> target) {
        target.clear();
        String raw = props.getProperty(key, "");
        if (raw == null || raw.isBlank()) return;
        for (String token : raw.split(",")) {
            String[] parts = token.split(":");
            if (parts.length != 2 || parts[0].isBlank()) continue;
            try {
                target.put(parts[0].trim(), Mth.clamp(Integer.parseInt(parts[1].trim()), 0, 999_999));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Sorted "key:value" pairs, with negative values written as 0.
     */
    private static void saveStringIntMap(Properties props, String key, Map<String, Integer> values) {
        if (values == null || values.isEmpty()) {
            props.setProperty(key, "");
            return;
        }
        StringBuilder builder = new StringBuilder();
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (!builder.isEmpty()) builder.append(',');
                    builder.append(entry.getKey()).append(':').append(Math.max(0, entry.getValue()));
                });
        props.setProperty(key, builder.toString());
    }

    /**
     * Comma-separated values are trimmed, and blank ones are dropped.
     */
    private static void loadStringSet(Properties props, String key, Set<String> target) {
        target.clear();
        String raw = props.getProperty(key, "");
        if (raw == null || raw.isBlank()) return;
        for (String token : raw.split(",")) {
            String value = token.trim();
            if (!value.isBlank()) target.add(value);
        }
    }

    /**
     * Joins the sorted values with commas, so the same set always produces the same string.
     */
    private static void saveStringSet(Properties props, String key, Set<String> values) {
        if (values == null || values.isEmpty()) {
            props.setProperty(key, "");
            return;
        }
        props.setProperty(key, values.stream().sorted().reduce((a, b) -> a + "," + b).orElse(""));
    }

    /**
     * Splits each pair at the first colon only, so an appearance may contain colons. Pairs with a
     * blank side are skipped.
     */
    private static void loadStringStringMap(Properties props, String key, Map<String, String> target) {
        target.clear();
        String raw = props.getProperty(key, "");
        if (raw == null || raw.isBlank()) return;
        for (String token : raw.split(",")) {
            String[] parts = token.split(":", 2);
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) continue;
            target.put(parts[0].trim(), parts[1].trim());
        }
    }

    /**
     * Writes sorted "type:appearance" pairs in the format loadStringStringMap reads back.
     */
    private static void saveStringStringMap(Properties props, String key, Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            props.setProperty(key, "");
            return;
        }
        StringBuilder builder = new StringBuilder();
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (!builder.isEmpty()) builder.append(',');
                    builder.append(entry.getKey()).append(':').append(entry.getValue());
                });
        props.setProperty(key, builder.toString());
    }
}

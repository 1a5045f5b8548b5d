/*
 * Spawns dungeon mobs from configurable pools of registered entity types, scales and labels them,
 * and pays out coins, experience and items when they die. Spawning runs findPool, entriesForTier,
 * spawnFromEntries, resolveCandidates and then createCandidateMob, which stamps floor, tier and
 * level into each mob's persistent data and tags. dropGrandiaMobLoot later reads those stamps back
 * to choose the reward. Five JSON files in a config subdirectory are created with built-in
 * defaults when missing, and each is read lazily into a static cache on first use. reload() drops
 * those caches and the warn-once sets, so the next call re-reads every file; all of this state
 * lives in static fields with no locking.
 */
package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaExternalMobs {
    /**
     * Shared by every config read and write. Pretty printing keeps the generated files readable
     * for hand editing, and disabled HTML escaping writes characters such as < and ' literally
     * instead of as escape sequences.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * All five config files live in this subdirectory of the loader's config directory;
     * ensureConfigFiles creates it before any file is read.
     */
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path MOB_POOLS_FILE = CONFIG_DIR.resolve("mob_pools.json");
    private static final Path MIMIC_POOLS_FILE = CONFIG_DIR.resolve("mimic_pools.json");
    private static final Path MOB_NAMES_FILE = CONFIG_DIR.resolve("mob_names.json");
    private static final Path MOB_SCALING_FILE = CONFIG_DIR.resolve("mob_scaling.json");
    private static final Path MOB_REWARDS_FILE = CONFIG_DIR.resolve("mob_rewards.json");
    /**
     * Keys already passed to warnOnce; a key present here suppresses repeats of that warning until
     * reload clears the set.
     */
    private static final Set<String> WARNED_KEYS = new HashSet<>();
    /**
     * Holds id|language pairs already reported by warnOnceMissingName.
     */
    private static final Set<String> WARNED_MISSING_NAMES = new HashSet<>();

    /**
     * Lazily filled caches. Each stays null until its accessor first reads the file, and reload
     * sets it back to null.
     */
    private static MobPoolsConfig mobPoolsConfig;
    private static MimicPoolsConfig mimicPoolsConfig;
    private static MobNamesConfig mobNamesConfig;
    private static MobScalingConfig mobScalingConfig;
    private static MobRewardsConfig mobRewardsConfig;

    private GrandiaExternalMobs() {
    }

    /**
     * Nulls every cache instead of reading now, so each file is re-read lazily by the next
     * accessor call. It also tells the equipment, boss-floor, spawn-rule and display-name helpers
     * to reload, and it re-arms every warn-once message.
     */
    public static void reload() {
        mobPoolsConfig = null;
        mimicPoolsConfig = null;
        mobNamesConfig = null;
        mobScalingConfig = null;
        mobRewardsConfig = null;
        GrandiaEquipment.reload();
        GrandiaBossFloorRules.reload();
        GrandiaDungeonGenerator.reloadMobSpawnRules();
        GrandiaDisplayNames.reload();
        WARNED_KEYS.clear();
        WARNED_MISSING_NAMES.clear();
    }

    /**
     * Returns null, with no vanilla substitute, when the position is outside the dungeon, when no
     * pool covers the floor or when no entry yields a mob. The tier is resolved first:
     * reinforcement overrides it, unknown names become ordinary, and elite or miniboss are demoted
     * on the floors listed in isNoEliteFloor, while boss passes through unchanged.
     */
    public static Mob spawnFloorMob(ServerLevel level, BlockPos pos, int floor, Random random, String tier, boolean reinforcement) {
        if (!GrandiaDungeonGenerator.isInsideDungeon(pos)) {
            return null;
        }
        Pool pool = findPool(floor);
        if (pool == null) {
            warnOnce("pool_" + floor, "No Grandia external mob pool for floor {}. No vanilla fallback will be spawned.", floor);
            return null;
        }

        // Example: tier " Elite" on floor 2 normalizes to elite and is then demoted to ordinary
        // below. The same call with reinforcement true gives soft_reinforcement whatever tier
        // says.
        String resolvedTier = reinforcement ? "soft_reinforcement" : normalizeTier(tier);
        if (isNoEliteFloor(floor) && (Objects.equals(resolvedTier, "elite") || Objects.equals(resolvedTier, "miniboss"))) {
            resolvedTier = "ordinary";
        }
        // An empty tier list falls back to the ordinary list. For soft_reinforcement,
        // entriesForTier already falls back to ordinary on its own.
        List<Entry> entries = entriesForTier(pool, resolvedTier);
        if (entries.isEmpty() && !Objects.equals(resolvedTier, "ordinary")) {
            entries = entriesForTier(pool, "ordinary");
        }
        Mob mob = spawnFromEntries(level, pos, floor, random, entries, resolvedTier, reinforcement, null);
        if (mob == null) {
            // The key includes floor and tier, so each floor and tier pair logs once until reload.
            warnOnce("empty_" + floor + "_" + resolvedTier, "No valid external entities for Grandia floor {} tier {}. Install mob mods or fix config/grandia_dungeons/mob_pools.json. No vanilla fallback will be spawned.", floor, resolvedTier);
        }
        return mob;
    }

    /**
     * Only spawnFloorMob reads this, to turn elite and miniboss spawns into ordinary ones on these
     * floors.
     */
    private static boolean isNoEliteFloor(int floor) {
        return floor == 1 || floor == 2 || floor == 3 || floor == 6;
    }

    /**
     * Picks one boss by weight from the pool's boss list, whereas spawnBosses spawns one per
     * entry. Unlike spawnFloorMob, it makes no dungeon-bounds check on pos.
     */
    public static Mob spawnBoss(ServerLevel level, BlockPos pos, int floor, Random random) {
        Pool pool = findPool(floor);
        if (pool == null) {
            warnOnce("boss_pool_" + floor, "No Grandia boss pool for floor {}.", floor);
            return null;
        }
        Mob mob = spawnFromEntries(level, pos, floor, random, pool.boss, "boss", false, null);
        if (mob == null) {
            warnOnce("boss_empty_" + floor, "No valid external boss for Grandia floor {}. Check boss entries in config/grandia_dungeons/mob_pools.json. No vanilla boss fallback will be spawned.", floor);
        }
        return mob;
    }

    /**
     * Spawns every non-null boss entry, each at its own point around pos, and returns only the
     * mobs that were created, so the list can be shorter than the entry list or empty. Each entry
     * is passed alone to spawnFromEntries, so a namespace entry still picks one of its matching
     * types by weight. It shares warn keys with spawnBoss, so a single empty-boss warning per
     * floor covers both methods.
     */
    public static List<Mob> spawnBosses(ServerLevel level, BlockPos pos, int floor, Random random) {
        Pool pool = findPool(floor);
        if (pool == null) {
            warnOnce("boss_pool_" + floor, "No Grandia boss pool for floor {}.", floor);
            return List.of();
        }

        List<Entry> entries = safe(pool.boss);
        if (entries.isEmpty()) {
            warnOnce("boss_empty_" + floor, "No valid external boss for Grandia floor {}. Check boss entries in config/grandia_dungeons/mob_pools.json. No vanilla boss fallback will be spawned.", floor);
            return List.of();
        }

        List<Mob> spawned = new ArrayList<>();
        for (int index = 0; index < entries.size(); index++) {
            Entry entry = entries.get(index);
            if (entry == null) {
                continue;
            }
            Mob mob = spawnFromEntries(level, bossSpawnPos(pos, index, entries.size()), floor, random, List.of(entry), "boss", false, null);
            if (mob != null) {
                spawned.add(mob);
            }
        }
        if (spawned.isEmpty()) {
            warnOnce("boss_empty_" + floor, "No valid external boss for Grandia floor {}. Check boss entries in config/grandia_dungeons/mob_pools.json. No vanilla boss fallback will be spawned.", floor);
        }
        return spawned;
    }

    // Spreads multiple bosses evenly on a small circle around the center.
    private static BlockPos bossSpawnPos(BlockPos center, int index, int count) {
        // Example: with count 2 the radius is 3. Index 0 gives angle 0 and offset (3, 0, 0), and
        // index 1 gives angle pi and offset (-3, 0, 0). Four or more bosses use radius 4.
        if (count <= 1) {
            return center;
        }
        double angle = (Math.PI * 2.0 * index) / count;
        int radius = count <= 3 ? 3 : 4;
        int dx = Mth.floor(Math.cos(angle) * radius);
        int dz = Mth.floor(Math.sin(angle) * radius);
        return center.offset(dx, 0, dz);
    }

    /**
     * Chest types other than treasure, gold and platinum use the normal list. The mob appears one
     * block above the chest, and its floor is read from the chest position, so its level is that
     * floor plus one. A created mob carries a general mimic tag and a per-chest-type tag; if none
     * is created, a warning is logged once per chest type.
     */
    public static Mob spawnMimic(ServerLevel level, BlockPos pos, String chestType, Random random) {
        MimicPoolsConfig config = mimicConfig();
        List<Entry> entries = switch (chestType) {
            case "treasure" -> config.treasure;
            case "gold" -> config.gold;
            case "platinum" -> config.platinum;
            default -> config.normal;
        };
        Mob mob = spawnFromEntries(level, pos.above(), GrandiaDungeonGenerator.getFloorForPos(pos), random, entries, "mimic", false, null);
        if (mob != null) {
            mob.addTag("grandia_chest_mimic");
            mob.addTag("grandia_mimic_" + chestType);
            return mob;
        }
        warnOnce("mimic_" + chestType, "No valid mimic entity for chest type {}. Expected Mob Compack Jawbreaker or a configured replacement in config/grandia_dungeons/mimic_pools.json.", chestType);
        return null;
    }

    /**
     * Acts on any entity carrying the grandia_dungeon_mob flag or tag, which createCandidateMob
     * sets, and ignores all others. Floor and tier come from the stamps via rewardFloor and
     * rewardTier. Coins, experience, the floor-five boss items, equipment and a guaranteed
     * fallback item are then settled in that order. A dedicated Random seeded from the level's
     * generator drives every roll of one call.
     */
    public static void dropGrandiaMobLoot(ServerLevel level, BlockPos pos, Entity entity, ServerPlayer killer) {
        if (!entity.getPersistentData().getBoolean("grandia_dungeon_mob") && !entity.getTags().contains("grandia_dungeon_mob")) {
            return;
        }

        int floor = rewardFloor(entity, killer, pos);
        Random random = new Random(level.random.nextLong());
        String tier = rewardTier(entity);
        // When the killer's recorded floor and the reward floor are both 5, every tier except
        // soft_reinforcement is rewarded as boss from here on; the level stamped at spawn is still
        // used below.
        boolean floorFiveBossFallback = killer != null && floor == 5 && GrandiaPlayerData.getFloor(killer.getUUID()) == 5 && !Objects.equals(tier, "soft_reinforcement");
        if (floorFiveBossFallback && !Objects.equals(tier, "boss")) {
            tier = "boss";
            GrandiaDungeons.LOGGER.warn("[Grandia] Floor 5 boss fallback: reward tier forced to boss for entity {}", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        }
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        String killerName = killer == null ? "none" : killer.getGameProfile().getName();
        GrandiaDungeons.LOGGER.debug("[Grandia] Grandia reward triggered: entity={}, floor={}, tier={}, killer={}", entityId, floor, tier, killerName);
        // Prefers the level stamped at spawn; mobLevel recomputes it only for entities without
        // that stamp.
        int mobLevel = entity.getPersistentData().contains("grandia_mob_level")
                ? Math.max(1, entity.getPersistentData().getInt("grandia_mob_level"))
                : mobLevel(floor, tier);
        MobRewardsConfig rewards = rewardsConfig();
        // Unknown tiers take the ordinary coin settings. rewardsConfig makes sure all six standard
        // tier keys are present.
        RewardTier reward = rewards.coin_drop.getOrDefault(tier, rewards.coin_drop.get("ordinary"));
        boolean guaranteedTier = Objects.equals(tier, "boss")
                || Objects.equals(tier, "miniboss")
                || Objects.equals(tier, "elite");
        int coins = 0;

        // The chance grows per floor up to max_chance. Example with defaults: ordinary on floor 3
        // gives min(0.60, 0.35 + 3 * 0.006) = 0.368. For soft_reinforcement the result is then cut
        // to 65 percent.
        double chance = Math.min(reward.max_chance, reward.chance + floor * reward.chance_per_floor);
        if (Objects.equals(tier, "soft_reinforcement")) {
            chance *= 0.65;
        }
        // Example: ordinary on floor 3 at level 3 evaluates min 1 + 3 + 3 = 7 and max 3 + 9 + 6 =
        // 18, so the coins land in 7..18 inclusive. A max formula below min is raised to min.
        if (random.nextDouble() < chance) {
            int min = Math.max(0, evaluateFormula(reward.min_formula, floor, mobLevel));
            int max = Math.max(min, evaluateFormula(reward.max_formula, floor, mobLevel));
            coins = randomRange(random, min, max);
            // loot_multiplier applies only when it is positive and not 1.0. The Math.max keeps a
            // positive roll from being floored down to zero.
            if (!Objects.equals(tier, "soft_reinforcement") && reward.loot_multiplier > 0.0 && reward.loot_multiplier != 1.0) {
                coins = Math.max(coins > 0 ? 1 : 0, Mth.floor(coins * reward.loot_multiplier));
            }
            if (Objects.equals(tier, "soft_reinforcement")) {
                // Reinforcements keep 45 percent of the roll, and at least 1 when the roll was
                // positive. For example, 12 coins become floor(5.4) = 5.
                coins = Math.max(coins > 0 ? 1 : 0, Mth.floor(coins * 0.45));
            }
        }
        // Elite, miniboss and boss always pay something. A missed chance roll or a zero result
        // re-rolls the range with the minimum raised to 1.
        if (guaranteedTier && coins <= 0) {
            int min = Math.max(1, evaluateFormula(reward.min_formula, floor, mobLevel));
            int max = Math.max(min, evaluateFormula(reward.max_formula, floor, mobLevel));
            coins = Math.max(1, randomRange(random, min, max));
        }
        // The 25 percent bonus reaches only ordinary, elite and mimic tiers. In the running
        // example, 12 coins become floor(12 * 1.25) = 15, which the ordinary cap for floor 3 at
        // level 3 (8 + 12 + 6 = 26) leaves unchanged.
        if (coins > 0 && !Objects.equals(tier, "soft_reinforcement") && !Objects.equals(tier, "boss") && !Objects.equals(tier, "miniboss")) {
            coins = Math.max(1, Mth.floor(coins * 1.25));
        }
        coins = clampCoinReward(tier, floor, mobLevel, coins);
        // Experience comes from the tier's formula, falling back to the ordinary formula and then
        // to "0". With defaults, ordinary on floor 3 at level 3 gives 5 + 6 + 3 = 14. A
        // reinforcement's experience is halved and floored, so 7 becomes 3.
        int exp = Math.max(0, evaluateFormula(rewards.exp.getOrDefault(tier, rewards.exp.getOrDefault("ordinary", "0")), floor, mobLevel));
        if (Objects.equals(tier, "soft_reinforcement")) {
            exp = Mth.floor(exp * 0.5);
        }

        // Experience is granted only when there is a killer. Miniboss and boss coins go straight
        // into the killer's stored balance. Other coins, and all coins when no player made the
        // kill, drop as a cursed coin stack at pos.
        if (killer != null) {
            if (exp > 0) {
                GrandiaPlayerData.addExp(killer, exp);
            }
            if (coins > 0 && (Objects.equals(tier, "miniboss") || Objects.equals(tier, "boss"))) {
                GrandiaPlayerData.addCoins(killer.getUUID(), coins);
            } else if (coins > 0) {
                drop(level, pos, new ItemStack(GrandiaItems.CURSED_COIN.get(), coins));
            }
        } else if (coins > 0) {
            drop(level, pos, new ItemStack(GrandiaItems.CURSED_COIN.get(), coins));
        }

        // Short-circuit order matters here. The floor-five item bundle is rolled only for a
        // boss-tier kill with a killer, and the equipment roll is skipped for reinforcements and
        // for kills with no player.
        boolean floorFiveHardReward = killer != null && Objects.equals(tier, "boss") && floor == 5 && dropFloorFiveBossReward(level, pos, killer, random);
        boolean equipmentRoll = killer != null
                && !Objects.equals(tier, "soft_reinforcement")
                && GrandiaEquipment.maybeDropRunLoot(level, pos, killer, floor, tier, random);
        // fallbackUsed only feeds the boss debug line below.
        boolean fallbackUsed = floorFiveHardReward;
        // A guaranteed tier that got no equipment drop receives one item from
        // guaranteedRewardFallback, which also works when there is no killer.
        if (guaranteedTier && !equipmentRoll) {
            ItemStack fallback = guaranteedRewardFallback(killer, floor, tier, random);
            if (!fallback.isEmpty()) {
                drop(level, pos, fallback);
                fallbackUsed = true;
                if (Objects.equals(tier, "boss")) {
                    GrandiaDungeons.LOGGER.debug("[Grandia] Boss reward fallback used: floor={}", floor);
                }
            }
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Reward mob kill: floor={}, tier={}, level={}, coins={}, exp={}, equipmentRoll={}",
                floor, tier, mobLevel, coins, killer == null ? 0 : exp, equipmentRoll);
        if (Objects.equals(tier, "boss")) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Boss reward generated: floor={}, drops={}", floor, equipmentRoll || fallbackUsed || coins > 0);
        } else if (Objects.equals(tier, "miniboss") || Objects.equals(tier, "elite")) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Elite/miniboss reward generated: tier={}, drops={}", tier, equipmentRoll || fallbackUsed || coins > 0);
        }
    }

    // Caps the coin reward per tier; non-positive rewards become zero.
    private static int clampCoinReward(String tier, int floor, int mobLevel, int coins) {
        // Example: a floor 5 boss at level 13 is capped at 45 + 45 + 39 = 129. That is above the
        // default boss formula maximum of 35 + 35 + 39 = 109, so default boss rolls pass through
        // unchanged.
        if (coins <= 0) {
            return 0;
        }
        return switch (normalizeTier(tier)) {
            case "boss" -> Math.min(coins, 45 + floor * 9 + mobLevel * 3);
            case "miniboss" -> Math.min(coins, 28 + floor * 6 + mobLevel * 2);
            case "elite" -> Math.min(coins, 18 + floor * 7 + mobLevel * 3);
            case "mimic" -> Math.min(coins, 14 + floor * 6 + mobLevel * 2);
            case "soft_reinforcement" -> Math.min(coins, 4 + floor * 2 + mobLevel);
            default -> Math.min(coins, 8 + floor * 4 + mobLevel * 2);
        };
    }

    /**
     * Drops one identified equipment piece and the three listed consumables. GrandiaLootLimits may
     * swap each consumable for another type for this player, and a type with no registered item is
     * skipped. It then credits 20 to 35 coins directly, since nextInt(16) returns 0..15. Returns
     * true when at least one stack was dropped; the coin credit does not count toward that.
     */
    private static boolean dropFloorFiveBossReward(ServerLevel level, BlockPos pos, ServerPlayer player, Random random) {
        boolean dropped = false;
        ItemStack tierTwo = GrandiaEquipment.createIdentifiedEquipmentLoot(8, random.nextBoolean(), random);
        if (!tierTwo.isEmpty()) {
            drop(level, pos, tierTwo);
            dropped = true;
        }
        for (String type : List.of("scroll_of_upgrade", "potion_of_healing", "rune_of_identification")) {
            type = GrandiaLootLimits.replaceLimitedTypeIfNeeded(type, player, 5, random);
            Item item = GrandiaItems.itemByType(type);
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            GrandiaEquipment.prepareTypedLoot(player, stack, type, false);
            drop(level, pos, stack);
            dropped = true;
        }
        GrandiaPlayerData.addCoins(player.getUUID(), 20 + random.nextInt(16));
        GrandiaDungeons.LOGGER.debug("[Grandia] Hard floor 5 boss reward path used");
        return dropped;
    }

    /**
     * Builds a list of three base consumables, adds a rune from floor 5 on, a wand for players
     * whose class id is mage, and three extra types for bosses. Up to eight random picks are
     * tried. A type with no registered item is removed and another is drawn, while a limit
     * replacement that resolves to no item just retries. If every attempt fails, 3 to 8 cursed
     * coins are returned instead.
     */
    private static ItemStack guaranteedRewardFallback(ServerPlayer player, int floor, String tier, Random random) {
        List<String> pool = new ArrayList<>();
        pool.add("potion_of_healing");
        pool.add("scroll_of_identification");
        pool.add("scroll_of_remove_curse");
        if (floor >= 5) {
            pool.add("rune_of_identification");
        }
        if (player != null && GrandiaPlayerData.getGrandiaClass(player.getUUID()).id().equals("mage")) {
            pool.add("wand_of_magic_missile");
        }
        if (Objects.equals(tier, "boss")) {
            pool.add("scroll_of_upgrade");
            pool.add("potion_of_strength");
            pool.add("ring_of_wealth");
        }

        for (int attempt = 0; attempt < 8 && !pool.isEmpty(); attempt++) {
            String type = pool.get(random.nextInt(pool.size()));
            Item item = GrandiaItems.itemByType(type);
            if (item != null) {
                ItemStack stack = new ItemStack(item);
                // Limit replacement and loot preparation need a player, so a kill with no killer
                // returns the plain stack of the first registered pick.
                if (player != null) {
                    type = GrandiaLootLimits.replaceLimitedTypeIfNeeded(type, player, floor, random);
                    item = GrandiaItems.itemByType(type);
                    if (item == null) {
                        continue;
                    }
                    stack = new ItemStack(item);
                }
                if (player != null) {
                    GrandiaEquipment.prepareTypedLoot(player, stack, type, false);
                }
                return stack;
            }
            pool.remove(type);
        }
        return new ItemStack(GrandiaItems.CURSED_COIN.get(), 3 + random.nextInt(6));
    }

    /**
     * Falls back from the stamped floor to the killer's recorded floor, and then to the floor at
     * the death position. Every source is clamped to at least 1.
     */
    private static int rewardFloor(Entity entity, ServerPlayer killer, BlockPos pos) {
        if (entity.getPersistentData().contains("grandia_floor")) {
            return Math.max(1, entity.getPersistentData().getInt("grandia_floor"));
        }
        if (killer != null) {
            return Math.max(1, GrandiaPlayerData.getFloor(killer.getUUID()));
        }
        return Math.max(1, GrandiaDungeonGenerator.getFloorForPos(pos));
    }

    /**
     * Lookup order is the stamped grandia_tier value, then the reinforcement tag, then the first
     * grandia_tier_ tag found, and finally ordinary. Each name found passes through normalizeTier.
     */
    private static String rewardTier(Entity entity) {
        if (entity.getPersistentData().contains("grandia_tier")) {
            return normalizeTier(entity.getPersistentData().getString("grandia_tier"));
        }
        if (entity.getTags().contains("grandia_low_loot_spawn")) {
            return "soft_reinforcement";
        }
        for (String tag : entity.getTags()) {
            if (tag.startsWith("grandia_tier_")) {
                return normalizeTier(tag.substring("grandia_tier_".length()));
            }
        }
        return "ordinary";
    }

    /**
     * Inclusive on both ends: min 7 and max 18 give 7 + nextInt(12), which is 7..18. A max at or
     * below min returns min without a roll.
     */
    private static int randomRange(Random random, int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Empty stacks are skipped. Others spawn as a fresh item entity centred on the block, 0.8
     * above its base.
     */
    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.8D, pos.getZ() + 0.5D, stack));
    }

    // Weighted random pick first; if that candidate fails to spawn, tries every candidate in order.
    private static Mob spawnFromEntries(ServerLevel level, BlockPos pos, int floor, Random random, List<Entry> entries, String tier, boolean reinforcement, String forcedName) {
        // Shuffling first keeps list order from favouring candidates of equal weight. Each
        // resolved entity type is its own candidate, so a namespace entry that matches four types
        // contributes four times its weight. Weights of 0 or below count as 1.
        List<Candidate> candidates = resolveCandidates(level, entries);
        if (candidates.isEmpty()) {
            return null;
        }

        Collections.shuffle(candidates, random);
        int totalWeight = candidates.stream().mapToInt(c -> Math.max(1, c.entry.weight)).sum();
        // Example: weights 40, 40 and 20 give a roll in 0..99. In that order, a roll of 55 becomes
        // 15 and then -25 at the second candidate, which is spawned. Once the roll is negative,
        // every later candidate is also tried if a spawn fails, before the full second pass below.
        int roll = random.nextInt(Math.max(1, totalWeight));
        for (Candidate candidate : candidates) {
            roll -= Math.max(1, candidate.entry.weight);
            if (roll < 0) {
                Mob mob = createCandidateMob(level, pos, floor, random, candidate, tier, reinforcement, forcedName);
                if (mob != null) {
                    return mob;
                }
            }
        }

        for (Candidate candidate : candidates) {
            Mob mob = createCandidateMob(level, pos, floor, random, candidate, tier, reinforcement, forcedName);
            if (mob != null) {
                return mob;
            }
        }
        return null;
    }

    /**
     * Creates the entity and keeps it only if it is a Mob; anything else is discarded and null is
     * returned. The mob is stamped in persistent data with floor, tier, level and a spawn and home
     * point (both the block centre), plus matching tags, which dropGrandiaMobLoot and rewardTier
     * read later. Order matters: scaleMob runs before the entry multipliers, so they scale the
     * already scaled value, and the mob enters the world only after every attribute is set.
     */
    private static Mob createCandidateMob(ServerLevel level, BlockPos pos, int floor, Random random, Candidate candidate, String tier, boolean reinforcement, String forcedName) {
        Entity entity = candidate.type.create(level);
        if (entity instanceof Mob mob) {
            mob.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            int mobLevel = mobLevel(floor, tier);
            // The level and tier label is set as the custom name but is not marked as always
            // visible.
            mob.setCustomName(formatMobNameComponent(candidate, mobLevel, tier, forcedName));
            mob.setCustomNameVisible(false);
            // Marks the mob so it is not despawned like ordinary mobs.
            mob.setPersistenceRequired();
            mob.getPersistentData().putBoolean("grandia_dungeon_mob", true);
            mob.getPersistentData().putInt("grandia_floor", Math.max(1, floor));
            mob.getPersistentData().putString("grandia_tier", normalizeTier(tier));
            mob.getPersistentData().putInt("grandia_mob_level", mobLevel);
            mob.getPersistentData().putDouble("grandia_spawn_x", pos.getX() + 0.5D);
            mob.getPersistentData().putDouble("grandia_spawn_y", pos.getY());
            mob.getPersistentData().putDouble("grandia_spawn_z", pos.getZ() + 0.5D);
            mob.getPersistentData().putDouble("grandia_home_x", pos.getX() + 0.5D);
            mob.getPersistentData().putDouble("grandia_home_y", pos.getY());
            mob.getPersistentData().putDouble("grandia_home_z", pos.getZ() + 0.5D);
            mob.addTag("grandia_dungeon_mob");
            mob.addTag("grandia_external_mob");
            mob.addTag("grandia_tier_" + normalizeTier(tier));
            mob.addTag("grandia_floor_" + floor);
            if (reinforcement) {
                mob.addTag("grandia_low_loot_spawn");
            }
            // A zero drop chance on every equipment slot keeps the mob's gear from falling on
            // death.
            clearEquipmentDrops(mob);
            scaleMob(mob, floor, tier);
            AttributeInstance entryHp = mob.getAttribute(Attributes.MAX_HEALTH);
            if (entryHp != null) {
                // Example: an ordinary mob with 20 base health on floor 7 leaves scaleMob at
                // 22.62, and an entry health_multiplier of 0.82 brings it to about 18.55. The
                // floor of 1.0 keeps very small multipliers from producing a dead mob.
                entryHp.setBaseValue(Math.max(1.0, entryHp.getBaseValue() * candidate.entry.health_multiplier));
                mob.setHealth((float) entryHp.getBaseValue());
            }
            AttributeInstance entryDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (entryDamage != null) {
                entryDamage.setBaseValue(Math.max(0.0, entryDamage.getBaseValue() * candidate.entry.damage_multiplier));
            }
            level.addFreshEntity(mob);
            if (Objects.equals(normalizeTier(tier), "boss")) {
                GrandiaDungeons.LOGGER.info("[Grandia] Boss spawned: floor={}, entity={}, pos={}", floor, candidate.id, pos);
            }
            return mob;
        }
        if (entity != null) {
            entity.discard();
        }
        return null;
    }

    private static void clearEquipmentDrops(Mob mob) {
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        mob.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
        mob.setDropChance(EquipmentSlot.HEAD, 0.0F);
        mob.setDropChance(EquipmentSlot.CHEST, 0.0F);
        mob.setDropChance(EquipmentSlot.LEGS, 0.0F);
        mob.setDropChance(EquipmentSlot.FEET, 0.0F);
    }

    /**
     * Applies level and tier scaling to max health, attack damage, armor and movement speed, each
     * only if the mob has that attribute. The grandia_scaling_applied flag turns later calls into
     * no-ops, and each original base value is recorded once, so scaling never compounds. Health is
     * refilled to the new maximum.
     */
    private static void scaleMob(Mob mob, int floor, String tier) {
        MobScalingConfig scaling = scalingConfig();
        String normalizedTier = normalizeTier(tier);
        if (mob.getPersistentData().getBoolean("grandia_scaling_applied")) {
            return;
        }

        int level = mob.getPersistentData().contains("grandia_mob_level")
                ? Math.max(1, mob.getPersistentData().getInt("grandia_mob_level"))
                : mobLevel(floor, normalizedTier);
        ScalingTier tierScaling = scaling.tier_multipliers.getOrDefault(normalizedTier, scaling.tier_multipliers.get("ordinary"));
        // Level scaling is linear in level minus 1. Example with defaults, an ordinary level 7
        // mob: health 1 + 6 * 0.075 = 1.45, damage 1 + 6 * 0.04 = 1.24, armor floor(6 / 5) * 1.0 =
        // 1, and speed bonus min(0.10, 6 * 0.002) = 0.012.
        double levelScaleHealth = 1.0 + Math.max(0, level - 1) * scaling.base.health_per_floor;
        double levelScaleDamage = 1.0 + Math.max(0, level - 1) * scaling.base.damage_per_floor;
        double levelArmorBonus = Math.floor(Math.max(0, level - 1) / 5.0) * scaling.base.armor_per_5_floors;
        double levelSpeedBonus = Math.min(Math.max(0.0, scaling.base.max_speed_bonus), Math.max(0, level - 1) * scaling.base.speed_per_floor);
        double healthMultiplier = tierScaling.health;
        double damageMultiplier = tierScaling.damage;
        double armorBonusMultiplier = 1.0;

        // Bosses on floors 1 to 5 are softened. With the defaults, a level 13 boss ends at 1.9 *
        // 6.0 * 0.65 = 7.41 times its base health, before its entry multiplier. Its armor bonus
        // (2 + 8) is halved to 5.
        if (floor <= 5 && Objects.equals(normalizedTier, "boss")) {
            healthMultiplier *= 0.65;
            damageMultiplier *= 0.70;
            armorBonusMultiplier = 0.5;
        }
        // Ordinary mobs on floors 6 to 9 are softened. A 20-health ordinary mob on floor 7 ends at
        // 20 * 1.45 * 0.78 = 22.62 health, and its damage at 1.24 * 0.62, about 0.77 times its
        // base.
        if (floor >= 6 && floor <= 9 && Objects.equals(normalizedTier, "ordinary")) {
            healthMultiplier *= 0.78;
            damageMultiplier *= 0.62;
        }

        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            double original = originalAttributeValue(mob, "grandia_original_max_health", hp.getBaseValue());
            hp.setBaseValue(Math.max(1.0, original * levelScaleHealth * healthMultiplier));
            mob.setHealth((float) hp.getBaseValue());
        }
        AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            double original = originalAttributeValue(mob, "grandia_original_attack_damage", damage.getBaseValue());
            damage.setBaseValue(Math.max(0.0, original * levelScaleDamage * damageMultiplier));
        }
        AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            double original = originalAttributeValue(mob, "grandia_original_armor", armor.getBaseValue());
            // Armor is added rather than multiplied: the original value plus the level and tier
            // bonuses, which are halved for early bosses.
            armor.setBaseValue(Math.max(0.0, original + ((levelArmorBonus + tierScaling.armor) * armorBonusMultiplier)));
        }
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            double original = originalAttributeValue(mob, "grandia_original_movement_speed", speed.getBaseValue());
            // Speed is multiplied by 1 plus the capped bonus, so with the default cap a mob is at
            // most 10 percent faster.
            speed.setBaseValue(Math.max(0.0, original * (1.0 + levelSpeedBonus)));
        }
        // Set last, so only a completed pass blocks rescaling.
        mob.getPersistentData().putBoolean("grandia_scaling_applied", true);
    }

    // Remembers the attribute's first seen base value so repeated scaling starts from it.
    private static double originalAttributeValue(Mob mob, String key, double currentValue) {
        if (!mob.getPersistentData().contains(key)) {
            mob.getPersistentData().putDouble(key, currentValue);
        }
        return mob.getPersistentData().getDouble(key);
    }

    /**
     * Level is the floor plus a tier offset. A floor 4 boss is level 12 and a floor 4 elite level
     * 6. A soft_reinforcement is one level below the floor, but never under 1.
     */
    private static int mobLevel(int floor, String tier) {
        return switch (normalizeTier(tier)) {
            case "elite" -> floor + 2;
            case "miniboss" -> floor + 4;
            case "boss" -> floor + 8;
            case "mimic" -> floor + 1;
            case "soft_reinforcement" -> Math.max(1, floor - 1);
            default -> floor;
        };
    }

    /**
     * Maps any input onto the six known tiers after trimming and lower-casing it, with
     * reinforcement accepted as an alias. Example: " Elite " becomes elite, null or blank becomes
     * ordinary, and an unknown name such as champion also becomes ordinary.
     */
    private static String normalizeTier(String tier) {
        if (tier == null || tier.isBlank()) {
            return "ordinary";
        }
        String normalized = tier.trim().toLowerCase(Locale.ROOT);
        if (Objects.equals(normalized, "reinforcement")) {
            return "soft_reinforcement";
        }
        return switch (normalized) {
            case "ordinary", "elite", "miniboss", "boss", "mimic", "soft_reinforcement" -> normalized;
            default -> "ordinary";
        };
    }

    /**
     * Builds a translatable label that each client renders in its own language. A forced name
     * replaces the entity type's own description only if it is non-blank, contains no Cyrillic and
     * is not rejected by GrandiaDisplayNames.isBadDisplayName. Ordinary and reinforcement mobs use
     * a key with level and name; other tiers add a tier component built from the tier key family.
     */
    private static Component formatMobNameComponent(Candidate candidate, int mobLevel, String tier, String forcedName) {
        String normalizedTier = normalizeTier(tier);
        Component baseName = candidate.type.getDescription();
        if (forcedName != null && !forcedName.isBlank()
                && !containsCyrillic(forcedName)
                && !GrandiaDisplayNames.isBadDisplayName(forcedName)) {
            baseName = Component.literal(forcedName);
        }
        if (Objects.equals(normalizedTier, "ordinary") || Objects.equals(normalizedTier, "soft_reinforcement")) {
            return Component.translatable("entity.grandia_dungeons.scaled_mob", mobLevel, baseName);
        }
        return Component.translatable("entity.grandia_dungeons.scaled_mob_tier",
                mobLevel,
                Component.translatable("entity.grandia_dungeons.tier." + normalizedTier),
                baseName);
    }

    /**
     * Scans the string one char at a time and returns true at the first character that falls in
     * any of the five Cyrillic Unicode blocks; null counts as containing none.
     */
    private static boolean containsCyrillic(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(value.charAt(i));
            if (block == Character.UnicodeBlock.CYRILLIC
                    || block == Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY
                    || block == Character.UnicodeBlock.CYRILLIC_EXTENDED_A
                    || block == Character.UnicodeBlock.CYRILLIC_EXTENDED_B
                    || block == Character.UnicodeBlock.CYRILLIC_EXTENDED_C) {
                return true;
            }
        }
        return false;
    }

    private static String formatMobName(ResourceLocation id, int mobLevel, String tier, String forcedName) {
        MobNamesConfig config = namesConfig();
        String language = GrandiaDisplayNames.language(config.display_language);
        MobNameEntry entry = namesConfig().names.get(id.toString());
        if (entry == null) {
            warnOnceMissingName(id.toString(), language);
        }
        String configuredName = forcedName != null && !forcedName.isBlank()
                ? forcedName
                : entry == null ? null : Objects.equals(language, "en_us") ? entry.en_us : entry.ru_ru;
        String enName = entry == null ? null : entry.en_us;
        String baseName = GrandiaDisplayNames.mobName(id.toString(), configuredName, enName);
        String prefix = GrandiaDisplayNames.tierPrefix(normalizeTier(tier), language);
        String levelPrefix = Objects.equals(language, "en_us") ? "[Lv. " + mobLevel + "] " : "[Ур. " + mobLevel + "] ";
        levelPrefix = GrandiaDisplayNames.levelPrefix(mobLevel, language);
        return levelPrefix + (prefix.isBlank() ? baseName : prefix + " " + baseName);
    }

    private static String nameFor(ResourceLocation id, String language) {
        MobNameEntry entry = namesConfig().names.get(id.toString());
        if (entry == null) {
            warnOnceMissingName(id.toString(), language);
            return id.toString();
        }
        String name = Objects.equals(language, "en_us") ? entry.en_us : entry.ru_ru;
        if (name == null || name.isBlank()) {
            warnOnceMissingName(id.toString(), language);
            return id.toString();
        }
        return name;
    }

    private static String tierPrefix(String tier, String language) {
        boolean en = Objects.equals(language, "en_us");
        return switch (normalizeTier(tier)) {
            case "elite" -> en ? "Elite" : "Элитный";
            case "miniboss" -> en ? "Mini-Boss" : "Мини-босс";
            case "boss" -> en ? "Boss" : "Босс";
            case "mimic" -> en ? "Mimic" : "Мимик";
            default -> "";
        };
    }

    /**
     * The key joins id and language, so each pair warns once until reload.
     */
    private static void warnOnceMissingName(String id, String language) {
        if (WARNED_MISSING_NAMES.add(id + "|" + language)) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Missing mob name for {} language {} in config/grandia_dungeons/mob_names.json. Using entity id.", id, language);
        }
    }

    // An entry names either a single entity id or a whole mod namespace filtered by path substrings.
    private static List<Candidate> resolveCandidates(ServerLevel level, List<Entry> entries) {
        List<Candidate> candidates = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry == null) {
                continue;
            }
            // A non-blank entity id wins, and modid is then ignored. An unparsable id, or one
            // missing from the registry, yields nothing for this entry and logs no warning.
            if (entry.entity != null && !entry.entity.isBlank()) {
                ResourceLocation id = ResourceLocation.tryParse(entry.entity.trim());
                if (id != null) {
                    BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(type -> addCandidateIfMob(level, candidates, entry, id, type));
                }
                continue;
            }

            if (entry.modid == null || entry.modid.isBlank()) {
                continue;
            }
            // Namespace entries scan the whole entity registry. A path is kept when it contains
            // any contains_any needle and none of the exclude_any needles, compared in lower case.
            // Example: needle skeleton with exclude boss keeps skeleton_archer but drops
            // skeleton_boss.
            String modid = entry.modid.trim().toLowerCase(Locale.ROOT);
            for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                if (!id.getNamespace().equals(modid)) {
                    continue;
                }
                String path = id.getPath().toLowerCase(Locale.ROOT);
                if (!matchesAny(path, entry.contains_any, true) || matchesAny(path, entry.exclude_any, false)) {
                    continue;
                }
                BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(type -> addCandidateIfMob(level, candidates, entry, id, type));
            }
        }
        return candidates;
    }

    /**
     * Whether a type yields a Mob is only known from an instance, so one is created and discarded
     * at once. Types whose create returns null are skipped. Candidates are not cached, so this
     * runs for each matching type on every spawn.
     */
    private static void addCandidateIfMob(ServerLevel level, List<Candidate> candidates, Entry entry, ResourceLocation id, EntityType<?> type) {
        Entity entity = type.create(level);
        if (entity instanceof Mob) {
            entity.discard();
            candidates.add(new Candidate(id, type, entry));
        } else if (entity != null) {
            entity.discard();
        }
    }

    /**
     * The flag sets the answer for a missing or empty list and for blank needles. contains_any
     * passes true, so an empty list accepts every path. exclude_any passes false, so an empty list
     * excludes nothing and blank excludes are ignored.
     */
    private static boolean matchesAny(String path, List<String> needles, boolean emptyMeansTrue) {
        if (needles == null || needles.isEmpty()) {
            return emptyMeansTrue;
        }
        for (String needle : needles) {
            if (needle == null || needle.isBlank()) {
                if (emptyMeansTrue) {
                    return true;
                }
                continue;
            }
            if (path.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null lists read as empty. Reinforcements use their own list when it is non-empty and the
     * ordinary list otherwise; mimic and any other tier read the ordinary list.
     */
    private static List<Entry> entriesForTier(Pool pool, String tier) {
        return switch (normalizeTier(tier)) {
            case "elite" -> safe(pool.elite);
            case "miniboss" -> safe(pool.miniboss);
            case "boss" -> safe(pool.boss);
            case "soft_reinforcement" -> safe(pool.reinforcement).isEmpty() ? safe(pool.ordinary) : safe(pool.reinforcement);
            default -> safe(pool.ordinary);
        };
    }

    /**
     * Ranges are inclusive, and the first matching pool in list order wins, so a later pool is
     * never used for floors it shares with an earlier one. With the defaults, floors above 30 or
     * below 1 match no pool.
     */
    private static Pool findPool(int floor) {
        MobPoolsConfig config = mobConfig();
        for (Pool pool : safe(config.pools)) {
            if (floor >= pool.min_floor && floor <= pool.max_floor) {
                return pool;
            }
        }
        return null;
    }

    /**
     * Each config accessor first makes sure the files exist, then reads its own file only while
     * its cache is null.
     */
    private static MobPoolsConfig mobConfig() {
        ensureConfigFiles();
        if (mobPoolsConfig == null) {
            mobPoolsConfig = readMobConfig();
        }
        return mobPoolsConfig;
    }

    private static MimicPoolsConfig mimicConfig() {
        ensureConfigFiles();
        if (mimicPoolsConfig == null) {
            mimicPoolsConfig = readJson(MIMIC_POOLS_FILE, MimicPoolsConfig.class, defaultMimicConfig());
        }
        return mimicPoolsConfig;
    }

    private static MobNamesConfig namesConfig() {
        ensureConfigFiles();
        if (mobNamesConfig == null) {
            mobNamesConfig = readMobNamesConfig();
        }
        return mobNamesConfig;
    }

    /**
     * A file that lacks base or tier_multipliers, or has an empty tier map, takes those parts from
     * the defaults. A partial tier map is kept as written.
     */
    private static MobScalingConfig scalingConfig() {
        ensureConfigFiles();
        if (mobScalingConfig == null) {
            mobScalingConfig = readJson(MOB_SCALING_FILE, MobScalingConfig.class, defaultScalingConfig());
            if (mobScalingConfig.base == null) {
                mobScalingConfig.base = defaultScalingConfig().base;
            }
            if (mobScalingConfig.tier_multipliers == null || mobScalingConfig.tier_multipliers.isEmpty()) {
                mobScalingConfig.tier_multipliers = defaultScalingConfig().tier_multipliers;
            }
        }
        return mobScalingConfig;
    }

    /**
     * After reading, any missing coin and experience tiers are filled from the defaults.
     * normalizeCoinRewards then replaces the six standard coin tiers with fixed values, and the
     * file is rewritten when anything differed. Coin settings edited in the file for those six
     * tiers are therefore replaced on load, while experience formulas and any extra coin tiers are
     * kept.
     */
    private static MobRewardsConfig rewardsConfig() {
        ensureConfigFiles();
        if (mobRewardsConfig == null) {
            mobRewardsConfig = readJson(MOB_REWARDS_FILE, MobRewardsConfig.class, defaultRewardsConfig());
            MobRewardsConfig defaults = defaultRewardsConfig();
            if (mobRewardsConfig.coin_drop == null || mobRewardsConfig.coin_drop.isEmpty()) {
                mobRewardsConfig.coin_drop = defaults.coin_drop;
            } else {
                for (Map.Entry<String, RewardTier> entry : defaults.coin_drop.entrySet()) {
                    mobRewardsConfig.coin_drop.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
            if (mobRewardsConfig.exp == null || mobRewardsConfig.exp.isEmpty()) {
                mobRewardsConfig.exp = defaults.exp;
            } else {
                for (Map.Entry<String, String> entry : defaults.exp.entrySet()) {
                    mobRewardsConfig.exp.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
            if (normalizeCoinRewards(mobRewardsConfig)) {
                try {
                    Files.writeString(MOB_REWARDS_FILE, GSON.toJson(mobRewardsConfig), StandardCharsets.UTF_8);
                } catch (IOException exception) {
                    GrandiaDungeons.LOGGER.warn("[Grandia] Failed to rewrite tuned mob coin rewards", exception);
                }
            }
        }
        return mobRewardsConfig;
    }

    // Overwrites the coin rewards with the tuned values; returns true if anything changed.
    private static boolean normalizeCoinRewards(MobRewardsConfig config) {
        // These six values match defaultRewardsConfig, so a freshly generated file compares equal
        // and is not rewritten. The |= operator keeps every tier checked even after one has
        // differed.
        boolean changed = false;
        changed |= putRewardIfDifferent(config, "ordinary", reward(0.35, 0.006, 0.60, "1 + floor + level", "3 + floor * 3 + level * 2", 1.0));
        changed |= putRewardIfDifferent(config, "elite", reward(0.65, 0.007, 0.90, "5 + floor * 4 + level * 2", "12 + floor * 8 + level * 4", 1.0));
        changed |= putRewardIfDifferent(config, "miniboss", reward(1.00, 0.0, 1.00, "12 + floor * 3 + level", "24 + floor * 5 + level * 2", 1.0));
        changed |= putRewardIfDifferent(config, "boss", reward(1.00, 0.0, 1.00, "20 + floor * 4 + level * 2", "35 + floor * 7 + level * 3", 1.0));
        changed |= putRewardIfDifferent(config, "mimic", reward(0.45, 0.006, 0.75, "5 + floor * 3 + level", "12 + floor * 7 + level * 3", 1.0));
        changed |= putRewardIfDifferent(config, "soft_reinforcement", reward(0.20, 0.003, 0.40, "1 + floor + level", "2 + floor * 2 + level * 2", 1.0));
        return changed;
    }

    /**
     * Replaces the tier's entry unless sameReward finds it equal field for field; a missing entry
     * always counts as different.
     */
    private static boolean putRewardIfDifferent(MobRewardsConfig config, String tier, RewardTier tuned) {
        if (config.coin_drop == null) {
            config.coin_drop = new LinkedHashMap<>();
        }
        RewardTier current = config.coin_drop.get(tier);
        if (sameReward(current, tuned)) {
            return false;
        }
        config.coin_drop.put(tier, tuned);
        return true;
    }

    /**
     * Doubles are compared with Double.compare, so only the exact value matters: 0.35 written as
     * 0.350 compares equal, but 0.3500001 does not. Only the first argument may be null.
     */
    private static boolean sameReward(RewardTier a, RewardTier b) {
        return a != null
                && Double.compare(a.chance, b.chance) == 0
                && Double.compare(a.chance_per_floor, b.chance_per_floor) == 0
                && Double.compare(a.max_chance, b.max_chance) == 0
                && Objects.equals(a.min_formula, b.min_formula)
                && Objects.equals(a.max_formula, b.max_formula)
                && Double.compare(a.loot_multiplier, b.loot_multiplier) == 0;
    }

    /**
     * Runs on every config access but writes only the files that are missing, each with its
     * built-in defaults; existing files are not touched here. An IO failure is logged, and the
     * readers then fall back to defaults if their file cannot be read.
     */
    private static void ensureConfigFiles() {
        try {
            Files.createDirectories(CONFIG_DIR);
            if (!Files.exists(MOB_POOLS_FILE)) {
                Files.writeString(MOB_POOLS_FILE, GSON.toJson(defaultMobConfig()), StandardCharsets.UTF_8);
            }
            if (!Files.exists(MIMIC_POOLS_FILE)) {
                Files.writeString(MIMIC_POOLS_FILE, GSON.toJson(defaultMimicConfig()), StandardCharsets.UTF_8);
            }
            if (!Files.exists(MOB_NAMES_FILE)) {
                Files.writeString(MOB_NAMES_FILE, GSON.toJson(defaultNamesConfig()), StandardCharsets.UTF_8);
            }
            if (!Files.exists(MOB_SCALING_FILE)) {
                Files.writeString(MOB_SCALING_FILE, GSON.toJson(defaultScalingConfig()), StandardCharsets.UTF_8);
            }
            if (!Files.exists(MOB_REWARDS_FILE)) {
                Files.writeString(MOB_REWARDS_FILE, GSON.toJson(defaultRewardsConfig()), StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.error("Failed to create Grandia external mob configs", exception);
        }
    }

    /**
     * A root object with a pools key is read in the full format, and any other root in the compact
     * format. Either way, normalizeBossReplacements then fills empty boss lists. Any failure,
     * including a root that is not an object, returns the built-in pools, which skip that step.
     */
    private static MobPoolsConfig readMobConfig() {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(MOB_POOLS_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            MobPoolsConfig config = root.has("pools") ? GSON.fromJson(root, MobPoolsConfig.class) : parseCompactMobConfig(root);
            return normalizeBossReplacements(config);
        } catch (Exception exception) {
            GrandiaDungeons.LOGGER.error("Failed to read {}. Using built-in fallback.", MOB_POOLS_FILE, exception);
            return defaultMobConfig();
        }
    }

    // Fills empty boss lists of pools covering floors 15, 20 and 25 with replacement bosses.
    private static MobPoolsConfig normalizeBossReplacements(MobPoolsConfig config) {
        if (config == null || config.pools == null) {
            return config;
        }
        for (Pool pool : config.pools) {
            if (pool == null) {
                continue;
            }
            // A pool qualifies when its inclusive range contains the floor. The checks run in
            // sequence, so a single pool spanning 11 to 25 receives only the first replacement,
            // because the later checks see a non-empty boss list.
            if (pool.min_floor <= 15 && pool.max_floor >= 15 && safe(pool.boss).isEmpty()) {
                pool.boss = entries(directEntry("cataclysm:aptrgangr", "Ancient Arena Champion", 100, 2.25, 1.55));
            }
            if (pool.min_floor <= 20 && pool.max_floor >= 20 && safe(pool.boss).isEmpty()) {
                pool.boss = entries(
                        modEntry("cataclysm", "Катаклизм-командир", 65, 2.85, 1.95,
                                List.of("monstrosity", "knight", "guardian"), List.of("leviathan", "ignis", "harbinger", "maledictus")),
                        modEntry("born_in_chaos_v1", "Проклятый командир хаоса", 35, 2.85, 1.95,
                                List.of("commander", "lord"), List.of())
                );
            }
            if (pool.min_floor <= 25 && pool.max_floor >= 25 && safe(pool.boss).isEmpty()) {
                pool.boss = entries(modEntry("cataclysm", "Средний босс Катаклизма", 100, 2.45, 1.70,
                        List.of("kobolediator", "wadjet", "draugr", "revenant", "berserker", "prowler"),
                        List.of("ender_guardian", "netherite", "monstrosity", "leviathan", "ignis", "harbinger", "maledictus")));
            }
        }
        return config;
    }

    // Compact format: top-level keys like "1_5" map to objects with per-tier entity lists.
    private static MobPoolsConfig parseCompactMobConfig(JsonObject root) {
        MobPoolsConfig config = new MobPoolsConfig();
        for (Map.Entry<String, JsonElement> section : root.entrySet()) {
            String key = section.getKey();
            // Keys without an underscore and values that are not objects are skipped without a
            // warning.
            if (!key.contains("_") || !section.getValue().isJsonObject()) {
                continue;
            }
            // The key is split into at most two parts. 1_5 gives floors 1 to 5, while 1_5_x leaves
            // 5_x as the upper bound, which fails to parse and is logged and skipped.
            String[] bounds = key.split("_", 2);
            try {
                Pool pool = new Pool();
                pool.min_floor = Integer.parseInt(bounds[0]);
                pool.max_floor = Integer.parseInt(bounds[1]);
                JsonObject object = section.getValue().getAsJsonObject();
                pool.ordinary = compactEntries(object.get("ordinary"));
                pool.elite = compactEntries(object.get("elite"));
                pool.miniboss = compactEntries(object.get("miniboss"));
                pool.boss = compactEntries(object.get("boss"));
                // Unlike the defaults, a compact pool without a reinforcement list keeps it empty,
                // and entriesForTier then uses the ordinary list.
                pool.reinforcement = compactEntries(object.get("reinforcement"));
                config.pools.add(pool);
            } catch (NumberFormatException ignored) {
                GrandiaDungeons.LOGGER.warn("[Grandia] Ignoring invalid mob pool range key {}", key);
            }
        }
        return config;
    }

    /**
     * A missing or non-array value gives an empty mutable list. Every primitive item, numbers
     * included, is taken as an entity id string with the Entry defaults of weight 100 and
     * multipliers of 1.0. Object items are mapped field by field, and nulls or nested arrays are
     * dropped.
     */
    private static List<Entry> compactEntries(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return new ArrayList<>();
        }
        List<Entry> entries = new ArrayList<>();
        for (JsonElement item : element.getAsJsonArray()) {
            if (item.isJsonPrimitive()) {
                Entry entry = new Entry();
                entry.entity = item.getAsString();
                entries.add(entry);
            } else if (item.isJsonObject()) {
                entries.add(GSON.fromJson(item, Entry.class));
            }
        }
        return entries;
    }

    /**
     * Accepts names either under a names object or directly at the root, next to an optional
     * display_language. Only object values are read as name entries, so the language key and any
     * other scalar are skipped. On any failure the built-in names are used.
     */
    private static MobNamesConfig readMobNamesConfig() {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(MOB_NAMES_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            MobNamesConfig config = new MobNamesConfig();
            if (root.has("display_language")) {
                config.display_language = root.get("display_language").getAsString();
            }
            JsonObject namesRoot = root.has("names") && root.get("names").isJsonObject() ? root.getAsJsonObject("names") : root;
            for (Map.Entry<String, JsonElement> entry : namesRoot.entrySet()) {
                if (Objects.equals(entry.getKey(), "display_language") || !entry.getValue().isJsonObject()) {
                    continue;
                }
                config.names.put(entry.getKey(), GSON.fromJson(entry.getValue(), MobNameEntry.class));
            }
            return config;
        } catch (Exception exception) {
            GrandiaDungeons.LOGGER.error("Failed to read {}. Using built-in fallback.", MOB_NAMES_FILE, exception);
            return defaultNamesConfig();
        }
    }

    /**
     * Any read or parse error is logged, and the fallback is returned; callers build that fallback
     * fresh on each call.
     */
    private static <T> T readJson(Path path, Class<T> type, T fallback) {
        try {
            return GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
        } catch (Exception exception) {
            GrandiaDungeons.LOGGER.error("Failed to read {}. Using built-in fallback.", path, exception);
            return fallback;
        }
    }

    /**
     * The first call for a key logs; later calls with the same key are dropped until reload clears
     * the set. Keys embed floor, tier, chest type or formula text, so distinct problems each log
     * once.
     */
    private static void warnOnce(String key, String message, Object... args) {
        if (WARNED_KEYS.add(key)) {
            GrandiaDungeons.LOGGER.warn(message, args);
        }
    }

    /**
     * Lets callers loop over optional config lists; the empty list returned for null is immutable.
     */
    private static <T> List<T> safe(List<T> list) {
        return list == null ? List.of() : list;
    }

    /**
     * Pairs a resolved entity type with the config entry that selected it, so the entry's weight
     * and multipliers follow that type into the spawn.
     */
    private record Candidate(ResourceLocation id, EntityType<?> type, Entry entry) {
        String displayName() {
            if (entry.display_name == null || entry.display_name.isBlank()) {
                return GrandiaDisplayNames.prettifyId(id.toString());
            }
            return GrandiaDisplayNames.sanitizeName(id.toString(), entry.display_name, null);
        }
    }

    /**
     * Blank formulas give 0. Results are floored, so 7 / 2 yields 3 and -0.5 yields -1. Parse
     * errors, unknown names, division by zero and malformed numbers (parseDouble's
     * NumberFormatException is an IllegalArgumentException) all give 0, with a warning once per
     * formula text.
     */
    private static int evaluateFormula(String formula, int floor, int level) {
        if (formula == null || formula.isBlank()) {
            return 0;
        }
        try {
            return Mth.floor(new FormulaParser(formula, floor, level).parse());
        } catch (IllegalArgumentException exception) {
            warnOnce("formula_" + formula, "[Grandia] Invalid reward formula '{}'. Using 0.", formula);
            return 0;
        }
    }

    // Recursive-descent parser for arithmetic formulas over the variables "floor" and "level".
    private static final class FormulaParser {
        private final String input;
        private final int floor;
        private final int level;
        /**
         * Read position in input, advanced by every parse step and shared across the recursive
         * calls.
         */
        private int index;

        private FormulaParser(String input, int floor, int level) {
            this.input = input;
            this.floor = floor;
            this.level = level;
        }

        /**
         * Anything left after a full expression, other than whitespace, is an error, so "floor 2"
         * fails instead of returning the floor.
         */
        private double parse() {
            double value = parseExpression();
            skipWhitespace();
            if (index != input.length()) {
                throw new IllegalArgumentException("Unexpected token");
            }
            return value;
        }

        /**
         * Lowest precedence: terms joined by + and -, evaluated left to right, so 10 - 2 - 3 is 5.
         */
        private double parseExpression() {
            double value = parseTerm();
            while (true) {
                skipWhitespace();
                if (match('+')) {
                    value += parseTerm();
                } else if (match('-')) {
                    value -= parseTerm();
                } else {
                    return value;
                }
            }
        }

        /**
         * Binds tighter than + and -. With floor 3 and level 3, "3 + floor * 3 + level * 2"
         * evaluates as 3 + 9 + 6 = 18.
         */
        private double parseTerm() {
            double value = parseFactor();
            while (true) {
                skipWhitespace();
                if (match('*')) {
                    value *= parseFactor();
                } else if (match('/')) {
                    double divisor = parseFactor();
                    if (divisor == 0.0) {
                        throw new IllegalArgumentException("Division by zero");
                    }
                    value /= divisor;
                } else {
                    return value;
                }
            }
        }

        /**
         * Handles, in this order, unary signs (which may repeat, so --floor equals floor),
         * parenthesised sub-expressions, the two variable names and numeric literals.
         */
        private double parseFactor() {
            skipWhitespace();
            if (match('+')) {
                return parseFactor();
            }
            if (match('-')) {
                return -parseFactor();
            }
            if (match('(')) {
                double value = parseExpression();
                if (!match(')')) {
                    throw new IllegalArgumentException("Missing parenthesis");
                }
                return value;
            }
            // Names are read as whole runs of letters and lower-cased, so Floor and LEVEL both
            // work; any other name is an error.
            if (peekLetter()) {
                String name = parseName();
                return switch (name) {
                    case "floor" -> floor;
                    case "level" -> level;
                    default -> throw new IllegalArgumentException("Unknown variable");
                };
            }
            return parseNumber();
        }

        /**
         * Accepts digits and dots only, with no exponent. A run such as 1.2.3 reaches parseDouble
         * and throws NumberFormatException, which evaluateFormula catches.
         */
        private double parseNumber() {
            skipWhitespace();
            int start = index;
            while (index < input.length()) {
                char c = input.charAt(index);
                if ((c < '0' || c > '9') && c != '.') {
                    break;
                }
                index++;
            }
            if (start == index) {
                throw new IllegalArgumentException("Expected number");
            }
            return Double.parseDouble(input.substring(start, index));
        }

        private String parseName() {
            int start = index;
            while (index < input.length() && Character.isLetter(input.charAt(index))) {
                index++;
            }
            return input.substring(start, index).toLowerCase(Locale.ROOT);
        }

        private boolean peekLetter() {
            return index < input.length() && Character.isLetter(input.charAt(index));
        }

        /**
         * Skips whitespace before comparing, and consumes the character only on a match.
         */
        private boolean match(char expected) {
            skipWhitespace();
            if (index < input.length() && input.charAt(index) == expected) {
                index++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (index < input.length() && Character.isWhitespace(input.charAt(index))) {
                index++;
            }
        }
    }

    /**
     * Built-in name table, written to mob_names.json when that file is missing and used when it
     * cannot be read. Each entry maps a registry id to a Russian and an English label, and Russian
     * is the display language.
     */
    private static MobNamesConfig defaultNamesConfig() {
        MobNamesConfig config = new MobNamesConfig();
        config.display_language = "ru_ru";
        addName(config, "born_in_chaos_v1:baby_skeleton", "Малый скелет", "Baby Skeleton");
        addName(config, "born_in_chaos_v1:decrepit_skeleton", "Ветхий скелет", "Decrepit Skeleton");
        addName(config, "born_in_chaos_v1:bone_imp", "Костяной бес", "Bone Imp");
        addName(config, "born_in_chaos_v1:decaying_zombie", "Гниющий зомби", "Decaying Zombie");
        addName(config, "decilib:rat", "Крыса", "Rat");
        addName(config, "born_in_chaos_v1:skeleton_thrasher", "Костяной громила", "Skeleton Thrasher");
        addName(config, "born_in_chaos_v1:bonescaller", "Костяной заклинатель", "Bonescaller");
        addName(config, "born_in_chaos_v1:supreme_bonescaller", "Верховный костяной заклинатель", "Supreme Bonescaller");
        addName(config, "born_in_chaos_v1:barrel_zombie", "Бочковый зомби", "Barrel Zombie");
        addName(config, "born_in_chaos_v1:zombie_bruiser", "Зомби-громила", "Zombie Bruiser");
        addName(config, "born_in_chaos_v1:zombie_lumberjack", "Зомби-дровосек", "Zombie Lumberjack");
        addName(config, "born_in_chaos_v1:missioner", "Миссионер", "Missioner");
        addName(config, "born_in_chaos_v1:dread_hound", "Жуткая гончая", "Dread Hound");
        addName(config, "born_in_chaos_v1:door_knight", "Дверной рыцарь", "Door Knight");
        addName(config, "born_in_chaos_v1:fallen_chaos_knight", "Падший рыцарь хаоса", "Fallen Chaos Knight");
        addName(config, "born_in_chaos_v1:nightmare_stalker", "Кошмарный преследователь", "Nightmare Stalker");
        addName(config, "decilib:dire_wolf", "Лютый волк", "Dire Wolf");
        addName(config, "decilib:scalebane_archer", "Лучник чешуегуб", "Scalebane Archer");
        addName(config, "decilib:scalebane_striker", "Воин чешуегуб", "Scalebane Striker");
        addName(config, "decilib:scalebane_viper", "Гадюка чешуегуб", "Scalebane Viper");
        addName(config, "decilib:minotaur", "Минотавр", "Minotaur");
        addName(config, "decilib:apex_predator", "Высший хищник", "Apex Predator");
        addName(config, "decilib:hydra", "Гидра", "Hydra");
        addName(config, "arphex:spider_ambusher", "Паук-засадник", "Spider Ambusher");
        addName(config, "arphex:spider_lurker", "Паук-скрытень", "Spider Lurker");
        addName(config, "arphex:spider_lunger", "Паук-прыгун", "Spider Lunger");
        addName(config, "arphex:centipede_stalker", "Сороконожка-охотник", "Centipede Stalker");
        addName(config, "arphex:scorpion_striker", "Скорпион-ударник", "Scorpion Striker");
        addName(config, "arphex:spider_goliath", "Паук-голиаф", "Spider Goliath");
        addName(config, "arphex:spider_matriarch", "Паучья матриархиня", "Spider Matriarch");
        addName(config, "arphex:tormentor", "Мучитель", "Tormentor");
        addName(config, "cataclysm:draugr", "Драугр", "Draugr");
        addName(config, "cataclysm:elite_draugr", "Элитный драугр", "Elite Draugr");
        addName(config, "cataclysm:koboleton", "Коболетон", "Koboleton");
        addName(config, "cataclysm:kobolediator", "Коболедиатор", "Kobolediator");
        addName(config, "born_in_chaos_v1:scarlet_persecutor", "Алый преследователь", "Scarlet Persecutor");
        addName(config, "cataclysm:royal_draugr", "Королевский драугр", "Royal Draugr");
        addName(config, "cataclysm:the_watcher", "Смотритель", "The Watcher");
        addName(config, "block_factorys_bosses:underworld_knight", "Рыцарь преисподней", "Underworld Knight");
        addName(config, "cataclysm:ignited_revenant", "Пылающий ревенант", "Ignited Revenant");
        addName(config, "cataclysm:ignited_berserker", "Пылающий берсерк", "Ignited Berserker");
        addName(config, "cataclysm:the_prowler", "Бродяга", "The Prowler");
        addName(config, "mcb:undead_knight", "Неживой рыцарь", "Undead Knight");
        addName(config, "mcb:skeletal_sorceror", "Скелет-чародей", "Skeletal Sorceror");
        addName(config, "mcb:phantom_paladin", "Фантомный паладин", "Phantom Paladin");
        addName(config, "mcb:dread_doctor", "Жуткий доктор", "Dread Doctor");
        addName(config, "fdbosses:malkuth", "Малкут", "Malkuth");
        addName(config, "mobcompack:jawbreaker", "Челюсть-мимик", "Jawbreaker");
        return config;
    }

    private static void addName(MobNamesConfig config, String id, String ru, String en) {
        MobNameEntry entry = new MobNameEntry();
        entry.ru_ru = ru;
        entry.en_us = en;
        config.names.put(id, entry);
    }

    /**
     * The base values equal the ScalingBase field initializers. The tier table gives health and
     * damage multipliers and a flat armor bonus per tier; for example, a miniboss gets 3.0 times
     * health, 1.6 times damage and 5 extra armor before level scaling.
     */
    private static MobScalingConfig defaultScalingConfig() {
        MobScalingConfig config = new MobScalingConfig();
        config.base.health_per_floor = 0.075;
        config.base.damage_per_floor = 0.04;
        config.base.armor_per_5_floors = 1.0;
        config.base.speed_per_floor = 0.002;
        config.base.max_speed_bonus = 0.10;
        config.tier_multipliers.put("ordinary", scalingTier(1.0, 1.0, 0.0));
        config.tier_multipliers.put("elite", scalingTier(1.6, 1.25, 2.0));
        config.tier_multipliers.put("miniboss", scalingTier(3.0, 1.6, 5.0));
        config.tier_multipliers.put("boss", scalingTier(6.0, 1.9, 8.0));
        config.tier_multipliers.put("mimic", scalingTier(1.25, 1.1, 1.0));
        config.tier_multipliers.put("soft_reinforcement", scalingTier(0.70, 0.70, 0.0));
        return config;
    }

    private static ScalingTier scalingTier(double health, double damage, double armor) {
        ScalingTier tier = new ScalingTier();
        tier.health = health;
        tier.damage = damage;
        tier.armor = armor;
        return tier;
    }

    /**
     * Each tier's coin settings are the chance, the chance gained per floor, the chance cap, the
     * min and max formulas and a loot multiplier; experience is one formula per tier. With these
     * values, a floor 5 boss at level 13 gets 66 to 109 coins and 150 + 150 + 104 = 404
     * experience.
     */
    private static MobRewardsConfig defaultRewardsConfig() {
        MobRewardsConfig config = new MobRewardsConfig();
        config.coin_drop.put("ordinary", reward(0.35, 0.006, 0.60, "1 + floor + level", "3 + floor * 3 + level * 2", 1.0));
        config.coin_drop.put("elite", reward(0.65, 0.007, 0.90, "5 + floor * 4 + level * 2", "12 + floor * 8 + level * 4", 1.0));
        config.coin_drop.put("miniboss", reward(1.00, 0.0, 1.00, "12 + floor * 3 + level", "24 + floor * 5 + level * 2", 1.0));
        config.coin_drop.put("boss", reward(1.00, 0.0, 1.00, "20 + floor * 4 + level * 2", "35 + floor * 7 + level * 3", 1.0));
        config.coin_drop.put("mimic", reward(0.45, 0.006, 0.75, "5 + floor * 3 + level", "12 + floor * 7 + level * 3", 1.0));
        config.coin_drop.put("soft_reinforcement", reward(0.20, 0.003, 0.40, "1 + floor + level", "2 + floor * 2 + level * 2", 1.0));
        config.exp.put("ordinary", "5 + floor * 2 + level");
        config.exp.put("elite", "15 + floor * 5 + level * 2");
        config.exp.put("miniboss", "50 + floor * 12 + level * 4");
        config.exp.put("boss", "150 + floor * 30 + level * 8");
        config.exp.put("mimic", "10 + floor * 4 + level");
        config.exp.put("soft_reinforcement", "floor + level");
        return config;
    }

    private static RewardTier reward(double chance, double chancePerFloor, double maxChance, String minFormula, String maxFormula, double lootMultiplier) {
        RewardTier reward = new RewardTier();
        reward.chance = chance;
        reward.chance_per_floor = chancePerFloor;
        reward.max_chance = maxChance;
        reward.min_formula = minFormula;
        reward.max_formula = maxFormula;
        reward.loot_multiplier = lootMultiplier;
        return reward;
    }

    /**
     * Six pools cover floors 1 to 30 in blocks of five, each with ordinary, elite, miniboss and
     * boss lists; pool() reuses the ordinary list for reinforcements. Most lists match entity
     * types by namespace and path substrings, while the boss lists from floor 6 up each name a
     * single entity id. Weights within a list are relative, so 40, 40 and 20 split picks about
     * 2:2:1 before spawnFromEntries multiplies them per matched type.
     */
    private static MobPoolsConfig defaultMobConfig() {
        MobPoolsConfig config = new MobPoolsConfig();
        config.pools = List.of(
                pool(1, 5,
                        entries(
                                modEntry("skeleton_rising", "Skeleton Rising", 40, 1.0, 1.0, List.of("skeleton"), List.of("boss", "prime")),
                                modEntry("skeletons_rising", "Skeletons Rising", 40, 1.0, 1.0, List.of("skeleton"), List.of("boss", "prime")),
                                modEntry("born_in_chaos_v1", "Born in Chaos weak undead", 20, 0.75, 0.75, List.of("bone", "skull", "skeleton", "undead"), List.of("boss", "lord", "commander"))
                        ),
                        entries(modEntry("skeleton_rising", "Skeleton Rising elite", 100, 1.35, 1.20, List.of("skeleton"), List.of())),
                        entries(modEntry("skeleton_rising", "Skeleton mini-boss", 100, 1.80, 1.35, List.of("prime", "champion", "boss"), List.of())),
                        entries(modEntry("skeleton_rising", "Костяной командир", 100, 2.20, 1.55, List.of("prime", "boss", "champion"), List.of()))
                ),
                pool(6, 10,
                        entries(modEntry("born_in_chaos_v1", "Born in Chaos softened", 100, 0.82, 0.68, List.of(), List.of("boss", "lord", "commander", "missioner", "priest", "cleric"))),
                        entries(modEntry("born_in_chaos_v1", "Born in Chaos elite", 100, 1.25, 1.05, List.of(), List.of("boss", "missioner", "missionary"))),
                        entries(modEntry("born_in_chaos_v1", "Born in Chaos mini-boss", 100, 1.65, 1.25, List.of("butcher", "executioner", "knight"), List.of("missioner", "missionary"))),
                        entries(directEntry("bosses_of_mass_destruction:void_blossom", "Void Blossom", 100, 2.10, 1.55))
                ),
                pool(11, 15,
                        entries(modEntry("mobs_of_mythology", "Mobs of Mythology", 60, 1.0, 1.0, List.of(), List.of("boss")),
                                modEntry("trial_guardians", "Trial Guardians", 40, 1.0, 1.0, List.of(), List.of("boss"))),
                        entries(modEntry("mobs_of_mythology", "Mythology elite", 60, 1.5, 1.25, List.of(), List.of()),
                                modEntry("trial_guardians", "Trial elite", 40, 1.5, 1.25, List.of(), List.of())),
                        entries(modEntry("trial_guardians", "Trial mini-boss", 100, 2.0, 1.45, List.of(), List.of())),
                        entries(directEntry("cataclysm:kobolediator", "Kobold Arena Champion", 100, 2.35, 1.65))
                ),
                pool(16, 20,
                        entries(
                                modEntry("arphex", "ArPhEx arthropod", 70, 1.0, 1.0, List.of(), List.of("boss")),
                                modEntry("arthropod_phobia_expansions", "Arthropod Phobia", 30, 1.0, 1.0, List.of(), List.of("boss"))
                        ),
                        entries(modEntry("arphex", "ArPhEx elite", 100, 1.5, 1.25, List.of(), List.of())),
                        entries(modEntry("arphex", "ArPhEx mini-boss", 100, 2.1, 1.55, List.of("queen", "brood", "boss", "horror"), List.of())),
                        entries(directEntry("born_in_chaos_v1:lord_pumpkinhead", "Mounted Pumpkin Lord", 100, 2.55, 1.75))
                ),
                pool(21, 25,
                        entries(
                                modEntry("born_in_chaos_v1", "Born in Chaos strong", 40, 1.2, 1.1, List.of(), List.of("boss")),
                                modEntry("cataclysm", "Cataclysm enemy", 35, 1.2, 1.1, List.of(), List.of("boss")),
                                modEntry("skeleton_rising", "Skeleton Rising strong", 25, 1.2, 1.1, List.of("skeleton"), List.of())
                        ),
                        entries(modEntry("cataclysm", "Cataclysm elite", 60, 1.7, 1.35, List.of(), List.of()),
                                modEntry("born_in_chaos_v1", "Chaos elite", 40, 1.7, 1.35, List.of(), List.of())),
                        entries(modEntry("cataclysm", "Cataclysm mini-boss", 60, 2.2, 1.6, List.of(), List.of()),
                                modEntry("block_factorys_bosses", "BossesRise mini-boss", 40, 2.2, 1.6, List.of(), List.of())),
                        entries(directEntry("block_factorys_bosses:infernal_dragon", "Infernal Dragon", 100, 2.9, 2.05))
                ),
                pool(26, 30,
                        entries(
                                modEntry("cataclysm", "Cataclysm late enemy", 40, 1.35, 1.2, List.of(), List.of("boss")),
                                modEntry("fdbosses", "Qliphoth lesser", 30, 1.35, 1.2, List.of(), List.of("boss")),
                                modEntry("block_factorys_bosses", "BossesRise enemy", 15, 1.35, 1.2, List.of(), List.of()),
                                modEntry("mcb", "Mocha enemy", 15, 1.35, 1.2, List.of(), List.of())
                        ),
                        entries(modEntry("fdbosses", "Qliphoth elite", 40, 1.9, 1.45, List.of(), List.of()),
                                modEntry("cataclysm", "Cataclysm elite", 40, 1.9, 1.45, List.of(), List.of()),
                                modEntry("block_factorys_bosses", "BossesRise elite", 20, 1.9, 1.45, List.of(), List.of())),
                        entries(modEntry("block_factorys_bosses", "BossesRise mini-boss", 40, 2.6, 1.85, List.of(), List.of()),
                                modEntry("mcb", "Mocha mini-boss", 30, 2.6, 1.85, List.of(), List.of()),
                                modEntry("cataclysm", "Cataclysm mini-boss", 30, 2.6, 1.85, List.of(), List.of())),
                        entries(directEntry("cataclysm:ignis", "Ashen Final Champion", 100, 3.4, 2.15))
                )
        );
        return config;
    }

    /**
     * One namespace entry matching jaw-named paths is copied for each chest type with rising
     * multipliers: health 0.75, 0.90, 1.05 and 1.25 for normal, treasure, gold and platinum.
     */
    private static MimicPoolsConfig defaultMimicConfig() {
        MimicPoolsConfig config = new MimicPoolsConfig();
        Entry jawbreaker = modEntry("mobcompack", "Челюсть-мимик", 100, 1.0, 1.0, List.of("jaw", "jawbreaker", "jaws"), List.of());
        config.normal = entries(copy(jawbreaker, 0.75, 0.70));
        config.treasure = entries(copy(jawbreaker, 0.90, 0.85));
        config.gold = entries(copy(jawbreaker, 1.05, 0.95));
        config.platinum = entries(copy(jawbreaker, 1.25, 1.10));
        return config;
    }

    /**
     * The reinforcement list is the same list object as ordinary, so both tiers draw from
     * identical entries.
     */
    private static Pool pool(int min, int max, List<Entry> ordinary, List<Entry> elite, List<Entry> miniboss, List<Entry> boss) {
        Pool pool = new Pool();
        pool.min_floor = min;
        pool.max_floor = max;
        pool.ordinary = ordinary;
        pool.elite = elite;
        pool.miniboss = miniboss;
        pool.boss = boss;
        pool.reinforcement = ordinary;
        return pool;
    }

    /**
     * Returns an immutable list; List.of rejects null elements.
     */
    private static List<Entry> entries(Entry... entries) {
        return List.of(entries);
    }

    /**
     * weight is relative within one list, and hp and damage become the entry multipliers applied
     * after level scaling.
     */
    private static Entry modEntry(String modid, String displayName, int weight, double hp, double damage, List<String> contains, List<String> excludes) {
        Entry entry = new Entry();
        entry.modid = modid;
        entry.display_name = displayName;
        entry.weight = weight;
        entry.health_multiplier = hp;
        entry.damage_multiplier = damage;
        entry.contains_any = contains;
        entry.exclude_any = excludes;
        return entry;
    }

    /**
     * Leaves modid blank and sets entity, so resolveCandidates takes the single-id branch.
     */
    private static Entry directEntry(String entityId, String displayName, int weight, double hp, double damage) {
        Entry entry = modEntry("", displayName, weight, hp, damage, List.of(), List.of());
        entry.entity = entityId;
        return entry;
    }

    /**
     * Copies every field except the two multipliers, which are replaced. The needle lists are
     * shared by reference, not duplicated.
     */
    private static Entry copy(Entry base, double hp, double damage) {
        Entry entry = new Entry();
        entry.entity = base.entity;
        entry.modid = base.modid;
        entry.display_name = base.display_name;
        entry.weight = base.weight;
        entry.health_multiplier = hp;
        entry.damage_multiplier = damage;
        entry.contains_any = base.contains_any;
        entry.exclude_any = base.exclude_any;
        return entry;
    }

    /**
     * These config classes mirror the JSON files field for field. Gson matches keys to field
     * names, so the snake_case names are the file keys, and the field initializers supply values
     * for keys absent from a file.
     */
    private static class MobPoolsConfig {
        List<Pool> pools = new ArrayList<>();
    }

    private static class MimicPoolsConfig {
        List<Entry> normal = new ArrayList<>();
        List<Entry> treasure = new ArrayList<>();
        List<Entry> gold = new ArrayList<>();
        List<Entry> platinum = new ArrayList<>();
    }

    private static class MobNamesConfig {
        /**
         * Display language used when the file does not set one.
         */
        String display_language = "ru_ru";
        Map<String, MobNameEntry> names = new LinkedHashMap<>();
    }

    private static class MobNameEntry {
        String ru_ru = "";
        String en_us = "";
    }

    private static class MobScalingConfig {
        ScalingBase base = new ScalingBase();
        Map<String, ScalingTier> tier_multipliers = new LinkedHashMap<>();
    }

    /**
     * Growth values per mob level above 1 as applied in scaleMob, despite the per_floor names; the
     * armor value is added once per five levels.
     */
    private static class ScalingBase {
        double health_per_floor = 0.075;
        double damage_per_floor = 0.04;
        double armor_per_5_floors = 1.0;
        double speed_per_floor = 0.002;
        double max_speed_bonus = 0.10;
    }

    private static class ScalingTier {
        double health = 1.0;
        double damage = 1.0;
        double armor = 0.0;
    }

    private static class MobRewardsConfig {
        Map<String, RewardTier> coin_drop = new LinkedHashMap<>();
        Map<String, String> exp = new LinkedHashMap<>();
    }

    /**
     * chance plus chance_per_floor times the floor, capped by max_chance, is the probability that
     * a coin roll happens at all; the two formulas give that roll's range.
     */
    private static class RewardTier {
        double chance = 0.0;
        double chance_per_floor = 0.0;
        double max_chance = 0.0;
        String min_formula = "0";
        String max_formula = "0";
        double loot_multiplier = 1.0;
    }

    /**
     * min_floor and max_floor form an inclusive floor range.
     */
    private static class Pool {
        int min_floor;
        int max_floor;
        List<Entry> ordinary = new ArrayList<>();
        List<Entry> elite = new ArrayList<>();
        List<Entry> miniboss = new ArrayList<>();
        List<Entry> boss = new ArrayList<>();
        List<Entry> reinforcement = new ArrayList<>();
    }

    /**
     * Set either entity for a single registry id, or modid with optional contains_any and
     * exclude_any path needles; entity wins when both are set. The weight of 100 is the default
     * relative weight.
     */
    private static class Entry {
        String entity = "";
        String modid = "";
        String display_name = "";
        int weight = 100;
        double health_multiplier = 1.0;
        double damage_multiplier = 1.0;
        List<String> contains_any = new ArrayList<>();
        List<String> exclude_any = new ArrayList<>();
    }
}

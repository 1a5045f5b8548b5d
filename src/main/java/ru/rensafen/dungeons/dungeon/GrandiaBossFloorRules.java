/*
 * Enforces boss-floor rules on the server, backed by a JSON config that is read lazily.
 * markBossSpawned tags a boss, records its UUID and block position per floor (floors below 1 count
 * as 1), and queues its fixed maximum health, which tickFixedBossHp keeps re-applying for 40 game
 * ticks. canUseExit opens a boss floor's exit once GrandiaPlayerData records the boss as killed.
 * That record is set by markBossKilledForNearbyPlayers or markBossKilled, together with class and
 * gear unlocks. tickArenaLeash uses the recorded positions to pull mobs and players back to their
 * floor and to respawn a missing boss.
 */
package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaClassSelectionHandler;
import ru.rensafen.dungeons.data.GrandiaPlayerData;

/**
 * Server-side boss-floor rules for Grandia Dungeons.
 *
 * The staircase/exit stays locked until the boss of the current boss floor
 * is marked as killed. Boss UUIDs are tracked when the boss is spawned, and a
 * floor with no living boss can be skipped if the config allows it.
 */
public final class GrandiaBossFloorRules {
    /**
     * Pretty printing keeps the written-back config file readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("grandia_dungeons")
            .resolve("boss_floor_rules.json");
    /**
     * Maps each clamped floor to its last marked boss. Entries are removed only while they still
     * hold the UUID being cleared, so a newer boss on the same floor is kept.
     */
    private static final Map<Integer, UUID> BOSS_UUID_BY_FLOOR = new ConcurrentHashMap<>();
    /**
     * Records where the boss stood when it was marked; tickArenaLeash respawns missing bosses
     * there. Killing a boss does not remove this entry.
     */
    private static final Map<Integer, BlockPos> BOSS_POS_BY_FLOOR = new ConcurrentHashMap<>();

    /**
     * Bosses whose fixed max health is re-applied every tick until a deadline,
     * so that later health scaling does not override it.
     */
    private static final Map<UUID, PendingBossHp> PENDING_FIXED_HP = new ConcurrentHashMap<>();

    /**
     * A null value means not loaded, and config() then reads the file on its next call.
     */
    private static BossFloorConfig config;

    private GrandiaBossFloorRules() {
    }

    /**
     * Makes the next config() call read the file again and forgets all tracked bosses;
     * PENDING_FIXED_HP is left as it is.
     */
    public static void reload() {
        config = null;
        BOSS_UUID_BY_FLOOR.clear();
        BOSS_POS_BY_FLOOR.clear();
    }

    public static void markBossSpawned(Mob boss, int floor) {
        if (boss == null) {
            return;
        }
        // These are the same markers that hasOtherLivingBoss, isBossAlive and the leash look for.
        // The stored floor is compared with player floors, so 0 or below is stored as 1.
        boss.getPersistentData().putBoolean("grandia_dungeon_mob", true);
        boss.getPersistentData().putString("grandia_tier", "boss");
        boss.getPersistentData().putInt("grandia_floor", Math.max(1, floor));
        boss.addTag("grandia_dungeon_mob");
        boss.addTag("grandia_tier_boss");
        boss.addTag("grandia_floor_" + Math.max(1, floor));
        boss.addTag("grandia_dungeon_boss");
        BOSS_UUID_BY_FLOOR.put(Math.max(1, floor), boss.getUUID());
        BOSS_POS_BY_FLOOR.put(Math.max(1, floor), boss.blockPosition());

        // The boss stays queued until game time passes spawn time + 40. For example, a boss marked
        // at tick 1000 is checked through tick 1040 and dropped at 1041.
        applyFixedBossHp(boss, floor);
        PENDING_FIXED_HP.put(boss.getUUID(), new PendingBossHp(Math.max(1, floor), boss.level().getGameTime() + 40L));
    }

    /**
     * Any floor not listed returns 0, which applyFixedBossHp treats as no fixed value, leaving the
     * mob's health untouched.
     */
    public static float getBossMaxHpForFloor(int floor) {
        return switch (Math.max(1, floor)) {
            case 5 -> 300.0F;
            case 10 -> 500.0F;
            case 15 -> 800.0F;
            case 20 -> 1250.0F;
            case 25 -> 1500.0F;
            case 30 -> 1000.0F;
            default -> 0.0F;
        };
    }

    public static void tickFixedBossHp(ServerLevel level) {
        long now = level.getGameTime();
        // An entry is dropped when its boss is no longer a living Mob in this level or the
        // deadline has passed. Every other entry has its fixed health re-applied once its base
        // maximum no longer matches the fixed value.
        PENDING_FIXED_HP.entrySet().removeIf(entry -> {
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof Mob boss) || !boss.isAlive() || now > entry.getValue().untilTick()) {
                return true;
            }
            // Only the base maximum is compared, not current health, so damage taken during the
            // window does not refill the boss.
            if (boss.getAttribute(Attributes.MAX_HEALTH) != null
                    && boss.getAttribute(Attributes.MAX_HEALTH).getBaseValue() != getBossMaxHpForFloor(entry.getValue().floor())) {
                applyFixedBossHp(boss, entry.getValue().floor());
            }
            return false;
        });
    }

    private static void applyFixedBossHp(Mob boss, int floor) {
        float fixedHp = getBossMaxHpForFloor(floor);
        if (fixedHp <= 0.0F || boss.getAttribute(Attributes.MAX_HEALTH) == null) {
            return;
        }
        // Current health is set too, so the boss starts full at the new maximum; floor 15, for
        // example, gives 800 / 800.
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(fixedHp);
        boss.setHealth(fixedHp);
    }

    public static boolean markBossKilledForNearbyPlayers(LivingEntity boss, int floor) {
        if (boss == null) {
            return false;
        }
        int clampedFloor = Math.max(1, floor);
        // The two-argument remove clears the floor entry only if it still holds this boss's UUID.
        BOSS_UUID_BY_FLOOR.remove(clampedFloor, boss.getUUID());

        // If another boss-tier mob on the same floor is still alive, keep the exit closed.
        if (hasOtherLivingBoss(boss, clampedFloor)) {
            return false;
        }

        // Only players within 128 blocks whose recorded floor equals this floor get kill credit
        // and unlocks. The method returns true once the other-boss check passes, even if no player
        // qualified.
        AABB box = boss.getBoundingBox().inflate(128.0D);
        for (ServerPlayer player : boss.level().getEntitiesOfClass(ServerPlayer.class, box)) {
            if (GrandiaPlayerData.getFloor(player.getUUID()) == clampedFloor) {
                GrandiaPlayerData.setBossKilled(player.getUUID(), clampedFloor, true);
                handleProgressionUnlock(player, clampedFloor);
            }
        }
        return true;
    }

    private static boolean hasOtherLivingBoss(LivingEntity killedBoss, int floor) {
        AABB box = killedBoss.getBoundingBox().inflate(128.0D);
        // A mob counts only with the dungeon tag, any of the three boss markers and the same
        // stored floor. A mob without grandia_floor reads 0 and cannot match, because the floor
        // here is at least 1.
        return !killedBoss.level().getEntitiesOfClass(LivingEntity.class, box, entity -> entity != killedBoss
                && !entity.getUUID().equals(killedBoss.getUUID())
                && entity.isAlive()
                && entity.getTags().contains("grandia_dungeon_mob")
                && ("boss".equals(entity.getPersistentData().getString("grandia_tier"))
                || entity.getTags().contains("grandia_tier_boss")
                || entity.getTags().contains("grandia_dungeon_boss"))
                && entity.getPersistentData().getInt("grandia_floor") == floor).isEmpty();
    }

    /**
     * Credits one player directly, with no other-boss check and no nearby-player search.
     */
    public static void markBossKilled(ServerPlayer player, int floor) {
        if (player == null) {
            return;
        }
        int clampedFloor = Math.max(1, floor);
        GrandiaPlayerData.setBossKilled(player.getUUID(), clampedFloor, true);
        handleProgressionUnlock(player, clampedFloor);
    }

    private static void handleProgressionUnlock(ServerPlayer player, int floor) {
        if (floor == 5) {
            // The floor 5 boss counts toward the mage class unlock.
            GrandiaPlayerData.setClassUnlockProgress(player.getUUID(), "mage_floor_5_boss", 1);
        }
        // This check runs for every floor, so a player whose mage progress was set earlier is
        // offered the unlock again on each later boss kill. The message appears only when
        // unlockClass returns true.
        if (GrandiaPlayerData.getClassUnlockProgress(player.getUUID(), "mage_floor_5_boss") > 0
                && GrandiaPlayerData.unlockClass(player.getUUID(), GrandiaClass.MAGE)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.class_unlocked",
                    Component.translatable("class.grandia_dungeons." + GrandiaClass.MAGE.id())), false);
        }
        if (floor == 10 && GrandiaPlayerData.canChooseSubclass(player.getUUID())) {
            GrandiaPlayerData.openSubclassChoice(player.getUUID());
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.subclass_available"), false);
            GrandiaClassSelectionHandler.openSubclassChoice(player, true);
        }
        // Floor 20 grants hero armor only to players who lack it.
        if (floor == 20 && !GrandiaEquipment.hasHeroArmor(player)) {
            GrandiaEquipment.grantHeroArmor(player);
        }
    }

    public static boolean canUseExit(ServerPlayer player, int floor) {
        BossFloorConfig rules = config();
        if (!rules.lock_exit_until_boss_dead || !isBossFloor(floor, rules)) {
            return true;
        }
        if (GrandiaPlayerData.isBossKilled(player.getUUID(), floor)) {
            return true;
        }

        boolean bossAlive = isBossAlive(player, floor);
        GrandiaDungeons.LOGGER.debug("[Grandia] Boss floor locked: floor={}, bossAlive={}", floor, bossAlive);
        // With allow_skip_missing_boss_in_dev (true by default), a floor with no boss found alive
        // is recorded as cleared, so later calls return at the isBossKilled check.
        if (!bossAlive && rules.allow_skip_missing_boss_in_dev) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Boss floor {} has no living boss; allowing exit because allow_skip_missing_boss_in_dev=true.", floor);
            GrandiaPlayerData.setBossKilled(player.getUUID(), floor, true);
            return true;
        }

        // The true flag sends the message to the action bar rather than chat.
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.boss_exit_locked"), true);
        return false;
    }

    private static boolean isBossAlive(ServerPlayer player, int floor) {
        UUID bossUuid = BOSS_UUID_BY_FLOOR.get(Math.max(1, floor));
        // Fast path through the tracked UUID. A tracked boss that is dead or not loaded in this
        // level is dropped, and the area search below decides instead.
        if (bossUuid != null && player.level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(bossUuid);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                return true;
            }
            BOSS_UUID_BY_FLOOR.remove(Math.max(1, floor), bossUuid);
        }

        // Unlike hasOtherLivingBoss, the grandia_dungeon_boss tag alone does not count here.
        AABB box = player.getBoundingBox().inflate(128.0D);
        return !player.level().getEntitiesOfClass(LivingEntity.class, box, candidate ->
                candidate.isAlive()
                        && candidate.getTags().contains("grandia_dungeon_mob")
                        && ("boss".equals(candidate.getPersistentData().getString("grandia_tier"))
                        || candidate.getTags().contains("grandia_tier_boss"))
                        && candidate.getPersistentData().getInt("grandia_floor") == floor).isEmpty();
    }

    /**
     * Keeps a boss fight inside its floor: dungeon mobs of a boss floor that left it go back to
     * their grandia_home_* position, players go back to the arena until its boss is dead, and a
     * missing boss is spawned again at the arena's remembered boss position.
     */
    public static void tickArenaLeash(ServerLevel level) {
        BossFloorConfig rules = config();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isAlive() && mob.getTags().contains("grandia_dungeon_mob")
                    && mob.getPersistentData().contains("grandia_home_x")) {
                int floor = mob.getPersistentData().getInt("grandia_floor");
                // Boss-tier mobs are marked persistent each tick so they do not despawn once
                // players leave.
                if (rules.prevent_boss_despawn && mob.getTags().contains("grandia_tier_boss")) {
                    mob.setPersistenceRequired();
                }
                // Only mobs from a boss floor that now stand on another floor are moved back to
                // their stored home coordinates.
                if (rules.teleport_escaped_entities_back && isBossFloor(floor, rules)
                        && GrandiaDungeonGenerator.getFloorForPos(mob.blockPosition()) != floor) {
                    mob.teleportTo(mob.getPersistentData().getDouble("grandia_home_x"), mob.getPersistentData().getDouble("grandia_home_y"), mob.getPersistentData().getDouble("grandia_home_z"));
                    GrandiaDungeons.LOGGER.debug("[Grandia] Entity returned to arena: {} floor={}", mob.getUUID(), floor);
                }
            }
        }
        for (ServerPlayer player : level.players()) {
            int floor = GrandiaPlayerData.getFloor(player.getUUID());
            if (!isBossFloor(floor, rules) || GrandiaPlayerData.isBossKilled(player.getUUID(), floor)) {
                continue;
            }
            // A boss is respawned only when the floor has a recorded boss position, the player
            // stands on that floor and no boss is found alive. Each spawned boss is marked again,
            // which refreshes the tracked UUID, the position and the fixed health.
            if (rules.respawn_missing_boss_in_arena && BOSS_POS_BY_FLOOR.containsKey(floor)
                    && GrandiaDungeonGenerator.getFloorForPos(player.blockPosition()) == floor && !isBossAlive(player, floor)) {
                for (Mob boss : GrandiaExternalMobs.spawnBosses(level, BOSS_POS_BY_FLOOR.get(floor), floor, new Random())) {
                    markBossSpawned(boss, floor);
                }
            }
            // Players inside the dungeon but on another floor go to that floor's spawn, centred on
            // the block and one block up. Players outside the dungeon are not moved.
            if (rules.teleport_escaped_players_back && GrandiaDungeonGenerator.getFloorForPos(player.blockPosition()) != floor
                    && GrandiaDungeonGenerator.isInsideDungeon(player.blockPosition())) {
                BlockPos spawn = GrandiaDungeonGenerator.getSpawnPos(floor);
                player.teleportTo(spawn.getX() + 0.5D, spawn.getY() + 1.0D, spawn.getZ() + 0.5D);
                GrandiaDungeons.LOGGER.debug("[Grandia] Player returned to boss arena: {} floor={}", player.getName().getString(), floor);
            }
        }
    }

    private static boolean isBossFloor(int floor, BossFloorConfig rules) {
        // Example with the default of 5: floors 5, 10 and 15 are boss floors, while 7 is not. A
        // value of 0 or less acts as 1, which makes every positive floor a boss floor.
        int every = Math.max(1, rules.boss_floors_every);
        return floor > 0 && floor % every == 0;
    }

    private static BossFloorConfig config() {
        if (config != null) {
            return config;
        }
        try {
            // The result is written back, so a missing file is created with defaults, and fields
            // absent from the JSON keep the defaults from BossFloorConfig. Gson returns null for
            // an empty file, which the next check replaces.
            Files.createDirectories(CONFIG_FILE.getParent());
            if (Files.exists(CONFIG_FILE)) {
                config = GSON.fromJson(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8), BossFloorConfig.class);
            }
            if (config == null) {
                config = new BossFloorConfig();
            }
            Files.writeString(CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read boss_floor_rules.json. Using defaults.", exception);
            config = new BossFloorConfig();
        }
        return config;
    }

    /**
     * Field names are the JSON keys, and the initial values are the defaults.
     */
    private final static class BossFloorConfig {
        boolean lock_exit_until_boss_dead = true;
        boolean allow_skip_missing_boss_in_dev = true;
        int boss_floors_every = 5;
        boolean teleport_escaped_entities_back = true;
        boolean teleport_escaped_players_back = true;
        boolean prevent_boss_despawn = true;
        boolean respawn_missing_boss_in_arena = true;
    }

    /**
     * Floor and deadline tick for re-applying a boss's fixed health.
     */
    private record PendingBossHp(int floor, long untilTick) {
    }
}

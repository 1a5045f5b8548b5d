/*
 * Keeps each player's kill count, death count and run time in memory, reading them lazily from
 * per-player disk properties and writing them back after each change. NeoForge events drive it:
 * login reloads this and the other player data for the current world, logout pauses the clock and
 * saves, respawn restarts the clock, and deaths credit the victim and the resolved killer. Server
 * stop flushes every cached player and clears all state. Every read or write first goes through
 * ensurePlayer, which loads disk values once per UUID and fills missing entries. Run time is kept
 * as banked seconds plus an optional wall-clock start, and the current total is their sum.
 */
package ru.rensafen.dungeons.data;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaRunTracker {
    private static final Map<UUID, Integer> KILLS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> DEATHS = new ConcurrentHashMap<>();
    /**
     * Seconds banked by earlier pauses; the live segment is not included until pauseRun folds it
     * in.
     */
    private static final Map<UUID, Integer> RUN_ELAPSED_SECONDS = new ConcurrentHashMap<>();
    /**
     * Epoch-millis start of the running segment; an absent entry means the clock is paused.
     */
    private static final Map<UUID, Long> RUN_START_MS = new ConcurrentHashMap<>();
    /**
     * UUIDs whose disk values were read since the last reload; removing one makes the next
     * ensurePlayer read disk again.
     */
    private static final Set<UUID> LOADED = ConcurrentHashMap.newKeySet();

    private GrandiaRunTracker() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        UUID id = event.getEntity().getUUID();
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            GrandiaPlayerData.bindPlayer(serverPlayer);
            // The reloads clear cached entries so that ensurePlayer below loads this world's
            // values instead of stale ones; reversing the order would keep the old maps.
            GrandiaPlayerData.reloadForCurrentWorld(id);
            GrandiaExtraSlotsData.reloadForCurrentWorld(id);
            GrandiaQuestData.reloadForCurrentWorld(id);
            reloadForCurrentWorld(id);
            ensurePlayer(id);
            // ensurePlayer has already started the clock if no start was cached, and putIfAbsent
            // leaves an existing start untouched.
            resumeRun(id);
            GrandiaPlayerData.syncMaxHealth(serverPlayer, false);
        } else {
            // A player that is not a ServerPlayer gets no binding or world reload, only cached
            // counters and a running clock.
            ensurePlayer(id);
            resumeRun(id);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            GrandiaPlayerData.bindPlayer(serverPlayer);
        }
        ensurePlayer(id);
        // Pausing before save folds the live segment into banked seconds, so the stored
        // run_seconds covers the whole session.
        pauseRun(id);
        GrandiaPlayerData.saveNow(id);
        GrandiaExtraSlotsData.save(id);
        GrandiaQuestData.saveNow(id);
        save(id);
        // Unbinding comes after all saves have run.
        GrandiaPlayerData.unbindPlayer(id);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        UUID id = event.getEntity().getUUID();
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            GrandiaPlayerData.bindPlayer(serverPlayer);
        }
        ensurePlayer(id);
        // Only the clock restarts; kills and deaths carry over, and the death itself was already
        // counted in onLivingDeath.
        resetRunTimer(id);
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            GrandiaPlayerData.syncMaxHealth(serverPlayer, false);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            UUID deadId = serverPlayer.getUUID();
            ensurePlayer(deadId);
            // Every player death is counted and saved immediately, self-inflicted or not.
            DEATHS.merge(deadId, 1, Integer::sum);
            save(deadId);
        }

        // The killer is looked up for every death, mob or player, so players earn kills on any
        // entity.
        ServerPlayer killer = findGrandiaKiller(event.getEntity(), event.getSource());
        // A player credited with their own death gets no kill, though the death above still
        // counts.
        if (killer == null || event.getEntity() == killer) {
            return;
        }

        UUID killerId = killer.getUUID();
        ensurePlayer(killerId);
        KILLS.merge(killerId, 1, Integer::sum);
        save(killerId);
    }

    public static int getKills(UUID id) {
        ensurePlayer(id);
        return KILLS.getOrDefault(id, 0);
    }

    public static int getDeaths(UUID id) {
        ensurePlayer(id);
        return DEATHS.getOrDefault(id, 0);
    }

    public static int getRunSeconds(UUID id) {
        ensurePlayer(id);
        return currentRunSeconds(id);
    }

    private static int currentRunSeconds(UUID id) {
        int elapsed = RUN_ELAPSED_SECONDS.getOrDefault(id, 0);
        Long startedAt = RUN_START_MS.get(id);
        if (startedAt != null) {
            // Example: 120 banked seconds and a start 45,500 ms ago give 120 + 45 = 165, because
            // integer division truncates; a negative difference from a clock moved back adds 0.
            elapsed += (int) Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        }
        return Math.max(0, elapsed);
    }

    public static int getRunIndex(UUID id) {
        ensurePlayer(id);
        // Each death starts a new run, so two deaths means run 3.
        return getDeaths(id) + 1;
    }

    public static void resetCurrentRunStats(UUID id) {
        // Kills and time are zeroed but deaths stay, so getRunIndex is unchanged.
        ensurePlayer(id);
        KILLS.put(id, 0);
        RUN_ELAPSED_SECONDS.put(id, 0);
        RUN_START_MS.put(id, System.currentTimeMillis());
        save(id);
    }

    public static void reloadForCurrentWorld(UUID id) {
        // Drops all cached values and the start time without saving them; the next ensurePlayer
        // re-reads disk.
        LOADED.remove(id);
        KILLS.remove(id);
        DEATHS.remove(id);
        RUN_ELAPSED_SECONDS.remove(id);
        RUN_START_MS.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // KILLS has a key for every player passed through ensurePlayer since the last clear or
        // reload, so each cached player is paused, saved and unbound.
        KILLS.keySet().forEach(id -> {
            ensurePlayer(id);
            pauseRun(id);
            GrandiaPlayerData.saveNow(id);
            GrandiaExtraSlotsData.save(id);
            GrandiaQuestData.saveNow(id);
            save(id);
            GrandiaPlayerData.unbindPlayer(id);
        });
        // Clearing after the flush stops values from carrying into the next server start, where a
        // different world may be loaded.
        LOADED.clear();
        KILLS.clear();
        DEATHS.clear();
        RUN_ELAPSED_SECONDS.clear();
        RUN_START_MS.clear();
        GrandiaPlayerData.clearAllRuntimeData();
        GrandiaDiskData.clearWorldContext();
    }

    /**
     * Candidates are checked in order: the attributing entity, the direct entity, a projectile's
     * owner, then the victim's last attacker; each passes through resolvePlayer so an owned summon
     * credits its owner.
     */
    public static ServerPlayer findGrandiaKiller(LivingEntity victim, DamageSource source) {
        if (source == null) {
            return null;
        }
        ServerPlayer killer = resolvePlayer(source.getEntity());
        if (killer != null) {
            return killer;
        }
        Entity sourceEntity = source.getDirectEntity();
        killer = resolvePlayer(sourceEntity);
        if (killer != null) {
            return killer;
        }
        if (sourceEntity instanceof Projectile projectile) {
            killer = resolvePlayer(projectile.getOwner());
            if (killer != null) {
                return killer;
            }
        }
        if (victim != null) {
            killer = resolvePlayer(victim.getLastHurtByMob());
            if (killer != null) {
                return killer;
            }
        }
        return null;
    }

    private static ServerPlayer resolvePlayer(Entity entity) {
        if (entity instanceof ServerPlayer serverPlayer) {
            return serverPlayer;
        }
        // Non-player entities are handed to the summon lookup, and a null result means no player
        // is credited.
        return GrandiaGrimoireSummons.ownerPlayer(entity);
    }

    private static void ensurePlayer(UUID id) {
        GrandiaPlayerData.ensure(id);
        // LOADED.add is true only the first time after a reload, so disk is read once per UUID.
        if (LOADED.add(id)) {
            load(id);
        }
        // putIfAbsent keeps loaded values; the start time is never stored on disk, so the clock
        // always starts here.
        KILLS.putIfAbsent(id, 0);
        DEATHS.putIfAbsent(id, 0);
        RUN_ELAPSED_SECONDS.putIfAbsent(id, 0);
        RUN_START_MS.putIfAbsent(id, System.currentTimeMillis());
    }

    private static void load(UUID id) {
        Properties properties = GrandiaDiskData.load(id);
        // Missing keys default to 0 and negative stored values are clamped to 0.
        KILLS.put(id, Math.max(0, GrandiaDiskData.getInt(properties, "run_kills", 0)));
        DEATHS.put(id, Math.max(0, GrandiaDiskData.getInt(properties, "run_deaths", 0)));
        RUN_ELAPSED_SECONDS.put(id, Math.max(0, GrandiaDiskData.getInt(properties, "run_seconds", 0)));
    }

    private static void save(UUID id) {
        GrandiaDiskData.save(id, properties -> {
            properties.setProperty("run_kills", Integer.toString(KILLS.getOrDefault(id, 0)));
            properties.setProperty("run_deaths", Integer.toString(DEATHS.getOrDefault(id, 0)));
            // Writes the current total including the live segment, without pausing the clock.
            properties.setProperty("run_seconds", Integer.toString(currentRunSeconds(id)));
        });
    }

    private static void pauseRun(UUID id) {
        // Removing the start marks the run paused; a second pause finds null and adds nothing, so
        // time is never counted twice.
        Long startedAt = RUN_START_MS.remove(id);
        if (startedAt == null) {
            return;
        }
        int elapsedSeconds = (int) Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        RUN_ELAPSED_SECONDS.merge(id, elapsedSeconds, Integer::sum);
    }

    private static void resumeRun(UUID id) {
        RUN_START_MS.putIfAbsent(id, System.currentTimeMillis());
    }

    private static void resetRunTimer(UUID id) {
        RUN_ELAPSED_SECONDS.put(id, 0);
        RUN_START_MS.put(id, System.currentTimeMillis());
        save(id);
    }
}

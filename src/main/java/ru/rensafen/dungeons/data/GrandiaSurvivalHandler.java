/*
 * Replaces the vanilla food bar with a Grandia hunger value kept in GrandiaPlayerData. On login,
 * on respawn and on every living server tick, vanilla food is pinned full, and per-player tick
 * counters drive hunger drain, starvation damage and regeneration instead. onPlayerTick runs
 * drain, then starvation, then regeneration, so a drain that reaches zero already stops
 * regeneration in that same tick. onLivingHeal cancels heals of 1.0 or less unless the UUID is in
 * CUSTOM_HEALING, which only tickCustomRegeneration sets, around its own heal call.
 */
package ru.rensafen.dungeons.data;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.rensafen.dungeons.system.GrandiaChallenges;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaSurvivalHandler {

    /**
     * These are written back every tick together with zero exhaustion, so the vanilla food bar
     * stays full and only the custom hunger drains.
     */
    private static final int VANILLA_FOOD_LOCK = 20;
    private static final float VANILLA_SATURATION_LOCK = 20.0F;

    // Hunger drain intervals in server ticks, per difficulty.
    private static final int HUNGER_DRAIN_PEACEFUL_TICKS = 900;
    private static final int HUNGER_DRAIN_EASY_TICKS = 600;
    private static final int HUNGER_DRAIN_NORMAL_TICKS = 400;
    private static final int HUNGER_DRAIN_HARD_TICKS = 240;

    // Starvation damage: half a heart every 6 seconds while Grandia hunger is empty.
    private static final int STARVATION_DAMAGE_INTERVAL_TICKS = 120;

    // Per-player tick counters for hunger drain, regeneration and starvation damage.
    private static final Map<UUID, Integer> HUNGER_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> REGEN_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> STARVATION_TICKS = new ConcurrentHashMap<>();
    /**
     * Holds the UUIDs whose heal is in progress inside tickCustomRegeneration; onLivingHeal lets
     * their heals through whatever the amount.
     */
    private static final Set<UUID> CUSTOM_HEALING = ConcurrentHashMap.newKeySet();

    private GrandiaSurvivalHandler() {
    }

    /**
     * Zeroes all three counters and sets Grandia hunger to 100, the value that tickCustomHunger
     * then drains one point at a time.
     */
    public static void resetRunSurvivalState(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HUNGER_TICKS.put(uuid, 0);
        REGEN_TICKS.put(uuid, 0);
        STARVATION_TICKS.put(uuid, 0);
        GrandiaPlayerData.setHunger(uuid, 100);
        lockVanillaFood(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GrandiaPlayerData.bindPlayer(player);
            GrandiaPlayerData.ensure(player.getUUID());
            GrandiaPlayerData.syncMaxHealth(player, false);
            lockVanillaFood(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Hunger does not reset on death.
            GrandiaPlayerData.bindPlayer(player);
            GrandiaPlayerData.ensure(player.getUUID());
            GrandiaPlayerData.syncMaxHealth(player, false);
            lockVanillaFood(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        if (!player.isAlive()) {
            return;
        }

        UUID uuid = player.getUUID();
        GrandiaPlayerData.ensure(uuid);
        GrandiaPlayerData.syncMaxHealth(player, false);
        lockVanillaFood(player);
        tickCustomHunger(player);
        tickCustomStarvationDamage(player);
        tickCustomRegeneration(player);
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        UUID uuid = player.getUUID();
        // Heals from tickCustomRegeneration are always 1.0, so without this early return the check
        // below would cancel them too.
        if (CUSTOM_HEALING.contains(uuid)) {
            return;
        }

        // Block small passive heals such as vanilla natural regeneration; larger heals pass.
        if (event.getAmount() <= 1.0F) {
            event.setCanceled(true);
        }
    }

    /**
     * Applied every tick so that whatever eating or exertion changed since the last tick is
     * undone; zero exhaustion also keeps vanilla from spending saturation.
     */
    private static void lockVanillaFood(ServerPlayer player) {
        player.getFoodData().setFoodLevel(VANILLA_FOOD_LOCK);
        player.getFoodData().setSaturation(VANILLA_SATURATION_LOCK);
        player.getFoodData().setExhaustion(0.0F);
    }

    private static void tickCustomHunger(ServerPlayer player) {
        UUID uuid = player.getUUID();

        // Example: NORMAL gives 400 ticks per point, and with hungryRun that becomes max(20, 200)
        // = 200. With these constants the smallest halved interval is 240 / 2 = 120, so the
        // 20-tick floor does not come into play.
        int interval = getHungerDrainIntervalTicks(player.level().getDifficulty());
        if (GrandiaChallenges.hungryRun()) {
            interval = Math.max(20, interval / 2);
        }
        // merge starts an absent counter at 1 and otherwise adds 1; reaching the interval drains
        // one hunger point and restarts the count from 0.
        int ticks = HUNGER_TICKS.merge(uuid, 1, Integer::sum);
        if (ticks < interval) {
            return;
        }

        HUNGER_TICKS.put(uuid, 0);
        GrandiaPlayerData.drainHunger(uuid, 1);
    }

    private static int getHungerDrainIntervalTicks(Difficulty difficulty) {
        return switch (difficulty) {
            case PEACEFUL -> HUNGER_DRAIN_PEACEFUL_TICKS;
            case EASY -> HUNGER_DRAIN_EASY_TICKS;
            case NORMAL -> HUNGER_DRAIN_NORMAL_TICKS;
            case HARD -> HUNGER_DRAIN_HARD_TICKS;
        };
    }

    private static void tickCustomStarvationDamage(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Any hunger above zero restarts this count, so damage comes only after 120 uninterrupted
        // ticks at zero.
        if (GrandiaPlayerData.getHunger(uuid) > 0) {
            STARVATION_TICKS.put(uuid, 0);
            return;
        }

        // While starving, the regeneration count is held at zero, so healing waits a full interval
        // once hunger returns.
        REGEN_TICKS.put(uuid, 0);
        int ticks = STARVATION_TICKS.merge(uuid, 1, Integer::sum);
        if (ticks < STARVATION_DAMAGE_INTERVAL_TICKS) {
            return;
        }

        STARVATION_TICKS.put(uuid, 0);
        player.hurt(player.damageSources().starve(), 1.0F);
    }

    private static void tickCustomRegeneration(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (player.getHealth() >= player.getMaxHealth()) {
            REGEN_TICKS.put(uuid, 0);
            return;
        }

        int hunger = GrandiaPlayerData.getHunger(uuid);
        if (hunger <= 0) {
            REGEN_TICKS.put(uuid, 0);
            return;
        }

        int interval = getRegenIntervalTicks(hunger);

        // Example: hunger 40 maps to 120 ticks, giving one 1.0 heal every 6 seconds; hunger 80
        // maps to one every 80 ticks.
        int ticks = REGEN_TICKS.merge(uuid, 1, Integer::sum);
        if (ticks < interval) {
            return;
        }

        REGEN_TICKS.put(uuid, 0);
        // finally clears the flag even if heal throws, so later small heals are blocked again.
        CUSTOM_HEALING.add(uuid);
        try {
            player.heal(1.0F);
        } finally {
            CUSTOM_HEALING.remove(uuid);
        }
    }

    /**
     * Lower hunger heals more slowly: 1–25 gives 160 ticks, 26–60 gives 120, and anything above 60
     * gives 80. The caller passes only hunger above zero.
     */
    private static int getRegenIntervalTicks(int hunger) {
        if (hunger <= 25) {
            return 160;
        }
        if (hunger <= 60) {
            return 120;
        }
        return 80;
    }
}

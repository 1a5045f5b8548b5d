/*
 * Drives a custom boss health bar for each server player, sending CustomBossBarPayload packets on
 * every fifth player tick. A bar is shown only on a boss floor inside the dungeon. It then targets
 * the nearest living boss-tier mob on the player's floor. It sends that mob's health, a display
 * key chosen from its entity type id or the floor, its name and, for ignis, a phase number. In
 * every other case a hide payload is sent instead.
 */
package ru.rensafen.dungeons.dungeon;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.network.CustomBossBarPayload;

public final class GrandiaCustomBossBars {
    private GrandiaCustomBossBars() { }

    public static void tick(ServerPlayer player) {
        // The modulo check limits the work to every fifth tick, which refreshes the bar four times
        // a second at 20 ticks per second.
        if (player == null || player.level() == null || (player.tickCount % 5) != 0) {
            return;
        }
        int floor = GrandiaPlayerData.getFloor(player.getUUID());
        if (!GrandiaDungeonGenerator.isBossFloor(floor) || !GrandiaDungeonGenerator.isInsideDungeon(player.blockPosition())) {
            PacketDistributor.sendToPlayer(player, CustomBossBarPayload.hide());
            return;
        }
        // The search covers 96 blocks sideways and 32 up or down, and the nearest match by squared
        // distance wins when several bosses qualify.
        AABB search = player.getBoundingBox().inflate(96.0D, 32.0D, 96.0D);
        Mob boss = player.level().getEntitiesOfClass(Mob.class, search, entity -> isGrandiaBoss(entity, floor))
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)))
                .orElse(null);
        if (boss == null) {
            PacketDistributor.sendToPlayer(player, CustomBossBarPayload.hide());
            return;
        }
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString();
        String key = bossBarKey(entityId, floor);
        String name = boss.getDisplayName().getString();
        int bossPhase = bossPhase(boss, entityId, key);
        PacketDistributor.sendToPlayer(player, new CustomBossBarPayload(true, boss.getId(), floor, boss.getHealth(), boss.getMaxHealth(), key, name, bossPhase));
    }

    private static boolean isGrandiaBoss(Mob mob, int playerFloor) {
        if (mob == null || !mob.isAlive() || mob.isRemoved()) {
            return false;
        }
        if (!mob.getTags().contains("grandia_tier_boss") && !"boss".equals(mob.getPersistentData().getString("grandia_tier"))) {
            return false;
        }
        // Mobs without a stored floor use the floor computed from their position, and stored
        // values below 1 count as floor 1.
        int mobFloor = mob.getPersistentData().contains("grandia_floor")
                ? Math.max(1, mob.getPersistentData().getInt("grandia_floor"))
                : GrandiaDungeonGenerator.getFloorForPos(BlockPos.containing(mob.position()));
        return mobFloor == playerFloor;
    }

    private static String bossBarKey(String entityId, int floor) {
        String id = entityId == null ? "" : entityId.toLowerCase(Locale.ROOT);
        // Floor 10 always gets void_blossom. Otherwise the first matching substring wins:
        // minecraft:skeleton maps to supreme_bonescaller, and any id containing golem maps to
        // ender_golem. Unmatched ids use the floor ranges below, so floor 12 gives kobolediator
        // and floor 30 gives ignis.
        if (floor == 10) {
            return "void_blossom";
        }
        if (id.contains("void_blossom")) {
            return "void_blossom";
        }
        if (id.contains("supreme_bonescaller") || id.contains("bonescaller") || id.contains("skeleton")) {
            return "supreme_bonescaller";
        }
        if (id.contains("kobolediator")) {
            return "kobolediator";
        }
        if (id.contains("aptrgangr")) {
            return "aptrgangr";
        }
        if (id.contains("spider_matriarch") || id.contains("matriarch")) {
            return "spider_matriarch";
        }
        if (id.contains("lord_pumpkinhead") || id.contains("pumpkin")) {
            return "lord_pumpkinhead";
        }
        if (id.contains("ignis")) {
            return "ignis";
        }
        if (id.contains("ender_golem") || id.contains("ender_guardian") || id.contains("golem")) {
            return "ender_golem";
        }
        if (floor <= 5) {
            return "supreme_bonescaller";
        }
        if (floor <= 10) {
            return "void_blossom";
        }
        if (floor <= 15) {
            return "kobolediator";
        }
        if (floor <= 20) {
            return "lord_pumpkinhead";
        }
        if (floor <= 25) {
            return "ender_golem";
        }
        return "ignis";
    }

    private static int bossPhase(Mob boss, String entityId, String key) {
        String id = entityId == null ? "" : entityId.toLowerCase(Locale.ROOT);
        // Phases are reported only for the ignis key or an ignis id; every other boss reports 0.
        if (!"ignis".equals(key) && !id.contains("ignis")) {
            return 0;
        }
        try {
            // getMethod finds only public methods, inherited ones included. A number result is
            // used with negatives clamped to 0, and anything else falls through to the health
            // check.
            Object value = boss.getClass().getMethod("getBossPhase").invoke(boss);
            if (value instanceof Number number) {
                return Math.max(0, number.intValue());
            }
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException ignored) {
            // No usable getBossPhase method; fall back to a health breakpoint.
        }
        // Example: a boss with max health 1000 reports phase 1 at 670 health or less.
        return boss.getHealth() <= boss.getMaxHealth() * 0.67F ? 1 : 0;
    }
}

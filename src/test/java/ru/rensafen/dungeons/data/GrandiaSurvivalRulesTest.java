/*
 * Drives Grandia's hunger, healing and run statistics through server ticks, heal calls, kills,
 * deaths and logout on the shared test player. Results are read back from GrandiaPlayerData,
 * GrandiaRunTracker and the saved disk data. fresh clears the inventory, resets the run survival
 * state and restores health, because the host and player carry over between tests. The intervals
 * asserted here are pinned by stepping one tick short of each boundary and then onto it: 400 ticks
 * per hunger point on Normal, 120 ticks per point of starvation damage, and 80 ticks per
 * regenerated point at full hunger.
 */
package ru.rensafen.dungeons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import host.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;

/** Grandia hunger in place of the game's, and the run's kills and deaths, as ticks and fights drive them. */
class GrandiaSurvivalRulesTest {

    private static ServerPlayer fresh(HostExample host) {
        ServerPlayer player = host.player();
        player.getInventory().clearContent();
        host.run("select 1");
        // Resetting the run state leaves hunger at 100, the value the drain test starts from.
        GrandiaSurvivalHandler.resetRunSurvivalState(player);
        player.setHealth(player.getMaxHealth());
        return player;
    }

    @Test
    void hungerDrainsOnePointPerFourHundredTicksOnNormalAndAnEmptyStomachHurts() {
        HostExample host = GrandiaTestHost.ready();
        ServerPlayer player = fresh(host);
        UUID id = player.getUUID();
        // 399 ticks leave hunger at 100 and the next one takes it to 99, so the drain happens on
        // exactly the 400th tick.
        host.tick(399);
        assertEquals(100, GrandiaPlayerData.getHunger(id));
        host.tick(1);
        assertEquals(99, GrandiaPlayerData.getHunger(id));

        host.run("/grandia hunger set 0");
        float health = player.getHealth();
        // At zero hunger, 119 ticks cost nothing and the 120th costs exactly 1 health.
        host.tick(119);
        assertEquals(health, player.getHealth());
        host.tick(1);
        assertEquals(health - 1.0F, player.getHealth());
        // Refilling hunger and health keeps the starved state out of later tests.
        fresh(host);
    }

    @Test
    void smallHealsAreCancelledAndHungerRegeneratesOnePointAtItsOwnPace() {
        HostExample host = GrandiaTestHost.ready();
        ServerPlayer player = fresh(host);
        player.setHealth(10.0F);
        // A 1-point heal is cancelled outright while a 4-point heal goes through whole (10 to 14),
        // so the cutoff lies above 1 and at or below 4.
        player.heal(1.0F);
        assertEquals(10.0F, player.getHealth());
        player.heal(4.0F);
        assertEquals(14.0F, player.getHealth());
        // Hunger 100: one point every 80 ticks.
        host.tick(79);
        assertEquals(14.0F, player.getHealth());
        // The 80th tick adds exactly one point, taking health from 14 to 15.
        host.tick(1);
        assertEquals(15.0F, player.getHealth());
        // Full health again for the tests that follow.
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void theRunCountsThePlayersKillsAndDeaths() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // The zombie is placed one block from the player, so the kill is credited to the player's
        // run.
        Zombie zombie = EntityType.ZOMBIE.create(host.level());
        zombie.moveTo(host.player().getX() + 1, host.player().getY(), host.player().getZ());
        host.level().addFreshEntity(zombie);
        int kills = GrandiaRunTracker.getKills(id);
        int deaths = GrandiaRunTracker.getDeaths(id);
        GrandiaTestHost.run("kill " + zombie.getId());
        assertEquals(kills + 1, GrandiaRunTracker.getKills(id));
        GrandiaTestHost.run("die");
        assertEquals(deaths + 1, GrandiaRunTracker.getDeaths(id));
        // The run index after the death is deaths + 2, which makes it run one ahead of the death
        // count: each death starts a new run.
        assertEquals(deaths + 2, GrandiaRunTracker.getRunIndex(id));
        // Calling ready() again brings the dead player back to the prepared state for later tests.
        GrandiaTestHost.ready();
    }

    @Test
    void theRunTimerStopsAtLogout() throws InterruptedException {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        try {
            // The logout event is posted directly. run_seconds is then read from the saved file,
            // with -1 if the key is absent.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(host.player()));
            int saved = GrandiaDiskData.getInt(GrandiaDiskData.load(id), "run_seconds", -1);
            // Sleeping a little over a second means a timer that was still running would have
            // moved past the saved value.
            Thread.sleep(1100);
            assertEquals(saved, GrandiaRunTracker.getRunSeconds(id));
        } finally {
            // Posting the login event in finally restarts the player's session even when the
            // assertion fails.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        }
    }
}

/*
 * Tests of the /grandia command tree, run as the player through the shared host's console via
 * GrandiaTestHost.run. Each test resets the player with ready(), runs command lines, and checks
 * both the printed feedback and what GrandiaPlayerData, GrandiaExtraSlotsData, the level or the
 * config files hold afterwards. Because the host is shared, tests put back the class, backpack,
 * command mode and effects they change.
 */
package ru.rensafen.dungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.data.GrandiaSubclass;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

/** The /grandia tree run as the player through the host's console. */
class GrandiaCommandsTest {

    /**
     * Shorthand for GrandiaTestHost.run, which joins the printed output of all lines.
     */
    private static String run(String... lines) {
        return GrandiaTestHost.run(lines);
    }

    @Test
    void playerDataCommandsChangeThePlayersData() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // Starts at level 3 with no experience.
        run("/grandia class set warrior", "/grandia exp set 0", "/grandia level set 3");
        // 150 experience at level 3 gives exactly one level and leaves 0, so level 3 needs 150.
        // Coins end at 40 + 2 = 42, points at 3 + 1 = 4 and hunger at 50 - 20 = 30.
        String out = run("/grandia exp add 150", "/grandia money set 40", "/grandia money add 2", "/grandia points set 3",
                "/grandia points add 1", "/grandia hunger set 50", "/grandia hunger add -20");
        assertTrue(out.contains("Gained 1 level(s)"), out);
        assertEquals(4, GrandiaPlayerData.getLevel(id));
        assertEquals(0, GrandiaPlayerData.getExp(id));
        assertEquals(42, GrandiaPlayerData.getCoins(id));
        assertEquals(30, GrandiaPlayerData.getHunger(id));
        assertEquals(4, GrandiaPlayerData.getSkillPoints(id));

        // Setting Strength to 2 costs nothing, but the add spends 2 of the 4 points.
        out = run("/grandia skill set warrior_strength 2", "/grandia skill add warrior_strength", "/grandia skill list");
        assertEquals(3, GrandiaPlayerData.getSkillLevel(id, GrandiaSkill.WARRIOR_STRENGTH));
        assertEquals(2, GrandiaPlayerData.getSkillPoints(id)); // an upgrade from level 2 costs 2
        assertTrue(out.contains("Warrior's Strength: 3/15"), out);

        out = run("/grandia class unlock_all", "/grandia class set hunter", "/grandia class list");
        assertEquals(GrandiaClass.HUNTER, GrandiaPlayerData.getGrandiaClass(id));
        // ">" marks the current class, and two spaces mark the others.
        assertTrue(out.contains("> Hunter (unlocked)") && out.contains("  Summoner (unlocked)"), out);

        // The choice screen opens on the client and is closed by hand before the next commands.
        run("/grandia subclass choice");
        assertEquals("GrandiaSubclassChoiceScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        Minecraft.getInstance().setScreen(null);
        out = run("/grandia subclass list", "/grandia subclass set sniper");
        // The subclass list names commands beyond the Hunter's own, such as warden.
        assertTrue(out.contains("/grandia subclass set warden"), out);
        assertEquals(GrandiaSubclass.SNIPER, GrandiaPlayerData.getSubclass(id));
        run("/grandia subclass clear");
        assertEquals(GrandiaSubclass.NONE, GrandiaPlayerData.getSubclass(id));

        // Backpack level 3 is placed in accessory slot 6 and shows three storage rows.
        out = run("/grandia backpack set 3");
        assertTrue(out.contains("3 storage row(s) visible"), out);
        assertTrue(GrandiaExtraSlotsData.getAccessories(id).getItem(6).is(GrandiaItems.getBackpackByLevel(3)));

        run("/grandia class set warrior");
        // The Warrior ability gives strength and resistance, and the journal reports class and
        // subclass.
        out = run("/grandia ability", "/grandia journal");
        assertTrue(host.player().hasEffect(MobEffects.DAMAGE_BOOST) && host.player().hasEffect(MobEffects.DAMAGE_RESISTANCE));
        assertTrue(out.contains("Class skill used.") && out.contains("Class: Warrior, subclass: None"), out);
        // Removes the backpack and the ability's effects for later tests.
        run("/grandia backpack set 0");
        host.player().removeAllEffects();
    }

    @Test
    void theHudLearnsOfTheChangeACommandMakes() {
        GrandiaTestHost.ready();
        // The HUD is rebuilt from the new money and level without any other step.
        String hud = run("/grandia money set 4321", "/grandia level set 7", "hud");
        assertTrue(hud.contains("  4321  @"), hud);
        assertTrue(hud.contains("/250  @"), hud); // level 7 needs 250 experience
        assertFalse(hud.contains("HUD raw:"), hud);
        // huddebug adds the raw lines and is turned off again within the same call.
        hud = run("/grandia huddebug true", "hud", "/grandia huddebug false");
        assertTrue(hud.contains("HUD raw:"), hud);
    }

    @Test
    void withCommandModeOffTheEditingCommandsAreRefused() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // Coins are set to 5 while command mode is still on.
        run("/grandia money set 5");
        try {
            // With command mode off, both editing commands are refused and coins stay 5; the
            // journal still prints.
            String out = run("/grandia commands false", "/grandia money set 99", "/grandia floor set 2", "/grandia journal");
            assertTrue(out.contains("Grandia command mode is off"), out);
            assertEquals(5, GrandiaPlayerData.getCoins(id));
            assertTrue(out.contains("Grandia Journal"), out); // not gated
        } finally {
            // Runs in finally, so command mode is back on even when an assertion fails.
            run("/grandia commands true");
        }
    }

    @Test
    void badArgumentsAreReportedAndChangeNothing() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // Level 5 with no points is the state the rejected commands must leave unchanged.
        run("/grandia class set warrior", "/grandia level set 5", "/grandia points set 0");
        // Each value lies just outside its argument's range (level from 1, hunger up to 100, floor
        // up to 30), so the parser rejects it before any command runs.
        String out = run("/grandia level set 0", "/grandia hunger add 101", "/grandia floor set 31");
        assertTrue(out.contains("Integer must not be less than 1, found 0"), out);
        assertTrue(out.contains("Integer must not be more than 100, found 101"), out);
        assertTrue(out.contains("Integer must not be more than 30, found 31"), out);
        assertEquals(5, GrandiaPlayerData.getLevel(id));

        // Each line fails for a different reason; the last names a player who is not online.
        out = run("/grandia class set druid", "/grandia skill add fireball", "/grandia subclass set druid",
                "/grandia skill add mage_mana", "/grandia skill add warrior_strength", "/grandia money set 1 Nobody");
        assertTrue(out.contains("Unknown class. Known classes: warrior, mage"), out);
        assertTrue(out.contains("Unknown skill. Known skills:"), out);
        assertTrue(out.contains("Unknown subclass."), out);
        assertTrue(out.contains("Mana Flow is a Mage skill, but the current class is Warrior."), out);
        // Upgrading Strength fails because points were set to 0.
        assertTrue(out.contains("Cannot upgrade Warrior's Strength"), out); // no skill points
        assertTrue(out.contains("No player was found"), out);
        assertEquals(GrandiaClass.WARRIOR, GrandiaPlayerData.getGrandiaClass(id));
    }

    @Test
    void floorCommandsBuildTheFloorAroundThePlayer() {
        HostExample host = GrandiaTestHost.ready();
        ServerLevel level = host.level();
        // Setting a floor builds it and moves the player onto it.
        String out = run("/grandia floor set 3");
        assertTrue(out.contains("Player moved to floor 3/30."), out);
        assertEquals(3, GrandiaPlayerData.getFloor(host.player().getUUID()));
        BlockPos spawn = GrandiaDungeonGenerator.getSpawnPos(3);
        // The player stands one block above the spawn cell.
        assertEquals(spawn.above(), host.player().blockPosition());
        // The cell below the spawn must be floor, and the one five blocks above must be ceiling.
        assertFalse(level.getBlockState(spawn.below()).isAir()); // floor
        assertFalse(level.getBlockState(spawn.above(5)).isAir()); // ceiling
        assertTrue(hasExit(level, spawn), "no exit on floor 3");

        // Breaking the floor under the spawn shows whether regen rebuilds it.
        level.setBlock(spawn.below(), Blocks.AIR.defaultBlockState(), 3);
        run("/grandia dungeon regen");
        assertFalse(level.getBlockState(spawn.below()).isAir(), "regen did not rebuild the floor");

        // A boss floor holds its emergency key chest on the spawn cell; the generator's own
        // reachability check must still pass on the first attempt.
        PrintStream err = System.err;
        // Standard error is redirected into a buffer while the goto runs and restored in finally,
        // so the generator's warnings can be searched.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            out = run("/grandia dungeon goto 5");
        } finally {
            System.setErr(err);
        }
        String warnings = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Player moved to floor 5/30."), out);
        // The log must hold no connectivity failure for floor 5.
        assertFalse(warnings.contains("failed connectivity"), warnings);
        assertEquals(GrandiaDungeonGenerator.getSpawnPos(5).above(), host.player().blockPosition());
        assertTrue(hasExit(level, GrandiaDungeonGenerator.getSpawnPos(5)), "no exit on floor 5");
        run("/grandia floor set 3"); // off the boss floor, whose arena leash would pull the player back
    }

    private static boolean hasExit(ServerLevel level, BlockPos spawn) {
        // Scans a 261 by 261 square at the spawn's own height only and returns on the first exit
        // block found.
        for (int dx = -130; dx <= 130; dx++) {
            for (int dz = -130; dz <= 130; dz++) {
                if (level.getBlockState(spawn.offset(dx, 0, dz)).is(GrandiaBlocks.DUNGEON_EXIT.get())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void debugCommandsWriteTheirFilesAndReport() throws Exception {
        GrandiaTestHost.ready();
        // All debug output files land in the mod's folder under the config directory.
        Path dir = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
        String out = run("/grandia debug dump_entities Minecraft", "/grandia debug dump_items",
                "/grandia debug generate_epicfight_capabilities", "/grandia debug reload_mobs");
        // Each debug command reports its file path, and the files hold the expected entries.
        assertTrue(out.contains("entries -> " + dir.resolve("entity_dump_minecraft.txt")), out);
        assertTrue(Files.readAllLines(dir.resolve("entity_dump_minecraft.txt")).contains("minecraft:player"));
        assertTrue(out.contains("equipment entries -> " + dir.resolve("item_dump.json")), out);
        assertTrue(Files.readString(dir.resolve("item_dump.json")).contains("minecraft:iron_sword"));
        // Without the Epic Fight jar, the capability generator only reports that it is missing.
        assertTrue(out.contains("Epic Fight jar not found"), out);
        assertTrue(out.contains("Grandia external mob configs reloaded."), out);
    }

    @Test
    void everyValidateTopicRunsAndFindsTheSourceMarkers() {
        GrandiaTestHost.ready();
        // Every topic must print a report that starts with "Grandia " and contains " validation".
        String[] topics = {"loot", "consumables", "dew", "traps", "identification", "item_mappings", "keys", "texture_sheets",
                "grass_dew", "alchemy", "progression", "wands", "music", "gui", "ui", "death_reset", "torches", "bags",
                "rings_artifacts", "boss_arenas", "wand_sounds"};
        Map<String, String> out = new HashMap<>();
        for (String topic : topics) {
            out.put(topic, run("/grandia validate " + topic));
            assertTrue(out.get(topic).startsWith("Grandia ") && out.get(topic).contains(" validation"), topic + ": " + out.get(topic));
        }
        // These five topics must report no warnings at all.
        for (String topic : new String[] {"death_reset", "torches", "rings_artifacts", "boss_arenas", "dew"}) {
            assertTrue(out.get(topic).contains("warnings=0"), topic + ": " + out.get(topic));
        }
        assertTrue(out.get("gui").contains("count=3, warnings=3"), out.get("gui")); // only the three missing PNGs
        String bags = out.get("bags");
        // The bags report must contain none of these three failure phrases.
        assertFalse(bags.contains("filter missing") || bags.contains("Right click should open bag GUI") || bags.contains("rejection debug missing"), bags);
        // The default loot config names vanilla items; all of them must be in the registry.
        assertFalse(out.get("loot").contains("Missing registry item"), out.get("loot"));
    }
}

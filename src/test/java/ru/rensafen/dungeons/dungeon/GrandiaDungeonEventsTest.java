/*
 * Exercises the dungeon's event handlers end to end: kills, boss deaths, player death and respawn,
 * login, NPC and block interactions, grass breaking, per-tick rules and mob pools read from
 * config. Floors are rebuilt with "/grandia floor set" and "/grandia dungeon regen" under a
 * temporary mob_pools.json of vanilla mobs. Mobs are then found by their grandia_floor_N and tier
 * tags, and NPCs by grandia_npc_id in their persistent data. Results come from GrandiaPlayerData,
 * GrandiaRunTracker, the world, and the text of host commands such as "screen" and "hud". All
 * tests share one host and player, so several clear boss flags or rewrite the class mask before
 * acting.
 */
package ru.rensafen.dungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.client.GrandiaClassSelectionScreen;
import ru.rensafen.dungeons.client.GrandiaSubclassChoiceScreen;
import ru.rensafen.dungeons.data.GrandiaDiskData;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaRunTracker;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.item.GrandiaSeedItem;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

class GrandiaDungeonEventsTest {

    /** A ready player on the floor, built anew. */
    private static HostExample floor(int floor) throws Exception {
        GrandiaTestHost.ready();
        return build(floor);
    }

    /**
     * Builds the floor anew with vanilla mobs (the default pools name other mods' mobs), as a user would configure,
     * and moves the player there, keeping what the test has set up so far.
     */
    private static HostExample build(int floor) throws Exception {
        // The regen runs inside the pools swap, so the rebuilt floor spawns from the temporary
        // vanilla pools, not the default ones.
        return withVanillaMobs(() -> GrandiaTestHost.run("/grandia floor set " + floor, "/grandia dungeon regen"));
    }

    /** Runs the body with vanilla mobs in the pools. */
    private static HostExample withVanillaMobs(Runnable body) throws Exception {
        // Each tier, ordinary, elite and boss, names a single vanilla mob, so what a rebuilt floor
        // spawns can be found by tag and type.
        return withMobPools("{\"1_30\": {\"ordinary\": [\"minecraft:zombie\"], \"elite\": [\"minecraft:skeleton\"], \"boss\": [\"minecraft:zombie\"]}}", body);
    }

    /** Runs the body with the given pools file in place, then restores what was there. */
    private static HostExample withMobPools(String json, Runnable body) throws Exception {
        HostExample host = GrandiaTestHost.host();
        Path pools = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons/mob_pools.json");
        // A null here records that no file existed before, so cleanup deletes the test's file
        // rather than writing one back.
        String saved = Files.exists(pools) ? Files.readString(pools) : null;
        Files.writeString(pools, json);
        try {
            // reload_mobs makes the game read the new file before the body runs. The second reload
            // in finally puts the restored pools back in force, even if the body throws.
            GrandiaTestHost.run("/grandia debug reload_mobs");
            body.run();
        } finally {
            if (saved == null) {
                Files.delete(pools);
            } else {
                Files.writeString(pools, saved);
            }
            GrandiaTestHost.run("/grandia debug reload_mobs");
        }
        return host;
    }

    private static Entity nearest(Predicate<Entity> test) {
        HostExample host = GrandiaTestHost.host();
        Entity best = null;
        for (Entity e : host.level().getAllEntities()) {
            // Only living entities that pass the predicate compete, and the squared distance to
            // the player picks the closest without computing square roots.
            if (e.isAlive() && test.test(e) && (best == null || e.distanceToSqr(host.player()) < best.distanceToSqr(host.player()))) {
                best = e;
            }
        }
        // Fails the test here instead of handing a null to the caller.
        assertTrue(best != null, "no such entity");
        return best;
    }

    private static Entity npc(String id) {
        return nearest(e -> e instanceof Villager && id.equals(e.getPersistentData().getString("grandia_npc_id")));
    }

    private static Entity floorMob(int floor, String tag) {
        // Both tags must match: the floor tag keeps mobs of other built floors out, and the second
        // tag picks the tier or quest role.
        return nearest(e -> e instanceof Mob && e.getTags().contains("grandia_floor_" + floor) && e.getTags().contains(tag));
    }

    private static List<BlockPos> blocks(int floor, Block block) {
        BlockPos spawn = GrandiaDungeonGenerator.getSpawnPos(floor);
        List<BlockPos> found = new ArrayList<>();
        // The scan covers a 151 by 151 square, from 20 blocks before the spawn to 130 past it on x
        // and z, on the spawn's height only. Blocks on any other layer are not found.
        for (int x = -20; x <= 130; x++) {
            for (int z = -20; z <= 130; z++) {
                if (GrandiaTestHost.host().level().getBlockState(spawn.offset(x, 0, z)).is(block)) {
                    found.add(spawn.offset(x, 0, z));
                }
            }
        }
        return found;
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** Takes the NPC's quest afresh (decline clears progress, then accept), through its menu. */
    private static void acceptQuest(Entity npc) {
        // Closing the menu with esc leaves no screen open for the next command the test runs.
        GrandiaTestHost.run("interact " + npc.getId(), "click 1", "click 0", "key esc");
    }

    @Test
    void aKillGivesTheMobsLootAndAdvancesAnAcceptedQuest() throws Exception {
        HostExample host = floor(14);
        UUID id = host.player().getUUID();
        Entity scout = npc("scout");
        acceptQuest(scout);
        int level = GrandiaPlayerData.getLevel(id);
        int exp = GrandiaPlayerData.getExp(id);

        GrandiaTestHost.run("kill " + floorMob(14, "grandia_tier_ordinary").getId());
        // Either value rising counts, because the kill may push the player up a level, which can
        // leave experience lower than before.
        assertTrue(GrandiaPlayerData.getLevel(id) > level || GrandiaPlayerData.getExp(id) > exp, "no experience for the kill");
        String screen = GrandiaTestHost.run("interact " + scout.getId(), "screen", "key esc");
        assertTrue(screen.contains("Pest Control") && screen.contains("Progress: 1/"), screen);
    }

    @Test
    void killingAQuestEliteCountsAsAFind() throws Exception {
        floor(13);
        Entity alchemist = npc("quest_wand");
        acceptQuest(alchemist);
        // The quest elite is sought on floor 22, a different floor from the one where the quest
        // was taken on 13.
        build(22);
        GrandiaTestHost.run("kill " + floorMob(22, "grandia_quest_elite").getId());
        // An NPC shows the quest of the floor the player is on.
        String screen = GrandiaTestHost.run("/grandia floor set 13", "interact " + alchemist.getId(), "screen", "key esc");
        assertTrue(screen.contains("Lost and Found") && screen.contains("Progress: 1/"), screen);
    }

    @Test
    void theFloorTenBossKillMarksTheFloorAndOffersASubclass() throws Exception {
        HostExample host = floor(10);
        UUID id = host.player().getUUID();
        // Clearing the kill flag and the subclass first makes this the floor's first boss kill
        // with a subclass still left to offer.
        GrandiaPlayerData.setBossKilled(id, 10, false);
        GrandiaTestHost.run("/grandia subclass clear");

        String out = GrandiaTestHost.run("kill " + floorMob(10, "grandia_tier_boss").getId());
        assertTrue(GrandiaPlayerData.isBossKilled(id, 10));
        assertTrue(out.contains("A subclass can now be chosen!"), out);
        // The choice screen must already be open on the client right after the kill, with no
        // further input.
        assertInstanceOf(GrandiaSubclassChoiceScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void theFloorFiveBossKillUnlocksTheMageForTheNextPicker() throws Exception {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // Only the Warrior unlocked and no progress, as stored on disk, whatever earlier tests unlocked.
        GrandiaPlayerData.saveNow(id);
        GrandiaDiskData.save(id, properties -> {
            properties.setProperty("unlocked_classes_mask", "1");
            // Emptying the unlock progress as well ensures the Mage unlock can only come from the
            // boss kill below.
            properties.setProperty("class_unlock_progress", "");
        });
        GrandiaTestHost.reload(host);
        build(5);
        GrandiaPlayerData.setBossKilled(id, 5, false);

        String out = GrandiaTestHost.run("kill " + floorMob(5, "grandia_tier_boss").getId());
        assertTrue(out.contains("New class unlocked: Mage"), out);
        out = GrandiaTestHost.run("die", "respawn", "screen");
        // After death and respawn, the picker opens and no longer shows the floor 5 hint, so the
        // Mage is offered as unlocked.
        assertTrue(out.contains("[screen GrandiaClassSelectionScreen") && !out.contains("defeat the boss of floor 5"), out);
    }

    @Test
    void aBossDyingWithoutAPlayerStillMarksItsFloorAndDropsItsReward() throws Exception {
        HostExample host = floor(5);
        UUID id = host.player().getUUID();
        GrandiaPlayerData.setBossKilled(id, 5, false);
        LivingEntity boss = (LivingEntity) floorMob(5, "grandia_tier_boss");
        // kill() gives the boss no player killer, yet the floor flag is set on the player's data
        // and loot appears within two blocks of the boss.
        boss.kill();
        assertTrue(GrandiaPlayerData.isBossKilled(id, 5));
        assertFalse(host.level().getEntitiesOfClass(ItemEntity.class, boss.getBoundingBox().inflate(2), e -> true).isEmpty(), "no reward dropped");
    }

    @Test
    void deathResetsTheRunAndTheRespawnOpensClassSelection() throws Exception {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // The floor, level, money and a zombie kill give the run state that the death must wipe,
        // checked by the kills count just below.
        GrandiaTestHost.run("/grandia floor set 3", "/grandia level set 5", "/grandia money set 40", "spawn minecraft:zombie", "kill nearest");
        GrandiaPlayerData.addKey(id, GrandiaItems.DUNGEON_KEY.get(), 2);
        GrandiaExtraSlotsData.getStorage(id).setItem(0, new ItemStack(Items.BREAD));
        Path minimap = FMLPaths.GAMEDIR.get().resolve("grandia_dungeons/minimap/" + id + ".properties");
        Files.createDirectories(minimap.getParent());
        // An empty minimap file is enough: the death must delete it, whatever it holds.
        Files.writeString(minimap, "");
        assertTrue(GrandiaRunTracker.getKills(id) > 0);

        assertTrue(GrandiaTestHost.run("die").contains("[you died]"));
        // The death resets level to 1, coins to 0, floor to 1, keys to 0, stored items to empty
        // and run kills to 0.
        assertEquals(1, GrandiaPlayerData.getLevel(id));
        assertEquals(0, GrandiaPlayerData.getCoins(id));
        assertEquals(1, GrandiaPlayerData.getFloor(id));
        assertEquals(0, GrandiaPlayerData.getKeyCount(id, GrandiaItems.DUNGEON_KEY.get()));
        assertTrue(GrandiaExtraSlotsData.getStorage(id).isEmpty());
        assertEquals(0, GrandiaRunTracker.getKills(id));
        assertFalse(Files.exists(minimap), "the client's map memory was not reset");

        GrandiaTestHost.run("respawn");
        assertInstanceOf(GrandiaClassSelectionScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void aLoginOrRespawnOpensClassSelectionOnlyWithoutAClass() {
        HostExample host = GrandiaTestHost.ready();
        GrandiaPlayerData.setClassSelected(host.player().getUUID(), false);
        // The login event is posted directly, so only the class-selected flag decides whether the
        // picker opens.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertInstanceOf(GrandiaClassSelectionScreen.class, Minecraft.getInstance().screen);

        GrandiaPlayerData.setClassSelected(host.player().getUUID(), true);
        // The screen is closed first, so a null afterwards shows the second login opened nothing.
        Minecraft.getInstance().setScreen(null);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertNull(Minecraft.getInstance().screen);
        // A respawn that follows no death (back from the End) keeps the chosen class.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(host.player()));
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void theGeneratedVillagersOpenTheTraderSmithAndQuestMenus() {
        GrandiaTestHost.ready();
        // Floor 18 holds the blacksmith and the lost adventurer, and floor 6 the trader; each
        // interaction is closed with esc before the next.
        GrandiaTestHost.run("/grandia floor set 18");
        assertTrue(GrandiaTestHost.run("interact " + npc("blacksmith").getId(), "key esc").contains("[screen GrandiaSmithScreen"));
        assertTrue(GrandiaTestHost.run("interact " + npc("lost_adventurer").getId(), "key esc").contains("[screen GrandiaQuestNpcScreen"));
        GrandiaTestHost.run("/grandia floor set 6");
        assertTrue(GrandiaTestHost.run("interact " + npc("trader").getId(), "key esc").contains("[screen GrandiaTraderScreen"));
    }

    @Test
    void rightClicksOpenTheAlchemyTableAndABag() {
        HostExample host = GrandiaTestHost.ready();
        GrandiaTestHost.run("/grandia floor set 13");
        // get(0) takes the first table found and throws if the scanned layer of floor 13 has none.
        BlockPos table = blocks(13, GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get()).get(0);
        assertTrue(GrandiaTestHost.run("useon " + at(table), "key esc").contains("[screen GrandiaAlchemyScreen"));

        // The bag goes into the selected hotbar slot, so the bare "use" command acts with it.
        host.player().getInventory().setItem(host.player().getInventory().selected, new ItemStack(GrandiaItems.SEED_BAG.get()));
        assertTrue(GrandiaTestHost.run("use", "key esc").contains("[screen GrandiaBagScreen \"Seed Bag\"]"));
    }

    @Test
    void breakingDungeonGrassRollsDewOrASeed() {
        HostExample host = GrandiaTestHost.ready();
        ItemStack waterskin = new ItemStack(GrandiaItems.WATERSKIN.get());
        // The waterskin is held so that a dew roll can fill it, which DewFlaskItem.dew then reads.
        host.player().getInventory().setItem(host.player().getInventory().selected, waterskin);
        boolean rolled = false;
        // Each grass block rolls about one in seven, and a floor may hold little grass: up to ten
        // floors' grass makes a miss unlikely.
        for (int floor = 11; floor <= 20 && !rolled; floor++) {
            GrandiaTestHost.run("/grandia floor set " + floor);
            for (BlockPos grass : blocks(floor, GrandiaBlocks.DUNGEON_GRASS.get())) {
                GrandiaTestHost.run("break " + at(grass));
                // The break must leave air, whether or not anything dropped.
                assertTrue(host.level().getBlockState(grass).isAir());
                // A roll is seen either as dew in the held waterskin or as a seed item lying
                // within one block of the broken grass.
                rolled = DewFlaskItem.dew(waterskin) > 0 || !host.level().getEntitiesOfClass(ItemEntity.class, new AABB(grass).inflate(1),
                        e -> e.getItem().getItem() instanceof GrandiaSeedItem).isEmpty();
                if (rolled) {
                    break;
                }
            }
        }
        assertTrue(rolled, "no grass gave dew or a seed");
    }

    @Test
    void theTickRulesPinBossHealthShowItsBarLeashTheArenaAndExpireTorches() throws Exception {
        HostExample host = floor(10);
        GrandiaPlayerData.setBossKilled(host.player().getUUID(), 10, false);
        // Marked temporary torches go both into the inventory and into storage slot 0, so the
        // expiry must reach both places.
        host.player().getInventory().add(GrandiaEquipment.markTemporaryTorchStack(new ItemStack(Items.TORCH, 3)));
        GrandiaExtraSlotsData.getStorage(host.player().getUUID()).setItem(0, GrandiaEquipment.markTemporaryTorchStack(new ItemStack(Items.TORCH, 2)));
        Mob boss = (Mob) floorMob(10, "grandia_tier_boss");
        // A 40-point boss is raised to 500 maximum health within five ticks, the value the HUD bar
        // then shows as 500/500.
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        boss.setHealth(40.0F);
        GrandiaTestHost.run("tick 5");
        assertEquals(500.0F, boss.getMaxHealth());
        assertTrue(GrandiaTestHost.run("hud").contains("500/500"));
        boss.setHealth(450.0F);
        GrandiaTestHost.run("tick 5");
        // Damage taken after the pin stays: health must not climb back above 450.
        assertTrue(boss.getHealth() <= 450.0F, "the damage was healed: " + boss.getHealth());

        BlockPos away = GrandiaDungeonGenerator.getSpawnPos(9);
        boss.teleportTo(away.getX(), away.getY(), away.getZ());
        // The boss is moved to floor 9's start and the player walks there too. After 20 ticks both
        // stand on floor 10 again, so the arena pulls the player back along with the boss.
        GrandiaTestHost.run("walk " + at(away), "tick 20");
        assertEquals(10, GrandiaDungeonGenerator.getFloorForPos(boss.blockPosition()));
        assertEquals(10, GrandiaDungeonGenerator.getFloorForPos(host.player().blockPosition()));

        // 6000 ticks is enough for every marked torch to be gone, from the inventory and from
        // storage alike.
        GrandiaTestHost.run("tick 6000");
        for (int slot = 0; slot < host.player().getInventory().getContainerSize(); slot++) {
            assertFalse(host.player().getInventory().getItem(slot).is(Items.TORCH), "the temporary torches are still there");
        }
        assertTrue(GrandiaExtraSlotsData.getStorage(host.player().getUUID()).isEmpty(), "the stored torches are still there");
    }

    @Test
    void aMissingBossComesBackOnlyWhileThePlayerStandsOnItsFloor() throws Exception {
        HostExample host = GrandiaTestHost.ready();
        GrandiaPlayerData.setBossKilled(host.player().getUUID(), 10, false);
        // The box reaches 200 blocks around floor 10's start, so it holds the whole arena's boss
        // wherever it stands.
        AABB arena = new AABB(GrandiaDungeonGenerator.getSpawnPos(10)).inflate(200);
        Predicate<Mob> boss = m -> m.getTags().contains("grandia_tier_boss");
        withVanillaMobs(() -> {
            GrandiaTestHost.run("/grandia floor set 10", "/grandia dungeon regen");
            host.level().getEntitiesOfClass(Mob.class, arena, boss).forEach(Entity::discard);
            // With the player away at 0 65 0, 40 ticks bring no boss back. Walking to the floor's
            // start and waiting 20 ticks must respawn it.
            GrandiaTestHost.run("walk 0 65 0", "tick 40");
            assertTrue(host.level().getEntitiesOfClass(Mob.class, arena, boss).isEmpty());
            GrandiaTestHost.run("walk " + at(GrandiaDungeonGenerator.getSpawnPos(10)), "tick 20");
            assertFalse(host.level().getEntitiesOfClass(Mob.class, arena, boss).isEmpty());
        });
    }

    /** An ordinary mob spawned at the floor's start from a pool holding just the one entry. */
    private static Mob spawnFromPool(int floor, String entry) throws Exception {
        // A one-element array carries the mob out of the lambda, which can only capture
        // effectively final locals.
        Mob[] spawned = new Mob[1];
        // Random(1) fixes the seed, and the pool holds just this entry, so both calls spawn the
        // same kind of mob.
        withMobPools("{\"1_30\": {\"ordinary\": [" + entry + "]}}", () -> spawned[0] = GrandiaExternalMobs.spawnFloorMob(
                GrandiaTestHost.host().level(), GrandiaDungeonGenerator.getSpawnPos(floor), floor, new Random(1), "ordinary", false));
        // The mob is discarded straight away, and its attributes stay readable on the returned
        // object for the comparisons.
        spawned[0].discard();
        return spawned[0];
    }

    @Test
    void aPoolEntrysHealthAndDamageMultipliersScaleItsMob() throws Exception {
        GrandiaTestHost.ready();
        Mob plain = spawnFromPool(12, "\"minecraft:zombie\"");
        Mob strong = spawnFromPool(12, "{\"entity\": \"minecraft:zombie\", \"health_multiplier\": 2.0, \"damage_multiplier\": 3.0}");
        assertEquals(plain.getAttribute(Attributes.MAX_HEALTH).getBaseValue() * 2.0, strong.getAttribute(Attributes.MAX_HEALTH).getBaseValue(), 1.0E-6);
        assertEquals(plain.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() * 3.0, strong.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue(), 1.0E-6);
        // Health is filled up to the raised maximum rather than left at the mob's base value.
        assertEquals(strong.getMaxHealth(), strong.getHealth());
    }

    @Test
    void hittingAMobShowsTheDamageOnTheHud() {
        HostExample host = GrandiaTestHost.ready();
        GrandiaTestHost.run("spawn minecraft:zombie");
        // Within one block of the player there is only the zombie just spawned at the player's
        // position.
        LivingEntity zombie = (LivingEntity) nearest(e -> e instanceof Mob && e.distanceToSqr(host.player()) < 1);
        float before = zombie.getHealth();
        GrandiaTestHost.run("attack " + zombie.getId());
        float amount = before - zombie.getHealth();
        // Amounts of 10 or more are rounded to whole numbers and smaller ones keep one decimal,
        // with the ROOT locale fixing a dot as the mark. For example, 12.4 gives "12" and 3 gives
        // "3.0".
        String text = amount >= 10 ? Integer.toString(Math.round(amount)) : String.format(Locale.ROOT, "%.1f", amount);
        String hud = GrandiaTestHost.run("hud");
        // The zombie is discarded before the assert, so it does not remain in the world if the
        // check fails.
        zombie.discard();
        assertTrue(amount > 0 && hud.contains("  " + text + "  @"), hud);
    }
}

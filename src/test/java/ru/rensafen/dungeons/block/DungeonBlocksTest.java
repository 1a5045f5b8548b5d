/*
 * Tests of the dungeon blocks, played through the shared host. Each test first calls
 * GrandiaTestHost.ready() to reset the player. It then places blocks in the server level by hand
 * or has the generator build a floor. It drives the player with console lines such as "useon x y
 * z", "walk" and "tick", and checks both the printed messages and GrandiaPlayerData. The host and
 * its level stay alive across tests, so tests undo what they change: they spend leftover keys,
 * restore the mob pool file, remove placed blocks and set the class back to Warrior.
 */
package ru.rensafen.dungeons.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

class DungeonBlocksTest {

    /**
     * Formats a position as three space-separated coordinates, the form the console's useon and
     * walk lines take; for example (-300, 121, -300) becomes "-300 121 -300".
     */
    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** The positions of a block on the floor around the player, as the generator left them. */
    private static List<BlockPos> find(HostExample host, Block block) {
        // Scans a box of 241 by 241 columns, 7 blocks high (405,007 positions), centred on the
        // player's block position. Hits come in x, then z, then y order, and the list is empty
        // when none match; callers that take get(0) need at least one hit.
        List<BlockPos> found = new ArrayList<>();
        BlockPos p = host.player().blockPosition();
        for (int x = -120; x <= 120; x++) {
            for (int z = -120; z <= 120; z++) {
                for (int y = -3; y <= 3; y++) {
                    if (host.level().getBlockState(p.offset(x, y, z)).is(block)) {
                        found.add(p.offset(x, y, z));
                    }
                }
            }
        }
        return found;
    }

    @Test
    void aLockedDoorOrChestOpensWithItsKeyAndNotWithout() {
        // Starts from the known state ready() sets up, whatever earlier tests did with the shared
        // player.
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // A fixed spot far from the world spawn, used so the door and chest stand apart from any
        // generated floor.
        BlockPos door = new BlockPos(-300, 120, -300);
        host.level().setBlock(door, GrandiaBlocks.DUNGEON_LOCKED_DOOR.get().defaultBlockState(), 3);
        // The door needs both halves; the test clicks the top half and later expects both to turn
        // to air.
        host.level().setBlock(door.above(), GrandiaBlocks.DUNGEON_LOCKED_DOOR_TOP.get().defaultBlockState(), 3);
        // consumeKey returns true while it can take one key, so this loop drains the count to zero
        // before the first click.
        while (GrandiaPlayerData.consumeKey(id, GrandiaItems.DUNGEON_KEY.get(), 1)) {
            // spend whatever keys earlier tests left
        }

        // With no key, using the door must print the refusal and leave the door in place.
        String out = GrandiaTestHost.run("useon " + at(door.above()));
        assertTrue(out.contains("This door needs a Dungeon Key."), out);
        assertTrue(host.level().getBlockState(door).is(GrandiaBlocks.DUNGEON_LOCKED_DOOR.get()));
        BlockPos chest = door.offset(3, 0, 0);
        // The chest goes three blocks along x from the door and is checked for the same refusal.
        host.level().setBlock(chest, GrandiaBlocks.DUNGEON_TREASURE_CHEST.get().defaultBlockState(), 3);
        out = GrandiaTestHost.run("useon " + at(chest));
        assertTrue(out.contains("This chest needs a Dungeon Key."), out);
        // The chest is removed before a key is handed out, so the key can only go to the door.
        host.level().setBlock(chest, Blocks.AIR.defaultBlockState(), 3);

        // A key picked up from the ground counts as a key the door can take.
        ItemEntity key = new ItemEntity(host.level(), host.player().getX(), host.player().getY(), host.player().getZ(), new ItemStack(GrandiaItems.DUNGEON_KEY.get()));
        host.level().addFreshEntity(key);
        // One tick lets the player pick up the item entity spawned at its own feet.
        GrandiaTestHost.run("tick");
        out = GrandiaTestHost.run("useon " + at(door.above()));
        assertTrue(out.contains("The Dungeon Key opens the door."), out);
        assertTrue(host.level().getBlockState(door).isAir() && host.level().getBlockState(door.above()).isAir());
        // Opening the door took the one key picked up, so the count is back to 0.
        assertEquals(0, GrandiaPlayerData.getKeyCount(id, GrandiaItems.DUNGEON_KEY.get()));
    }

    /**
     * Sums all three key kinds, so a chest counts as giving loot whichever kind it hands out.
     */
    private static int keys(UUID id) {
        return GrandiaPlayerData.getKeyCount(id, GrandiaItems.DUNGEON_KEY.get()) + GrandiaPlayerData.getKeyCount(id, GrandiaItems.GOLDEN_KEY.get())
                + GrandiaPlayerData.getKeyCount(id, GrandiaItems.PLATINUM_KEY.get());
    }

    @Test
    void aChestGivesItsLootOnce() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // A fresh layout, as a new run builds: no chest of it is opened yet.
        GrandiaDungeonGenerator.rerollRunGenerationSeed(host.level());
        // Floor 3 is set and then rebuilt with the rerolled seed.
        GrandiaTestHost.run("/grandia floor set 3", "/grandia dungeon regen");
        List<BlockPos> chests = find(host, GrandiaBlocks.DUNGEON_KEY_CHEST.get());
        // The test needs at least one key chest on the regenerated floor.
        assertFalse(chests.isEmpty());
        int before = keys(id);
        StringBuilder first = new StringBuilder();
        // Every chest found is used once, and all printed lines are collected.
        for (BlockPos chest : chests) {
            first.append(GrandiaTestHost.run("useon " + at(chest)));
        }
        int after = keys(id);
        // At least one chest must have reported keys, and the key total must have risen.
        assertTrue(first.toString().contains("key(s) in the chest") && after > before, first.toString());

        StringBuilder again = new StringBuilder();
        // A second pass over the same chests must give nothing.
        for (BlockPos chest : chests) {
            again.append(GrandiaTestHost.run("useon " + at(chest)));
        }
        assertTrue(again.toString().contains("You have already opened this chest.") && !again.toString().contains("Chest opened."), again.toString());
        // The key total is the same as after the first pass.
        assertEquals(after, keys(id));
    }

    @Test
    void regeneratingAFloorForgetsItsInteractiveChests() {
        GrandiaTestHost.ready();
        // Floor 3's spawn position serves only as a place to record a chest type.
        BlockPos pos = GrandiaDungeonGenerator.getSpawnPos(3);
        GrandiaDungeonGenerator.rememberInteractiveChest(pos, GrandiaDungeonGenerator.InteractiveRoomType.ARMORED_GUARD);
        GrandiaTestHost.run("/grandia floor set 3", "/grandia dungeon regen");
        // After the regen, taking the recorded type returns null, so the record was dropped.
        assertNull(GrandiaDungeonGenerator.takeInteractiveChestType(pos));
    }

    @Test
    void theBossFloorExitRefusesWhileTheBossLives() throws Exception {
        HostExample host = GrandiaTestHost.ready();
        // The default pools name mobs of other mods; vanilla zombies stand in, as a user would configure.
        Path pools = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons/mob_pools.json");
        // Keeps any existing pool file, or null when there is none, so it can be put back
        // afterwards.
        String saved = Files.exists(pools) ? Files.readString(pools) : null;
        // A single pool entry whose ordinary and boss lists both hold only minecraft:zombie.
        Files.writeString(pools, "{\"1_30\": {\"ordinary\": [\"minecraft:zombie\"], \"boss\": [\"minecraft:zombie\"]}}");
        // Floor 5 is generated while the zombie pools are loaded. The finally block restores or
        // deletes the file and reloads again, even if generation throws, so later tests get the
        // pools they had.
        try {
            GrandiaTestHost.run("/grandia debug reload_mobs", "/grandia floor set 5", "/grandia dungeon regen");
        } finally {
            if (saved == null) {
                Files.delete(pools);
            } else {
                Files.writeString(pools, saved);
            }
            GrandiaTestHost.run("/grandia debug reload_mobs");
        }
        // Marks floor 5's boss as not killed, so the exit's refusal depends on the boss alone.
        GrandiaPlayerData.setBossKilled(host.player().getUUID(), 5, false);
        // get(0) throws if the generated floor has no exit within the scanned box.
        BlockPos exit = find(host, GrandiaBlocks.DUNGEON_EXIT.get()).get(0);
        String out = GrandiaTestHost.run("useon " + at(exit));
        assertTrue(out.contains("Defeat the boss before leaving this floor."), out);
        // The refused exit leaves the player on floor 5.
        assertEquals(5, GrandiaPlayerData.getFloor(host.player().getUUID()));

        // Finds living entities tagged as dungeon bosses within 128 blocks of the player's box and
        // kills each one through the console by entity id.
        for (LivingEntity boss : host.level().getEntitiesOfClass(LivingEntity.class, host.player().getBoundingBox().inflate(128),
                e -> e.isAlive() && e.getTags().contains("grandia_dungeon_boss"))) {
            GrandiaTestHost.run("kill " + boss.getId());
        }
        out = GrandiaTestHost.run("useon " + at(exit));
        // With the boss gone, the same exit moves the player to floor 6.
        assertTrue(out.contains("Floor 6"), out);
        assertEquals(6, GrandiaPlayerData.getFloor(host.player().getUUID()));
    }

    @Test
    void theEntranceLeavesTheDungeonAndOneOutsideBringsThePlayerBack() {
        HostExample host = GrandiaTestHost.ready();
        // Setting floor 2 places the player inside the dungeon; that position is recorded for the
        // return check.
        GrandiaTestHost.run("/grandia floor set 2");
        BlockPos inside = host.player().blockPosition();
        String out = GrandiaTestHost.run("useon " + at(find(host, GrandiaBlocks.DUNGEON_ENTRANCE.get()).get(0)));
        assertTrue(out.contains("You left the dungeon."), out);
        assertFalse(GrandiaDungeonGenerator.isInsideDungeon(host.player().blockPosition()));

        // A new entrance is placed two blocks along x from where the player now stands outside.
        BlockPos outside = host.player().blockPosition().offset(2, 0, 0);
        host.level().setBlock(outside, GrandiaBlocks.DUNGEON_ENTRANCE.get().defaultBlockState(), 3);
        out = GrandiaTestHost.run("useon " + at(outside));
        // The entrance is removed right after use, so the overworld spot is clear again.
        host.level().setBlock(outside, Blocks.AIR.defaultBlockState(), 3);
        assertTrue(out.contains("Floor 2"), out);
        // A squared distance of at most 2 allows one block of drift on up to two axes; for example
        // an offset of (1, 0, 1) gives 2.
        assertTrue(host.player().blockPosition().distSqr(inside) <= 2, host.player().blockPosition() + " vs " + inside);
    }

    @Test
    void aTrapHurtsAHunterWithTrapSenseLess() {
        HostExample host = GrandiaTestHost.ready();
        // The trap spot is far from spawn; index 0 of taken holds the Warrior's damage and index 1
        // the Hunter's.
        BlockPos trap = new BlockPos(-320, 120, -320);
        float[] taken = new float[2];
        // Each row is run as one call; the Hunter row also sets hunter_traps to level 15.
        String[][] setups = {{"/grandia class set warrior"}, {"/grandia class set hunter", "/grandia skill set hunter_traps 15"}};
        for (int i = 0; i < 2; i++) {
            GrandiaTestHost.run(setups[i]);
            // The player first stands one block above the trap's height, five blocks along z from
            // it, so placing the trap does not trigger it.
            GrandiaTestHost.run("walk " + trap.getX() + " " + (trap.getY() + 1) + " " + (trap.getZ() + 5));
            host.level().setBlock(trap, GrandiaBlocks.DUNGEON_TRAP.get().defaultBlockState()
                    .setValue(DungeonTrapBlock.TRAP_TYPE, DungeonTrapBlock.TrapType.DART), 3);
            GrandiaTestHost.run("tick 20");
            // Health is topped up after the wait, so the damage is measured from full health.
            host.player().setHealth(host.player().getMaxHealth());
            float health = host.player().getHealth();
            // Walking onto the cell above the trap triggers it.
            String out = GrandiaTestHost.run("walk " + trap.getX() + " " + (trap.getY() + 1) + " " + trap.getZ());
            assertTrue(out.contains("Trap triggered: "), out);
            // A triggered dart trap is gone from the level.
            assertTrue(host.level().getBlockState(trap).isAir());
            taken[i] = health - host.player().getHealth();
        }
        // Puts the class back to Warrior for later tests.
        GrandiaTestHost.run("/grandia class set warrior");
        // The Warrior must take some damage, and the Hunter less than 70% of it; for example 4.0
        // against anything under 2.8.
        assertTrue(taken[0] > 0 && taken[1] < taken[0] * 0.7F, taken[0] + " vs " + taken[1]);
    }
}

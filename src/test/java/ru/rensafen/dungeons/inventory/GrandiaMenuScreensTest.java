/*
 * Drives each mod screen with mouse clicks at the coordinates the screen draws, then checks that
 * the server-side menu or player data changed. clickOn finds a label in the host's screen dump by
 * regular expression and clicks just inside its position. clickSlot works out a slot's position
 * from the container screen's origin, read by reflection, plus the slot's own offset. Items, a
 * placed alchemy table and villagers tagged with an NPC id set up each case. Most tests end by
 * pressing esc and discarding any villager they spawned.
 */
package ru.rensafen.dungeons.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.Slot;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

/** Each menu screen over its menu: the mouse on what the screen draws reaches the server's menu. */
class GrandiaMenuScreensTest {

    /**
     * Clears the inventory and accessory slots and selects hotbar slot 1; unlike clean() in the
     * other two classes, storage is left untouched.
     */
    private static HostExample clean() {
        HostExample host = GrandiaTestHost.ready();
        host.player().getInventory().clearContent();
        GrandiaExtraSlotsData.getAccessories(host.player().getUUID()).clearContent();
        host.run("select 1");
        return host;
    }

    /** Clicks the open screen on a text it draws (the first match of the pattern). */
    private static String clickOn(String label) {
        String screen = GrandiaTestHost.run("screen");
        // The label is a regular expression that must fill the text part of a whole line: two
        // leading spaces, the label, two spaces, then @x,y. The first matching line wins.
        Matcher m = Pattern.compile("(?m)^  (" + label + ")  @(-?\\d+),(-?\\d+)$").matcher(screen);
        assertTrue(m.find(), label + " is not drawn:\n" + screen);
        // Clicks 2 pixels in from the drawn position and returns the matched label, a newline,
        // then the click's output, so callers can read the label from the first line.
        return m.group(1) + "\n" + GrandiaTestHost.run("mouse " + (Integer.parseInt(m.group(2)) + 2) + " " + (Integer.parseInt(m.group(3)) + 2));
    }

    /** Clicks the middle of a slot of the open container screen. */
    private static String clickSlot(int index) throws ReflectiveOperationException {
        // Only works while a container screen is open; any other screen fails the cast.
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        Slot slot = screen.getMenu().slots.get(index);
        // Slot coordinates are relative to the screen's left and top edges; adding 8 reaches the
        // centre of a 16-pixel slot.
        return GrandiaTestHost.run("mouse " + (pos(screen, "leftPos") + slot.x + 8) + " " + (pos(screen, "topPos") + slot.y + 8));
    }

    private static int pos(AbstractContainerScreen<?> screen, String name) throws ReflectiveOperationException {
        // leftPos and topPos are not public, so they are read through reflection on the class that
        // declares them.
        Field field = AbstractContainerScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(screen);
    }

    private static Villager npc(HostExample host, String npcId) {
        Villager villager = EntityType.VILLAGER.create(host.level());
        villager.moveTo(host.player().getX() + 1, host.player().getY(), host.player().getZ());
        // The grandia_npc_id tag is how these tests give a plain villager its role, such as
        // trader, scout or blacksmith.
        villager.getPersistentData().putString("grandia_npc_id", npcId);
        host.level().addFreshEntity(villager);
        return villager;
    }

    @Test
    void theGrandiaInventoryScreenPutsARingOnItsSlotWithTheMouse() throws ReflectiveOperationException {
        HostExample host = clean();
        String out = GrandiaTestHost.run("give ring_of_strength", "key e");
        assertTrue(out.contains("[screen GrandiaInventoryScreen \"Grandia Inventory\"]"), out);
        // The hotbar's first slot is menu slot 11, the first ring slot menu slot 0.
        clickSlot(11);
        // With the ring carried from the first hotbar slot, this click puts it in the first ring
        // slot, which the accessories container then holds.
        clickSlot(0);
        assertTrue(GrandiaExtraSlotsData.getAccessories(host.player().getUUID()).getItem(0).is(GrandiaItems.RING_OF_STRENGTH.get()));
        host.run("key esc");
    }

    @Test
    void theAlchemyScreenBrewsOnCreateAndItsRecipesGoBackToIt() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        BlockPos table = player.blockPosition().offset(2, 0, 0);
        // Places the table two blocks along x; flag 3 updates neighbours and sends the change to
        // clients.
        host.level().setBlock(table, GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get().defaultBlockState(), 3);
        GrandiaTestHost.run("give seed_of_healing", "give seed_of_fire", "give seed_of_frost");
        // After the table opens, shift-clicks move the three seeds from hotbar menu slots 4 to 6
        // into the inputs.
        String out = GrandiaTestHost.run("useon " + table.getX() + " " + table.getY() + " " + table.getZ(), "slot 4 shift", "slot 5 shift", "slot 6 shift");
        assertTrue(out.contains("[screen GrandiaAlchemyScreen \"Alchemy Table\"]"), out);
        clickOn("Create");
        // Result slot 3 must now hold an item whose type belongs to the potion group.
        assertEquals("potion", GrandiaItems.groupForType(GrandiaEquipment.actualTypeOr(player.containerMenu.slots.get(3).getItem(), "")));
        // The ? label is the recipes button, and Back on that screen must return to the alchemy
        // screen.
        assertTrue(clickOn("\\?").contains("[screen GrandiaAlchemyRecipesScreen \"Alchemy Recipes\"]"));
        assertTrue(clickOn("Back").contains("[screen GrandiaAlchemyScreen \"Alchemy Table\"]"));
        // Opening and leaving the recipes screen must leave the server's alchemy menu in place.
        assertInstanceOf(GrandiaAlchemyMenu.class, player.containerMenu);
        host.run("key esc");
    }

    @Test
    void theTraderScreenBuysTheOfferWhosePriceIsClicked() {
        HostExample host = clean();
        Villager trader = npc(host, "trader");
        GrandiaTestHost.run("/grandia money set 100000", "interact " + trader.getId());
        // The first drawn label made only of digits is taken as a price; it is the first line of
        // clickOn's output.
        int price = Integer.parseInt(clickOn("\\d+").lines().findFirst().orElseThrow());
        assertEquals(100000 - price, GrandiaPlayerData.getCoins(host.player().getUUID()));
        host.run("key esc");
        trader.discard();
    }

    @Test
    void theQuestScreenAcceptsAndCloses() {
        HostExample host = clean();
        Villager scout = npc(host, "scout");
        GrandiaTestHost.run("interact " + scout.getId());
        // Button 1 on an accepted quest drops it, so after reopening the screen draws Accept
        // whatever state the player started in.
        if (GrandiaQuestData.stateFor(host.player(), "scout").accepted()) {
            GrandiaTestHost.run("click 1", "interact " + scout.getId());
        }
        assertTrue(clickOn("Accept").contains("[screen closed]"));
        assertTrue(GrandiaQuestData.stateFor(host.player(), "scout").accepted());
        scout.discard();
    }

    @Test
    void theSmithScreenMergesOnCreate() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Villager smith = npc(host, "blacksmith");
        GrandiaTestHost.run("give ring_of_energy", "give ring_of_energy");
        // The return value is ignored, so the rings in inventory slots 0 and 1 must be changed in
        // place to upgrades 3 and 4.
        GrandiaEquipment.prepareGrandiaLoot(player.getInventory().getItem(0), "ring", 10, 3, false);
        GrandiaEquipment.prepareGrandiaLoot(player.getInventory().getItem(1), "ring", 10, 4, false);
        // Shift-clicks put the two rings into the smith's item and resource slots.
        GrandiaTestHost.run("interact " + smith.getId(), "slot 3 shift", "slot 4 shift");
        clickOn("Create");
        // Result slot 2 holds the merge: upgrade 3 plus upgrade 4 gives 7.
        assertEquals(7, GrandiaEquipment.upgradeLevel(player.containerMenu.slots.get(2).getItem()));
        host.run("key esc");
        smith.discard();
    }

    @Test
    void theBagScreenTakesAnItemWithTheMouse() throws ReflectiveOperationException {
        HostExample host = clean();
        String out = GrandiaTestHost.run("give seed_bag", "give seed_of_healing 3", "key alt+1");
        assertTrue(out.contains("[screen GrandiaBagScreen \"Seed Bag\"]"), out);
        // The hotbar is menu slots 24..32: the seeds from the second one into the bag's first slot.
        clickSlot(25);
        // The seeds carried from the second hotbar slot go into the bag's first slot, so all three
        // move and that inventory slot empties.
        clickSlot(0);
        assertEquals(3, host.player().containerMenu.slots.get(0).getItem().getCount());
        assertTrue(host.player().getInventory().getItem(1).isEmpty());
        host.run("key esc");
    }
}

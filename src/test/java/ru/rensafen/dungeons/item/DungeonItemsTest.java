/*
 * Checks three item behaviours through the test host: a scroll in the main hand upgrading the
 * weapon in the off hand, a carried seed losing stray custom data on a tick so a newly given seed
 * merges with it, and the inventory tooltip of a grimoire. Each test puts items on the player and
 * takes them off at the end; the first and third do this in finally so a failed assertion still
 * leaves the hands and slot 8 empty.
 */
package ru.rensafen.dungeons.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;

class DungeonItemsTest {

    @Test
    void anUpgradeScrollReadInOneHandUpgradesTheWeaponInTheOther() {
        HostExample host = GrandiaTestHost.ready();
        host.player().setItemInHand(InteractionHand.OFF_HAND, GrandiaEquipment.prepareGrandiaLoot(new ItemStack(Items.IRON_SWORD), "weapon", 10, 0, false));
        // The scroll goes in the main hand, the hand "use" acts with, while the weapon it targets
        // waits in the off hand.
        host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GrandiaItems.SCROLL_OF_UPGRADE.get()));
        try {
            String out = GrandiaTestHost.run("use");
            assertTrue(out.contains("Item upgraded to +1."), out);
            // The off-hand sword now reads upgrade level 1, and the scroll in the main hand has
            // been used up.
            assertEquals(1, GrandiaEquipment.upgradeLevel(host.player().getOffhandItem()));
            assertTrue(host.player().getMainHandItem().isEmpty());
        } finally {
            host.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void aCarriedSeedDropsStrayDataSoSeedsStack() {
        HostExample host = GrandiaTestHost.ready();
        ItemStack seed = new ItemStack(GrandiaItems.SEED_OF_HEALING.get());
        CompoundTag tag = new CompoundTag();
        // The stray unidentified flag makes this seed differ from a plain one, so it could not
        // stack with a freshly given seed unless the tick strips the flag.
        tag.putBoolean("grandia_unidentified", true);
        seed.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        host.player().getInventory().setItem(8, seed);
        GrandiaTestHost.run("tick", "give seed_of_healing");
        // A count of 2 in slot 8 shows the given seed merged into the cleaned one instead of going
        // to another slot.
        assertEquals(2, host.player().getInventory().getItem(8).getCount());
        host.player().getInventory().setItem(8, ItemStack.EMPTY);
    }

    @Test
    void aHoveredGrimoireShowsWhatItSummonsAndItsCharges() {
        HostExample host = GrandiaTestHost.ready();
        host.player().getInventory().setItem(8, new ItemStack(GrandiaItems.SUMMONER_GRIMOIRE.get()));
        try {
            String screen = GrandiaTestHost.run("inv", "screen");
            // The screen dump lists the grimoire as "[item 1 grandia_dungeons:summoner_grimoire
            // ..." with a position after '@'; a missing entry makes indexOf return -1 and
            // substring throw.
            String at = screen.substring(screen.indexOf("[item 1 grandia_dungeons:summoner_grimoire"));
            // The text between '@' and the end of the line is split at the comma, for example
            // "62,84" gives x 62 and y 84.
            String[] xy = at.substring(at.indexOf('@') + 1, at.indexOf('\n')).split(",");
            // Adding 8 to each moves the pointer 8 pixels right and down, into the item's slot:
            // the example above hovers at (70, 92).
            screen = GrandiaTestHost.run("hover " + (Integer.parseInt(xy[0]) + 8) + " " + (Integer.parseInt(xy[1]) + 8), "screen");
            assertTrue(screen.contains("Summons: Wolf") && screen.contains("Charges: 3/3"), screen);
        } finally {
            // Escape closes the screen that "inv" opened, so later tests do not start inside it.
            GrandiaTestHost.run("key esc");
            host.player().getInventory().setItem(8, ItemStack.EMPTY);
        }
    }
}

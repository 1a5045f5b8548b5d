/*
 * Checks that Grandia player progress survives a round trip through the per-player properties
 * file, and that class selection and subclass choice respond to the stored unlocks and the current
 * class. Each test starts from GrandiaTestHost.ready() and drives the mod through chat commands, a
 * client-to-server packet and direct data calls. It reads results back from GrandiaPlayerData,
 * GrandiaExtraSlotsData or the text the host's run returns. GrandiaTestHost.reload stands between
 * writing and reading, so checked values must be loaded again rather than kept in memory. The host
 * and player are shared across tests, so the first and third tests put back what they changed.
 */
package ru.rensafen.dungeons.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import host.HostExample;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.network.SelectClassPayload;

class GrandiaPlayerDataDiskTest {

    @Test
    void playerDataAndStoredStacksComeBackFromDiskAfterTheCacheIsDropped() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        GrandiaTestHost.run("/grandia money set 77", "/grandia class unlock hunter");
        ItemStack arrows = new ItemStack(Items.ARROW, 5);
        CompoundTag custom = new CompoundTag();
        custom.putInt("grandia_upgrade_level", 3);
        arrows.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        arrows.set(DataComponents.CUSTOM_NAME, Component.literal("Marked arrows"));
        // A copy goes into the slot so that arrows stays untouched as the expected value for the
        // component check after the reload.
        GrandiaExtraSlotsData.getStorage(id).setItem(4, arrows.copy());
        GrandiaExtraSlotsData.getAccessories(id).setItem(GrandiaExtraSlotsData.RING_SLOT_START, new ItemStack(Items.EMERALD));

        GrandiaTestHost.reload(host);

        // One properties file per player UUID, under the run directory's world folder, shows the
        // data reached disk.
        assertTrue(Files.isRegularFile(host.runDir().resolve("world/grandia_dungeons/players/" + id + ".properties")));
        assertEquals(77, GrandiaPlayerData.getCoins(id));
        assertTrue(GrandiaPlayerData.isClassUnlocked(id, GrandiaClass.HUNTER));
        ItemStack back = GrandiaExtraSlotsData.getStorage(id).getItem(4);
        assertTrue(back.is(Items.ARROW) && back.getCount() == 5, back.toString());
        // Comparing the CUSTOM_DATA components proves the nested tag (upgrade level 3) survived
        // serialization, not just the item and the count.
        assertEquals(arrows.get(DataComponents.CUSTOM_DATA), back.get(DataComponents.CUSTOM_DATA));
        assertEquals("Marked arrows", back.getHoverName().getString());
        assertTrue(GrandiaExtraSlotsData.getAccessories(id).getItem(GrandiaExtraSlotsData.RING_SLOT_START).is(Items.EMERALD));

        // Saving the accessories alone, with the storage never read since the cache was dropped.
        GrandiaTestHost.reload(host);
        // Only the accessories are marked changed, so the next save writes them while the storage
        // is still unloaded. The read after the following reload shows that this save did not
        // overwrite the stored arrows with an empty container.
        GrandiaExtraSlotsData.getAccessories(id).setChanged();
        GrandiaTestHost.reload(host);

        back = GrandiaExtraSlotsData.getStorage(id).getItem(4);
        assertTrue(back.is(Items.ARROW) && back.getCount() == 5, back.toString());
        // Emptying both slots keeps the arrows and the emerald out of later tests that use the
        // same player.
        GrandiaExtraSlotsData.getStorage(id).setItem(4, ItemStack.EMPTY);
        GrandiaExtraSlotsData.getAccessories(id).setItem(GrandiaExtraSlotsData.RING_SLOT_START, ItemStack.EMPTY);
    }

    /**
     * Sends the choice as a packet, as the client would, then returns the output of the host's
     * "items" command. The callers search that text for both the server's reply and the item ids
     * the player holds.
     */
    private static String select(int index) {
        PacketDistributor.sendToServer(new SelectClassPayload(index));
        return GrandiaTestHost.run("items");
    }

    @Test
    void selectingAClassRefusesLockedAndUnknownOnesAndGivesTheStarterGear() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // The kits are read from the inventory, so nothing an earlier test gave may be there.
        host.player().getInventory().clearContent();
        // Only the Warrior unlocked, whatever earlier tests unlocked: the mask as stored on disk.
        GrandiaPlayerData.saveNow(id);
        // saveNow first flushes the in-memory state, so this edit patches the latest file. The
        // reload then reads the edited mask back in place of whatever was cached.
        GrandiaDiskData.save(id, properties -> properties.setProperty("unlocked_classes_mask", "1"));
        GrandiaTestHost.reload(host);
        GrandiaClass before = GrandiaPlayerData.getGrandiaClass(id);

        // Hunter is still locked here, so the choice must be refused and must give no kit, hence
        // no bow.
        String out = select(GrandiaClass.HUNTER.ordinal());
        assertTrue(out.contains("The Hunter class is still locked."), out);
        assertFalse(out.contains("minecraft:bow"), out);
        // values().length is one past the last valid ordinal and -1 is one below the first, so
        // both ends of the index check are probed.
        assertTrue(select(GrandiaClass.values().length).contains("That class does not exist."));
        assertTrue(select(-1).contains("That class does not exist."));
        // Refused choices, locked or unknown, leave the class as it was.
        assertEquals(before, GrandiaPlayerData.getGrandiaClass(id));

        GrandiaTestHost.run("/grandia class unlock hunter");
        out = select(GrandiaClass.HUNTER.ordinal());
        assertTrue(out.contains("Class chosen: Hunter"), out);
        assertTrue(out.contains("minecraft:bow"), out);
        assertTrue(out.contains("minecraft:arrow"), out);
        assertEquals(GrandiaClass.HUNTER, GrandiaPlayerData.getGrandiaClass(id));

        out = select(GrandiaClass.WARRIOR.ordinal());
        // The kit replaces the last one: the Hunter's bow is taken back.
        assertTrue(out.contains("minecraft:wooden_sword") && !out.contains("minecraft:bow"), out);
    }

    @Test
    void theSubclassChoiceOpensForThePlayersOwnClass() {
        HostExample host = GrandiaTestHost.ready();
        try {
            // "screen" prints the open screen. Only the mage's subclasses, Battlemage and Warlock,
            // may be listed, and Berserker, which is offered elsewhere, must not be.
            String out = GrandiaTestHost.run("/grandia class set mage", "/grandia subclass choice", "screen");
            assertTrue(out.contains("[screen GrandiaSubclassChoiceScreen"), out);
            assertTrue(out.contains("Battlemage") && out.contains("Warlock") && !out.contains("Berserker"), out);
        } finally {
            // The finally block closes the screen, clears the pending choice and sets the class
            // back to Warrior. This leaves the shared player as later tests expect even when an
            // assertion fails.
            net.minecraft.client.Minecraft.getInstance().setScreen(null);
            GrandiaPlayerData.setPendingSubclassChoice(host.player().getUUID(), false);
            GrandiaTestHost.run("/grandia class set warrior");
        }
    }
}

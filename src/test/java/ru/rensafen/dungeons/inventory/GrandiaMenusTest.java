/*
 * Exercises the mod's menus through the host console. The inventory screen, alchemy table, trader,
 * quest giver, smith and seed bag are opened by key presses, block use or villager interaction,
 * then driven with slot clicks and button presses. Assertions read the server side directly: menu
 * slots, accessory and storage containers, coins, backpack rows, quest state and upgrade levels.
 * Helpers empty the containers, flag a stack as cursed, spawn a villager with a role, and list the
 * inventory for messages and checks.
 */
package ru.rensafen.dungeons.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

/** The mod's menus as the player drives them: opened by the mod's own paths, clicked through the console. */
class GrandiaMenusTest {

    /** A ready player with nothing carried, worn or stored. */
    static HostExample clean() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        host.player().getInventory().clearContent();
        GrandiaExtraSlotsData.getAccessories(id).clearContent();
        GrandiaExtraSlotsData.getStorage(id).clearContent();
        // Selecting hotbar slot 1 makes inventory slot 0 the main hand, which the bag test needs
        // when it uses the bag from that slot.
        host.run("select 1");
        return host;
    }

    static ItemStack cursed(ItemStack stack) {
        // getOrDefault lets this curse stacks that carry no custom data yet, reading an empty tag
        // instead.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean("grandia_cursed", true);
        tag.putString("grandia_curse_type", "weak");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static String items(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Each filled slot is written as index=stack followed by a space; callers search this
            // text for item names.
            if (!player.getInventory().getItem(i).isEmpty()) sb.append(i).append('=').append(player.getInventory().getItem(i)).append(' ');
        }
        return sb.toString();
    }

    private static Villager npc(HostExample host, String npcId) {
        Villager villager = EntityType.VILLAGER.create(host.level());
        villager.moveTo(host.player().getX() + 1, host.player().getY(), host.player().getZ());
        villager.getPersistentData().putString("grandia_npc_id", npcId);
        host.level().addFreshEntity(villager);
        return villager;
    }

    @Test
    void theInventoryEquipsRingsArtifactAndArmourAndKeepsCursedThingsInPlace() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        UUID id = player.getUUID();
        // Backpack level 1 leaves one storage row visible, the only row the shards can go to.
        GrandiaTestHost.run("give ring_of_strength", "give cloak_of_shadows", "give leather_helmet", "give cursed_shard 5",
                "/grandia backpack set 1", "inv");
        // Shift-clicks from the hotbar (menu slots 11..19): to the ring, artifact and head slots, then to the one visible storage row.
        String out = GrandiaTestHost.run("slot 11 shift", "slot 12 shift", "slot 13 shift", "slot 14 shift");
        assertTrue(GrandiaExtraSlotsData.getAccessories(id).getItem(0).is(GrandiaItems.RING_OF_STRENGTH.get()), out);
        assertTrue(GrandiaExtraSlotsData.getAccessories(id).getItem(5).is(GrandiaItems.CLOAK_OF_SHADOWS.get()));
        assertFalse(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        // All 5 shards moved as one stack into the first storage slot.
        assertEquals(5, GrandiaExtraSlotsData.getStorage(id).getItem(0).getCount());
        // A storage row past the backpack's is locked: nothing can be put there.
        GrandiaTestHost.run("slot 20", "slot 28");
        assertTrue(GrandiaExtraSlotsData.getStorage(id).getItem(8).isEmpty());
        GrandiaTestHost.run("slot 20");

        // A cursed ring can't be taken off; a cursed weapon can't leave the hotbar.
        cursed(GrandiaExtraSlotsData.getAccessories(id).getItem(0));
        // Inventory slot 1 is menu slot 12.
        player.getInventory().setItem(1, cursed(GrandiaEquipment.prepareGrandiaLoot(new ItemStack(net.minecraft.world.item.Items.IRON_SWORD), "weapon", 10, 0, false)));
        // Tries to take the ring, shift-move the sword, then pick the sword up; each attempt must
        // be refused with its message.
        out = GrandiaTestHost.run("slot 0", "slot 12 shift", "slot 12");
        assertTrue(out.contains("Cursed equipment cannot be removed."), out);
        assertTrue(out.contains("A cursed item is stuck in your hands."), out);
        assertFalse(GrandiaExtraSlotsData.getAccessories(id).getItem(0).isEmpty());
        assertFalse(player.getInventory().getItem(1).isEmpty());
        // Nothing carried shows that none of the refused clicks left an item on the cursor.
        assertTrue(player.containerMenu.getCarried().isEmpty());
        host.run("key esc");
        // Clears the cursed items directly, since the menu refuses to move them.
        GrandiaExtraSlotsData.getAccessories(id).clearContent();
        player.getInventory().clearContent();
    }

    @Test
    void theAlchemyTableBrewsFromThreeSeedsDismantlesAndUpgradesWands() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        BlockPos table = player.blockPosition().offset(2, 0, 0);
        // Flag 3 updates neighbours and sends the block to clients.
        host.level().setBlock(table, GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get().defaultBlockState(), 3);
        GrandiaTestHost.run("give seed_of_healing", "give seed_of_fire", "give seed_of_frost", "give wand_of_frost", "give wand_of_fireblast", "give cursed_shard 3");
        String out = GrandiaTestHost.run("useon " + table.getX() + " " + table.getY() + " " + table.getZ());
        assertTrue(out.contains("[screen GrandiaAlchemyScreen"), out);
        // Hotbar slots are menu slots 4..12; the inputs 0..2, the result 3.
        GrandiaTestHost.run("slot 4 shift", "slot 5 shift", "slot 6 shift", "click 0");
        // Button 0 has acted on the three seeds: slot 3 must hold a potion, and input 0 must be
        // empty.
        ItemStack potion = player.containerMenu.slots.get(3).getItem();
        assertEquals("potion", GrandiaItems.groupForType(GrandiaEquipment.actualTypeOr(potion, "")), potion.toString());
        assertTrue(player.containerMenu.slots.get(0).getItem().isEmpty());
        // Moves the potion out so the result slot is free for the next step.
        GrandiaTestHost.run("slot 3 shift");

        // A wand alone is dismantled into 2 + level shards.
        out = GrandiaTestHost.run("slot 7 shift", "click 0");
        assertTrue(out.contains("The wand crumbles into cursed shards."), out);
        // A level 0 wand yields 2 + 0 = 2 shards.
        assertEquals(2, player.containerMenu.slots.get(3).getItem().getCount());
        GrandiaTestHost.run("slot 3 shift");
        // With shards it is upgraded for 2 + level of them; one shard is not enough.
        out = GrandiaTestHost.run("slot 8 shift", "slot 9 1", "slot 1 1", "click 0");
        assertTrue(out.contains("Not enough cursed shards."), out);
        // A second right click adds another shard, reaching the 2 needed for +1.
        out = GrandiaTestHost.run("slot 1 1", "click 0");
        assertTrue(out.contains("Wand upgraded to +1."), out);
        assertEquals(1, GrandiaEquipment.upgradeLevel(player.containerMenu.slots.get(3).getItem()));
        // Closing hands back what is left in the table.
        GrandiaTestHost.run("key esc");
        // The upgraded wand still in the result slot must come back to the inventory when the
        // table closes.
        assertTrue(items(player).contains("wand_of_fireblast"), items(player));
    }

    @Test
    void theTraderSellsEachOfferOnceForCoinsAndRefusesWithoutThem() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Villager trader = npc(host, "trader");
        String out = host.run("interact " + trader.getId());
        assertTrue(out.contains("[screen GrandiaTraderScreen"), out);
        int offer = 0;
        while (!player.containerMenu.slots.get(offer).hasItem()) offer++;
        // Copied before buying, because a bought offer's slot is emptied.
        ItemStack wanted = player.containerMenu.slots.get(offer).getItem().copy();
        int price = ((GrandiaTraderMenu) player.containerMenu).priceForSlot(offer);

        // One coin short: the click must be refused, leaving coins and the offer untouched.
        GrandiaTestHost.run("/grandia money set " + (price - 1), "click " + offer);
        assertEquals(price - 1, GrandiaPlayerData.getCoins(player.getUUID()));
        assertTrue(player.containerMenu.slots.get(offer).hasItem());

        // Enough for two purchases, but the second click must find the offer sold. With a price of
        // 40, 85 coins leave 45, that is price + 5.
        GrandiaTestHost.run("/grandia money set " + (2 * price + 5), "click " + offer, "click " + offer);
        assertEquals(price + 5, GrandiaPlayerData.getCoins(player.getUUID()));
        assertFalse(player.containerMenu.slots.get(offer).hasItem());
        // A backpack is not put in the inventory, so either the offer was a backpack or its item
        // name appears in the listing.
        assertTrue(GrandiaItems.isBackpack(wanted.getItem()) || items(player).contains(wanted.getItem().toString()), items(player));
        // Reopened on the same floor, the bought offer stays sold.
        GrandiaTestHost.run("key esc", "interact " + trader.getId());
        assertFalse(player.containerMenu.slots.get(offer).hasItem());
        // A backpack isn't handed over: it raises the backpack level.
        int backpack = 0;
        while (!GrandiaItems.isBackpack(player.containerMenu.slots.get(backpack).getItem().getItem())) backpack++;
        int level = GrandiaItems.getBackpackLevel(player.containerMenu.slots.get(backpack).getItem().getItem());
        out = GrandiaTestHost.run("/grandia money set 100000", "click " + backpack);
        assertTrue(out.contains("Backpack upgraded to level " + level + "."), out);
        // Visible storage rows must now equal that backpack level.
        assertEquals(level, GrandiaExtraSlotsData.getVisibleStorageRows(player.getUUID()));
        host.run("key esc");
        trader.discard();
    }

    @Test
    void theTraderOffersNoBackpackAtTheHighestLevel() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Villager trader = npc(host, "trader");
        // The level is set before the screen opens, so the stock is built with the player already
        // at backpack level 5.
        String out = GrandiaTestHost.run("/grandia backpack set 5", "interact " + trader.getId());
        assertTrue(out.contains("[screen GrandiaTraderScreen"), out);
        // Checks every one of the STOCK_SIZE offer slots, empty ones included.
        for (int offer = 0; offer < GrandiaTraderMenu.STOCK_SIZE; offer++) {
            ItemStack stack = player.containerMenu.slots.get(offer).getItem();
            assertFalse(GrandiaItems.isBackpack(stack.getItem()), "offer " + offer + ": " + stack);
        }
        host.run("key esc");
        trader.discard();
    }

    @Test
    void theQuestGiverTakesDeclinesAndPaysOutOnce() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Villager monk = npc(host, "cursed_monk");
        String out = host.run("interact " + monk.getId());
        assertTrue(out.contains("[screen GrandiaQuestNpcScreen"), out);
        // Button 1 then button 0 leaves the quest accepted; button 1 on an accepted quest drops it
        // again.
        GrandiaTestHost.run("click 1", "click 0");
        assertTrue(GrandiaQuestData.stateFor(player, "cursed_monk").accepted());
        GrandiaTestHost.run("click 1");
        assertFalse(GrandiaQuestData.stateFor(player, "cursed_monk").accepted());
        // Not done yet: nothing to claim.
        GrandiaTestHost.run("click 0", "click 2");
        assertFalse(GrandiaQuestData.stateFor(player, "cursed_monk").claimed());
        // Whatever the quest asks for, done through the mod's own progress hooks.
        for (int i = 0; i < 14; i++) {
            GrandiaQuestData.onMobKilled(player, "elite", true);
            GrandiaQuestData.onAreaExplored(player);
        }
        GrandiaQuestData.onCoinsCollected(player, 1000);
        GrandiaQuestData.onItemCollected(player, new ItemStack(GrandiaItems.itemByType("seed_of_fire"), 10));
        GrandiaQuestData.onPotionBrewed(player);
        // The baseline is read after the progress hooks, so the check below measures only the
        // reward.
        int coins = GrandiaPlayerData.getCoins(player.getUUID());
        // Two claim presses: coins must rise by the reward once, not twice.
        out = GrandiaTestHost.run("click 2", "click 2");
        assertTrue(out.contains("Quest reward claimed."), out);
        assertEquals(coins + GrandiaQuestData.stateFor(player, "cursed_monk").rewardCoins(), GrandiaPlayerData.getCoins(player.getUUID()));
        host.run("key esc");
        monk.discard();
    }

    @Test
    void anAcceptedQuestStaysOnDiskWhenSavedBeforeItIsReadAgain() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Villager monk = npc(host, "cursed_monk");
        GrandiaTestHost.run("interact " + monk.getId(), "click 1", "click 0", "key esc");
        assertTrue(GrandiaQuestData.stateFor(player, "cursed_monk").accepted());

        // Reload, save, reload: the accepted state must survive a reload done before any save and
        // the save that follows it.
        GrandiaQuestData.reloadForCurrentWorld(player.getUUID());
        GrandiaQuestData.saveNow(player.getUUID());
        GrandiaQuestData.reloadForCurrentWorld(player.getUUID());

        assertTrue(GrandiaQuestData.stateFor(player, "cursed_monk").accepted());
        monk.discard();
    }

    @Test
    void theSmithMergesTwoUpgradesIntoOne() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Villager smith = npc(host, "blacksmith");
        GrandiaTestHost.run("give ring_of_energy", "give ring_of_energy", "give ring_of_energy", "give ring_of_energy");
        ItemStack three = player.getInventory().getItem(0);
        // prepareGrandiaLoot changes the given stacks in place: rings 0 and 1 get upgrades 3 and
        // 4, while rings 2 and 3 stay as given.
        GrandiaEquipment.prepareGrandiaLoot(three, "ring", 10, 3, false);
        GrandiaEquipment.prepareGrandiaLoot(player.getInventory().getItem(1), "ring", 10, 4, false);
        String out = host.run("interact " + smith.getId());
        assertTrue(out.contains("[screen GrandiaSmithScreen"), out);
        // Hotbar slots are menu slots 3..11; the item 0, the resource 1, the result 2.
        GrandiaTestHost.run("slot 3 shift", "slot 4 shift", "click 0");
        // The result is 3 + 4 = 7, and the item slot is used up.
        assertEquals(7, GrandiaEquipment.upgradeLevel(player.containerMenu.slots.get(2).getItem()));
        assertTrue(player.containerMenu.slots.get(0).getItem().isEmpty());
        // A second merge while the first result still waits doesn't destroy it.
        GrandiaTestHost.run("slot 5 shift", "slot 6 shift", "click 0", "key esc");
        assertEquals(1, countUpgraded(player, 7), items(player));
        // Plain items are no upgrades: two breads make nothing.
        player.getInventory().clearContent();
        // A right click on menu slot 3 picks up one of the two breads for the item slot, and the
        // other goes to the resource slot. Button 0 must then produce nothing.
        GrandiaTestHost.run("give bread 2", "interact " + smith.getId(), "slot 3 1", "slot 0", "slot 3", "slot 1", "click 0");
        assertTrue(player.containerMenu.slots.get(2).getItem().isEmpty(), items(player));
        host.run("key esc");
        smith.discard();
    }

    /**
     * Counts inventory stacks whose upgrade level equals the given one.
     */
    private static int countUpgraded(ServerPlayer player, int level) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (GrandiaEquipment.upgradeLevel(player.getInventory().getItem(i)) == level) n++;
        }
        return n;
    }

    @Test
    void aBagTakesOnlyItsKindAndKeepsItsContentsOnTheBag() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        // The bag lands in inventory slot 0, the seeds in slot 1 and the scroll in slot 2; use
        // opens the bag from the main hand.
        GrandiaTestHost.run("give seed_bag", "give seed_of_healing 3", "give scroll_of_upgrade");
        String out = GrandiaTestHost.run("use");
        assertTrue(out.contains("[screen GrandiaBagScreen"), out);
        // The hotbar is menu slots 24..32.
        out = GrandiaTestHost.run("slot 25 shift", "slot 26 shift", "key esc");
        assertTrue(out.contains("This item does not fit in this bag."), out);
        ItemStack bag = player.getInventory().getItem(0);
        // The contents live in the bag's custom data as a list of compound tags (NBT type 10),
        // with one entry for the seeds.
        assertTrue(bag.get(DataComponents.CUSTOM_DATA).copyTag().getList("grandia_bag_items", 10).size() == 1, bag.toString());
        assertTrue(player.getInventory().getItem(1).isEmpty());
        // Alt+1 opens the seed bag again, seeds inside.
        GrandiaTestHost.run("key alt+1");
        // The seeds stored on the bag reappear in its first slot.
        assertEquals(3, player.containerMenu.slots.get(0).getItem().getCount());
        host.run("key esc");
    }
}

/*
 * Checks equipment rules end to end against a prepared host. Items are built with
 * GrandiaEquipment.prepareGrandiaLoot or marked cursed, then placed straight into the player's
 * inventory or equipment slots. They are then exercised through host console commands (inv,
 * screen, hover, slot, key, attack, give) or direct server calls such as hurt and use. Assertions
 * read back upgrade levels, curse flags, health, coins and kill counts. Each test starts from
 * clean(), and tests that spawn mobs or kill the player discard or respawn them before returning.
 */
package ru.rensafen.dungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import host.HostExample;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaRunTracker;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

/** GrandiaEquipment's event rules, the custom pickup and the summons' rules, through the host's events. */
class GrandiaEquipmentRulesTest {

    /**
     * Clears the three containers the tests inspect and selects hotbar slot 1, so an item written
     * to inventory slot 0 is the main-hand item.
     */
    private static HostExample clean() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        host.player().getInventory().clearContent();
        GrandiaExtraSlotsData.getAccessories(id).clearContent();
        GrandiaExtraSlotsData.getStorage(id).clearContent();
        host.run("select 1");
        return host;
    }

    private static ItemStack sword(int upgrade) {
        // Builds an iron sword as weapon loot whose upgrade level is the given number; the scroll
        // test reads back 3 before the scroll and 4 after.
        return GrandiaEquipment.prepareGrandiaLoot(new ItemStack(Items.IRON_SWORD), "weapon", 10, upgrade, true);
    }

    private static ItemStack cursed(ItemStack stack) {
        // Reads custom data without a default, so the stack must already carry it, as sword() loot
        // does. copyTag gives a separate tag, which is why the edited tag is written back with
        // set.
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        tag.putBoolean("grandia_cursed", true);
        tag.putString("grandia_curse_type", "clumsy");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static Zombie zombie(HostExample host) {
        Zombie zombie = EntityType.ZOMBIE.create(host.level());
        // Places the zombie one block along x from the player, so it stands beside them.
        zombie.moveTo(host.player().getX() + 1, host.player().getY(), host.player().getZ());
        host.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void aHoveredSlotShowsTheModsTooltipAndAScrollDroppedOnAWeaponUpgradesIt() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        player.getInventory().setItem(0, sword(3));
        player.getInventory().setItem(1, new ItemStack(GrandiaItems.SCROLL_OF_UPGRADE.get(), 2));
        host.run("inv");
        String screen = host.run("screen");
        // Cuts the screen dump from the sword's item entry on; the text after '@' up to the line
        // end holds its x,y position.
        String at = screen.substring(screen.indexOf("[item 1 minecraft:iron_sword"));
        String[] xy = at.substring(at.indexOf('@') + 1, at.indexOf('\n')).split(",");
        // Hovers 8 pixels in from that position, the middle of a 16-pixel item icon, so the
        // sword's tooltip is drawn.
        host.run("hover " + (Integer.parseInt(xy[0]) + 8) + " " + (Integer.parseInt(xy[1]) + 8));
        screen = host.run("screen");
        assertTrue(screen.contains("Upgrade: +3"), screen);

        // Right-clicking the carried scroll onto the sword (hotbar slots are menu slots 11..19).
        host.run("slot 12");
        // Slot 12 is the second hotbar slot, so the first click picks up both scrolls. The right
        // click (button 1) on slot 11 applies one to the sword, taking it from +3 to +4 and
        // leaving one scroll carried.
        host.run("slot 11 1");
        assertEquals(4, GrandiaEquipment.upgradeLevel(player.getInventory().getItem(0)));
        assertEquals(1, player.containerMenu.getCarried().getCount());
        host.run("key esc");
    }

    @Test
    void aCursedWeaponCanBeNeitherTossedNorLeftInAnotherSlot() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        player.getInventory().setItem(0, cursed(sword(0)));
        host.tick(1);
        String out = host.run("key q");
        assertTrue(out.contains("A cursed item is stuck in your hands."), out);
        assertFalse(player.getMainHandItem().isEmpty());
        // No item entity within 3 blocks means the toss produced no drop.
        assertTrue(host.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3)).isEmpty());

        // Moved out of the hotbar behind the menu's back, it comes back when the menu closes.
        host.run("inv");
        // Moves the sword from inventory slot 0 into storage slot 0 directly, with no menu click,
        // while the inventory menu is open.
        GrandiaExtraSlotsData.getStorage(player.getUUID()).setItem(0, player.getInventory().removeItemNoUpdate(0));
        // Closing the menu is what must bring the sword back to inventory slot 0 and empty the
        // storage slot.
        out = host.run("key esc");
        assertTrue(out.contains("A cursed item is stuck in your hands."), out);
        assertTrue(GrandiaEquipment.isCursedCombatItem(player.getInventory().getItem(0)));
        assertTrue(GrandiaExtraSlotsData.getStorage(player.getUUID()).getItem(0).isEmpty());
        // Removes the cursed sword so it does not stay in the hands after this test.
        player.getInventory().clearContent();
    }

    @Test
    void upgradesAddToTheHitAndTakeFromTheBlowAndStaffsAddAttackDamage() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Zombie zombie = zombie(host);
        float[] hits = new float[2];
        for (int i = 0; i < 2; i++) {
            player.getInventory().setItem(0, sword(i * 3));
            host.run("select 1");
            // Each hit starts from full health, so the difference read below is that single hit's
            // damage.
            zombie.setHealth(zombie.getMaxHealth());
            host.run("attack " + zombie.getId());
            hits[i] = zombie.getMaxHealth() - zombie.getHealth();
        }
        // An upgrade of 3 must add at least 3 damage, with a small float tolerance: if the plain
        // hit is 6, the upgraded one must reach about 9.
        assertTrue(hits[1] >= hits[0] + 3.0F - 1.0E-3F, hits[0] + " then " + hits[1]);

        float[] taken = new float[2];
        for (int i = 0; i < 2; i++) {
            // The same leather helmet at upgrade 0, then 5, so only the upgrade differs between
            // the two blows.
            player.setItemSlot(EquipmentSlot.HEAD, GrandiaEquipment.prepareGrandiaLoot(new ItemStack(Items.LEATHER_HELMET), "armor", 10, i * 5, true));
            host.run("select 1");
            player.setHealth(player.getMaxHealth());
            player.hurt(player.damageSources().mobAttack(zombie), 10.0F);
            taken[i] = player.getMaxHealth() - player.getHealth();
        }
        // Upgrade 5 must cut the damage taken to 80 percent: 5 taken at upgrade 0 means 4 at
        // upgrade 5.
        assertEquals(taken[0] * 0.8F, taken[1], 1.0E-3F);
        player.setHealth(player.getMaxHealth());
        zombie.discard();

        player.getInventory().clearContent();
        host.run("select 1");
        // Attack damage with an empty main hand, the baseline for the staff's bonus.
        double bare = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        host.run("give mage_starter_staff");
        assertEquals(bare + 3.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1.0E-6);
    }

    @Test
    void aStarterBowDrawsWithoutArrowsAndAPlainOneDoesNot() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        player.getInventory().setItem(0, new ItemStack(Items.BOW));
        // The cleared inventory holds no arrows, so a plain bow's use fails.
        assertEquals(InteractionResult.FAIL, Items.BOW.use(host.level(), player, InteractionHand.MAIN_HAND).getResult());
        player.getInventory().setItem(0, GrandiaEquipment.prepareGrandiaLoot(new ItemStack(Items.BOW), "bow", 10, 0, true));
        // Prepared as bow loot, the same call returns CONSUME, meaning the draw starts without
        // arrows.
        assertEquals(InteractionResult.CONSUME, Items.BOW.use(host.level(), player, InteractionHand.MAIN_HAND).getResult());
    }

    @Test
    void itemsOnTheGroundGoToTheHotbarAndCoinsToThePurse() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        int coins = GrandiaPlayerData.getCoins(player.getUUID());
        host.level().addFreshEntity(new ItemEntity(host.level(), player.getX(), player.getY(), player.getZ(), new ItemStack(GrandiaItems.CURSED_COIN.get(), 7)));
        host.level().addFreshEntity(new ItemEntity(host.level(), player.getX(), player.getY(), player.getZ(), new ItemStack(GrandiaItems.itemByType("seed_of_fire"), 2)));
        host.tick(1);
        // Coins go to the purse rather than the inventory, which is why the seeds can be found in
        // slot 0.
        assertEquals(coins + 7, GrandiaPlayerData.getCoins(player.getUUID()));
        assertEquals(2, player.getInventory().getItem(0).getCount());
        // Nothing left on the ground shows both stacks were taken by the pickup.
        assertTrue(host.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3)).isEmpty());
    }

    @Test
    void aDeadPlayerPicksNothingUpFromTheGround() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        host.run("die");
        ItemEntity seeds = new ItemEntity(host.level(), player.getX(), player.getY(), player.getZ(), new ItemStack(GrandiaItems.itemByType("seed_of_fire"), 2));
        host.level().addFreshEntity(seeds);
        host.tick(1);
        // One tick was enough for pickup in the previous test; here the seeds must stay on the
        // ground, whole.
        assertFalse(seeds.isRemoved());
        assertEquals(2, seeds.getItem().getCount());
        assertTrue(player.getInventory().isEmpty());
        // Respawns the player and removes the seeds, so what follows sees a living player and no
        // stray item.
        host.run("respawn");
        seeds.discard();
    }

    @Test
    void aSummonSparesItsOwnerAndItsKillsCountForHim() {
        HostExample host = clean();
        ServerPlayer player = host.player();
        Zombie minion = zombie(host);
        GrandiaGrimoireSummons.markMinion(player, minion, "grimoire_spider_brood", 600);
        host.run("attack " + minion.getId());
        // The owner's attack must leave the minion at full health.
        assertEquals(minion.getMaxHealth(), minion.getHealth());

        Zombie foe = zombie(host);
        int kills = GrandiaRunTracker.getKills(player.getUUID());
        // Damage dealt as a mob attack from the minion kills the foe, and the kill must count for
        // the minion's owner.
        foe.hurt(foe.damageSources().mobAttack(minion), 1000.0F);
        assertFalse(foe.isAlive());
        assertEquals(kills + 1, GrandiaRunTracker.getKills(player.getUUID()));
        minion.discard();
    }
}

/*
 * Drives the mod's items through the test host with console commands ("use", "attack", "key b",
 * "tick", "select") and checks what they change: health, effects, the stack's custom data, player
 * data and the accessory slots. Each test starts from clean, which resets class, inventory,
 * accessories, effects, health and position, each test at its own x. Then hold puts a stack in the
 * hand and returns that same object, and the assertions read that object later, so they depend on
 * the item code changing the held stack in place. Strength, hunger and skill levels are read
 * through GrandiaPlayerData by the player's UUID and outlive one test, so tests either compare
 * with a value read first, set the value by command, or restore it in finally.
 */
package ru.rensafen.dungeons.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.HostExample;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.client.GrandiaWandProjectileRenderer;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

/** The mod's items used from the console: right click (use), left click (attack), key B, ticks. */
class ItemsInUseTest {

    /** A ready warrior with nothing carried or equipped, full health, no effects, in open air at (x, 100, z) looking along +Z. */
    private static HostExample clean(double x, double z) {
        HostExample host = GrandiaTestHost.ready();
        ServerPlayer player = host.player();
        host.run("/grandia class set warrior");
        player.getInventory().clearContent();
        // Accessories are held in GrandiaExtraSlotsData by UUID, apart from the vanilla inventory,
        // so clearing the inventory alone would leave an earlier test's rings and artifacts
        // equipped.
        GrandiaExtraSlotsData.getAccessories(player.getUUID()).clearContent();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        // Yaw 0 and pitch 0 face level along +Z, which the wand, staff and grimoire tests rely on
        // when they place targets at z + 5.
        player.moveTo(x, 100, z, 0.0F, 0.0F);
        // Hotbar slot 1 becomes the main hand; the curse test reaches inventory index 1 with
        // "select 2".
        host.run("select 1");
        return host;
    }

    /** The stack in the selected hotbar slot, seen by the client too. */
    private static ItemStack hold(HostExample host, ItemStack stack) {
        host.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        host.run("select 1");
        // The caller keeps the very stack the item code will shrink or retag, so its count and
        // custom data can be checked after a use.
        return stack;
    }

    private static ItemStack stack(net.neoforged.neoforge.registries.DeferredItem<?> item) {
        return new ItemStack(item.get());
    }

    private static LivingEntity spawn(HostExample host, String type, double x, double y, double z) {
        // The spawn command's output carries the new entity's id after '#', as "#42"; the first
        // such number is looked up in the level, and output without one fails at assertTrue.
        Matcher m = Pattern.compile("#(\\d+)").matcher(host.run("spawn " + type + " " + x + " " + y + " " + z));
        assertTrue(m.find());
        return (LivingEntity) host.level().getEntity(Integer.parseInt(m.group(1)));
    }

    private static CompoundTag data(ItemStack stack) {
        // copyTag returns a copy, so a test that edits the result must store it again with
        // CustomData.of, as the curse and grimoire tests do; a stack without custom data gives an
        // empty tag, on which getInt returns 0.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Test
    void aWandSpendsAChargeHitsTheTargetInItsConeSendsTheRayAndWaitsForItsCooldown() throws Exception {
        HostExample host = clean(640.5, 640.5);
        ItemStack wand = hold(host, stack(GrandiaItems.WAND_OF_MAGIC_MISSILE));
        // Facing +Z from (640.5, 100, 640.5), this zombie stands 5 blocks straight ahead.
        LivingEntity ahead = spawn(host, "minecraft:zombie", 640.5, 100, 645.5);
        // This one is 5 blocks to the side and only 1 ahead, outside the wand's cone, so it must
        // keep its full 20 health.
        LivingEntity aside = spawn(host, "minecraft:zombie", 645.5, 100, 641.5);
        // EFFECTS is a static list on the client renderer reached by reflection; it is emptied
        // first so the size check counts only the ray of this cast.
        Field field = GrandiaWandProjectileRenderer.class.getDeclaredField("EFFECTS");
        field.setAccessible(true);
        List<?> rays = (List<?>) field.get(null);
        rays.clear();

        String out = host.run("use");
        assertTrue(out.contains("[sound grandia_dungeons:wand.magic_missile.cast]") && out.contains("[sound grandia_dungeons:wand.magic_missile.hit]"), out);
        // One missile takes 5.5 from the zombie's 20 health: 20 → 14.5.
        assertEquals(14.5F, ahead.getHealth(), 0.01F);
        assertEquals(20.0F, aside.getHealth());
        // The custom data records the charges left after the first cast: 1.
        assertEquals(1, data(wand).getInt("grandia_wand_charges"));
        assertEquals(1, rays.size());
        assertTrue(rays.get(0).toString().contains("wand_of_magic_missile"), rays.toString());

        // On cooldown: it fizzles and costs nothing; once the player's cooldowns have ticked down it casts again.
        out = host.run("use");
        assertTrue(out.contains("[sound grandia_dungeons:wand.fail]"), out);
        assertEquals(1, data(wand).getInt("grandia_wand_charges"));
        // 40 ticks let the cooldown run out; the second missile then takes another 5.5: 14.5 →
        // 9.0, and the last charge is spent.
        host.run("tick 40");
        host.run("use");
        assertEquals(9.0F, ahead.getHealth(), 0.01F);
        // Out of charges: refused without a cooldown.
        host.run("tick 40");
        out = host.run("use");
        assertTrue(out.contains("The wand has no charges left."), out);
        // A refused cast with no charges sets no cooldown on the item and deals no damage, so the
        // zombie stays at 9.0.
        assertFalse(host.player().getCooldowns().isOnCooldown(wand.getItem()));
        assertEquals(9.0F, ahead.getHealth(), 0.01F);
        // Spawned mobs are discarded so they do not stay in the level for later tests.
        ahead.discard();
        aside.discard();
    }

    @Test
    void aStaffAbsorbsTheWandInTheOffHandAndThenCastsItsSpell() {
        HostExample host = clean(660.5, 640.5);
        // The staff's use reads the off hand, so the wand is placed there before the staff is
        // taken in hand.
        host.player().setItemInHand(InteractionHand.OFF_HAND, stack(GrandiaItems.WAND_OF_FROST));
        ItemStack staff = hold(host, stack(GrandiaItems.MAGE_STARTER_STAFF));
        String out = host.run("use");
        assertTrue(out.contains("The staff absorbed the Wand of Frost."), out);
        assertTrue(host.player().getOffhandItem().isEmpty());
        // The absorbed ability is kept on the staff stack by its id, and the next use casts that
        // spell instead of absorbing.
        assertEquals("wand_of_frost", GrandiaEquipment.staffAbsorbedAbility(staff));
        // The target stands 5 blocks ahead along +Z, in front of the player.
        LivingEntity target = spawn(host, "minecraft:zombie", 660.5, 100, 645.5);
        out = host.run("use");
        assertTrue(out.contains("[sound grandia_dungeons:wand.frost.cast]"), out);
        assertTrue(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        target.discard();
    }

    @Test
    void aPotionIsDrunkOrThrownAndSplashesWhereItLands() {
        HostExample host = clean(680.5, 640.5);
        ServerPlayer player = host.player();
        // Two potions, so drinking one leaves a stack of 1 whose count can be checked rather than
        // an empty stack.
        ItemStack potions = hold(host, new ItemStack(GrandiaItems.POTION_OF_HEALING.get(), 2));
        player.setHealth(10.0F);
        host.run("use");
        // Healing is the larger of 6 and 35% of max health, capped at max health: with 20 max
        // health, 0.35 × 20 = 7 beats 6, so 10 → 17.
        assertEquals(Math.min(player.getMaxHealth(), 10.0F + Math.max(6.0F, player.getMaxHealth() * 0.35F)), player.getHealth(), 0.01F);
        assertEquals(1, potions.getCount());

        // Thrown on a dungeon floor, looking down: the left click throws instead of hitting, and the splash slows all near.
        host.run("/grandia floor set 1");
        // Pitch 90 looks straight down, so the thrown potion falls at the player's feet.
        player.moveTo(player.getX(), player.getY(), player.getZ(), 0.0F, 90.0F);
        hold(host, stack(GrandiaItems.POTION_OF_FROST));
        // The zombie stands on the player's own spot, inside the splash.
        LivingEntity zombie = spawn(host, "minecraft:zombie", player.getX(), player.getY(), player.getZ());
        host.run("attack " + zombie.getId());
        // The left click throws the potion rather than striking: the zombie keeps 20 health, the
        // hand is empty and no slowness is applied while the bottle flies.
        assertEquals(20.0F, zombie.getHealth());
        assertTrue(player.getMainHandItem().isEmpty());
        assertFalse(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // Within 10 ticks the potion lands and breaks with the glass sound.
        String out = host.run("tick 10");
        assertTrue(out.contains("[sound minecraft:block.glass.break]"), out);
        // Amplifier 2 is Slowness III on the zombie; the player, standing in the same splash, is
        // slowed as well.
        assertEquals(2, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        zombie.discard();
    }

    @Test
    void theStrengthPotionAddsOnePointOfStrength() {
        HostExample host = clean(700.5, 640.5);
        UUID id = host.player().getUUID();
        // Strength is read by UUID and may have been raised by an earlier run, so the check is
        // made against the value read before.
        int before = GrandiaPlayerData.getStrength(id);
        hold(host, stack(GrandiaItems.STRENGTH_POTION));
        String out = host.run("use");
        assertEquals(before + 1, GrandiaPlayerData.getStrength(id));
        assertTrue(out.contains("Strength increased to " + (before + 1) + "."), out);
    }

    @Test
    void aScrollAndARuneApplyTheirKindAndAnUpgradeRuneWithNothingToUpgradeIsKept() {
        HostExample host = clean(720.5, 640.5);
        ServerPlayer player = host.player();
        ItemStack scroll = hold(host, stack(GrandiaItems.SCROLL_OF_RAGE));
        host.run("use");
        assertTrue(scroll.isEmpty());
        // The rage scroll is used up and gives Strength at amplifier 1.
        assertEquals(1, player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());

        ItemStack rune = hold(host, stack(GrandiaItems.RUNE_OF_UPGRADE));
        host.run("use");
        // With nothing equipped to upgrade, the rune is kept: its count stays 1.
        assertEquals(1, rune.getCount());
        hold(host, stack(GrandiaItems.RING_OF_HASTE));
        // Using the ring equips it, into accessory slot 0 that the check below reads.
        host.run("use");
        // The same rune stack goes back into the hand, so rune still names the stack the upgrade
        // will use up.
        rune = hold(host, rune);
        String out = host.run("use");
        assertTrue(out.contains("Item upgraded to +1."), out);
        assertTrue(rune.isEmpty());
        // The ring in accessory slot 0 now has upgrade level 1.
        assertEquals(1, GrandiaEquipment.upgradeLevel(GrandiaExtraSlotsData.getAccessories(player.getUUID()).getItem(0)));
        assertTrue(player.hasEffect(MobEffects.DAMAGE_RESISTANCE));
    }

    @Test
    void identificationRevealsTheTypeAndIsKeptWhenNothingIsUnknown() {
        HostExample host = clean(740.5, 640.5);
        ServerPlayer player = host.player();
        // With true the stack is made unidentified, as its name "Unknown Ring" and the later
        // isUnidentified check on the potion show.
        ItemStack ring = GrandiaEquipment.prepareTypedLoot(player, stack(GrandiaItems.RING_OF_STRENGTH), "ring_of_strength", true);
        // The ring is only carried in inventory index 5, not worn, yet identification still finds
        // it.
        player.getInventory().setItem(5, ring);
        assertEquals("Unknown Ring", ring.getHoverName().getString());
        // Equipment comes before consumables, even an unknown potion in the other hand.
        ItemStack potion = GrandiaEquipment.prepareTypedLoot(player, stack(GrandiaItems.POTION_OF_HEALING), "potion_of_healing", true);
        player.setItemInHand(InteractionHand.OFF_HAND, potion);
        ItemStack scroll = hold(host, stack(GrandiaItems.SCROLL_OF_IDENTIFICATION));
        String out = host.run("use");
        assertTrue(out.contains("Identified: Ring of Strength"), out);
        assertEquals("Ring of Strength", ring.getHoverName().getString());
        // The unknown potion in the off hand is left unidentified because the ring was chosen
        // first, and the scroll is used up.
        assertTrue(GrandiaEquipment.isUnidentified(player.getOffhandItem()));
        assertTrue(scroll.isEmpty());
        // The potion is removed so the rune below finds nothing unknown on the player.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        ItemStack rune = hold(host, stack(GrandiaItems.RUNE_OF_IDENTIFICATION));
        out = host.run("use");
        assertTrue(out.contains("You carry no unidentified item."), out);
        // With nothing to identify, the rune is kept at count 1.
        assertEquals(1, rune.getCount());
    }

    @Test
    void aCursedArtifactStaysOnUntilAScrollLiftsTheCurse() {
        HostExample host = clean(760.5, 640.5);
        ServerPlayer player = host.player();
        ItemStack cloak = stack(GrandiaItems.CLOAK_OF_SHADOWS);
        CompoundTag tag = data(cloak);
        tag.putBoolean("grandia_cursed", true);
        // The cursed flag reaches the cloak only because the edited copy is set back as new custom
        // data.
        cloak.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        hold(host, cloak);
        assertTrue(host.run("use").contains("Artifact equipped."));
        hold(host, stack(GrandiaItems.HOURGLASS));
        // The hourglass would take the cloak's artifact slot; the curse refuses the swap and the
        // hourglass stays in hand.
        String out = host.run("use");
        assertTrue(out.contains("Cursed equipment cannot be removed."), out);
        assertTrue(player.getMainHandItem().is(GrandiaItems.HOURGLASS.get()));

        // Inventory index 1 is the second hotbar slot, reached with "select 2"; the output of both
        // commands is joined before the message check.
        player.getInventory().setItem(1, stack(GrandiaItems.SCROLL_OF_REMOVE_CURSE));
        out = host.run("select 2") + host.run("use");
        assertTrue(out.contains("The curse has been lifted."), out);
        // Back on slot 1 the hourglass now goes into accessory slot 5, and the cloak, no longer
        // cursed, comes back to the hand.
        out = host.run("select 1") + host.run("use");
        assertTrue(out.contains("Artifact equipped."), out);
        assertTrue(GrandiaExtraSlotsData.getAccessories(player.getUUID()).getItem(5).is(GrandiaItems.HOURGLASS.get()));
        assertTrue(player.getMainHandItem().is(GrandiaItems.CLOAK_OF_SHADOWS.get()));
        assertFalse(GrandiaEquipment.isCursed(player.getMainHandItem()));
    }

    @Test
    void anEquippedRingWorksOnThePlayerTickAndKeyBActivatesTheArtifact() {
        HostExample host = clean(780.5, 640.5);
        ServerPlayer player = host.player();
        hold(host, stack(GrandiaItems.RING_OF_STRENGTH));
        assertTrue(host.run("use").contains("Ring equipped."));
        host.run("tick 100");
        // After 100 player ticks the worn ring has applied Strength.
        assertTrue(player.hasEffect(MobEffects.DAMAGE_BOOST));

        hold(host, stack(GrandiaItems.HORN_OF_PLENTY));
        // Using the horn equips it in the artifact slot that key B acts on.
        host.run("use");
        // Full for longer than a recharge interval: the charge spent next is not given back at once.
        host.run("tick 1501");
        host.run("/grandia hunger set 50");
        host.run("key b");
        // Key B activates the horn, and hunger goes 50 → 85.
        assertEquals(85, GrandiaPlayerData.getHunger(player.getUUID()));
        host.run("tick 1");
        ItemStack horn = GrandiaExtraSlotsData.getAccessories(player.getUUID()).getItem(5);
        // One tick later the horn in accessory slot 5 reads 4 charges.
        assertEquals(4, data(horn).getInt("grandia_artifact_charges"));
        String out = host.run("key b");
        assertTrue(out.contains("The artifact is recharging"), out);
        // A second press while recharging is refused, and hunger stays at 85.
        assertEquals(85, GrandiaPlayerData.getHunger(player.getUUID()));

        // The hourglass slows enemies and dungeon mobs near, not a passer-by or the player's own minion.
        hold(host, stack(GrandiaItems.HOURGLASS));
        // Using the hourglass puts it in the artifact slot in place of the horn, so the next key B
        // activates it.
        host.run("use");
        LivingEntity zombie = spawn(host, "minecraft:zombie", player.getX() + 3, player.getY(), player.getZ());
        LivingEntity villager = spawn(host, "minecraft:villager", player.getX() - 3, player.getY(), player.getZ());
        // Four mobs stand 3 blocks from the player: a zombie, a villager, a wolf that the
        // persistent flag below marks as a dungeon mob, and a zombie that markMinion below makes
        // the player's minion.
        LivingEntity dungeonWolf = spawn(host, "minecraft:wolf", player.getX(), player.getY(), player.getZ() + 3);
        dungeonWolf.getPersistentData().putBoolean("grandia_dungeon_mob", true);
        Mob minion = (Mob) spawn(host, "minecraft:zombie", player.getX(), player.getY(), player.getZ() - 3);
        GrandiaGrimoireSummons.markMinion(player, minion, "summoner_grimoire", 200);
        host.run("key b");
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(dungeonWolf.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertFalse(villager.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertFalse(minion.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        zombie.discard();
        villager.discard();
        dungeonWolf.discard();
        minion.discard();
    }

    @Test
    void theWaterskinHealsWithDewAndBlessesAnAnkhOnlyWhenFull() {
        HostExample host = clean(800.5, 640.5);
        ServerPlayer player = host.player();
        ItemStack skin = stack(GrandiaItems.WATERSKIN);
        // setDew writes the dew count onto the stack, and dew reads it back.
        DewFlaskItem.setDew(skin, 3);
        hold(host, skin);
        assertFalse(host.run("use").contains("The dew heals you."));
        // At full health the drink is refused and the dew stays 3.
        assertEquals(3, DewFlaskItem.dew(skin));
        player.setHealth(10.0F);
        String out = host.run("use");
        assertTrue(out.contains("The dew heals you."), out);
        assertEquals(12.0F, player.getHealth(), 0.01F);
        // At 10 health one dew heals 2 health: 10 → 12, and dew 3 → 2.
        assertEquals(2, DewFlaskItem.dew(skin));

        // The ankh sits in the off hand, where the waterskin's use looks for it.
        player.setItemInHand(InteractionHand.OFF_HAND, stack(GrandiaItems.ANKH));
        DewFlaskItem.setDew(skin, 31);
        out = host.run("use");
        assertTrue(out.contains("A full waterskin (32 dew) is needed to bless the ankh."), out);
        // At 31 dew the blessing is refused and the plain ankh stays.
        assertTrue(player.getOffhandItem().is(GrandiaItems.ANKH.get()));
        DewFlaskItem.setDew(skin, 32);
        out = host.run("use");
        assertTrue(out.contains("The ankh is blessed with dew."), out);
        assertTrue(player.getOffhandItem().is(GrandiaItems.BLESSED_ANKH.get()));
        // At 32 the ankh becomes the blessed ankh and the waterskin is emptied, 32 → 0.
        assertEquals(0, DewFlaskItem.dew(skin));
    }

    @Test
    void aGrimoireSummonsForItsClassAndTheMinionFollowsItsOwner() {
        HostExample host = clean(12014.5, 12014.5);
        ServerPlayer player = host.player();
        ItemStack grimoire = hold(host, stack(GrandiaItems.SUMMONER_GRIMOIRE));
        // The player is still a warrior from clean, and that class is refused.
        assertTrue(host.run("use").contains("Your class cannot use this grimoire."));
        // The skill level is kept per player beyond this test and clean does not reset it, so
        // finally puts it back to 0 and the class back to warrior.
        try {
            host.run("/grandia class set summoner");
            // The skill's bonus charge is on top of the grimoire's own three.
            GrandiaPlayerData.setSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_MINION_BUFFS, 10);
            CompoundTag tag = data(grimoire);
            // 4 charges are the grimoire's 3 plus the skill's bonus one; one summon spends one: 4
            // → 3.
            tag.putInt(GrandiaGrimoireSummons.TAG_GRIMOIRE_CHARGES, 4);
            grimoire.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            String out = host.run("use");
            assertTrue(out.contains("Summoned 1 minion(s)."), out);
            assertEquals(3, data(grimoire).getInt(GrandiaGrimoireSummons.TAG_GRIMOIRE_CHARGES));
            // The minion is found among mobs within 4 blocks of the player whose owner UUID is the
            // player's; get(0) fails the test if none was summoned.
            Mob minion = host.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(4),
                    m -> player.getUUID().equals(GrandiaGrimoireSummons.ownerUuid(m))).get(0);
            // The owner walks off on the floor's ground: the minion comes after him.
            player.moveTo(player.getX(), 100, player.getZ() + 12, 0.0F, 0.0F);
            host.run("tick 40");
            assertTrue(minion.isAlive());
            // After 40 ticks the minion is alive and within 5 blocks of its owner.
            assertTrue(minion.distanceTo(player) < 5.0F, minion.toString());
            // 40 ticks after the summon the grimoire is still recharging.
            assertTrue(host.run("use").contains("The grimoire is recharging"));
            minion.discard();
        } finally {
            GrandiaPlayerData.setSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_MINION_BUFFS, 0);
            host.run("/grandia class set warrior");
        }
    }

    @Test
    void foodFeedsGrandiaHungerButNotAFullStomach() {
        HostExample host = clean(820.5, 640.5);
        UUID id = host.player().getUUID();
        ItemStack food = hold(host, new ItemStack(GrandiaItems.DUNGEON_RATION.get(), 2));
        host.run("/grandia hunger set 50");
        String out = host.run("use");
        // The ration raises hunger 50 → 85, shown out of 100.
        assertTrue(out.contains("You ate the Dungeon Ration. Hunger: 85/100"), out);
        host.run("/grandia hunger set 100");
        out = host.run("use");
        assertTrue(out.contains("You are not hungry."), out);
        // At 100 hunger the second ration is refused, so only the first was eaten: count 2 → 1 and
        // hunger stays 100.
        assertEquals(1, food.getCount());
        assertEquals(100, GrandiaPlayerData.getHunger(id));
    }
}

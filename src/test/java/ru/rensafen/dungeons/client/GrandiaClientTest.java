/*
 * Client-side tests in the same shared host. The server sends payloads with PacketDistributor, and
 * the resulting screen is read at once from Minecraft.getInstance(). Console lines "mouse x y",
 * "key", "screen" and "hud" click, press and print what is drawn. The mouse positions are on the
 * 480x270 screen the tests' own comments name. Assertions compare the printed text with
 * GrandiaPlayerData and the sound manager. Tests restore the class, subclass and open screen they
 * change.
 */
package ru.rensafen.dungeons.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import ru.rensafen.dungeons.GrandiaTestHost;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.data.GrandiaSubclass;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.network.OpenClassSelectionPayload;
import ru.rensafen.dungeons.network.ResetDungeonMapPayload;
import ru.rensafen.dungeons.registry.GrandiaItems;

/** The client side as the player meets it: screens from payloads and keys, the HUD, the world frame, the music. */
class GrandiaClientTest {

    private static Screen screen() {
        // Null when no screen is open.
        return Minecraft.getInstance().screen;
    }

    /** Puts the stack in the selected hotbar slot (slot 9). */
    private static void hold(HostExample host, ItemStack stack) {
        // "select 9" picks the last hotbar slot, which is inventory index 8 (zero-based).
        host.run("select 9");
        host.player().getInventory().setItem(8, stack);
    }

    private static Zombie zombie(HostExample host, int dx) {
        // The zombie stands dx blocks along x from the player, at the player's height and z.
        Zombie zombie = EntityType.ZOMBIE.create(host.level());
        zombie.moveTo(host.player().getX() + dx, host.player().getY(), host.player().getZ());
        host.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void theClassPickerSendsTheChosenUnlockedClassToTheServer() {
        HostExample host = GrandiaTestHost.ready();
        GrandiaTestHost.run("/grandia class unlock mage");
        // The payload is delivered inside the same process, so the picker is already open on the
        // next line.
        PacketDistributor.sendToPlayer(host.player(), new OpenClassSelectionPayload(0b11, 1, true));
        assertInstanceOf(GrandiaClassSelectionScreen.class, screen());
        // A locked card (Assassin) takes no selection, so Start stays disabled; the forced picker ignores Escape.
        String out = GrandiaTestHost.run("mouse 280 78", "mouse 230 253", "key esc", "screen");
        assertTrue(out.contains("Pick an unlocked class first"), out);
        assertInstanceOf(GrandiaClassSelectionScreen.class, screen());
        // Clicking the Mage card and then Start closes the picker and sets the class on the
        // server.
        out = GrandiaTestHost.run("mouse 230 78", "mouse 230 253");
        assertTrue(out.contains("Class chosen: Mage"), out);
        assertEquals(GrandiaClass.MAGE, GrandiaPlayerData.getGrandiaClass(host.player().getUUID()));
        assertNull(screen());
        // Restores Warrior, which ready() also sets, for tests that follow.
        GrandiaTestHost.run("/grandia class set warrior");
    }

    @Test
    void theClassPickerGivesWayToTheDeathScreenButNotToOtherScreens() {
        HostExample host = GrandiaTestHost.ready();
        PacketDistributor.sendToPlayer(host.player(), new OpenClassSelectionPayload(1, 1, true));
        assertInstanceOf(GrandiaClassSelectionScreen.class, screen());
        // The skill screen is refused while the picker is open.
        Minecraft.getInstance().setScreen(new GrandiaSkillScreen());
        assertInstanceOf(GrandiaClassSelectionScreen.class, screen());
        // The death screen alone replaces the picker; the screen is then closed by hand.
        Minecraft.getInstance().setScreen(new DeathScreen(Component.literal("You died!")));
        assertInstanceOf(DeathScreen.class, screen());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void theSubclassChoiceSendsThePickedSubclass() {
        HostExample host = GrandiaTestHost.ready();
        // The subclass choice command opens the choice screen on the client.
        String out = GrandiaTestHost.run("/grandia class set warrior", "/grandia subclass choice");
        assertInstanceOf(GrandiaSubclassChoiceScreen.class, screen(), out);
        // Both Choose buttons lie within the 480x270 screen; the first card's picks Berserker.
        out = GrandiaTestHost.run("screen");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of matches is the
        // number of pieces minus one; two buttons give three pieces.
        assertEquals(2, out.split("  Choose  @", -1).length - 1, out);
        out = GrandiaTestHost.run("mouse 125 230");
        assertTrue(out.contains("Subclass chosen: Berserker"), out);
        assertEquals(GrandiaSubclass.BERSERKER, GrandiaPlayerData.getSubclass(host.player().getUUID()));
        // Clears the subclass so later tests start without one.
        GrandiaTestHost.run("/grandia subclass clear");
    }

    @Test
    void theSkillKeyOpensTheTreeWhereAClickSpendsAPointAndNoPointsMeansNoUpgrade() {
        HostExample host = GrandiaTestHost.ready();
        UUID id = host.player().getUUID();
        // Strength starts at 0 with exactly one point to spend.
        GrandiaTestHost.run("/grandia class set warrior", "/grandia skill set warrior_strength 0", "/grandia points set 1");
        // The U key opens the skill screen.
        assertTrue(GrandiaTestHost.run("key u").contains("[screen GrandiaSkillScreen \"Skills\"]"));
        // The first card (Strength) twice: the second click finds no point left.
        GrandiaTestHost.run("mouse 200 110", "mouse 200 110");
        assertEquals(1, GrandiaPlayerData.getSkillLevel(id, GrandiaSkill.WARRIOR_STRENGTH));
        // One upgrade was bought, and the only point is spent.
        assertEquals(0, GrandiaPlayerData.getSkillPoints(id));
        // Pressing U again closes the screen.
        assertTrue(GrandiaTestHost.run("key u").contains("[screen closed]"));
    }

    @Test
    void theHudShowsThePlayersDataAndTheWaterskinsDewInsteadOfTheVanillaBars() {
        HostExample host = GrandiaTestHost.ready();
        ItemStack waterskin = new ItemStack(GrandiaItems.WATERSKIN.get());
        // The waterskin holds 5 dew, and the HUD must show it as 5 out of the flask's capacity.
        DewFlaskItem.setDew(waterskin, 5);
        hold(host, waterskin);
        GrandiaTestHost.run("/grandia class set warrior", "/grandia subclass clear", "/grandia money set 321");
        String hud = GrandiaTestHost.run("hud");
        // "  321  @" matches the coin amount set just above as a line of the HUD dump.
        assertTrue(hud.contains("Class: Warrior") && hud.contains("  321  @") && hud.contains("5/" + DewFlaskItem.capacity(waterskin)), hud);
        // The vanilla hotbar and health layers are not drawn.
        assertFalse(hud.contains("[hud minecraft:hotbar]") || hud.contains("[hud minecraft:player_health]"), hud);
        // A subclass takes the class's place.
        hud = GrandiaTestHost.run("/grandia subclass set berserker", "hud");
        assertTrue(hud.contains("Class: Berserker"), hud);
        GrandiaTestHost.run("/grandia subclass clear");
    }

    @Test
    void theBossBarShowsTheFloorsBossUntilItIsGone() {
        HostExample host = GrandiaTestHost.ready();
        // Floor 5 is the floor whose boss bar is checked.
        GrandiaTestHost.run("/grandia floor set 5");
        Zombie boss = zombie(host, 2);
        // The zombie is tagged and named as a tier boss, two blocks from the player.
        boss.addTag("grandia_tier_boss");
        boss.setCustomName(Component.literal("Bone King"));
        // After five ticks the bar shows the name and health; 20/20 is the zombie's full health.
        String hud = GrandiaTestHost.run("tick 5", "hud");
        assertTrue(hud.contains("Bone King  20/20"), hud);
        // discard removes the zombie without a death, and the bar still disappears.
        boss.discard();
        hud = GrandiaTestHost.run("tick 5", "hud");
        assertFalse(hud.contains("Bone King"), hud);
    }

    @Test
    void theMappingScrollRevealsTheFloorOnTheMapsAndANewRunForgetsIt() throws IOException {
        HostExample host = GrandiaTestHost.ready();
        ServerPlayer player = host.player();
        // The minimap memory is one properties file per player UUID under the host's run
        // directory.
        Path memory = host.runDir().resolve("grandia_dungeons/minimap/" + player.getUUID() + ".properties");
        GrandiaTestHost.run("/grandia floor set 1");
        // The reset payload removes any saved memory, so the file must not exist before the scroll
        // is read.
        PacketDistributor.sendToPlayer(player, new ResetDungeonMapPayload());
        assertFalse(Files.exists(memory));
        // A magic mapping scroll is held and then used.
        hold(host, new ItemStack(GrandiaItems.itemByType("scroll_of_magic_mapping")));
        assertTrue(GrandiaTestHost.run("use").contains("The map of this floor is revealed."));
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(memory)) {
            saved.load(in);
        }
        int known = 0;
        // The floor.1 value is Base64 of one byte per cell; every non-zero byte counts as a known
        // cell.
        for (byte tile : Base64.getDecoder().decode(saved.getProperty("floor.1"))) {
            known += tile != 0 ? 1 : 0;
        }
        // Walking only reveals a circle of radius 21 around the player (about 1400 cells).
        assertTrue(known > 2000, "revealed " + known);
        // M opens the map, "screen" prints it, and M closes it again.
        String map = GrandiaTestHost.run("key m", "screen", "key m");
        assertTrue(map.contains("Dungeon Map") && map.contains("Floor 1/30") && !map.contains("NO MAP"), map);
    }

    @Test
    void theKeysReachTheServerForTheArtifactTheBagsAndTheGrandiaInventory() {
        HostExample host = GrandiaTestHost.ready();
        // With the inventory and both extra containers empty, no artifact and no bag can be found.
        host.player().getInventory().clearContent();
        GrandiaExtraSlotsData.getAccessories(host.player().getUUID()).clearContent();
        GrandiaExtraSlotsData.getStorage(host.player().getUUID()).clearContent();
        // B asks the server for the artifact and gets the refusal.
        assertTrue(GrandiaTestHost.run("key b").contains("No artifact equipped."));
        // Alt+5 asks for the Scroll Bag, which the player does not have yet.
        assertTrue(GrandiaTestHost.run("key alt+5").contains("You have no Scroll Bag."));
        // Once a scroll bag is given, the same key opens its screen.
        assertTrue(GrandiaTestHost.run("give scroll_bag", "key alt+5").contains("[screen GrandiaBagScreen \"Scroll Bag\"]"));
        // Escape closes the bag, and E then opens the Grandia inventory screen.
        String out = GrandiaTestHost.run("key esc", "key e");
        assertTrue(out.contains("[screen GrandiaInventoryScreen \"Grandia Inventory\"]"), out);
        GrandiaTestHost.run("key esc");
    }

    @Test
    void aWandCastDrawsItsRayInTheNextFrame() {
        HostExample host = GrandiaTestHost.ready();
        hold(host, new ItemStack(GrandiaItems.itemByType("wand_of_lightning")));
        // A hundred ticks and one frame pass before the wand is used.
        GrandiaTestHost.run("tick 100", "hud");
        // The frame drawn after the cast must hold a four-vertex translucent quad with the
        // lightning projectile texture.
        String out = GrandiaTestHost.run("use", "hud");
        assertTrue(out.contains("[world] entity_translucent[grandia_dungeons:textures/effect/wands_hq/horizontal_custom_64x/"
                + "wand_lightning_projectile_hq_8f_64x64_horizontal.png], 4 vertices"), out);
    }

    @Test
    void theMusicFollowsTheFloorRulesAndSilencesOtherMusicInTheDungeon() {
        HostExample host = GrandiaTestHost.ready();
        // On floor 5 the single boss track plays.
        GrandiaTestHost.run("/grandia floor set 5", "tick");
        assertEquals(List.of("grandia_dungeons:music.boss_fight_5_25"), playing());
        GrandiaTestHost.run("/grandia floor set 6", "tick");
        // Floor 6 plays one of the ordinary tracks that share this name prefix.
        assertTrue(playing().get(0).startsWith("grandia_dungeons:music.ordinary_floors_6_9_"), playing().toString());
        // Vanilla game music is started by hand, and only one sound is still playing afterwards.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(ResourceLocation.parse("minecraft:music.game"), SoundSource.MUSIC,
                1.0F, 1.0F, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        assertEquals(1, playing().size(), playing().toString());
        // Out of the dungeon the music stops; there the class picker plays the main menu theme.
        BlockPos spawn = host.level().getSharedSpawnPos();
        // Walking to the world spawn takes the player out of the dungeon.
        GrandiaTestHost.run("walk " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ(), "tick");
        assertEquals(List.of(), playing());
        // A non-forced picker is opened outside the dungeon, and after one tick the main menu
        // theme is playing.
        PacketDistributor.sendToPlayer(host.player(), new OpenClassSelectionPayload(1, 1, false));
        GrandiaTestHost.run("tick");
        assertEquals(List.of("grandia_dungeons:music.main_menu"), playing());
        // Closes the picker left open by the payload.
        Minecraft.getInstance().setScreen(null);
    }

    private static List<String> playing() {
        // The location of each playing sound as a string, in the sound manager's order.
        return Minecraft.getInstance().getSoundManager().playing().stream().map(s -> s.getLocation().toString()).toList();
    }
}

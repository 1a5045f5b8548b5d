/*
 * Checks through GrandiaTestHost that the mod starts: exact counts of registered content and
 * payloads, the registered command, an item id lookup, and the equipment loot config file; a
 * second test runs commands as the test player and reads the translated replies.
 */
package ru.rensafen.dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class GrandiaDungeonsStartTest {

    @Test
    void theModLoadsItsRegistriesConfigsPayloadsAndCommands() {
        String summary = GrandiaTestHost.host().summary();
        // These are exact substrings, so adding any block, item, sound or menu changes the summary
        // and fails this test.
        assertTrue(summary.contains("66 blocks, 117 items, 39 sounds, 1 creative tabs, 6 menus"), summary);
        assertTrue(summary.contains("Payloads: 15"), summary);
        assertTrue(summary.contains("Commands: /grandia registered"), summary);
        assertEquals("grandia_dungeons:dungeon_key", BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "dungeon_key"))).toString());
        assertTrue(Files.exists(FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons/equipment_loot.json")));
    }

    @Test
    void aCommandRunsAsThePlayerAndTheReplyIsTranslated() {
        // The host must be ready before commands can run as the player.
        GrandiaTestHost.ready();
        String out = GrandiaTestHost.run("/grandia commands true", "/grandia exp add 5");
        assertTrue(out.contains("Grandia command mode: enabled"), out);
        assertTrue(out.contains("experience is now"), out);
    }
}

/*
 * Client-only entry point, built only on the client distribution, which just logs that the client
 * side has loaded.
 */
package ru.rensafen.dungeons;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = GrandiaDungeons.MODID, dist = Dist.CLIENT)
public class GrandiaDungeonsClient {
    public GrandiaDungeonsClient(ModContainer container) {
        GrandiaDungeons.LOGGER.info("Grandia Dungeons client loaded.");
    }
}

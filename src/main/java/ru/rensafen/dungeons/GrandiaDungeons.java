/*
 * Entry point of the mod. The constructor registers blocks, items, sounds, creative tabs and menu
 * types on the mod event bus, then subscribes a common-setup listener. That listener queues the
 * config bootstrapping for equipment, wand effects and music rules, then logs that loading
 * finished.
 */
package ru.rensafen.dungeons;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaCreativeTabs;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;
import ru.rensafen.dungeons.registry.GrandiaSounds;
import ru.rensafen.dungeons.system.GrandiaMusicRules;
import ru.rensafen.dungeons.system.GrandiaWandEffects;

@Mod(GrandiaDungeons.MODID)
public class GrandiaDungeons {

    public static final String MODID = "grandia_dungeons";
    public static final Logger LOGGER = LogUtils.getLogger();

    public GrandiaDungeons(IEventBus modEventBus, ModContainer modContainer) {
        GrandiaBlocks.register(modEventBus);
        GrandiaItems.register(modEventBus);
        GrandiaSounds.register(modEventBus);
        GrandiaCreativeTabs.register(modEventBus);
        GrandiaMenuTypes.register(modEventBus);

        // Only subscribes here; commonSetup runs later, when the loader fires the common setup
        // event.
        modEventBus.addListener(this::commonSetup);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the three bootstraps to the main thread, so the log line below can
        // print before they have run.
        event.enqueueWork(() -> {
            GrandiaEquipment.bootstrapConfigs();
            GrandiaWandEffects.bootstrapConfigs();
            GrandiaMusicRules.bootstrapConfigs();
        });
        LOGGER.info("Grandia Dungeons loaded.");
    }
}

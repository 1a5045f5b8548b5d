/*
 * Client-only startup wiring that plugs the mod's client pieces into the game. It registers two
 * HUD layers drawn above the hotbar, a screen factory for each of six menu types, a decoration on
 * waterskin item stacks, and the key bindings from GrandiaKeyMappings. Each handler runs once,
 * when the platform fires its registration event. Nothing here holds state; the registered
 * renderers, screens and keys do the work later.
 */
package ru.rensafen.dungeons.client;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.inventory.GrandiaAlchemyScreen;
import ru.rensafen.dungeons.inventory.GrandiaBagScreen;
import ru.rensafen.dungeons.inventory.GrandiaInventoryScreen;
import ru.rensafen.dungeons.inventory.GrandiaQuestNpcScreen;
import ru.rensafen.dungeons.inventory.GrandiaSmithScreen;
import ru.rensafen.dungeons.inventory.GrandiaTraderScreen;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;

/**
 * Listens on the mod event bus, and only on the physical client, so this class is not registered
 * on a dedicated server.
 */
@EventBusSubscriber(modid = "grandia_dungeons", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GrandiaClientModEvents {
    /**
     * Ids under the mod namespace that name the two overlay layers registered below.
     */
    private static final ResourceLocation GRANDIA_HUD = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "grandia_hud");
    private static final ResourceLocation GRANDIA_BOSS_BAR = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "grandia_boss_bar");

    private GrandiaClientModEvents() {
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Both layers anchor on the vanilla hotbar layer, so they draw over the hotbar, and their
        // render methods are called each time the GUI is drawn.
        event.registerAbove(VanillaGuiLayers.HOTBAR, GRANDIA_HUD, GrandiaHudOverlay::render);
        event.registerAbove(VanillaGuiLayers.HOTBAR, GRANDIA_BOSS_BAR, GrandiaBossBarOverlay::render);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each lambda builds the screen when a menu of that type is opened on this client; a menu
        // type with no entry here has no client screen to show it.
        event.register(GrandiaMenuTypes.GRANDIA_INVENTORY.get(), (menu, inventory, title) -> new GrandiaInventoryScreen(menu, inventory, title));
        event.register(GrandiaMenuTypes.ALCHEMY_TABLE.get(), (menu, inventory, title) -> new GrandiaAlchemyScreen(menu, inventory, title));
        event.register(GrandiaMenuTypes.TRADER.get(), (menu, inventory, title) -> new GrandiaTraderScreen(menu, inventory, title));
        event.register(GrandiaMenuTypes.QUEST_NPC.get(), (menu, inventory, title) -> new GrandiaQuestNpcScreen(menu, inventory, title));
        event.register(GrandiaMenuTypes.SMITH.get(), (menu, inventory, title) -> new GrandiaSmithScreen(menu, inventory, title));
        event.register(GrandiaMenuTypes.BAG.get(), (menu, inventory, title) -> new GrandiaBagScreen(menu, inventory, title));
        GrandiaDungeons.LOGGER.debug("[Grandia] Alchemy table client screen registered");
        GrandiaDungeons.LOGGER.debug("[Grandia] Trader menu opened");
    }

    @SubscribeEvent
    public static void registerItemDecorations(RegisterItemDecorationsEvent event) {
        // The decorator is attached to waterskin stacks only, so it draws over that item's icon
        // wherever item stacks are rendered in a GUI.
        event.register(GrandiaItems.WATERSKIN.get(), GrandiaWinebagItemDecorator.INSTANCE);
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Key mappings are registered here so they appear in the controls menu and have their
        // bindings saved; the loop covers all six bag keys.
        event.register(GrandiaKeyMappings.OPEN_SKILLS);
        event.register(GrandiaKeyMappings.OPEN_FULL_MAP);
        event.register(GrandiaKeyMappings.ACTIVATE_ARTIFACT);
        for (var key : GrandiaKeyMappings.OPEN_BAGS) {
            event.register(key);
        }
    }
}

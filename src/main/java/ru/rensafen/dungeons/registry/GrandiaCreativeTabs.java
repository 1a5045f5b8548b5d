/*
 * Registers one creative inventory tab for the dungeon mod through a deferred register and fills
 * it with items taken from GrandiaItems in a fixed order. The tab and its icon are built from
 * suppliers, so the items are only read after item registration. register must be given the mod
 * event bus, as with the block register.
 */
package ru.rensafen.dungeons.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GrandiaCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "grandia_dungeons");

    /**
     * The tab id is grandia_dungeons, and its title comes from the itemGroup.grandia_dungeons
     * translation key. withTabsBefore(COMBAT) places it after the vanilla combat tab in the tab
     * order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GRANDIA_DUNGEONS_TAB = CREATIVE_MODE_TABS.register("grandia_dungeons",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.grandia_dungeons"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> GrandiaItems.DUNGEON_CORE.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The order of these accept calls is the order the items appear in the
                        // tab. An item shows here only if it is named in an accept call, and the
                        // vanilla builder throws if the same item is accepted twice.
                        output.accept(GrandiaItems.DUNGEON_CORE.get());
                        output.accept(GrandiaItems.CURSED_SHARD.get());
                        output.accept(GrandiaItems.CURSED_COIN.get());
                        output.accept(GrandiaItems.DEW_DROP.get());
                        output.accept(GrandiaItems.DEW_FLASK.get());
                        output.accept(GrandiaItems.DUNGEON_KEY.get());
                        output.accept(GrandiaItems.GOLDEN_KEY.get());
                        output.accept(GrandiaItems.PLATINUM_KEY.get());
                        output.accept(GrandiaItems.ANKH.get());
                        output.accept(GrandiaItems.BLESSED_ANKH.get());
                        output.accept(GrandiaItems.WATERSKIN.get());
                        output.accept(GrandiaItems.STRENGTH_POTION.get());
                        output.accept(GrandiaItems.SCROLL_OF_UPGRADE.get());
                        output.accept(GrandiaItems.SCROLL_OF_IDENTIFICATION.get());
                        output.accept(GrandiaItems.SCROLL_OF_REMOVE_CURSE.get());
                        output.accept(GrandiaItems.RUNE_OF_IDENTIFICATION.get());
                        output.accept(GrandiaItems.DUNGEON_RATION.get());
                        output.accept(GrandiaItems.CANNED_FOOD.get());
                        output.accept(GrandiaItems.GRANDIA_BREAD.get());
                        output.accept(GrandiaItems.DRIED_MEAT.get());
                        output.accept(GrandiaItems.PIE.get());
                        output.accept(GrandiaItems.CHEESE.get());
                        output.accept(GrandiaItems.BACKPACK_LV1.get());
                        output.accept(GrandiaItems.BACKPACK_LV2.get());
                        output.accept(GrandiaItems.BACKPACK_LV3.get());
                        output.accept(GrandiaItems.BACKPACK_LV4.get());
                        output.accept(GrandiaItems.BACKPACK_LV5.get());
                        output.accept(GrandiaItems.SEED_BAG.get());
                        output.accept(GrandiaItems.WAND_BAG.get());
                        output.accept(GrandiaItems.RING_ARTIFACT_BAG.get());
                        output.accept(GrandiaItems.ARMOR_WEAPON_BAG.get());
                        output.accept(GrandiaItems.SCROLL_BAG.get());
                        output.accept(GrandiaItems.POTION_BAG.get());
                        output.accept(GrandiaItems.SUMMONER_GRIMOIRE.get());
                        output.accept(GrandiaItems.NECROMANCER_GRIMOIRE.get());
                        // From here on the entries are block items, which must exist in
                        // GrandiaItems. The door top halves, the silver, key and treasure chests,
                        // and the numbered texture blocks have no entry in this list.
                        output.accept(GrandiaItems.DUNGEON_STONE.get());
                        output.accept(GrandiaItems.DUNGEON_LOCKED_DOOR.get());
                        output.accept(GrandiaItems.DUNGEON_GOLD_DOOR.get());
                        output.accept(GrandiaItems.DUNGEON_PLATINUM_DOOR.get());
                        output.accept(GrandiaItems.DUNGEON_GOLD_CHEST.get());
                        output.accept(GrandiaItems.DUNGEON_PLATINUM_CHEST.get());
                        output.accept(GrandiaItems.DUNGEON_CHOICE_CHEST.get());
                        output.accept(GrandiaItems.DUNGEON_EXIT.get());
                        output.accept(GrandiaItems.DUNGEON_ENTRANCE.get());
                        output.accept(GrandiaItems.DUNGEON_ALCHEMY_TABLE.get());
                        output.accept(GrandiaItems.DUNGEON_TRAP.get());
                        output.accept(GrandiaItems.DUNGEON_GRASS.get());
                    })
                    .build());

    /**
     * Private constructor: the class only holds the static tab registration.
     */
    private GrandiaCreativeTabs() {
    }

    /**
     * Attaches the tab register to the bus so the tab is created during registration; without it
     * the tab never appears.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}

/*
 * Declares the mod's six menu types on one deferred register under the grandia_dungeons namespace
 * and hands that register to the mod event bus through register(bus). Each type is made with
 * IMenuTypeExtension.create, so its menu class is built from a window id, the player inventory and
 * a buffer of extra data sent by the server when the menu opens. The holders resolve only after
 * register(bus) has been called during mod setup and registration has run.
 */
package ru.rensafen.dungeons.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import ru.rensafen.dungeons.inventory.GrandiaAlchemyMenu;
import ru.rensafen.dungeons.inventory.GrandiaBagMenu;
import ru.rensafen.dungeons.inventory.GrandiaInventoryMenu;
import ru.rensafen.dungeons.inventory.GrandiaQuestNpcMenu;
import ru.rensafen.dungeons.inventory.GrandiaSmithMenu;
import ru.rensafen.dungeons.inventory.GrandiaTraderMenu;

public final class GrandiaMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "grandia_dungeons");

    /**
     * Each menu class needs a constructor matching the create factory's (window id, inventory,
     * buffer) shape for these method references to compile.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GrandiaInventoryMenu>> GRANDIA_INVENTORY = MENUS.register("grandia_inventory", () -> IMenuTypeExtension.create(GrandiaInventoryMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GrandiaAlchemyMenu>> ALCHEMY_TABLE = MENUS.register("alchemy_table", () -> IMenuTypeExtension.create(GrandiaAlchemyMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GrandiaTraderMenu>> TRADER = MENUS.register("trader", () -> IMenuTypeExtension.create(GrandiaTraderMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GrandiaQuestNpcMenu>> QUEST_NPC = MENUS.register("quest_npc", () -> IMenuTypeExtension.create(GrandiaQuestNpcMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GrandiaSmithMenu>> SMITH = MENUS.register("smith", () -> IMenuTypeExtension.create(GrandiaSmithMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GrandiaBagMenu>> BAG = MENUS.register("bag", () -> IMenuTypeExtension.create(GrandiaBagMenu::new));

    private GrandiaMenuTypes() {
    }

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}

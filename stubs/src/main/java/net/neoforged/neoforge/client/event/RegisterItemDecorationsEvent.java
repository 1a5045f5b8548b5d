// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.IItemDecorator;
/**
 * Collects item decorators by item. They go into one client-wide table, which GuiGraphics reads
 * when it draws an item's decorations.
 */
public class RegisterItemDecorationsEvent extends Event {
    private static final Map<Item, List<IItemDecorator>> DECORATORS = new HashMap<>();

    public void register(Item item, IItemDecorator decorator) {
        DECORATORS.computeIfAbsent(item, k -> new ArrayList<>()).add(decorator);
    }

    public static List<IItemDecorator> decoratorsFor(Item item) {
        return DECORATORS.getOrDefault(item, List.of());
    }

    public static Map<Item, List<IItemDecorator>> getDecorators() {
        return DECORATORS;
    }
}

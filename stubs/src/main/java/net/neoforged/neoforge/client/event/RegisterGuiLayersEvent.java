// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Collects the HUD layers the mod adds, in draw order. */
public class RegisterGuiLayersEvent extends Event {
    public record Entry(ResourceLocation id, ResourceLocation above, LayeredDraw.Layer layer) {
    }

    private final List<Entry> layers = new ArrayList<>();

    /** A layer drawn over another one (each later one over the earlier ones). */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Entry(id, other, layer));
    }

    public List<Entry> getLayers() {
        return layers;
    }
}

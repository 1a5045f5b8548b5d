// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties a block's states carry; any() is the state with each property at its first value. */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final S any;

    private StateDefinition(List<Property<?>> properties, S any) { this.properties = Collections.unmodifiableList(properties); this.any = any; }

    public S any() { return any; }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) { Collections.addAll(properties, props); return this; }

        @SuppressWarnings("unchecked")
        public StateDefinition<O, S> create() {
            java.util.Map<Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
            for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
            return new StateDefinition<>(properties, (S) new BlockState((Block) owner, values));
        }
    }
}

// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Game bus: asks for extra attribute modifiers of a stack; the host adds getAddedModifiers() to the stack's own. */
public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final List<Added> added = new ArrayList<>();

    public ItemAttributeModifierEvent(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        added.add(new Added(attribute, modifier, slot));
    }

    public List<Added> getAddedModifiers() {
        return Collections.unmodifiableList(added);
    }

    public record Added(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }
}

// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final int defense;

    public ArmorItem(EquipmentSlot slot, int defense, Properties properties) {
        super(properties.stacksTo(1));
        this.slot = slot;
        this.defense = defense;
    }

    public EquipmentSlot getEquipmentSlot() { return slot; }

    public int getDefense() { return defense; }
}

// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Game bus: worn armour is about to lose durability; the host applies getNewDamage per slot. */
public class ArmorHurtEvent extends LivingEvent {
    private final Map<EquipmentSlot, ItemStack> armor;
    private final Map<EquipmentSlot, Float> damage = new HashMap<>();

    public ArmorHurtEvent(LivingEntity entity, Map<EquipmentSlot, ItemStack> armor, float damage) {
        super(entity);
        this.armor = new HashMap<>(armor);
        armor.keySet().forEach(slot -> this.damage.put(slot, damage));
    }

    public ItemStack getArmorItemStack(EquipmentSlot slot) {
        return armor.getOrDefault(slot, ItemStack.EMPTY);
    }

    public float getNewDamage(EquipmentSlot slot) {
        return damage.getOrDefault(slot, 0F);
    }

    public void setNewDamage(EquipmentSlot slot, float value) {
        if (armor.containsKey(slot)) {
            damage.put(slot, value);
        }
    }
}

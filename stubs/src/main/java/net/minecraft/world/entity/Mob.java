// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A creature with a target; of its AI only the navigation runs in the stand-in. */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi, persistenceRequired;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.FOLLOW_RANGE, 16.0);
        defineAttribute(Attributes.ATTACK_DAMAGE, 2.0);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public void setNoAi(boolean v) { noAi = v; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public PathNavigation getNavigation() { return navigation; }
    @Override public void tick() { super.tick(); if (!noAi && isAlive()) navigation.tick(); }
    public LookControl getLookControl() { return lookControl; }
}

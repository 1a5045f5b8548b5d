// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Health, attributes, effects and equipment. hurt/heal/die pass through {@link #hooks}, which the host example may set to post its events. */
public abstract class LivingEntity extends Entity {
    /** What the host does around damage, healing and death (events); the default changes nothing. */
    public interface Hooks {
        /** The damage to apply; 0 or less cancels the hit. */
        default float onHurt(LivingEntity entity, DamageSource source, float amount) { return amount; }
        /** True cancels the death (the entity keeps its health, at least 0). */
        default boolean onDeath(LivingEntity entity, DamageSource source) { return false; }
        /** The amount to heal; 0 or less cancels. */
        default float onHeal(LivingEntity entity, float amount) { return amount; }
    }
    public static Hooks hooks = new Hooks() {};

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 20.0);
        defineAttribute(Attributes.ARMOR, 0.0);
        defineAttribute(Attributes.ARMOR_TOUGHNESS, 0.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.7);
        health = getMaxHealth();
    }

    /** Gives this entity the attribute with a base value (entities only have the attributes they were given). */
    protected void defineAttribute(Holder<Attribute> attribute, double base) {
        attributes.computeIfAbsent(attribute, AttributeInstance::new).setBaseValue(base);
    }

    // attributes
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance a = attributes.get(attribute);
        if (a == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return a.getValue();
    }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    // health
    public float getHealth() { return health; }
    public void setHealth(float v) { health = Math.max(0.0F, Math.min(getMaxHealth(), v)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) {
        amount = hooks.onHeal(this, amount);
        if (amount > 0 && health > 0) setHealth(health + amount);
    }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    /**
     * Takes the whole amount off health. Unlike the game, there is no hurt cooldown, no reduction
     * from armour, toughness or resistance, and no absorption.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || dead || health <= 0.0F) return false;
        amount = hooks.onHurt(this, source, amount);
        if (amount <= 0) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker; lastHurtByMobTimestamp = tickCount;
            attacker.lastHurtMob = this; attacker.lastHurtMobTimestamp = attacker.tickCount;
        }
        lastDamageSource = source;
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        // When the death hook cancels, health is raised to 1. A cancelled death event in the game
        // leaves health where it was.
        if (hooks.onDeath(this, source)) { if (health <= 0.0F) health = 1.0F; return; }
        dead = true;
        // Here mobs leave the level at once and drop no loot or experience. In the game they first
        // lie through a 20-tick death animation.
        onDied(source);
    }

    /** What follows a death that was not cancelled: mobs leave the level; players stay until they respawn. */
    protected void onDied(DamageSource source) { remove(RemovalReason.KILLED); }

    @Override public void kill() { hurt(damageSources().generic(), Float.MAX_VALUE); }
    /** Undoes a death (for a respawn): alive again at full health. */
    protected void revive() { dead = false; health = getMaxHealth(); lastHurtByMob = null; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    /**
     * Unlike the game, no knockback resistance is applied and no knockback event is posted.
     */
    public void knockback(double strength, double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (strength <= 0 || len < 1.0E-5) return;
        Vec3 old = getDeltaMovement();
        setDeltaMovement(old.x / 2 - dx / len * strength, onGround() ? Math.min(0.4, old.y / 2 + strength) : old.y, old.z / 2 - dz / len * strength);
    }

    /** Nothing solid between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.distanceTo(to) > 128.0) return false;
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Either replaces the stored effect or refuses it. The game keeps a weaker but longer effect
     * hidden under the stronger one and also applies the effect's attribute modifiers, which this
     * stub does not.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = effects.get(effect.getEffect().value());
        boolean replace = old == null || effect.getAmplifier() > old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && !old.isInfiniteDuration() && (effect.isInfiniteDuration() || effect.getDuration() > old.getDuration());
        if (!replace) return false;
        effects.put(effect.getEffect().value(), new MobEffectInstance(effect));
        return true;
    }
    /** Invisible while the invisibility effect lasts. */
    @Override public boolean isInvisible() { return hasEffect(MobEffects.INVISIBILITY); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect.value()); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect.value()) != null; }
    public boolean removeAllEffects() { boolean any = !effects.isEmpty(); effects.clear(); return any; }
    public Collection<MobEffectInstance> getActiveEffects() { return Collections.unmodifiableCollection(new ArrayList<>(effects.values())); }

    @Override
    public void tick() {
        super.tick();
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) if (!it.next().tick()) it.remove();
        if (health > getMaxHealth()) health = getMaxHealth();
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /** Armour FEET, LEGS, CHEST, HEAD. */
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> list = new ArrayList<>(4);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) list.add(getItemBySlot(slot));
        return list;
    }
    /**
     * Always false, so shields never block here, unlike the game.
     */
    public boolean isBlocking() { return false; }
}

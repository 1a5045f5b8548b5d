/*
 * Applies per-subclass combat, kill, tick and summon modifiers for players. Each public entry
 * point looks up the player's subclass through GrandiaPlayerData.getSubclass and runs at most one
 * matching branch. Damage hooks take an amount and return a scaled amount. Kill and tick hooks add
 * effects or healing. Two static maps hold state across calls: COOLDOWNS rate-limits bonuses
 * through ready, cooldown and pulse, and SOUL_CHARGES builds up in onKill until scaleSummon spends
 * it on the next summon.
 */
package ru.rensafen.dungeons.data;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;

/**
 * A static-only holder. Every tuning constant is a fraction that callers apply as a multiplier of
 * 1 + x for bonuses or 1 - x for reductions, so 0.15 means fifteen percent.
 */
public final class GrandiaSubclassEffects {
    public static final float BERSERKER_LOW_HP_MELEE = 0.15F;
    public static final float BERSERKER_CRITICAL_HP_MELEE = 0.25F;
    public static final float BERSERKER_CRITICAL_INCOMING = 0.05F;
    public static final float GUARDIAN_PHYSICAL_REDUCTION = 0.10F;
    public static final float GUARDIAN_HEAVY_BONUS_REDUCTION = 0.05F;
    public static final float BATTLEMAGE_WAND_DAMAGE = 0.10F;
    public static final float WARLOCK_DARK_DAMAGE = 0.12F;
    public static final float SHADOW_FIRST_HIT = 0.35F;
    public static final float SHADOW_SNEAK_BONUS = 0.20F;
    public static final float FREERUNNER_SPEED = 0.08F;
    public static final float FREERUNNER_FALL_REDUCTION = 0.50F;
    public static final float FREERUNNER_DODGE_CHANCE = 0.08F;
    public static final float TEMPLAR_UNDEAD_BONUS = 0.15F;
    public static final float TEMPLAR_UNDEAD_REDUCTION = 0.15F;
    public static final float BONE_LORD_HP = 0.25F;
    public static final float BONE_LORD_DAMAGE = 0.15F;
    public static final float BONE_LORD_DURATION = 0.20F;
    public static final float BEASTMASTER_HP = 0.20F;
    public static final float BEASTMASTER_SPEED = 0.15F;
    public static final float BEASTMASTER_DURATION = 0.20F;
    public static final float SNIPER_RANGED_DAMAGE = 0.15F;
    public static final float SNIPER_LONG_RANGE_DAMAGE = 0.10F;
    public static final float SNIPER_STEADY_FIRST_SHOT = 0.20F;
    public static final float SNIPER_WEAK_SPOT_CHANCE = 0.08F;
    public static final float SNIPER_WEAK_SPOT_DAMAGE = 0.35F;
    public static final float WARDEN_DEFENSIVE_REDUCTION = 0.08F;
    public static final float WARDEN_TRAP_REDUCTION = 0.20F;
    public static final float WARDEN_MARKED_RANGED_DAMAGE = 0.10F;

    /**
     * Stores the game time of the last trigger, keyed by player UUID, a tag and, for per-target
     * timers, the target UUID. Entries whose longest window has passed are dropped in cooldown.
     */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * The longest window any caller passes to ready, the Templar absorption pulse.
     */
    private static final long LONGEST_COOLDOWN_TICKS = 25L * 20L;
    /**
     * Soul Reaper charges per player UUID, held between 1 and 5 by the merge in onKill. Only
     * scaleSummon removes an entry.
     */
    private static final Map<UUID, Integer> SOUL_CHARGES = new ConcurrentHashMap<>();

    private GrandiaSubclassEffects() {}

    /**
     * Branches are exclusive, so a player gets only their own subclass bonus. Melee, magic and
     * ranged are worked out up front, so their checks run for every subclass.
     */
    public static float modifyOutgoingDamage(ServerPlayer player, LivingEntity target, DamageSource source, float amount) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        boolean melee = isMelee(player, source);
        boolean magic = isMagic(player, source);
        boolean ranged = isRanged(player, source);

        if (subclass == GrandiaSubclass.BERSERKER && melee) {
            // The max with 1 keeps the ratio finite when max health is below 1. For example, 4 of
            // 20 health gives 0.2, under 0.25, so damage is multiplied by 1.25. At 8 of 20 the
            // ratio is 0.4, so the multiplier is 1.15.
            float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
            // BERSERKER_CRITICAL_HP_MELEE serves as both the 0.25 health threshold and the 0.25
            // damage bonus.
            if (healthRatio < BERSERKER_CRITICAL_HP_MELEE) amount *= 1.0F + BERSERKER_CRITICAL_HP_MELEE;
            else if (healthRatio < 0.50F) amount *= 1.0F + BERSERKER_LOW_HP_MELEE;
        } else if (subclass == GrandiaSubclass.BATTLEMAGE && (magic || isWand(player.getMainHandItem()))) {
            amount *= 1.0F + BATTLEMAGE_WAND_DAMAGE;
        } else if (subclass == GrandiaSubclass.WARLOCK && isDarkMagic(source)) {
            amount *= 1.0F + WARLOCK_DARK_DAMAGE;
        } else if (subclass == GrandiaSubclass.SHADOW_ASSASSIN && melee && target != null) {
            // The key includes the target UUID, so each target gets its own 400-tick window, and
            // hitting a new target is ready at once.
            String key = player.getUUID() + ":shadow:" + target.getUUID();
            if (ready(player, key, 20L * 20L)) {
                // The bonus is 0.35 on an open first hit and 0.55 when crouching or invisible.
                float bonus = SHADOW_FIRST_HIT + (player.isCrouching() || player.hasEffect(MobEffects.INVISIBILITY) ? SHADOW_SNEAK_BONUS : 0.0F);
                amount *= 1.0F + bonus;
                cooldown(player, key);
            }
        } else if (subclass == GrandiaSubclass.TEMPLAR && isUndead(target)) {
            amount *= 1.0F + TEMPLAR_UNDEAD_BONUS;
            // The absorption pulse fires at most once per 500 ticks per player, even though the
            // damage bonus applies on every hit against undead.
            pulse(player, "templar_absorb", 25L * 20L, () -> player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 80, 0)));
        } else if (subclass == GrandiaSubclass.SNIPER && ranged && target != null) {
            // The multipliers that follow stack by multiplication. At level 17 the level bonus is
            // 0.03, so a 10-damage shot becomes 11.8. A distant shot then becomes 12.98, a steady
            // first shot 15.58, and a weak-spot hit about 21.03.
            amount *= 1.0F + SNIPER_RANGED_DAMAGE + sniperLevelBonus(player);
            // Distances are compared squared, so 64 means eight blocks or more.
            if (player.distanceToSqr(target) >= 8.0D * 8.0D) amount *= 1.0F + SNIPER_LONG_RANGE_DAMAGE;
            String firstShotKey = player.getUUID() + ":sniper_first:" + target.getUUID();
            // isSteady is checked before ready, so moving shots do not use up the eight-second
            // per-target window.
            if (isSteady(player) && ready(player, firstShotKey, 20L * 8L)) {
                amount *= 1.0F + SNIPER_STEADY_FIRST_SHOT;
                cooldown(player, firstShotKey);
            }
            if (player.getRandom().nextFloat() < SNIPER_WEAK_SPOT_CHANCE) {
                amount *= 1.0F + SNIPER_WEAK_SPOT_DAMAGE;
            }
        } else if (subclass == GrandiaSubclass.WARDEN && ranged && target != null) {
            // The mark is checked before applyWardenControl runs, so a slow applied by this hit
            // only boosts later hits.
            if (target.hasEffect(MobEffects.GLOWING) || target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                amount *= 1.0F + WARDEN_MARKED_RANGED_DAMAGE;
            }
            applyWardenControl(player, target);
        }
        return amount;
    }

    /**
     * Reductions multiply the amount, and the result is clamped at zero before it is returned.
     */
    public static float modifyIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        if (subclass == GrandiaSubclass.GUARDIAN && isPhysical(source)) {
            // The multiplier is 0.90, or 0.85 while blocking or at 12 or more armor.
            amount *= 1.0F - GUARDIAN_PHYSICAL_REDUCTION - (hasShieldOrHeavyArmor(player) ? GUARDIAN_HEAVY_BONUS_REDUCTION : 0.0F);
            if (amount >= 6.0F) {
                pulse(player, "guardian_resist", 20L * 20L, () -> player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0)));
            }
        } else if (subclass == GrandiaSubclass.BERSERKER && player.getHealth() < player.getMaxHealth() * 0.25F) {
            amount *= 1.0F + BERSERKER_CRITICAL_INCOMING;
        } else if (subclass == GrandiaSubclass.FREERUNNER) {
            // Any damage type whose message id contains "fall" is halved. Other damage gets an
            // eight percent dodge roll instead.
            if (source.type().msgId().contains("fall")) amount *= FREERUNNER_FALL_REDUCTION;
            else if (player.getRandom().nextFloat() < FREERUNNER_DODGE_CHANCE) {
                amount *= 0.50F;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0));
            }
        } else if (subclass == GrandiaSubclass.TEMPLAR && source.getEntity() instanceof LivingEntity attacker && isUndead(attacker)) {
            amount *= 1.0F - TEMPLAR_UNDEAD_REDUCTION;
        } else if (subclass == GrandiaSubclass.WARDEN && source.getEntity() instanceof Mob && isSteady(player)) {
            amount *= 1.0F - WARDEN_DEFENSIVE_REDUCTION;
        }
        return Math.max(0.0F, amount);
    }

    /**
     * Only Wardens are affected. For example, 10 trap damage becomes 8.
     */
    public static float modifyTrapDamage(ServerPlayer player, float amount) {
        if (GrandiaPlayerData.getSubclass(player.getUUID()) == GrandiaSubclass.WARDEN) {
            return Math.max(0.0F, amount * (1.0F - WARDEN_TRAP_REDUCTION));
        }
        return amount;
    }

    public static void onKill(ServerPlayer player, LivingEntity killed, DamageSource source) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        // isMagic is true whenever a wand or staff is in the main hand, so any kill made while
        // holding one counts as magic.
        boolean magic = isMagic(player, source);
        if (subclass == GrandiaSubclass.WARLOCK && magic) {
            player.heal(2.0F);
            // This adds 3 food points with no saturation.
            player.getFoodData().eat(3, 0.0F);
            pulse(player, "warlock_absorb", 15L * 20L, () -> player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 120, 0)));
        } else if (subclass == GrandiaSubclass.BATTLEMAGE && magic && player.getRandom().nextFloat() < 0.25F) {
            GrandiaEquipment.restoreOneHeldWandCharge(player);
        } else if (subclass == GrandiaSubclass.CRUSADER) {
            // The boss check matches the tag or an exact "boss" in persistent data. Unlike isBoss,
            // it ignores the dungeon boss tag and letter case.
            boolean boss = killed.getTags().contains("grandia_tier_boss") || "boss".equals(killed.getPersistentData().getString("grandia_tier"));
            // Boss kills heal and grant Resistance every time with no cooldown. Other kills heal 2
            // at most once per 80 ticks.
            if (boss) {
                player.heal(6.0F);
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0));
            } else {
                pulse(player, "crusader_heal", 4L * 20L, () -> player.heal(2.0F));
            }
        } else if (subclass == GrandiaSubclass.SOUL_REAPER && player.distanceToSqr(killed) <= 20.0D * 20.0D) {
            // merge starts a player at 1 and then adds 1 per kill within twenty blocks, capping at
            // 5 so extra kills are wasted.
            SOUL_CHARGES.merge(player.getUUID(), 1, (current, increment) -> Math.min(5, current + increment));
        }
    }

    /**
     * This runs for each call the caller makes. Freerunners get their 120-tick Speed refreshed on
     * every call, so it never runs out.
     */
    public static void tick(ServerPlayer player) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        if (subclass == GrandiaSubclass.FREERUNNER) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, 0, true, false, true));
        } else if (subclass == GrandiaSubclass.WARDEN && player.tickCount % 40 == 0 && !isRecentlyInCombat(player)) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false, true));
        }
    }

    /**
     * Returns the stored count capped at 5 and leaves the map unchanged. Only scaleSummon clears
     * it.
     */
    public static int consumeSoulCharges(ServerPlayer player) {
        return Math.min(5, SOUL_CHARGES.getOrDefault(player.getUUID(), 0));
    }

    public static int maxGrimoireChargesBonus(ServerPlayer player, String type) {
        // This test is case-sensitive, unlike isUndeadKnight, so a type such as "Undead_Knight"
        // would still get the extra charge.
        return GrandiaPlayerData.getSubclass(player.getUUID()) == GrandiaSubclass.SWARM_CALLER && !type.contains("undead_knight") ? 1 : 0;
    }

    public static boolean shouldAddSwarmSummon(ServerPlayer player, String type) {
        // Short-circuit evaluation means the 35 percent random roll happens only for Swarm Callers
        // summoning types that are neither undead nor undead knights.
        return GrandiaPlayerData.getSubclass(player.getUUID()) == GrandiaSubclass.SWARM_CALLER
                && !isUndeadKnight(type) && !isUndeadType(type) && player.getRandom().nextFloat() < 0.35F;
    }

    public static void weakenSwarmExtra(Mob mob) {
        if (mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            // Halves max health with a floor of 2, so 20 becomes 10 and 3 becomes 2. The heal that
            // follows makes the summon start at the new maximum.
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(2.0D, mob.getAttribute(Attributes.MAX_HEALTH).getBaseValue() * 0.50D));
            mob.setHealth(mob.getMaxHealth());
        }
        if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            // Attack damage is halved with a floor of 0.5, so 0.8 becomes 0.5.
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(0.5D, mob.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() * 0.50D));
        }
    }

    public static double grimoireCooldownMultiplier(ServerPlayer player) {
        // A value of 0.85 means Swarm Caller grimoire cooldowns are fifteen percent shorter.
        return GrandiaPlayerData.getSubclass(player.getUUID()) == GrandiaSubclass.SWARM_CALLER ? 0.85D : 1.0D;
    }

    public static double summonFollowSpeedMultiplier(ServerPlayer player, Mob mob) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        // This uses the entity-based undead test, while duration and scaling use the string-based
        // type test, so the two can disagree for the same summon.
        if (subclass == GrandiaSubclass.BONE_LORD && isUndead(mob)) return 1.15D;
        if (subclass == GrandiaSubclass.BEASTMASTER && !isUndead(mob)) return 1.2D;
        return 1.0D;
    }

    /**
     * Returns only the extra ticks, not the new total. With a base of 600, Bone Lord or
     * Beastmaster adds 120.
     */
    public static int durationBonusTicks(ServerPlayer player, String type, int baseDuration) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        if (subclass == GrandiaSubclass.BONE_LORD && isUndeadType(type)) return Math.round(baseDuration * BONE_LORD_DURATION);
        if (subclass == GrandiaSubclass.BEASTMASTER && !isUndeadType(type)) return Math.round(baseDuration * BEASTMASTER_DURATION);
        return 0;
    }

    /**
     * Each multiplier starts at 1 and is applied only if it changed, so other subclasses leave the
     * mob's attributes alone.
     */
    public static void scaleSummon(ServerPlayer player, Mob mob, String type) {
        GrandiaSubclass subclass = GrandiaPlayerData.getSubclass(player.getUUID());
        double hpMul = 1.0D;
        double damageMul = 1.0D;
        double speedMul = 1.0D;
        if (subclass == GrandiaSubclass.BONE_LORD && isUndeadType(type)) {
            hpMul += BONE_LORD_HP;
            damageMul += BONE_LORD_DAMAGE;
            speedMul += 0.10D;
        } else if (subclass == GrandiaSubclass.BEASTMASTER && !isUndeadType(type)) {
            hpMul += BEASTMASTER_HP;
            speedMul += BEASTMASTER_SPEED;
        } else if (subclass == GrandiaSubclass.SOUL_REAPER) {
            // Charges are read here and removed after use, so each batch of charges boosts exactly
            // one summon.
            int charges = SOUL_CHARGES.getOrDefault(player.getUUID(), 0);
            if (charges > 0) {
                // Each charge adds 0.04. Five charges give 1.20 health and damage and also heal
                // the player 4.
                hpMul += charges * 0.04D;
                damageMul += charges * 0.04D;
                if (charges >= 5) player.heal(4.0F);
                SOUL_CHARGES.remove(player.getUUID());
            }
        }
        if (hpMul != 1.0D && mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(mob.getAttribute(Attributes.MAX_HEALTH).getBaseValue() * hpMul);
            // Health is reset after raising the maximum, so the summon starts at full.
            mob.setHealth(mob.getMaxHealth());
        }
        if (damageMul != 1.0D && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            // The floor of 1 applies only when damage is being scaled.
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0D, mob.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() * damageMul));
        }
        if (speedMul != 1.0D && mob.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(mob.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() * speedMul);
        }
    }

    private static boolean isMelee(ServerPlayer player, DamageSource source) {
        // Any damage credited to the player that was not delivered by a projectile counts as
        // melee, whatever its damage type.
        return source.getEntity() == player && !(source.getDirectEntity() instanceof Projectile);
    }

    private static boolean isRanged(ServerPlayer player, DamageSource source) {
        Entity direct = source.getDirectEntity();
        // A projectile the player owns counts directly. Otherwise the message id must name an
        // arrow, projectile or trident and the player must be the credited source.
        if (direct instanceof Projectile projectile && projectile.getOwner() == player) return true;
        String id = source.type().msgId();
        return source.getEntity() == player && (id.contains("arrow") || id.contains("projectile") || id.contains("trident"));
    }

    private static boolean isMagic(ServerPlayer player, DamageSource source) {
        return isWand(player.getMainHandItem()) || source.type().msgId().contains("magic");
    }

    private static boolean isWand(ItemStack stack) {
        // A staff type counts as a wand even when the stack fails isWandStack.
        return GrandiaEquipment.isWandStack(stack) || "staff".equals(GrandiaEquipment.typeFor(stack));
    }

    private static boolean isDarkMagic(DamageSource source) {
        String id = source.type().msgId();
        return id.contains("dark") || id.contains("void") || id.contains("curse") || id.contains("wither");
    }

    private static boolean isPhysical(DamageSource source) {
        String id = source.type().msgId();
        // Anything not tagged fire, explosion or magic counts as physical, including fall damage.
        return !id.contains("fire") && !id.contains("explosion") && !id.contains("magic");
    }

    private static float sniperLevelBonus(ServerPlayer player) {
        // Integer division gives one percent per five levels, capped at five percent. For example,
        // level 17 gives 0.03 and level 30 is capped at 0.05.
        return Math.min(0.05F, Math.max(0, GrandiaPlayerData.getLevel(player.getUUID()) / 5) * 0.01F);
    }

    private static boolean isSteady(ServerPlayer player) {
        // A squared horizontal speed of 0.012 is about 0.11 blocks per tick. Crouching counts as
        // steady at any speed.
        return player.isCrouching() || player.getDeltaMovement().horizontalDistanceSqr() < 0.012D;
    }

    private static boolean isRecentlyInCombat(ServerPlayer player) {
        // This looks back 100 ticks, covering both hitting a mob and being hit by one.
        return player.getLastHurtMobTimestamp() > player.tickCount - 100
                || player.getLastHurtByMobTimestamp() > player.tickCount - 100;
    }

    private static void applyWardenControl(ServerPlayer player, LivingEntity target) {
        // Bosses get an 18-tick duration and other targets 60 ticks.
        int duration = isBoss(target) ? Math.max(10, Math.round(18.0F)) : 60;
        if (player.getRandom().nextFloat() < 0.12F) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 0));
        }
        // The weakness roll reuses the 0.08 chance from SNIPER_WEAK_SPOT_CHANCE.
        if (player.getRandom().nextFloat() < SNIPER_WEAK_SPOT_CHANCE) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0));
        }
        // Within four blocks, a guaranteed slow and knockback away from the player is applied once
        // per 120 ticks per target.
        if (player.distanceToSqr(target) <= 4.0D * 4.0D) {
            String key = player.getUUID() + ":warden_close:" + target.getUUID();
            if (ready(player, key, 6L * 20L)) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 0));
                target.knockback(0.45D, player.getX() - target.getX(), player.getZ() - target.getZ());
                cooldown(player, key);
            }
        }
    }

    private static boolean isBoss(LivingEntity entity) {
        return entity != null && (entity.getTags().contains("grandia_tier_boss") || entity.getTags().contains("grandia_dungeon_boss") || "boss".equalsIgnoreCase(entity.getPersistentData().getString("grandia_tier")));
    }

    private static boolean hasShieldOrHeavyArmor(ServerPlayer player) {
        return player.isBlocking() || player.getArmorValue() >= 12;
    }

    private static boolean isUndead(LivingEntity entity) {
        // The instanceof tests are false for null, and the explicit null check guards the
        // description-id test, so a null entity is never undead.
        return entity instanceof Zombie || entity instanceof Skeleton || entity instanceof ZombifiedPiglin || (entity != null && entity.getType().getDescriptionId().toLowerCase(Locale.ROOT).contains("undead"));
    }

    private static boolean isUndeadType(String type) {
        // A null type becomes empty and matches nothing, so it is never treated as undead.
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return normalized.contains("bone") || normalized.contains("skeleton") || normalized.contains("undead") || normalized.contains("necromancer");
    }

    private static boolean isUndeadKnight(String type) {
        return type != null && type.toLowerCase(Locale.ROOT).contains("undead_knight");
    }

    // Keys never used before count as far in the past, so the first use is always ready.
    private static boolean ready(ServerPlayer player, String key, long ticks) {
        // The default is halved so that subtracting it from the game time stays within long range.
        // Long.MIN_VALUE itself would overflow to a negative number and never be ready.
        return player.level().getGameTime() - COOLDOWNS.getOrDefault(key, Long.MIN_VALUE / 2) >= ticks;
    }

    private static void cooldown(ServerPlayer player, String key) {
        long now = player.level().getGameTime();
        // Pruned entries would already pass every ready check, because no caller asks for more
        // than 500 ticks. Removing them therefore changes no outcome and only bounds the map.
        COOLDOWNS.values().removeIf(time -> now - time >= LONGEST_COOLDOWN_TICKS);
        COOLDOWNS.put(key, now);
    }

    private static void pulse(ServerPlayer player, String key, long cooldownTicks, Runnable action) {
        String fullKey = player.getUUID() + ":" + key;
        // The time is recorded before the action runs, so each key fires at most once per window
        // for each player.
        if (!ready(player, fullKey, cooldownTicks)) return;
        cooldown(player, fullKey);
        action.run();
    }
}

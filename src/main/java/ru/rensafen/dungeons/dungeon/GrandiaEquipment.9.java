package ru.rensafen.dungeons.dungeon;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.system.GrandiaArtifactEffects;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    private static final ResourceLocation CLASS_SKILL_MOVEMENT_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_movement_speed");
    private static final ResourceLocation CLASS_SKILL_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_attack_speed");
    private static final ResourceLocation CLASS_SKILL_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_armor");
    private static final ResourceLocation CLASS_SKILL_TOUGHNESS_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_toughness");
    private static final ResourceLocation RING_HASTE_SPEED_ID_0 = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_haste_speed_0");
    private static final ResourceLocation RING_HASTE_SPEED_ID_1 = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_haste_speed_1");
    private static final ResourceLocation RING_FUROR_ATTACK_SPEED_ID_0 = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_furor_attack_speed_0");
    private static final ResourceLocation RING_FUROR_ATTACK_SPEED_ID_1 = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_furor_attack_speed_1");
    private static final ResourceLocation RING_MIGHT_HEALTH_ID_0 = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_might_health_0");
    private static final ResourceLocation RING_MIGHT_HEALTH_ID_1 = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_might_health_1");

    /**
     * Each ring of energy adds 1 + its upgrade level. The logged multiplier is 1 + 0.2 per point,
     * e.g. rings at upgrade 0 and 1 give 3 and log 1.6. The raw point count is returned, not the
     * multiplier.
     */
    private static int ringEnergyBonus(ServerPlayer player) {
        int bonus = 0;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        // accessory slots 0-4 hold rings
        for (int i = 0; i < 5; ++i) {
            ItemStack ring = accessories.getItem(i);
            if (!Objects.equals(GrandiaEquipment.actualTypeOr(ring, ""), "ring_of_energy")) continue;
            bonus += 1 + GrandiaEquipment.upgradeLevel(ring);
        }
        if (bonus > 0) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Ring of Energy recharge multiplier: {}", 1.0 + (double)bonus * 0.2);
        }
        return bonus;
    }

    /**
     * Null player gives 0. Each wealth or luck ring adds 0.03 + 0.01 per upgrade, capped at 0.12
     * in total, e.g. two rings at upgrade 2 give 0.10.
     */
    public static double lootBonusChance(ServerPlayer player) {
        if (player == null) {
            return 0.0;
        }
        double bonus = 0.0;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < 5; ++i) {
            ItemStack ring = accessories.getItem(i);
            String type = GrandiaEquipment.actualTypeOr(ring, "");
            if (Objects.equals(type, "ring_of_wealth") || Objects.equals(type, "ring_of_luck")) {
                bonus += 0.03 + (double)GrandiaEquipment.upgradeLevel(ring) * 0.01;
            }
        }
        return Math.min(0.12, bonus);
    }

    private static void applyGrandiaAccessoryEffects(ServerPlayer player) {
        GrandiaEquipment.applyRingAttributeModifiers(player);
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < 5; ++i) {
            ItemStack ring = accessories.getItem(i);
            if (ring.isEmpty()) continue;
            // Unlike the other slot scans, which fall back to an empty string, this one falls back
            // to the item's registry path.
            String type = GrandiaEquipment.actualTypeOr(ring, BuiltInRegistries.ITEM.getKey(ring.getItem()).getPath());
            // Amplifier 0 is effect level I, so the cap of 3 means level IV at most. Some effects
            // cap lower per ring.
            int amp = Math.min(3, GrandiaEquipment.upgradeLevel(ring));
            switch (type) {
                case "ring_of_strength": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, amp, true, false, true));
                    break;
                }
                case "ring_of_force": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, amp, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 160, Math.min(1, amp), true, false, true));
                    break;
                }
                case "ring_of_might": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, amp, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, Math.min(2, amp), true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 160, Math.min(2, amp), true, false, true));
                    break;
                }
                case "ring_of_accuracy": {
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, 160, amp, true, false, true));
                    break;
                }
                case "ring_of_evasion": {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, Math.min(2, amp), true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 160, 0, true, false, true));
                    break;
                }
                case "ring_of_haste": {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, amp, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 160, amp, true, false, true));
                    break;
                }
                case "ring_of_energy": {
                    // 220 ticks stays above the 200-tick point where vanilla night vision starts
                    // to flicker.
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, true, false, true));
                    break;
                }
                case "ring_of_furor": {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 160, amp, true, false, true));
                    // Extra strength only at or below half health, at amp + 1 capped at 2.
                    if (player.getHealth() <= player.getMaxHealth() * 0.5f) {
                        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, Math.min(2, amp + 1), true, false, true));
                    }
                    break;
                }
                case "ring_of_wealth": {
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, 160, amp, true, false, true));
                    break;
                }
                case "ring_of_tenacity": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 160, Math.min(1, amp), true, false, true));
                    // Regeneration only at or below 40% health.
                    if (player.getHealth() <= player.getMaxHealth() * 0.4f) {
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, Math.min(1, amp), true, false, true));
                    }
                    break;
                }
            }
            // The burden curse adds slowness whatever the ring type.
            if (GrandiaEquipment.isCursed(ring) && Objects.equals(GrandiaEquipment.customTag(ring).getString("grandia_curse_type"), "burden")) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 0, true, false, true));
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Ring effect applied: ring={}, effect={}", type, type);
        }
        // accessory slot 5 holds the artifact
        ItemStack artifact = accessories.getItem(5);
        if (artifact.isEmpty()) {
            return;
        }
        GrandiaArtifactEffects.applyPassive(player, artifact);
    }

    private static void applyRingAttributeModifiers(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        // Stale ring modifiers are removed before re-adding, so a ring taken off or moved loses
        // its bonus on the next call.
        for (ResourceLocation id : List.of(RING_HASTE_SPEED_ID_0, RING_HASTE_SPEED_ID_1)) {
            if (speed == null) continue;
            speed.removeModifier(id);
        }
        for (ResourceLocation id : List.of(RING_FUROR_ATTACK_SPEED_ID_0, RING_FUROR_ATTACK_SPEED_ID_1)) {
            if (attackSpeed == null) continue;
            attackSpeed.removeModifier(id);
        }
        for (ResourceLocation id : List.of(RING_MIGHT_HEALTH_ID_0, RING_MIGHT_HEALTH_ID_1)) {
            if (maxHealth == null) continue;
            maxHealth.removeModifier(id);
        }
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < 5; ++i) {
            ItemStack ring = accessories.getItem(i);
            String type = GrandiaEquipment.actualTypeOr(ring, "");
            int upgrade = GrandiaEquipment.upgradeLevel(ring);
            if (Objects.equals(type, "ring_of_haste") && speed != null) {
                // Slot 0 uses the _0 id and slots 1 to 4 all use the _1 id, so at most two haste
                // modifiers exist; a later slot with the same id replaces the earlier one. Bonus
                // is 0.05 + 0.02 per upgrade, capped at 0.2, e.g. upgrade 3 gives +11% total
                // speed.
                speed.addOrUpdateTransientModifier(new AttributeModifier(i == 0 ? RING_HASTE_SPEED_ID_0 : RING_HASTE_SPEED_ID_1, Math.min(0.2, 0.05 + (double)upgrade * 0.02), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                continue;
            }
            if (Objects.equals(type, "ring_of_furor") && attackSpeed != null) {
                // Same slot-to-id rule as haste. 0.06 + 0.025 per upgrade, capped at 0.28; upgrade
                // 9 would give 0.285 and is clamped.
                attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(i == 0 ? RING_FUROR_ATTACK_SPEED_ID_0 : RING_FUROR_ATTACK_SPEED_ID_1, Math.min(0.28, 0.06 + (double)upgrade * 0.025), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                continue;
            }
            if (!Objects.equals(type, "ring_of_might") || maxHealth == null) continue;
            // Flat max health of 2 + upgrade, capped at 10, e.g. upgrade 4 adds 6 health (three
            // hearts).
            maxHealth.addOrUpdateTransientModifier(new AttributeModifier(i == 0 ? RING_MIGHT_HEALTH_ID_0 : RING_MIGHT_HEALTH_ID_1, Math.min(10.0, 2.0 + (double)upgrade), AttributeModifier.Operation.ADD_VALUE));
        }
        // Lowering max health does not lower current health, so it is clamped here.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Max health is synced before the class modifiers so the health clamp below sees the final
     * maximum.
     */
    public static void refreshClassSkillEffects(ServerPlayer player) {
        GrandiaPlayerData.syncMaxHealth(player, false);
        GrandiaEquipment.applyClassSkillAttributeModifiers(player);
        int regen = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_HP_REGEN);
        // paladin regeneration ticks every 100 game ticks
        if (regen > 0 && player.getHealth() < player.getMaxHealth() && player.tickCount % 100 == 0) {
            // 0.35 + 0.08 per level, e.g. level 10 heals 1.15; the 2.5 cap is reached from level
            // 27.
            player.heal(Math.min(2.5f, 0.35f + (float)regen * 0.08f));
        }
    }

    private static void applyClassSkillAttributeModifiers(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        AttributeInstance toughness = player.getAttribute(Attributes.ARMOR_TOUGHNESS);
        // Old modifiers are always removed first. A zero bonus then leaves no modifier rather than
        // a zero one.
        if (movement != null) {
            movement.removeModifier(CLASS_SKILL_MOVEMENT_SPEED_ID);
        }
        if (attackSpeed != null) {
            attackSpeed.removeModifier(CLASS_SKILL_ATTACK_SPEED_ID);
        }
        if (armor != null) {
            armor.removeModifier(CLASS_SKILL_ARMOR_ID);
        }
        if (toughness != null) {
            toughness.removeModifier(CLASS_SKILL_TOUGHNESS_ID);
        }
        // Level 10 in each of the three skills gives 0.12 + 0.08 + 0.06 = 0.26, clamped to 0.2.
        double movementBonus = Math.min(0.2, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_EVASION) * 0.012 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_ATTACK_SPEED) * 0.008 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_ATTACK_SPEED) * 0.006);
        double attackSpeedBonus = Math.min(0.25, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_ATTACK_SPEED) * 0.012 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_ATTACK_SPEED) * 0.01 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_MELEE_DAMAGE) * 0.006 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 0.004);
        double armorBonus = Math.min(8.0, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_DEFENSE) * 0.2 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_DEFENSE) * 0.25 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_SHIELD) * 0.12);
        double toughnessBonus = Math.min(5.0, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_BLOCK) * 0.16 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_SHIELD) * 0.18);
        if (movement != null && movementBonus > 0.0) {
            movement.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_MOVEMENT_SPEED_ID, movementBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (attackSpeed != null && attackSpeedBonus > 0.0) {
            attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_ATTACK_SPEED_ID, attackSpeedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (armor != null && armorBonus > 0.0) {
            armor.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_ARMOR_ID, armorBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        if (toughness != null && toughnessBonus > 0.0) {
            toughness.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_TOUGHNESS_ID, toughnessBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Bonuses multiply in sequence, so each later factor scales the already boosted amount. A
     * source counts as melee only when its entity is the player and it is neither projectile nor
     * magic.
     */
    private static float applyClassSkillOutgoingDamage(ServerPlayer player, LivingEntity target, DamageSource source, ItemStack weapon, float amount) {
        float critChance;
        int crit;
        int holy;
        boolean projectile = GrandiaEquipment.isProjectileDamage(source);
        boolean magic = GrandiaEquipment.isMagicDamageSource(source, weapon);
        boolean melee = source.getEntity() == player && !projectile && !magic;
        // A wand excludes both the magic and the melee bonuses here.
        if (magic && !GrandiaEquipment.isWandStack(weapon)) {
            // e.g. magic damage level 10 and staff level 5 give 0.4 + 0.1, a 1.5 multiplier before
            // any staff crit.
            amount *= 1.0f + Math.min(0.65f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_DAMAGE) * 0.04f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS) * 0.02f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.NECROMANCER_MAGIC_DAMAGE) * 0.035f);
            int staff = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS);
            if (staff > 0 && player.getRandom().nextFloat() < Math.min(0.22f, (float)staff * 0.012f)) {
                amount *= 1.45f;
            }
        }
        if (melee && !GrandiaEquipment.isWandStack(weapon)) {
            amount *= 1.0f + Math.min(0.45f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_STRENGTH) * 0.02f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_MELEE_DAMAGE) * 0.035f);
            if (player.getHealth() <= player.getMaxHealth() * 0.3f) {
                amount *= 1.0f + Math.min(0.18f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_STRENGTH) * 0.01f);
            }
            int assassinCrit = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_CRIT_CHANCE);
            int assassinAccuracy = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_ACCURACY);
            // e.g. crit level 10 and accuracy 5 give 0.18 + 0.03 = 0.21 chance, capped at 0.28.
            critChance = Math.min(0.28f, (float)assassinCrit * 0.018f + (float)assassinAccuracy * 0.006f);
            if (critChance > 0.0f && player.getRandom().nextFloat() < critChance) {
                // The crit multiplier grows with the weak-point skill, e.g. level 10 gives 1.65.
                amount *= 1.55f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_WEAK_BONUS) * 0.01f;
            }
            if (target != null) {
                amount = GrandiaEquipment.applyAssassinWeakPoint(player, target, amount);
                holy = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_HOLY_DAMAGE);
                if (holy > 0 && GrandiaEquipment.isUndeadLike(target)) {
                    amount *= 1.0f + Math.min(0.55f, (float)holy * 0.04f);
                }
            }
        }
        if (projectile) {
            // Target may be null here and is passed to the distance bonus as is.
            amount *= 1.0f + Math.min(0.55f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_RANGED_DAMAGE) * 0.035f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_ACCURACY) * GrandiaEquipment.rangedDistanceBonus(player, target));
            crit = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_CRIT_CHANCE);
            if (crit > 0 && player.getRandom().nextFloat() < Math.min(0.25f, (float)crit * 0.016f)) {
                amount *= 1.45f;
            }
        }
        int curses = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.NECROMANCER_CURSES);
        // The cooldown key includes the target's UUID, so each target has its own 80-tick window.
        // Projectiles never apply the curse.
        if (curses > 0 && target != null && (magic || melee) && GrandiaEquipment.classSkillReady(player, "necro_curse:" + String.valueOf(target.getUUID()), player.level().getGameTime(), 80L)) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80 + curses * 4, 0, true, false, true));
        }
        return amount;
    }

    /**
     * Targets are vulnerable when the player is crouching or invisible, when the target is at or
     * below half health, or when the target's last attacker was not this player.
     */
    private static float applyAssassinWeakPoint(ServerPlayer player, LivingEntity target, float amount) {
        long now;
        int weak = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_WEAK_BONUS);
        if (weak <= 0) {
            return amount;
        }
        boolean vulnerable = player.isCrouching() || player.hasEffect(MobEffects.INVISIBILITY) || target.getHealth() <= target.getMaxHealth() * 0.5f || target.getLastHurtByMob() != player;
        if (!vulnerable) {
            return amount;
        }
        amount *= 1.0f + Math.min(0.45f, (float)weak * 0.03f);
        // Poison uses a per-target 100-tick cooldown. The cooldown check runs before the chance
        // roll.
        if (GrandiaEquipment.classSkillReady(player, "assassin_poison:" + String.valueOf(target.getUUID()), now = player.level().getGameTime(), 100L) && player.getRandom().nextFloat() < Math.min(0.32f, 0.05f + (float)weak * 0.015f)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0, true, false, true));
        }
        return amount;
    }

    /**
     * The type is decided from substrings of the damage message id, so any id containing "fire",
     * "lava" or "burn" counts as fire. Physical means not magic, fire or fall. Reductions
     * multiply.
     */
    private static float applyClassSkillIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        int evasion;
        String msg = source.type().msgId();
        // Incoming damage has no weapon, so an empty stack is passed.
        boolean magic = GrandiaEquipment.isMagicDamageSource(source, ItemStack.EMPTY);
        boolean fall = msg.contains("fall");
        boolean fire = msg.contains("fire") || msg.contains("lava") || msg.contains("burn");
        boolean physical = !magic && !fire && !fall;
        if (physical) {
            // e.g. warrior defense 10 and paladin defense 5 give 0.2 + 0.09 = 0.29 reduction.
            amount *= 1.0f - Math.min(0.32f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_DEFENSE) * 0.02f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_DEFENSE) * 0.018f);
            if (GrandiaEquipment.hasShieldOrBlocking(player)) {
                amount *= 1.0f - Math.min(0.22f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_BLOCK) * 0.014f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_SHIELD) * 0.016f);
            }
        }
        if (magic) {
            amount *= 1.0f - Math.min(0.35f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_DEFENSE) * 0.025f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_MAGIC_DEFENSE) * 0.025f);
        }
        if ((evasion = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_EVASION)) > 0) {
            if (fall) {
                amount *= 1.0f - Math.min(0.45f, (float)evasion * 0.03f);
            } else if (GrandiaEquipment.classSkillReady(player, "assassin_evasion", player.level().getGameTime(), 30L) && player.getRandom().nextFloat() < Math.min(0.24f, (float)evasion * 0.014f)) {
                amount *= 0.5f;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false, true));
            }
        }
        // Clamped so the result is never negative.
        return Math.max(0.0f, amount);
    }

}

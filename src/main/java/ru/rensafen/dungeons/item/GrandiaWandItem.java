/*
 * Implements a wand item that either transfers ability or casts. On the server, a staff in the
 * main hand with a transferable wand in the off hand absorbs that wand's ability. Otherwise the
 * cast runs in this order: cooldown check, charge use, cooldown start, cast sound, then fire. Fire
 * applies self-buffs, picks the nearest entity in a narrow cone within 18 blocks, and draws the
 * ray for nearby players. It then damages the target and adds a per-type extra effect. Each
 * inventory tick reapplies staff upgrade attributes when they are out of date.
 */
package ru.rensafen.dungeons.item;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.network.WandEffectPayload;
import ru.rensafen.dungeons.system.GrandiaWandEffects;

public class GrandiaWandItem extends Item {
    private final String type;

    public GrandiaWandItem(String type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component hidden = GrandiaEquipment.hiddenDisplayName(stack, "wand");
        return hidden != null ? hidden : super.getName(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Attributes are rewritten only when the staff check passes and they are not already
        // current, not on every tick.
        if (!level.isClientSide && GrandiaEquipment.isStaffStack(stack) && !GrandiaEquipment.staffUpgradeAttributesCurrent(stack)) {
            GrandiaEquipment.applyStaffUpgradeAttributes(stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The absorb branch returns before the cooldown and charge checks, so absorbing
            // neither uses a charge nor starts a cooldown here.
            if (hand == InteractionHand.MAIN_HAND && GrandiaEquipment.isStaffStack(stack) && GrandiaEquipment.isTransferableWandStack(player.getOffhandItem())) {
                boolean absorbed = GrandiaEquipment.absorbWandAbilityIntoStaff(serverPlayer, stack, player.getOffhandItem());
                return absorbed ? InteractionResultHolder.success(stack) : InteractionResultHolder.fail(stack);
            }
            String actualType = GrandiaEquipment.actualTypeOr(stack, type);
            // Cooldowns are keyed by item, so every stack of this same wand item shares one
            // cooldown.
            if (serverPlayer.getCooldowns().isOnCooldown(stack.getItem())) {
                GrandiaEquipment.playWandSound(serverPlayer, "grandia_dungeons:wand.fail", stack, 0.7F, 0.9F);
                return InteractionResultHolder.fail(stack);
            }
            // The charge is spent before the cooldown is set, so a wand with no charge fails
            // without entering cooldown.
            if (!GrandiaEquipment.consumeWandCharge(serverPlayer, stack)) {
                return InteractionResultHolder.fail(stack);
            }
            // The cooldown length is looked up for the resolved type, not the constructor's type.
            serverPlayer.getCooldowns().addCooldown(stack.getItem(), GrandiaEquipment.wandCooldownTicks(serverPlayer, stack, actualType));
            GrandiaEquipment.playWandSound(serverPlayer, GrandiaWandEffects.castSound(actualType), stack, 0.8F, 1.0F);
            GrandiaDungeons.LOGGER.debug("[Grandia] Wand cast sound played: {}", GrandiaWandEffects.castSound(actualType));
            fire(serverPlayer, actualType, stack, hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static void fire(ServerPlayer player, String type, ItemStack wand, InteractionHand hand) {
        // The upgrade level scales both self-buffs; at upgrade 3, Resistance lasts 20*(5+3)=160
        // ticks and Absorption lasts 220 ticks at amplifier min(2,1)=1, and amplifier 2 is reached
        // from upgrade 4.
        int upgrade = GrandiaEquipment.upgradeLevel(wand);
        if ("wand_of_warding".equals(type)) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * (5 + upgrade), 0));
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 20 * (8 + upgrade), Math.min(2, upgrade / 2)));
        } else if ("wand_of_regrowth".equals(type)) {
            // Regrowth heals 2 plus the upgrade level, so upgrade 3 heals 5 health.
            player.heal(2.0F + upgrade);
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0));
        }
        // Self-buffs and the ray visual happen even when no target is found; only the damage and
        // hit effects need a target.
        LivingEntity target = findTarget(player);
        spawnRayEffect(player, type, hand, target);
        if (target == null) return;
        // The damage is computed once and reused for chain lightning and transfusion.
        float damage = (float) GrandiaEquipment.wandDamage(player, wand, type);
        target.hurt(player.damageSources().playerAttack(player), damage);
        GrandiaEquipment.playWandSound(player, GrandiaWandEffects.hitSound(type), wand, 0.75F, 1.0F);
        GrandiaDungeons.LOGGER.debug("[Grandia] Wand hit sound played: {}", GrandiaWandEffects.hitSound(type));
        switch (type) {
            case "wand_of_frost" -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
            case "wand_of_fireblast" -> target.setRemainingFireTicks(100);
            case "wand_of_corrosion" -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            // Chained hits take 55% of the main hit, so 10 damage deals 5.5 to each chained
            // entity.
            case "wand_of_lightning" -> chainLightning(player, target, damage * 0.55F);
            // Transfusion heals half the damage dealt, never less than 1, so 1.5 damage still
            // heals 1.
            case "wand_of_transfusion" -> player.heal(Math.max(1.0F, damage * 0.5F));
            case "wand_of_disintegration" -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
            // Passing the offset from the target to the player makes vanilla knockback push the
            // target away from the caster at strength 1.5.
            case "wand_of_blast_wave" -> target.knockback(1.5, player.getX() - target.getX(), player.getZ() - target.getZ());
        }
    }

    private static void spawnRayEffect(ServerPlayer player, String type, InteractionHand hand, LivingEntity target) {
        // Particles and packets need a ServerLevel, so any other level draws nothing.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 start = wandMuzzlePosition(player, hand, eye, look);
        Vec3 end;
        if (target != null) {
            // On a hit, the ray ends slightly below the target's eyes, lowered by 15% of its
            // bounding-box height.
            end = target.getEyePosition().add(0, -target.getBbHeight() * 0.15, 0);
        } else {
            // On a miss, the ray runs the full 18-block reach along the look direction.
            end = eye.add(look.scale(18.0));
        }
        // The effect entry is used here only in the debug log of its projectile texture.
        GrandiaWandEffects.Entry effect = GrandiaWandEffects.get(type);
        WandEffectPayload payload = new WandEffectPayload(type, start.x, start.y, start.z, end.x, end.y, end.z);
        // only players in the same level within 72 blocks receive the visual
        for (ServerPlayer viewer : serverLevel.getServer().getPlayerList().getPlayers()) {
            // Squared distances are compared, so 72*72=5184 stands for 72 blocks.
            if (viewer.level() == serverLevel && viewer.distanceToSqr(player) <= 72 * 72) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }

        ParticleOptions particle = particleFor(type);
        double speed = switch (type) {
            case "wand_of_fireblast", "wand_of_lightning", "wand_of_disintegration" -> 0.025;
            case "wand_of_blast_wave" -> 0.010;
            default -> 0.0;
        };
        Vec3 direction = end.subtract(start);
        // One step per 0.7 blocks, clamped to 4..28; an 18-block ray gives ceil(25.7)=26 steps,
        // and a 1-block ray gives 2, raised to 4.
        int steps = Math.max(4, Math.min(28, (int) Math.ceil(direction.length() / 0.7)));
        // Starting at i=1 skips the muzzle point itself and ends exactly at the end point.
        for (int i = 1; i <= steps; i++) {
            Vec3 p = start.add(direction.scale((double) i / steps));
            // Each step sends 5 particles spread 0.055 on each axis, with the per-type speed.
            serverLevel.sendParticles(particle, p.x, p.y, p.z, 5, 0.055, 0.055, 0.055, speed);
        }

        GrandiaDungeons.LOGGER.debug("[Grandia] Wand projectile spawned: type={}, texture={}", type, effect.projectile_texture);
        GrandiaDungeons.LOGGER.debug("[Grandia] Wand ray effect rendered: type={}, particle={}", type, particle);
    }

    private static Vec3 wandMuzzlePosition(ServerPlayer player, InteractionHand hand, Vec3 eye, Vec3 look) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // look × up is horizontal and perpendicular to the look direction. When looking straight
        // up or down it is near zero, so a fixed X axis is used instead.
        Vec3 side = look.cross(up);
        if (side.lengthSqr() < 0.0001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.normalize();
        }
        // For look (0,0,1), look × up is (-1,0,0), which is the right-hand side of the view, so
        // the main hand sits 0.36 to the right and the off hand 0.36 to the left.
        double offset = hand == InteractionHand.OFF_HAND ? -0.36 : 0.36;
        // The muzzle sits 0.55 ahead of the eyes, shifted sideways, and 0.34 below them.
        return eye.add(look.scale(0.55)).add(side.scale(offset)).add(0.0, -0.34, 0.0);
    }

    private static void chainLightning(ServerPlayer player, LivingEntity firstTarget, float damage) {
        // Chain candidates are searched within 4 blocks of the first target's bounding box and
        // must be alive and visible to the caster.
        AABB area = firstTarget.getBoundingBox().inflate(4.0);
        List<LivingEntity> chained = player.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                entity -> entity != player && entity != firstTarget && entity.isAlive() && player.hasLineOfSight(entity)
        );
        // Only the two candidates nearest the first target are hit, or fewer if fewer qualify.
        chained.stream()
                .sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(firstTarget)))
                .limit(2)
                .forEach(entity -> entity.hurt(player.damageSources().playerAttack(player), damage));
    }

    private static ParticleOptions particleFor(String type) {
        return switch (type) {
            case "wand_of_frost" -> ParticleTypes.SNOWFLAKE;
            case "wand_of_fireblast" -> ParticleTypes.FLAME;
            case "wand_of_lightning" -> ParticleTypes.ELECTRIC_SPARK;
            case "wand_of_corrosion" -> ParticleTypes.ITEM_SLIME;
            case "wand_of_regrowth" -> ParticleTypes.HAPPY_VILLAGER;
            case "wand_of_blast_wave" -> ParticleTypes.POOF;
            case "wand_of_warding" -> ParticleTypes.ENCHANT;
            case "wand_of_disintegration" -> ParticleTypes.ASH;
            case "wand_of_transfusion" -> ParticleTypes.DAMAGE_INDICATOR;
            // Types not listed here draw END_ROD particles.
            default -> ParticleTypes.END_ROD;
        };
    }

    private static LivingEntity findTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(18.0));
        // The box spans the whole ray plus 1.5 blocks of margin, and the cone test then keeps
        // entities whose eye direction has a dot product above 0.94 with the look, about 20
        // degrees off-axis at most.
        AABB box = new AABB(eye, end).inflate(1.5);
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                entity -> entity != player
                        && entity.isAlive()
                        && player.hasLineOfSight(entity));
        // nearest living entity inside a narrow cone around the look direction
        return candidates.stream()
                .filter(entity -> entity.getEyePosition().subtract(eye).normalize().dot(look) > 0.94)
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)))
                .orElse(null);
    }
}

/*
 * Implements potions that can be drunk or thrown. Drinking applies apply() to the user right away
 * and consumes one item unless the player is in creative mode. throwHeldPotion launches one potion
 * as an ItemEntity, marked and typed through persistent data. On each server tick the
 * onThrownPotionTick handler watches for that mark and splashes once the entity lands, hits a wall
 * or has flown long enough. The splash applies applySplashEffect to every living entity within the
 * radius, then removes the entity. The effect type is chosen by string, and
 * GrandiaEquipment.actualTypeOr can replace the item's own type.
 */
package ru.rensafen.dungeons.item;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;

@EventBusSubscriber(modid = "grandia_dungeons")
public class GrandiaPotionItem extends Item {
    /**
     * Persistent-data flag that tells the tick handler this ItemEntity is a thrown potion and not
     * an ordinary dropped item.
     */
    private static final String TAG_THROWN_POTION = "grandia_thrown_potion";
    private static final String TAG_THROWN_POTION_TYPE = "grandia_thrown_potion_type";
    /**
     * Radius in blocks; toxic gas and fire add 0.25, giving 4.0.
     */
    private static final double SPLASH_RADIUS = 3.75D;
    /**
     * Ten ticks is half a second. The cooldown applies to the item type, so every stack of that
     * item waits it out.
     */
    private static final int THROW_COOLDOWN_TICKS = 10;

    /**
     * Default effect type, used when GrandiaEquipment.actualTypeOr supplies none for the stack.
     */
    private final String type;

    public GrandiaPotionItem(String type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Runs on the server for each tick the stack is in a player's inventory.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            GrandiaEquipment.normalizeStackableConsumable(player, stack);
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        Component hidden = GrandiaEquipment.hiddenDisplayName(stack, "potion");
        // A non-null name from hiddenDisplayName replaces the registered item name.
        return hidden != null ? hidden : super.getName(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Called before apply, so the stack is passed to discoverConsumable while it is still
            // unshrunk.
            GrandiaEquipment.discoverConsumable(serverPlayer, stack);
            // Drinking takes effect at once, with no use duration, and the type comes from the
            // stack when actualTypeOr finds one.
            apply(serverPlayer, GrandiaEquipment.actualTypeOr(stack, type));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_DRINK,
                    SoundSource.PLAYERS, 0.8F, 0.95F + level.random.nextFloat() * 0.12F);
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static void apply(ServerPlayer player, String type) {
        switch (type) {
            // Heals 35% of max health with a floor of 6; at 20 max health that is 7, and at 10 max
            // health the floor of 6 applies.
            case "potion_of_healing" -> player.heal(Math.max(6.0F, player.getMaxHealth() * 0.35F));
            case "potion_of_strength", "strength_potion" -> GrandiaEquipment.drinkStrengthPotion(player);
            case "potion_of_haste" -> {
                // Durations are in ticks, so 20 * 45 is 45 seconds; amplifier 1 is level II.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 45, 1));
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 20 * 45, 0));
            }
            case "potion_of_invisibility" -> player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 20 * 45, 0));
            case "potion_of_mind_vision" -> player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 20 * 60, 0));
            case "potion_of_toxic_gas" -> player.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 10, 0));
            case "potion_of_fire" -> {
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20 * 45, 0));
                player.setRemainingFireTicks(0);
            }
            case "potion_of_frost" -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 8, 1));
            case "potion_of_purity" -> {
                player.removeEffect(MobEffects.POISON);
                player.removeEffect(MobEffects.WITHER);
                player.removeEffect(MobEffects.CONFUSION);
                player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            case "potion_of_experience" -> GrandiaEquipment.grantPotionExperience(player);
            // Any type not listed here, including an empty one, just heals 2 health.
            default -> player.heal(2.0F);
        }
    }

    public static boolean isThrowablePotion(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        // The strength potion item counts as throwable even though it is checked by registry entry
        // rather than by class.
        return stack.getItem() instanceof GrandiaPotionItem
                || stack.is(GrandiaItems.STRENGTH_POTION.get());
    }

    /**
     * Does nothing for dead or spectating players, when no hand holds a throwable potion, while
     * the item is on cooldown, or when the resolved type is blank; in each case nothing is
     * consumed.
     */
    public static void throwHeldPotion(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        // The main hand is checked first, so with potions in both hands the main-hand potion is
        // the one thrown.
        InteractionHand hand = null;
        if (isThrowablePotion(player.getMainHandItem())) {
            hand = InteractionHand.MAIN_HAND;
        } else if (isThrowablePotion(player.getOffhandItem())) {
            hand = InteractionHand.OFF_HAND;
        }

        if (hand == null) {
            return;
        }

        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty() || !isThrowablePotion(stack)) {
            return;
        }
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            return;
        }

        // fallbackType covers the strength potion item, which has no type field of its own.
        String type = GrandiaEquipment.actualTypeOr(stack, fallbackType(stack));
        if (type.isBlank()) {
            return;
        }

        GrandiaEquipment.discoverConsumable(player, stack);
        // Copied with a count of one before shrinking, so the thrown entity carries one potion and
        // does not change when the held stack is reduced.
        ItemStack thrown = stack.copy();
        thrown.setCount(1);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        player.getCooldowns().addCooldown(thrown.getItem(), THROW_COOLDOWN_TICKS);
        spawnThrownPotion(player, thrown, type);
    }

    /**
     * Launches from 0.35 blocks ahead of the eyes and 0.15 below them, with velocity along the
     * look direction scaled by 0.92 plus an upward 0.18.
     */
    private static void spawnThrownPotion(ServerPlayer player, ItemStack stack, String type) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 start = player.getEyePosition().add(look.scale(0.35D));
        ItemEntity item = new ItemEntity(level, start.x, start.y - 0.15D, start.z, stack);
        // Short.MAX_VALUE is the pickup delay at which item entities stop counting down, so the
        // potion cannot be picked up.
        item.setPickUpDelay(Short.MAX_VALUE);
        item.setDeltaMovement(look.scale(0.92D).add(0.0D, 0.18D, 0.0D));
        // Setting hasImpulse makes the server send the new motion to clients.
        item.hasImpulse = true;

        CompoundTag data = item.getPersistentData();
        data.putBoolean(TAG_THROWN_POTION, true);
        // The type is normalized when stored, so the strength alias reaches the splash code as
        // potion_of_strength.
        data.putString(TAG_THROWN_POTION_TYPE, normalizeType(type));
        level.addFreshEntity(item);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
                SoundSource.PLAYERS, 0.65F, 0.85F + player.getRandom().nextFloat() * 0.25F);
    }

    @SubscribeEvent
    public static void onThrownPotionTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ItemEntity item) || item.level().isClientSide()) {
            return;
        }

        CompoundTag data = item.getPersistentData();
        if (!data.getBoolean(TAG_THROWN_POTION)) {
            return;
        }
        // The first 5 ticks are ignored, so an entity spawned against the ground does not burst at
        // once.
        if (item.tickCount < 5) {
            return;
        }

        // Breaks on landing, on hitting a wall sideways, or after 100 ticks (5 seconds) in flight.
        boolean shouldBreak = item.onGround() || item.horizontalCollision || item.tickCount > 100;
        if (!shouldBreak) {
            return;
        }

        splashPotion(item, data.getString(TAG_THROWN_POTION_TYPE));
        // Discarding right after the splash ensures each thrown potion splashes only once.
        item.discard();
    }

    private static void splashPotion(ItemEntity item, String rawType) {
        if (!(item.level() instanceof ServerLevel level)) {
            return;
        }

        String type = normalizeType(rawType);
        Vec3 pos = item.position();
        double radius = splashRadius(type);
        // The box only narrows the entity query; the squared-distance check below cuts it to a
        // sphere. With a radius of 3.75 that limit is 14.0625, measured to each entity's position.
        AABB area = new AABB(pos, pos).inflate(radius);

        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            double distance = entity.distanceToSqr(pos);
            if (distance > radius * radius) {
                continue;
            }

            // Every living entity in range is affected, the thrower included.
            applySplashEffect(entity, type);
        }

        // Sends 36 particles, spread by 35% of the radius horizontally and 0.25 vertically.
        level.sendParticles(particleFor(type), pos.x, pos.y + 0.15D, pos.z, 36, radius * 0.35D, 0.25D,
                radius * 0.35D, 0.03D);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS,
                0.85F, 0.95F + item.getRandom().nextFloat() * 0.18F);
    }

    /**
     * Splash effects are mostly weaker or shorter than drinking. Fire and frost harm their
     * targets, and experience only works on players.
     */
    private static void applySplashEffect(LivingEntity entity, String type) {
        switch (type) {
            // Heals 22% of max health with a floor of 4; at 20 max health that is 4.4.
            case "potion_of_healing" -> entity.heal(Math.max(4.0F, entity.getMaxHealth() * 0.22F));
            case "potion_of_strength", "strength_potion" ->
                    entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 35, 0));
            case "potion_of_haste" -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 30, 1));
                entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 20 * 30, 0));
            }
            case "potion_of_invisibility" ->
                    entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 20 * 30, 0));
            case "potion_of_mind_vision" ->
                    entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20 * 12, 0));
            case "potion_of_toxic_gas" ->
                    entity.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 8, 0));
            case "potion_of_fire" -> {
                // Only lengthens the burn to at least 100 ticks and never shortens a longer one;
                // the same applies to freezing under frost.
                entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), 20 * 5));
                entity.hurt(entity.damageSources().inFire(), 2.0F);
            }
            case "potion_of_frost" -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 6, 2));
                entity.setTicksFrozen(Math.max(entity.getTicksFrozen(), 20 * 6));
            }
            case "potion_of_purity" -> {
                entity.removeEffect(MobEffects.POISON);
                entity.removeEffect(MobEffects.WITHER);
                entity.removeEffect(MobEffects.CONFUSION);
                entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                // Unlike drinking, the splash also removes Weakness.
                entity.removeEffect(MobEffects.WEAKNESS);
            }
            case "potion_of_experience" -> {
                if (entity instanceof ServerPlayer player) {
                    GrandiaEquipment.grantPotionExperience(player);
                }
            }
            default -> entity.heal(2.0F);
        }
    }

    private static double splashRadius(String type) {
        if ("potion_of_toxic_gas".equals(type) || "potion_of_fire".equals(type)) {
            return SPLASH_RADIUS + 0.25D;
        }
        return SPLASH_RADIUS;
    }

    private static ParticleOptions particleFor(String type) {
        return switch (type) {
            case "potion_of_healing", "potion_of_purity" -> ParticleTypes.HAPPY_VILLAGER;
            case "potion_of_toxic_gas" -> ParticleTypes.ITEM_SLIME;
            case "potion_of_fire" -> ParticleTypes.FLAME;
            case "potion_of_frost" -> ParticleTypes.SNOWFLAKE;
            case "potion_of_experience" -> ParticleTypes.ENCHANT;
            default -> ParticleTypes.SPLASH;
        };
    }

    /**
     * For a GrandiaPotionItem this is its constructor type. Any other item uses its registry path,
     * with the strength_potion path mapped to potion_of_strength.
     */
    private static String fallbackType(ItemStack stack) {
        if (stack.getItem() instanceof GrandiaPotionItem potion) {
            return potion.type;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return "strength_potion".equals(path) ? "potion_of_strength" : path;
    }

    private static String normalizeType(String type) {
        // A null type becomes an empty string, which the effect switches send to the default heal.
        String normalized = type == null ? "" : type.trim();
        return "strength_potion".equals(normalized) ? "potion_of_strength" : normalized;
    }
}

/*
 * Runs the active and passive powers of the artifact a player wears in the accessory artifact
 * slot, and keeps that artifact's charges, cooldown and toggle state in the item's custom data.
 * Each server tick, tick() first normalises the stored state with init, then banks elapsed time
 * into charges with recharge, then upkeeps the cloak toggle and expires ghost allies. activate()
 * checks the cooldown, dispatches on the type string to one activate* method that spends a charge
 * only once its own checks pass, and then stamps the cooldown and marks the type as identified.
 * applyPassive handles the timed passive bonuses, and appendTooltip renders the same state for
 * display.
 */
package ru.rensafen.dungeons.system;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.inventory.GrandiaAlchemyMenu;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaArtifactEffects {
    /**
     * Item custom-data key for the current charge count. It is clamped to 0..maxCharges whenever
     * it is read, so a stale value left after an upgrade level drop can't exceed the new maximum.
     */
    private static final String TAG_CHARGES = "grandia_artifact_charges";
    private static final String TAG_MAX_CHARGES = "grandia_artifact_max_charges";
    /**
     * Absolute game tick before which activate() refuses to fire. Zero or missing means ready.
     */
    private static final String TAG_COOLDOWN_UNTIL = "grandia_artifact_cooldown_until";
    /**
     * Game tick up to which elapsed time has already been converted into charges. The remainder is
     * carried over rather than reset.
     */
    private static final String TAG_LAST_RECHARGE_TICK = "grandia_artifact_last_recharge_tick";
    /**
     * Used in two places: on the cloak item it marks the end of the current 40-tick paid
     * invisibility window, and in a summoned mob's persistent data it marks the tick at which
     * cleanupGhostAllies discards it.
     */
    private static final String TAG_ACTIVE_UNTIL = "grandia_artifact_active_until";
    private static final String TAG_ACTIVE = "grandia_artifact_active";
    /**
     * Set in a summoned mob's persistent data so that nearbyEnemies skips it and
     * cleanupGhostAllies can find it.
     */
    private static final String TAG_GHOST_ALLY = "grandia_artifact_ghost_ally";

    private GrandiaArtifactEffects() {
    }

    public static void tick(ServerPlayer player) {
        ItemStack artifact = equippedArtifact(player);
        if (artifact.isEmpty()) {
            return;
        }

        String type = artifactType(artifact);
        if (!GrandiaItems.ARTIFACT_TYPES.contains(type)) {
            return;
        }

        // The order matters. init guarantees the charge, max and last-recharge keys exist before
        // recharge reads them, and recharge runs before tickActive so a cloak that just regained a
        // charge can keep paying for itself this tick.
        init(artifact, type, player.level().getGameTime());
        recharge(player, artifact, type);
        tickActive(player, artifact, type);
    }

    /**
     * Bonuses are gated on player.tickCount modulo a period, so they fire once per period only if
     * this is called every tick. For example, the horn adds 1 hunger every 600 ticks (30 s) until
     * hunger reaches 100.
     */
    public static void applyPassive(ServerPlayer player, ItemStack artifact) {
        if (artifact.isEmpty()) {
            return;
        }

        String type = artifactType(artifact);
        switch (type) {
            case "horn_of_plenty" -> {
                if (player.tickCount % 600 == 0 && GrandiaPlayerData.getHunger(player.getUUID()) < 100) {
                    GrandiaPlayerData.addHunger(player.getUUID(), 1);
                }
            }
            case "chalice_of_blood" -> {
                if (player.tickCount % 200 == 0
                        && player.getHealth() < player.getMaxHealth()
                        && GrandiaPlayerData.getHunger(player.getUUID()) > 20) {
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, true, false, true));
                }
            }
            case "talisman_of_foresight" -> {
                if (player.tickCount % 300 == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, true, false, true));
                }
            }
            default -> {
            }
        }
    }

    public static void activate(ServerPlayer player) {
        ItemStack artifact = equippedArtifact(player);
        if (artifact.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_artifact"), true);
            return;
        }

        String type = artifactType(artifact);
        if (!GrandiaItems.ARTIFACT_TYPES.contains(type)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_artifact"), true);
            return;
        }

        // Cooldown is checked before any type-specific logic, so a refusal here never reaches
        // consumeCharge and costs no charge.
        long now = player.level().getGameTime();
        init(artifact, type, now);
        long cooldownUntil = tag(artifact).getLong(TAG_COOLDOWN_UNTIL);
        if (cooldownUntil > now) {
            player.displayClientMessage(Component.translatable(
                    "message.grandia_dungeons.artifact.cooldown",
                    seconds(cooldownUntil - now)
            ), true);
            return;
        }

        // Each branch returns false when it refused, in which case no cooldown is set and the type
        // is not identified. A cloak toggled off still returns true, so switching it off also
        // starts the cooldown.
        boolean activated = switch (type) {
            case "cloak_of_shadows" -> activateCloak(player, artifact, now);
            case "horn_of_plenty" -> activateHorn(player, artifact);
            case "alchemy_kit" -> activateAlchemyKit(player);
            case "chalice_of_blood" -> activateChalice(player);
            case "dried_rose" -> activateDriedRose(player);
            case "ethereal_chains" -> activateChains(player);
            case "unstable_spellbook" -> activateSpellbook(player);
            case "master_thieves_armband" -> activateArmband(player);
            case "talisman_of_foresight" -> activateTalisman(player);
            case "hourglass" -> activateHourglass(player);
            default -> false;
        };
        if (!activated) {
            return;
        }

        // The cursed penalty multiplies the already upgrade-reduced cooldown. For example, an
        // alchemy kit at 900 ticks becomes round(900 × 1.2) = 1080 ticks (54 s), and there is also
        // a 15% chance of 5 s of Weakness and Slowness.
        int cooldown = cooldownTicks(artifact, type);
        if (GrandiaEquipment.isCursed(artifact)) {
            cooldown = Math.round(cooldown * 1.20F);
            if (player.getRandom().nextFloat() < 0.15F) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0));
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.cursed"), true);
            }
        }

        // Cooldown is stored as an absolute tick, so it keeps counting down while the item is
        // unequipped or the player is offline, as long as world game time advances.
        putLong(artifact, TAG_COOLDOWN_UNTIL, now + cooldown);
        identify(player, artifact, type);
    }

    public static void appendTooltip(ItemTooltipEvent event, ItemStack stack, String artifactType) {
        // A null or blank type argument falls back to the type read from the stack itself.
        String type = artifactType == null || artifactType.isBlank() ? artifactType(stack) : artifactType;
        boolean known = event.getEntity() != null
                && GrandiaPlayerData.isItemTypeKnown(event.getEntity().getUUID(), "artifact", type);
        // An unidentified stack whose type this player has not discovered shows only the
        // unidentified line and hides every stat below.
        if (GrandiaEquipment.isUnidentified(stack) && !known) {
            event.getToolTip().add(Component.translatable("message.grandia_dungeons.artifact.unidentified")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }

        int max = maxCharges(stack, type);
        int charges = charges(stack, type);
        // Without an entity, now is 0, so any positive stored cooldown is shown as time remaining.
        long now = event.getEntity() == null ? 0L : event.getEntity().level().getGameTime();
        long cooldownUntil = tag(stack).getLong(TAG_COOLDOWN_UNTIL);

        event.getToolTip().add(Component.translatable(
                "tooltip.grandia_dungeons.artifact.ability",
                Component.translatable("tooltip.grandia_dungeons.artifact." + type + ".ability")
        ).withStyle(ChatFormatting.DARK_PURPLE));

        String passiveKey = "tooltip.grandia_dungeons.artifact." + type + ".passive";
        // Only the three types that applyPassive handles have a passive line.
        if (hasPassive(type)) {
            event.getToolTip().add(Component.translatable(
                    "tooltip.grandia_dungeons.artifact.passive",
                    Component.translatable(passiveKey)
            ).withStyle(ChatFormatting.GRAY));
        }

        int upgrade = GrandiaEquipment.upgradeLevel(stack);
        if (upgrade > 0) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.artifact.upgrade_bonus", upgrade)
                    .withStyle(ChatFormatting.AQUA));
        }

        event.getToolTip().add(Component.translatable(
                        "tooltip.grandia_dungeons.artifact.charges",
                        charges,
                        max
                )
                .withStyle(ChatFormatting.LIGHT_PURPLE));

        if (cooldownUntil > now) {
            event.getToolTip().add(Component.translatable(
                            "tooltip.grandia_dungeons.artifact.cooldown",
                            seconds(cooldownUntil - now)
                    )
                    .withStyle(ChatFormatting.RED));
        } else {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.artifact.ready")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Works as a toggle. If already active it switches off without refunding anything. Otherwise
     * it pays one charge for the first 40 ticks, after which tickActive keeps paying one charge
     * per 40 ticks.
     */
    private static boolean activateCloak(ServerPlayer player, ItemStack artifact, long now) {
        if (active(artifact)) {
            putBoolean(artifact, TAG_ACTIVE, false);
            putLong(artifact, TAG_ACTIVE_UNTIL, 0L);
            return true;
        }

        if (!consumeCharge(player, artifact)) {
            return false;
        }

        // Invisibility lasts 60 ticks, 20 more than the 40-tick window, so the renewal in
        // tickActive lands before the effect runs out.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 60, 0, true, false, true));
        putBoolean(artifact, TAG_ACTIVE, true);
        putLong(artifact, TAG_ACTIVE_UNTIL, now + 40L);
        return true;
    }

    private static boolean activateHorn(ServerPlayer player, ItemStack artifact) {
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        // At full hunger (100 or more) the whole benefit goes into healing 6 health. Otherwise it
        // adds 35 hunger and heals 4.
        if (GrandiaPlayerData.getHunger(player.getUUID()) >= 100) {
            player.heal(6.0F);
        } else {
            GrandiaPlayerData.addHunger(player.getUUID(), 35);
            player.heal(4.0F);
        }
        return true;
    }

    private static boolean activateAlchemyKit(ServerPlayer player) {
        // The artifact is re-read from the slot rather than passed in. It is the same stack
        // activate() holds, so the charge is taken from the equipped item.
        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new GrandiaAlchemyMenu(containerId, inventory),
                Component.translatable("block.grandia_dungeons.dungeon_alchemy_table")
        ));
        return true;
    }

    private static boolean activateChalice(ServerPlayer player) {
        // The cost is 10% of max health with a floor of 2. For example, max health 40 gives cost
        // 4, and activation needs health above 5, so the self-damage cannot drop the player to 1
        // or lower. The check comes before consumeCharge so a refusal is free.
        float cost = Math.max(2.0F, player.getMaxHealth() * 0.10F);
        if (player.getHealth() <= cost + 1.0F) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.too_weak"), true);
            return false;
        }

        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        player.hurt(player.damageSources().magic(), cost);
        // Amplifier 1 means level II: Regeneration II for 8 s and Absorption II for 12 s.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, 1));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 240, 1));
        return true;
    }

    private static boolean activateDriedRose(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Every failure check (no type, not a Mob, no free cell) runs before the charge is spent.
        EntityType<?> entityType = resolveDriedRoseAllyType();
        if (entityType == null) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
            return false;
        }

        Entity entity = entityType.create(level);
        if (!(entity instanceof Mob mob)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
            return false;
        }

        BlockPos summonPos = safeRoseSummonPos(player);
        // safeRoseSummonPos returns the player's own block position when no cell was found, so
        // equality here means failure.
        if (summonPos.equals(player.blockPosition())) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
            return false;
        }

        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        mob.moveTo(
                summonPos.getX() + 0.5,
                summonPos.getY(),
                summonPos.getZ() + 0.5,
                player.getYRot(),
                0.0F
        );
        // 20 × 75 = 1500 ticks, matching the 1500-tick effects and the expiry stamp written below.
        GrandiaGrimoireSummons.markMinion(player, mob, "dried_rose", 20 * 75);
        mob.setCustomName(Component.translatable("entity.grandia_dungeons.dried_rose_ghost"));
        mob.setCustomNameVisible(true);
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1500, 1, true, false, true));
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1500, 1, true, false, true));
        mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1500, 0, true, false, true));

        CompoundTag data = mob.getPersistentData();
        data.putBoolean(TAG_GHOST_ALLY, true);
        // Expiry tick read by cleanupGhostAllies. Position, name, effects and data are all set
        // before addFreshEntity so the mob enters the world fully configured.
        data.putLong(TAG_ACTIVE_UNTIL, level.getGameTime() + 1500L);

        level.addFreshEntity(mob);
        return true;
    }

    private static boolean activateChains(ServerPlayer player) {
        RayTarget target = rayTarget(player, 18.0);
        // A living target in the aim cone takes priority over any block hit. Pulling an entity and
        // teleporting to a block are exclusive outcomes.
        if (target.entity().isPresent()) {
            ItemStack artifact = equippedArtifact(player);
            if (!consumeCharge(player, artifact)) {
                return false;
            }

            LivingEntity entity = target.entity().get();
            // Horizontal pull of 1.7 blocks per tick toward the player, with a fixed 0.35 upward
            // component. Only x and z of the normalised vector are used, so a target far above or
            // below is still pulled level.
            Vec3 pull = player.position().subtract(entity.position()).normalize().scale(1.7);
            entity.setDeltaMovement(pull.x, 0.35, pull.z);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            return true;
        }

        if (target.block().getType() == HitResult.Type.BLOCK) {
            // Teleporting is refused when looking steeply upward (look y above 0.35) or when the
            // hit point is more than 2 blocks above the player's feet. This keeps the chain from
            // being used to climb.
            if (player.getLookAngle().y > 0.35) {
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
                return false;
            }

            BlockPos fallback = player.blockPosition();
            BlockHitResult hit = target.block();
            if (hit.getLocation().y - player.getY() > 2.0) {
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
                return false;
            }

            BlockPos safe = safeTeleportPos(player.serverLevel(), hit.getBlockPos(), fallback);
            if (safe.equals(fallback)) {
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
                return false;
            }

            ItemStack artifact = equippedArtifact(player);
            if (!consumeCharge(player, artifact)) {
                return false;
            }

            // Velocity and fall distance are cleared after the teleport so the player takes no
            // fall damage from speed carried before the jump.
            player.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
            player.setDeltaMovement(0.0, 0.0, 0.0);
            player.resetFallDistance();
            return true;
        }

        player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
        return false;
    }

    private static boolean activateSpellbook(ServerPlayer player) {
        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        // nextInt(5) gives 0..4 with equal odds. The default branch covers roll 4. The charge is
        // spent before the roll, so a blink that finds no cell still costs it.
        int roll = player.getRandom().nextInt(5);
        switch (roll) {
            case 0 -> rechargeHeldWands(player);
            case 1 -> blink(player, 7.0);
            case 2 -> nearbyEnemies(player, 8.0).forEach(entity -> {
                entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
            });
            case 3 -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 160, 0));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 0));
            }
            default -> {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0));
                revealNearbyDangers(player, 12);
            }
        }
        return true;
    }

    private static boolean activateArmband(ServerPlayer player) {
        RayTarget target = rayTarget(player, 10.0);
        if (target.entity().isEmpty()) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_target"), true);
            return false;
        }

        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        LivingEntity enemy = target.entity().get();
        // Floor is forced to at least 1 outside the dungeon. Coins = 3 + floor/3 + 0..3, so floor
        // 7 yields 3 + 2 + (0..3) = 5..8 coins. There is an independent 20% chance of one emerald.
        int floor = Math.max(1, GrandiaDungeonGenerator.getFloorForPos(player.blockPosition()));
        int coins = 3 + floor / 3 + player.getRandom().nextInt(4);
        GrandiaPlayerData.addCoins(player.getUUID(), coins);
        enemy.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 1));
        if (player.getRandom().nextFloat() < 0.20F) {
            player.addItem(new ItemStack(Items.EMERALD));
        }
        return true;
    }

    private static boolean activateTalisman(ServerPlayer player) {
        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0));
        revealNearbyDangers(player, 16);
        // Glowing reaches only entities that nearbyEnemies classifies as hostile within 16 blocks,
        // while revealNearbyDangers marks blocks in a 33 × 9 × 33 box.
        nearbyEnemies(player, 16.0).forEach(entity -> entity.addEffect(
                new MobEffectInstance(MobEffects.GLOWING, 160, 0)
        ));
        return true;
    }

    private static boolean activateHourglass(ServerPlayer player) {
        ItemStack artifact = equippedArtifact(player);
        if (!consumeCharge(player, artifact)) {
            return false;
        }

        // Amplifiers 4 and 2 give Slowness V, Mining Fatigue III and Weakness III for 5 s.
        nearbyEnemies(player, 8.0).forEach(entity -> {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 2));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 2));
        });

        // Every projectile in the 8-block box is slowed to 15% of its speed, whoever fired it. The
        // speed is scaled once, not held down over time.
        for (Projectile projectile : player.serverLevel().getEntitiesOfClass(
                Projectile.class,
                player.getBoundingBox().inflate(8.0)
        )) {
            projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.15));
        }

        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0));
        return true;
    }

    private static void tickActive(ServerPlayer player, ItemStack artifact, String type) {
        long now = player.level().getGameTime();
        // For the cloak, each expired 40-tick window charges one more charge and extends
        // invisibility. Running dry turns the toggle off. For example, 20 charges sustain about
        // 800 ticks (40 s), plus any charges regained at the cloak's 190-tick recharge rate.
        if ("cloak_of_shadows".equals(type) && active(artifact)) {
            // Turns the cloak off silently when no charges are left, before consumeCharge would
            // show the no-charges message.
            if (charges(artifact, type) <= 0) {
                putBoolean(artifact, TAG_ACTIVE, false);
                putLong(artifact, TAG_ACTIVE_UNTIL, 0L);
                return;
            }

            if (tag(artifact).getLong(TAG_ACTIVE_UNTIL) <= now) {
                if (!consumeCharge(player, artifact)) {
                    putBoolean(artifact, TAG_ACTIVE, false);
                    putLong(artifact, TAG_ACTIVE_UNTIL, 0L);
                    return;
                }
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 60, 0, true, false, true));
                putLong(artifact, TAG_ACTIVE_UNTIL, now + 40L);
            }
        }

        // Runs for every artifact type, but the early returns in the cloak branch skip it on the
        // tick the cloak shuts off.
        cleanupGhostAllies(player);
    }

    private static void cleanupGhostAllies(ServerPlayer player) {
        long now = player.level().getGameTime();
        AABB area = player.getBoundingBox().inflate(48.0);
        // Only Wolf instances within 48 blocks of their owner are checked. A ghost is discarded
        // once its stored expiry tick is not after now.
        for (Wolf wolf : player.serverLevel().getEntitiesOfClass(Wolf.class, area)) {
            CompoundTag data = wolf.getPersistentData();
            if (data.getBoolean(TAG_GHOST_ALLY) && data.getLong(TAG_ACTIVE_UNTIL) <= now) {
                wolf.discard();
            }
        }
    }

    private static void recharge(ServerPlayer player, ItemStack artifact, String type) {
        long now = player.level().getGameTime();
        int max = maxCharges(artifact, type);
        int charges = charges(artifact, type);
        // A missing timestamp is treated as now, so a fresh item starts without banked time.
        long last = tag(artifact).contains(TAG_LAST_RECHARGE_TICK)
                ? tag(artifact).getLong(TAG_LAST_RECHARGE_TICK)
                : now;

        // While full, the timestamp keeps moving to now, so time spent at maximum is not banked
        // toward later charges.
        if (charges >= max) {
            putLong(artifact, TAG_LAST_RECHARGE_TICK, now);
            return;
        }

        int interval = rechargeTicks(artifact, type);
        // Whole intervals elapsed since the last credited tick. For example, interval 900, last
        // 1000 and now 2950 gives 2 charges. Math.max(1, interval) guards the division even though
        // rechargeTicks never returns below 80.
        int gained = (int) Math.max(0L, (now - last) / Math.max(1, interval));
        if (gained <= 0) {
            return;
        }

        putInt(artifact, TAG_CHARGES, Math.min(max, charges + gained));
        // Advances by whole intervals instead of setting it to now, so the partial progress is
        // kept. In the example it becomes 2800, leaving 150 ticks toward the next charge.
        putLong(artifact, TAG_LAST_RECHARGE_TICK, last + (long) gained * interval);
    }

    /**
     * Rewrites the stored max whenever the upgrade level changes it, fills charges to max on first
     * sight, and clamps any existing count into 0..max.
     */
    private static void init(ItemStack artifact, String type, long now) {
        // This is a copy read once. The puts below write fresh copies to the stack, but the later
        // reads here only touch keys that those puts have not changed.
        CompoundTag tag = tag(artifact);
        int max = maxCharges(artifact, type);
        if (!tag.contains(TAG_MAX_CHARGES) || tag.getInt(TAG_MAX_CHARGES) != max) {
            putInt(artifact, TAG_MAX_CHARGES, max);
        }
        if (!tag.contains(TAG_CHARGES)) {
            putInt(artifact, TAG_CHARGES, max);
        } else {
            putInt(artifact, TAG_CHARGES, Mth.clamp(tag.getInt(TAG_CHARGES), 0, max));
        }
        if (!tag.contains(TAG_LAST_RECHARGE_TICK)) {
            putLong(artifact, TAG_LAST_RECHARGE_TICK, now);
        }
    }

    private static boolean consumeCharge(ServerPlayer player, ItemStack artifact) {
        // The type is recomputed from the stack, so the clamp in charges() uses that stack's own
        // maximum.
        String type = artifactType(artifact);
        int charges = charges(artifact, type);
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.artifact.no_charges"), true);
            return false;
        }

        putInt(artifact, TAG_CHARGES, charges - 1);
        return true;
    }

    private static void identify(ServerPlayer player, ItemStack artifact, String type) {
        if (!GrandiaPlayerData.isItemTypeKnown(player.getUUID(), "artifact", type)) {
            GrandiaPlayerData.discoverItemType(player.getUUID(), "artifact", type);
        }
        // Both flags are written on every successful activation, even when the type was already
        // known to the player.
        putBoolean(artifact, "grandia_identified", true);
        putBoolean(artifact, "grandia_unidentified", false);
    }

    private static void rechargeHeldWands(ServerPlayer player) {
        // Checks both hands. Each wand gains one charge, capped by its stored maximum, or by 2
        // when the maximum key is absent.
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (!GrandiaEquipment.isWandStack(stack)) {
                continue;
            }

            CompoundTag tag = tag(stack);
            int max = tag.contains("grandia_wand_max_charges")
                    ? tag.getInt("grandia_wand_max_charges")
                    : 2;
            // The tag is a copy, so it has to be written back with setTag for the change to
            // persist.
            tag.putInt("grandia_wand_charges", Math.min(max, tag.getInt("grandia_wand_charges") + 1));
            setTag(stack, tag);
        }
    }

    private static void blink(ServerPlayer player, double range) {
        Vec3 look = player.getLookAngle().normalize();
        BlockPos fallback = player.blockPosition();
        // Tries from the farthest distance inward (7, 6, …, 2 blocks) and teleports to the first
        // cell safeTeleportPos accepts. If no cell is accepted the player does not move.
        for (int i = (int) range; i >= 2; i--) {
            BlockPos pos = BlockPos.containing(player.position().add(look.scale(i)));
            BlockPos safe = safeTeleportPos(player.serverLevel(), pos, fallback);
            if (!safe.equals(fallback)) {
                player.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
                return;
            }
        }
    }

    private static void revealNearbyDangers(ServerPlayer player, int radius) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        // The box spans ±radius horizontally and ±4 vertically. Radius 16 scans 33 × 9 × 33 = 9801
        // positions, and each matching chest, trap or redstone block gets two particles above it.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -4, -radius), origin.offset(radius, 4, radius))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.CHEST)
                    || state.is(Blocks.TRAPPED_CHEST)
                    || state.is(Blocks.LEVER)
                    || state.is(Blocks.TRIPWIRE)
                    || state.is(Blocks.TRIPWIRE_HOOK)
                    || state.is(Blocks.DISPENSER)
                    || state.is(Blocks.DROPPER)) {
                level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
            }
        }
    }

    private static RayTarget rayTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(range));
        // The block ray stops at collision shapes and passes through fluids. Its hit distance,
        // squared, limits how far an entity may be.
        BlockHitResult block = player.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        double maxDistance = block.getType() == HitResult.Type.BLOCK
                ? block.getLocation().distanceToSqr(eye)
                : range * range;

        // The box is the eye-to-end segment's bounds grown by 1.3 blocks. Entities owned by the
        // player are excluded.
        AABB box = new AABB(eye, end).inflate(1.3);
        Optional<LivingEntity> entity = player.level().getEntitiesOfClass(
                        LivingEntity.class,
                        box,
                        target -> target != player
                                && target.isAlive()
                                && !(target instanceof OwnableEntity ownable
                                && player.getUUID().equals(ownable.getOwnerUUID()))
                )
                .stream()
                .filter(target -> target.getEyePosition().subtract(eye).normalize().dot(look) > 0.92)
                .filter(target -> target.distanceToSqr(player) <= maxDistance + 2.0)
                .min(Comparator.comparingDouble(target -> target.distanceToSqr(player)));
        // Always holds the block result. The entity is empty when nothing passed the filters.
        return new RayTarget(entity, block);
    }

    /**
     * Counts an entity as an enemy if it is an Enemy, carries the dungeon-mob flag, or is a Mob
     * targeting this player. Ghost allies, this player's grimoire summons and pets tamed by this
     * player are excluded even when they match.
     */
    private static List<LivingEntity> nearbyEnemies(ServerPlayer player, double radius) {
        AABB area = player.getBoundingBox().inflate(radius);
        return player.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                entity -> entity != player && entity.isAlive()
                        && (entity instanceof Enemy || entity.getPersistentData().getBoolean("grandia_dungeon_mob")
                        || entity instanceof Mob mob && mob.getTarget() == player)
                        && !entity.getPersistentData().getBoolean(TAG_GHOST_ALLY)
                        && !player.getUUID().equals(GrandiaGrimoireSummons.ownerUuid(entity))
                        && !(entity instanceof OwnableEntity ownable && player.getUUID().equals(ownable.getOwnerUUID()))
        );
    }

    /**
     * Returns fallback to mean "no cell". Callers detect failure by comparing the result with the
     * player's own block position.
     */
    private static BlockPos safeTeleportPos(ServerLevel level, BlockPos target, BlockPos fallback) {
        int floor = GrandiaDungeonGenerator.getFloorForPos(fallback);
        // Only works inside the dungeon (floor above 0), and only when the target lies on the same
        // floor as the player.
        if (floor <= 0 || GrandiaDungeonGenerator.getFloorForPos(target) != floor) {
            return fallback;
        }

        // Every candidate is placed at the floor's walking height taken from its spawn position,
        // whatever the target's own Y was.
        int walkY = GrandiaDungeonGenerator.getSpawnPos(floor).getY();
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips interior cells so each square ring is scanned once. Radius 0 checks
                    // only the target, radius 1 checks its 8 neighbours, and so on up to radius 3.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }

                    BlockPos pos = new BlockPos(target.getX() + dx, walkY, target.getZ() + dz);
                    if (!GrandiaDungeonGenerator.isInsideDungeon(pos)
                            || GrandiaDungeonGenerator.getFloorForPos(pos) != floor
                            || pos.distSqr(fallback) < 2.0) {
                        continue;
                    }
                    if (isSafeTeleportCell(level, pos)) {
                        return pos.immutable();
                    }
                }
            }
        }

        return fallback;
    }

    private static EntityType<?> resolveDriedRoseAllyType() {
        // Tries the ids in order and returns the first one present in the entity registry.
        // Unparsable ids are skipped, and wolf is the final answer if none resolves.
        for (String idText : List.of(
                "born_in_chaos_v1:controlled_spiritual_assistant",
                "born_in_chaos_v1:spirit_guide_assistant",
                "mcb:mrdr_follower",
                "minecraft:vex",
                "minecraft:wolf"
        )) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                continue;
            }
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
            if (type.isPresent()) {
                return type.get();
            }
        }
        return EntityType.WOLF;
    }

    private static BlockPos safeRoseSummonPos(ServerPlayer player) {
        BlockPos fallback = player.blockPosition();
        Vec3 look = player.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves no horizontal direction, so positive X is used
        // instead.
        if (flatLook.lengthSqr() < 0.001) {
            flatLook = new Vec3(1.0, 0.0, 0.0);
        }
        flatLook = flatLook.normalize();

        // Searches 2, 3, 4 and then 5 blocks ahead. Each distance runs the full ring search of
        // safeTeleportPos.
        for (int radius = 2; radius <= 5; radius++) {
            BlockPos wanted = BlockPos.containing(player.position().add(flatLook.scale(radius)));
            BlockPos safe = safeTeleportPos(player.serverLevel(), wanted, fallback);
            if (!safe.equals(fallback)) {
                return safe;
            }
        }
        return fallback;
    }

    private static boolean isSafeTeleportCell(ServerLevel level, BlockPos pos) {
        // A cell counts as safe when the block below has a full collision cube and both the feet
        // and head blocks are air.
        return level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below())
                && level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir();
    }

    // The artifact lives in accessory slot 5.
    private static ItemStack equippedArtifact(ServerPlayer player) {
        return GrandiaExtraSlotsData.getAccessories(player.getUUID()).getItem(GrandiaExtraSlotsData.ARTIFACT_SLOT);
    }

    private static String artifactType(ItemStack stack) {
        if (stack.isEmpty()) {
            return "";
        }
        // Asks GrandiaEquipment for the stack's type, passing the item's registry path as the
        // default. An empty stack yields "", which matches no artifact type.
        return GrandiaEquipment.actualTypeOr(stack, stack.getItem().builtInRegistryHolder().key().location().getPath());
    }

    private static int baseMaxCharges(String type) {
        return switch (type) {
            case "cloak_of_shadows" -> 20;
            case "horn_of_plenty", "ethereal_chains" -> 5;
            case "alchemy_kit", "dried_rose", "hourglass" -> 3;
            case "chalice_of_blood", "talisman_of_foresight" -> 6;
            case "unstable_spellbook", "master_thieves_armband" -> 4;
            default -> 1;
        };
    }

    /**
     * Upgrades add one charge per 5 levels, up to a per-type cap. For example, a cloak at upgrade
     * 12 gets 20 + min(5, 2) = 22. A horn at upgrade 20 gets 5 + min(3, 4) = 8. The clamp never
     * goes below base.
     */
    private static int maxCharges(ItemStack artifact, String type) {
        int base = baseMaxCharges(type);
        int upgrade = GrandiaEquipment.upgradeLevel(artifact);
        int bonus = upgrade / 5;
        int cap = switch (type) {
            case "cloak_of_shadows" -> 5;
            case "horn_of_plenty", "chalice_of_blood", "talisman_of_foresight", "ethereal_chains" -> 3;
            default -> 2;
        };
        return Mth.clamp(base + Math.min(cap, bonus), base, base + cap);
    }

    private static int rechargeTicks(ItemStack artifact, String type) {
        int base = switch (type) {
            case "cloak_of_shadows" -> 190;
            case "horn_of_plenty" -> 1500;
            case "alchemy_kit", "hourglass" -> 2200;
            case "chalice_of_blood" -> 1200;
            case "dried_rose" -> 2000;
            case "ethereal_chains" -> 900;
            case "unstable_spellbook", "master_thieves_armband" -> 1300;
            case "talisman_of_foresight" -> 1000;
            default -> 1200;
        };
        int upgrade = GrandiaEquipment.upgradeLevel(artifact);
        // Each upgrade level cuts 1.8% off the interval, with the cut capped at 35% (reached at
        // level 20). For example, chains at upgrade 10 wait round(900 × 0.82) = 738 ticks per
        // charge. No interval goes below 80 ticks.
        double multiplier = 1.0 - Math.min(0.35, upgrade * 0.018);
        return Math.max(80, (int) Math.round(base * multiplier));
    }

    private static int cooldownTicks(ItemStack artifact, String type) {
        int base = switch (type) {
            case "cloak_of_shadows" -> 180;
            case "horn_of_plenty" -> 700;
            case "alchemy_kit" -> 900;
            case "chalice_of_blood" -> 1200;
            case "dried_rose", "hourglass" -> 1800;
            case "ethereal_chains" -> 520;
            case "unstable_spellbook" -> 900;
            case "master_thieves_armband" -> 1000;
            case "talisman_of_foresight" -> 800;
            default -> 500;
        };
        int upgrade = GrandiaEquipment.upgradeLevel(artifact);
        // Each upgrade level cuts 1.25% off the cooldown, capped at 25% (reached at level 20). For
        // example, an hourglass at upgrade 8 waits round(1800 × 0.9) = 1620 ticks. The 80-tick
        // floor applies here too.
        double multiplier = 1.0 - Math.min(0.25, upgrade * 0.0125);
        return Math.max(80, (int) Math.round(base * multiplier));
    }

    private static boolean hasPassive(String type) {
        return "horn_of_plenty".equals(type)
                || "chalice_of_blood".equals(type)
                || "talisman_of_foresight".equals(type);
    }

    /**
     * Reading is side-effect free. A missing key counts as full, and a stored value is clamped
     * into 0..max.
     */
    private static int charges(ItemStack artifact, String type) {
        CompoundTag tag = tag(artifact);
        int max = maxCharges(artifact, type);
        return tag.contains(TAG_CHARGES) ? Mth.clamp(tag.getInt(TAG_CHARGES), 0, max) : max;
    }

    private static boolean active(ItemStack artifact) {
        return tag(artifact).getBoolean(TAG_ACTIVE);
    }

    private static long seconds(long ticks) {
        // Rounds up to whole seconds, with a minimum of 1. For example, 21 ticks shows as (21 +
        // 19) / 20 = 2 seconds.
        return Math.max(1L, (ticks + 19L) / 20L);
    }

    private static CompoundTag tag(ItemStack stack) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        // Returns a copy of the custom data, so changes only stick after setTag. For an empty
        // stack, writes go to a throwaway tag that setTag ignores.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void setTag(ItemStack stack, CompoundTag tag) {
        if (!stack.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    private static void putInt(ItemStack stack, String key, int value) {
        CompoundTag tag = tag(stack);
        tag.putInt(key, value);
        setTag(stack, tag);
    }

    private static void putLong(ItemStack stack, String key, long value) {
        CompoundTag tag = tag(stack);
        tag.putLong(key, value);
        setTag(stack, tag);
    }

    private static void putBoolean(ItemStack stack, String key, boolean value) {
        CompoundTag tag = tag(stack);
        tag.putBoolean(key, value);
        setTag(stack, tag);
    }

    /**
     * Pairs the nearest aimed-at living entity, which may be absent, with the block ray result,
     * which is always set.
     */
    private record RayTarget(Optional<LivingEntity> entity, BlockHitResult block) {
    }
}

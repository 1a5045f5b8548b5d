package ru.rensafen.dungeons.block;

import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSubclassEffects;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;

/**
 * A trap plate lying on the dungeon floor. A player stepping on it takes the trap's damage, reduced
 * by the hunter trap skill and the warden subclass, and its type's effect. A trap fires once: it
 * is removed when it goes off.
 */
public class DungeonTrapBlock extends Block {
    public static final EnumProperty<TrapType> TRAP_TYPE = EnumProperty.create("trap_type", TrapType.class);
    /**
     * One pixel high, so the cell above the floor stays walkable and the player stands on the plate.
     */
    private static final VoxelShape PLATE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);

    public DungeonTrapBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TRAP_TYPE, TrapType.FIRE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TRAP_TYPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return PLATE;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (level instanceof ServerLevel serverLevel && entity instanceof ServerPlayer player && !player.isSpectator()) {
            TrapType type = state.getValue(TRAP_TYPE);
            // Removed first, so the player standing on it is not hit again next tick.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            trigger(serverLevel, pos, player, type);
        }
    }

    private static void trigger(ServerLevel level, BlockPos pos, ServerPlayer player, TrapType type) {
        int floor = GrandiaDungeonGenerator.getFloorForPos(pos);
        if (floor <= 0) floor = Math.max(1, GrandiaPlayerData.getFloor(player.getUUID()));
        // Damage grows by 5% of the base per floor: a dart does 3.15 on floor 1 and 7.5 on floor 30.
        float amount = type.baseDamage * (1.0F + floor * 0.05F);
        amount = GrandiaEquipment.modifyTrapDamage(player, amount);
        amount = GrandiaSubclassEffects.modifyTrapDamage(player, amount);
        if (amount > 0.0F) {
            player.hurt(damageSource(player, type), amount);
        }
        applyEffect(level, pos, player, type, floor);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.trap_triggered",
                Component.translatable("trap.grandia_dungeons." + type.getSerializedName())), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Trap triggered: type={}, pos={}, floor={}, damage={}", type.getSerializedName(), pos, floor, amount);
    }

    private static DamageSource damageSource(ServerPlayer player, TrapType type) {
        return type == TrapType.FIRE ? player.damageSources().inFire() : player.damageSources().magic();
    }

    private static void applyEffect(ServerLevel level, BlockPos pos, ServerPlayer player, TrapType type, int floor) {
        switch (type) {
            case FIRE -> player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), 20 * 4));
            case POISON -> player.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 8, floor >= 15 ? 1 : 0));
            case FROST -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 6, 2));
                player.setTicksFrozen(Math.max(player.getTicksFrozen(), 20 * 6));
            }
            case ALARM -> {
                // Every hostile mob within 16 blocks turns on the player.
                AABB area = player.getBoundingBox().inflate(16.0D);
                for (Mob mob : level.getEntitiesOfClass(Mob.class, area, candidate -> candidate.isAlive() && candidate instanceof Enemy)) {
                    mob.setTarget(player);
                }
            }
            case TELEPORT -> {
                BlockPos origin = player.blockPosition();
                BlockPos target = GrandiaDungeonGenerator.findRandomSafeTeleportPos(level, floor, new Random(player.getRandom().nextLong()), origin);
                player.teleportTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
                player.setDeltaMovement(0.0D, 0.0D, 0.0D);
                player.resetFallDistance();
            }
            case WEAKNESS -> player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 20, 0));
            case CURSE -> player.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 6, 0));
            case PARALYSIS -> {
                // Slowness VI and Mining Fatigue III hold the player nearly still for 3 seconds.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 3, 5));
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 20 * 3, 2));
            }
            case RUNE -> player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 20 * 10, 0));
            // Dart and explosion are damage only.
            default -> {
            }
        }
    }

    /**
     * The serialized names are the blockstate values ("trap_type=fire") and the keys of
     * trap_rules.json.
     */
    public enum TrapType implements StringRepresentable {
        FIRE(2.0F),
        POISON(1.0F),
        FROST(2.0F),
        DART(3.0F),
        ALARM(0.0F),
        TELEPORT(0.0F),
        EXPLOSION(5.0F),
        WEAKNESS(1.0F),
        CURSE(2.0F),
        PARALYSIS(1.0F),
        RUNE(2.0F);

        private final float baseDamage;

        TrapType(float baseDamage) {
            this.baseDamage = baseDamage;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}

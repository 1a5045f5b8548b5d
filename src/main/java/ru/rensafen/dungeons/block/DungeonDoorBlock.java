/*
 * Unlocks a two-block vault door on the server. A click on either half is traced to the bottom
 * half, whose state tells the generator which key is needed. One key is then spent from the
 * player's stored counter, both blocks are cleared and the player's data is synced. The client
 * only reports success.
 */
package ru.rensafen.dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;

/**
 * A locked vault door. Bottom and "_top" halves are separate blocks of this class; the generator
 * gives both the facing of the vault wall. A player holding the matching key counter opens it, which
 * spends one key and removes both halves.
 */
public class DungeonDoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public DungeonDoorBlock(Properties properties) {
        super(properties);
        // This setValue works only because createBlockStateDefinition registers FACING; a state
        // without that property would make setValue throw.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // On the client the click is just reported as handled; keys are read and spent only on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // A click on the top half acts on the bottom half below it, which names the key.
        BlockPos bottom = GrandiaDungeonGenerator.keyForDoorState(state) != null ? pos : pos.below();
        // The state is read again at the chosen position, so a click on a top half with no keyed
        // door below gets a null key here.
        Item key = GrandiaDungeonGenerator.keyForDoorState(level.getBlockState(bottom));
        // Null means neither the clicked block nor the one below names a key, so the click passes
        // on and nothing changes.
        if (key == null) {
            return InteractionResult.PASS;
        }
        if (!GrandiaPlayerData.consumeKey(serverPlayer.getUUID(), key, 1)) {
            serverPlayer.displayClientMessage(Component.translatable("message.grandia_dungeons.door_locked", key.getDescription()), true);
            // No key was spent and the door stays, but CONSUME still marks the click as handled.
            return InteractionResult.CONSUME;
        }
        level.setBlock(bottom, Blocks.AIR.defaultBlockState(), 3);
        // The top half is cleared only if it is still a door block, so a block above a lone bottom
        // half is never removed.
        if (level.getBlockState(bottom.above()).getBlock() instanceof DungeonDoorBlock) {
            level.setBlock(bottom.above(), Blocks.AIR.defaultBlockState(), 3);
        }
        level.playSound(null, bottom, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 1.0F);
        // Syncs after spending, so the client shows the lowered key count.
        GrandiaPlayerData.syncToPlayer(serverPlayer);
        serverPlayer.displayClientMessage(Component.translatable("message.grandia_dungeons.door_unlocked", key.getDescription()), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Door unlocked: pos={}, key={}", bottom, key);
        return InteractionResult.SUCCESS;
    }
}

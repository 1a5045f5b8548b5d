package ru.rensafen.dungeons.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaBossFloorRules;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonEvents;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.registry.GrandiaBlocks;

/**
 * Exit and entrance share this class. The exit takes the player down to the next floor, and on
 * the last floor ends the run in victory. The entrance inside the dungeon leaves it, remembering
 * where the player stood; an entrance placed outside brings the player back there.
 */
public class DungeonPortalBlock extends Block {
    public DungeonPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (state.is(GrandiaBlocks.DUNGEON_EXIT.get())) {
            useExit(serverPlayer, pos);
        } else if (GrandiaDungeonGenerator.isInsideDungeon(pos)) {
            leaveDungeon(serverPlayer);
        } else {
            resumeDungeon(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    private static void useExit(ServerPlayer player, BlockPos pos) {
        UUID id = player.getUUID();
        // An exit placed outside the floors counts as the player's current floor.
        int floor = GrandiaDungeonGenerator.getFloorForPos(pos);
        if (floor <= 0) floor = GrandiaPlayerData.getFloor(id);
        // A boss floor's exit stays shut while its boss lives; canUseExit tells the player why.
        if (!GrandiaBossFloorRules.canUseExit(player, floor)) {
            return;
        }
        if (floor >= GrandiaPlayerData.MAX_FLOOR) {
            endRunInVictory(player);
            return;
        }
        int next = floor + 1;
        GrandiaPlayerData.setFloor(id, next);
        GrandiaDungeonGenerator.generateAndTeleport(player, next);
        GrandiaPlayerData.syncToPlayer(player);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.floor_entered", next), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Exit used: {} floor {} -> {}", player.getName().getString(), floor, next);
    }

    /**
     * The saved position is the player's own, next to the entrance, on the floor stored for them.
     */
    private static void leaveDungeon(ServerPlayer player) {
        GrandiaPlayerData.saveLastDungeonPosition(player);
        BlockPos spawn = player.serverLevel().getSharedSpawnPos();
        player.teleportTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        player.resetFallDistance();
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.dungeon_left"), true);
    }

    /**
     * Without a saved position the player goes to the start of their current floor, which the
     * generator does for a null position.
     */
    private static void resumeDungeon(ServerPlayer player) {
        UUID id = player.getUUID();
        boolean saved = GrandiaPlayerData.hasLastDungeonPosition(id);
        int floor = saved ? GrandiaPlayerData.getLastDungeonFloor(id) : GrandiaPlayerData.getFloor(id);
        GrandiaPlayerData.setFloor(id, floor);
        GrandiaDungeonGenerator.generateAndTeleportToSavedPosition(player, floor, saved ? GrandiaPlayerData.getLastDungeonPosition(id) : null);
        GrandiaPlayerData.syncToPlayer(player);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.floor_entered", floor), true);
    }

    /**
     * The last floor is cleared: the run starts over as after a death, but with full health, on a
     * fresh first floor, and the class is chosen again.
     */
    private static void endRunInVictory(ServerPlayer player) {
        UUID id = player.getUUID();
        GrandiaDungeons.LOGGER.info("[Grandia] Dungeon cleared, new run after victory: {}", player.getName().getString());
        GrandiaPlayerData.startNewRunAfterVictory(player);
        GrandiaDungeonEvents.resetRunWorld(player);
        GrandiaDungeonGenerator.generateAndTeleport(player, 1);
        GrandiaPlayerData.syncToPlayer(player);
        GrandiaDungeonEvents.openClassSelection(player);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.dungeon_victory"), false);
    }
}

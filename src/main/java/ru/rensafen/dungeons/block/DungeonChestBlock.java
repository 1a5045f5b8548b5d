package ru.rensafen.dungeons.block;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.dungeon.GrandiaExternalMobs;
import ru.rensafen.dungeons.dungeon.GrandiaLootLimits;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.registry.GrandiaItems;

/**
 * Every dungeon chest kind shares this class; the block decides its lock, loot source and mimic
 * pool. Each player opens a chest once, and the loot goes straight to that player.
 */
public class DungeonChestBlock extends Block {
    /**
     * Share of silver, treasure, gold and platinum chests that are mimics. Key and choice chests
     * have no mimic pool and never are.
     */
    private static final double MIMIC_CHANCE = 0.08D;
    /**
     * A chest-sized box, not a full cube: the generator's reachability check walks through a cell
     * holding a chest (the boss floor's emergency key chest sits on the spawn cell).
     */
    private static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D);

    public DungeonChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        open(serverLevel, pos, state, serverPlayer);
        return InteractionResult.SUCCESS;
    }

    private static void open(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        UUID id = player.getUUID();
        String chestId = chestId(pos);
        if (GrandiaPlayerData.hasOpenedDungeonChest(id, chestId)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.chest_already_opened"), true);
            return;
        }
        int floor = GrandiaDungeonGenerator.getFloorForPos(pos);
        if (floor <= 0) floor = Math.max(1, GrandiaPlayerData.getFloor(id));
        Random random = new Random(player.getRandom().nextLong());

        // Whether a chest is a mimic depends only on the world seed and its position, so clicking
        // again does not roll again. Generated key chests are never mimics, or their keys would be
        // lost. The mimic wakes before any key is spent.
        String mimicPool = mimicPool(state);
        if (mimicPool != null && !GrandiaDungeonGenerator.isGeneratedKeyChest(pos)
                && new Random(level.getSeed() ^ pos.hashCode() * 0x9E3779B97F4A7C15L).nextDouble() < MIMIC_CHANCE
                && GrandiaExternalMobs.spawnMimic(level, pos, mimicPool, random) != null) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.chest_mimic"), true);
            GrandiaDungeons.LOGGER.debug("[Grandia] Chest mimic woke: pool={}, pos={}", mimicPool, pos);
            return;
        }

        Item lock = GrandiaDungeonGenerator.keyForChestState(state);
        if (lock != null && !GrandiaPlayerData.consumeKey(id, lock, 1)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.chest_locked", lock.getDescription()), true);
            return;
        }
        GrandiaPlayerData.markDungeonChestOpened(id, chestId);
        if (state.is(GrandiaBlocks.DUNGEON_CHOICE_CHEST.get())) {
            // Choice vaults hold two chests four blocks apart; taking one closes the other.
            for (BlockPos other : List.of(pos.offset(4, 0, 0), pos.offset(-4, 0, 0))) {
                if (level.getBlockState(other).is(GrandiaBlocks.DUNGEON_CHOICE_CHEST.get())) {
                    GrandiaPlayerData.markDungeonChestOpened(id, chestId(other));
                }
            }
        }
        if (state.is(GrandiaBlocks.DUNGEON_KEY_CHEST.get())) {
            int keys = 0;
            for (ItemStack key : GrandiaDungeonGenerator.takeRequiredKeysForChest(level, pos)) {
                GrandiaPlayerData.addKey(id, key.getItem(), key.getCount());
                keys += key.getCount();
            }
            if (keys > 0) {
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.chest_keys_found", keys), false);
            }
        }

        GrandiaEquipment.maybeDropRunLoot(level, pos, player, floor, lootSource(state, floor), random);
        // An interactive vault's chest pays its challenge once, with an upgrade scroll that the
        // per-block upgrade limit may swap for another scroll or rune.
        GrandiaDungeonGenerator.InteractiveRoomType challenge = GrandiaDungeonGenerator.takeInteractiveChestType(pos);
        if (challenge != null) {
            ItemStack bonus = GrandiaLootLimits.replaceUpgradeIfLimited(new ItemStack(GrandiaItems.SCROLL_OF_UPGRADE.get()), player, floor, random);
            if (bonus.is(GrandiaItems.SCROLL_OF_UPGRADE.get())) {
                GrandiaEquipment.prepareTypedLoot(player, bonus, "scroll_of_upgrade",
                        !GrandiaPlayerData.isItemTypeKnown(id, "scroll", "scroll_of_upgrade"));
            }
            if (!player.addItem(bonus)) {
                player.drop(bonus, false);
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Interactive chest opened: type={}, floor={}", challenge, floor);
        }

        GrandiaPlayerData.syncToPlayer(player);
        level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.8F, 1.0F);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.chest_opened"), true);
    }

    /**
     * Positions hold no commas, which GrandiaPlayerData's opened-chest list uses as separator.
     */
    private static String chestId(BlockPos pos) {
        return "chest:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
    }

    /**
     * The list names of mimic_pools.json.
     */
    private static String mimicPool(BlockState state) {
        if (state.is(GrandiaBlocks.DUNGEON_SILVER_CHEST.get())) return "normal";
        if (state.is(GrandiaBlocks.DUNGEON_TREASURE_CHEST.get())) return "treasure";
        if (state.is(GrandiaBlocks.DUNGEON_GOLD_CHEST.get())) return "gold";
        if (state.is(GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get())) return "platinum";
        return null;
    }

    /**
     * The loot sources of the equipment config. The treasure chest of a boss arena is its boss
     * chest.
     */
    private static String lootSource(BlockState state, int floor) {
        if (state.is(GrandiaBlocks.DUNGEON_TREASURE_CHEST.get())) {
            return GrandiaDungeonGenerator.isBossFloor(floor) ? "boss_chest" : "treasure_chest";
        }
        if (state.is(GrandiaBlocks.DUNGEON_GOLD_CHEST.get()) || state.is(GrandiaBlocks.DUNGEON_CHOICE_CHEST.get())) return "gold_chest";
        if (state.is(GrandiaBlocks.DUNGEON_PLATINUM_CHEST.get())) return "platinum_chest";
        return "normal_chest";
    }
}

/*
 * Declares the dungeon mod's blocks in one deferred register under the grandia_dungeons namespace,
 * so each block object is built only when the registry event runs. Almost every block uses
 * hardness -1 and resistance 3600000 with no loot table, so players cannot mine, blast or harvest
 * the dungeon structure; the grass block is the one breakable exception. Forty-eight plain
 * textured blocks come from one helper and are gathered into a zone-by-variant table.
 * dungeonTextureBlock reads that table with clamped indices, and isDungeonTextureBlock recognises
 * its blocks by registry name. register must receive the mod event bus before registration, and
 * the static fields must keep their textual order because later initialisers read earlier ones.
 */
package ru.rensafen.dungeons.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import ru.rensafen.dungeons.block.DungeonChestBlock;
import ru.rensafen.dungeons.block.DungeonDoorBlock;
import ru.rensafen.dungeons.block.DungeonPortalBlock;
import ru.rensafen.dungeons.block.DungeonTrapBlock;

public final class GrandiaBlocks {
    /**
     * Must stay the first static field: every block field below and the helper
     * registerDungeonTextureBlock call into it during class initialisation, and Java runs static
     * initialisers top to bottom.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("grandia_dungeons");

    /**
     * Hardness -1 makes the block unbreakable by players, like bedrock, and 3600000 resistance
     * shrugs off explosions; together with noLootTable this pattern repeats on every structural
     * block so a dungeon cannot be dug out or farmed.
     */
    public static final DeferredBlock<Block> DUNGEON_STONE = BLOCKS.registerSimpleBlock("dungeon_stone", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(-1F, 3600000F)
            .noLootTable()
            .sound(SoundType.DEEPSLATE));
    /**
     * Doors and their upper halves are registered as separate DungeonDoorBlock instances rather
     * than one two-state block, so the top names must exist alongside each bottom door variant.
     */
    public static final DeferredBlock<Block> DUNGEON_LOCKED_DOOR = BLOCKS.register("dungeon_locked_door",
            () -> new DungeonDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .sound(SoundType.NETHERITE_BLOCK)));
    /**
     * The gold and platinum variants differ from the locked door only in map colour and light
     * level (4 and 6 on the 0–15 scale), and the matching top halves repeat the same values.
     */
    public static final DeferredBlock<Block> DUNGEON_GOLD_DOOR = BLOCKS.register("dungeon_gold_door",
            () -> new DungeonDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 4)
                    .sound(SoundType.NETHERITE_BLOCK)));
    public static final DeferredBlock<Block> DUNGEON_PLATINUM_DOOR = BLOCKS.register("dungeon_platinum_door",
            () -> new DungeonDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 6)
                    .sound(SoundType.NETHERITE_BLOCK)));
    public static final DeferredBlock<Block> DUNGEON_LOCKED_DOOR_TOP = BLOCKS.register("dungeon_locked_door_top",
            () -> new DungeonDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .sound(SoundType.NETHERITE_BLOCK)));
    public static final DeferredBlock<Block> DUNGEON_GOLD_DOOR_TOP = BLOCKS.register("dungeon_gold_door_top",
            () -> new DungeonDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 4)
                    .sound(SoundType.NETHERITE_BLOCK)));
    public static final DeferredBlock<Block> DUNGEON_PLATINUM_DOOR_TOP = BLOCKS.register("dungeon_platinum_door_top",
            () -> new DungeonDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 6)
                    .sound(SoundType.NETHERITE_BLOCK)));
    /**
     * All six chest kinds share DungeonChestBlock and the same unbreakable settings; only map
     * colour and emitted light change, from 3 for silver up to 7 for platinum.
     */
    public static final DeferredBlock<Block> DUNGEON_SILVER_CHEST = BLOCKS.register("dungeon_silver_chest",
            () -> new DungeonChestBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 3)
                    .sound(SoundType.METAL)));
    public static final DeferredBlock<Block> DUNGEON_KEY_CHEST = BLOCKS.register("dungeon_key_chest",
            () -> new DungeonChestBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 4)
                    .sound(SoundType.METAL)));
    public static final DeferredBlock<Block> DUNGEON_TREASURE_CHEST = BLOCKS.register("dungeon_treasure_chest",
            () -> new DungeonChestBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 4)
                    .sound(SoundType.METAL)));
    public static final DeferredBlock<Block> DUNGEON_GOLD_CHEST = BLOCKS.register("dungeon_gold_chest",
            () -> new DungeonChestBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 5)
                    .sound(SoundType.METAL)));
    public static final DeferredBlock<Block> DUNGEON_PLATINUM_CHEST = BLOCKS.register("dungeon_platinum_chest",
            () -> new DungeonChestBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 7)
                    .sound(SoundType.METAL)));
    public static final DeferredBlock<Block> DUNGEON_CHOICE_CHEST = BLOCKS.register("dungeon_choice_chest",
            () -> new DungeonChestBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 4)
                    .sound(SoundType.METAL)));
    /**
     * Entrance and exit both use DungeonPortalBlock; they are told apart only by registry name,
     * colour and light (8 for the exit, 6 for the entrance).
     */
    public static final DeferredBlock<Block> DUNGEON_EXIT = BLOCKS.register("dungeon_exit",
            () -> new DungeonPortalBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 8)
                    .sound(SoundType.AMETHYST)));
    public static final DeferredBlock<Block> DUNGEON_ENTRANCE = BLOCKS.register("dungeon_entrance",
            () -> new DungeonPortalBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .lightLevel(state -> 6)
                    .sound(SoundType.AMETHYST)));
    /**
     * Registered as a plain Block, so it has no behaviour of its own here beyond being unbreakable
     * and dropping nothing.
     */
    public static final DeferredBlock<Block> DUNGEON_ALCHEMY_TABLE = BLOCKS.registerSimpleBlock("dungeon_alchemy_table", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(-1F, 3600000F)
            .noLootTable()
            .sound(SoundType.COPPER));
    /**
     * noOcclusion stops the trap from hiding the faces of neighbouring blocks, which matters for a
     * shape that does not fill the whole cube.
     */
    public static final DeferredBlock<Block> DUNGEON_TRAP = BLOCKS.register("dungeon_trap",
            () -> new DungeonTrapBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(-1F, 3600000F)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(state -> 3)
                    .sound(SoundType.COPPER)));
    /**
     * The only block with a positive hardness: 0.2 lets players break it almost instantly, but
     * noLootTable still means it drops nothing.
     */
    public static final DeferredBlock<Block> DUNGEON_GRASS = BLOCKS.registerSimpleBlock("dungeon_grass", BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT)
            .strength(0.2F, 0.2F)
            .noLootTable()
            .noOcclusion()
            .sound(SoundType.GRASS));
    /**
     * Names follow dungeon_zZ_V with zone 1–6 and variant 0–7; isDungeonTextureBlock relies on the
     * dungeon_z prefix, so no other block in this namespace should start its name that way.
     */
    public static final DeferredBlock<Block> DUNGEON_Z1_0 = registerDungeonTextureBlock("dungeon_z1_0");
    public static final DeferredBlock<Block> DUNGEON_Z1_1 = registerDungeonTextureBlock("dungeon_z1_1");
    public static final DeferredBlock<Block> DUNGEON_Z1_2 = registerDungeonTextureBlock("dungeon_z1_2");
    public static final DeferredBlock<Block> DUNGEON_Z1_3 = registerDungeonTextureBlock("dungeon_z1_3");
    public static final DeferredBlock<Block> DUNGEON_Z1_4 = registerDungeonTextureBlock("dungeon_z1_4");
    public static final DeferredBlock<Block> DUNGEON_Z1_5 = registerDungeonTextureBlock("dungeon_z1_5");
    public static final DeferredBlock<Block> DUNGEON_Z1_6 = registerDungeonTextureBlock("dungeon_z1_6");
    public static final DeferredBlock<Block> DUNGEON_Z1_7 = registerDungeonTextureBlock("dungeon_z1_7");
    public static final DeferredBlock<Block> DUNGEON_Z2_0 = registerDungeonTextureBlock("dungeon_z2_0");
    public static final DeferredBlock<Block> DUNGEON_Z2_1 = registerDungeonTextureBlock("dungeon_z2_1");
    public static final DeferredBlock<Block> DUNGEON_Z2_2 = registerDungeonTextureBlock("dungeon_z2_2");
    public static final DeferredBlock<Block> DUNGEON_Z2_3 = registerDungeonTextureBlock("dungeon_z2_3");
    public static final DeferredBlock<Block> DUNGEON_Z2_4 = registerDungeonTextureBlock("dungeon_z2_4");
    public static final DeferredBlock<Block> DUNGEON_Z2_5 = registerDungeonTextureBlock("dungeon_z2_5");
    public static final DeferredBlock<Block> DUNGEON_Z2_6 = registerDungeonTextureBlock("dungeon_z2_6");
    public static final DeferredBlock<Block> DUNGEON_Z2_7 = registerDungeonTextureBlock("dungeon_z2_7");
    public static final DeferredBlock<Block> DUNGEON_Z3_0 = registerDungeonTextureBlock("dungeon_z3_0");
    public static final DeferredBlock<Block> DUNGEON_Z3_1 = registerDungeonTextureBlock("dungeon_z3_1");
    public static final DeferredBlock<Block> DUNGEON_Z3_2 = registerDungeonTextureBlock("dungeon_z3_2");
    public static final DeferredBlock<Block> DUNGEON_Z3_3 = registerDungeonTextureBlock("dungeon_z3_3");
    public static final DeferredBlock<Block> DUNGEON_Z3_4 = registerDungeonTextureBlock("dungeon_z3_4");
    public static final DeferredBlock<Block> DUNGEON_Z3_5 = registerDungeonTextureBlock("dungeon_z3_5");
    public static final DeferredBlock<Block> DUNGEON_Z3_6 = registerDungeonTextureBlock("dungeon_z3_6");
    public static final DeferredBlock<Block> DUNGEON_Z3_7 = registerDungeonTextureBlock("dungeon_z3_7");
    public static final DeferredBlock<Block> DUNGEON_Z4_0 = registerDungeonTextureBlock("dungeon_z4_0");
    public static final DeferredBlock<Block> DUNGEON_Z4_1 = registerDungeonTextureBlock("dungeon_z4_1");
    public static final DeferredBlock<Block> DUNGEON_Z4_2 = registerDungeonTextureBlock("dungeon_z4_2");
    public static final DeferredBlock<Block> DUNGEON_Z4_3 = registerDungeonTextureBlock("dungeon_z4_3");
    public static final DeferredBlock<Block> DUNGEON_Z4_4 = registerDungeonTextureBlock("dungeon_z4_4");
    public static final DeferredBlock<Block> DUNGEON_Z4_5 = registerDungeonTextureBlock("dungeon_z4_5");
    public static final DeferredBlock<Block> DUNGEON_Z4_6 = registerDungeonTextureBlock("dungeon_z4_6");
    public static final DeferredBlock<Block> DUNGEON_Z4_7 = registerDungeonTextureBlock("dungeon_z4_7");
    public static final DeferredBlock<Block> DUNGEON_Z5_0 = registerDungeonTextureBlock("dungeon_z5_0");
    public static final DeferredBlock<Block> DUNGEON_Z5_1 = registerDungeonTextureBlock("dungeon_z5_1");
    public static final DeferredBlock<Block> DUNGEON_Z5_2 = registerDungeonTextureBlock("dungeon_z5_2");
    public static final DeferredBlock<Block> DUNGEON_Z5_3 = registerDungeonTextureBlock("dungeon_z5_3");
    public static final DeferredBlock<Block> DUNGEON_Z5_4 = registerDungeonTextureBlock("dungeon_z5_4");
    public static final DeferredBlock<Block> DUNGEON_Z5_5 = registerDungeonTextureBlock("dungeon_z5_5");
    public static final DeferredBlock<Block> DUNGEON_Z5_6 = registerDungeonTextureBlock("dungeon_z5_6");
    public static final DeferredBlock<Block> DUNGEON_Z5_7 = registerDungeonTextureBlock("dungeon_z5_7");
    public static final DeferredBlock<Block> DUNGEON_Z6_0 = registerDungeonTextureBlock("dungeon_z6_0");
    public static final DeferredBlock<Block> DUNGEON_Z6_1 = registerDungeonTextureBlock("dungeon_z6_1");
    public static final DeferredBlock<Block> DUNGEON_Z6_2 = registerDungeonTextureBlock("dungeon_z6_2");
    public static final DeferredBlock<Block> DUNGEON_Z6_3 = registerDungeonTextureBlock("dungeon_z6_3");
    public static final DeferredBlock<Block> DUNGEON_Z6_4 = registerDungeonTextureBlock("dungeon_z6_4");
    public static final DeferredBlock<Block> DUNGEON_Z6_5 = registerDungeonTextureBlock("dungeon_z6_5");
    public static final DeferredBlock<Block> DUNGEON_Z6_6 = registerDungeonTextureBlock("dungeon_z6_6");
    public static final DeferredBlock<Block> DUNGEON_Z6_7 = registerDungeonTextureBlock("dungeon_z6_7");
    /**
     * Row index is zone minus one and column is the variant, so DUNGEON_TEXTURE_BLOCKS[0][3] is
     * DUNGEON_Z1_3. This must be declared after all 48 fields, otherwise it would capture them as
     * null during class initialisation.
     */
    private static final DeferredBlock<Block>[][] DUNGEON_TEXTURE_BLOCKS = new DeferredBlock[][]{
            {DUNGEON_Z1_0, DUNGEON_Z1_1, DUNGEON_Z1_2, DUNGEON_Z1_3, DUNGEON_Z1_4, DUNGEON_Z1_5, DUNGEON_Z1_6, DUNGEON_Z1_7},
            {DUNGEON_Z2_0, DUNGEON_Z2_1, DUNGEON_Z2_2, DUNGEON_Z2_3, DUNGEON_Z2_4, DUNGEON_Z2_5, DUNGEON_Z2_6, DUNGEON_Z2_7},
            {DUNGEON_Z3_0, DUNGEON_Z3_1, DUNGEON_Z3_2, DUNGEON_Z3_3, DUNGEON_Z3_4, DUNGEON_Z3_5, DUNGEON_Z3_6, DUNGEON_Z3_7},
            {DUNGEON_Z4_0, DUNGEON_Z4_1, DUNGEON_Z4_2, DUNGEON_Z4_3, DUNGEON_Z4_4, DUNGEON_Z4_5, DUNGEON_Z4_6, DUNGEON_Z4_7},
            {DUNGEON_Z5_0, DUNGEON_Z5_1, DUNGEON_Z5_2, DUNGEON_Z5_3, DUNGEON_Z5_4, DUNGEON_Z5_5, DUNGEON_Z5_6, DUNGEON_Z5_7},
            {DUNGEON_Z6_0, DUNGEON_Z6_1, DUNGEON_Z6_2, DUNGEON_Z6_3, DUNGEON_Z6_4, DUNGEON_Z6_5, DUNGEON_Z6_6, DUNGEON_Z6_7}
    };

    /**
     * Shared settings for every textured wall block: unbreakable, blast-proof, no drops and
     * deepslate sounds, matching DUNGEON_STONE.
     */
    private static DeferredBlock<Block> registerDungeonTextureBlock(String name) {
        return BLOCKS.registerSimpleBlock(name, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(-1F, 3600000F)
                .noLootTable()
                .sound(SoundType.DEEPSLATE));
    }

    /**
     * Maps a zero-based zone and a variant to a registered texture block, clamping both instead of
     * throwing on bad input. The holders are filled only once registration has run, so call this
     * afterwards.
     */
    public static Block dungeonTextureBlock(int zone, int variant) {
        // Clamps the zone into 0..5; zone 9 becomes 5 and zone -1 becomes 0.
        int safeZone = Math.max(0, Math.min(DUNGEON_TEXTURE_BLOCKS.length - 1, zone));
        // Clamps the variant into 0..7 for the chosen row; with zone 9 and variant -2 the lookup
        // ends at [5][0], which is DUNGEON_Z6_0.
        int safeVariant = Math.max(0, Math.min(DUNGEON_TEXTURE_BLOCKS[safeZone].length - 1, variant));
        return DUNGEON_TEXTURE_BLOCKS[safeZone][safeVariant].get();
    }

    /**
     * Classifies a block by registry name alone, so it also matches any later block whose path
     * begins with dungeon_z in this namespace.
     */
    public static boolean isDungeonTextureBlock(Block block) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        // Both checks are needed: the namespace test keeps out blocks from other mods that share
        // the prefix, and the prefix test excludes this mod's stone, doors, chests and other
        // blocks.
        return key.getNamespace().equals("grandia_dungeons") && key.getPath().startsWith("dungeon_z");
    }

    /**
     * Private constructor: the class only holds static registrations.
     */
    private GrandiaBlocks() {
    }

    /**
     * Hooks the deferred register onto the given bus; without this call none of the blocks above
     * are registered and every DeferredBlock.get() fails.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}

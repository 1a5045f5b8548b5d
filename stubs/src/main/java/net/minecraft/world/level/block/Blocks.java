// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The vanilla blocks the mod names; each registers itself under its vanilla id. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    /**
     * Water is a plain Block with no fluid state here, unlike Minecraft's LiquidBlock.
     */
    public static final Block WATER = register("water", new Block(Properties.of().noCollission()));
    public static final Block LIGHT = register("light", new Block(Properties.of().noCollission().lightLevel(s -> s.getValue(BlockStateProperties.LEVEL))) {
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.LEVEL); }
        { registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.LEVEL, 15)); }
    });
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(Properties.of().strength(3.5F, 6.0F)));
    /**
     * Chests are plain blocks here, with no container or block entity, unlike Minecraft's chest
     * blocks.
     */
    public static final Block CHEST = register("chest", new Block(Properties.of().strength(2.5F)));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new Block(Properties.of().strength(2.5F)));
    public static final Block LEVER = register("lever", new Block(Properties.of().noCollission().strength(0.5F)));
    public static final Block TRIPWIRE = register("tripwire", new Block(Properties.of().noCollission()));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block(Properties.of().noCollission()));
    public static final Block DISPENSER = register("dispenser", new Block(Properties.of().strength(3.5F)));
    public static final Block DROPPER = register("dropper", new Block(Properties.of().strength(3.5F)));

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block); }

    private Blocks() {}
}

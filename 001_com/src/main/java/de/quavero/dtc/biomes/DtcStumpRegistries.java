/*
 * Declares the mod's stump blocks and their items, three features and one tree decorator type,
 * spread over four deferred registers that register attaches to the mod event bus. All four stump
 * blocks get the same properties through stump, and each item reuses its block's name. Static
 * fields initialize top to bottom, so each deferred register sits above the holders that use it.
 */
package de.quavero.dtc.biomes;

import de.quavero.dtc.biomes.block.DtcStumpBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DtcStumpRegistries
{
    /**
     * If BLOCKS or ITEMS moved below the stump fields, they would still be null when stump and
     * registerSimpleBlockItem run during class initialization.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcBiomes.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcBiomes.MOD_ID);

    public static final DeferredBlock<DtcStumpBlock> PINE_STUMP = stump("pine_stump");
    public static final DeferredBlock<DtcStumpBlock> BURNT_STUMP = stump("burnt_stump");
    public static final DeferredBlock<DtcStumpBlock> SNOW_STUMP = stump("snow_stump");
    public static final DeferredBlock<DtcStumpBlock> WASTELAND_STUMP = stump("wasteland_stump");
    /**
     * The items come after the blocks because registerSimpleBlockItem takes the block holder and
     * registers a plain BlockItem under the same name, for example pine_stump.
     */
    public static final DeferredItem<BlockItem> PINE_STUMP_ITEM = ITEMS.registerSimpleBlockItem(PINE_STUMP);
    public static final DeferredItem<BlockItem> BURNT_STUMP_ITEM = ITEMS.registerSimpleBlockItem(BURNT_STUMP);
    public static final DeferredItem<BlockItem> SNOW_STUMP_ITEM = ITEMS.registerSimpleBlockItem(SNOW_STUMP);
    public static final DeferredItem<BlockItem> WASTELAND_STUMP_ITEM = ITEMS.registerSimpleBlockItem(WASTELAND_STUMP);

    /**
     * Declared before RARE_STUMP, SCATTERED_LITTER and FALLEN_TREE, which all register into it.
     */
    private static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            DeferredRegister.create(net.minecraft.core.registries.BuiltInRegistries.FEATURE, DtcBiomes.MOD_ID);

    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            de.quavero.dtc.biomes.worldgen.DtcRareStumpFeature> RARE_STUMP =
            FEATURES.register("rare_stump",
                    de.quavero.dtc.biomes.worldgen.DtcRareStumpFeature::new);

    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            de.quavero.dtc.biomes.worldgen.DtcScatteredLitterFeature> SCATTERED_LITTER =
            FEATURES.register("scattered_litter",
                    de.quavero.dtc.biomes.worldgen.DtcScatteredLitterFeature::new);

    private static final DeferredRegister<net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<?>>
            TREE_DECORATORS = DeferredRegister.create(
                    net.minecraft.core.registries.BuiltInRegistries.TREE_DECORATOR_TYPE, DtcBiomes.MOD_ID);

    /**
     * The fallen-tree feature is built with FallenTreeConfiguration.CODEC, which decodes its
     * configuration from data.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            de.quavero.dtc.biomes.worldgen.port211.FallenTreeFeature> FALLEN_TREE =
            FEATURES.register("fallen_tree",
                    () -> new de.quavero.dtc.biomes.worldgen.port211.FallenTreeFeature(
                            de.quavero.dtc.biomes.worldgen.port211.FallenTreeConfiguration.CODEC));

    /**
     * The decorator type wraps AttachedToLogsDecorator.CODEC, so tree configurations can name this
     * decorator by the attached_to_logs id.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<?>,
            net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<
                    de.quavero.dtc.biomes.worldgen.port211.AttachedToLogsDecorator>>
            ATTACHED_TO_LOGS = TREE_DECORATORS.register("attached_to_logs",
                    () -> new net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<>(
                            de.quavero.dtc.biomes.worldgen.port211.AttachedToLogsDecorator.CODEC));

    private DtcStumpRegistries()
    {
    }

    /**
     * Every stump gets strength 1.8 and the wood sound type, and DtcStumpBlock's constructor
     * builds the block from those properties.
     */
    private static DeferredBlock<DtcStumpBlock> stump(final String name)
    {
        return BLOCKS.registerBlock(name, DtcStumpBlock::new, BlockBehaviour.Properties.of()
            .strength(1.8f)
            .sound(SoundType.WOOD));
    }

    /**
     * All four registers must be attached here; leaving one out would leave its holders
     * unresolved.
     */
    public static void register(final IEventBus bus)
    {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        FEATURES.register(bus);
        TREE_DECORATORS.register(bus);
    }
}

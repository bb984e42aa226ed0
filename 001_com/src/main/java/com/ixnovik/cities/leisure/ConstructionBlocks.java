/*
 * Declares the construction-site blocks as static DeferredBlock fields, each created through
 * add(), which passes the id, block factory and property supplier to SrvPort.registerBlock with
 * LeisureBlocks.BLOCKS and appends the handle to ALL. Registration happens in the field
 * initializers, so merely loading the class through bootstrap() registers every block, and ALL
 * ends up in field declaration order. props() supplies the shared base properties for most
 * entries. variant() and variants() build creative-tab stacks that preset one block-state property
 * and carry a per-value item name.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.AxisPropBlock;
import com.ixnovik.cities.leisure.construction.ConcretePipeBlock;
import com.ixnovik.cities.leisure.construction.ConstructionFenceBlock;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.construction.KeepOutSignBlock;
import com.ixnovik.cities.leisure.construction.LatticeBeamBlock;
import com.ixnovik.cities.leisure.construction.LatticeBlock;
import com.ixnovik.cities.leisure.construction.LoosePileBlock;
import com.ixnovik.cities.leisure.construction.MaterialPalletBlock;
import com.ixnovik.cities.leisure.construction.MiniExcavatorBlock;
import com.ixnovik.cities.leisure.construction.PortableToiletBlock;
import com.ixnovik.cities.leisure.construction.PropBlock;
import com.ixnovik.cities.leisure.construction.ShapedBlock;
import com.ixnovik.cities.leisure.construction.SiteSignBlock;
import com.ixnovik.cities.leisure.construction.WheelbarrowBlock;

import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Baustellen-Blöcke (Bauzaun, Bauschild, Betonmischer, …). Varianten laufen
 * über die Eigenschaften aus {@link ConstructionProperties}.
 */
public final class ConstructionBlocks {
    /**
     * Must stay declared above every block field: static initializers run top to bottom and add()
     * appends to this list, so moving it below the fields would leave it null when the first add()
     * runs.
     */
    static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    private ConstructionBlocks() {
    }

    /** Bauzaun. */
    public static final DeferredBlock<ConstructionFenceBlock> CONSTRUCTION_FENCE = add("construction_fence",
            ConstructionFenceBlock::new,
            () -> props(MapColor.METAL, SoundType.METAL, 2.0f).pushReaction(PushReaction.BLOCK));

    /** Bauschild. */
    public static final DeferredBlock<SiteSignBlock> SITE_SIGN = add("site_sign",
            SiteSignBlock::new,
            () -> props(MapColor.WOOD, SoundType.WOOD, 1.5f).ignitedByLava().pushReaction(PushReaction.BLOCK));

    /** Absperrschild, ohne Kollision. */
    public static final DeferredBlock<KeepOutSignBlock> KEEP_OUT_SIGN = add("keep_out_sign",
            KeepOutSignBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.5f)
                    .sound(SoundType.LANTERN).noCollission().noOcclusion().pushReaction(PushReaction.DESTROY));

    /** Betonmischer. */
    public static final DeferredBlock<PropBlock> CEMENT_MIXER = add("cement_mixer",
            s -> PropBlock.of(s,
                    0, 0, 1.5, 16, 13, 15,      // Unterbau
                    2.5, 9, 1.5, 13.5, 18.5, 15.75), // Trommel
            () -> props(MapColor.COLOR_ORANGE, SoundType.METAL, 3.0f));

    /** Dixi-Klo — erstickt nicht und verdeckt nicht die Sicht. */
    public static final DeferredBlock<PortableToiletBlock> PORTABLE_TOILET = add("portable_toilet",
            PortableToiletBlock::new,
            () -> props(MapColor.COLOR_BLUE, SoundType.BAMBOO_WOOD, 2.0f)
                    .pushReaction(PushReaction.BLOCK)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p) -> false));

    /** Schubkarre, Inhalt als Variante. */
    public static final DeferredBlock<WheelbarrowBlock> WHEELBARROW = add("wheelbarrow",
            WheelbarrowBlock::new,
            () -> props(MapColor.COLOR_GREEN, SoundType.METAL, 1.5f));

    /** Warnleuchte, leuchtet mit Lichtstufe 3. */
    public static final DeferredBlock<PropBlock> WARNING_LIGHT = add("warning_light",
            s -> PropBlock.of(s, 4, 0, 5, 12, 16, 11.5),
            () -> props(MapColor.COLOR_YELLOW, SoundType.LANTERN, 0.8f)
                    .lightLevel(s -> 3));

    /** Leitbake. */
    public static final DeferredBlock<PropBlock> TRAFFIC_BEACON = add("traffic_beacon",
            s -> PropBlock.of(s,
                    3, 0, 4, 13, 2, 12,     // Fuß
                    5, 2, 7, 11, 21, 9),    // Standrohr
            () -> props(MapColor.COLOR_RED, SoundType.BAMBOO_WOOD, 1.0f));

    /** Kran: Gittermast. */
    public static final DeferredBlock<LatticeBlock> CRANE_MAST = add("crane_mast",
            LatticeBlock::new,
            () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 5.0f));
    /** Kran: Gitterträger-Ausleger. */
    public static final DeferredBlock<LatticeBeamBlock> CRANE_JIB = add("crane_jib",
            LatticeBeamBlock::new,
            () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 5.0f));
    /**
     * The crane cab has no block class of its own: PropBlock.of gets one six-number box covering
     * the whole block, in the same box format as the cement mixer's two boxes.
     */
    public static final DeferredBlock<PropBlock> CRANE_CAB = add("crane_cab",
            s -> PropBlock.of(s, 0, 0, 0, 16, 16, 16),
            () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 4.0f));

    /** Kran: Gegengewicht — einfacher Vollblock. */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> CRANE_COUNTERWEIGHT = add(
            "crane_counterweight", net.minecraft.world.level.block.Block::new,
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE).strength(3.0f, 6.0f).sound(SoundType.STONE));
    /** Kran: Laufkatze, achsweise ausgerichtet. */
    public static final DeferredBlock<AxisPropBlock> CRANE_TROLLEY = add("crane_trolley",
            s -> new AxisPropBlock(s, 2, 7.5, 0, 14, 16, 16),
            () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 3.0f));
    /** Kran: Lasthaken. */
    public static final DeferredBlock<ShapedBlock> CRANE_HOOK = add("crane_hook",
            s -> new ShapedBlock(s, 3.75, 0, 6.5, 11.5, 16, 9.5),
            () -> props(MapColor.COLOR_YELLOW, SoundType.CHAIN, 3.0f));
    /** Bewehrungsstahl, ohne Kollision. */
    public static final DeferredBlock<ShapedBlock> REBAR = add("rebar",
            s -> new ShapedBlock(s, 2, 0, 2, 14, 16, 14),
            () -> props(MapColor.COLOR_BROWN, SoundType.CHAIN, 2.0f).noCollission());

    /** Materialpalette, Ladung als Variante. */
    public static final DeferredBlock<MaterialPalletBlock> MATERIAL_PALLET = add("material_pallet",
            MaterialPalletBlock::new,
            () -> props(MapColor.WOOD, SoundType.WOOD, 1.5f));
    /** Kabeltrommel, achsweise ausgerichtet. */
    public static final DeferredBlock<AxisPropBlock> CABLE_DRUM = add("cable_drum",
            s -> new AxisPropBlock(s, 0.5, 0, 0.5, 15.5, 16, 15.5),
            () -> props(MapColor.WOOD, SoundType.WOOD, 2.0f).ignitedByLava());
    /** Betonrohr. */
    public static final DeferredBlock<ConcretePipeBlock> CONCRETE_PIPE = add("concrete_pipe",
            ConcretePipeBlock::new,
            () -> props(MapColor.STONE, SoundType.STONE, 3.0f).pushReaction(PushReaction.BLOCK));
    /**
     * Schotter-/Schutthaufen; das Material ist eine Eigenschaft
     * ({@link ConstructionProperties#MATERIAL}).
     */
    public static final DeferredBlock<LoosePileBlock> LOOSE_PILE = add("loose_pile",
            LoosePileBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5f)
                    .sound(SoundType.SAND).pushReaction(PushReaction.DESTROY));
    /** Bauhelm. */
    public static final DeferredBlock<PropBlock> HARD_HAT = add("hard_hat",
            s -> PropBlock.of(s, 3.5, 0, 1.5, 12.5, 5.5, 13.5),
            () -> props(MapColor.COLOR_YELLOW, SoundType.BAMBOO_WOOD, 0.5f)
                    .pushReaction(PushReaction.DESTROY));
    /** Minibagger. */
    public static final DeferredBlock<MiniExcavatorBlock> MINI_EXCAVATOR = add("mini_excavator",
            MiniExcavatorBlock::new,
            () -> props(MapColor.COLOR_ORANGE, SoundType.METAL, 5.0f).pushReaction(PushReaction.BLOCK));

    /**
     * Every field goes through this helper; the type parameter T lets each field keep its concrete
     * block type, such as ConstructionFenceBlock, while the factory may return any subtype of it.
     */
    private static <T extends Block> DeferredBlock<T> add(String id,
            Function<BlockBehaviour.Properties, ? extends T> factory,
            Supplier<BlockBehaviour.Properties> props) {
        // Factory and properties are passed as functions, so each field's property chain is built
        // when SrvPort invokes the supplier, not here.
        DeferredBlock<T> block = SrvPort.registerBlock(LeisureBlocks.BLOCKS, id, factory, props);
        // Appending after registration keeps ALL in the same order as the field declarations.
        ALL.add(block);
        return block;
    }

    /**
     * Base properties for most blocks: blast resistance is always twice the hardness, e.g. 2.0f
     * gives strength(2.0, 4.0) and 5.0f gives (5.0, 10.0), and noOcclusion keeps neighbouring
     * faces rendered around the non-cube models. The keep-out sign, loose pile and counterweight
     * need other values and build their properties directly instead.
     */
    private static BlockBehaviour.Properties props(MapColor color, SoundType sound, float hardness) {
        return BlockBehaviour.Properties.of()
                .mapColor(color).strength(hardness, hardness * 2).sound(sound)
                .noOcclusion();
    }

    /** Alle registrierten Baustellen-Blöcke, unveränderlich. */
    public static List<DeferredBlock<? extends Block>> all() {
        // Returns a read-only view of ALL rather than a copy, so callers see the same order and
        // cannot add or remove entries.
        return Collections.unmodifiableList(ALL);
    }

    /** Leerer Hook; der Aufruf lädt die Klasse und registriert damit die Blöcke. */
    static void bootstrap() {
    }

    /**
     * Stack im angegebenen Blockzustand, mit eigenem Item-Namen je
     * Eigenschaftswert.
     */
    public static <T extends Comparable<T>> ItemStack variant(Item item, String blockName,
                                                              Property<T> prop, T value) {
        // Builds a stack of the given item whose BLOCK_STATE component sets only the one property
        // passed in; placing the block item applies that value to the placed state.
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(prop, value));
        // The key joins the block name and the property's name for the value, e.g. blockName
        // "wheelbarrow" gives "block.b7_cities.wheelbarrow." followed by the chosen fill's name,
        // so each variant needs its own translation entry.
        stack.set(DataComponents.ITEM_NAME, Component.translatable(
                "block.b7_cities." + blockName + "." + prop.getName(value)));
        return stack;
    }

    /** Gibt die Varianten-Stacks eines Baustellen-Blocks an den Creative-Tab aus. */
    static void variants(Item item, CreativeModeTab.Output output) {
        // Non-block items yield null, which matches none of the branches below, so nothing is
        // emitted for them; blocks without a branch here also emit nothing.
        Block block = item instanceof BlockItem bi ? bi.getBlock() : null;
        // Compares by identity: each DeferredBlock resolves to its one registered Block instance.
        if (block == CONSTRUCTION_FENCE.get()) {
            // The fence offers two cover variants; both stacks share the item and differ only in
            // their components.
            output.accept(variant(item, "construction_fence",
                    ConstructionProperties.COVER, ConstructionProperties.FenceCover.GREEN));
            output.accept(variant(item, "construction_fence",
                    ConstructionProperties.COVER, ConstructionProperties.FenceCover.BANNER));
        } else if (block == WHEELBARROW.get()) {
            // The explicit arrays fix which fill values reach the tab and in what order,
            // regardless of how the enum is declared.
            for (ConstructionProperties.BarrowFill f : new ConstructionProperties.BarrowFill[]{
                    ConstructionProperties.BarrowFill.SAND,
                    ConstructionProperties.BarrowFill.BRICKS,
                    ConstructionProperties.BarrowFill.RUBBLE}) {
                output.accept(variant(item, "wheelbarrow", ConstructionProperties.FILL, f));
            }
        } else if (block == MATERIAL_PALLET.get()) {
            // Pallet loads are listed the same way: four stacks, one per listed load, in this
            // order.
            for (ConstructionProperties.PalletLoad l : new ConstructionProperties.PalletLoad[]{
                    ConstructionProperties.PalletLoad.CEMENT,
                    ConstructionProperties.PalletLoad.BLOCKS,
                    ConstructionProperties.PalletLoad.PIPES,
                    ConstructionProperties.PalletLoad.WRAPPED}) {
                // Each accepted stack is a new one from variant(), so no two entries share an
                // ItemStack instance.
                output.accept(variant(item, "material_pallet", ConstructionProperties.LOAD, l));
            }
        } else if (block == LOOSE_PILE.get()) {
            // The loose pile offers gravel and rubble stacks through the MATERIAL property, each
            // with its own item name from variant().
            output.accept(variant(item, "loose_pile", ConstructionProperties.MATERIAL,
                    ConstructionProperties.PileMaterial.GRAVEL));
            output.accept(variant(item, "loose_pile", ConstructionProperties.MATERIAL,
                    ConstructionProperties.PileMaterial.RUBBLE));
        }
    }
}

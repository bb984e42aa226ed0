/*
 * Registers the leisure blocks (playground rides, seats, camping gear, tent canvas, graffiti
 * decals and poster fixtures) under the b7_cities namespace through one deferred block register.
 * Each returned handle also goes into ALL via add, in source order, because static fields and
 * static blocks run top to bottom. Shared property builders (props, paint) and family helpers
 * (sleepingBag, canvas, graffiti) fill name-keyed maps while they register. LeisureItems iterates
 * ALL to make one block item per entry, and register attaches the register to the mod event bus
 * after calling ConstructionBlocks.bootstrap.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.AdvertisingColumnBlock;
import com.ixnovik.cities.leisure.block.CarouselBlock;
import com.ixnovik.cities.leisure.block.ClimbingNetBlock;
import com.ixnovik.cities.leisure.block.FloorArrowBlock;
import com.ixnovik.cities.leisure.block.GraffitiBlock;
import com.ixnovik.cities.leisure.block.GrillBlock;
import com.ixnovik.cities.leisure.block.LeisureSeatBlock;
import com.ixnovik.cities.leisure.block.MissingPosterBlock;
import com.ixnovik.cities.leisure.block.NoticeBoardBlock;
import com.ixnovik.cities.leisure.block.PolePostersBlock;
import com.ixnovik.cities.leisure.block.SeesawBlock;
import com.ixnovik.cities.leisure.block.SleepingBagBlock;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;
import com.ixnovik.cities.leisure.block.SpringRiderBlock;
import com.ixnovik.cities.leisure.block.SwingSeatBlock;

import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LeisureBlocks {

    /**
     * Entries exist only once register(bus) has handed this register to the event bus, so a
     * handle's get() must not be called before the block registry is populated.
     */
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_cities");
    /**
     * Package-visible and mutable so LeisureItems can iterate it directly, while outside callers
     * get the read-only view from all(); its order is the order in which add was called.
     */
    static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /**
     * Swing seat keeps its loot table while most ride blocks use noLootTable; noCollission lets
     * entities pass through it.
     */
    public static final DeferredBlock<SwingSeatBlock> SWING_SEAT = add(BLOCKS.registerBlock("swing_seat",
            SwingSeatBlock::new,
            props(MapColor.COLOR_BLACK, SoundType.CHAIN, 1.5f).noCollission()));

    public static final DeferredBlock<SlideChuteBlock> SLIDE_CHUTE = add(BLOCKS.registerBlock("slide_chute",
            SlideChuteBlock::new,
            props(MapColor.COLOR_RED, SoundType.SCAFFOLDING, 1.5f).noLootTable()));

    public static final DeferredBlock<SeesawBlock> SEESAW = add(BLOCKS.registerBlock("seesaw",
            SeesawBlock::new,
            props(MapColor.WOOD, SoundType.WOOD, 2.0f).noLootTable()));

    public static final DeferredBlock<CarouselBlock> CAROUSEL = add(BLOCKS.registerBlock("carousel",
            CarouselBlock::new,
            props(MapColor.METAL, SoundType.METAL, 3.0f).noLootTable()));

    public static final DeferredBlock<SpringRiderBlock> SPRING_RIDER = add(BLOCKS.registerBlock("spring_rider",
            SpringRiderBlock::new,
            props(MapColor.COLOR_YELLOW, SoundType.METAL, 2.0f).noLootTable()));

    public static final DeferredBlock<ClimbingNetBlock> CLIMBING_NET = add(BLOCKS.registerBlock("climbing_net",
            ClimbingNetBlock::new,
            props(MapColor.COLOR_BROWN, SoundType.WOOL, 0.5f)
                    .noCollission().ignitedByLava()));

    /**
     * The grill's states must carry CampfireBlock.LIT, since getValue on a missing property
     * throws; a lit grill emits light 12 and an unlit one 0.
     */
    public static final DeferredBlock<GrillBlock> BBQ_GRILL = add(BLOCKS.registerBlock("bbq_grill",
            GrillBlock::new,
            props(MapColor.COLOR_BLACK, SoundType.METAL, 2.0f)
                    .lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 12 : 0)));

    /**
     * The log seat and the camping chair share LeisureSeatBlock and differ only in the static
     * factory that receives the properties.
     */
    public static final DeferredBlock<LeisureSeatBlock> LOG_SEAT = add(BLOCKS.registerBlock("log_seat",
            LeisureSeatBlock::logSeat,
            props(MapColor.WOOD, SoundType.WOOD, 1.5f).ignitedByLava()));

    public static final DeferredBlock<LeisureSeatBlock> CAMPING_CHAIR = add(BLOCKS.registerBlock("camping_chair",
            LeisureSeatBlock::campingChair,
            props(MapColor.COLOR_GREEN, SoundType.WOOL, 0.6f).ignitedByLava()));

    // Sleeping bags by colour name.
    public static final Map<String, DeferredBlock<SleepingBagBlock>> SLEEPING_BAGS = new LinkedHashMap<>();
    static {
        // Each call registers "sleeping_bag_" plus the name and stores the handle under that name;
        // "olive" pairs DyeColor.BROWN with the TERRACOTTA_GREEN map colour.
        sleepingBag("green", DyeColor.GREEN, MapColor.COLOR_GREEN);
        sleepingBag("blue", DyeColor.BLUE, MapColor.COLOR_BLUE);
        sleepingBag("orange", DyeColor.ORANGE, MapColor.COLOR_ORANGE);
        sleepingBag("olive", DyeColor.BROWN, MapColor.TERRACOTTA_GREEN);
    }

    // Tent canvas: per colour a full block, stairs and a slab.
    public static final Map<String, DeferredBlock<Block>> TENT_CANVAS = new LinkedHashMap<>();
    /**
     * The stairs and slab maps use the same colour keys as TENT_CANVAS, so one name looks up all
     * three shapes.
     */
    public static final Map<String, DeferredBlock<StairBlock>> TENT_CANVAS_STAIRS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<SlabBlock>> TENT_CANVAS_SLABS = new LinkedHashMap<>();
    static {
        // Per colour this yields three registry names, for example tent_canvas_green,
        // tent_canvas_green_stairs and tent_canvas_green_slab.
        canvas("green", MapColor.COLOR_GREEN);
        canvas("orange", MapColor.COLOR_ORANGE);
        canvas("blue", MapColor.COLOR_BLUE);
        canvas("olive", MapColor.TERRACOTTA_GREEN);
    }

    // Graffiti motifs with their width and height in blocks.
    public static final Map<String, int[]> GRAFFITI_SIZES = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<GraffitiBlock>> GRAFFITI = new LinkedHashMap<>();
    static {
        // Each call stores the size and registers "graffiti_" plus the motif; for example "hilfe"
        // becomes graffiti_hilfe with GRAFFITI_SIZES giving {3, 1}.
        graffiti("hilfe", 3, 1);
        graffiti("wir_leben_noch", 4, 2);
        graffiti("nicht_trinken", 3, 2);
        graffiti("schule_notlager", 4, 2);
        graffiti("infiziert", 4, 2);
        graffiti("kein_essen", 3, 1);
        graffiti("sie_kommen_nachts", 4, 2);
        graffiti("crew_tag", 3, 2);
        graffiti("skull", 2, 2);
        graffiti("heart", 2, 2);
        graffiti("wasser_200m", 3, 2);
        graffiti("rescue_x_a", 2, 2);
        graffiti("rescue_x_b", 2, 2);
        graffiti("rescue_x_c", 2, 2);
        graffiti("pluenderer", 4, 2);
        graffiti("quarantaene", 4, 1);
        graffiti("smiley", 1, 1);
        graffiti("gott_hilf_uns", 4, 1);
        graffiti("tally", 2, 1);
    }

    /**
     * Registered through SrvPort.registerBlock with paint as its properties supplier, the same
     * route the graffiti motifs take, so it gets the same decal properties.
     */
    public static final DeferredBlock<FloorArrowBlock> GRAFFITI_FLOOR_ARROW =
            add(SrvPort.registerBlock(BLOCKS, "graffiti_floor_arrow", FloorArrowBlock::new, LeisureBlocks::paint));

    /**
     * Uses its own minimal properties instead of props: strength 0.1, no collision and no drops,
     * and it breaks when a piston pushes it.
     */
    public static final DeferredBlock<MissingPosterBlock> MISSING_POSTER = add(BLOCKS.registerBlock("missing_poster",
            MissingPosterBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.1f)
                    .sound(SoundType.WOOL).noCollission().noOcclusion()
                    .noLootTable().pushReaction(PushReaction.DESTROY).ignitedByLava()));

    public static final DeferredBlock<PolePostersBlock> POLE_POSTERS = add(BLOCKS.registerBlock("pole_posters",
            PolePostersBlock::new,
            props(MapColor.METAL, SoundType.METAL, 3.0f).noLootTable()));

    public static final DeferredBlock<AdvertisingColumnBlock> ADVERTISING_COLUMN = add(BLOCKS.registerBlock("advertising_column",
            AdvertisingColumnBlock::new,
            props(MapColor.COLOR_GRAY, SoundType.STONE, 2.5f).noLootTable()));

    public static final DeferredBlock<NoticeBoardBlock> NOTICE_BOARD = add(BLOCKS.registerBlock("notice_board",
            NoticeBoardBlock::new,
            props(MapColor.WOOD, SoundType.WOOD, 1.5f).noLootTable().ignitedByLava()));

    private LeisureBlocks() {}

    /**
     * Returns its argument unchanged so a registration can be wrapped inline in a field
     * initializer while still being recorded in ALL.
     */
    private static <T extends Block> DeferredBlock<T> add(DeferredBlock<T> block) {
        ALL.add(block);
        return block;
    }

    /**
     * Explosion resistance is twice the hardness, so 1.5 gives 3.0 and 3.0 gives 6.0; each call
     * builds a fresh Properties, so the chained calls at each field affect only that block.
     */
    private static BlockBehaviour.Properties props(MapColor color, SoundType sound, float strength) {
        return BlockBehaviour.Properties.of()
                .mapColor(color).strength(strength, strength * 2.0f)
                .sound(sound).noOcclusion();
    }

    // Painted decals: no collision, no drops, replaceable and destroyed when pushed.
    private static BlockBehaviour.Properties paint() {
        // Replaceable lets a block placed on the decal's position overwrite it.
        return BlockBehaviour.Properties.of().mapColor(MapColor.NONE).strength(0.3f)
                .sound(SoundType.STONE).noCollission().noOcclusion()
                .noLootTable().replaceable().pushReaction(PushReaction.DESTROY);
    }

    /**
     * The factory lambda captures the dye colour, so every bag shares SleepingBagBlock and differs
     * only in colour, map colour and name.
     */
    private static void sleepingBag(String name, DyeColor color, MapColor map) {
        SLEEPING_BAGS.put(name, add(BLOCKS.registerBlock("sleeping_bag_" + name,
                p -> new SleepingBagBlock(color, p),
                BlockBehaviour.Properties.of().mapColor(map).strength(0.2f)
                        .sound(SoundType.WOOL).noOcclusion()
                        .pushReaction(PushReaction.DESTROY).ignitedByLava())));
    }

    private static void canvas(String name, MapColor map) {
        // A supplier, so the cube, stairs and slab each get their own Properties instance rather
        // than sharing one.
        Supplier<BlockBehaviour.Properties> canvasProps = () -> BlockBehaviour.Properties.of()
                .mapColor(map).strength(0.8f).sound(SoundType.WOOL).ignitedByLava();
        // The cube is registered first because the stair factory below needs its default state.
        DeferredBlock<Block> cube = add(SrvPort.registerBlock(BLOCKS, "tent_canvas_" + name,
                Block::new, canvasProps));
        TENT_CANVAS.put(name, cube);
        // cube.get() runs only when the registry actually builds the stairs, by which time the
        // cube registered before it in the same register exists.
        TENT_CANVAS_STAIRS.put(name, add(SrvPort.registerBlock(BLOCKS,
                "tent_canvas_" + name + "_stairs",
                p -> new StairBlock(cube.get().defaultBlockState(), p) {},
                canvasProps)));
        TENT_CANVAS_SLABS.put(name, add(SrvPort.registerBlock(BLOCKS,
                "tent_canvas_" + name + "_slab",
                SlabBlock::new, canvasProps)));
    }

    private static void graffiti(String motif, int w, int h) {
        // Index 0 holds the width and index 1 the height, in blocks.
        GRAFFITI_SIZES.put(motif, new int[]{w, h});
        GRAFFITI.put(motif, add(SrvPort.registerBlock(BLOCKS, "graffiti_" + motif,
                GraffitiBlock.sized(w, h), LeisureBlocks::paint)));
    }

    /**
     * The view is backed by the live list, so it also reflects blocks added after the call.
     */
    public static List<DeferredBlock<? extends Block>> all() {
        return Collections.unmodifiableList(ALL);
    }

    /**
     * ConstructionBlocks.bootstrap is called before this register is attached to the bus.
     */
    static void register(IEventBus bus) {
        ConstructionBlocks.bootstrap();
        BLOCKS.register(bus);
    }
}

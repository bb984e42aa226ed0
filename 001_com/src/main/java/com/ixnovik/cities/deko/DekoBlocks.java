/*
 * Declares the deco blocks on one deferred block register and builds their block properties,
 * mostly from three shared templates. Each public constant passes an id, a block constructor and a
 * properties supplier to reg, which forwards them with BLOCKS to SrvPort.registerBlock. ALL then
 * gathers the constants for the item class in this package. Static fields initialise in textual
 * order, so BLOCKS must come before the first reg call and ALL must come after the last constant,
 * or they would see null. register must be called with the mod event bus for any of these entries
 * to reach the game registry.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.BarricadeSofaBlock;
import com.ixnovik.cities.deko.block.BarrierTapeBlock;
import com.ixnovik.cities.deko.block.CeilingDecalBlock;
import com.ixnovik.cities.deko.block.ChildDrawingBlock;
import com.ixnovik.cities.deko.block.ClotheslineBlock;
import com.ixnovik.cities.deko.block.DoorbellPlateBlock;
import com.ixnovik.cities.deko.block.DownpipeBlock;
import com.ixnovik.cities.deko.block.FloorDecalBlock;
import com.ixnovik.cities.deko.block.GutterBlock;
import com.ixnovik.cities.deko.block.HouseNumberBlock;
import com.ixnovik.cities.deko.block.PaperNoteBlock;
import com.ixnovik.cities.deko.block.PhotoFrameBlock;
import com.ixnovik.cities.deko.block.PlasticSheetingBlock;
import com.ixnovik.cities.deko.block.WallCalendarBlock;
import com.ixnovik.cities.deko.block.WallDecalBlock;
import com.ixnovik.cities.deko.block.WallLampBlock;

import de.calsator.world.port211.SrvPort;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registration for the deco blocks. Variants (photo frame, calendar...) are encoded in
 * blockstate, not separate blocks: one block class per kind.
 */
public final class DekoBlocks {

    /**
     * Shared by every block here. reg reads it during static initialisation, which is why it is
     * declared before all the constants.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_cities");

    // ---------------- Surface decals ----------------
    public static final DeferredBlock<WallDecalBlock> WALL_DECAL =
            reg("wall_decal", WallDecalBlock::new, DekoBlocks::decal);
    public static final DeferredBlock<CeilingDecalBlock> CEILING_DECAL =
            reg("ceiling_decal", CeilingDecalBlock::new, DekoBlocks::decal);
    public static final DeferredBlock<FloorDecalBlock> FLOOR_DECAL =
            reg("floor_decal", FloorDecalBlock::new, DekoBlocks::decal);

    // ---------------- Paper and props ----------------
    public static final DeferredBlock<PaperNoteBlock> NOTE =
            reg("note", PaperNoteBlock::new, () -> paper(MapColor.WOOL));
    /**
     * Unlike the paper blocks, it has a hardness of 0.4 instead of instant breaking, and a wood
     * sound. Like them, it has no collision, occlusion or loot and is destroyed when pushed by a
     * piston.
     */
    public static final DeferredBlock<PhotoFrameBlock> PHOTO_FRAME =
            reg("photo_frame", PhotoFrameBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(0.4F).sound(SoundType.WOOD)
                    .noCollission().noOcclusion().noLootTable()
                    .pushReaction(PushReaction.DESTROY));
    public static final DeferredBlock<WallCalendarBlock> WALL_CALENDAR =
            reg("wall_calendar", WallCalendarBlock::new, () -> paper(MapColor.SNOW));
    public static final DeferredBlock<ChildDrawingBlock> CHILD_DRAWING =
            reg("child_drawing", ChildDrawingBlock::new, () -> paper(MapColor.SNOW));

    // ---------------- Emergency props ----------------
    public static final DeferredBlock<BarrierTapeBlock> BARRIER_TAPE =
            reg("barrier_tape", BarrierTapeBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED).strength(0.1F).sound(SoundType.WOOL)
                    .noCollission().noOcclusion().noLootTable()
                    .pushReaction(PushReaction.DESTROY));
    /**
     * Built the same way as the barrier tape above, differing only in map colour and a hardness of
     * 0.2 against 0.1.
     */
    public static final DeferredBlock<PlasticSheetingBlock> PLASTIC_SHEETING =
            reg("plastic_sheeting", PlasticSheetingBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.WOOL)
                    .noCollission().noOcclusion().noLootTable()
                    .pushReaction(PushReaction.DESTROY));

    // ---------------- Exterior fittings ----------------
    public static final DeferredBlock<GutterBlock> GUTTER =
            reg("gutter", GutterBlock::new, () -> metal(MapColor.METAL, 1.5F));
    public static final DeferredBlock<DownpipeBlock> DOWNPIPE =
            reg("downpipe", DownpipeBlock::new, () -> metal(MapColor.METAL, 1.5F));
    /**
     * strength with one argument sets both hardness and blast resistance to 1.0. Unlike metal(),
     * this also removes collision, which the house number below does as well.
     */
    public static final DeferredBlock<DoorbellPlateBlock> DOORBELL_PLATE =
            reg("doorbell_plate", DoorbellPlateBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(1.0F).sound(SoundType.METAL)
                    .noCollission().noOcclusion().noLootTable());
    public static final DeferredBlock<HouseNumberBlock> HOUSE_NUMBER =
            reg("house_number", HouseNumberBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE).strength(1.0F).sound(SoundType.METAL)
                    .noCollission().noOcclusion().noLootTable());
    /**
     * metal() sets the metal sound first, and the later sound call replaces it with the lantern
     * sound. Light emission is computed per block state by WallLampBlock.lightLevel.
     */
    public static final DeferredBlock<WallLampBlock> WALL_LAMP =
            reg("wall_lamp", WallLampBlock::new, () -> metal(MapColor.COLOR_BLACK, 0.8F)
                    .sound(SoundType.LANTERN)
                    .lightLevel(WallLampBlock::lightLevel));

    // ---------------- Barricade and laundry ----------------
    public static final DeferredBlock<BarricadeSofaBlock> BARRICADE_SOFA =
            reg("barricade_sofa", BarricadeSofaBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(BarricadeSofaBlock::mapColor)
                    .strength(1.5F).sound(SoundType.WOOL)
                    .noOcclusion().ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));
    /**
     * Collision is off here, unlike the barricade sofa above, which keeps its collision and takes
     * its map colour per state from BarricadeSofaBlock.mapColor. Both can be set alight by lava.
     */
    public static final DeferredBlock<ClotheslineBlock> CLOTHESLINE =
            reg("clothesline", ClotheslineBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL).strength(0.2F).sound(SoundType.WOOL)
                    .noCollission().noOcclusion().ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));

    /** All deco blocks in one list, read by the item registration. */
    public static final List<DeferredBlock<? extends Block>> ALL = List.of(
            WALL_DECAL, CEILING_DECAL, FLOOR_DECAL,
            NOTE, PHOTO_FRAME, WALL_CALENDAR, CHILD_DRAWING,
            BARRIER_TAPE, PLASTIC_SHEETING,
            GUTTER, DOWNPIPE, DOORBELL_PLATE, HOUSE_NUMBER, WALL_LAMP,
            BARRICADE_SOFA, CLOTHESLINE);

    /**
     * Not instantiable; the class only holds static registrations.
     */
    private DekoBlocks() {
    }

    /** Registers the block through SrvPort.registerBlock. */
    private static <B extends Block> DeferredBlock<B> reg(String id,
            Function<BlockBehaviour.Properties, B> factory, Supplier<BlockBehaviour.Properties> props) {
        // Passes this class's register along with the id, factory and properties supplier; the
        // DeferredBlock it returns is what each public constant holds.
        return SrvPort.registerBlock(BLOCKS, id, factory, props);
    }

    /** Replaceable, instantly broken shell without collision or loot. */
    private static BlockBehaviour.Properties decal() {
        // replaceable lets another placed block take the decal's space, and instabreak gives zero
        // hardness. All three decal blocks share this template.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.NONE).replaceable().instabreak()
                .noCollission().noOcclusion().noLootTable()
                .sound(SoundType.STONE)
                .pushReaction(PushReaction.DESTROY);
    }

    /** Paper without collision and without block loot. */
    private static BlockBehaviour.Properties paper(MapColor color) {
        // Like decal(), except the colour is chosen by the caller, the block is not replaceable
        // and the sound is wool. The note, the calendar and the drawing use it.
        return BlockBehaviour.Properties.of()
                .mapColor(color).instabreak()
                .noCollission().noOcclusion().noLootTable()
                .sound(SoundType.WOOL)
                .pushReaction(PushReaction.DESTROY);
    }

    /** Metal fitting with the given hardness, blast resistance 3 and no loot. */
    private static BlockBehaviour.Properties metal(MapColor color, float strength) {
        // Example: metal(MapColor.METAL, 1.5F) gives gutters and downpipes hardness 1.5 and blast
        // resistance 3.0. Unlike the other templates, it keeps collision and sets no push
        // reaction.
        return BlockBehaviour.Properties.of()
                .mapColor(color).strength(strength, 3.0F)
                .sound(SoundType.METAL)
                .noOcclusion().noLootTable();
    }

    /**
     * Package-private. It has to be called with the mod's own event bus during mod setup, or none
     * of the blocks above is registered.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}

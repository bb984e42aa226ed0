/*
 * Registers the sewer machine pieces and their proxy block on one deferred block register, so each
 * field is a holder that is filled in only once register(modBus) has hooked the register onto the
 * mod event bus. Each piece is built by part() from a north-facing box in sixteenths of a cell and
 * a fixed light level, and the constructor of DtcSewerMachineBlock rotates that box for the other
 * facings. The pieces and the proxy share metal colour, strength, sound, no occlusion, no loot
 * table and a BLOCK push reaction.
 */
package com.ixnovik.cities.city.v5.block;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the sewer machine pieces and the proxy block that fills out their
 * multi-cell forms.
 */
public final class DtcSewerMachineBlocks {
    /**
     * The paths below all start with "sewer_", which DtcSewerMachineFootprint.part strips to get
     * the part name used for the form lookups, e.g. "sewer_pump_unit" gives "pump_unit".
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("b7_cities");

    /**
     * The six numbers are min x, y, z then max x, y, z in sixteenths for the north facing, and the
     * last is the light level; PIPE spans x 4..12, y 0..12, z 0..16, which turns into x 0..16, z
     * 4..12 when facing east.
     */
    public static final DeferredBlock<DtcSewerMachineBlock> PIPE = part("sewer_pipe",
            4.0, 0.0, 0.0, 12.0, 12.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> PIPE_RISER = part("sewer_pipe_riser",
            4.0, 0.0, 4.0, 12.0, 16.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> PIPE_HUNG = part("sewer_pipe_hung",
            4.0, 4.0, 0.0, 12.0, 16.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> PIPE_ELBOW = part("sewer_pipe_elbow",
            4.0, 0.0, 0.0, 12.0, 12.0, 12.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> PIPE_TEE = part("sewer_pipe_tee",
            4.0, 0.0, 0.0, 12.0, 12.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> WALL_PIPE = part("sewer_wall_pipe",
            0.0, 7.0, 10.0, 16.0, 15.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> CABLES = part("sewer_cables",
            0.0, 7.0, 10.5, 16.0, 12.6, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> JUNCTION_BOX = part("sewer_junction_box",
            0.0, 0.0, 11.5, 16.0, 14.5, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> SWITCH = part("sewer_switch",
            4.0, 3.0, 11.4, 12.0, 16.0, 16.0, 0);
    /**
     * The bulkhead lamp is the only piece here with a nonzero light level, 12.
     */
    public static final DeferredBlock<DtcSewerMachineBlock> BULKHEAD_LAMP = part("sewer_bulkhead_lamp",
            4.0, 4.5, 12.0, 12.0, 16.0, 16.0, 12);
    public static final DeferredBlock<DtcSewerMachineBlock> HANDWHEEL = part("sewer_handwheel",
            2.0, 2.0, 11.4, 14.0, 14.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> GATE_VALVE = part("sewer_gate_valve",
            1.0, 0.0, 0.0, 15.0, 16.0, 16.0, 0);
    /**
     * Pump unit, gate valve, bar screen, ruined forge and ruined chemistry bench are the parts
     * that claim proxies with inset 0, whose shape runs from z 1 to 15.
     */
    public static final DeferredBlock<DtcSewerMachineBlock> PUMP_UNIT = part("sewer_pump_unit",
            0.0, 0.0, 0.0, 16.0, 16.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> BAR_SCREEN = part("sewer_bar_screen",
            0.0, 0.0, 4.0, 16.0, 16.0, 12.0, 0);
    /**
     * The cabinet's front at z 5 matches the proxy front for inset 1, and the fuse box's front at
     * z 10 matches inset 2, so their filler cells line up with the piece.
     */
    public static final DeferredBlock<DtcSewerMachineBlock> CONTROL_CABINET = part("sewer_control_cabinet",
            0.0, 0.0, 5.0, 16.0, 16.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> FUSE_BOX = part("sewer_fuse_box",
            1.0, 0.0, 10.0, 15.0, 16.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> RUINED_FORGE = part("sewer_ruined_forge",
            0.0, 0.0, 0.0, 16.0, 16.0, 16.0, 0);
    public static final DeferredBlock<DtcSewerMachineBlock> RUINED_CHEMISTRY_BENCH = part("sewer_ruined_chemistry_bench",
            0.0, 0.0, 1.0, 16.0, 16.0, 16.0, 0);

    /** Fills the extra cells of multi-cell pieces. */
    public static final DeferredBlock<DtcSewerProxyBlock> MACHINE_PROXY = BLOCKS.registerBlock(
            "sewer_machine_proxy", DtcSewerProxyBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(4.0F, 8.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK));

    private DtcSewerMachineBlocks() {}

    /** Registers one piece with its north-facing box and light level. */
    private static DeferredBlock<DtcSewerMachineBlock> part(String path,
            double x0, double y0, double z0, double x1, double y1, double z1, int light) {
        // The factory lambda captures the box and light values, so every piece shares one
        // DtcSewerMachineBlock class but keeps its own shape.
        return BLOCKS.registerBlock(path,
                properties -> new DtcSewerMachineBlock(properties, x0, y0, z0, x1, y1, z1),
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(4.0F, 8.0F)
                        .sound(SoundType.METAL)
                        .noOcclusion()
                        .noLootTable()
                        .pushReaction(PushReaction.BLOCK)
                        .lightLevel(state -> light));
    }

    /**
     * Must run during mod construction with the mod event bus; before the registration event
     * fires, the holders above hold no block.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}

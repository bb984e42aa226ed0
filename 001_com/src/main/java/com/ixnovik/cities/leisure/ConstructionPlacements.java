package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.LeisurePlacements.Placement;
import com.ixnovik.cities.leisure.construction.AxisPropBlock;
import com.ixnovik.cities.leisure.construction.ConcretePipeBlock;
import com.ixnovik.cities.leisure.construction.ConstructionFenceBlock;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.construction.ConstructionProperties.ExcavatorPart;
import com.ixnovik.cities.leisure.construction.ConstructionProperties.FenceCover;
import com.ixnovik.cities.leisure.construction.LatticeBeamBlock;
import com.ixnovik.cities.leisure.construction.LatticeBlock;
import com.ixnovik.cities.leisure.construction.MiniExcavatorBlock;
import com.ixnovik.cities.leisure.construction.PortableToiletBlock;
import com.ixnovik.cities.leisure.construction.PropBlock;
import com.ixnovik.cities.leisure.construction.ShapedBlock;
import com.ixnovik.cities.leisure.construction.SiteSignBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Multi-part layouts of the construction blocks. */
public final class ConstructionPlacements {

    private ConstructionPlacements() {}

    /**
     * setValue throws if the block has no horizontal FACING property, so only pass states of
     * HorizontalDirectionalBlock subclasses.
     */
    private static BlockState facing(BlockState state, Direction facing) {
        return state.setValue(HorizontalDirectionalBlock.FACING, facing);
    }

    /** One fence panel: a lower and an upper half stacked at the origin. */
    public static List<Placement> fencePanel(Direction.Axis axis, FenceCover cover) {
        BlockState lower = ConstructionBlocks.CONSTRUCTION_FENCE.get().defaultBlockState()
                .setValue(ConstructionProperties.AXIS, axis)
                .setValue(ConstructionProperties.COVER, cover);
        // Derived from lower, so both halves always share axis and cover and differ only in PART.
        BlockState upper = lower.setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER);
        return List.of(
                new Placement(BlockPos.ZERO, lower),
                new Placement(BlockPos.ZERO.above(), upper));
    }

    /**
     * A straight fenceline: {@code count} panels from the origin along {@code run}, cycling through
     * {@code covers}, with a warning light on {@code lightEvery}'th post (0 = no lights).
     */
    public static List<Placement> fenceRun(Direction run, int count, Direction lightFacing,
            int lightEvery, FenceCover... covers) {
        List<Placement> out = new ArrayList<>();
        BlockState light = facing(ConstructionBlocks.WARNING_LIGHT.get().defaultBlockState(),
                lightFacing);
        // A count of zero or less yields an empty list.
        for (int i = 0; i < count; i++) {
            BlockPos post = BlockPos.ZERO.relative(run, i);
            // An empty covers array means bare panels; otherwise covers cycle, e.g. covers {A, B}
            // over four posts gives A, B, A, B.
            FenceCover cover = covers.length == 0
                    ? FenceCover.NONE : covers[i % covers.length];
            for (Placement p : fencePanel(run.getAxis(), cover)) {
                // Shifts the panel's own offsets onto this post, so each panel stacks at its post
                // and not at the origin.
                out.add(new Placement(post.offset(p.offset()), p.state()));
            }
            // The first post is always lit when lights are on; lightEvery 3 lights posts 0, 3, 6
            // and so on. The light sits two above the post, on top of the upper half.
            if (lightEvery > 0 && i % lightEvery == 0) {
                out.add(new Placement(post.above(2), light));
            }
        }
        return out;
    }

    /** A portable toilet: lower and upper half, with the cell in front of it cleared. */
    public static List<Placement> portableToilet(Direction facing, boolean open) {
        BlockState lower = facing(ConstructionBlocks.PORTABLE_TOILET.get().defaultBlockState(),
                facing).setValue(ConstructionProperties.OPEN, open);
        return List.of(
                new Placement(BlockPos.ZERO, lower),
                new Placement(BlockPos.ZERO.above(),
                        lower.setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER)),
                // Keeps the cell in front of the door free.
                new Placement(BlockPos.ZERO.relative(facing), LeisurePlacements.AIR));
    }

    /** The full site-sign blueprint (see {@link SiteSignBlock} for the cell layout). */
    public static List<Placement> siteSign(Direction facing) {
        List<Placement> out = new ArrayList<>();
        BlockState base = facing(ConstructionBlocks.SITE_SIGN.get().defaultBlockState(), facing);
        BlockPos topLeft = SiteSignBlock.topLeft(BlockPos.ZERO, facing, 7);
        // Each of the nine cells gets its own index as SIGN_PART, so a cell's position and its
        // part number always share the same index 0 to 8.
        for (int index = 0; index < 9; index++) {
            out.add(new Placement(SiteSignBlock.cell(topLeft, facing, index),
                    base.setValue(ConstructionProperties.SIGN_PART, index)));
        }
        return out;
    }

    /** A concrete pipe: four quarter blocks per slice (see {@link ConcretePipeBlock}). */
    public static List<Placement> concretePipe(Direction.Axis axis, int length) {
        List<Placement> out = new ArrayList<>();
        BlockState base = ConstructionBlocks.CONCRETE_PIPE.get().defaultBlockState()
                .setValue(ConstructionProperties.AXIS, axis);
        // Slices always advance toward the positive end of the axis; axis X with length 3 puts
        // slices at x = 0, 1, 2.
        Direction run = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        for (int slice = 0; slice < length; slice++) {
            BlockPos origin = BlockPos.ZERO.relative(run, slice);
            List<BlockPos> cells = ConcretePipeBlock.slice(origin, axis);
            // The quadrant index picks both the cell and its QUARTER value, so slice must return
            // at least four cells in quarter order.
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                out.add(new Placement(cells.get(quadrant),
                        base.setValue(ConstructionProperties.QUARTER, quadrant)));
            }
        }
        return out;
    }

    /** A mini excavator facing {@code facing}: one cell per {@link ExcavatorPart}. */
    public static List<Placement> miniExcavator(Direction facing) {
        List<Placement> out = new ArrayList<>();
        BlockState base = facing(ConstructionBlocks.MINI_EXCAVATOR.get().defaultBlockState(), facing);
        // One cell per enum constant, so a new ExcavatorPart is placed here without other changes.
        for (ExcavatorPart part : ExcavatorPart.values()) {
            out.add(new Placement(MiniExcavatorBlock.cell(BlockPos.ZERO, facing, part),
                    base.setValue(ConstructionProperties.EXCAVATOR_PART, part)));
        }
        return out;
    }

    /**
     * A tower crane at the origin: a lattice mast with a ladder column beside it, the cab at the
     * mast top, a jib {@code jibForward} long ahead and {@code jibTail} long behind, counterweights
     * under the tail end, and trolley, chain and hook under the forward jib.
     */
    public static List<Placement> towerCrane(Direction facing, int mastHeight, int jibForward,
            int jibTail) {
        List<Placement> out = new ArrayList<>();
        Direction side = facing.getClockWise();
        BlockState ladder = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, side);
        for (int height = 0; height < mastHeight; height++) {
            out.add(new Placement(BlockPos.ZERO.above(height),
                    ConstructionBlocks.CRANE_MAST.get().defaultBlockState()));
        }
        // Runs one block higher than the mast so the ladder reaches the cab; mastHeight 10 puts
        // mast at y 0 to 9, ladder at y 0 to 10, cab at y 10.
        for (int height = 0; height <= mastHeight; height++) {
            out.add(new Placement(BlockPos.ZERO.above(height).relative(side), ladder));
        }
        BlockPos top = BlockPos.ZERO.above(mastHeight);
        out.add(new Placement(top, facing(
                ConstructionBlocks.CRANE_CAB.get().defaultBlockState(), facing)));

        BlockState jib = ConstructionBlocks.CRANE_JIB.get().defaultBlockState()
                .setValue(ConstructionProperties.AXIS, facing.getAxis());
        for (int step = 1; step <= jibForward; step++) {
            out.add(new Placement(top.relative(facing, step), jib));
        }
        for (int step = 1; step <= jibTail; step++) {
            out.add(new Placement(top.relative(facing.getOpposite(), step), jib));
        }
        // Counterweight hangs under the tail's far end.
        BlockPos tailEnd = top.relative(facing.getOpposite(), Math.max(1, jibTail));
        out.add(new Placement(tailEnd.below(),
                ConstructionBlocks.CRANE_COUNTERWEIGHT.get().defaultBlockState()));
        out.add(new Placement(tailEnd.below(2),
                ConstructionBlocks.CRANE_COUNTERWEIGHT.get().defaultBlockState()));

        // Trolley + rigging two blocks short of the jib tip.
        BlockPos jibTip = top.relative(facing, Math.max(1, jibForward - 2));
        BlockPos trolley = jibTip.below();
        out.add(new Placement(trolley, ConstructionBlocks.CRANE_TROLLEY.get()
                .defaultBlockState().setValue(ConstructionProperties.AXIS, facing.getAxis())));
        BlockState chain = Blocks.CHAIN.defaultBlockState()
                .setValue(ChainBlock.AXIS, Direction.Axis.Y);
        // Hanging column under the trolley: two chains, then the hook three blocks below it.
        out.add(new Placement(trolley.below(), chain));
        out.add(new Placement(trolley.below(2), chain));
        out.add(new Placement(trolley.below(3),
                ConstructionBlocks.CRANE_HOOK.get().defaultBlockState()));
        return out;
    }
}

package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.GraffitiBlock;
import com.ixnovik.cities.leisure.block.LeisureProperties;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Block placements for every leisure build. Placements are offsets relative to the
 * origin, already rotated for the chosen facing.
 *
 * Conventions: the "right" side of a facing is its clockwise neighbour
 * (NORTH->east, EAST->south, SOUTH->west, WEST->north).
 */
public final class LeisurePlacements {

    /**
     * Explicit air entries clear space a build needs, such as rope gaps, ride lanes and chute
     * headroom, rather than leaving whatever is there.
     */
    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Offset is relative to the build origin and already rotated for the facing; state is the
     * final block state for that cell.
     */
    public record Placement(BlockPos offset, BlockState state) {}

    private LeisurePlacements() {}

    private static Direction right(Direction facing) {
        return facing.getClockWise();
    }

    // ---- Swing Set: H-frame crossbeam with hanging seats ----

    public static List<Placement> swingSet(Direction facing, int seats) {
        List<Placement> out = new ArrayList<>();
        Direction r = right(facing);
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState logAlongRail = log.setValue(RotatedPillarBlock.AXIS, r.getAxis());

        // Slots run from -1 to seats, giving seats + 2 columns with a post at each end. For seats
        // = 2, posts are at -1 and 2 and seats at 0 and 1. For seats = 0 only the two posts
        // remain, and below -1 the list is empty.
        for (int i = -1; i <= seats; i++) {
            BlockPos p = BlockPos.ZERO.relative(r, i);
            out.add(new Placement(p.above(3), logAlongRail)); // crossbeam
            boolean end = (i == -1) || (i == seats);
            if (end) {
                for (int y = 0; y < 3; y++) out.add(new Placement(p.above(y), log)); // H posts
            } else {
                out.add(new Placement(p, LeisureBlocks.SWING_SEAT.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, facing))); // seat down
                // Air at y = 1 and 2 keeps the space between the seat and the crossbeam at y = 3
                // open.
                for (int y = 1; y < 3; y++) out.add(new Placement(p.above(y), AIR)); // rope gap
                // Clear two blocks in front of and behind the seat.
                for (int step = 1; step <= 2; step++) {
                    out.add(new Placement(p.relative(facing, step),
                            AIR)); // NEAR lane (facing side)
                    out.add(new Placement(p.relative(facing.getOpposite(), step),
                            AIR)); // far lane
                }
            }
        }
        return out;
    }

    // ---- Slide Playground: pole, coloured chute, ladder ----

    public static List<Placement> slide(Direction facing, int height,
                                        LeisureProperties.PlayColor color) {
        // Height is clamped to 2..6, so 0 becomes 2 and 10 becomes 6. The minimum of 2 keeps the
        // TOP and BOTTOM treads on different cells.
        height = Math.max(2, Math.min(6, height));
        List<Placement> out = new ArrayList<>();
        BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        BlockState strippedLog = Blocks.STRIPPED_OAK_LOG.defaultBlockState();

        // Pole: stripped oak logs to platform level, oak planks deck at the top.
        for (int y = 0; y < height - 1; y++) {
            out.add(new Placement(BlockPos.ZERO.above(y), strippedLog));
        }
        out.add(new Placement(BlockPos.ZERO.above(height - 1), Blocks.OAK_PLANKS.defaultBlockState()));

        // Ladder on the back of the pole, opposite the chute.
        Direction side = facing.getOpposite();
        // The ladder faces away from the pole, so the block it rests against is the pole column at
        // the origin.
        BlockState ladder = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, side);
        // The ladder runs from the ground up to the deck at y = height - 1.
        for (int y = 0; y < height; y++) {
            out.add(new Placement(BlockPos.ZERO.relative(side).above(y), ladder));
        }
        // Fences one block above the deck on both sides.
        Direction rail = right(facing);
        // Fences sit across the facing at y = height, beside the headroom cell of the top tread
        // rather than on it.
        out.add(new Placement(BlockPos.ZERO.above(height).relative(rail), fence));
        out.add(new Placement(BlockPos.ZERO.above(height).relative(rail.getOpposite()), fence));

        // Chute treads step down toward +facing: the top tread sits at y=height-1 beside
        // the deck, each following tread one block forward and one block lower.
        BlockState chuteBase = LeisureBlocks.SLIDE_CHUTE.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing)
                .setValue(LeisureProperties.COLOR, color);
        for (int tread = 0; tread < height; tread++) {
            LeisureProperties.SlidePart part = tread == 0 ? LeisureProperties.SlidePart.TOP
                    : tread == height - 1 ? LeisureProperties.SlidePart.BOTTOM
                    : LeisureProperties.SlidePart.MIDDLE;
            // Tread n sits n + 1 blocks forward and height - 1 - n up. For height 4, tread 0 is at
            // (1 forward, y 3) and tread 3 is at (4 forward, y 0).
            BlockPos p = BlockPos.ZERO.relative(facing, tread + 1).above(height - 1 - tread);
            out.add(new Placement(p, chuteBase.setValue(LeisureProperties.SLIDE_PART, part)));
            out.add(new Placement(p.above(), AIR)); // keep the chute clear for the rider
        }
        // Run-out piece past the lowest tread, with clear space beyond it.
        out.add(new Placement(BlockPos.ZERO.relative(facing, height + 1),
                chuteBase.setValue(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.END)));
        out.add(new Placement(BlockPos.ZERO.relative(facing, height + 2), AIR));
        return out;
    }

    // ---- Seesaw: single seesaw block with clear ends ----

    public static List<Placement> seesaw(Direction facing) {
        List<Placement> out = new ArrayList<>();
        out.add(new Placement(BlockPos.ZERO, LeisureBlocks.SEESAW.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing)));
        // Clear two blocks, two high, at each end.
        for (int step = 1; step <= 2; step++) {
            // Clears y 0 and y 1 for two blocks along both ends of the facing axis, so the seesaw
            // has room to tip.
            out.add(new Placement(BlockPos.ZERO.relative(facing, step), AIR));
            out.add(new Placement(BlockPos.ZERO.relative(facing.getOpposite(), step), AIR));
            out.add(new Placement(BlockPos.ZERO.relative(facing, step).above(),
                    AIR));
            out.add(new Placement(BlockPos.ZERO.relative(facing.getOpposite(), step).above(),
                    AIR));
        }
        return out;
    }

    // ---- Carousel: single block with cleared surroundings ----

    public static List<Placement> carousel() {
        List<Placement> out = new ArrayList<>();
        // Clear a 5x5, two-high area around the centre.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // The centre is skipped so the carousel is the only entry at the origin. That
                // leaves 24 cells times 2 layers, or 48 air entries.
                if (x == 0 && z == 0) continue;
                out.add(new Placement(new BlockPos(x, 0, z), AIR));
                out.add(new Placement(new BlockPos(x, 1, z), AIR));
            }
        }
        out.add(new Placement(BlockPos.ZERO, LeisureBlocks.CAROUSEL.get().defaultBlockState()));
        return out;
    }

    // ---- Spring Rider: rider block with clear space above ----

    public static List<Placement> springRider(Direction facing, LeisureProperties.RiderFigure figure) {
        return List.of(
                new Placement(BlockPos.ZERO, LeisureBlocks.SPRING_RIDER.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, facing)
                        .setValue(LeisureProperties.FIGURE, figure)),
                new Placement(BlockPos.ZERO.above(), AIR));
    }

    // ---- Climbing Frame: log end posts, net panels between, log top bar ----

    public static List<Placement> climbingFrame(Direction facing, int platform, int height) {
        List<Placement> out = new ArrayList<>();
        Direction r = right(facing);
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        BlockState net = LeisureBlocks.CLIMBING_NET.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing);

        // Uses the same slot layout as the swing set: posts at -1 and platform, with net panels in
        // the platform columns between them.
        for (int i = -1; i <= platform; i++) {
            BlockPos slot = BlockPos.ZERO.relative(r, i);
            for (int y = 0; y < height; y++) {
                boolean post = (i == -1) || (i == platform); // end posts
                out.add(new Placement(slot.above(y), post ? log : net));
            }
            // Horizontal log bar across the top of every slot.
            out.add(new Placement(slot.above(height), log.setValue(RotatedPillarBlock.AXIS,
                    r.getAxis())));
        }
        return out;
    }

    // ---- Sleeping Bag: foot at the origin, head toward facing ----

    public static List<Placement> sleepingBag(String colour, Direction facing) {
        BlockState bed = LeisureBlocks.SLEEPING_BAGS.get(colour).get().defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.FOOT);
        // The head goes one block along facing from the foot, matching how bed halves pair up.
        return List.of(
                new Placement(BlockPos.ZERO, bed),
                new Placement(BlockPos.ZERO.relative(facing),
                        bed.setValue(BedBlock.PART, BedPart.HEAD)));
    }

    // ---- Tent: canvas stair roof, closed back, paired sleeping bags inside ----

    public static List<Placement> tent(String colour, Direction facing, int length) {
        List<Placement> out = new ArrayList<>();
        Block canvas = LeisureBlocks.TENT_CANVAS.get(colour).get();
        Block canvasStairs = LeisureBlocks.TENT_CANVAS_STAIRS.get(colour).get();
        Direction span = right(facing); // across the width
        Direction run = facing.getOpposite(); // along the length, front→back
        // Each slot along the run is four columns wide. Columns 0 and 3 are the lower stairs,
        // columns 1 and 2 carry the upper stairs at y = 1, and the cells beneath them are cleared
        // to air.
        for (int d = 0; d < length; d++) {
            BlockPos slot = BlockPos.ZERO.relative(run, d);
            out.add(new Placement(slot, canvasStairs.defaultBlockState()
                    .setValue(StairBlock.FACING, span))); // lower left
            out.add(new Placement(slot.relative(span, 3), canvasStairs.defaultBlockState()
                    .setValue(StairBlock.FACING, span.getOpposite()))); // lower right
            out.add(new Placement(slot.relative(span, 1).above(),
                    canvasStairs.defaultBlockState().setValue(StairBlock.FACING, span)));
            out.add(new Placement(slot.relative(span, 2).above(),
                    canvasStairs.defaultBlockState().setValue(StairBlock.FACING, span.getOpposite())));
            out.add(new Placement(slot.relative(span, 1), AIR));
            out.add(new Placement(slot.relative(span, 2), AIR));
        }
        // Canvas closing the back end.
        BlockPos ridge = BlockPos.ZERO.relative(run, length);
        // Only the two inner columns are closed at the back. The outer stairs already shape the
        // sides.
        out.add(new Placement(ridge.relative(span, 1), canvas.defaultBlockState()));
        out.add(new Placement(ridge.relative(span, 2), canvas.defaultBlockState()));

        // Two sleeping bags in the two inner columns.
        if (length >= 2) {
            // The first bag is always olive. The second is orange unless the tent itself is
            // orange, in which case it is blue.
            String partnerColor = "orange".equals(colour) ? "blue" : "orange";
            for (int bi = 0; bi < 2; bi++) {
                String sleepColor = bi == 0 ? "olive" : partnerColor;
                List<Placement> bag = sleepingBag(sleepColor, run);
                for (Placement p : bag) {
                    // Bags go in inner columns 1 and 2, which were listed as air earlier. The bag
                    // entries come later in the list, with the foot at the open front and the head
                    // toward the back.
                    out.add(new Placement(p.offset().relative(span, bi + 1), p.state()));
                }
            }
        }
        return out;
    }

    // ---- Outdoor BBQ Grill place: unlit grill with three seats around it ----

    public static List<Placement> grillPlace(Direction facing) {
        List<Placement> out = new ArrayList<>();
        out.add(new Placement(BlockPos.ZERO, LeisureBlocks.BBQ_GRILL.get().defaultBlockState()
                .setValue(CampfireBlock.LIT, false)
                .setValue(CampfireBlock.FACING, facing)));
        // One seat in front, one on each side, all two blocks away and facing the grill.
        Direction r = right(facing);
        // Seats go in front and to both sides, each two blocks out and facing the grill. Nothing
        // is placed behind it.
        out.add(new Placement(BlockPos.ZERO.relative(facing, 2),
                LeisureBlocks.LOG_SEAT.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, facing.getOpposite())));
        out.add(new Placement(BlockPos.ZERO.relative(r, 2),
                LeisureBlocks.CAMPING_CHAIR.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, r.getOpposite())));
        out.add(new Placement(BlockPos.ZERO.relative(r.getOpposite(), 2),
                LeisureBlocks.LOG_SEAT.get().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, r)));
        return out;
    }

    // ---- Street Art Mural: wide×tall multi-block composite, one tile per cell ----
    // Columns run counter-clockwise of facing and rows run downward from the origin;
    // tiles are numbered row by row.

    public static List<Placement> mural(String variant, Direction facing) {
        List<Placement> out = new ArrayList<>();
        GraffitiBlock block = LeisureBlocks.GRAFFITI.get(variant).get();
        Direction span = facing.getCounterClockWise();
        for (int dy = 0; dy < block.height(); dy++) {
            for (int dx = 0; dx < block.width(); dx++) {
                // The tile index is numbered row by row. For a 3-wide mural, row 1, column 2 gets
                // tile 1 * 3 + 2 = 5, so indices run from 0 to width * height - 1.
                out.add(new Placement(
                        BlockPos.ZERO.relative(span, dx).below(dy),
                        block.defaultBlockState()
                                .setValue(HorizontalDirectionalBlock.FACING, facing)
                                .setValue(LeisureProperties.TILE, dy * block.width() + dx)));
            }
        }
        return out;
    }

    public static List<Placement> advertisingColumn(Direction facing) {
        return advertisingColumn(facing, 0);
    }

    /**
     * floorMod maps any int into 0..7, including negatives. For example, -1 gives 7 and 9 gives 1.
     */
    public static List<Placement> advertisingColumn(Direction facing, int variant) {
        BlockState base = LeisureBlocks.ADVERTISING_COLUMN.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing)
                .setValue(LeisureProperties.COLUMN_VARIANT, Math.floorMod(variant, 8));
        return List.of(
                new Placement(BlockPos.ZERO, base.setValue(
                        LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.BOTTOM)),
                new Placement(BlockPos.ZERO.above(), base.setValue(
                        LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.MIDDLE)),
                new Placement(BlockPos.ZERO.above(2), base.setValue(
                        LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.TOP)));
    }

    // ---- Notice Board: two blocks wide ----
    // Left half at the origin, right half counter-clockwise of facing.

    public static List<Placement> noticeBoard(Direction facing) {
        BlockState block = LeisureBlocks.NOTICE_BOARD.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        return List.of(
                new Placement(BlockPos.ZERO, block.setValue(
                        LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.LEFT)),
                new Placement(BlockPos.ZERO.relative(facing.getCounterClockWise()),
                        block.setValue(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.RIGHT)));
    }
}

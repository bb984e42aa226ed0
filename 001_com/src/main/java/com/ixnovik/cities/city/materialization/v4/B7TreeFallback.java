/*
 * Builds a small tree by hand from vanilla logs and leaves at a site. It picks the log, leaves,
 * shape and trunk height from the species name and from a random source seeded with the site's
 * code seed, so the same site always yields the same tree. grow wraps place and tallies results in
 * two shared atomic counters. place measures the free headroom, lays the trunk, then adds a canopy
 * or branches through disc and setIf, which write only where replaceable allows.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in trees hand-placed from vanilla logs and leaves.
 *
 * <p>Species selection is a fixed mapping on substrings of the species name (after any
 * namespace): charred → bare dark oak, weathered → bare branched oak, undergrowth → oak
 * bush, spruce/pine → spruce cone, birch → tall birch blob, acacia, dark oak, jungle,
 * otherwise an oak blob.
 */
public final class B7TreeFallback {

    private B7TreeFallback() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("B7Trees");

    /**
     * Counts placements that place reported as built, shared by every caller and never reset here.
     */
    public static final AtomicLong GROWN = new AtomicLong();

    /**
     * Counts refusals for lack of room as well as runtime exceptions thrown during placement.
     */
    public static final AtomicLong FAILED = new AtomicLong();

    public static boolean grow(WorldGenLevel level, DtcV4DynamicTrees.Site site) {
        try {
            boolean grew = place(level, site);
            (grew ? GROWN : FAILED).incrementAndGet();
            long total = GROWN.get() + FAILED.get();
            // Log at every power of two from 64 on.
            if ((total & (total - 1)) == 0 && total >= 64) {
                LOG.info("B7 trees: stand-ins grown={} failed={}", GROWN.get(), FAILED.get());
            }
            return grew;
        } catch (RuntimeException e) {
            FAILED.incrementAndGet();
            return false;
        }
    }

    private static boolean place(WorldGenLevel level, DtcV4DynamicTrees.Site site) {
        // Drops any namespace; with no colon indexOf gives -1, so substring(0) keeps the whole
        // name, while "mod:dark_oak" becomes "dark_oak".
        String species = site.species().substring(site.species().indexOf(':') + 1);
        RandomSource random = RandomSource.create(site.codeSeed());

        Block log;
        Block leaves;
        Shape shape;
        int height;
        // The first matching branch wins, so a name such as "charred_birch" becomes a bare dark
        // oak and never reaches the birch case.
        if (species.contains("charred")) {
            log = Blocks.DARK_OAK_LOG;
            leaves = null;
            shape = Shape.BARE;
            // nextInt(5) yields 0 to 4, so charred trunks are 6 to 10 blocks tall.
            height = 6 + random.nextInt(5);
        } else if (species.contains("weathered")) {
            log = Blocks.OAK_LOG;
            leaves = null;
            shape = Shape.BARE_BRANCHED;
            height = 5 + random.nextInt(4);
        } else if (species.contains("undergrowth")) {
            log = Blocks.OAK_LOG;
            leaves = Blocks.OAK_LEAVES;
            shape = Shape.BUSH;
            height = 1 + random.nextInt(2);
        } else if (species.contains("spruce") || species.contains("pine")) {
            log = Blocks.SPRUCE_LOG;
            leaves = Blocks.SPRUCE_LEAVES;
            shape = Shape.CONE;
            // Mega spruce or pine trunks are 11 to 14 blocks tall; other spruce and pine are 7 to
            // 10.
            height = (species.contains("mega") ? 11 : 7) + random.nextInt(4);
        } else if (species.contains("birch")) {
            log = Blocks.BIRCH_LOG;
            leaves = Blocks.BIRCH_LEAVES;
            shape = Shape.TALL_BLOB;
            height = (species.contains("tall") ? 8 : 6) + random.nextInt(3);
        } else if (species.contains("acacia")) {
            log = Blocks.ACACIA_LOG;
            leaves = Blocks.ACACIA_LEAVES;
            shape = Shape.BLOB;
            height = 5 + random.nextInt(3);
        } else if (species.contains("dark_oak")) {
            log = Blocks.DARK_OAK_LOG;
            leaves = Blocks.DARK_OAK_LEAVES;
            shape = Shape.BLOB;
            height = 6 + random.nextInt(3);
        } else if (species.contains("jungle")) {
            log = Blocks.JUNGLE_LOG;
            leaves = Blocks.JUNGLE_LEAVES;
            shape = Shape.BLOB;
            height = 6 + random.nextInt(4);
        } else {
            log = Blocks.OAK_LOG;
            leaves = Blocks.OAK_LEAVES;
            shape = Shape.BLOB;
            height = 5 + random.nextInt(3);
        }
        // Clamps the site radius to 1..3 for cones and 1..2 for every other shape; a birch with
        // radius 5 gets 2, and radius 0 becomes 1.
        int radius = Math.max(1, Math.min(site.radius(), shape == Shape.CONE ? 3 : 2));

        BlockPos soil = site.soil();
        BlockPos base = soil.above();
        int room = 0;
        // Counts free blocks straight up from the base and stops at the first obstruction, never
        // past the planned height or three blocks, whichever is more.
        while (room < Math.max(height, 3) && replaceable(level.getBlockState(base.above(room)))) {
            room++;
        }
        // Returns before writing anything, so a site with fewer than three free blocks is left
        // untouched.
        if (room < 3) {
            return false;
        }
        // The trunk is cut to the measured room; a planned height of 9 with room 5 lays 5 logs, at
        // base to base+4.
        int first = Math.min(height, room);
        BlockState logState = log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        for (int i = 0; i < first; i++) {
            level.setBlock(base.above(i), logState, Block.UPDATE_CLIENTS);
        }
        if (leaves != null) {
            // Persistent leaves do not decay, so they stay even where no log is close enough.
            BlockState leavesState = leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
            switch (shape) {
                case CONE -> {
                    int top = first;
                    // With a 9-log trunk the cone starts at y 3; y starts at 2 for trunks shorter
                    // than 6.
                    for (int y = Math.max(2, first / 3); y <= top; y++) {
                        int layers = top - y;
                        // The layer radius grows with the distance below the top, up to the cap.
                        // Where that distance mod 3 is 2, the layer shrinks by one to form tiers;
                        // for example, distance 5 gives 3, which is cut to 2.
                        int layerRadius = Math.min(radius, (layers + 1) / 2);
                        if (layers % 3 == 2 && layerRadius > 1) {
                            layerRadius--;
                        }
                        // Only layers of radius 2 or more get ragged corners.
                        disc(level, base.above(y), layerRadius, leavesState, random, layerRadius >= 2);
                    }
                    setIf(level, base.above(top), leavesState);
                }
                case BLOB, TALL_BLOB -> {
                    int layer = 0;
                    int size = shape == Shape.TALL_BLOB ? 4 : 3;
                    // Spreads size layers ending at the trunk top. For first 6 and size 3 these
                    // are y 4, 5 and 6, with radii r, r and 1. The lower layers surround the
                    // trunk's upper logs.
                    for (int y = first - size + 1; layer < size; y++, layer++) {
                        int layerRadius = layer >= size - 1 ? 1 : radius;
                        disc(level, base.above(y), layerRadius, leavesState, random, true);
                    }
                    setIf(level, base.above(first), leavesState);
                    // Caps the blob with a radius-1 disc one block above the top leaf.
                    disc(level, base.above(first + 1), 1, leavesState, random, true);
                }
                case BUSH -> {
                    // Bush leaves start at ground level around the one- or two-log trunk.
                    disc(level, base.above(0), Math.min(2, radius), leavesState, random, true);
                    disc(level, base.above(1), 1, leavesState, random, true);
                    setIf(level, base.above(2), leavesState);
                }
                default -> {
                }
            }
        } else if (shape == Shape.BARE_BRANCHED) {
            // Makes two or three branches; their directions are drawn independently and may
            // repeat.
            int branches = 2 + random.nextInt(2);
            for (int i = 0; i < branches; i++) {
                Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                // startY falls in first/2 up to first/2 + max(1, first/2) - 1; a 6-log trunk gives
                // 3 to 5.
                int startY = first / 2 + random.nextInt(Math.max(1, first / 2));
                BlockState branchState = log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, side.getAxis());
                // Reach is 1 or 2, capped by the radius, with each log turned along the branch
                // direction.
                int reach = Math.min(radius, 1 + random.nextInt(2));
                for (int step = 1; step <= reach; step++) {
                    setIf(level, base.above(startY).relative(side, step), branchState);
                }
                // Ends each branch with one upright log above its tip.
                setIf(level, base.above(startY + 1).relative(side, reach), logState);
            }
        } else if (random.nextBoolean()) {
            Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            setIf(
                    level,
                    base.above(first / 2 + 1).relative(side),
                    log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, side.getAxis())
            );
        }
        return true;
    }

    private static void disc(
            WorldGenLevel level,
            BlockPos at,
            int radius,
            BlockState state,
            RandomSource random,
            boolean ragged
    ) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps cells with dx² + dz² ≤ r² + r. For r 2, the corner (2,2) gives 8 > 6 and
                // is cut, while (2,1) gives 5 and stays; for r 1, all nine cells pass.
                if (dx * dx + dz * dz > radius * radius + radius) {
                    continue;
                }
                // Corners survive the test above only at radius 1, so a ragged disc keeps each of
                // those four corners with chance one in three.
                if (ragged && Math.abs(dx) == radius && Math.abs(dz) == radius && random.nextInt(3) != 0) {
                    continue;
                }
                setIf(level, at.offset(dx, 0, dz), state);
            }
        }
    }

    private static void setIf(WorldGenLevel level, BlockPos at, BlockState state) {
        // Writes only into air, blocks tagged replaceable by trees, or leaves; anything else,
        // including the trunk, is left as it is.
        if (replaceable(level.getBlockState(at))) {
            level.setBlock(at, state, Block.UPDATE_CLIENTS);
        }
    }

    private static boolean replaceable(BlockState state) {
        return state.isAir()
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.is(BlockTags.LEAVES);
    }

    private enum Shape {
        CONE, BLOB, TALL_BLOB, BUSH, BARE, BARE_BRANCHED
    }
}

package com.ixnovik.roadnetwork.corridor;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/**
 * Finds logs and leaves inside a bounded region that no longer connect to
 * ground and clears them.
 *
 * <p>Starting next to the given seed positions, every log/leaf component
 * inside the region is flood-filled. A component that rests on ground,
 * leaves the region sideways, touches wood already known to stand, touches
 * a {@link Kind#FIXED_LEAF}, grows past {@link #MAX_GROUP} or runs out of
 * the visit budget is kept; any other component is removed, together with
 * snow lying directly on it.
 */
final class OrphanCanopySweep {

    /** Largest group that may be removed; bigger groups are kept. */
    static final int MAX_GROUP = 4096;

    /** Flood-expansion budget for the whole sweep. */
    static final int MAX_VISITS = 60_000;

    /** Just what the sweep needs to see and edit. */
    interface Access {
        Kind kind(int x, int y, int z);
        void clear(int x, int y, int z);
    }

    enum Kind { AIR, SOFT, GROUND, LOG, LEAF, FIXED_LEAF, SNOW }

    /**
     * The six face neighbours. Only the downward entry has a negative y step, and restsOnSomething
     * relies on that to skip just the face below.
     */
    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}
    };

    private final Access access;
    private final int minX, minZ, maxX, maxZ, minY, maxY;
    /** Wood/leaves known to stand (or be fixed) - never removed. */
    private final LongOpenHashSet standing = new LongOpenHashSet();
    /**
     * Shared by every walk in one sweep. Once it reaches MAX_VISITS, no new component is started
     * and the component being walked is kept.
     */
    private int visits;
    private int removed;

    OrphanCanopySweep(Access access, int minX, int minZ, int maxX, int maxZ, int minY, int maxY) {
        this.access = access;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Follows wood and leaves next to the given seeds; returns the number of blocks cleared so far. */
    int sweep(LongArrayList entrySeeds) {
        // Components already decided before the budget runs out stay decided; any seeds left over
        // are simply not followed.
        for (int idx = 0; idx < entrySeeds.size() && this.visits < MAX_VISITS; idx++) {
            long packed = entrySeeds.getLong(idx);
            int x = BlockPos.getX(packed);
            int y = BlockPos.getY(packed);
            int z = BlockPos.getZ(packed);
            for (int[] face : FACES) {
                int nx = x + face[0], ny = y + face[1], nz = z + face[2];
                if (!this.inside(nx, ny, nz)) continue;
                long key = BlockPos.asLong(nx, ny, nz);
                // A component kept earlier is not walked again. A removed one is now AIR, so the
                // kind test below skips it.
                if (this.standing.contains(key)) continue;
                Kind kind = this.access.kind(nx, ny, nz);
                if (kind == Kind.LOG || kind == Kind.LEAF) {
                    this.follow(key);
                }
            }
        }
        return this.removed;
    }

    private boolean inside(int x, int y, int z) {
        return x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ && y >= this.minY && y <= this.maxY;
    }

    /**
     * Breadth-first walk over one log/leaf component. The walk stops and
     * keeps the component as soon as it finds support, leaves the region
     * sideways, reaches standing or fixed wood, or exceeds the limits. Only
     * an enclosed unsupported component is cleared, along with snow on top.
     */
    private void follow(long start) {
        LongArrayList group = new LongArrayList();
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        // The start is marked seen before it is queued so it can never be queued twice. If the
        // group is kept, seen is what goes into standing.
        seen.add(start);
        group.add(start);
        queue.enqueue(start);
        boolean anchored = false;

        while (!queue.isEmpty() && !anchored) {
            long packed = queue.dequeueLong();
            this.visits++;
            int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
            // Size is tested when a block is dequeued. Newly found blocks are always queued, so
            // any group that reaches MAX_GROUP + 1 is kept, while a group of exactly 4096 can
            // still be removed.
            if (this.restsOnSomething(x, y, z) || group.size() > MAX_GROUP || this.visits >= MAX_VISITS) {
                anchored = true; // unknown or big => never erase
            }
            if (anchored) break;
            for (int[] face : FACES) {
                int nx = x + face[0], ny = y + face[1], nz = z + face[2];
                if (!this.inside(nx, ny, nz)) {
                    // Leaving the region sideways anchors the group;
                    // leaving it above or below does not.
                    if (ny >= this.minY && ny <= this.maxY) anchored = true;
                    if (anchored) break;
                    continue;
                }
                long key = BlockPos.asLong(nx, ny, nz);
                if (seen.contains(key)) continue;
                if (this.standing.contains(key)) {
                    anchored = true;
                    break;
                }
                Kind kind = this.access.kind(nx, ny, nz);
                if (kind == Kind.FIXED_LEAF) {
                    anchored = true;
                    break;
                }
                // Only logs and leaves extend the group. Canopies joined only through snow, soft
                // blocks or air are walked as separate components.
                if (kind == Kind.LOG || kind == Kind.LEAF) {
                    seen.add(key);
                    group.add(key);
                    queue.enqueue(key);
                }
            }
        }

        if (anchored) {
            // This includes found blocks that were never examined, so a later walk that reaches
            // any of them stops at once.
            this.standing.addAll(seen);
            return;
        }
        // Wipe the orphan group; snow that sat on it goes with it.
        for (int i = 0; i < group.size(); i++) {
            long packed = group.getLong(i);
            int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
            this.access.clear(x, y, z);
            this.removed++;
        }
        // Runs after every group block is cleared, so a group block lying above another is already
        // air here and only snow matches. Snow above maxY is left alone.
        for (int i = 0; i < group.size(); i++) {
            long packed = group.getLong(i);
            int x = BlockPos.getX(packed), y = BlockPos.getY(packed) + 1, z = BlockPos.getZ(packed);
            if (y <= this.maxY && this.access.kind(x, y, z) == Kind.SNOW) {
                this.access.clear(x, y, z);
                this.removed++;
            }
        }
    }

    /**
     * Support is ground directly below, ground under a single soft or snow block, or ground on any
     * side or above. Nothing below minY is read, so a block on the bottom layer never counts as
     * supported from below.
     */
    private boolean restsOnSomething(int x, int y, int z) {
        if (y - 1 >= this.minY) {
            Kind below = this.access.kind(x, y - 1, z);
            if (below == Kind.GROUND) return true;
            // One soft or snow block between the block and ground still counts as support.
            if ((below == Kind.SOFT || below == Kind.SNOW) && y - 2 >= this.minY && this.access.kind(x, y - 2, z) == Kind.GROUND) return true;
        }
        for (int[] face : FACES) {
            if (face[1] < 0) continue;
            int nx = x + face[0], ny = y + face[1], nz = z + face[2];
            if (!this.inside(nx, ny, nz)) continue;
            if (this.access.kind(nx, ny, nz) == Kind.GROUND) return true;
        }
        return false;
    }
}

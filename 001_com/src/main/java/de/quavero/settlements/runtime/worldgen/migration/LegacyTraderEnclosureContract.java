package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * The pinned haendler1 part_1 trader enclosure: a 44 x 3 x 44 part whose grass top layer runs
 * along the outer ring (172 cells) and whose ironnetting walls and doors stand on that ring, two
 * blocks high, without its four corners (2 x 168 = 316 netting + 20 door cells). Chunk slices are
 * packed as {@link ChunkPos#asLong(int, int)}.
 */
public final class LegacyTraderEnclosureContract {
    private static final String PART_ID = "b7_settlements:legacy/haendler1_part_1_v1";
    private static final String TEMPLATE_ID = "b7_settlements:building/haendler1/part_1";
    private static final String TEMPLATE_SHA256 = "d246317f76ded311b8b1c3d271ae5f7f025db83e78ba4727aa704aa95815ef07";
    private static final int SIZE = 44;
    private static final int HEIGHT = 3;

    private LegacyTraderEnclosureContract() {
    }

    public static int unpackChunkX(long chunkSlice) {
        return ChunkPos.getX(chunkSlice);
    }

    public static int unpackChunkZ(long chunkSlice) {
        return ChunkPos.getZ(chunkSlice);
    }

    /** Template-local cells turned clockwise around the origin and moved to it, as the template places them. */
    public static Set<Geometry.BlockPosition> expectedWorldPositions(WorldPoint origin, Geometry.QuarterRotation rotation) {
        AssetTransform transform = new AssetTransform(rotation, false);
        Geometry.BlockPosition zero = new Geometry.BlockPosition(0, 0, 0);
        Geometry.BlockPosition target = new Geometry.BlockPosition(origin.x(), origin.y(), origin.z());
        Set<Geometry.BlockPosition> positions = new LinkedHashSet<>();
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    boolean edgeX = x == 0 || x == SIZE - 1;
                    boolean edgeZ = z == 0 || z == SIZE - 1;
                    // Grass covers the whole ring; the walls above leave out the corners.
                    if ((edgeX || edgeZ) && (y == 0 || !(edgeX && edgeZ))) {
                        positions.add(CoordinateTransform.transformAround(
                                new Geometry.BlockPosition(x, y, z), zero, target, transform));
                    }
                }
            }
        }
        return positions;
    }

    public static LegacyPartMigrationDescriptor descriptor(
            UUID settlementUuid, WorldPoint origin, Geometry.QuarterRotation rotation, long placementSeed) {
        Geometry.Bounds bounds = CoordinateTransform.transformAround(
                new Geometry.Bounds(new Geometry.BlockPosition(0, 0, 0),
                        new Geometry.BlockPosition(SIZE - 1, HEIGHT - 1, SIZE - 1)),
                new Geometry.BlockPosition(0, 0, 0),
                new Geometry.BlockPosition(origin.x(), origin.y(), origin.z()),
                new AssetTransform(rotation, false));
        List<Long> slices = expectedWorldPositions(origin, rotation).stream()
                .map(position -> ChunkPos.asLong(position.x() >> 4, position.z() >> 4))
                .distinct()
                .toList();
        return new LegacyPartMigrationDescriptor(
                new LegacyPartMigrationKey(settlementUuid, PART_ID),
                TEMPLATE_ID,
                TEMPLATE_SHA256,
                origin,
                rotation,
                placementSeed,
                new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                        bounds.max().x(), bounds.max().y(), bounds.max().z()),
                slices);
    }
}

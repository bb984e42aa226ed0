package de.quavero.dtc.biomes.worldgen;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Terrain contract a Cities plan hands to the V4 generator: the planned ground of the city's
 * columns, the areas reserved for it, and the clearances that shape the environment around it.
 * <p>
 * Around the planned columns (the footprints) the ground is flattened within
 * {@link #reliefBufferBlocks()} and blended back to natural ground over
 * {@link #environmentBlendBlocks()} more; hydrology (seas and rivers) stays out within the
 * hydrology clearance, and carving (open breaks) within the open-break clearance.
 */
public final class DtcV4CityTerrainPlan {
    /** Environment contract revision of plans built by {@link #of}. */
    public static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    public static final String EXACT_AUTHORED_PROFILE = "exact_authored";
    /** A biome sample stands for a quart of 4x4 columns, so its exclusion reaches 4 blocks further. */
    private static final int BIOME_SAMPLE_MARGIN = 4;

    /** One column with its planned top ground block. */
    public record PlannedColumn(int blockX, int blockZ, int targetGroundY) {
    }

    /** An inclusive block rectangle reserved for the city. */
    public record ReservedArea(int minX, int minZ, int maxX, int maxZ) {
        public ReservedArea {
            if (minX > maxX || minZ > maxZ)
                throw new IllegalArgumentException("reserved area bounds are inverted");
        }

        boolean intersects(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            return minX <= otherMaxX && otherMinX <= maxX && minZ <= otherMaxZ && otherMinZ <= maxZ;
        }

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    private final long worldSeed;
    private final Long2IntOpenHashMap targets;
    /** Per row z: sorted, disjoint inclusive x spans of planned columns, as {min0, max0, min1, ...}. */
    private final Int2ObjectOpenHashMap<int[]> rows;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final List<ReservedArea> terrainReserved;
    private final List<ReservedArea> structureReserved;
    private final int environmentContractRevision;
    private final String environmentProfile;
    private final int environmentBlendBlocks;
    private final int hydrologyClearanceBlocks;
    private final int reliefBufferBlocks;
    private final int openBreakClearanceBlocks;
    private final boolean environmentInfluence;

    private DtcV4CityTerrainPlan(long worldSeed, List<PlannedColumn> columns,
            List<ReservedArea> terrainReserved, List<ReservedArea> structureReserved,
            int environmentContractRevision, String environmentProfile, int environmentBlendBlocks,
            int hydrologyClearanceBlocks, int reliefBufferBlocks, int openBreakClearanceBlocks,
            boolean environmentInfluence) {
        if (environmentBlendBlocks < 0 || hydrologyClearanceBlocks < 0 || reliefBufferBlocks < 0
                || openBreakClearanceBlocks < 0)
            throw new IllegalArgumentException("V4 city terrain clearances must be non-negative");
        if (environmentInfluence && environmentBlendBlocks == 0)
            throw new IllegalArgumentException("V4 city environment blend must be positive");
        this.worldSeed = worldSeed;
        this.terrainReserved = List.copyOf(terrainReserved);
        this.structureReserved = List.copyOf(structureReserved);
        this.environmentContractRevision = environmentContractRevision;
        this.environmentProfile = Objects.requireNonNull(environmentProfile, "environment profile");
        this.environmentBlendBlocks = environmentBlendBlocks;
        this.hydrologyClearanceBlocks = hydrologyClearanceBlocks;
        this.reliefBufferBlocks = reliefBufferBlocks;
        this.openBreakClearanceBlocks = openBreakClearanceBlocks;
        this.environmentInfluence = environmentInfluence;
        this.targets = new Long2IntOpenHashMap(columns.size());
        List<PlannedColumn> sorted = new ArrayList<>(columns);
        sorted.sort(Comparator.comparingInt(PlannedColumn::blockZ).thenComparingInt(PlannedColumn::blockX));
        this.rows = new Int2ObjectOpenHashMap<>();
        int loX = Integer.MAX_VALUE, loZ = Integer.MAX_VALUE, hiX = Integer.MIN_VALUE, hiZ = Integer.MIN_VALUE;
        int index = 0;
        while (index < sorted.size()) {
            int z = sorted.get(index).blockZ();
            int[] spans = new int[8];
            int count = 0;
            for (; index < sorted.size() && sorted.get(index).blockZ() == z; index++) {
                PlannedColumn column = sorted.get(index);
                long key = key(column.blockX(), z);
                if (targets.containsKey(key)) {
                    if (targets.get(key) != column.targetGroundY())
                        throw new IllegalArgumentException("planned columns disagree at " + column.blockX() + "," + z);
                    continue;
                }
                targets.put(key, column.targetGroundY());
                if (count > 0 && spans[count - 1] + 1 == column.blockX()) {
                    spans[count - 1] = column.blockX();
                } else {
                    if (count + 2 > spans.length)
                        spans = Arrays.copyOf(spans, spans.length * 2);
                    spans[count++] = column.blockX();
                    spans[count++] = column.blockX();
                }
                loX = Math.min(loX, column.blockX());
                hiX = Math.max(hiX, column.blockX());
            }
            rows.put(z, Arrays.copyOf(spans, count));
            loZ = Math.min(loZ, z);
            hiZ = Math.max(hiZ, z);
        }
        this.minX = loX;
        this.minZ = loZ;
        this.maxX = hiX;
        this.maxZ = hiZ;
    }

    /** A plan whose environment is shaped around its columns with the given clearances. */
    public static DtcV4CityTerrainPlan of(long worldSeed, List<PlannedColumn> columns,
            List<ReservedArea> reserved, int environmentContractRevision, String environmentProfile,
            int environmentSeamBlendBlocks, int hydrologyClearanceBlocks, int reliefClearanceBlocks,
            int openBreakClearanceBlocks) {
        return new DtcV4CityTerrainPlan(worldSeed, columns, reserved, reserved,
                environmentContractRevision, environmentProfile, environmentSeamBlendBlocks,
                hydrologyClearanceBlocks, reliefClearanceBlocks, openBreakClearanceBlocks, true);
    }

    /**
     * A plan that changes exactly its authored columns and nothing around them; terrain and
     * structure reservations are kept apart.
     */
    public static DtcV4CityTerrainPlan ofExactAuthoredProfile(long worldSeed, List<PlannedColumn> columns,
            List<ReservedArea> terrainReserved, List<ReservedArea> structureReserved) {
        return new DtcV4CityTerrainPlan(worldSeed, columns, terrainReserved, structureReserved,
                ENVIRONMENT_CONTRACT_REVISION, EXACT_AUTHORED_PROFILE, 0, 0, 0, 0, false);
    }

    public long worldSeed() {
        return worldSeed;
    }

    public int environmentContractRevision() {
        return environmentContractRevision;
    }

    public String environmentProfile() {
        return environmentProfile;
    }

    public int reliefBufferBlocks() {
        return reliefBufferBlocks;
    }

    public int environmentBlendBlocks() {
        return environmentBlendBlocks;
    }

    public int plannedColumnCount() {
        return targets.size();
    }

    public OptionalInt targetGroundY(int x, int z) {
        long key = key(x, z);
        return targets.containsKey(key) ? OptionalInt.of(targets.get(key)) : OptionalInt.empty();
    }

    public boolean isReservedColumn(int x, int z) {
        for (ReservedArea area : terrainReserved) {
            if (area.contains(x, z))
                return true;
        }
        return false;
    }

    /** Whether the environment ground of the column is shaped by this plan. */
    public boolean influencesEnvironment(int x, int z) {
        if (targets.containsKey(key(x, z)))
            return true;
        return environmentInfluence
                && horizontalDistanceFromFootprints(x, z) < (double) reliefBufferBlocks + environmentBlendBlocks;
    }

    /**
     * Distance from the column to the nearest planned column; positive infinity when none lies
     * within the plan's widest reach.
     */
    public double horizontalDistanceFromFootprints(int x, int z) {
        if (targets.isEmpty())
            return Double.POSITIVE_INFINITY;
        int reach = reach() + 1;
        double best = Double.POSITIVE_INFINITY;
        for (int dz = 0; dz <= reach && dz < best; dz++) {
            best = Math.min(best, rowDistance(x, z - dz, dz));
            if (dz > 0)
                best = Math.min(best, rowDistance(x, z + dz, dz));
        }
        return best;
    }

    public boolean excludesHydrology(int x, int z) {
        return targets.containsKey(key(x, z)) || horizontalDistanceFromFootprints(x, z) <= hydrologyClearanceBlocks;
    }

    /** Hydrology exclusion for a biome sample at the given block, widened by a quart. */
    public boolean excludesHydrologyAtBiomeSample(int x, int z) {
        return targets.containsKey(key(x, z))
                || horizontalDistanceFromFootprints(x, z) <= hydrologyClearanceBlocks + BIOME_SAMPLE_MARGIN;
    }

    /** Whether carving must leave the column alone. */
    public boolean excludesOpenBreaks(int x, int z) {
        return isReservedColumn(x, z) || targets.containsKey(key(x, z))
                || horizontalDistanceFromFootprints(x, z) <= openBreakClearanceBlocks;
    }

    /** Whether the inclusive box meets a structure reservation. */
    public boolean intersectsReservedArea(int minX, int minZ, int maxX, int maxZ) {
        for (ReservedArea area : structureReserved) {
            if (area.intersects(minX, minZ, maxX, maxZ))
                return true;
        }
        return false;
    }

    /** Whether any column of the inclusive box is shaped by this plan. */
    public boolean intersectsEnvironmentInfluence(int minX, int minZ, int maxX, int maxZ) {
        int reach = environmentInfluence ? Math.max(reliefBufferBlocks + environmentBlendBlocks, hydrologyClearanceBlocks + BIOME_SAMPLE_MARGIN) : 0;
        return boxDistanceBelow(minX, minZ, maxX, maxZ, reach) || intersectsTerrainReserved(minX, minZ, maxX, maxZ);
    }

    /** Whether carving is vetoed for some column of the inclusive box. */
    public boolean intersectsOpenBreakProtection(int minX, int minZ, int maxX, int maxZ) {
        return boxDistanceBelow(minX, minZ, maxX, maxZ, openBreakClearanceBlocks)
                || intersectsTerrainReserved(minX, minZ, maxX, maxZ);
    }

    private boolean intersectsTerrainReserved(int minX, int minZ, int maxX, int maxZ) {
        for (ReservedArea area : terrainReserved) {
            if (area.intersects(minX, minZ, maxX, maxZ))
                return true;
        }
        return false;
    }

    private int reach() {
        return environmentInfluence
                ? Math.max(Math.max(reliefBufferBlocks + environmentBlendBlocks, hydrologyClearanceBlocks + BIOME_SAMPLE_MARGIN), openBreakClearanceBlocks)
                : 0;
    }

    /** Whether some planned column lies within the given distance of the inclusive box. */
    private boolean boxDistanceBelow(int boxMinX, int boxMinZ, int boxMaxX, int boxMaxZ, int limit) {
        if (targets.isEmpty() || (long) boxMinX - limit > maxX || (long) boxMaxX + limit < minX
                || (long) boxMinZ - limit > maxZ || (long) boxMaxZ + limit < minZ)
            return false;
        long limitSquared = (long) limit * limit;
        int fromZ = (int) Math.max((long) boxMinZ - limit, minZ);
        int toZ = (int) Math.min((long) boxMaxZ + limit, maxZ);
        for (int z = fromZ; z <= toZ; z++) {
            int[] spans = rows.get(z);
            if (spans == null)
                continue;
            long dz = z < boxMinZ ? boxMinZ - z : z > boxMaxZ ? z - boxMaxZ : 0;
            for (int i = 0; i < spans.length; i += 2) {
                long dx = spans[i + 1] < boxMinX ? boxMinX - (long) spans[i + 1] : spans[i] > boxMaxX ? (long) spans[i] - boxMaxX : 0;
                if (dx * dx + dz * dz <= limitSquared)
                    return true;
            }
        }
        return false;
    }

    /** Distance from column x of some row to the nearest planned column of row z. */
    private double rowDistance(int x, int z, int dz) {
        int[] spans = rows.get(z);
        if (spans == null)
            return Double.POSITIVE_INFINITY;
        // Binary search for the first span whose max is at least x.
        int low = 0, high = spans.length / 2;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (spans[mid * 2 + 1] < x)
                low = mid + 1;
            else
                high = mid;
        }
        long dx = Long.MAX_VALUE;
        if (low < spans.length / 2)
            dx = spans[low * 2] <= x ? 0 : (long) spans[low * 2] - x;
        if (low > 0)
            dx = Math.min(dx, (long) x - spans[low * 2 - 1]);
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }
}

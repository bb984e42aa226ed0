/*
 * Holds a checked terrain plan for one settlement and answers questions about single block columns
 * during world generation. The widest constructor is the one that does the work: it checks the
 * limits for each mode and the span of target heights, then computes the core and affected bounds
 * and builds a chunk index from each region's blend band. columnAt uses that index to find the
 * nearest region for a column. It then blends the natural surface toward that region's target
 * height and clamps the cut or fill in NATURAL mode. Fields are final and the collections are
 * copied into unmodifiable forms.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class CityPlan {
    /**
     * Matches a lowercase namespace:path id. Only a biome override is checked against it.
     */
    private static final Pattern RESOURCE_ID_PATTERN =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private final UUID cityId;
    private final long generationSeed;
    private final String dimensionId;
    private final SettlementPlan settlementPlan;
    private final BlockPos worldOrigin;
    private final List<TerrainRegion> regions;
    private final TerrainRegion.Rect coreBounds;
    private final TerrainRegion.Rect affectedBounds;
    private final int blendWidth;
    private final int maximumCutOrFill;
    private final int maximumCityHeightDifference;
    private final TerrainMode terrainMode;
    private final String terrainSurfaceBiomeOverride;
    /**
     * Maps a grid cell to its first air Y, which firstAirY returns. The LinkedHashMap copy keeps
     * the caller's insertion order.
     */
    private final Map<GridPos, Integer> cellSurfaceHeights;
    /**
     * Maps a packed chunk key to indices into regions whose blend band reaches that chunk. A chunk
     * with no key is untouched by the plan.
     */
    private final Map<Long, List<Integer>> regionsByChunk;
    private final Diagnostics diagnostics;

    /**
     * Uses NATURAL mode with no biome override.
     */
    public CityPlan(
            UUID cityId,
            long generationSeed,
            String dimensionId,
            SettlementPlan settlementPlan,
            BlockPos worldOrigin,
            List<TerrainRegion> terrainRegions,
            int blendWidth,
            int maximumCutOrFill,
            int maximumCityHeightDifference,
            Map<GridPos, Integer> cellHeights,
            Diagnostics diagnostics) {
        this(cityId, generationSeed, dimensionId, settlementPlan, worldOrigin,
                terrainRegions, blendWidth, maximumCutOrFill,
                maximumCityHeightDifference, cellHeights, TerrainMode.NATURAL,
                diagnostics);
    }

    /**
     * Passes a null override, so the plan has no biome override.
     */
    public CityPlan(
            UUID cityId,
            long generationSeed,
            String dimensionId,
            SettlementPlan settlementPlan,
            BlockPos worldOrigin,
            List<TerrainRegion> terrainRegions,
            int blendWidth,
            int maximumCutOrFill,
            int maximumCityHeightDifference,
            Map<GridPos, Integer> cellHeights,
            TerrainMode terrainMode,
            Diagnostics diagnostics) {
        this(cityId, generationSeed, dimensionId, settlementPlan, worldOrigin,
                terrainRegions, blendWidth, maximumCutOrFill,
                maximumCityHeightDifference, cellHeights, terrainMode, null,
                diagnostics);
    }

    public CityPlan(
            UUID cityId,
            long generationSeed,
            String dimensionId,
            SettlementPlan settlementPlan,
            BlockPos worldOrigin,
            List<TerrainRegion> terrainRegions,
            int blendWidth,
            int maximumCutOrFill,
            int maximumCityHeightDifference,
            Map<GridPos, Integer> cellHeights,
            TerrainMode terrainMode,
            String terrainSurfaceBiomeOverride,
            Diagnostics diagnostics) {
        this.cityId = Objects.requireNonNull(cityId, "cityId");
        this.generationSeed = generationSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.settlementPlan = Objects.requireNonNull(settlementPlan, "settlementPlan");
        this.worldOrigin = Objects.requireNonNull(worldOrigin, "worldOrigin");
        // List.copyOf throws NullPointerException on a null list or a null element, and the copy
        // cannot be modified.
        this.regions = List.copyOf(terrainRegions);
        if (this.regions.isEmpty()) {
            throw new IllegalArgumentException("city plan needs terrain regions");
        }
        this.terrainMode = Objects.requireNonNull(terrainMode, "terrainMode");
        // A blank override is turned into null, so the getter returns an empty Optional.
        this.terrainSurfaceBiomeOverride = terrainSurfaceBiomeOverride == null
                || terrainSurfaceBiomeOverride.isBlank()
                ? null
                : terrainSurfaceBiomeOverride;
        if (terrainMode == TerrainMode.NATURAL
                && this.terrainSurfaceBiomeOverride != null) {
            throw new IllegalArgumentException("natural city cannot override its biome");
        }
        if (this.terrainSurfaceBiomeOverride != null
                && !RESOURCE_ID_PATTERN.matcher(
                        this.terrainSurfaceBiomeOverride).matches()) {
            throw new IllegalArgumentException("invalid terrain biome override");
        }
        // Allowed limits by mode. BLUEPRINT_V3 needs blend 0 and cut 30. NATURAL takes blend 96 to
        // 128, or blend 0 with cut 30. START_FALLBACK takes blend 112 to 384. For example, NATURAL
        // with blend 0 and cut 5 is rejected.
        boolean validGuidedBlend = blendWidth >= 96 && blendWidth <= 128;
        boolean validGuidedLimit = blendWidth == 0
                && maximumCutOrFill == 30;
        boolean valid = terrainMode == TerrainMode.BLUEPRINT_V3
                ? blendWidth == 0 && maximumCutOrFill == 30
                : terrainMode == TerrainMode.NATURAL
                ? validGuidedBlend || validGuidedLimit
                : blendWidth >= 112 && blendWidth <= 384;
        int heightLimit = terrainMode == TerrainMode.BLUEPRINT_V3 ? 30 : 6;
        // In every mode the cut must be 5 or 30, and the height difference must be at least 4. The
        // difference may be at most 30 for BLUEPRINT_V3 and at most 6 for the other modes.
        if (!valid || (maximumCutOrFill != 5 && maximumCutOrFill != 30)
                || maximumCityHeightDifference < 4
                || maximumCityHeightDifference > heightLimit) {
            throw new IllegalArgumentException("invalid city terrain limits");
        }
        // orElseThrow cannot fire here because an empty region list was rejected above.
        int minimumTarget = this.regions.stream()
                .mapToInt(TerrainRegion::targetSurfaceY)
                .min()
                .orElseThrow();
        int maximumTarget = this.regions.stream()
                .mapToInt(TerrainRegion::targetSurfaceY)
                .max()
                .orElseThrow();
        // Example: targets 64 and 70 with a limit of 6 pass, but targets 64 and 71 fail.
        if (maximumTarget - minimumTarget > maximumCityHeightDifference) {
            throw new IllegalArgumentException("planned city height span exceeds limit");
        }
        this.coreBounds = TerrainRegion.Rect.enclosing(this.regions.stream()
                .map(TerrainRegion::bounds)
                .toList());
        // affectedBounds is a square margin around the whole city. The chunk index is finer,
        // because it measures the distance to each region on its own.
        this.affectedBounds = coreBounds.expanded(blendWidth);
        this.blendWidth = blendWidth;
        this.maximumCutOrFill = maximumCutOrFill;
        this.maximumCityHeightDifference = maximumCityHeightDifference;
        this.cellSurfaceHeights = Collections.unmodifiableMap(new LinkedHashMap<>(cellHeights));
        this.regionsByChunk = buildChunkIndex(this.regions, blendWidth);
        // A null diagnostics value becomes the all-zero instance, so callers never get null.
        this.diagnostics = diagnostics == null ? Diagnostics.empty() : diagnostics;
    }

    public UUID cityId() { return cityId; }
    public long generationSeed() { return generationSeed; }
    public String dimensionId() { return dimensionId; }
    public SettlementPlan settlementPlan() { return settlementPlan; }
    public BlockPos worldOrigin() { return worldOrigin; }
    public List<TerrainRegion> regions() { return regions; }
    public TerrainRegion.Rect coreBounds() { return coreBounds; }
    public TerrainRegion.Rect affectedBounds() { return affectedBounds; }
    public int blendWidth() { return blendWidth; }
    public int maximumCutOrFill() { return maximumCutOrFill; }
    public int maximumCityHeightDifference() { return maximumCityHeightDifference; }
    public TerrainMode terrainMode() { return terrainMode; }

    public Optional<String> terrainSurfaceBiomeOverride() {
        return Optional.ofNullable(terrainSurfaceBiomeOverride);
    }
    public Map<GridPos, Integer> cellSurfaceHeights() { return cellSurfaceHeights; }
    public Diagnostics diagnostics() { return diagnostics; }

    /**
     * Throws for cells missing from the plan instead of guessing a height.
     */
    public int firstAirY(GridPos pos) {
        Integer height = cellSurfaceHeights.get(pos);
        if (height == null) {
            throw new IllegalArgumentException("cell is not part of city plan: " + pos);
        }
        return height;
    }

    /**
     * subtractExact throws if the first air Y is Integer.MIN_VALUE.
     */
    public int topSolidY(GridPos pos) { return Math.subtractExact(firstAirY(pos), 1); }
    public int surfaceHeight(GridPos pos) { return firstAirY(pos); }

    /**
     * Roads count as built area here. Rectangle edges are inclusive.
     */
    public boolean containsBuiltArea(int x, int z) {
        for (TerrainRegion region : regions) {
            if (region.bounds().contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches lots and POIs only.
     */
    public boolean containsBuildingOrPoi(int x, int z) {
        for (TerrainRegion region : regions) {
            if (region.kind() != TerrainRegion.Kind.ROAD && region.bounds().contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsRoadSurface(int x, int z) {
        for (TerrainRegion region : regions) {
            if (region.kind() == TerrainRegion.Kind.ROAD && region.bounds().contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the Euclidean distance to the nearest region rectangle. Example: a region over x
     * 0..9 and z 0..9 with the point (12, 13) gives dx 3 and dz 4, so the result is 5.0.
     */
    public double distanceFromBuiltEdge(int x, int z) {
        if (containsBuiltArea(x, z)) {
            return 0.0D;
        }
        return Math.sqrt(squaredDistanceFromBuiltUnion(x, z));
    }

    /**
     * Stops early at the first region that contains the point. The constructor requires regions,
     * so the result is never left at Long.MAX_VALUE.
     */
    public long squaredDistanceFromBuiltUnion(int x, int z) {
        long best = Long.MAX_VALUE;
        for (TerrainRegion region : regions) {
            long distance = region.bounds().squaredDistance(x, z);
            if (distance == 0L) {
                return 0L;
            }
            best = Math.min(best, distance);
        }
        return best;
    }

    /**
     * Yields at most one entry point, at the centre of the entrance cell in blocks. Example:
     * origin x 100, cell size 8 and gate x 3 give 100 + 24 + 4 = 128. The list is empty when the
     * entrance cell has no height in the plan.
     */
    public List<EntryPoint> entryPoints() {
        int cellSize = settlementPlan.gridCellSize();
        GridPos gate = settlementPlan.roadNetwork().officialEntrance();
        Integer height = cellSurfaceHeights.get(gate);
        if (height == null) {
            return List.of();
        }
        BlockPos pos = new BlockPos(
                worldOrigin.getX() + gate.x() * cellSize + cellSize / 2,
                height,
                worldOrigin.getZ() + gate.z() * cellSize + cellSize / 2);
        return List.of(new EntryPoint(pos, settlementPlan.roadNetwork().entranceOutward()));
    }

    /**
     * A key in the index means at least one region's blend band touches some block of this chunk.
     */
    public boolean affects(ChunkPos chunkPos) {
        return regionsByChunk.containsKey(chunkPos.toLong());
    }

    /**
     * The chunk lookup filters the regions first. Then the exact distance to each candidate is
     * tested against blendWidth. With a blend width of 0, only columns inside a region count.
     */
    public boolean containsAffectedColumn(int x, int z) {
        List<Integer> candidates = regionsByChunk.get(ChunkPos.asLong(
                Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        if (candidates == null) {
            return false;
        }
        // Squaring as long avoids int overflow for wide blend bands.
        long blendSquared = (long) blendWidth * blendWidth;
        for (int index : candidates) {
            if (regions.get(index).bounds().squaredDistance(x, z) <= blendSquared) {
                return true;
            }
        }
        return false;
    }

    public int affectedChunkCount() {
        return regionsByChunk.size();
    }

    /**
     * Returns null when the column's chunk is not indexed, or when the nearest candidate is
     * farther away than blendWidth. Example: blend 100 at distance 50 gives t = 0.5 and weight
     * 0.5. Natural 60 and target 70 then give a surface of 65 and a cut or fill of 5.
     */
    public ColumnPlan columnAt(int x, int z, int naturalSurfaceY) {
        List<Integer> candidates = regionsByChunk.get(ChunkPos.asLong(
                Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        if (candidates == null) {
            return null;
        }

        // Nearest region wins; ties go to higher priority, then to the smaller id.
        TerrainRegion best = null;
        long bestDistanceSquared = Long.MAX_VALUE;
        for (int candidateIndex : candidates) {
            TerrainRegion region = regions.get(candidateIndex);
            long distanceSquared = region.bounds().squaredDistance(x, z);
            // The first candidate always wins through the strict less-than test, because best is
            // still null. The tie rule only compares regions after that.
            if (distanceSquared < bestDistanceSquared
                    || (distanceSquared == bestDistanceSquared
                    && best != null
                    && (region.priority() > best.priority()
                    || (region.priority() == best.priority()
                    && region.id().compareTo(best.id()) < 0)))) {
                bestDistanceSquared = distanceSquared;
                best = region;
            }
        }

        if (best == null || bestDistanceSquared > (long) blendWidth * blendWidth) {
            return null;
        }

        double weight;
        if (bestDistanceSquared == 0L) {
            weight = 1.0D;
        } else {
            // Guards the division below against a zero blend width.
            if (blendWidth == 0) {
                return null;
            }
            double distance = Math.sqrt(bestDistanceSquared);
            // t is 1 at the region edge and 0 at the outer edge of the blend band.
            double t = clamp(1.0D - (distance / blendWidth));
            // Smootherstep falloff across the blend band.
            weight = t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
        }

        // Math.round on a double returns a long, so the result is cast back to int.
        int finalSurface = (int) Math.round(
                naturalSurfaceY + ((best.targetSurfaceY() - naturalSurfaceY) * weight));
        int cutOrFill = finalSurface - naturalSurfaceY;
        // Only NATURAL mode clamps. Example: natural 60 and a lot target of 72 at weight 1 give a
        // cut or fill of 12, which is clamped to 5, so the final surface is 65. Other modes keep
        // the blended value unclamped.
        if (terrainMode == TerrainMode.NATURAL) {
            cutOrFill = Math.max(-maximumCutOrFill,
                    Math.min(maximumCutOrFill, cutOrFill));
            finalSurface = naturalSurfaceY + cutOrFill;
        }
        // A column inside a region takes that region's kind as its zone. A column in the blend
        // band is TRANSITION.
        Zone zone = bestDistanceSquared == 0L
                ? switch (best.kind()) {
                    case LOT -> Zone.LOT;
                    case ROAD -> Zone.ROAD;
                    case POI -> Zone.POI;
                }
                : Zone.TRANSITION;
        return new ColumnPlan(zone, best.id(), naturalSurfaceY,
                best.targetSurfaceY(), finalSurface, cutOrFill, weight);
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * For each region, scans the chunk range of its expanded bounds and keeps only chunks whose
     * nearest block lies within blendWidth. This cuts off the corners of the square. Example: a
     * region over 0..15 with blend 100 spans chunks -7..7. Chunk (-7, -7) is 97 blocks away on
     * each axis, 18818 > 10000, so it is skipped. Indices are added in ascending order.
     */
    private static Map<Long, List<Integer>> buildChunkIndex(
            List<TerrainRegion> terrainRegions, int blendWidth) {
        Map<Long, List<Integer>> index = new HashMap<>();
        for (int regionIndex = 0; regionIndex < terrainRegions.size(); regionIndex++) {
            TerrainRegion.Rect affected = terrainRegions.get(regionIndex)
                    .bounds()
                    .expanded(blendWidth);
            int minChunkX = Math.floorDiv(affected.minX(), 16);
            int maxChunkX = Math.floorDiv(affected.maxX(), 16);
            int minChunkZ = Math.floorDiv(affected.minZ(), 16);
            int maxChunkZ = Math.floorDiv(affected.maxZ(), 16);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    if (!chunkWithinBlend(
                            terrainRegions.get(regionIndex).bounds(),
                            chunkX,
                            chunkZ,
                            blendWidth)) {
                        continue;
                    }
                    index.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ),
                            ignored -> new ArrayList<>()).add(regionIndex);
                }
            }
        }
        // The lists are frozen so the shared index cannot be changed through a returned value.
        index.replaceAll((ignored, value) -> List.copyOf(value));
        return Collections.unmodifiableMap(index);
    }

    /**
     * Measures the gap on each axis between the chunk's 16 by 16 block square and the region. The
     * gap is 0 where they overlap. multiplyExact throws for chunk coordinates whose block
     * positions overflow int.
     */
    private static boolean chunkWithinBlend(
            TerrainRegion.Rect region, int chunkX, int chunkZ, int blendWidth) {
        int minX = Math.multiplyExact(chunkX, 16);
        int minZ = Math.multiplyExact(chunkZ, 16);
        int maxX = Math.addExact(minX, 15);
        int maxZ = Math.addExact(minZ, 15);
        long dx = maxX < region.minX()
                ? (long) region.minX() - maxX
                : minX > region.maxX() ? (long) minX - region.maxX() : 0L;
        long dz = maxZ < region.minZ()
                ? (long) region.minZ() - maxZ
                : minZ > region.maxZ() ? (long) minZ - region.maxZ() : 0L;
        return dx * dx + dz * dz <= (long) blendWidth * blendWidth;
    }

    public enum Zone {
        LOT,
        ROAD,
        POI,
        TRANSITION
    }

    /**
     * The mode decides which limits the constructor accepts and whether columnAt clamps the cut or
     * fill.
     */
    public enum TerrainMode {
        NATURAL,
        START_FALLBACK,
        BLUEPRINT_V3
    }

    public record EntryPoint(BlockPos position, CardinalDirection outward) {}

    /**
     * cutOrFill equals finalSurfaceY minus naturalSurfaceY. weight is 1 inside a region and falls
     * toward 0 at the edge of the blend band.
     */
    public record ColumnPlan(
            Zone zone,
            String regionId,
            int naturalSurfaceY,
            int plannedSurfaceY,
            int finalSurfaceY,
            int cutOrFill,
            double weight) {}

    /**
     * Carried along for callers. This class only replaces a null instance with the empty one.
     */
    public record Diagnostics(
            int coarseCandidates,
            int exactCandidates,
            long planningNanos,
            int maximumObservedCutOrFill,
            List<String> notes) {
        public Diagnostics {
            // A null notes list becomes empty. Any other list is copied, so it cannot be modified.
            notes = notes == null ? List.of() : List.copyOf(notes);
        }

        public static Diagnostics empty() {
            return new Diagnostics(0, 0, 0L, 0, List.of());
        }
    }
}

package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    // Unordered pair of chunk cells, stored with the smaller cell first.
    private record CellEdge(
            TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second
    ) implements Comparable<CellEdge> {
        private static CellEdge of(TerracedCityRequirementSet.ChunkCell a,
                                   TerracedCityRequirementSet.ChunkCell b) {
            // Orienting the pair canonically makes of(a, b) and of(b, a) equal and order the same
            // way.
            return a.compareTo(b) <= 0 ? new CellEdge(a, b) : new CellEdge(b, a);
        }

        @Override
        public int compareTo(CellEdge other) {
            int byFirst = first.compareTo(other.first);
            return byFirst == 0 ? second.compareTo(other.second) : byFirst;
        }
    }

    private record DiagnosticProtectionConflict(
            String protectedLinkId,
            String writerLinkId,
            RoadCorridorPlanner.Protection protection,
            RoadCorridorPlanner.Intervention intervention
    ) {
        private DiagnosticProtectionConflict {
            requireDtcId(protectedLinkId, "protected network-conflict link");
            requireDtcId(writerLinkId, "writing network-conflict link");
            require(!protectedLinkId.equals(writerLinkId),
                    "Network protection conflict repeats one link");
            Objects.requireNonNull(protection, "network protection-conflict guard");
            Objects.requireNonNull(intervention, "network protection-conflict write");
            // A conflict needs the same column and inclusive Y ranges that share at least one
            // block.
            require(protection.x() == intervention.x()
                            && protection.z() == intervention.z()
                            && protection.minY() <= intervention.maxY()
                            && intervention.minY() <= protection.maxY(),
                    "Network protection-conflict witness does not overlap");
        }

        /**
         * Links are indexed by id, and a later link with a repeated id replaces an earlier one.
         * Both named links must be present.
         */
        private String describe(List<TerraceCorridorNetwork.Link> links) {
            TreeMap<String, TerraceCorridorNetwork.Link> byId = new TreeMap<>();
            for (TerraceCorridorNetwork.Link link : links) {
                byId.put(link.id(), link);
            }
            TerraceCorridorNetwork.Link guarded = byId.get(protectedLinkId);
            TerraceCorridorNetwork.Link writer = byId.get(writerLinkId);
            require(guarded != null && writer != null,
                    "Network protection-conflict witness lost its source link");
            return "protection/write conflict " + guarded.id() + "[" + guarded.from() + "->" + guarded.to() + ","
                    + guarded.plan().variant() + "," + String.valueOf(guarded.plan().centerline().getFirst()) + "->"
                    + String.valueOf(guarded.plan().centerline().getLast()) + "] " + protection + " vs "
                    + writer.id() + "[" + writer.from() + "->" + writer.to() + "," + writer.plan().variant() + ","
                    + String.valueOf(writer.plan().centerline().getFirst()) + "->"
                    + String.valueOf(writer.plan().centerline().getLast()) + "] " + intervention;
        }
    }

    private record PadRect(int minX, int minZ, int maxXInclusive, int maxZInclusive) {
        private PadRect {
            require(minX <= maxXInclusive && minZ <= maxZInclusive,
                    "Exact pad rectangle is empty or inverted");
        }

        private boolean contains(int x, int z) {
            return x >= minX && x <= maxXInclusive && z >= minZ && z <= maxZInclusive;
        }

        // Tests the square road footprint of the given width centred on (x, z).
        private boolean intersectsRoadCenter(int x, int z, int width) {
            // The footprint extends width / 2 before the centre and the remainder after it. Width
            // 4 at x = 10 covers 8..11, and width 3 covers 9..11.
            int before = width / 2;
            int after = width - before - 1;
            // The long casts keep the offsets from overflowing near the int limits.
            return (long) x - before <= maxXInclusive && (long) x + after >= minX
                    && (long) z - before <= maxZInclusive && (long) z + after >= minZ;
        }

        private boolean intersects(CoarseSurfaceSurveyor.Bounds bounds) {
            // The bounds use exclusive maxima, so 1 is subtracted to compare them with the
            // inclusive rectangle.
            return (long) bounds.minX() <= maxXInclusive && bounds.maxXExclusive() - 1L >= minX
                    && (long) bounds.minZ() <= maxZInclusive && bounds.maxZExclusive() - 1L >= minZ;
        }
    }

    // A 16x16 chunk bitmap: each word holds four rows of sixteen bits.
    private record PadChunkOccupancy(long word0, long word1, long word2, long word3) {
        private boolean contains(int x, int z) {
            int localX = Math.floorMod(x, 16);
            int localZ = Math.floorMod(z, 16);
            // The bit index is the row within the word times 16 plus the column. floorMod keeps
            // negative coordinates in range, so x = -1, z = 5 gives localX 15, word 1, bit 16 + 15
            // = 31.
            int bit = Math.addExact(Math.multiplyExact(localZ & 3, 16), localX);
            long word = switch (localZ >>> 2) {
                case 0 -> word0;
                case 1 -> word1;
                case 2 -> word2;
                case 3 -> word3;
                default -> throw new IllegalStateException("Invalid local pad-index row");
            };
            return (word & (1L << bit)) != 0L;
        }
    }

    private record EdgeDomain(
            String ownerId,
            List<CoarseSurfaceSurveyor.Bounds> bounds,
            List<CoarseSurfaceSurveyor.Bounds> readBounds
    ) {
        /**
         * When no separate read domain is given, the write domain is also the read domain.
         */
        private EdgeDomain(String ownerId, List<CoarseSurfaceSurveyor.Bounds> bounds) {
            this(ownerId, bounds, bounds);
        }

        private EdgeDomain {
            requireDtcId(ownerId, "coarse edge-evidence owner");
            List<CoarseSurfaceSurveyor.Bounds> normalized = normalizedBounds(bounds);
            List<CoarseSurfaceSurveyor.Bounds> normalizedReads = normalizedBounds(readBounds);
            require(!normalized.isEmpty(), "Coarse edge-evidence domain is empty");
            for (CoarseSurfaceSurveyor.Bounds written : normalized) {
                // Each write rectangle must be covered by the union of the read rectangles, not
                // necessarily by any single one.
                require(boundsCoveredBy(written, normalizedReads),
                        "Coarse edge-evidence write domain escapes its captured read union");
            }
            bounds = normalized;
            readBounds = normalizedReads;
        }

        /**
         * This is the summed area of the normalized write rectangles. The products and the sum
         * fail on overflow instead of wrapping.
         */
        private long area() {
            long total = 0L;
            for (CoarseSurfaceSurveyor.Bounds bounds : bounds) {
                total = Math.addExact(total, Math.multiplyExact(
                        (long) bounds.maxXExclusive() - bounds.minX(),
                        (long) bounds.maxZExclusive() - bounds.minZ()));
            }
            return total;
        }
    }

    private record IndexedPad(
            String padId,
            PadRect rect
    ) {
        private IndexedPad {
            requireDtcId(padId, "local pad occupancy index");
            Objects.requireNonNull(rect, "local pad occupancy rectangle");
        }
    }

    /**
     * Chunk-keyed bitmap of all pad cells with a SHA-256 root. Built once and never modified
     * afterwards.
     */
    private static final class PadOccupancyIndex {
        private final Map<TerracedCityRequirementSet.ChunkCell, PadChunkOccupancy> occupancyByChunk;
        private final Set<String> padIds;
        private final long entryCount;
        private final String rootSha256;

        private PadOccupancyIndex(
                Map<TerracedCityRequirementSet.ChunkCell, PadChunkOccupancy> occupancyByChunk,
                Set<String> padIds,
                long entryCount,
                String root
        ) {
            this.occupancyByChunk = occupancyByChunk;
            this.padIds = padIds;
            this.entryCount = entryCount;
            rootSha256 = requireRoot(root, "local pad occupancy index");
        }

        private static PadOccupancyIndex build(
                List<Target> targets,
                String padResolutionRoot,
                MutableWork work
        ) {
            List<IndexedPad> source = new ArrayList<>(targets.size());
            for (Target target : targets) {
                source.add(new IndexedPad(target.pad().id(), target.rect()));
            }
            return buildCanonical(source, padResolutionRoot, work);
        }

        private static PadOccupancyIndex buildCanonical(
                List<IndexedPad> pads,
                String padResolutionRoot,
                MutableWork work
        ) {
            Objects.requireNonNull(pads, "local pad occupancy source");
            Objects.requireNonNull(work, "local pad occupancy work");
            // An empty pad list is rejected, as is one with more than 1024 pads.
            require(pads.size() >= 1 && pads.size() <= 1024,
                    "Local pad occupancy source exceeds its hard target bound");
            String resolutionRoot = requireRoot(padResolutionRoot,
                    "local pad occupancy pad-resolution");
            // Sorting by pad id makes the chunk maps and the digest independent of input order,
            // and duplicate ids are rejected rather than overwritten.
            TreeMap<String, IndexedPad> ordered = new TreeMap<>();
            for (IndexedPad pad : pads) {
                work.addAccess("Local pad-index source budget exceeded");
                require(ordered.put(pad.padId(), pad) == null,
                        "Local pad occupancy index repeats a pad");
            }
            TreeMap<TerracedCityRequirementSet.ChunkCell, long[]> chunks = new TreeMap<>();
            long entries = 0L;
            for (IndexedPad pad : ordered.values()) {
                PadRect rect = pad.rect();
                int minChunkX = Math.floorDiv(rect.minX(), 16);
                int maxChunkX = Math.floorDiv(rect.maxXInclusive(), 16);
                int minChunkZ = Math.floorDiv(rect.minZ(), 16);
                int maxChunkZ = Math.floorDiv(rect.maxZInclusive(), 16);
                // This is the number of chunks the pad rectangle touches. A pad spanning blocks
                // 0..16 on X and 0..15 on Z touches 2 x 1 = 2 chunks.
                long pairCount = Math.multiplyExact(
                        (long) maxChunkX - minChunkX + 1L,
                        (long) maxChunkZ - minChunkZ + 1L);
                // The check is written as a subtraction so it cannot overflow. Because entries
                // never exceeds 262144, the right-hand side is never negative.
                require(pairCount <= 262144L - entries,
                        "Local pad occupancy index exceeds its hard entry bound");
                entries += pairCount;
                // The casts back to int below keep the value, because floorDiv of an int by 16
                // always fits in an int.
                for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        work.addAccess("Local pad-index construction budget exceeded");
                        TerracedCityRequirementSet.ChunkCell chunk =
                                new TerracedCityRequirementSet.ChunkCell((int) chunkX, (int) chunkZ);
                        markPadChunk(rect, chunk, chunks.computeIfAbsent(chunk, ignored -> new long[4]));
                    }
                }
            }
            TreeMap<TerracedCityRequirementSet.ChunkCell, PadChunkOccupancy> occupied = new TreeMap<>();
            chunks.forEach((chunk, words) -> occupied.put(chunk, new PadChunkOccupancy(
                    words[0], words[1], words[2], words[3])));
            // The root covers the schema, the bounds, every pad rectangle and every occupancy
            // word, in this fixed order. Renaming or reordering any field changes the root for
            // identical input.
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:local-pad-occupancy-index:v1-chunk-bitmap");
            field(digest, "pad_resolution_root", resolutionRoot);
            field(digest, "chunk_size", 16);
            field(digest, "maximum_entries", 262144L);
            field(digest, "pad_count", ordered.size());
            for (IndexedPad pad : ordered.values()) {
                field(digest, "pad_id", pad.padId());
                field(digest, "pad_min_x", pad.rect().minX());
                field(digest, "pad_min_z", pad.rect().minZ());
                field(digest, "pad_max_x_inclusive", pad.rect().maxXInclusive());
                field(digest, "pad_max_z_inclusive", pad.rect().maxZInclusive());
            }
            field(digest, "pad_chunk_entry_count", entries);
            field(digest, "occupied_chunk_count", occupied.size());
            occupied.forEach((chunk, occupancy) -> {
                field(digest, "occupied_chunk_x", chunk.x());
                field(digest, "occupied_chunk_z", chunk.z());
                // The words are hashed as unsigned hex, so a word with bit 63 set is written
                // without a minus sign.
                field(digest, "occupancy_word_0", Long.toUnsignedString(occupancy.word0(), 16));
                field(digest, "occupancy_word_1", Long.toUnsignedString(occupancy.word1(), 16));
                field(digest, "occupancy_word_2", Long.toUnsignedString(occupancy.word2(), 16));
                field(digest, "occupancy_word_3", Long.toUnsignedString(occupancy.word3(), 16));
            });
            // The index is hashed in sorted order, but lookups use an unmodifiable hash copy.
            return new PadOccupancyIndex(
                    Collections.unmodifiableMap(new HashMap<>(occupied)),
                    Collections.unmodifiableSet(new TreeSet<>(ordered.keySet())),
                    entries,
                    HexFormat.of().formatHex(digest.digest()));
        }

        private static void markPadChunk(
                PadRect rect,
                TerracedCityRequirementSet.ChunkCell chunk,
                long[] words
        ) {
            // The chunk origin is computed in long so clipping near the int limits cannot
            // overflow. Every chunk visited here overlaps the rectangle, so clipping yields a
            // non-empty local range.
            long baseX = Math.multiplyExact((long) chunk.x(), 16);
            long baseZ = Math.multiplyExact((long) chunk.z(), 16);
            int minLocalX = (int) (Math.max(rect.minX(), baseX) - baseX);
            int maxLocalX = (int) (Math.min(rect.maxXInclusive(),
                    baseX + 16L - 1L) - baseX);
            int minLocalZ = (int) (Math.max(rect.minZ(), baseZ) - baseZ);
            int maxLocalZ = (int) (Math.min(rect.maxZInclusive(),
                    baseZ + 16L - 1L) - baseZ);
            require(minLocalX >= 0 && maxLocalX < 16
                            && minLocalX <= maxLocalX
                            && minLocalZ >= 0 && maxLocalZ < 16
                            && minLocalZ <= maxLocalZ,
                    "Local pad occupancy chunk clipping failed");
            // Builds a run of ones from minLocalX to maxLocalX within one 16-bit row. For columns
            // 3..5 this is ((1 << 3) - 1) << 3 = 0b111000. A full row of 16 bits still fits
            // because the shift is done on a long.
            long mask = ((1L << (maxLocalX - minLocalX + 1)) - 1L) << minLocalX;
            for (int row = minLocalZ; row <= maxLocalZ; row++) {
                // Rows 0-3 go to word 0, rows 4-7 to word 1, and so on. Row 5 lands in word 1,
                // shifted by 16.
                words[row >>> 2] |= mask << ((row & 3) * 16);
            }
        }

        /**
         * Every lookup costs one unit of work, including misses. A chunk with no entry holds no
         * pad cells.
         */
        private boolean outsideEveryPad(int x, int z, MutableWork work) {
            work.addAccess("Local pad spatial-index lookup budget exceeded");
            PadChunkOccupancy occupancy = occupancyByChunk.get(new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(x, 16),
                    Math.floorDiv(z, 16)));
            return occupancy == null || !occupancy.contains(x, z);
        }

        private boolean containsPadId(String padId) {
            return padIds.contains(padId);
        }

        private long entryCount() {
            return entryCount;
        }

        private String rootSha256() {
            return rootSha256;
        }
    }

    /**
     * A pad together with its inclusive footprint, bound road-access anchor and access node.
     */
    private record Target(
            ExactTerracePadResolver.ResolvedPad pad,
            PadRect rect,
            TerracedCoarseLayoutSolver.RoadAccessAnchor roadAccessAnchor,
            boolean primaryTrader,
            boolean insideCity,
            int distanceFromCityBorderBlocks,
            AccessNode accessNode
    ) {
        private static Target building(
                ExactTerracePadResolver.ResolvedBuildingPad pad,
                TerracedCoarseLayoutSolver.BuildingPad coarsePad,
                TerracedCoarseLayoutSolver.CorridorHint hint,
                TerraceTerrainSnapshot snapshot
        ) {
            PadRect rect = rect(pad);
            // The coarse frontage must match the hint's anchor, and the hint's anchor is the one
            // used.
            TerracedCoarseLayoutSolver.RoadAccessAnchor anchor = bind(coarsePad.bounds(), coarsePad.surfaceY(),
                    coarsePad.primaryRoadFrontageX(), coarsePad.primaryRoadFrontageZ(),
                    coarsePad.primaryRoadFrontageSide(), hint);
            AccessNode node = new AccessNode(accessId(pad.id()), pad.id(), pad.ownerId(), pad.kind(),
                    anchor.facing(), exactRoadAccessPoint(anchor, snapshot), anchor,
                    pad.primaryTrader(), pad.insideCity(), pad.distanceFromCityBorderBlocks());
            return new Target(pad, rect, anchor, pad.primaryTrader(), pad.insideCity(),
                    pad.distanceFromCityBorderBlocks(), node);
        }

        private static Target publicSpace(
                ExactTerracePadResolver.ResolvedPublicSpacePad pad,
                TerracedCoarseLayoutSolver.PublicSpacePad coarsePad,
                TerracedCoarseLayoutSolver.CorridorHint hint,
                TerraceTerrainSnapshot snapshot
        ) {
            PadRect rect = rect(pad);
            TerracedCoarseLayoutSolver.RoadAccessAnchor anchor =
                    requirePublicSpaceRoadAccessBinding(coarsePad, pad, hint);
            AccessNode node = new AccessNode(accessId(pad.id()), pad.id(), pad.ownerId(), pad.kind(),
                    anchor.facing(), exactRoadAccessPoint(anchor, snapshot), anchor, false, true, 0);
            return new Target(pad, rect, anchor, false, true, 0, node);
        }

        private static TerracedCoarseLayoutSolver.RoadAccessAnchor bind(
                TerracedCoarseLayoutSolver.BlockRect bounds,
                int surfaceY,
                int frontageX,
                int frontageZ,
                CityBuildingMetadataAdapter.Direction frontageSide,
                TerracedCoarseLayoutSolver.CorridorHint hint
        ) {
            Objects.requireNonNull(hint, "target corridor hint");
            requireOuterRoadAccessBinding(bounds, surfaceY, frontageX, frontageZ, frontageSide,
                    hint.travelSurfaceWidthBlocks(), hint.roadAccessAnchor(), hint.start());
            return hint.roadAccessAnchor();
        }

        private static RoadCorridorPlanner.Point exactRoadAccessPoint(
                TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
                TerraceTerrainSnapshot snapshot
        ) {
            Objects.requireNonNull(snapshot, "exact road-access terrain snapshot");
            RoadCorridorPlanner.Column column = snapshot.column(anchor.blockX(), anchor.blockZ());
            // The anchor column must be known and writable at its ground level before it can serve
            // as the exact access point.
            require(column.feature() != RoadCorridorPlanner.Feature.UNKNOWN
                            && snapshot.mayWriteCell(anchor.blockX(), column.groundY(), anchor.blockZ()),
                    "Exact outer road-access terrain is unknown or not writable");
            return new RoadCorridorPlanner.Point(anchor.blockX(), column.groundY(), anchor.blockZ());
        }

        private int accessX() {
            return roadAccessAnchor.blockX();
        }

        private int accessZ() {
            return roadAccessAnchor.blockZ();
        }

        private CityBuildingMetadataAdapter.Direction facing() {
            return roadAccessAnchor.facing();
        }

        /**
         * Only public-space pads get a preferred connection level, one block below their surface.
         * Building pads return null.
         */
        private Integer preferredPublicConnectionSurfaceY() {
            return pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad
                    ? Integer.valueOf(Math.subtractExact(pad.surfaceY(), 1)) : null;
        }

        private CatalogPlacementTransform.WorldPosition publicConnectorStart() {
            return pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicSpacePad
                    ? new CatalogPlacementTransform.WorldPosition(publicSpacePad.accessX(),
                    Math.subtractExact(publicSpacePad.surfaceY(), 1), publicSpacePad.accessZ())
                    : null;
        }

        /**
         * Public spaces use their connector start. Otherwise a side-capacity hint is used when the
         * access node qualifies for the primary-trader grade hint, and null is returned in every
         * other case.
         */
        private CatalogPlacementTransform.WorldPosition sidewalkConnectorStart() {
            CatalogPlacementTransform.WorldPosition start = publicConnectorStart();
            return start != null ? start
                    : usesPrimaryTraderGradeHint(accessNode)
                    ? buildingPadSideCapacityHint(roadAccessAnchor) : null;
        }

        /**
         * The width and depth are turned into inclusive maxima, so width 5 at x = 10 spans 10..14.
         * A width or depth below 1 is rejected by PadRect.
         */
        private static PadRect rect(ExactTerracePadResolver.ResolvedPad pad) {
            return new PadRect(pad.origin().x(), pad.origin().z(),
                    Math.addExact(pad.origin().x(), pad.width() - 1),
                    Math.addExact(pad.origin().z(), pad.depth() - 1));
        }
    }

    private record HintClosure(
            Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
            List<TerracedCityRequirementSet.ChunkCell> cells,
            NavigableMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeDomain> exactDomainByEdge,
            long pathReferences
    ) {
    }

}

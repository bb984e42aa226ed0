package com.ixnovik.cities.city.terrain.v2;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

public final class ExactTerracedFunctionalGeometryClosure {

    public enum ProtectedVolumeKind {
        AUTHORED_SOURCE_BOUNDS,
        NATIVE_PADDING_WRITE,
        NATIVE_PAYLOAD,
        BASEMENT,
        FOREIGN_STRUCTURE,
        BRIDGE_FLOW,
        TUNNEL_MASS,
        CORRIDOR_SUPPORT
    }

    /**
     * Bounds are checked in long so that Math.abs cannot overflow on Integer.MIN_VALUE. The limit
     * is inclusive on both axes.
     */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            require(
                    Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        /**
         * Orders by x, then z, which gives TreeMap keys a stable order.
         */
        @Override
        public int compareTo(CellColumn column) {
            final int compare = Integer.compare(x, column.x);
            return compare == 0 ? Integer.compare(z, column.z) : compare;
        }
    }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final List<ProtectedVolume> protectedVolumes = new ArrayList<>();
        private final List<ProtectedVolume> nativeReservations = new ArrayList<>();
        private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims =
                new TreeMap<>();
        private final NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk =
                new TreeMap<>();
        private final NavigableMap<String, String> nativePadIdByReservationId = new TreeMap<>();
        private final NavigableMap<CellColumn, Integer> lowestNativeYByColumn =
                new TreeMap<>();
        private final NavigableMap<String, List<ProtectedVolume>> nativeReservationsByOwner =
                new TreeMap<>();
        private long nativeIndexColumnOperations;
        private long nativeProtectedCellCount;

        /**
         * Runs in two passes. The first pass indexes the authored-source and basement boxes of
         * every pad. Only then are padding writes checked against that index, so a write is tested
         * against boxes of pads that come later in transformsByPad order too.
         */
        private void prepareNativeReservations() {
            for (final Map.Entry<String, CatalogPlacementTransform.Receipt> entry
                    : bound.transformsByPad().entrySet()) {
                final ExactTerracePadResolver.ResolvedBuildingPad pad =
                        bound.padsById().get(entry.getKey());
                final CatalogPlacementTransform.Receipt transform = entry.getValue();
                final CatalogPlacementTransform.CoordinateFrame frame = transform.frame();
                // The transform must describe exactly this pad, down to its origin, rotated size
                // and first free Y, before its bounds are trusted.
                require(
                        frame.padOrigin().equals(pad.origin())
                                && frame.rotatedWidth() == pad.width()
                                && frame.rotatedDepth() == pad.depth()
                                && frame.padFirstFreeY() == pad.surfaceY(),
                        "Native transform frame differs from its exact S5 pad");
                final CatalogPlacementTransform.WorldBounds sourceBounds =
                        transform.authoredSourceConservativeBounds();
                final CellPosition sourceMinimum =
                        cell(sourceBounds.minimum());
                final CellPosition sourceMaximum =
                        cell(sourceBounds.maximum());
                final ProtectedVolume sourceVolume = protectedVolume(
                        "b7_cities:protected/authored_source/"
                                + pathToken(pad.id()),
                        ProtectedVolumeKind.AUTHORED_SOURCE_BOUNDS,
                        sourceMinimum, sourceMaximum, List.of(pad.ownerId()),
                        List.of(transform.rootSha256()));
                validateNativeVolumeAuthority(sourceVolume, pad);
                retainNativeReservation(sourceVolume);
                indexNativeBox(sourceVolume, pad.id());
                // A basement box is made only when the scan reports bounds. Otherwise the pad has
                // only its source box.
                transform.basementScan().conservativeBounds().ifPresent(bounds -> {
                    final ProtectedVolume basementVolume = protectedVolume(
                            "b7_cities:protected/basement/"
                                    + pathToken(pad.id()),
                            ProtectedVolumeKind.BASEMENT, cell(bounds.minimum()),
                            cell(bounds.maximum()), List.of(pad.ownerId()),
                            List.of(transform.rootSha256()));
                    validateNativeVolumeAuthority(basementVolume, pad);
                    retainNativeReservation(basementVolume);
                    indexNativeBox(basementVolume, pad.id());
                });
            }

            for (final Map.Entry<String, CatalogPlacementTransform.Receipt> entry
                    : bound.transformsByPad().entrySet()) {
                final ExactTerracePadResolver.ResolvedBuildingPad pad =
                        bound.padsById().get(entry.getKey());
                final CatalogPlacementTransform.Receipt transform = entry.getValue();
                final ExactAuthoredPublicAccessClosure.Receipt access = Objects.requireNonNull(
                        bound.accessByPad().get(pad.id()),
                        "Building pad lacks its exact S7 native-padding projection");
                final ExactAuthoredPublicAccessClosure.ProjectedNativePaddingClosure projection =
                        access.nativePadding();
                require(
                        projection.rootSha256().equals(bound.nativePaddingRoots().get(pad.id()))
                                && projection.rootSha256()
                                .equals(projection.canonicalRootSha256()),
                        "S7 native-padding projection breaks the bound root closure");
                // Padding IDs come from the position of each write in projection.writes(). For
                // example, the third write of a pad ends in "/2", so reordering the writes renames
                // them.
                int projectedWriteOrdinal = 0;
                for (final ExactAuthoredPublicAccessClosure.ProjectedNativePaddingWrite claim
                        : projection.writes()) {
                    final CellPosition position = cell(claim.worldPosition());
                    // Uses the same half-open footprint rule as validateNativeVolumeAuthority,
                    // applied to a single cell.
                    require(
                            position.x() >= pad.origin().x()
                                    && position.x()
                                    < Math.addExact(pad.origin().x(), pad.width())
                                    && position.z() >= pad.origin().z()
                                    && position.z()
                                    < Math.addExact(pad.origin().z(), pad.depth()),
                            "S7 native-padding write escapes its owning S5 pad footprint");
                    require(
                            bound.authorizedColumns().contains(
                                    new ExactTerrainPatch.ColumnPosition(
                                            position.x(), position.z()))
                                    && !bound.structures().blockedWriteColumns().contains(
                                    new ExactTerrainPatch.ColumnPosition(
                                            position.x(), position.z())),
                            "S7 native-padding write lacks global column authority");
                    require(
                            bound.snapshot().mayWriteCell(
                                    position.x(), position.y(), position.z()),
                            "S7 native-padding write escapes exact write authority");
                    final ProtectedVolume owningReservation = nativeBoxAt(position);
                    // The message argument is built even when the check passes, so the ternary
                    // keeps it from dereferencing null.
                    require(
                            owningReservation == null,
                            "S7 native-padding write intersects reserved native AABB "
                                    + (owningReservation == null
                                    ? ""
                                    : owningReservation.id()));
                    final List<String> padEvidence = List.of(
                            transform.rootSha256(), access.rootSha256(),
                            projection.rootSha256());
                    final ProtectedVolume paddingVolume = protectedVolume(
                            "b7_cities:protected/native_padding/"
                                    + pathToken(pad.id()) + "/"
                                    + projectedWriteOrdinal++,
                            ProtectedVolumeKind.NATIVE_PADDING_WRITE, position,
                            position, List.of(pad.ownerId()), padEvidence);
                    // A cell already claimed by any pad, including this one, is rejected.
                    final NativePaddingClaim previous = nativePaddingClaims.put(
                            position, new NativePaddingClaim(
                                    pad.id(),
                                    claim.sourcePosition(),
                                    claim.sourceBlockState(),
                                    paddingVolume,
                                    padEvidence));
                    require(previous == null,
                            "Two exact native padding writes project to one world cell");
                    // The count is tested after the put, so at most 262,144 claims are kept.
                    require(nativePaddingClaims.size() <= 262144,
                            "Aggregate exact native-padding claims exceed their hard budget");
                    // Padding cells lower the per-column minimum Y just as indexed boxes do.
                    lowestNativeYByColumn.merge(
                            new CellColumn(position.x(), position.z()),
                            position.y(), Math::min);
                    retainNativeReservation(paddingVolume);
                }
            }

            // The lists were filled in map-iteration order and are canonicalized only once every
            // insert is done.
            nativeBoxesByChunk.replaceAll((key, volumes) -> canonicalComparable(
                    volumes, "native reservation chunk index", true));
            nativeReservationsByOwner.replaceAll((ownerId, volumes) ->
                    canonicalComparable(
                    volumes, "native reservation owner index", true));
            // These limits are checked again here because padding writes add columns and cells
            // without passing through indexNativeBox.
            require(lowestNativeYByColumn.size() <= 131072,
                    "Native reservation column index exceeds the exact snapshot budget");
            require(nativeProtectedCellCount <= 4000000L,
                    "Native protected-cell closure exceeds its hard budget");
            // Both lists are sorted only after all retains, so the result does not depend on the
            // order in which pads were visited.
            nativeReservations.sort(Comparator.naturalOrder());
            protectedVolumes.sort(Comparator.naturalOrder());
        }

        /**
         * The cell total uses addExact, so overflow throws instead of wrapping. The size test runs
         * before the add, which caps the list at 4,000,000 entries. Each owner ID gets its own
         * reference to the same volume.
         */
        private void retainNativeReservation(ProtectedVolume reservation) {
            nativeProtectedCellCount =
                    Math.addExact(nativeProtectedCellCount, reservation.cellCount());
            require(
                    nativeProtectedCellCount <= 4000000L,
                    "Native protected-cell closure exceeds its hard budget");
            require(
                    nativeReservations.size() < 4000000L,
                    "Native reservation object closure exceeds its hard budget");
            nativeReservations.add(reservation);
            protectedVolumes.add(reservation);
            for (final String ownerId : reservation.ownerIds()) {
                nativeReservationsByOwner
                        .computeIfAbsent(ownerId, ignored -> new ArrayList<>())
                        .add(reservation);
            }
        }

        /**
         * The cell budget is tested before the per-cell loops. This bounds their work and leaves
         * the counters untouched, since retainNativeReservation adds the count afterwards.
         */
        private void validateNativeVolumeAuthority(
                ProtectedVolume reservation,
                ExactTerracePadResolver.ResolvedBuildingPad pad) {
            require(
                    reservation.cellCount() <= 4000000L
                            && Math.addExact(
                            nativeProtectedCellCount,
                            reservation.cellCount()) <= 4000000L,
                    "Native reservation exceeds its hard cell-work budget");
            final int maximumPadX =
                    Math.addExact(pad.origin().x(), pad.width());
            final int maximumPadZ =
                    Math.addExact(pad.origin().z(), pad.depth());
            // The footprint is half-open. With origin x=32 and width 8, allowed x runs from 32 to
            // 39.
            require(
                    reservation.minimum().x() >= pad.origin().x()
                            && reservation.maximum().x() < maximumPadX
                            && reservation.minimum().z() >= pad.origin().z()
                            && reservation.maximum().z() < maximumPadZ,
                    "Native reservation escapes its owning S5 pad footprint");
            for (int x = reservation.minimum().x(); x <= reservation.maximum().x(); x++) {
                for (int z = reservation.minimum().z(); z <= reservation.maximum().z(); z++) {
                    final ExactTerrainPatch.ColumnPosition column =
                            new ExactTerrainPatch.ColumnPosition(x, z);
                    require(bound.authorizedColumns().contains(column)
                                    && !bound.structures().blockedWriteColumns().contains(column),
                            "Native reservation lacks global column authority");
                    // Every Y in the box must be writable, not only its end cells.
                    for (int y = reservation.minimum().y(); y <= reservation.maximum().y(); y++) {
                        require(bound.snapshot().mayWriteCell(x, y, z),
                                "Native reservation escapes exact write authority");
                    }
                }
            }
        }

        /**
         * A box is added to every chunk it spans. Two intersecting boxes therefore share at least
         * one chunk list, so checking each list is enough to find every overlap. Boxes of the same
         * pad may overlap, for example its source bounds and basement. Boxes of different pads
         * must not.
         */
        private void indexNativeBox(
                ProtectedVolume box,
                String owningPadId) {
            require(
                    box.kind() != ProtectedVolumeKind.NATIVE_PADDING_WRITE,
                    "Sparse native padding must use the exact position index");
            require(nativePadIdByReservationId.put(box.id(), owningPadId) == null,
                    "Native reservation ID is repeated");
            // floorDiv keeps negative cells in the right chunk. For example, x=-1 maps to chunk
            // -1, x=15 to chunk 0, and x=16 to chunk 1.
            final int minimumChunkX = Math.floorDiv(box.minimum().x(), 16);
            final int maximumChunkX = Math.floorDiv(box.maximum().x(), 16);
            final int minimumChunkZ = Math.floorDiv(box.minimum().z(), 16);
            final int maximumChunkZ = Math.floorDiv(box.maximum().z(), 16);
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                    final List<ProtectedVolume> volumes = nativeBoxesByChunk.computeIfAbsent(
                            new ChunkKey(chunkX, chunkZ), ignored -> new ArrayList<>());
                    for (final ProtectedVolume existing : volumes) {
                        require(
                                nativePadIdByReservationId
                                        .get(existing.id())
                                        .equals(owningPadId)
                                        || !volumesIntersect(box, existing),
                                "Native AABBs of different pads overlap: "
                                        + box.id() + " / " + existing.id());
                    }
                    volumes.add(box);
                }
            }
            // Every (x, z) column of every box counts toward the 4,000,000 column-operation
            // budget, even when columns repeat. Only the smallest minimum Y per column is kept.
            for (int x = box.minimum().x(); x <= box.maximum().x(); x++) {
                for (int z = box.minimum().z(); z <= box.maximum().z(); z++) {
                    nativeIndexColumnOperations = Math.addExact(
                            nativeIndexColumnOperations, 1L);
                    require(
                            nativeIndexColumnOperations <= 4000000L,
                            "Native reservation column-index work exceeds its hard budget");
                    lowestNativeYByColumn.merge(new CellColumn(x, z), box.minimum().y(), Math::min);
                }
            }
            require(nativeBoxesByChunk.size() <= 512,
                    "Native reservation chunk index exceeds the exact snapshot budget");
            require(lowestNativeYByColumn.size() <= 131072,
                    "Native reservation column index exceeds the exact snapshot budget");
        }

        /**
         * Returns the first indexed box holding the cell, or null when none does. Padding writes
         * are never in this index, so clashes between two writes are caught by nativePaddingClaims
         * instead. The lookup works only if CellPosition.chunkX/chunkZ uses the same 16-wide floor
         * division as indexNativeBox.
         */
        private ProtectedVolume nativeBoxAt(CellPosition position) {
            for (final ProtectedVolume candidate : nativeBoxesByChunk.getOrDefault(
                    new ChunkKey(position.chunkX(), position.chunkZ()), List.of())) {
                if (candidate.contains(position)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Bounds are inclusive, so boxes sharing one coordinate intersect. Boxes whose maximum and
         * minimum differ by one on an axis do not.
         */
        private static boolean volumesIntersect(ProtectedVolume left, ProtectedVolume right) {
            return left.minimum().x() <= right.maximum().x()
                    && left.maximum().x() >= right.minimum().x()
                    && left.minimum().y() <= right.maximum().y()
                    && left.maximum().y() >= right.minimum().y()
                    && left.minimum().z() <= right.maximum().z()
                    && left.maximum().z() >= right.minimum().z();
        }
    }

    /**
     * Chunk coordinates are ordered by x, then z, so the chunk index iterates in a fixed order.
     */
    private record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        @Override
        public int compareTo(ChunkKey other) {
            final int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }
}

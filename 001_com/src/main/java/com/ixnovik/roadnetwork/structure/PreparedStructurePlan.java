/*
 * Holds an immutable plan for one route revision's structure: the full list of expected parts plus
 * the same parts grouped into per-chunk slices. fromParts builds the slices and then goes through
 * the checking constructor, so a plan made either way has a checked route id, a positive revision,
 * a non-null kind and copied lists.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public record PreparedStructurePlan(
        int schemaVersion,
        String routeId,
        long routeRevision,
        StructureKind kind,
        List<StructurePart> expectedParts,
        List<PreparedChunkSlice> chunkSlices) {
    public static final int SCHEMA_VERSION = 1;

    public PreparedStructurePlan(
            int schemaVersion,
            String routeId,
            long routeRevision,
            StructureKind kind,
            List<StructurePart> expectedParts,
            List<PreparedChunkSlice> chunkSlices) {
        // The checked value, not the raw argument, is what the record stores.
        final String validRouteId = StructurePart.requireIdentifier(routeId, "routeId");
        // Revision 0 and negative revisions are rejected, so 1 is the smallest accepted value.
        if (routeRevision < 1L) throw new IllegalArgumentException("routeRevision must be positive");
        Objects.requireNonNull(kind, "kind");
        // List.copyOf detaches the record from the caller's lists and throws on a null list or a
        // null element.
        final List<StructurePart> parts = List.copyOf(expectedParts);
        final List<PreparedChunkSlice> slices = List.copyOf(chunkSlices);
        this.schemaVersion = schemaVersion;
        this.routeId = validRouteId;
        this.routeRevision = routeRevision;
        this.kind = kind;
        this.expectedParts = parts;
        this.chunkSlices = slices;
    }

    public static PreparedStructurePlan fromParts(
            String routeId,
            long routeRevision,
            StructureKind kind,
            List<StructurePart> parts) {
        // The TreeMap orders slices by ChunkKey while parts within a chunk keep input order: parts
        // A(c2), B(c1), C(c2) with c1 before c2 give slices c1:[B], c2:[A, C], while expectedParts
        // stays [A, B, C].
        final Map<ChunkKey, List<StructurePart>> byChunk = new TreeMap<>();
        for (StructurePart part : parts) {
            byChunk.computeIfAbsent(part.expectedChunk(), ignored -> new ArrayList<>()).add(part);
        }
        final List<PreparedChunkSlice> slices = byChunk.entrySet().stream()
                .map(entry -> new PreparedChunkSlice(entry.getKey(), entry.getValue()))
                .toList();
        return new PreparedStructurePlan(SCHEMA_VERSION, routeId, routeRevision, kind, parts, slices);
    }
}

/*
 * Describes one source chunk's slice of a structure manifest. fromManifest reads the manifest's
 * root, route, revision, kind and dimension, plus that chunk's slice root and part count, and the
 * canonical constructor validates them. rootSha256 hashes all eight fields. Refs sort by manifest
 * root, dimension, source chunk and slice root.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * Provenance for the source parts owned by one chunk slice of a structure manifest.
 *
 * <p>Identifies the manifest, route identity, revision, structure kind, dimension
 * and source chunk, together with the slice root and its part count.</p>
 */
public record SourceManifestSliceRef(
        String manifestRootSha256,
        String routeId,
        long routeRevision,
        StructureKind structureKind,
        String dimension,
        ChunkKey sourceChunk,
        String sliceRootSha256,
        int sourcePartCount
) implements Comparable<SourceManifestSliceRef> {
    /**
     * Compares only four of the eight fields, so compareTo returns 0 for refs that differ just in
     * route, revision, kind or part count. The sourceChunk step relies on ChunkKey's natural
     * order.
     */
    public static final Comparator<SourceManifestSliceRef> CANONICAL_ORDER =
            Comparator.comparing(SourceManifestSliceRef::manifestRootSha256)
                    .thenComparing(SourceManifestSliceRef::dimension)
                    .thenComparing(SourceManifestSliceRef::sourceChunk)
                    .thenComparing(SourceManifestSliceRef::sliceRootSha256);

    public SourceManifestSliceRef {
        if (!CanonicalSha256.isSha256(manifestRootSha256)
                || !CanonicalSha256.isSha256(sliceRootSha256)) {
            throw new IllegalArgumentException("invalid source manifest slice root");
        }
        // routeId must be 1 to 160 characters drawn from lowercase letters, digits and _ . : / -,
        // so road/main-1 passes and Road fails.
        routeId = requireIdentifier(routeId, "routeId");
        // Revisions start at 1; a value of 0 or below is rejected.
        if (routeRevision < 1L) {
            throw new IllegalArgumentException("invalid source manifest revision");
        }
        Objects.requireNonNull(structureKind, "structureKind");
        dimension = requireDimension(dimension);
        Objects.requireNonNull(sourceChunk, "sourceChunk");
        // A slice must hold between 1 and 4096 parts, so an empty slice is rejected.
        if (sourcePartCount < 1
                || sourcePartCount > 4096) {
            throw new IllegalArgumentException("invalid source manifest part count");
        }
    }

    static SourceManifestSliceRef fromManifest(StructureManifest manifest, ChunkKey sourceChunk) {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(sourceChunk, "sourceChunk");
        // A chunk that has a slice root but no parts yields a count of 0, which the constructor
        // rejects. A chunk with no slice root makes orElseThrow throw first.
        int parts = manifest.partsForChunk(sourceChunk).size();
        String root = manifest.chunkSha256(sourceChunk)
                .orElseThrow(() -> new IllegalArgumentException("missing source manifest slice"));
        return new SourceManifestSliceRef(manifest.rootSha256(), manifest.routeId(),
                manifest.routeRevision(), manifest.kind(), manifest.dimension(),
                sourceChunk, root, parts);
    }

    /**
     * Hashes every field, including those the canonical order ignores; the revision goes in as a
     * long and the kind by its enum name.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-source-manifest-slice-ref:v1")
                .put(manifestRootSha256)
                .put(routeId)
                .put(routeRevision)
                .put(structureKind.name())
                .put(dimension)
                .put(sourceChunk.x())
                .put(sourceChunk.z())
                .put(sliceRootSha256)
                .put(sourcePartCount)
                .finish();
    }

    @Override
    public int compareTo(SourceManifestSliceRef other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static String requireIdentifier(String value, String field) {
        if (value == null || !value.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("invalid source " + field);
        }
        return value;
    }

    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid source dimension");
        }
        return value;
    }
}

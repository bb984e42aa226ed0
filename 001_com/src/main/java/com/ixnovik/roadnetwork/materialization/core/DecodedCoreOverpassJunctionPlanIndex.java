/*
 * Wraps a CoreOverpassJunctionPlanIndexData and an artifact digest and mirrors it through
 * read-only getters. The base, junction, topology, physical, clearance, source and limits roots
 * are read from the embedded receipt. The chunk-index root, plan root, cell counts and chunk
 * entries come from the data itself. matches compares the root, plan root and chunk-index root
 * with a CoreOverpassJunctionPlanIndex. The closing flags are constants: one true and six false.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Decoded mirror of the overpass junction plan index. */
public final class DecodedCoreOverpassJunctionPlanIndex {
    private final CoreOverpassJunctionPlanIndexData data;
    private final String artifactSha256;

    /**
     * Package-private, with a non-null data object required. The artifact digest must pass
     * isSha256, so artifactSha256() can only return such a value.
     */
    DecodedCoreOverpassJunctionPlanIndex(
            CoreOverpassJunctionPlanIndexData data, String artifactSha256) {
        this.data = Objects.requireNonNull(data, "data");
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_OVERPASS_INDEX_ARTIFACT_ROOT");
        }
        this.artifactSha256 = artifactSha256;
    }

    /**
     * Unlike the public getters, this hands out the whole data object, and only inside the
     * package.
     */
    CoreOverpassJunctionPlanIndexData data() { return data; }

    /**
     * This mirror's own format version is a constant 1; the plan's format version is read
     * separately from the data.
     */
    public int formatVersion() { return 1; }
    public int planFormatVersion() { return data.planFormatVersion(); }
    public CoreOverpassJunctionReceipt receipt() { return data.receipt(); }
    /**
     * Each receipt-derived getter calls receipt() again rather than caching its fields.
     */
    public String basePlanRootSha256() { return receipt().basePlanRootSha256(); }
    public String baseChunkIndexRootSha256() {
        return receipt().baseChunkIndexRootSha256();
    }
    /**
     * An empty string in the receipt means no reservation root; it is returned as
     * Optional.empty().
     */
    public Optional<String> baseReservationChunkIndexRootSha256() {
        String root = receipt().baseReservationChunkIndexRootSha256();
        return root.isEmpty() ? Optional.empty() : Optional.of(root);
    }
    public String junctionSetRootSha256() { return receipt().junctionSetRootSha256(); }
    public String junctionArtifactSha256() { return receipt().junctionArtifactSha256(); }
    public String verifiedTopologyRootSha256() {
        return receipt().verifiedTopologyRootSha256();
    }
    public String physicalPlanRootSha256() {
        return receipt().physicalPlanRootSha256();
    }
    public String physicalChunkIndexRootSha256() {
        return receipt().physicalChunkIndexRootSha256();
    }
    public String physicalManifestSetRootSha256() {
        return receipt().physicalManifestSetRootSha256();
    }
    public String clearanceRootSha256() { return receipt().clearanceRootSha256(); }
    public String clearanceReceiptRootSha256() {
        return receipt().clearanceReceiptRootSha256();
    }
    public String clearanceChunkIndexRootSha256() {
        return receipt().clearanceChunkIndexRootSha256();
    }
    public String sourceDescriptorRootSha256() {
        return receipt().sourceDescriptorRootSha256();
    }
    public String limitsRootSha256() { return receipt().limitsRootSha256(); }
    /**
     * These two roots come from the data rather than the receipt, and they are the ones matches
     * compares.
     */
    public String chunkIndexRootSha256() { return data.chunkIndexRootSha256(); }
    public String planRootSha256() { return data.planRootSha256(); }
    /**
     * Cell counts are passed through as the data holds them; nothing here checks them against each
     * other.
     */
    public int totalCells() { return data.totalCells(); }
    public int coreBackedRegular() { return data.coreBackedRegular(); }
    public int coreBackedUnderdeck() { return data.coreBackedUnderdeck(); }
    public int writeFreeHeadroom() { return data.writeFreeHeadroom(); }
    /**
     * Chunk count is the size of the entry list; there is no reservation list here.
     */
    public int chunkCount() { return data.entries().size(); }
    public List<CoreOverpassJunctionPlanChunkIndexEntry> entries() {
        return data.entries();
    }
    /**
     * Resolved by the data using both the stream root and the chunk key.
     */
    public Optional<CoreOverpassJunctionPlanChunkIndexEntry> entry(
            String streamRootSha256, ChunkKey chunk) {
        return data.entry(streamRootSha256, chunk);
    }
    public String rootSha256() { return data.rootSha256(); }
    /**
     * Fixed at construction and left out of matches, so two matching indexes can carry different
     * artifact digests.
     */
    public String artifactSha256() { return artifactSha256; }

    /** True when the index has the same root, plan root and chunk-index root. */
    public boolean matches(CoreOverpassJunctionPlanIndex index) {
        // A null index throws NullPointerException before any root is compared.
        Objects.requireNonNull(index, "index");
        return rootSha256().equals(index.rootSha256()) &&
                planRootSha256().equals(index.planRootSha256()) &&
                chunkIndexRootSha256().equals(index.chunkIndexRootSha256());
    }

    /**
     * Hard-coded answers that never depend on the receipt or entries.
     */
    public boolean trustedCaptureRequired() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}

/*
 * Holds the result of a passed chunk-archive preflight, and can be constructed only with an
 * IssueProof, which only ChunkArchivePreflightVerifier.VerifiedIssue may implement. The
 * constructor validates every root as SHA-256 and checks the dimension's format. It also checks
 * that the archive, the receipt, the manifest and the slice-root map all agree on the chunk count
 * and the chunk set, then hashes everything into rootSha256. Later, matches confirms that a
 * manifest, archive reader and palette are the ones that were verified, and matchesSlice confirms
 * that a prepared slice carries the verified root for its chunk.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.persistence.RoadPlanManifest;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Map;
import java.util.Objects;

public final class VerifiedChunkArchivePreflight {
    private final String manifestRootSha256;
    private final String archiveArtifactSha256;
    private final String chunkPlanRootSha256;
    private final String dimension;
    private final String materialPaletteRootSha256;
    private final String limitsRootSha256;
    /**
     * Kept so that matches can compare the archive reader by identity, not by contents.
     */
    private final ChunkSliceArchive.Reader verifiedArchive;
    /**
     * Map.copyOf makes an unmodifiable copy and rejects null keys and values, so later changes to
     * the caller's map cannot alter the verified roots.
     */
    private final Map<ChunkKey, String> verifiedSliceRoots;
    private final String sliceSetRootSha256;
    private final int chunkCount;
    private final boolean nativeVehicleAuthorizationRequired;
    private final ChunkArchivePreflightReceipt receipt;
    private final String rootSha256;

    VerifiedChunkArchivePreflight(
        RoadPlanManifest manifest,
        ChunkSliceArchive.Reader archive,
        MaterialPaletteSnapshot palette,
        ChunkArchivePreflightLimits limits,
        Map<ChunkKey, String> sliceRootsByChunk,
        String sliceSetRootSha256,
        boolean nativeVehicleAuthorizationRequired,
        ChunkArchivePreflightReceipt receipt,
        IssueProof proof
    ) {
        // The proof is only checked for null; its presence is what restricts who can build this
        // object.
        Objects.requireNonNull(proof, "proof");
        RoadPlanManifest source = Objects.requireNonNull(manifest, "manifest");
        verifiedArchive = Objects.requireNonNull(archive, "archive");
        MaterialPaletteSnapshot verifiedPalette = Objects.requireNonNull(palette, "palette");
        ChunkArchivePreflightLimits verifiedLimits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        manifestRootSha256 = requireRoot(source.rootSha256());
        archiveArtifactSha256 = requireRoot(source.chunkArchiveSha256());
        chunkPlanRootSha256 = requireRoot(source.chunkPlanRootSha256());
        dimension = requireDimension(source.dimension());
        materialPaletteRootSha256 = requireRoot(verifiedPalette.rootSha256());
        limitsRootSha256 = requireRoot(verifiedLimits.rootSha256());
        verifiedSliceRoots = Map.copyOf(Objects.requireNonNull(sliceRootsByChunk, "verifiedSliceRoots"));
        this.sliceSetRootSha256 = requireRoot(sliceSetRootSha256);
        this.nativeVehicleAuthorizationRequired = nativeVehicleAuthorizationRequired;
        // The count comes from the archive and is then cross-checked against every other source
        // below.
        chunkCount = archive.chunkCount();
        // All counts must agree and be at least one, and the map's keys must equal the archive's
        // chunk set exactly. For example, an archive with 3 chunks whose receipt decoded only 2
        // slices throws. Every slice root must also be a SHA-256 value.
        if (chunkCount < 1
            || chunkCount != receipt.slicesDecoded()
            || chunkCount != source.chunkCount()
            || chunkCount != verifiedSliceRoots.size()
            || !verifiedSliceRoots.keySet().equals(archive.chunks())
            || verifiedSliceRoots.values().stream().anyMatch(root -> !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException("PREFLIGHT_CHUNK_COUNT_MISMATCH");
        }

        // The domain string depends on nativeVehicleAuthorizationRequired, so identical inputs
        // give different roots in the two modes. The order of the put calls is part of the hash,
        // so reordering them changes every root.
        rootSha256 = new CanonicalSha256(
            nativeVehicleAuthorizationRequired
                ? "dtc-road-network:verified-chunk-archive-preflight:native-vehicle-deferred:v1"
                : "dtc-road-network:verified-chunk-archive-preflight:v1"
        )
            .put(manifestRootSha256)
            .put(archiveArtifactSha256)
            .put(chunkPlanRootSha256)
            .put(dimension)
            .put(materialPaletteRootSha256)
            .put(limitsRootSha256)
            .put(chunkCount)
            .put(this.sliceSetRootSha256)
            .put(receipt.sliceBytesRead())
            .put(receipt.writesValidated())
            .put(receipt.structureBindingsValidated())
            .finish();
    }

    public String manifestRootSha256() { return manifestRootSha256; }
    public String archiveArtifactSha256() { return archiveArtifactSha256; }
    public String chunkPlanRootSha256() { return chunkPlanRootSha256; }
    public String dimension() { return dimension; }
    public String materialPaletteRootSha256() { return materialPaletteRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String sliceSetRootSha256() { return sliceSetRootSha256; }
    public int chunkCount() { return chunkCount; }
    public boolean nativeVehicleAuthorizationRequired() { return nativeVehicleAuthorizationRequired; }
    public ChunkArchivePreflightReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * A chunk missing from the verified map gives null from get, and equals(null) is false, so
     * slices for unknown chunks never match.
     */
    public boolean matchesSlice(PreparedChunkSlice slice) {
        Objects.requireNonNull(slice, "slice");
        return chunkPlanRootSha256.equals(slice.planRootSha256())
            && dimension.equals(slice.dimension())
            && materialPaletteRootSha256.equals(slice.materialPaletteRootSha256())
            && slice.rootSha256().equals(verifiedSliceRoots.get(slice.chunk()));
    }

    public boolean matches(
        RoadPlanManifest manifest,
        ChunkSliceArchive.Reader archive,
        MaterialPaletteSnapshot palette
    ) {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(archive, "archive");
        Objects.requireNonNull(palette, "palette");
        // The manifest's plan root and the archive's plan root must both equal the stored one. The
        // archive must also be the very reader instance that was verified, not just an equal one.
        return manifestRootSha256.equals(manifest.rootSha256())
            && archiveArtifactSha256.equals(manifest.chunkArchiveSha256())
            && chunkPlanRootSha256.equals(manifest.chunkPlanRootSha256())
            && chunkPlanRootSha256.equals(archive.planRootSha256())
            && dimension.equals(manifest.dimension())
            && materialPaletteRootSha256.equals(palette.rootSha256())
            && archive == verifiedArchive
            && chunkCount == archive.chunkCount();
    }

    /**
     * Returns the value unchanged if it is a SHA-256 value and throws INVALID_PREFLIGHT_ROOT
     * otherwise.
     */
    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_PREFLIGHT_ROOT");
        }
        return value;
    }

    /**
     * This applies the same lowercase namespace:path rule and 256-character cap as
     * StructureWriteBindingCompiler, but with a preflight-specific error code.
     */
    private static String requireDimension(String value) {
        if (value == null
            || value.length() > 256
            || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_PREFLIGHT_DIMENSION");
        }
        return value;
    }

    sealed interface IssueProof
        permits ChunkArchivePreflightVerifier.VerifiedIssue {
    }
}

/*
 * Collects the block write claims for one 16-by-16 chunk of a dimension and checks that each lands
 * in that chunk on a distinct cell. It records whether any claim is vehicle capable, comes from a
 * physical sign, or comes from a bridge support extension. The root's label and layout depend on
 * those flags, so chunks with neither sign nor bridge-support claims keep the v1 hash shape.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Canonical write claims owned by exactly one world chunk. */
public final class CoreRoadWriteChunk {

    private final String dimension;
    private final ChunkKey chunk;
    private final List<CoreRoadWriteClaim> claims;
    private final List<PreparedBlockWrite> writes;
    private final boolean vehicleCapable;
    private final boolean physicalSignsBound;
    private final boolean bridgeSupportExtensionsBound;
    private final String rootSha256;

    CoreRoadWriteChunk(String dimension, ChunkKey chunk, Collection<CoreRoadWriteClaim> claims) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(claims, "claims");
        ArrayList<CoreRoadWriteClaim> sorted = new ArrayList<>(claims);
        // Sorts by CoreRoadWriteClaim's natural order so the root ignores input order.
        sorted.sort(null);
        if (sorted.isEmpty()
                || sorted.size() > 262_144) {
            throw new IllegalArgumentException("core-road chunk claim limit");
        }
        Set<Cell> cells = new HashSet<>();
        boolean vehicleCapableAny = false;
        boolean physicalSignsAny = false;
        boolean bridgeSupportAny = false;
        for (CoreRoadWriteClaim claim : sorted) {
            Objects.requireNonNull(claim, "claim");
            PreparedBlockWrite write = claim.write();
            // Floor division keeps negative coordinates in the right chunk: x = -1 maps to chunk
            // -1, not 0. A second claim on the same x, y, z also throws.
            if (Math.floorDiv(write.x(), 16) != chunk.x()
                    || Math.floorDiv(write.z(), 16) != chunk.z()
                    || !cells.add(new Cell(write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("invalid core-road chunk claim");
            }
            vehicleCapableAny = vehicleCapableAny || claim.vehicleCapable();
            physicalSignsAny = physicalSignsAny
                    || claim.source() == CoreRoadWriteSource.PHYSICAL_SIGN;
            bridgeSupportAny = bridgeSupportAny
                    || claim.source() == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION;
        }
        this.claims = List.copyOf(sorted);
        this.writes = sorted.stream().map(CoreRoadWriteClaim::write).toList();
        this.vehicleCapable = vehicleCapableAny;
        this.physicalSignsBound = physicalSignsAny;
        this.bridgeSupportExtensionsBound = bridgeSupportAny;
        // Bridge support wins. A chunk with both sign and bridge-support claims uses the v3 label,
        // sign-only uses v2, and neither uses v1.
        String label = bridgeSupportAny
                ? "dtc-road-network:core-road-write-chunk:v3-bridge-support-extension"
                : physicalSignsAny
                ? "dtc-road-network:core-road-write-chunk:v2-physical-sign"
                : "dtc-road-network:core-road-write-chunk:v1";
        CanonicalSha256 sha = new CanonicalSha256(label)
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(vehicleCapableAny);
        // Only v3 hashes the two source flags. Under v2 the label alone marks that signs are
        // present, and vehicleCapable is hashed in every version.
        if (bridgeSupportAny) {
            sha.put(physicalSignsAny).put(bridgeSupportAny);
        }
        // The count precedes the claim roots, as in the reservation hashes.
        sha.put(sorted.size());
        sorted.forEach(claim -> sha.put(claim.rootSha256()));
        rootSha256 = sha.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<CoreRoadWriteClaim> claims() {
        return claims;
    }

    public List<PreparedBlockWrite> writes() {
        return writes;
    }

    public boolean vehicleCapable() {
        return vehicleCapable;
    }

    public boolean physicalSignsBound() {
        return physicalSignsBound;
    }

    public boolean bridgeSupportExtensionsBound() {
        return bridgeSupportExtensionsBound;
    }

    public String rootSha256() {
        return rootSha256;
    }

    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid core-road dimension");
        }
        return value;
    }

    /**
     * Key for spotting two claims on the same x, y, z; record equality compares all three.
     */
    private record Cell(int x, int y, int z) {}
}

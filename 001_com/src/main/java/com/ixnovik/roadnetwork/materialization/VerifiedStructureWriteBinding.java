/*
 * Links one structure part of a verified manifest slice to the prepared block write it owns, and
 * rejects bad input when the record is built: malformed roots or part ids, null role or write, and
 * negative stations. CANONICAL_ORDER sorts bindings for stable processing, and canonicalSha256
 * turns every field plus the write's position and enum names into one digest.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * One structure part of a manifest slice linked to the prepared world write it owns.
 */
record VerifiedStructureWriteBinding(
    String manifestRootSha256,
    String chunkSliceRootSha256,
    String partId,
    String partRootSha256,
    StructurePartRole partRole,
    int station,
    int logicalX,
    int logicalY,
    int logicalZ,
    PreparedBlockWrite write
) {
    /**
     * thenComparing(write) requires PreparedBlockWrite to be Comparable; bindings equal on all
     * three keys tie even if station or logical coordinates differ.
     */
    static final Comparator<VerifiedStructureWriteBinding> CANONICAL_ORDER =
        Comparator.comparing(VerifiedStructureWriteBinding::manifestRootSha256)
            .thenComparing(VerifiedStructureWriteBinding::partId)
            .thenComparing(VerifiedStructureWriteBinding::write);

    VerifiedStructureWriteBinding
    {
        if (!CanonicalSha256.isSha256(manifestRootSha256) || !CanonicalSha256.isSha256(chunkSliceRootSha256)
            || !CanonicalSha256.isSha256(partRootSha256)) {
            throw new IllegalArgumentException("INVALID_VERIFIED_STRUCTURE_BINDING_ROOT");
        }
        // Null is checked first so matches cannot throw; "bridge/deck_01" passes, while "Deck"
        // fails on the uppercase letter.
        if (partId == null || !partId.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("INVALID_VERIFIED_STRUCTURE_PART_ID");
        }
        Objects.requireNonNull(partRole, "partRole");
        Objects.requireNonNull(write, "write");
        if (station < 0) throw new IllegalArgumentException("INVALID_VERIFIED_STRUCTURE_STATION");
    }

    String canonicalSha256() {
        // The digest depends on this put order, the v2 tag and enum names, so reordering or
        // renaming changes every hash.
        return new CanonicalSha256("dtc-road-network:verified-structure-write-binding:v2")
            .put(manifestRootSha256)
            .put(chunkSliceRootSha256)
            .put(partId)
            .put(partRootSha256)
            .put(partRole.name())
            .put(station)
            .put(logicalX)
            .put(logicalY)
            .put(logicalZ)
            .put(write.x())
            .put(write.y())
            .put(write.z())
            .put(write.phase().name())
            .put(write.materialRole().name())
            .put(write.materialVariant().name())
            .finish();
    }
}

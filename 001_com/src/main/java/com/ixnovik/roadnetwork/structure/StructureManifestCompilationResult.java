/*
 * Reports a structure-manifest compilation as either an accepted manifest list or a failure,
 * always with a non-null detail string and receipt.
 */
package com.ixnovik.roadnetwork.structure;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record StructureManifestCompilationResult(
        Optional<List<StructureManifest>> manifests,
        StructureManifestCompilationFailure failure,
        String detail,
        StructureManifestCompilationReceipt receipt) {
    public StructureManifestCompilationResult {
        Objects.requireNonNull(manifests, "manifests");
        Objects.requireNonNull(failure, "failure");
        final String safeDetail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        final Optional<List<StructureManifest>> copied = manifests.map(List::copyOf);
        // Manifests must be present exactly when failure is NONE: a failure that carries
        // manifests, or a NONE result without them, is rejected.
        if (copied.isPresent() != (failure == StructureManifestCompilationFailure.NONE)) {
            throw new IllegalArgumentException("contradictory structure compilation result");
        }
        manifests = copied;
        detail = safeDetail;
    }

    /**
     * Given the constructor check, true here also means failure is NONE.
     */
    public boolean accepted() {
        return manifests.isPresent();
    }
}

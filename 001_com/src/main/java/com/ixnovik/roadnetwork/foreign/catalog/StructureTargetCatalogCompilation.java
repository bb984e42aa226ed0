package com.ixnovik.roadnetwork.foreign.catalog;

import java.util.Objects;
import java.util.Optional;

/** Atomic result: one verified catalog and receipt, or no catalog and receipt. */
public record StructureTargetCatalogCompilation(
        Optional<VerifiedSubmittedStructureTargetCatalog> catalog,
        StructureTargetCatalogFailure failure,
        String detail,
        StructureTargetCatalogReceipt receipt) {
    /** Validates the detail text and that success and receipt outcome agree. */
    public StructureTargetCatalogCompilation {
        // All four parts are required; an absent catalog is expressed as an empty Optional rather
        // than null.
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Detail is capped at 512 characters with no control characters. A catalog is present
        // exactly when failure is NONE, and the receipt must record that same failure.
        if (detail.length() > 512
                || detail.codePoints().anyMatch(Character::isISOControl)
                || catalog.isPresent() != (failure == StructureTargetCatalogFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_TARGET_CATALOG_RESULT");
        }
    }

    /** True only when a verified catalog was issued. */
    public boolean accepted() {
        return catalog.isPresent();
    }
}

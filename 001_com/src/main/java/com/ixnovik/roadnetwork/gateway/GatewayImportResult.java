/*
 * Outcome of one gateway import: either an accepted batch, which may carry a verified publication,
 * or a rejection with a failure code and detail text. The constructor refuses contradictory
 * shapes, and the factories build the allowed ones.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;
import java.util.Optional;

public record GatewayImportResult(Optional<ImportedCityGatewayBatch> imported,
        Optional<VerifiedGatewayPublication> verifiedPublication,
        GatewayImportFailure failure,
        String detail) {
    public GatewayImportResult {
        imported = Objects.requireNonNull(imported, "imported");
        verifiedPublication = Objects.requireNonNull(verifiedPublication, "verifiedPublication");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        // A batch is present exactly when failure is NONE.
        if (imported.isPresent() != (failure == GatewayImportFailure.NONE)) {
            throw new IllegalArgumentException("gateway import result is contradictory");
        }
        // A verified publication may only accompany a batch that is a verified persisted
        // publication with VERIFIED_ATOMIC_PUBLICATION authority and the same contract root.
        if (verifiedPublication.isPresent()) {
            ImportedCityGatewayBatch batch = imported.orElseThrow(() -> new IllegalArgumentException(
                    "capability without imported gateway"));
            VerifiedGatewayPublication publication = verifiedPublication.orElseThrow();
            if (!batch.verifiedPersistedPublication()
                    || batch.publicationAuthority() != GatewayPublicationAuthority
                            .VERIFIED_ATOMIC_PUBLICATION
                    || !batch.contractRootSha256().equals(publication.contractRootSha256())) {
                throw new IllegalArgumentException("gateway capability does not match import");
            }
        }
    }

    public static GatewayImportResult accepted(ImportedCityGatewayBatch batch) {
        return new GatewayImportResult(Optional.of(batch), Optional.empty(),
                GatewayImportFailure.NONE, "");
    }

    /**
     * Package-private, so only this package can attach a verified publication.
     */
    static GatewayImportResult accepted(ImportedCityGatewayBatch batch,
            VerifiedGatewayPublication verifiedPublication) {
        return new GatewayImportResult(Optional.of(batch), Optional.of(verifiedPublication),
                GatewayImportFailure.NONE, "");
    }

    /**
     * NONE is refused, since a rejection without a failure would break the invariant above.
     */
    public static GatewayImportResult rejected(GatewayImportFailure failure, String detail) {
        if (failure == GatewayImportFailure.NONE) {
            throw new IllegalArgumentException("NONE cannot reject an import");
        }
        return new GatewayImportResult(Optional.empty(), Optional.empty(), failure, detail);
    }

    public boolean accepted() {
        return imported.isPresent();
    }
}

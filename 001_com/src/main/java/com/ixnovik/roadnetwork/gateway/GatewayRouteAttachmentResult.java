/*
 * Carries one attachment outcome: an optional verified record, a failure code, detail text and a
 * receipt, all non-null.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;
import java.util.Optional;

/**
 * Total attachment result: either a verified record or a rejected input, each
 * with a receipt.
 */
public record GatewayRouteAttachmentResult(
        Optional<VerifiedGatewayRouteAttachments> attachments,
        GatewayRouteAttachmentFailure failure,
        String detail,
        GatewayRouteAttachmentReceipt receipt
) {
    public GatewayRouteAttachmentResult {
        Objects.requireNonNull(attachments, "attachments");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A record must be present exactly when failure is NONE, so an empty NONE result or a
        // failed result holding a record throws.
        if (attachments.isPresent() != (failure == GatewayRouteAttachmentFailure.NONE)) {
            throw new IllegalArgumentException("contradictory gateway attachment result");
        }
    }

    /**
     * Success is read from the record's presence, which the constructor ties to a NONE failure.
     */
    public boolean verified() {
        return attachments.isPresent();
    }
}

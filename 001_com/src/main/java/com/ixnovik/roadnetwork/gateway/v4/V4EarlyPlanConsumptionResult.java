/*
 * Holds the outcome of consuming a Cities V4 plan. An accepted result has a request, failure NONE
 * and an empty detail; a rejected result has no request, a specific failure code and a message.
 * The two factories build these forms.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import java.util.Objects;
import java.util.Optional;

public record V4EarlyPlanConsumptionResult(Optional<V4EarlyRoadPlanRequest> request,
        V4EarlyPlanFailure failure, String detail) {

    /**
     * All fields must be non-null, and a present request must go with failure NONE; any other
     * pairing throws.
     */
    public V4EarlyPlanConsumptionResult {
        request = Objects.requireNonNull(request, "request");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        if (request.isPresent() != (failure == V4EarlyPlanFailure.NONE)) {
            throw new IllegalArgumentException("contradictory V4 early-plan result");
        }
    }

    public boolean accepted() {
        return request.isPresent();
    }

    static V4EarlyPlanConsumptionResult accepted(V4EarlyRoadPlanRequest request) {
        return new V4EarlyPlanConsumptionResult(Optional.of(request),
                V4EarlyPlanFailure.NONE, "");
    }

    static V4EarlyPlanConsumptionResult rejected(
            V4EarlyPlanFailure failure, String detail) {
        // A rejection must carry a real failure code, so NONE throws here.
        if (failure == V4EarlyPlanFailure.NONE) {
            throw new IllegalArgumentException("NONE cannot reject a V4 early plan");
        }
        return new V4EarlyPlanConsumptionResult(Optional.empty(), failure, detail);
    }
}

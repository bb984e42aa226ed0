/*
 * Publishes a road plan only after confirming that the Cities gateway set is current for the level
 * and capturing a CurrentRoadPlanPublicationAuthority over that set and the input's prepared work.
 * Only then does it pass the captured authority to
 * RoadPlanPublicationOrchestrator.assembleAndPublish. Each failure before that hand-off returns a
 * result carrying a failure code, a reason string and an all-zero receipt, rather than throwing.
 */
package com.ixnovik.roadnetwork.publication;

import com.ixnovik.roadnetwork.materialization.runtime.CurrentCityGatewaySet;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleVerificationLimits;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitVerificationLimits;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Thin fail-closed facade over the publication orchestrator. It captures a current authority for
 * one current Cities gateway-set/work-set pair and then hands it to the orchestrator.
 */
public final class CurrentRoadPlanPublisher {
    private final RoadPlanPublicationOrchestrator orchestrator;

    public CurrentRoadPlanPublisher() {
        this(new RoadPlanPublicationOrchestrator());
    }

    /**
     * Package-visible so an orchestrator can be supplied; the public constructor builds a default
     * one.
     */
    CurrentRoadPlanPublisher(RoadPlanPublicationOrchestrator orchestrator) {
        this.orchestrator = Objects.requireNonNull(orchestrator, "orchestrator");
    }

    /**
     * Uses the default bundle and commit verification limits.
     */
    public RoadPlanPublicationResult publish(
            ServerLevel level,
            CurrentCityGatewaySet source,
            RoadPlanPublicationInput input
    ) {
        return publish(
                level,
                source,
                input,
                RoadPlanBundleVerificationLimits.defaults(),
                RoadPlanCommitVerificationLimits.defaults()
        );
    }

    public RoadPlanPublicationResult publish(
            ServerLevel level,
            CurrentCityGatewaySet source,
            RoadPlanPublicationInput input,
            RoadPlanBundleVerificationLimits bundleLimits,
            RoadPlanCommitVerificationLimits commitLimits
    ) {
        if (level == null || source == null || input == null
                || bundleLimits == null || commitLimits == null) {
            return reject(
                    RoadPlanPublicationFailure.INVALID_INPUT,
                    "NULL_CURRENT_ROAD_PLAN_PUBLICATION_INPUT"
            );
        }
        // This check runs ahead of capture so that a stale source gets its own failure code;
        // otherwise capture would report it as PREPARED_WORK_AUTHORITY_REQUIRED.
        if (!source.requireCurrent(level)) {
            return reject(
                    RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_NOT_CURRENT,
                    "CURRENT_CITIES_GATEWAY_SET_NOT_CURRENT"
            );
        }
        java.util.Optional<CurrentRoadPlanPublicationAuthority> authority =
                CurrentRoadPlanPublicationAuthority.capture(
                        level,
                        source,
                        input.preparedWork()
                );
        if (authority.isEmpty()) {
            return reject(
                    RoadPlanPublicationFailure.PREPARED_WORK_AUTHORITY_REQUIRED,
                    "CURRENT_ROAD_PLAN_PUBLICATION_AUTHORITY_CAPTURE_REJECTED"
            );
        }
        CurrentRoadPlanPublicationAuthority captured = authority.orElseThrow();
        // The returned authority must be tied by reference to the exact source and work set passed
        // in.
        if (!captured.issuedFor(source) || !captured.issuedFor(input.preparedWork())) {
            return reject(
                    RoadPlanPublicationFailure.PREPARED_WORK_AUTHORITY_REQUIRED,
                    "CURRENT_ROAD_PLAN_PUBLICATION_AUTHORITY_INPUT_MISMATCH"
            );
        }
        return orchestrator.assembleAndPublish(level, captured, input, bundleLimits, commitLimits);
    }

    /**
     * Rejections carry no publication data: every optional is empty, and the receipt holds zero
     * counts plus the failure code.
     */
    private static RoadPlanPublicationResult reject(
            RoadPlanPublicationFailure failure,
            String reasonCode
    ) {
        return new RoadPlanPublicationResult(java.util.Optional.empty(), java.util.Optional.empty(),
                java.util.Optional.empty(), failure, reasonCode, new RoadPlanPublicationReceipt(
                0, 0, 0L, 0, 0L, 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, failure));
    }
}

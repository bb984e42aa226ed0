/*
 * Holds one source's connection result, with a resource-style source id, an outcome, a road class
 * and an optional node digest and reason code. The compact constructor checks the string formats
 * and which fields each outcome must or must not carry. The static factories fill in the fixed
 * fields for each outcome. GatewayPlanReference reuses the two id and digest validators.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.model.RoadClass;

import java.util.Objects;
import java.util.Optional;

public record ConnectionRecord(
   String sourceId,
   ConnectionOutcome outcome,
   RoadClass roadClass,
   Optional<String> nodeId,
   Optional<String> reasonCode
)
implements Comparable<ConnectionRecord> {

    /**
     * Format checks run before the outcome rules, so a malformed field fails with its own code.
     * Reason codes are 1 to 128 characters of A-Z, 0-9 and underscore and start with a letter:
     * NO_ROAD passes, noRoad fails.
     */
    public ConnectionRecord {
        final String checkedSourceId = requireResourceId(sourceId);
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(roadClass, "roadClass");
        final Optional<String> validNodeId = Objects.requireNonNull(nodeId, "nodeId");
        final Optional<String> validReasonCode = Objects.requireNonNull(reasonCode, "reasonCode");
        validNodeId.ifPresent(ConnectionRecord::requireDigest);
        validReasonCode.ifPresent(code -> {
            if (!code.matches("[A-Z][A-Z0-9_]{0,127}")) {
                throw new IllegalArgumentException("INVALID_CONNECTION_REASON");
            }
        });

        // CONNECTED needs a road class other than NONE, a node digest and no reason code.
        if (outcome == ConnectionOutcome.CONNECTED
                && (roadClass == RoadClass.NONE
                || validNodeId.isEmpty()
                || validReasonCode.isPresent())) {
            throw new IllegalArgumentException("INVALID_CONNECTED_RECORD");
        }
        // SKIPPED is the mirror case: class NONE, no node, and a reason is required.
        if (outcome == ConnectionOutcome.SKIPPED
                && (roadClass != RoadClass.NONE
                || validNodeId.isPresent()
                || validReasonCode.isEmpty())) {
            throw new IllegalArgumentException("INVALID_SKIPPED_RECORD");
        }
        // The filter empties the Optional for a missing reason or any reason other than the two
        // constants below, and that raises the error.
        if (outcome == ConnectionOutcome.INTERRUPTED
                && (roadClass != RoadClass.MAIN
                || validNodeId.isEmpty()
                || validReasonCode.filter(
                        value -> BRIDGE_RUIN_REASON.equals(value)
                                || CONSTRUCTION_SECTION_REASON.equals(value)
                ).isEmpty())) {
            throw new IllegalArgumentException("INVALID_INTERRUPTED_RECORD");
        }
        sourceId = checkedSourceId;
        nodeId = validNodeId;
        reasonCode = validReasonCode;
    }

    public static final String BRIDGE_RUIN_REASON = "BRIDGE_RUIN_INTERRUPTION";
    public static final String CONSTRUCTION_SECTION_REASON =
            "CONSTRUCTION_SECTION";

    /**
     * Optional.of throws NullPointerException for a null nodeId here, before the constructor's
     * digest check runs.
     */
    public static ConnectionRecord connected(
            String sourceId, RoadClass roadClass, String nodeId
    ) {
        return new ConnectionRecord(
                sourceId,
                ConnectionOutcome.CONNECTED,
                roadClass,
                Optional.of(nodeId),
                Optional.empty()
        );
    }

    public static ConnectionRecord skipped(String sourceId, String reasonCode) {
        return new ConnectionRecord(
                sourceId,
                ConnectionOutcome.SKIPPED,
                RoadClass.NONE,
                Optional.empty(),
                Optional.of(reasonCode)
        );
    }

    public static ConnectionRecord interrupted(String sourceId, String nodeId) {
        return new ConnectionRecord(
                sourceId,
                ConnectionOutcome.INTERRUPTED,
                RoadClass.MAIN,
                Optional.of(nodeId),
                Optional.of(BRIDGE_RUIN_REASON)
        );
    }

    public static ConnectionRecord constructionSection(
            String sourceId, String nodeId) {
        return new ConnectionRecord(
                sourceId,
                ConnectionOutcome.INTERRUPTED,
                RoadClass.MAIN,
                Optional.of(nodeId),
                Optional.of(CONSTRUCTION_SECTION_REASON)
        );
    }

    /**
     * Orders by sourceId alone, so two records for the same source compare as 0 even when their
     * other fields differ.
     */
    @Override
    public int compareTo(ConnectionRecord other) {
        return sourceId.compareTo(other.sourceId);
    }

    /**
     * Accepts namespace:path ids of at most 256 characters, both sides lowercase letters, digits,
     * underscore, dot and hyphen, with slash also allowed in the path: b7_cities:harbor/north
     * passes, Cities:x fails.
     */
    static String requireResourceId(String value) {
        Objects.requireNonNull(value, "resource ID");
        if (value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_CONNECTION_SOURCE_ID");
        }
        return value;
    }

    /**
     * Requires exactly 64 lowercase hex characters, and null is rejected with
     * IllegalArgumentException rather than NullPointerException.
     */
    static String requireDigest(String value) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("INVALID_CONNECTION_DIGEST");
        }
        return value;
    }
}

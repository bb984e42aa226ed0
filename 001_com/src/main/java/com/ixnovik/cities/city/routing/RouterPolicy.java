/*
 * Holds one validated set of search-workload caps and cost constants for the local router, with
 * the road corridor limits they are built from. The compact constructor rejects any field outside
 * its fixed range or beyond the corridor's own caps. Production instances come from terraced road
 * limits through forTerracedPolicy or terraced, while defaults builds a test fixture; all three
 * pass through standard, which supplies the same workload numbers. bindingRootSha256 then folds
 * every field into one SHA-256 hex digest that identifies the policy.
 */
package com.ixnovik.cities.city.routing;

import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadFillLimits;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Bounded workload and cost constants for the local physical router.
 *
 * <p>Every field has a canonical textual representation and contributes to {@link
 * #bindingRootSha256()}.</p>
 */
public record RouterPolicy(
        CorridorLimits corridorLimits,
        RoadClass roadClass,
        PolicySource policySource,
        String policyRootSha256,
        int maxExpansions,
        int maxQueuedStates,
        int maxCandidateEvaluations,
        int maxColumnReads,
        int maxCellReads,
        double primitiveLength,
        double positionQuantum,
        double heightQuantum,
        int headings,
        int gradeBands,
        double terrainPenalty,
        double turningPenalty) {

    /** Road class whose limits the policy is built from. */
    public enum RoadClass { MAIN, SECONDARY }

    /**
     * Authority for the numeric road-policy inputs. Only {@link #TERRACED_DATA} counts as a terraced
     * production policy; {@link #TEST_FALLBACK} marks fixture policies.
     */
    public enum PolicySource { TERRACED_DATA, TEST_FALLBACK }

    /**
     * A digest of a fixed tag, so the fixture root is 64 lowercase hex characters and passes the
     * same format check as a terraced root.
     */
    private static final String TEST_FALLBACK_ROOT = sha256("dtc-cities:local-router:test-fallback:v1");

    public RouterPolicy {
        Objects.requireNonNull(corridorLimits, "corridor limits");
        Objects.requireNonNull(roadClass, "road class");
        Objects.requireNonNull(policySource, "policy source");
        // Only lowercase hex of exactly 64 characters is accepted, so an uppercase digest is
        // rejected even when it names the same bytes.
        if (policyRootSha256 == null || !policyRootSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Router policy root is not a canonical SHA-256 digest");
        }
        // The read and candidate caps may not exceed the corridor's own maxima. positionQuantum
        // must lie between 1 and primitiveLength. headings must be a multiple of 4 from 8 to 32,
        // so the allowed counts are 8, 12, 16 and so on up to 32. finite treats NaN and infinities
        // as out of range.
        if (maxExpansions < 1 || maxExpansions > 100_000
                || maxQueuedStates < 1 || maxQueuedStates > 250_000
                || maxCandidateEvaluations < 3 || maxCandidateEvaluations > corridorLimits.maxCandidates()
                || maxColumnReads < 1 || maxColumnReads > corridorLimits.maxColumns()
                || maxCellReads < 1 || maxCellReads > corridorLimits.maxCells()
                || !finite(primitiveLength, 4.0D, 32.0D)
                || !finite(positionQuantum, 1.0D, primitiveLength)
                || !finite(heightQuantum, 0.25D, 2.0D)
                || headings < 8 || headings > 32 || headings % 4 != 0
                || gradeBands < 1 || gradeBands > 8
                || !finite(terrainPenalty, 0.0D, 100.0D)
                || !finite(turningPenalty, 0.0D, 100.0D)
                || corridorLimits.maxSampleGap() < 0.25D) {
            throw new IllegalArgumentException("Invalid bounded local-router policy");
        }
        // Radius implied by the curve-change limit over one sample gap (gap capped at one block).
        double curveBoundRadiusBlocks = 1.5D
                / (corridorLimits.maxCurveChange() * StrictMath.min(1.0D, corridorLimits.maxSampleGap()));
        // The gap is capped at one block before dividing. For example, maxCurveChange 0.5 with
        // maxSampleGap 2 gives 1.5 / (0.5 × 1) = 3 blocks. A zero curve change gives an infinite
        // radius, and 1e-7 gives 1.5e7; both fail this check.
        if (!Double.isFinite(curveBoundRadiusBlocks) || curveBoundRadiusBlocks > 1.0E6D) {
            throw new IllegalArgumentException("Local-router curve-change radius is not finitely bounded");
        }
    }

    /**
     * Derives a production policy from the terraced road limits of the given class, capping the
     * retaining height by the terrain wall height when fill is enabled.
     */
    public static RouterPolicy forTerracedPolicy(
            TerracedCityPolicy policy,
            RoadClass roadClass,
            int segmentOrdinal,
            int requiredSideGates) {
        Objects.requireNonNull(policy, "terraced policy");
        Objects.requireNonNull(roadClass, "road class");
        // The switch covers both enum constants, so no default branch is needed.
        TerracedCityPolicy.RoadLimits limits = switch (roadClass) {
            case MAIN -> policy.mainRoad();
            case SECONDARY -> policy.secondaryRoad();
        };
        CorridorLimits corridor = limits.corridorLimits(segmentOrdinal, requiredSideGates);
        // The cap is applied only when fill is enabled, which also puts the retaining height into
        // the digest through the maxRetainingHeight branch of bindingRootSha256.
        if (corridor.fillLimits().enabled()) {
            corridor = corridor.withFiniteRetainingHeight(policy.terrain().maxWallHeight());
        }
        // The root is the terraced policy's own digest, so any change to the terraced data changes
        // this policy's binding root.
        return standard(corridor, roadClass, PolicySource.TERRACED_DATA, policy.rootSha256());
    }

    /** Builds a terraced production policy from already selected road limits. */
    static RouterPolicy terraced(
            TerracedCityPolicy.RoadLimits limits,
            String policyRootSha256,
            RoadClass roadClass,
            int segmentOrdinal,
            int requiredSideGates) {
        Objects.requireNonNull(limits, "selected road limits");
        // Unlike forTerracedPolicy, no retaining-height cap is applied here. The root string comes
        // from the caller and is checked only by the constructor's hex-format rule.
        return standard(
                limits.corridorLimits(segmentOrdinal, requiredSideGates), roadClass,
                PolicySource.TERRACED_DATA, policyRootSha256);
    }

    /** Fixture policy for tests. Production policies come from terraced data. */
    public static RouterPolicy defaults() {
        return standard(
                CorridorLimits.mainRoadDefaults(), RoadClass.MAIN,
                PolicySource.TEST_FALLBACK, TEST_FALLBACK_ROOT);
    }

    private static RouterPolicy standard(
            CorridorLimits corridorLimits,
            RoadClass roadClass,
            PolicySource policySource,
            String policyRootSha256) {
        // Every policy built here uses these same workload numbers. Construction therefore fails
        // unless the corridor allows at least 12 candidates, 80,000 columns and 1,000,000 cells,
        // since those caps must not exceed the corridor's. positionQuantum 6 stays within
        // primitiveLength 12.
        return new RouterPolicy(
                corridorLimits, roadClass, policySource, policyRootSha256,
                20_000, 80_000, 12, 80_000, 1_000_000,
                12.0D, 6.0D, 1.0D, 12, 2, 4.0D, 3.0D);
    }

    public boolean terracedProductionPolicy() {
        return policySource == PolicySource.TERRACED_DATA;
    }

    /** Canonical digest of every policy field. */
    public String bindingRootSha256() {
        try {
            // SHA-256 is a MessageDigest algorithm every Java platform must provide, so the catch
            // below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            RoadFillLimits fill = corridorLimits.fillLimits();
            // The version tag distinguishes policies with fill limits enabled from those without.
            put(digest, fill.enabled()
                    ? "dtc-cities:local-router-policy:v4-engineered-reservation"
                    : "dtc-cities:local-router-policy:v3-engineered-reservation");
            put(digest, roadClass.name());
            put(digest, policySource.name());
            put(digest, policyRootSha256);
            // The order of this list is part of the digest, so reordering it changes every root.
            // Doubles go through toHexString, which writes the exact binary value rather than a
            // rounded decimal. Integers use plain decimal.
            for (String value : List.of(
                    Integer.toString(corridorLimits.roadWidth()),
                    Integer.toString(corridorLimits.sidewalkWidth()),
                    Integer.toString(corridorLimits.clearance()),
                    Integer.toString(corridorLimits.foundationDepth()),
                    Integer.toString(corridorLimits.bridgeDeckThickness()),
                    Double.toHexString(corridorLimits.maxGrade()),
                    Double.toHexString(corridorLimits.maxGradeChange()),
                    Double.toHexString(corridorLimits.minCurveRadius()),
                    Double.toHexString(corridorLimits.maxCurveChange()),
                    Double.toHexString(corridorLimits.maxSampleGap()),
                    Integer.toString(corridorLimits.maxOpenCutDepth()),
                    Double.toHexString(corridorLimits.maxOpenCutLength()),
                    Integer.toString(corridorLimits.maxFillDepth()),
                    Integer.toString(corridorLimits.minTunnelCover()),
                    Integer.toString(corridorLimits.tunnelSideMass()),
                    Double.toHexString(corridorLimits.minTunnelLength()),
                    Double.toHexString(corridorLimits.maxTunnelLength()),
                    Integer.toString(corridorLimits.maxPortalCutDepth()),
                    Double.toHexString(corridorLimits.maxPortalLength()),
                    Double.toHexString(corridorLimits.maxUnsupportedBridgeSpan()),
                    Integer.toString(corridorLimits.minBridgeDrop()),
                    Integer.toString(corridorLimits.waterFreeboard()),
                    Integer.toString(corridorLimits.maxCandidates()),
                    Integer.toString(corridorLimits.maxStations()),
                    Integer.toString(corridorLimits.maxColumns()),
                    Integer.toString(corridorLimits.maxCells()),
                    Integer.toString(corridorLimits.minY()),
                    Integer.toString(corridorLimits.maxY()),
                    Integer.toString(maxExpansions),
                    Integer.toString(maxQueuedStates),
                    Integer.toString(maxCandidateEvaluations),
                    Integer.toString(maxColumnReads),
                    Integer.toString(maxCellReads),
                    Double.toHexString(primitiveLength),
                    Double.toHexString(positionQuantum),
                    Double.toHexString(heightQuantum),
                    Integer.toString(headings),
                    Integer.toString(gradeBands),
                    Double.toHexString(terrainPenalty),
                    Double.toHexString(turningPenalty))) {
                put(digest, value);
            }
            // The six fill values are hashed only when fill is enabled, so disabled fill settings
            // never affect the digest.
            if (fill.enabled()) {
                for (String value : List.of(
                        Integer.toString(fill.maxDepth()),
                        Integer.toString(fill.sectionSpanBlocks()),
                        Integer.toString(fill.maxSectionArea()),
                        Integer.toString(fill.maxSectionVolume()),
                        Integer.toString(fill.maxTotalVolume()),
                        Integer.toString(fill.maxExposedHeight()))) {
                    put(digest, value);
                }
            }
            // A zero or negative retaining height adds nothing, so such a policy hashes as if it
            // had no retaining entry at all.
            if (corridorLimits.maxRetainingHeight() > 0) {
                put(digest, "finite-retaining-v1");
                put(digest, Integer.toString(corridorLimits.maxRetainingHeight()));
            }
            // The output is lowercase hex in the same form the constructor demands of
            // policyRootSha256.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Hashes the UTF-8 bytes alone without the zero terminator that put adds, so it is not the
     * same as a single put call.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The trailing zero byte ends each value, so "1" then "23" and "12" then "3" feed different
     * byte streams. Without it, adjacent fields could be reshuffled without changing the digest.
     */
    private static void put(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static boolean finite(double value, double minimum, double maximum) {
        // Both bounds are inclusive, so 4.0 and 32.0 are valid primitive lengths.
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }

}

/*
 * Binds one planned sign's id and geometry root to a digest of the vehicle envelope cells in that
 * geometry, plus the root of the issuer, under a combined root. Instances are created through
 * issue, which takes an IssueProof that only PhysicalSignPlacementPlanner's nested proof type can
 * provide. Later checks compare a stored envelope either with a live sign and geometry (matches)
 * or with a full set of recorded values (matchesDescriptor).
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Issued binding of a sign's geometry to the vehicle envelope cells it covers. */
public final class VerifiedVehicleEnvelope {
    private final String signId;
    private final String geometryRootSha256;
    private final String vehicleEnvelopeRootSha256;
    private final String issuerRootSha256;
    private final String rootSha256;

    /**
     * The issuer root is checked while the arguments are built, so a bad issuer fails before the
     * sign id is validated; null is passed as the expected root, so nothing is compared.
     */
    private VerifiedVehicleEnvelope(PlannedSign sign, PhysicalSignGeometry geometry,
            String issuerRootSha256) {
        this(sign.id(), geometry.rootSha256(), vehicleRoot(geometry),
                requireRoot(issuerRootSha256, "issuerRootSha256"), null);
    }

    /**
     * When expectedRootSha256 is non-null, the recomputed root must equal it, so stored values
     * that were changed are rejected rather than rebuilt with a new root.
     */
    private VerifiedVehicleEnvelope(String signId, String geometryRootSha256,
            String vehicleEnvelopeRootSha256, String issuerRootSha256, String expectedRootSha256) {
        this.signId = requireText(signId, "signId");
        this.geometryRootSha256 = requireRoot(geometryRootSha256, "geometryRootSha256");
        this.vehicleEnvelopeRootSha256 = requireRoot(vehicleEnvelopeRootSha256,
                "vehicleEnvelopeRootSha256");
        this.issuerRootSha256 = requireRoot(issuerRootSha256, "issuerRootSha256");
        this.rootSha256 = new CanonicalSha256("dtc-road-network:verified-vehicle-envelope:v1")
                .put(this.signId)
                .put(this.geometryRootSha256)
                .put(this.vehicleEnvelopeRootSha256)
                .put(this.issuerRootSha256)
                .finish();
        if (expectedRootSha256 != null && !rootSha256.equals(expectedRootSha256)) {
            throw new IllegalArgumentException("vehicle envelope authorization root mismatch");
        }
    }

    /**
     * The proof is only checked for being non-null; its sealed type restricts who can call this.
     */
    static VerifiedVehicleEnvelope issue(IssueProof proof, PlannedSign sign,
            PhysicalSignGeometry geometry, String issuerRootSha256) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedVehicleEnvelope(sign, geometry, issuerRootSha256);
    }

    public String signId() { return signId; }
    public String geometryRootSha256() { return geometryRootSha256; }
    public String vehicleEnvelopeRootSha256() { return vehicleEnvelopeRootSha256; }
    public String issuerRootSha256() { return issuerRootSha256; }
    public String rootSha256() { return rootSha256; }

    /**
     * Recomputes the envelope digest from the current geometry, so a change to the cells is caught
     * even if the geometry root were unchanged; the issuer is not part of this comparison.
     */
    boolean matches(PlannedSign sign, PhysicalSignGeometry geometry) {
        return signId.equals(sign.id())
                && geometryRootSha256.equals(geometry.rootSha256())
                && vehicleEnvelopeRootSha256.equals(vehicleRoot(geometry));
    }

    /**
     * Compares all five stored values, including the issuer and combined root.
     */
    boolean matchesDescriptor(String signId, String geometryRootSha256,
            String vehicleEnvelopeRootSha256, String issuerRootSha256, String rootSha256) {
        return this.signId.equals(signId)
                && this.geometryRootSha256.equals(geometryRootSha256)
                && this.vehicleEnvelopeRootSha256.equals(vehicleEnvelopeRootSha256)
                && this.issuerRootSha256.equals(issuerRootSha256)
                && this.rootSha256.equals(rootSha256);
    }

    /**
     * Hashes the cell count first and then each cell's canonical token in list order. The same
     * cells in a different order therefore give a different root; two cells A and B hash as 2, A,
     * B.
     */
    static String vehicleRoot(PhysicalSignGeometry geometry) {
        Objects.requireNonNull(geometry, "geometry");
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:physical-sign-vehicle-envelope:v1")
                .put(geometry.vehicleEnvelopeCells().size());
        for (RoadPosition cell : geometry.vehicleEnvelopeCells()) {
            digest.put(cell.canonicalToken());
        }
        return digest.finish();
    }

    /**
     * Accepts a non-blank id of at most 256 UTF-16 chars containing no ISO control code points.
     */
    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > 256
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
        return value;
    }

    sealed interface IssueProof
            permits PhysicalSignPlacementPlanner.VehicleEnvelopeIssueProof {
    }
}

/*
 * Wraps one demand cell and the cell captured for it into an evaluated record, which can only
 * exist when the captured facts describe completely known, unprotected, empty dry air with no
 * fluid or collision. Instances come only from issue, which requires a non-null IssueProof; that
 * sealed interface admits only the verifier's proof type. The constructor checks the pairing and
 * the facts, then digests the demand, capture, exact-state and facts roots into rootSha256.
 * Position and facts accessors delegate to the captured cell, and compareTo gives the dimension,
 * y, z, x order that the chunk class enforces.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceExactState;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * One proven-empty overhead dry-air cell produced by the rules stage.
 */
public final class EvaluatedOverpassClearanceCell implements Comparable<EvaluatedOverpassClearanceCell> {
    private final OverpassClearanceCell demandCell;
    private final CapturedOverpassClearanceCell capturedCell;
    private final String rootSha256;

    /**
     * Sealed marker that restricts issuing: only the verifier's CellIssueProof may implement it,
     * so a caller must hold such a proof object.
     */
    sealed interface IssueProof permits OverpassClearanceRulesVerifier.CellIssueProof { }

    private EvaluatedOverpassClearanceCell(
            OverpassClearanceCell demandCell,
            CapturedOverpassClearanceCell capturedCell) {
        this.demandCell = Objects.requireNonNull(demandCell, "demandCell");
        this.capturedCell = Objects.requireNonNull(capturedCell, "capturedCell");
        // Rejects a capture made for a different demand cell and any facts failing
        // factsSatisfyRules; both checks run before any digest is computed.
        if (!capturedCell.capturedFor(demandCell) || !factsSatisfyRules(capturedCell.facts())) {
            throw new IllegalArgumentException("invalid evaluated overpass clearance cell");
        }
        // The two trailing true values write the dry-air and water flags into the digest, so every
        // root from this class encodes an evaluated pass; changing the tag or the put order
        // changes every root.
        this.rootSha256 = new CanonicalSha256(
                        "dtc-road-network:evaluated-overpass-clearance-cell:v1")
                .put(1L)
                .put(demandCell.rootSha256())
                .put(capturedCell.rootSha256())
                .put(capturedCell.exactState().rootSha256())
                .put(capturedCell.facts().rootSha256())
                .put(true)
                .put(true)
                .finish();
    }

    static EvaluatedOverpassClearanceCell issue(
            IssueProof proof,
            OverpassClearanceCell demandCell,
            CapturedOverpassClearanceCell capturedCell) {
        Objects.requireNonNull(proof, "proof");
        return new EvaluatedOverpassClearanceCell(demandCell, capturedCell);
    }

    public String dimension() { return capturedCell.dimension(); }
    public int x() { return capturedCell.x(); }
    public int y() { return capturedCell.y(); }
    public int z() { return capturedCell.z(); }
    public ChunkKey chunk() { return capturedCell.chunk(); }
    public OverpassClearanceCell demandCell() { return demandCell; }
    public CapturedOverpassClearanceCell capturedCell() { return capturedCell; }
    public PhysicalEvidenceExactState exactState() { return capturedCell.exactState(); }
    public PhysicalEvidenceCellFacts facts() { return capturedCell.facts(); }
    public String rootSha256() { return rootSha256; }
    public boolean rulesSatisfied() { return true; }
    public boolean dryAirEvaluated() { return true; }
    public boolean waterEvaluated() { return true; }
    public boolean trustedCaptureRequired() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }

    /**
     * Uses identity, not equals: the chunk calls this to confirm that each cell wraps exactly the
     * demand and capture objects found at the same list position.
     */
    public boolean evaluatedFor(
            OverpassClearanceCell demandCell,
            CapturedOverpassClearanceCell capturedCell) {
        return this.demandCell == demandCell && this.capturedCell == capturedCell;
    }

    @Override
    public int compareTo(EvaluatedOverpassClearanceCell other) {
        // Orders by dimension, then y, then z, then x; in one dimension and layer, (x=5, z=1)
        // sorts before (x=0, z=2) because z is compared before x.
        int result = dimension().compareTo(other.dimension());
        if (result != 0) {
            return result;
        }
        result = Integer.compare(y(), other.y());
        if (result != 0) {
            return result;
        }
        result = Integer.compare(z(), other.z());
        return result != 0 ? result : Integer.compare(x(), other.x());
    }

    /**
     * All seven conditions must hold; any unknown fact, any protection, a foreign structure, a
     * block entity, a non-air substrate, any fluid or any collision fails the cell.
     */
    private static boolean factsSatisfyRules(PhysicalEvidenceCellFacts facts) {
        return facts.completelyKnown()
                && facts.protection() == PhysicalEvidenceCellFacts.Protection.NONE
                && facts.foreignStructure() == PhysicalEvidenceCellFacts.Presence.ABSENT
                && facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.ABSENT
                && facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE;
    }
}

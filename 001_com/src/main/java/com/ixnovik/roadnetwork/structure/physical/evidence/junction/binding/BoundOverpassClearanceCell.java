/*
 * Validates and freezes one clearance reservation cell that sits directly above or below a bridge
 * anchor, together with the evidence behind it. The two package factories choose the kind and both
 * call one constructor. That constructor first checks that the junction write, the anchor and the
 * primary route line up. It then branches: an underdeck binding must come from the evaluated
 * overpass rules for a cell below deck level, and a headroom binding must come from a captured
 * dry-air cell above it. Either way it copies the chosen evidence's state, facts and roots into
 * shared fields and hashes everything into rootSha256, which also breaks ties in the natural
 * ordering.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.EvaluatedPhysicalEvidenceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceExactState;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.EvaluatedOverpassClearanceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.EvaluatedOverpassClearanceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.OverpassClearanceCell;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * A clearance reservation cell bound to a bridge anchor, backed either by an evaluated underdeck
 * cell or by a captured dry-air headroom cell.
 *
 * <p>Authentication, physical safety, world access, chunk loading, persistence, and
 * materialization remain unauthorized.</p>
 */
public final class BoundOverpassClearanceCell implements Comparable<BoundOverpassClearanceCell> {
    private final OverpassClearanceBindingKind kind;
    private final JunctionWriteCell junctionWrite;
    private final String encounterId;
    private final String junctionRootSha256;
    private final String junctionPlanRootSha256;
    private final String primaryRouteId;
    private final int primaryLevelY;
    private final PhysicalStructureClaim anchor;
    /**
     * The underdeck pair and the headroom pair are mutually exclusive: the constructor requires
     * the pair that does not match kind to be null.
     */
    private final EvaluatedOverpassClearanceRules underdeckRules;
    private final EvaluatedOverpassClearanceCell underdeckCell;
    private final EvaluatedPhysicalEvidenceRules headroomRules;
    private final CapturedPhysicalEvidenceCell headroomCell;
    /**
     * These four fields are filled from whichever evidence source kind selects, so readers get
     * exactState, facts and both roots without branching on kind.
     */
    private final PhysicalEvidenceExactState exactState;
    private final PhysicalEvidenceCellFacts facts;
    private final String proofRootSha256;
    private final String sourceDescriptorRootSha256;
    private final String rootSha256;

    private BoundOverpassClearanceCell(
            OverpassClearanceBindingKind kind,
            JunctionWriteCell junctionWrite,
            String encounterId,
            String junctionRootSha256,
            String junctionPlanRootSha256,
            String primaryRouteId,
            int primaryLevelY,
            PhysicalStructureClaim anchor,
            EvaluatedOverpassClearanceRules underdeckRules,
            EvaluatedOverpassClearanceCell underdeckCell,
            PreparedPhysicalEvidenceDemand headroomDemand,
            CapturedPhysicalEvidenceSnapshot headroomSnapshot,
            EvaluatedPhysicalEvidenceRules headroomRules,
            CapturedPhysicalEvidenceCell headroomCell,
            PhysicalStructurePlan sourcePlan) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.junctionWrite = Objects.requireNonNull(junctionWrite, "junctionWrite");
        this.encounterId = requireText(encounterId, "encounterId");
        this.junctionRootSha256 = requireRoot(junctionRootSha256, "junctionRootSha256");
        this.junctionPlanRootSha256 = requireRoot(junctionPlanRootSha256, "junctionPlanRootSha256");
        this.primaryRouteId = requireText(primaryRouteId, "primaryRouteId");
        this.primaryLevelY = primaryLevelY;
        this.anchor = Objects.requireNonNull(anchor, "anchor");
        this.underdeckRules = underdeckRules;
        this.underdeckCell = underdeckCell;
        this.headroomRules = headroomRules;
        this.headroomCell = headroomCell;
        // sourcePlan is not stored. It is used only to confirm the headroom rules were issued for
        // this plan, yet it must be non-null for both kinds.
        Objects.requireNonNull(sourcePlan, "physicalPlan");
        RoadPosition position = junctionWrite.position();
        PreparedBlockWrite blockWrite = anchor.write();
        // The reservation must share x and z with the anchor's block write, and that write's y
        // must equal primaryLevelY, so the anchor is the deck-level block of the primary route
        // directly over or under the cell. Example: an anchor write at (10, 64, -3) with
        // primaryLevelY 64 accepts only junction writes at x 10, z -3.
        if (junctionWrite.role() != JunctionWriteRole.CLEARANCE_RESERVATION
                || position.x() != blockWrite.x()
                || position.z() != blockWrite.z()
                || blockWrite.y() != primaryLevelY
                || !primaryRouteId.equals(anchor.routeId())
                || !anchor.structureKind().isBridge()) {
            throw new IllegalArgumentException("invalid overpass clearance anchor binding");
        }
        if (kind == OverpassClearanceBindingKind.UNDERDECK) {
            Objects.requireNonNull(underdeckRules, "underdeckRules");
            Objects.requireNonNull(underdeckCell, "underdeckCell");
            // Underdeck cells must lie strictly below deck level. The demand cell must hold the
            // very same junction write and anchor instances (reference comparison), and the rules
            // must return this same evaluated cell at the position. With primaryLevelY 64, y 63
            // passes and y 64 fails.
            if (headroomDemand != null
                    || headroomSnapshot != null
                    || headroomRules != null
                    || headroomCell != null
                    || position.y() >= primaryLevelY
                    || underdeckCell.demandCell().junctionWrite() != junctionWrite
                    || underdeckCell.demandCell().overheadAnchor() != anchor
                    || underdeckRules
                            .cell(
                                    position.dimension(),
                                    position.x(),
                                    position.y(),
                                    position.z())
                            .orElse(null)
                            != underdeckCell
                    || !isUnderdeckRole(anchor.role())) {
                throw new IllegalArgumentException("invalid evaluated underdeck binding");
            }
            exactState = underdeckCell.exactState();
            facts = underdeckCell.facts();
            proofRootSha256 = underdeckRules.rootSha256();
            sourceDescriptorRootSha256 = underdeckRules.sourceDescriptorRootSha256();
        } else {
            // This branch handles every kind other than UNDERDECK and requires the whole generic
            // evidence chain: demand, snapshot, rules and captured cell.
            Objects.requireNonNull(headroomDemand, "genericDemand");
            Objects.requireNonNull(headroomSnapshot, "genericSnapshot");
            Objects.requireNonNull(headroomRules, "headroomRules");
            Objects.requireNonNull(headroomCell, "headroomCell");
            // Headroom cells must lie strictly above deck level: with primaryLevelY 64, y 65
            // passes, and y 64 is rejected by both branches. The demand must list BRIDGE_CLEARANCE
            // at the position, and the snapshot must hold this same captured cell there. The
            // cell's purposes must equal the demand's purposes at that spot. The rules must have
            // been issued for this plan, demand and snapshot, and must be satisfied. The captured
            // facts must describe dry air.
            if (underdeckRules != null
                    || underdeckCell != null
                    || position.y() <= primaryLevelY
                    || !isHeadroomRole(anchor.role())
                    || !headroomDemand
                            .purposesAt(position.dimension(), position.x(), position.y(), position.z())
                            .contains(PhysicalEvidencePurpose.BRIDGE_CLEARANCE)
                    || headroomSnapshot
                            .cell(position.dimension(), position.x(), position.y(), position.z())
                            .orElse(null)
                            != headroomCell
                    || !headroomCell.purposes()
                            .equals(headroomDemand.purposesAt(
                                    position.dimension(), position.x(),
                                    position.y(), position.z()))
                    || !headroomRules.issuedFor(sourcePlan,
                            headroomDemand, headroomSnapshot)
                    || !headroomRules.rulesSatisfied()
                    || !dryAir(headroomCell.facts())) {
                throw new IllegalArgumentException("invalid evaluated headroom binding");
            }
            exactState = headroomCell.exactState();
            facts = headroomCell.facts();
            proofRootSha256 = headroomRules.rootSha256();
            // Headroom takes its descriptor root from the snapshot, while underdeck takes it from
            // the rules.
            sourceDescriptorRootSha256 = headroomSnapshot.sourceDescriptor().rootSha256();
        }
        // The digest covers kind, position, junction identity, route and level, anchor roots and
        // the adopted evidence roots, so changing any of them changes the root. The tag string
        // versions the layout.
        rootSha256 = new CanonicalSha256("dtc-road-network:bound-overpass-clearance-cell:v1")
                .put(kind.name())
                .put(position.canonicalToken())
                .put(junctionWrite.rootSha256())
                .put(encounterId)
                .put(junctionRootSha256)
                .put(junctionPlanRootSha256)
                .put(primaryRouteId)
                .put(primaryLevelY)
                .put(anchor.rootSha256())
                .put(anchor.manifestRootSha256())
                .put(exactState.rootSha256())
                .put(facts.rootSha256())
                .put(proofRootSha256)
                .put(sourceDescriptorRootSha256)
                .finish();
    }

    /**
     * Encounter, junction roots, route, level and anchor are copied from the evaluated cell's
     * demand, so they agree with underdeckCell by construction. A null evaluated fails with
     * NullPointerException before the constructor runs.
     */
    static BoundOverpassClearanceCell issueUnderdeck(
            IssueProof proof,
            JunctionWriteCell write,
            EvaluatedOverpassClearanceRules rules,
            EvaluatedOverpassClearanceCell evaluated,
            PhysicalStructurePlan sourcePlan) {
        Objects.requireNonNull(proof, "proof");
        OverpassClearanceCell demand = evaluated.demandCell();
        return new BoundOverpassClearanceCell(
                OverpassClearanceBindingKind.UNDERDECK,
                write,
                demand.encounterId(),
                demand.junctionRootSha256(),
                demand.junctionPlanRootSha256(),
                demand.primaryRouteId(),
                demand.primaryLevelY(),
                demand.overheadAnchor(),
                rules,
                evaluated,
                null,
                null,
                null,
                null,
                sourcePlan);
    }

    /**
     * Unlike issueUnderdeck, the caller passes encounter metadata and the anchor directly. The
     * constructor checks them against the junction write and their text or root format, not
     * against the captured evidence.
     */
    static BoundOverpassClearanceCell issueHeadroom(
            IssueProof proof,
            JunctionWriteCell write,
            String encounterId,
            String junctionRootSha256,
            String junctionPlanRootSha256,
            String primaryRouteId,
            int primaryLevelY,
            PhysicalStructureClaim anchor,
            PreparedPhysicalEvidenceDemand headroomDemand,
            CapturedPhysicalEvidenceSnapshot headroomSnapshot,
            EvaluatedPhysicalEvidenceRules headroomRules,
            CapturedPhysicalEvidenceCell captured,
            PhysicalStructurePlan sourcePlan) {
        Objects.requireNonNull(proof, "proof");
        return new BoundOverpassClearanceCell(
                OverpassClearanceBindingKind.HEADROOM,
                write,
                encounterId,
                junctionRootSha256,
                junctionPlanRootSha256,
                primaryRouteId,
                primaryLevelY,
                anchor,
                null,
                null,
                headroomDemand,
                headroomSnapshot,
                headroomRules,
                captured,
                sourcePlan);
    }

    public OverpassClearanceBindingKind kind() {
        return kind;
    }

    /**
     * Position, chunk and the coordinate getters all read from the junction write, so the cell
     * keeps no separate location.
     */
    public RoadPosition position() {
        return junctionWrite.position();
    }

    public String dimension() {
        return position().dimension();
    }

    public int x() {
        return position().x();
    }

    public int y() {
        return position().y();
    }

    public int z() {
        return position().z();
    }

    public ChunkKey chunk() {
        return junctionWrite.chunk();
    }

    public JunctionWriteCell junctionWrite() {
        return junctionWrite;
    }

    public String encounterId() {
        return encounterId;
    }

    public String junctionRootSha256() {
        return junctionRootSha256;
    }

    public String junctionPlanRootSha256() {
        return junctionPlanRootSha256;
    }

    public String primaryRouteId() {
        return primaryRouteId;
    }

    public int primaryLevelY() {
        return primaryLevelY;
    }

    public PhysicalStructureClaim anchor() {
        return anchor;
    }

    public PhysicalStructureRole anchorRole() {
        return anchor.role();
    }

    public String manifestRootSha256() {
        return anchor.manifestRootSha256();
    }

    /**
     * Present only for UNDERDECK bindings, because the other branch rejects a non-null
     * underdeckCell.
     */
    public Optional<EvaluatedOverpassClearanceCell> underdeckEvaluation() {
        return Optional.ofNullable(underdeckCell);
    }

    /**
     * Present only for headroom bindings, because the underdeck branch rejects a non-null
     * headroomCell.
     */
    public Optional<CapturedPhysicalEvidenceCell> headroomCapture() {
        return Optional.ofNullable(headroomCell);
    }

    public PhysicalEvidenceExactState exactState() {
        return exactState;
    }

    public PhysicalEvidenceCellFacts facts() {
        return facts;
    }

    public String proofRootSha256() {
        return proofRootSha256;
    }

    public String sourceDescriptorRootSha256() {
        return sourceDescriptorRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * The four getters from here return a constant true for every instance, whatever the kind or
     * evidence.
     */
    public boolean rulesSatisfied() {
        return true;
    }

    public boolean dryAirEvaluated() {
        return true;
    }

    public boolean waterEvaluated() {
        return true;
    }

    public boolean trustedCaptureRequired() {
        return true;
    }

    /**
     * The six getters from here return a constant false for every instance.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean safetyVerified() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    @Override
    public int compareTo(BoundOverpassClearanceCell other) {
        // The order compares canonical position, then kind, then encounterId, and finally
        // rootSha256. Two bindings with the same cell, kind and encounter therefore still get a
        // definite order, and a result of zero means equal roots.
        int result = RoadPosition.CANONICAL_ORDER.compare(position(), other.position());
        if (result == 0) {
            result = kind.compareTo(other.kind);
        }
        if (result == 0) {
            result = encounterId.compareTo(other.encounterId);
        }
        return result != 0 ? result : rootSha256.compareTo(other.rootSha256);
    }

    /**
     * Underdeck accepts rail bases as well as decks and walkways, while isHeadroomRole leaves out
     * rail bases, so a rail-base anchor can only back a cell below it.
     */
    static boolean isUnderdeckRole(PhysicalStructureRole role) {
        return role == PhysicalStructureRole.BRIDGE_DECK
                || role == PhysicalStructureRole.BRIDGE_WALKWAY
                || role == PhysicalStructureRole.BRIDGE_RAIL_BASE;
    }

    static boolean isHeadroomRole(PhysicalStructureRole role) {
        return role == PhysicalStructureRole.BRIDGE_DECK
                || role == PhysicalStructureRole.BRIDGE_WALKWAY;
    }

    /**
     * Dry air requires completely known facts: no protection, no foreign structure, no block
     * entity, an AIR substrate, no fluid and no collision. Any unknown or differing fact fails.
     */
    static boolean dryAir(PhysicalEvidenceCellFacts facts) {
        return facts.completelyKnown()
                && facts.protection() == PhysicalEvidenceCellFacts.Protection.NONE
                && facts.foreignStructure() == PhysicalEvidenceCellFacts.Presence.ABSENT
                && facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.ABSENT
                && facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE;
    }

    /**
     * Rejects null, blank, longer than 512 characters, or any ISO control code point. For example,
     * "route\n1" fails on the newline.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null
                || value.isBlank()
                || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + fieldName);
        }
        return value;
    }

    /**
     * Only values accepted by CanonicalSha256.isSha256 pass; anything else, null included, is
     * rejected with the field name.
     */
    private static String requireRoot(String value, String fieldName) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + fieldName);
        }
        return value;
    }

    /**
     * Capability proof that only {@link OverpassClearanceBindingCompiler} can provide.
     */
    sealed interface IssueProof permits OverpassClearanceBindingCompiler.CellIssueProof {
    }
}

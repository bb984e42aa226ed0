/*
 * An immutable material intent for one physical source shape that records its semantic kind, its
 * stair direction, and either a material role or a clearance reservation. Instances are created
 * only through issue, which needs an IssueProof. That interface is sealed to
 * ViewpointMaterialIntentCompiler.SourceIssueProof, so only the compiler's proof holder can create
 * intents. The constructor re-decodes the semantic from the shape's source claim and rejects
 * inconsistent combinations. It then derives a digest from the shape digest and the resolved
 * fields.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalSourceShape;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/** Material source intent; only holders of an {@link IssueProof} can issue it. */
public final class ViewpointMaterialSourceIntent {
    /**
     * Ordering depends only on the source shape, so two intents over equal shapes compare as
     * equal.
     */
    public static final Comparator<ViewpointMaterialSourceIntent> CANONICAL_ORDER =
            Comparator.comparing(ViewpointMaterialSourceIntent::sourceShape);

    private final ViewpointPhysicalSourceShape sourceShape;
    private final ViewpointPhysicalIntentKind semanticKind;
    private final Optional<StairPlanner.Direction> semanticStairDirection;
    private final Optional<MaterialRole> materialRole;
    private final boolean clearanceReservation;
    private final String rootSha256;

    /**
     * The proof is only null-checked. What restricts callers is that the proof type is required at
     * all.
     */
    private ViewpointMaterialSourceIntent(IssueProof proof,
                                          ViewpointPhysicalSourceShape sourceShape,
                                          ViewpointPhysicalIntentKind.Semantic semantic,
                                          Optional<MaterialRole> materialRole,
                                          boolean clearanceReservation) {
        Objects.requireNonNull(proof, "proof");
        this.sourceShape = Objects.requireNonNull(sourceShape, "sourceShape");
        ViewpointPhysicalIntentKind.Semantic sourceSemantic =
                ViewpointPhysicalIntentKind.decode(sourceShape.sourceClaim());
        ViewpointPhysicalIntentKind.Semantic decodedFromConstructorArgument =
                Objects.requireNonNull(semantic, "semantic");
        // The semantic passed in must equal the one decoded from the shape's source claim, so an
        // intent cannot claim a meaning its shape does not carry.
        if (!sourceSemantic.equals(decodedFromConstructorArgument)) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SEMANTIC_MISMATCH");
        }
        semantic = decodedFromConstructorArgument;
        semanticKind = semantic.kind();
        semanticStairDirection = semantic.stairDirection();
        this.materialRole = Objects.requireNonNull(materialRole, "materialRole");
        this.clearanceReservation = clearanceReservation;
        // Four rules apply here. There must be exactly one of role or reservation. A reservation
        // is allowed exactly when the shape is RESERVATION_ONLY. Unresolved shapes are rejected.
        // An ASCENDING_STAIR shape is allowed only for a STAIR_TREAD whose direction equals the
        // shape's ascending direction.
        if (materialRole.isPresent() == clearanceReservation
                || clearanceReservation != (sourceShape.kind() == ViewpointPhysicalShapeKind.RESERVATION_ONLY)
                || sourceShape.kind().unresolved()
                || (sourceShape.kind() == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                && (semanticKind != ViewpointPhysicalIntentKind.STAIR_TREAD
                || !semanticStairDirection.equals(sourceShape.ascendingDirection())))) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_SOURCE");
        }
        // Absent direction and role are written as "NONE", and the digest ends with a fixed false
        // entry.
        rootSha256 = new CanonicalSha256("dtc-road-network:viewpoint-material-source-intent:v1")
                .put(sourceShape.rootSha256())
                .put(semanticKind.name())
                .put(semanticStairDirection.map(Enum::name).orElse("NONE"))
                .put(materialRole.map(Enum::name).orElse("NONE"))
                .put(clearanceReservation)
                .put(false)
                .finish();
    }

    /**
     * Package-private, and it needs an IssueProof, so code outside the sealed permit cannot supply
     * the proof.
     */
    static ViewpointMaterialSourceIntent issue(IssueProof proof,
                                               ViewpointPhysicalSourceShape sourceShape,
                                               ViewpointPhysicalIntentKind.Semantic semantic,
                                               Optional<MaterialRole> materialRole,
                                               boolean clearanceReservation) {
        return new ViewpointMaterialSourceIntent(proof, sourceShape, semantic, materialRole, clearanceReservation);
    }

    public ViewpointPhysicalSourceShape sourceShape() { return sourceShape; }
    public ViewpointPhysicalIntentKind semanticKind() { return semanticKind; }
    public Optional<StairPlanner.Direction> semanticStairDirection() { return semanticStairDirection; }
    public Optional<MaterialRole> materialRole() { return materialRole; }
    public boolean clearanceReservation() { return clearanceReservation; }
    /**
     * Both flags are constant false for every instance.
     */
    public boolean exactBlockStateResolved() { return false; }
    public boolean exactWriteResolved() { return false; }
    public String rootSha256() { return rootSha256; }

    /**
     * Sealed with a single permitted type, so no other class can implement the proof and call
     * issue.
     */
    sealed interface IssueProof permits ViewpointMaterialIntentCompiler.SourceIssueProof { }
}

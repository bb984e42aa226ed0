/*
 * Builds an immutable, content-addressed plan of core-road block writes grouped by dimension and
 * chunk, plus optional reservation chunks, and checks it against the receipts of the stages that
 * produced it. Package-private issue factories, each needing an IssueProof, all lead into one
 * constructor. That constructor indexes chunks and claims, rejects duplicates and conflicts with
 * reserved cells, and cross-checks receipt counters and upstream roots. It then derives
 * chunk-index and plan digests under a domain tag chosen by the binding: bridge-support extension,
 * physical signs, multi-city gateway or plain. A bridge-support plan wraps a base plan and must
 * keep every base claim and reservation chunk by identity, adding only extension claims.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable, hash-rooted set of core-road write chunks and reservation chunks. It never authorizes materialization.
 */
public final class CoreRoadWritePlan {
    /**
     * Upstream digests; each must pass require, and validateBaseReceipt demands that each equals
     * the matching root recorded in receipt.
     */
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String heightProfileRootSha256;
    private final String geometryPolicyRootSha256;
    private final String surfacePlanRootSha256;
    private final String gatewayWritePlanRootSha256;
    private final String gatewayTransitionPlanRootSha256;
    private final String gatewayAttachmentSetRootSha256;
    private final String physicalStructurePlanRootSha256;
    private final String physicalGeometryBindingRootSha256;
    private final String physicalManifestSetRootSha256;
    private final String limitsRootSha256;
    /**
     * Receipt of the base compile; in a bridge-support plan this is the base plan's own receipt
     * object, so its chunk and claim counters describe the base, not the merged output.
     */
    private final CoreRoadWriteReceipt receipt;
    /**
     * Null unless physical signs are bound; when set, physicalSignLimits is set too and at least
     * one claim has source PHYSICAL_SIGN.
     */
    private final CorePhysicalSignMergeReceipt physicalSignReceipt;
    private final CorePhysicalSignMergeLimits physicalSignLimits;
    /**
     * Non-null only for a bridge-support extension; then the extension receipt and limits are
     * non-null as well, and the base must not itself be an extension, so chains are one level
     * deep.
     */
    private final CoreRoadWritePlan bridgeSupportBasePlan;
    private final CoreBridgeSupportExtensionReceipt bridgeSupportExtensionReceipt;
    private final CoreBridgeSupportExtensionLimits bridgeSupportExtensionLimits;
    private final boolean multiCityGateway;
    /**
     * Keyed and iterated in Address order (dimension, then chunk), which fixes the order of slice
     * digests in the chunk index hash.
     */
    private final NavigableMap<Address, CoreRoadWriteChunk> chunks;
    private final NavigableMap<Address, CoreRoadReservationChunk> reservationChunks;
    private final String chunkIndexRootSha256;
    /**
     * Empty string when no physical signs are bound; the accessor turns that into an empty
     * Optional.
     */
    private final String reservationChunkIndexRootSha256;
    /**
     * True when at least one chunk reports vehicleCapable.
     */
    private final boolean vehicleCapable;
    /**
     * Sum of claim counts over all chunks, extension claims included in a bridge-support plan.
     */
    private final int totalClaims;
    /**
     * Plan digest; its domain tag and inputs depend on the binding, as chosen at the end of the
     * constructor.
     */
    private final String rootSha256;

    /**
     * Each issue factory requires a non-null proof, and sealing limits the proof to the two
     * compiler types named here.
     */
    sealed interface IssueProof permits CoreRoadWritePlanCompiler.CoreIssueProof,
            CoreBridgeSupportExtensionCompiler.BridgeSupportIssueProof {}
    /**
     * Shortcut for a plain plan: no physical-sign receipt or limits, no reservations, no
     * bridge-support base, and the multi-city flag false.
     */
    private CoreRoadWritePlan(String graph, String engineering, String alignment, String height,
                              String geometry, String surface, String gateway, String gatewayTransition,
                              String gatewayAttachment, String physicalStructure, String physicalGeometry,
                              String physicalManifest, String limits, CoreRoadWriteReceipt receipt,
                              Collection<CoreRoadWriteChunk> values) {
        this(graph, engineering, alignment, height, geometry, surface, gateway, gatewayTransition,
                gatewayAttachment, physicalStructure, physicalGeometry, physicalManifest, limits, receipt,
                values, null, null, java.util.List.of(), null, null, null, false);
    }
    /**
     * Validates in a fixed order: root and receipt fields first, because validateBaseReceipt reads
     * them. Then come chunk and claim indexing, reservations against the claim index, and the
     * binding checks. Next the chunk-index digest is computed, and only then does the
     * bridge-support check run, because it compares the extension receipt with that fresh digest.
     * Any violation throws IllegalArgumentException, so no plan is created.
     */
    private CoreRoadWritePlan(String graph, String engineering, String alignment, String height,
                              String geometry, String surface, String gateway, String gatewayTransition,
                              String gatewayAttachment, String physicalStructure, String physicalGeometry,
                              String physicalManifest, String limits, CoreRoadWriteReceipt receipt,
                              Collection<CoreRoadWriteChunk> values,
                              CorePhysicalSignMergeReceipt physicalSignReceipt,
                              CorePhysicalSignMergeLimits physicalSignLimits,
                              Collection<CoreRoadReservationChunk> inputReservations,
                              CoreRoadWritePlan bridgeSupportBasePlan,
                              CoreBridgeSupportExtensionReceipt bridgeSupportExtensionReceipt,
                              CoreBridgeSupportExtensionLimits bridgeSupportExtensionLimits,
                              boolean multiCityGateway) {
        graphRootSha256 = require(graph, "graphRootSha256");
        engineeringRootSha256 = require(engineering, "engineeringRootSha256");
        alignmentRootSha256 = require(alignment, "alignmentRootSha256");
        heightProfileRootSha256 = require(height, "heightProfileRootSha256");
        geometryPolicyRootSha256 = require(geometry, "geometryPolicyRootSha256");
        surfacePlanRootSha256 = require(surface, "surfacePlanRootSha256");
        gatewayWritePlanRootSha256 = require(gateway, "gatewayWritePlanRootSha256");
        gatewayTransitionPlanRootSha256 = require(gatewayTransition, "gatewayTransitionPlanRootSha256");
        gatewayAttachmentSetRootSha256 = require(gatewayAttachment, "gatewayAttachmentSetRootSha256");
        physicalStructurePlanRootSha256 = require(physicalStructure, "physicalStructurePlanRootSha256");
        physicalGeometryBindingRootSha256 = require(physicalGeometry, "physicalGeometryBindingRootSha256");
        physicalManifestSetRootSha256 = require(physicalManifest, "physicalManifestSetRootSha256");
        limitsRootSha256 = require(limits, "limitsRootSha256");
        // Unlike the optional receipts below, the base receipt is required for every binding.
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.physicalSignReceipt = physicalSignReceipt;
        this.physicalSignLimits = physicalSignLimits;
        this.bridgeSupportBasePlan = bridgeSupportBasePlan;
        this.bridgeSupportExtensionReceipt = bridgeSupportExtensionReceipt;
        this.bridgeSupportExtensionLimits = bridgeSupportExtensionLimits;
        this.multiCityGateway = multiCityGateway;
        Objects.requireNonNull(values, "chunks");
        Collection<CoreRoadReservationChunk> submittedReservations =
                Objects.requireNonNull(inputReservations, "reservationChunks");
        // All three bridge-support inputs must be present together or absent together; this must
        // precede the loop, which reads bridgeSupportExtensionLimits whenever a base plan is
        // given.
        if ((bridgeSupportBasePlan != null) != (bridgeSupportExtensionReceipt != null)
                || (bridgeSupportBasePlan != null) != (bridgeSupportExtensionLimits != null)) {
            throw new IllegalArgumentException("invalid core-road bridge-support binding");
        }
        NavigableMap<Address, CoreRoadWriteChunk> indexed = new TreeMap<>();
        // Claims indexed by exact cell across all chunks, so two chunks cannot write the same
        // block; the map is reused for the reservation check and for the bridge-support identity
        // checks.
        NavigableMap<Cell, CoreRoadWriteClaim> claims = new TreeMap<>();
        int count = 0;
        int physicalClaims = 0;
        int bridgeClaims = 0;
        boolean vehicle = false;
        // An empty values collection is accepted here; it then has to match a receipt reporting
        // zero chunks and zero claims.
        for (CoreRoadWriteChunk slice : values) {
            Objects.requireNonNull(slice, "chunk");
            // The per-chunk claim cap applies only to bridge-support plans; with maxClaimsPerChunk
            // 64, for example, a chunk holding 65 claims is rejected.
            if (bridgeSupportBasePlan != null && slice.claims().size()
                    > bridgeSupportExtensionLimits.maxClaimsPerChunk()) {
                throw new IllegalArgumentException("bridge-support core chunk exceeds issued limit");
            }
            Address key = new Address(slice.dimension(), slice.chunk());
            // putIfAbsent returns the earlier entry on a repeated key, so a second chunk with the
            // same dimension and chunk key is rejected instead of silently replacing the first.
            if (indexed.putIfAbsent(key, slice) != null) {
                throw new IllegalArgumentException("duplicate core-road write chunk");
            }
            // addExact throws ArithmeticException on int overflow instead of wrapping the total.
            count = Math.addExact(count, slice.claims().size());
            vehicle |= slice.vehicleCapable();
            for (CoreRoadWriteClaim claim : slice.claims()) {
                // Cell includes the dimension, so equal x, y, z in different dimensions do not
                // collide.
                if (claims.putIfAbsent(new Cell(slice.dimension(), claim.write().x(),
                        claim.write().y(), claim.write().z()), claim) != null) {
                    throw new IllegalArgumentException("duplicate core-road write position");
                }
                // These source counters feed later checks: physicalClaims goes to the
                // physical-sign binding and receipt, and bridgeClaims to the extension receipt.
                if (claim.source() == CoreRoadWriteSource.PHYSICAL_SIGN) physicalClaims++;
                if (claim.source() == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION) bridgeClaims++;
            }
        }
        // For a bridge-support plan the receipt is the base plan's, so it is checked against the
        // base's counts. For example, a base of 4 chunks and 100 claims merged with 1 new chunk of
        // 10 claims gives 5 and 110 here, yet the receipt must still say 4 and 100.
        validateBaseReceipt(bridgeSupportBasePlan == null ? indexed.size()
                : bridgeSupportBasePlan.chunkCount(), bridgeSupportBasePlan == null ? count
                : bridgeSupportBasePlan.totalClaims());
        // Reservation chunks follow the same duplicate and overflow rules as write chunks. In a
        // bridge-support plan these are the base plan's reservation slices, so extension claims
        // are tested against base reservations as well.
        NavigableMap<Address, CoreRoadReservationChunk> reservationMap = new TreeMap<>();
        int reservations = 0;
        for (CoreRoadReservationChunk reservationSlice : submittedReservations) {
            Objects.requireNonNull(reservationSlice, "reservationChunk");
            if (reservationMap.putIfAbsent(new Address(reservationSlice.dimension(),
                    reservationSlice.chunk()), reservationSlice) != null) {
                throw new IllegalArgumentException("duplicate core-road reservation chunk");
            }
            reservations = Math.addExact(reservations, reservationSlice.reservations().size());
            for (CoreRoadReservation reservation : reservationSlice.reservations()) {
                // A reserved cell with no claim passes; only a claim at the same dimension and
                // position is tested against the rule below.
                RoadPosition position = reservation.position();
                CoreRoadWriteClaim claim = claims.get(new Cell(position.dimension(),
                        position.x(), position.y(), position.z()));
                // A reserved cell may only be excavated to air, and never by a physical sign.
                if (claim != null && (claim.source() == CoreRoadWriteSource.PHYSICAL_SIGN
                        || claim.write().materialRole() != MaterialRole.EXCAVATED_AIR)) {
                    throw new IllegalArgumentException("write violates core-road reservation");
                }
            }
        }
        // Read-only views over maps created in this constructor, so no caller holds a reference
        // that could change them.
        chunks = Collections.unmodifiableNavigableMap(indexed);
        reservationChunks = Collections.unmodifiableNavigableMap(reservationMap);
        vehicleCapable = vehicle;
        totalClaims = count;
        // Physical signs count as bound purely by the presence of the sign receipt, matching
        // physicalSignsBound().
        boolean physicalSignsBound = physicalSignReceipt != null;
        // Multi-city gateway and physical signs are mutually exclusive; issuePhysicalSigns rejects
        // the same combination before reaching here.
        if (multiCityGateway && physicalSignsBound) {
            throw new IllegalArgumentException("multi-city gateway requires a versioned downstream core variant");
        }
        // The receipt must be present exactly when the limits are present and exactly when at
        // least one PHYSICAL_SIGN claim exists, and reservations may exist only with signs bound.
        // For example, a sign receipt with no PHYSICAL_SIGN claims fails, as does a plain plan
        // with any reservation chunk.
        if (physicalSignsBound != (physicalSignLimits != null)
                || physicalSignsBound != (physicalClaims > 0)
                || (!physicalSignsBound && !reservationMap.isEmpty())) {
            throw new IllegalArgumentException("invalid core-road physical-sign binding");
        }
        // Run only once all three sign bindings are known to agree, so the receipt and limits are
        // non-null here.
        if (physicalSignsBound) {
            validatePhysicalSignReceipt(physicalSignLimits, physicalClaims, reservations, reservationMap.size());
        }
        // Tag precedence is bridge-support, then physical signs, then multi-city gateway, then
        // plain; a bridge-support plan over a physical-sign base therefore uses the bridge-support
        // tag.
        String chunkIndexDomain =
                bridgeSupportBasePlan != null
                        ? "dtc-road-network:core-road-write-chunk-index:v3-bridge-support-extension"
                        : physicalSignsBound
                        ? "dtc-road-network:core-road-write-chunk-index:v2-physical-sign"
                        : multiCityGateway
                        ? "dtc-road-network:core-road-write-chunk-index:v2-multi-city-gateway"
                        : "dtc-road-network:core-road-write-chunk-index:v1";
        CanonicalSha256 chunkHash = new CanonicalSha256(chunkIndexDomain);
        // A bridge-support index is also bound to the base plan root and the extension plan root;
        // bridgeSupportChunkIndexRoot repeats exactly this sequence.
        if (bridgeSupportBasePlan != null) {
            chunkHash.put(bridgeSupportBasePlan.rootSha256())
                    .put(bridgeSupportExtensionReceipt.extensionPlanRootSha256());
        }
        // Counts go in before the slice digests, and TreeMap iteration makes the digest
        // independent of the order in which chunks were submitted.
        chunkHash.put(indexed.size()).put(count);
        indexed.values().forEach(slice -> chunkHash.put(slice.rootSha256()));
        chunkIndexRootSha256 = chunkHash.finish();
        if (physicalSignsBound) {
            CanonicalSha256 reservationHash = new CanonicalSha256(
                    "dtc-road-network:core-road-reservation-chunk-index:v1")
                    .put(reservationMap.size()).put(reservations);
            // Reservation slice digests are added in Address order, so submission order does not
            // change this root either.
            reservationMap.values().forEach(slice -> reservationHash.put(slice.rootSha256()));
            reservationChunkIndexRootSha256 = reservationHash.finish();
        } else {
            reservationChunkIndexRootSha256 = "";
        }
        // Runs only after chunkIndexRootSha256 is set, because it compares that value with the
        // receipt's output index root.
        if (bridgeSupportBasePlan != null) {
            validateBridgeSupportExtension(bridgeClaims, indexed.size(), count, claims, reservationMap);
            // Chains in the base plan root and the extension receipt and limits roots.
            // Physical-sign fields enter only through the base plan root, not one by one.
            rootSha256 = new CanonicalSha256("dtc-road-network:core-road-write-plan:v3-bridge-support-extension")
                    .put(bridgeSupportBasePlan.rootSha256()).put(graphRootSha256).put(engineeringRootSha256)
                    .put(alignmentRootSha256).put(heightProfileRootSha256).put(geometryPolicyRootSha256)
                    .put(surfacePlanRootSha256).put(gatewayWritePlanRootSha256)
                    .put(gatewayTransitionPlanRootSha256).put(gatewayAttachmentSetRootSha256)
                    .put(physicalStructurePlanRootSha256).put(physicalGeometryBindingRootSha256)
                    .put(physicalManifestSetRootSha256).put(limitsRootSha256).put(receipt.rootSha256())
                    .put(bridgeSupportExtensionReceipt.rootSha256())
                    .put(bridgeSupportExtensionLimits.rootSha256()).put(chunkIndexRootSha256)
                    .put(reservationChunkIndexRootSha256).put(vehicleCapable).finish();
        } else if (physicalSignsBound) {
            // Extends the plain inputs with every sign-receipt digest, the route revision and the
            // reservation index root.
            rootSha256 = new CanonicalSha256("dtc-road-network:core-road-write-plan:v2-physical-sign")
                    .put(graphRootSha256).put(engineeringRootSha256).put(alignmentRootSha256)
                    .put(heightProfileRootSha256).put(geometryPolicyRootSha256).put(surfacePlanRootSha256)
                    .put(gatewayWritePlanRootSha256).put(gatewayTransitionPlanRootSha256)
                    .put(gatewayAttachmentSetRootSha256).put(physicalStructurePlanRootSha256)
                    .put(physicalGeometryBindingRootSha256).put(physicalManifestSetRootSha256)
                    .put(limitsRootSha256).put(receipt.rootSha256())
                    .put(physicalSignReceipt.physicalSignPlanSetRootSha256())
                    .put(physicalSignReceipt.physicalSignArtifactSha256())
                    .put(physicalSignReceipt.topologyReferenceSetRootSha256())
                    .put(physicalSignReceipt.authorizationBindingRootSha256())
                    .put(physicalSignReceipt.topologySignPlanRootSha256())
                    .put(physicalSignReceipt.projectionRootSha256())
                    .put(physicalSignReceipt.localizedLayoutPlanRootSha256())
                    .put(physicalSignReceipt.replayRootSha256())
                    .put(physicalSignReceipt.routingTopologyRootSha256())
                    .put(physicalSignReceipt.verifiedPhysicalSignsRootSha256())
                    .put(physicalSignReceipt.limitsRootSha256())
                    .put(physicalSignReceipt.routeRevision())
                    .put(physicalSignReceipt.rootSha256())
                    .put(chunkIndexRootSha256).put(reservationChunkIndexRootSha256)
                    .put(vehicleCapable).finish();
        } else {
            // Plain and multi-city plans hash the same fields and differ only in domain tag, so
            // the flag alone changes the root.
            rootSha256 = new CanonicalSha256(multiCityGateway
                    ? "dtc-road-network:core-road-write-plan:v2-multi-city-gateway"
                    : "dtc-road-network:core-road-write-plan:v1").put(graphRootSha256)
                    .put(engineeringRootSha256).put(alignmentRootSha256).put(heightProfileRootSha256)
                    .put(geometryPolicyRootSha256).put(surfacePlanRootSha256)
                    .put(gatewayWritePlanRootSha256).put(gatewayTransitionPlanRootSha256)
                    .put(gatewayAttachmentSetRootSha256).put(physicalStructurePlanRootSha256)
                    .put(physicalGeometryBindingRootSha256).put(physicalManifestSetRootSha256)
                    .put(limitsRootSha256).put(receipt.rootSha256()).put(chunkIndexRootSha256)
                    .put(vehicleCapable).finish();
        }
    }

    /**
     * Every upstream root must equal the plan's, and the chunk and claim totals must equal the
     * given counts. Each submitted/examined/applied counter pair must also match, so a receipt
     * from a partial run is refused.
     */
    private void validateBaseReceipt(int acceptedChunks, int acceptedClaims) {
        if (!graphRootSha256.equals(receipt.graphRootSha256())
                || !engineeringRootSha256.equals(receipt.engineeringRootSha256())
                || !alignmentRootSha256.equals(receipt.alignmentRootSha256())
                || !heightProfileRootSha256.equals(receipt.heightProfileRootSha256())
                || !geometryPolicyRootSha256.equals(receipt.geometryPolicyRootSha256())
                || !surfacePlanRootSha256.equals(receipt.surfacePlanRootSha256())
                || !gatewayWritePlanRootSha256.equals(receipt.gatewayWritePlanRootSha256())
                || !gatewayTransitionPlanRootSha256.equals(receipt.gatewayTransitionPlanRootSha256())
                || !gatewayAttachmentSetRootSha256.equals(receipt.gatewayAttachmentSetRootSha256())
                || !physicalStructurePlanRootSha256.equals(receipt.physicalStructurePlanRootSha256())
                || !physicalGeometryBindingRootSha256.equals(receipt.physicalGeometryBindingRootSha256())
                || !physicalManifestSetRootSha256.equals(receipt.physicalManifestSetRootSha256())
                || !limitsRootSha256.equals(receipt.limitsRootSha256())
                || acceptedChunks != receipt.chunksCompiled()
                || acceptedClaims != receipt.finalClaims()
                || receipt.surfaceClaimsIndexed() != receipt.surfaceClaimsSubmitted()
                || receipt.gatewayMutationsApplied() != receipt.gatewayMutationsSubmitted()
                || receipt.gatewayMutationsExamined() != receipt.gatewayMutationsSubmitted()
                || receipt.physicalClaimsAccepted() != receipt.physicalClaimsSubmitted()
                || receipt.physicalClaimsExamined() != receipt.physicalClaimsSubmitted()) {
            throw new IllegalArgumentException("incomplete core-road write receipt");
        }
    }

    /**
     * Plans and authorizations must be positive and fully examined, and every structure claim must
     * be accepted. Retained reservation occurrences plus sight-panel exemptions must equal those
     * examined. The indexed claim, reservation and reservation-chunk counts must match the
     * receipt, and work units may not exceed limits.maxWorkUnits.
     */
    private void validatePhysicalSignReceipt(CorePhysicalSignMergeLimits limits, int acceptedClaims,
                                             int acceptedReservations, int acceptedReservationChunks) {
        if (!physicalSignReceipt.limitsRootSha256().equals(limits.rootSha256())
                || physicalSignReceipt.plansSubmitted() <= 0
                || physicalSignReceipt.plansExamined() != physicalSignReceipt.plansSubmitted()
                || physicalSignReceipt.authorizationsSubmitted() <= 0
                || physicalSignReceipt.authorizationsExamined()
                != physicalSignReceipt.authorizationsSubmitted()
                || physicalSignReceipt.structureClaimsExamined()
                != physicalSignReceipt.structureClaimsSubmitted()
                || physicalSignReceipt.structureClaimsAccepted()
                != physicalSignReceipt.structureClaimsSubmitted()
                || (physicalSignReceipt.reservationOccurrencesRetained()
                + physicalSignReceipt.sightPanelExemptions())
                != physicalSignReceipt.reservationOccurrencesExamined()
                || acceptedClaims != physicalSignReceipt.structureClaimsAccepted()
                || acceptedReservations != physicalSignReceipt.reservationsCompiled()
                || acceptedReservationChunks != physicalSignReceipt.reservationChunksCompiled()
                || physicalSignReceipt.workUnits() > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("incomplete core physical-sign merge receipt");
        }
    }

    /**
     * Checks a bridge-support merge in three passes: receipt counters and limits against the base
     * plan and this plan's indexes, then preservation of every base claim and reservation chunk,
     * then attachment of each extension claim to the receipt's roots.
     */
    private void validateBridgeSupportExtension(int bridgeClaims, int indexedChunks, int indexedClaims,
                                                NavigableMap<Cell, CoreRoadWriteClaim> indexedClaimMap,
                                                NavigableMap<Address, CoreRoadReservationChunk>
                                                        indexedReservationMap) {
        CoreBridgeSupportExtensionReceipt extension = bridgeSupportExtensionReceipt;
        CoreRoadWritePlan base = bridgeSupportBasePlan;
        // Work is recomputed from the receipt's own counters and must equal workUnits exactly,
        // besides staying under the limit.
        long expectedWork = CoreBridgeSupportExtensionCompiler.requiredWork(
                extension.baseChunksSubmitted(), extension.baseClaimsSubmitted(),
                extension.reservationsSubmitted(), extension.extensionChunksSubmitted(),
                extension.affectedBaseClaimsExamined(), extension.affectedReservationsExamined(),
                extension.extensionClaimsSubmitted(), extension.finalClaims());
        // The base must not be an extension and must share every upstream root. Receipt, sign
        // receipt and sign limits are compared by reference, so they must be the identical
        // objects. The final claim count must be base claims plus accepted extension claims; for
        // example, a base of 100 with 10 extension claims must total 110.
        if (base.bridgeSupportExtensionsBound()
                || !graphRootSha256.equals(base.graphRootSha256())
                || !engineeringRootSha256.equals(base.engineeringRootSha256())
                || !alignmentRootSha256.equals(base.alignmentRootSha256())
                || !heightProfileRootSha256.equals(base.heightProfileRootSha256())
                || !geometryPolicyRootSha256.equals(base.geometryPolicyRootSha256())
                || !surfacePlanRootSha256.equals(base.surfacePlanRootSha256())
                || !gatewayWritePlanRootSha256.equals(base.gatewayWritePlanRootSha256())
                || !gatewayTransitionPlanRootSha256.equals(base.gatewayTransitionPlanRootSha256())
                || !gatewayAttachmentSetRootSha256.equals(base.gatewayAttachmentSetRootSha256())
                || !physicalStructurePlanRootSha256.equals(base.physicalStructurePlanRootSha256())
                || !physicalGeometryBindingRootSha256.equals(base.physicalGeometryBindingRootSha256())
                || !physicalManifestSetRootSha256.equals(base.physicalManifestSetRootSha256())
                || !limitsRootSha256.equals(base.limitsRootSha256())
                || receipt != base.receipt()
                || physicalSignReceipt != base.physicalSignReceipt
                || physicalSignLimits != base.physicalSignLimits
                || extension.outcome() != CoreBridgeSupportExtensionFailure.NONE
                || !extension.basePlanRootSha256().equals(base.rootSha256())
                || !extension.baseChunkIndexRootSha256().equals(base.chunkIndexRootSha256())
                || !extension.physicalPlanRootSha256().equals(physicalStructurePlanRootSha256)
                || !extension.limitsRootSha256().equals(bridgeSupportExtensionLimits.rootSha256())
                || extension.baseChunksSubmitted() != base.chunkCount()
                || extension.baseChunksExamined() != base.chunkCount()
                || extension.baseClaimsSubmitted() != base.totalClaims()
                || extension.reservationsSubmitted() != base.totalReservations()
                || extension.extensionChunksExamined() != extension.extensionChunksSubmitted()
                || extension.extensionClaimsExamined() != extension.extensionClaimsSubmitted()
                || extension.extensionClaimsAccepted() != extension.extensionClaimsSubmitted()
                || extension.foundationsMatched() != extension.extensionClaimsSubmitted()
                || bridgeClaims != extension.extensionClaimsAccepted()
                || indexedChunks != extension.outputChunksCompiled()
                || indexedClaims != extension.finalClaims()
                || indexedClaims != Math.addExact(base.totalClaims(), bridgeClaims)
                || extension.workUnits() != expectedWork
                || expectedWork > bridgeSupportExtensionLimits.maxWorkUnits()
                || extension.baseChunksSubmitted()
                > bridgeSupportExtensionLimits.maxBaseChunks()
                || extension.baseClaimsSubmitted()
                > bridgeSupportExtensionLimits.maxBaseClaims()
                || extension.extensionChunksSubmitted()
                > bridgeSupportExtensionLimits.maxExtensionChunks()
                || extension.extensionClaimsSubmitted()
                > bridgeSupportExtensionLimits.maxExtensionClaims()
                || extension.affectedBaseClaimsExamined()
                > bridgeSupportExtensionLimits.maxAffectedBaseClaims()
                || extension.reservationsSubmitted()
                > bridgeSupportExtensionLimits.maxReservations()
                || indexedChunks > bridgeSupportExtensionLimits.maxOutputChunks()
                || indexedClaims > bridgeSupportExtensionLimits.maxFinalClaims()
                || !extension.outputChunkIndexRootSha256().equals(chunkIndexRootSha256)) {
            throw new IllegalArgumentException("incomplete core bridge-support extension receipt");
        }
        // Reference comparison: each base claim must be the very object stored at its cell, so the
        // merge cannot overwrite or replace a base write, even with an equal one.
        for (CoreRoadWriteChunk baseSlice : base.slices()) {
            for (CoreRoadWriteClaim baseClaim : baseSlice.claims()) {
                PreparedBlockWrite write = baseClaim.write();
                if (indexedClaimMap.get(new Cell(baseSlice.dimension(), write.x(), write.y(),
                        write.z())) != baseClaim) {
                    throw new IllegalArgumentException("core bridge-support merge changed a base claim");
                }
            }
        }
        // filter(...).isEmpty() is true both when the optional root is absent and when it differs,
        // so each extension claim must carry all three roots, each matching the receipt.
        for (CoreRoadWriteClaim claim : indexedClaimMap.values()) {
            if (claim.source() == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION
                    && (claim.bridgeSupportExtensionPlanRootSha256()
                    .filter(extension.extensionPlanRootSha256()::equals).isEmpty()
                    || claim.bridgeSupportProfileRootSha256()
                    .filter(extension.supportProfileRootSha256()::equals).isEmpty()
                    || claim.bridgeSupportObservationSetRootSha256()
                    .filter(extension.observationSetRootSha256()::equals).isEmpty())) {
                throw new IllegalArgumentException("detached core bridge-support claim");
            }
        }
        // The size check plus per-address identity means the reservation set is exactly the
        // base's, with no chunk added, removed or swapped.
        if (indexedReservationMap.size() != base.reservationChunkCount()) {
            throw new IllegalArgumentException("core bridge-support merge changed reservations");
        }
        for (CoreRoadReservationChunk baseReservation : base.reservationSlices()) {
            if (indexedReservationMap.get(new Address(baseReservation.dimension(),
                    baseReservation.chunk())) != baseReservation) {
                throw new IllegalArgumentException("core bridge-support merge changed a reservation chunk");
            }
        }
    }

    /**
     * Issues a plain plan; the proof is only null-checked, its type being limited by the sealed
     * interface.
     */
    static CoreRoadWritePlan issue(IssueProof proof, String graph, String engineering, String alignment,
                                   String height, String geometry, String surface, String gateway,
                                   String gatewayTransition, String gatewayAttachment,
                                   String physicalStructure, String physicalGeometry,
                                   String physicalManifest, String limits, CoreRoadWriteReceipt receipt,
                                   Collection<CoreRoadWriteChunk> values) {
        Objects.requireNonNull(proof, "proof");
        return new CoreRoadWritePlan(graph, engineering, alignment, height, geometry, surface, gateway,
                gatewayTransition, gatewayAttachment, physicalStructure, physicalGeometry,
                physicalManifest, limits, receipt, values);
    }

    /**
     * Unlike the other factories, this one accepts only a CoreIssueProof, so a bridge-support
     * proof cannot issue a multi-city plan.
     */
    static CoreRoadWritePlan issueMultiCityGateway(CoreRoadWritePlan.IssueProof proof,
                                                   String graph, String engineering, String alignment,
                                                   String height, String geometry, String surface,
                                                   String gateway, String gatewayTransition,
                                                   String gatewayAttachment, String physicalStructure,
                                                   String physicalGeometry, String physicalManifest,
                                                   String limits, CoreRoadWriteReceipt receipt,
                                                   Collection<CoreRoadWriteChunk> values) {
        Objects.requireNonNull(proof, "proof");
        if (!(proof instanceof CoreRoadWritePlanCompiler.CoreIssueProof)) {
            throw new IllegalArgumentException("multi-city gateway core requires compiler issue proof");
        }
        return new CoreRoadWritePlan(graph, engineering, alignment, height, geometry, surface,
                gateway, gatewayTransition, gatewayAttachment, physicalStructure, physicalGeometry,
                physicalManifest, limits, receipt, values, null, null, java.util.List.of(), null,
                null, null, true);
    }

    /**
     * Rejects the multi-city flag up front and then passes false, so a plan from this path is
     * never multi-city.
     */
    static CoreRoadWritePlan issuePhysicalSigns(IssueProof proof, String graph, String engineering,
                                                String alignment, String height, String geometry,
                                                String surface, String gateway,
                                                String gatewayTransition, String gatewayAttachment,
                                                String physicalStructure,
                                                String physicalGeometry, String physicalManifest,
                                                String limits, CoreRoadWriteReceipt receipt,
                                                Collection<CoreRoadWriteChunk> values,
                                                CorePhysicalSignMergeReceipt physicalSignReceipt,
                                                CorePhysicalSignMergeLimits physicalSignLimits,
                                                Collection<CoreRoadReservationChunk> reservations,
                                                boolean multiCityGateway) {
        Objects.requireNonNull(proof, "proof");
        if (multiCityGateway) {
            throw new IllegalArgumentException(
                    "multi-city gateway requires a versioned physical-sign core variant");
        }
        return


    new CoreRoadWritePlan(graph, engineering, alignment, height, geometry, surface, gateway,
                    gatewayTransition, gatewayAttachment, physicalStructure, physicalGeometry,
                    physicalManifest, limits, receipt, values, physicalSignReceipt,
                    physicalSignLimits, reservations, null, null, null, false);
    }

    /**
     * Builds an extension by copying the base's roots, receipts, sign limits, reservation slices
     * and multi-city flag; only the chunk values, extension receipt and limits are new. The values
     * must hold the full merged set with base chunks included, since every base claim must be
     * present.
     */
    static CoreRoadWritePlan issueBridgeSupportExtension(IssueProof proof,
                                                         CoreRoadWritePlan base,
                                                         CoreBridgeSupportExtensionLimits limits,
                                                         CoreBridgeSupportExtensionReceipt receipt,
                                                         Collection<CoreRoadWriteChunk> values) {
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(base, "base");
        return


    new CoreRoadWritePlan(base.graphRootSha256, base.engineeringRootSha256, base.alignmentRootSha256,
                    base.heightProfileRootSha256, base.geometryPolicyRootSha256,
                    base.surfacePlanRootSha256, base.gatewayWritePlanRootSha256,
                    base.gatewayTransitionPlanRootSha256, base.gatewayAttachmentSetRootSha256,
                    base.physicalStructurePlanRootSha256, base.physicalGeometryBindingRootSha256,
                    base.physicalManifestSetRootSha256, base.limitsRootSha256, base.receipt, values,
                    base.physicalSignReceipt, base.physicalSignLimits, base.reservationSlices(), base,
                    receipt, limits, base.multiCityGateway);
    }

    /**
     * Computes the bridge-support chunk-index digest outside a plan, with the same domain, order
     * and inputs as the constructor. The two must change together, or the output-index check in
     * validateBridgeSupportExtension fails. It rejects duplicate addresses but applies no limits
     * or claim checks.
     */
    static String bridgeSupportChunkIndexRoot(String basePlanRootSha256,
                                              String extensionPlanRootSha256,
                                              Collection<CoreRoadWriteChunk> values) {
        require(basePlanRootSha256, "basePlanRootSha256");
        require(extensionPlanRootSha256, "extensionPlanRootSha256");
        Objects.requireNonNull(values, "chunks");
        NavigableMap<Address, CoreRoadWriteChunk> indexed = new TreeMap<>();
        int claims = 0;
        for (CoreRoadWriteChunk slice : values) {
            Objects.requireNonNull(slice, "chunk");
            if (indexed.putIfAbsent(new Address(slice.dimension(), slice.chunk()), slice) != null) {
                throw new IllegalArgumentException("duplicate bridge-support core chunk");
            }
            claims = Math.addExact(claims, slice.claims().size());
        }
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:core-road-write-chunk-index:v3-bridge-support-extension")
                .put(basePlanRootSha256).put(extensionPlanRootSha256)
                .put(indexed.size()).put(claims);
        indexed.values().forEach(slice -> hash.put(slice.rootSha256()));
        return hash.finish();
    }

    /**
     * Empty when no chunk is stored for that dimension and chunk key.
     */
    public Optional<CoreRoadWriteChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunks.get(new Address(dimension, chunk)));
    }

    public Optional<CoreRoadReservationChunk> reservationSlice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(reservationChunks.get(new Address(dimension, chunk)));
    }
    /**
     * Each call returns a new unmodifiable list in Address order.
     */
    public List<CoreRoadWriteChunk> slices() {
        return List.copyOf(chunks.values());
    }
    public List<CoreRoadReservationChunk> reservationSlices() {
        return List.copyOf(reservationChunks.values());
    }
    public int chunkCount() {
        return chunks.size();
    }
    public int reservationChunkCount() {
        return reservationChunks.size();
    }
    public int totalClaims() {
        return totalClaims;
    }
    /**
     * Read from the sign receipt instead of counted; the constructor ensures reservationsCompiled
     * equals the indexed reservation count. Zero when no signs are bound.
     */
    public int totalReservations() {
        return physicalSignReceipt == null ? 0 : physicalSignReceipt.reservationsCompiled();
    }
    public String graphRootSha256() {
        return graphRootSha256;
    }
    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }
    public String alignmentRootSha256() {
        return alignmentRootSha256;
    }
    public String heightProfileRootSha256() {
        return heightProfileRootSha256;
    }
    public String geometryPolicyRootSha256() {
        return geometryPolicyRootSha256;
    }
    public String surfacePlanRootSha256() {
        return surfacePlanRootSha256;
    }
    public String gatewayWritePlanRootSha256() {
        return gatewayWritePlanRootSha256;
    }
    public boolean multiCityGateway() {
        return multiCityGateway;
    }
    public String gatewayTransitionPlanRootSha256() {
        return gatewayTransitionPlanRootSha256;
    }
    public String gatewayAttachmentSetRootSha256() {
        return gatewayAttachmentSetRootSha256;
    }
    public String physicalStructurePlanRootSha256() {
        return physicalStructurePlanRootSha256;
    }
    public String physicalGeometryBindingRootSha256() {
        return physicalGeometryBindingRootSha256;
    }
    public String physicalManifestSetRootSha256() {
        return physicalManifestSetRootSha256;
    }
    public String limitsRootSha256() {
        return limitsRootSha256;
    }
    public CoreRoadWriteReceipt receipt() {
        return receipt;
    }
    public Optional<CorePhysicalSignMergeReceipt> physicalSignReceipt() {
        return Optional.ofNullable(physicalSignReceipt);
    }
    public Optional<CoreBridgeSupportExtensionReceipt> bridgeSupportExtensionReceipt() {
        return Optional.ofNullable(bridgeSupportExtensionReceipt);
    }
    public Optional<CoreBridgeSupportExtensionLimits> bridgeSupportExtensionLimits() {
        return Optional.ofNullable(bridgeSupportExtensionLimits);
    }
    /**
     * Present only for bridge-support plans.
     */
    public Optional<String> bridgeSupportBasePlanRootSha256() {
        return bridgeSupportBasePlan == null ? Optional.empty()
                : Optional.of(bridgeSupportBasePlan.rootSha256());
    }
    public Optional<String> bridgeSupportExtensionPlanRootSha256() {
        return bridgeSupportExtensionReceipt()
                .map(CoreBridgeSupportExtensionReceipt::extensionPlanRootSha256);
    }
    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }
    /**
     * Maps the empty-string marker to an empty Optional.
     */
    public Optional<String> reservationChunkIndexRootSha256() {
        return reservationChunkIndexRootSha256.isEmpty() ? Optional.empty()
                : Optional.of(reservationChunkIndexRootSha256);
    }
    public Optional<String> physicalSignPlanSetRootSha256() {
        return physicalSignReceipt().map(CorePhysicalSignMergeReceipt::physicalSignPlanSetRootSha256);
    }
    public Optional<String> physicalSignArtifactSha256() {
        return physicalSignReceipt().map(CorePhysicalSignMergeReceipt::physicalSignArtifactSha256);
    }
    public Optional<String> verifiedPhysicalSignsRootSha256() {
        return physicalSignReceipt()
                .map(CorePhysicalSignMergeReceipt::verifiedPhysicalSignsRootSha256);
    }
    public String rootSha256() {
        return rootSha256;
    }
    public boolean vehicleCapable() {
        return vehicleCapable;
    }
    /**
     * In a bridge-support plan this reflects the sign receipt inherited from the base.
     */
    public boolean physicalSignsBound() {
        return physicalSignReceipt != null;
    }
    public boolean bridgeSupportExtensionsBound() {
        return bridgeSupportExtensionReceipt != null;
    }
    public boolean materializationAuthorized() {
        return false;
    }
    /**
     * Accepts only values that CanonicalSha256.isSha256 approves, and names the field in the
     * exception message.
     */
    private static String require(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Chunk address; ordering by dimension, then ChunkKey, sets map order and hence digest order.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int compared = dimension.compareTo(other.dimension);
            return compared != 0 ? compared : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Orders by dimension, then y, z and x. For example, (x 0, y 5, z 0) sorts after (x 9, y 4, z
     * 9) because y 5 exceeds 4. The claim map is used only for lookups, so this order does not
     * feed any digest.
     */
    private record Cell(String dimension, int x, int y, int z)
            implements Comparable<Cell> {
        @Override
        public int compareTo(Cell other) {
            int compared = dimension.compareTo(other.dimension);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(y, other.y);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(z, other.z);
            if (compared != 0) {
                return compared;
            }
            return Integer.compare(x, other.x);
        }
    }
}

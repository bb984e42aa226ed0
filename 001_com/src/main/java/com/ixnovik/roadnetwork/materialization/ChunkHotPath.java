/*
 * Runs the synchronous path that turns one chunk's stored slice into authorized block writes,
 * counting every step in a receipt. A request first passes mode checks for natural or deferred
 * first generation, then bundle-wide checks on gateway publication, archive preflight, dimension
 * and material palette, all before any I/O. Only then is the current chunk's slice read once,
 * decoded once and handed to ChunkMaterializationGate, whose decision and counters are copied into
 * the receipt. Every exit builds its ChunkHotPathResult through result(), which freezes the
 * receipt, so each outcome carries its counters and an optional elapsed time.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.materialization.runtime.DeferredFirstGenerationAdmission;
import com.ixnovik.roadnetwork.persistence.NativeVehicleGeometryAuthorization;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/** Synchronous natural-generation hot-path coordinator with fixed budgets. */
public final class ChunkHotPath {
    /**
     * This token type's private constructor can be reached only from ChunkHotPath, so the single
     * instance below cannot be recreated elsewhere.
     */
    static final class AuthenticatedRuntimeDispatch {
        private AuthenticatedRuntimeDispatch() {
        }
    }

    private static final AuthenticatedRuntimeDispatch AUTHENTICATED_RUNTIME_DISPATCH =
            new AuthenticatedRuntimeDispatch();

    /**
     * The comparison is by identity, so null or any other object answers false.
     */
    static boolean isAuthenticatedRuntimeDispatch(AuthenticatedRuntimeDispatch dispatch) {
        return dispatch == AUTHENTICATED_RUNTIME_DISPATCH;
    }

    /**
     * There is one gate per hot path instance, shared by every call made on it.
     */
    private final ChunkMaterializationGate gate = new ChunkMaterializationGate();

    /**
     * Deliberate fail-closed API: always rejects, because no authenticated
     * runtime gateway handoff is supplied.
     */
    public ChunkHotPathResult prepare(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(context, "context");
        // No clock is given, so the elapsed time in this rejection receipt is absent, and every
        // counter stays zero because nothing is read.
        MutableReceipt mutableReceipt = new MutableReceipt(null);
        return precheck(
                MaterializationFailure.MISSING_AUTHENTICATED_RUNTIME_GATEWAY_HANDOFF,
                mutableReceipt);
    }

    public ChunkHotPathResult prepare(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            ChunkHotPathNanoClock clock) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(context, "context");
        // The clock is required and read at once, so this rejection still reports its elapsed
        // time; that is the only difference from the two-argument form.
        MutableReceipt mutableReceipt =
                new MutableReceipt(Objects.requireNonNull(clock, "clock"));
        return precheck(
                MaterializationFailure.MISSING_AUTHENTICATED_RUNTIME_GATEWAY_HANDOFF,
                mutableReceipt);
    }

    /**
     * Prepares a previously generated chunk that is not naturally generating,
     * provided a deferred first-generation admission is supplied.
     */
    public ChunkHotPathResult prepareDeferredFirstGeneration(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            DeferredFirstGenerationAdmission admission) {
        // No clock and no native vehicle geometry authorization are passed on; prepareChecked then
        // refuses the request if the admission is null.
        return prepareChecked(bundle, context, null, true, admission, null);
    }

    public ChunkHotPathResult prepareDeferredFirstGeneration(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            DeferredFirstGenerationAdmission admission,
            NativeVehicleGeometryAuthorization nativeVehicleGeometryAuthorization) {
        // Unlike the shorter overload, a null authorization is refused with NullPointerException
        // instead of being forwarded.
        Objects.requireNonNull(nativeVehicleGeometryAuthorization,
                "vehicleGeometryAuthorization");
        return prepareChecked(
                bundle,
                context,
                null,
                true,
                admission,
                nativeVehicleGeometryAuthorization);
    }

    /** Natural-generation preparation after the authenticated runtime gateway. */
    private ChunkHotPathResult prepareAfterAuthenticatedRuntimeGateway(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            ChunkHotPathNanoClock clock) {
        // Natural generation passes the clock but neither an admission nor a geometry
        // authorization; the gate gets the dispatch token instead.
        return prepareChecked(bundle, context, clock, false, null, null);
    }

    private ChunkHotPathResult prepareChecked(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            ChunkHotPathNanoClock clock,
            boolean requestedFirstGeneration,
            DeferredFirstGenerationAdmission deferredAdmission,
            NativeVehicleGeometryAuthorization nativeVehicleGeometryAuthorization) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(context, "context");
        ChunkSliceArchive.Reader reader = bundle.chunkArchive();
        MaterialPaletteSnapshot palette = bundle.materialPalette();
        // The receipt is started before any check, so when a clock is present the elapsed time
        // covers the whole call, rejections included.
        MutableReceipt receipt = new MutableReceipt(clock);

        // Deferred first generation needs an admission and a chunk that was generated before but
        // is not generating now. Natural generation needs the reverse, and its two failures are
        // reported separately.
        if (requestedFirstGeneration) {
            if (deferredAdmission == null || context.naturallyGenerating()
                    || !context.previouslyGenerated()) {
                return precheck(
                        MaterializationFailure.MISSING_AUTHENTICATED_RUNTIME_GATEWAY_HANDOFF,
                        receipt);
            }
        } else {
            if (!context.naturallyGenerating()) {
                return precheck(MaterializationFailure.NOT_NATURAL_GENERATION, receipt);
            }
            if (context.previouslyGenerated()) {
                return precheck(MaterializationFailure.PREVIOUSLY_GENERATED_CHUNK, receipt);
            }
        }

        // These bundle checks run before the archive is touched, so their rejections report zero
        // index lookups and zero reads.
        if (!bundle.hasVerifiedPersistedGatewayPublication()) {
            return precheck(MaterializationFailure.MISSING_PRODUCTIVE_GATEWAY, receipt);
        }
        if (!bundle.archivePreflight().matches(bundle.manifest(), reader, palette)) {
            return precheck(MaterializationFailure.MISSING_OR_MISMATCHED_ARCHIVE_PREFLIGHT, receipt);
        }
        if (!bundle.manifest().dimension().equals(context.dimension())) {
            return precheck(MaterializationFailure.CHUNK_ADDRESS_MISMATCH, receipt);
        }
        if (!palette.isFullyVerified()) {
            return precheck(MaterializationFailure.UNVERIFIED_MATERIAL_PALETTE, receipt);
        }

        // The lookup is counted before the read, so a failed or empty read still shows one lookup.
        receipt.indexLookups++;
        byte[] bytes;
        try {
            bytes = reader.readExact(context.currentChunk());
        } catch (IOException ignored) {
            // A failing read counts as an attempted read, giving one lookup and one read. The
            // failure stays NONE because the slice was rejected, not the gate's decision.
            receipt.sliceReads++;
            return result(ChunkHotPathOutcome.SLICE_READ_REJECTED,
                    Optional.empty(), MaterializationFailure.NONE,
                    "INVALID_CURRENT_CHUNK_SLICE", receipt, "INVALID_CURRENT_CHUNK_SLICE");
        }
        // A missing slice is not treated as a rejection: the receipt reason is NONE, so its
        // rejected() answers false, yet no work is returned.
        if (bytes == null) {
            return result(ChunkHotPathOutcome.NO_SLICE, Optional.empty(), MaterializationFailure.NONE,
                    "NO_CURRENT_CHUNK_SLICE", receipt, "NONE");
        }
        receipt.sliceReads++;
        // The receipt constructor throws while the result is built if this count exceeds
        // MAX_SLICE_BYTES (2,097,152).
        receipt.sliceBytesRead = bytes.length;

        PreparedChunkWorkPackage preparedPackage;
        // Attempts are counted before decoding and decoded slices only after success, so a decode
        // failure leaves one attempt, zero decoded slices and zero planned writes.
        receipt.decodeAttempts++;
        try {
            preparedPackage = PreparedChunkWorkCodec.decode(
                    bytes, reader.planRootSha256(), context.dimension(), context.currentChunk());
        } catch (IOException ignored) {
            return result(ChunkHotPathOutcome.SLICE_READ_REJECTED, Optional.empty(),
                    MaterializationFailure.NONE, "INVALID_CURRENT_CHUNK_SLICE",
                    receipt, "INVALID_CURRENT_CHUNK_SLICE");
        }
        receipt.decodedSlices++;
        // More than 262144 planned writes make the receipt constructor throw when the result is
        // frozen.
        receipt.plannedWrites = preparedPackage.slice().writes().size();

        MaterializationDecision decision = requestedFirstGeneration
                ? gate.authorizeDeferredFirstGeneration(
                        bundle, context, preparedPackage.slice(), preparedPackage.protectionMask(),
                        deferredAdmission, nativeVehicleGeometryAuthorization)
                : gate.authorizeAfterAuthenticatedRuntimeGateway(
                        bundle, context, preparedPackage.slice(), preparedPackage.protectionMask(),
                        AUTHENTICATED_RUNTIME_DISPATCH);
        // Counters are copied before authorization is checked, so a decision reporting any
        // neighbour access, registry lookup, ticket or catalog scan makes freezing throw
        // FORBIDDEN_HOTPATH_IO instead of returning a result.
        receipt.neighbourChunkAccesses = decision.receipt().neighbourChunkAccesses();
        receipt.registryLookups = decision.receipt().registryLookups();
        receipt.chunkTickets = decision.receipt().chunkTickets();
        receipt.fullCatalogScans = decision.receipt().fullCatalogScans();
        if (!decision.authorized()) {
            return result(ChunkHotPathOutcome.MATERIALIZATION_REJECTED, Optional.empty(),
                    decision.failure(), decision.failure().name(), receipt, decision.failure().name());
        }
        // The result's reason code is empty here but the receipt's is NONE, because the receipt
        // requires its reason to match an uppercase code pattern.
        return result(ChunkHotPathOutcome.AUTHORIZED, decision.authorizedWork(),
                MaterializationFailure.NONE, "", receipt, "NONE");
    }

    /**
     * Prechecks use the failure's enum name as both the result reason and the receipt reason, with
     * every counter still at zero.
     */
    private static ChunkHotPathResult precheck(
            MaterializationFailure failure, MutableReceipt receipt) {
        return result(ChunkHotPathOutcome.PRECHECK_REJECTED, Optional.empty(), failure,
                failure.name(), receipt, failure.name());
    }

    private static ChunkHotPathResult result(
            ChunkHotPathOutcome outcome,
            Optional<AuthorizedChunkWork> work,
            MaterializationFailure failure,
            String mutableReason,
            MutableReceipt receipt,
            String receiptReason) {
        return new ChunkHotPathResult(outcome, work, failure, mutableReason,
                receipt.freeze(receiptReason));
    }

    private static final class MutableReceipt {
        private final ChunkHotPathNanoClock clock;
        private final long startedNanos;
        private int indexLookups;
        private int sliceReads;
        private int sliceBytesRead;
        private int decodeAttempts;
        private int decodedSlices;
        private int plannedWrites;
        private int neighbourChunkAccesses;
        private int registryLookups;
        private int chunkTickets;
        private int fullCatalogScans;

        private MutableReceipt(ChunkHotPathNanoClock clock) {
            this.clock = clock;
            this.startedNanos = clock == null ? 0L : clock.nanoTime();
        }

        /**
         * Elapsed time is present only with a clock and a finishing reading no earlier than the
         * start; a backwards reading leaves it absent. For example, a start of 100 and a finish of
         * 350 give 250.
         */
        private ChunkHotPathReceipt freeze(String rejectionReason) {
            OptionalLong elapsed = OptionalLong.empty();
            if (clock != null) {
                long finishedNanos = clock.nanoTime();
                if (finishedNanos >= startedNanos) {
                    try {
                        elapsed = OptionalLong.of(Math.subtractExact(
                                finishedNanos, startedNanos));
                    } catch (ArithmeticException ignored) {
                        // An overflowing duration leaves the elapsed time absent.
                    }
                }
            }
            return new ChunkHotPathReceipt(
                    indexLookups, sliceReads, sliceBytesRead, decodeAttempts, decodedSlices,
                    plannedWrites, neighbourChunkAccesses, registryLookups, chunkTickets,
                    fullCatalogScans, rejectionReason, elapsed);
        }
    }
}

/*
 * Captures a read-only, per-chunk view of a prepared terraced city's certified targets, after
 * checking that the prepared compilation, native call plan and runtime roots agree with a reopened
 * durable binding. There are two entry paths. The plain binding path checks every identity axis
 * through requireDurableIdentity. The palette-migration path instead requires its certification to
 * project onto both the current compilation and the persisted binding. The constructor turns each
 * certified target into a NativeDecision or SupplementalDecision keyed by chunk position. It then
 * derives a SHA-256 root from the certification, binding and city descriptors, and finally checks
 * that the durable owner is still open and unchanged. requireOwners lets a caller later recheck a
 * captured snapshot against the same owners.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.SemanticPaletteMigrationLiveCertification;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5Compiler;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Inert public projection of the genuine certified terraced targets.  It exposes
 * only read-only rows and never authorizes materialization.
 */
public final class DtcTerracedTargetDecisionSource {
    /**
     * SCHEMA is hashed as the first length-prefixed part of every digest computed here, so
     * changing this text changes every root this class produces.
     */
    public static final String SCHEMA = "dtc-cities:terraced-target-decisions:v1";

    /**
     * The opened binding object itself, of either kind; requireOwners compares it by reference and
     * ownerIsLive tests whether it is still open.
     */
    private final Object durableOwner;
    private final AtomicTerracedRuntimeBindingV7Store.Binding binding;
    /**
     * Present only on the palette-migration path, and always together with
     * reviewedReservationRoot; the constructor and decisionRoot both reject one without the other.
     */
    private final Optional<String> reviewedMigrationRoot;
    private final Optional<String> reviewedReservationRoot;
    private final String certificationRoot;
    private final String root;
    private final String cityId;
    private final String biomeId;
    private final String cityStyleId;
    private final CitySizeClass sizeClass;
    /**
     * Iterates in the chunk positions' natural order, because it is built from a TreeMap and then
     * copied into an insertion-ordered unmodifiable map.
     */
    private final Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> decisions;

    private DtcTerracedTargetDecisionSource(DtcTerracedCityNativePreparation.Prepared prepared,
                                            AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened) {
        // On the plain path the opened binding is both the owner and the source of the binding,
        // and the null certification and reservation root select requireDurableIdentity in the
        // main constructor.
        this(prepared, Objects.requireNonNull(opened, "reopened durable V5/V6/V7 binding"), opened.binding(),
                null, null);
    }

    private DtcTerracedTargetDecisionSource(DtcTerracedCityNativePreparation.Prepared prepared,
                                            AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened) {
        // On the migration path the binding, certification and reservation root all come from the
        // one opened object, so they describe the same persisted row.
        this(prepared, Objects.requireNonNull(opened,
                        "reviewed reopened durable V5/V6/V7 binding"), opened.binding(), opened.certification(),
                opened.migrationReservationRootSha256());
    }

    private DtcTerracedTargetDecisionSource(DtcTerracedCityNativePreparation.Prepared prepared,
                                            Object durableOwner,
                                            AtomicTerracedRuntimeBindingV7Store.Binding binding,
                                            SemanticPaletteMigrationLiveCertification reviewedCertification,
                                            String reviewedReservationRoot) {
        // Liveness of the prepared city is checked before any identity comparison, so a dead
        // preparation fails first.
        Objects.requireNonNull(prepared, "genuine prepared city").requireLive();
        this.durableOwner = Objects.requireNonNull(durableOwner, "durable binding owner");
        this.reviewedMigrationRoot = Optional.ofNullable(reviewedCertification)
                .map(SemanticPaletteMigrationLiveCertification::canonicalRootSha256);
        this.reviewedReservationRoot = Optional.ofNullable(reviewedReservationRoot);
        // For example, a certification paired with a null reservation root gives a present
        // migration root but an empty reservation root, and construction throws.
        require(reviewedMigrationRoot.isPresent() == this.reviewedReservationRoot.isPresent(),
                "Reviewed target selection has an incomplete migration reservation identity");
        final DtcTerracedTargetCertification certification = prepared.targetCertification();
        // This check is repeated as the last step, so the certification must still belong to the
        // prepared city after all the work in between.
        certification.requirePrepared(prepared);
        this.certificationRoot = certification.rootSha256();
        this.binding = Objects.requireNonNull(binding, "durable V7 binding");
        final TerracedCityExecutionPlanV5Compiler.Compilation compilation = prepared.compilation();
        final TerracedNativePartCallPlanV2 nativeCalls = prepared.calls();
        // The plain path compares every durable axis directly. The migration path allows the
        // persisted world key and V5 root to differ from the current ones, as long as the
        // certification records both sides.
        if (reviewedCertification == null) {
            requireDurableIdentity(compilation, nativeCalls, prepared.exactRuntimeRoots(), this.binding);
        } else {
            reviewedCertification.requireCurrentProjection(compilation.plan(), nativeCalls,
                    prepared.exactRuntimeRoots());
            // Persisted values on the binding are matched to the certification's persisted fields,
            // and current values from the compilation to its current fields. The V6 part-call root
            // must equal the certification's current root on both the binding and the target
            // certification.
            require(this.binding.worldKey().equals(reviewedCertification.persistedWorldKey())
                            && AtomicTerracedCityExecutionPlanV5Storage.WorldKey
                            .from(compilation.plan().identity()).equals(
                                    reviewedCertification.currentWorldKey())
                            && this.binding.v5ExecutionPlanRootSha256().equals(
                                    reviewedCertification.persistedV5PlanRootSha256())
                            && certification.v5PlanRootSha256().equals(
                                    reviewedCertification.currentV5PlanRootSha256())
                            && certification.nativeCallPlanRootSha256().equals(
                                    reviewedCertification.currentV6PartCallRootSha256())
                            && this.binding.v6PartCallPlanRootSha256().equals(
                                    reviewedCertification.currentV6PartCallRootSha256()),
                    "Reviewed terraced targets differ from their current/legacy projection");
            reviewedCertification.requirePersistedRuntimeProjection(this.binding,
                    prepared.exactRuntimeRoots());
        }
        // The descriptors are read from the terrain catalog's planning basis, except the style id,
        // which comes from the prepared city.
        final TerracedCityPlanningBasis basis = prepared.terrain().catalog().planningBasis();
        this.cityId = basis.cityId();
        this.biomeId = basis.biomeId();
        this.cityStyleId = prepared.cityStyleId();
        this.sizeClass = basis.sizeClass();
        // City id and V6 part-call root are checked on both paths. V5 root and world pin root are
        // compared to the binding only on the plain path, because the migration path has already
        // matched them through the certification.
        require(cityId.equals(this.binding.cityId())
                        && certification.nativeCallPlanRootSha256().equals(this.binding.v6PartCallPlanRootSha256())
                        && (reviewedCertification != null || (certification.v5PlanRootSha256().equals(
                                this.binding.v5ExecutionPlanRootSha256())
                        && certification.worldPinRootSha256().equals(this.binding.worldIdentityRootSha256()))),
                "Public terraced targets differ from the genuine certified durable identity");
        // List.copyOf copies the certification's targets and throws on a null element before
        // describeTargets sees the list.
        this.decisions = describeTargets(compilation, List.copyOf(certification.targets().values()));
        // The root combines the certification root, the binding's canonical root, the optional
        // migration identity and the four city descriptors. A change in any of them yields a
        // different root.
        this.root = decisionRoot(certificationRoot, this.binding.canonicalRootSha256(),
                reviewedMigrationRoot, this.reviewedReservationRoot, cityId, biomeId, cityStyleId, sizeClass.name());
        // The owner is checked after capture, so a binding that was closed, or that handed out a
        // different Binding instance while rows were built, rejects the snapshot.
        require(ownerIsLive(durableOwner, this.binding),
                "Durable terraced target owner closed or changed during capture");
        certification.requirePrepared(prepared);
    }

    /** Captures rows from a prepared city and its original reopened durable owner. */
    public static DtcTerracedTargetDecisionSource capture(
            DtcTerracedCityNativePreparation.Prepared prepared,
            AtomicTerracedRuntimeBindingV7Store.OpenedBinding reopenedBinding) {
        // Uses the plain-binding path, which requires the durable row to match every compile-time
        // identity axis.
        return new DtcTerracedTargetDecisionSource(prepared, reopenedBinding);
    }

    /** Captures rows from a prepared city and its reviewed reopened durable owner. */
    public static DtcTerracedTargetDecisionSource captureReviewedSemanticPaletteMigration(
            DtcTerracedCityNativePreparation.Prepared prepared,
            AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedBinding) {
        // Uses the palette-migration path, which checks identity through the binding's
        // certification rather than axis by axis.
        return new DtcTerracedTargetDecisionSource(prepared, reviewedBinding);
    }

    /** Rechecks the original strict owners and their compile-time identity roots. */
    void requireOwners(DtcTerracedCityNativePreparation.Prepared prepared,
                       AtomicTerracedRuntimeBindingV7Store.OpenedBinding reopenedBinding) {
        Objects.requireNonNull(prepared, "genuine prepared city").requireLive();
        Objects.requireNonNull(reopenedBinding, "original reopened durable binding");
        final DtcTerracedTargetCertification certification = prepared.targetCertification();
        certification.requirePrepared(prepared);
        // Only a snapshot made through capture can pass, because both migration roots must be
        // empty. Owner and binding are compared by reference, so an equal but separately reopened
        // binding is rejected.
        require(durableOwner == reopenedBinding && reviewedMigrationRoot.isEmpty()
                        && reviewedReservationRoot.isEmpty() && binding == reopenedBinding.binding()
                        && certificationRoot.equals(certification.rootSha256())
                        && cityStyleId.equals(prepared.cityStyleId()),
                "Terraced target snapshot belongs to different durable, certified or native-style owners");
        // After the owner match, the complete durable identity is checked again against the
        // prepared city's current compilation.
        requireDurableIdentity(prepared.compilation(), prepared.calls(), prepared.exactRuntimeRoots(), binding);
    }

    /** Rechecks reviewed reopened owners and the current projection of their certification. */
    void requireOwners(DtcTerracedCityNativePreparation.Prepared prepared,
                       AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewedBinding) {
        Objects.requireNonNull(prepared, "genuine prepared city").requireLive();
        Objects.requireNonNull(reviewedBinding, "original reviewed durable binding");
        final DtcTerracedTargetCertification certification = prepared.targetCertification();
        certification.requirePrepared(prepared);
        // Matches the owner, binding, migration root, reservation root, certification root and
        // style id. Only the certification's current projection is rechecked afterwards, not
        // requireDurableIdentity.
        require(durableOwner == reviewedBinding && binding == reviewedBinding.binding()
                        && reviewedMigrationRoot.equals(Optional.of(reviewedBinding.certification().canonicalRootSha256()))
                        && reviewedReservationRoot.equals(Optional.of(
                                reviewedBinding.migrationReservationRootSha256()))
                        && certificationRoot.equals(certification.rootSha256())
                        && cityStyleId.equals(prepared.cityStyleId()),
                "Reviewed target snapshot belongs to different durable or prepared owners");
        reviewedBinding.certification().requireCurrentProjection(prepared.compilation().plan(),
                prepared.calls(), prepared.exactRuntimeRoots());
    }

    /**
     * Returns true only when the owner is one of the two opened-binding kinds, is not closed and
     * still returns the exact Binding instance captured. Any other owner type gives false.
     */
    private static boolean ownerIsLive(Object durableOwner,
                                       AtomicTerracedRuntimeBindingV7Store.Binding binding) {
        if (durableOwner instanceof AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened) {
            return !opened.isClosed() && opened.binding() == binding;
        }
        if (durableOwner instanceof AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding reviewed) {
            return !reviewed.isClosed() && reviewed.binding() == binding;
        }
        return false;
    }

    /** Verifies every compile-time identity axis against the reopened durable row. */
    static void requireDurableIdentity(
            TerracedCityExecutionPlanV5Compiler.Compilation compilation,
            TerracedNativePartCallPlanV2 nativeCalls,
            AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots runtimeRoots,
            AtomicTerracedRuntimeBindingV7Store.Binding binding) {
        Objects.requireNonNull(compilation, "actual compilation");
        Objects.requireNonNull(nativeCalls, "actual native calls");
        Objects.requireNonNull(runtimeRoots, "actual prepared runtime roots");
        Objects.requireNonNull(binding, "durable binding");
        final TerracedCityExecutionPlanV5.ExecutionIdentity identity = compilation.plan().identity();
        // Every listed axis of the durable row must equal the live value, including both counts,
        // so a plan with the same roots but a different chunk or call count still fails. Any
        // single mismatch throws the same message.
        require(binding.worldKey().equals(AtomicTerracedCityExecutionPlanV5Storage.WorldKey.from(identity))
                        && binding.v5ExecutionPlanRootSha256().equals(compilation.plan().canonicalRootSha256())
                        && binding.exactRoots().equals(runtimeRoots)
                        && binding.nativePayloadPlanRootSha256().equals(nativeCalls.sourcePayloadPlanRootSha256())
                        && binding.v6PartCallPlanRootSha256().equals(nativeCalls.canonicalRootSha256())
                        && binding.v6ChunkCount() == nativeCalls.chunkCount()
                        && binding.v6CallCount() == nativeCalls.callCount()
                        && binding.catalogId().equals(identity.catalog().catalogId())
                        && binding.catalogGeneration() == identity.catalog().generation()
                        && binding.catalogRootSha256().equals(identity.catalog().rootSha256())
                        && binding.nativeAssetContractId().equals(identity.nativeAssets().contractId())
                        && binding.nativeAssetRootSha256().equals(identity.nativeAssets().rootSha256())
                        && binding.terrainClassifierRootSha256().equals(
                                compilation.worldPinIdentity().terrainClassifierRootSha256()),
                "Durable terraced target binding differs from the complete actual V5/V6/runtime identity");
    }

    /**
     * Builds one decision per certified target and rejects inventories whose size differs from the
     * V5 plan, whose slices are not the plan's own chunk objects, or which repeat a position.
     */
    static Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> describeTargets(
            TerracedCityExecutionPlanV5Compiler.Compilation compilation,
            List<DtcTerracedTargetCertification.Target> certifiedTargets) {
        Objects.requireNonNull(compilation, "actual compiler output");
        Objects.requireNonNull(certifiedTargets, "actual certified target descriptions");
        // For example, a plan with 12 chunks and 11 certified targets is rejected here before any
        // decision is built.
        require(certifiedTargets.size() == compilation.plan().chunks().size(),
                "Public terraced target inventory omits or adds V5 chunks");
        final TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, Decision> result = new TreeMap<>();
        for (var description : certifiedTargets) {
            Objects.requireNonNull(description, "actual target");
            final TerracedCityExecutionPlanV5.ChunkPosition position = description.position();
            // Compared by reference, so a target carrying an equal but separate chunk object is
            // rejected.
            require(compilation.plan().requireChunk(position.x(), position.z())
                            == description.v5Chunk(),
                    "Public terraced target replaced its actual compiler slice");
            // A NATIVE target becomes a NativeDecision, and any other kind becomes a
            // SupplementalDecision, whose constructor applies its own checks. A non-null result
            // from putIfAbsent means the position was already taken.
            require(result.putIfAbsent(position, description.kind()
                            == DtcTerracedTargetCertification.Kind.NATIVE
                    ? new NativeDecision(description) : new SupplementalDecision(description)) == null,
                    "Public terraced target inventory duplicates a chunk");
        }
        // Copying the TreeMap into a LinkedHashMap keeps the sorted order, and the unmodifiable
        // wrapper stops callers from changing the rows.
        return Collections.unmodifiableMap(new LinkedHashMap<>(result));
    }

    /**
     * Empty for any chunk position that is not in the captured inventory.
     */
    public Optional<Decision> decisionAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(decisions.get(new TerracedCityExecutionPlanV5.ChunkPosition(
                chunkX, chunkZ)));
    }

    /**
     * The returned map is unmodifiable, so callers can read the rows but not change them.
     */
    public Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> decisions() {
        return decisions;
    }

    public String cityId() {
        return cityId;
    }

    public String biomeId() {
        return biomeId;
    }

    public String cityStyleId() {
        return cityStyleId;
    }

    public CitySizeClass sizeClass() {
        return sizeClass;
    }

    public String rootSha256() {
        return root;
    }

    public String certificationRootSha256() {
        return certificationRoot;
    }

    public AtomicTerracedRuntimeBindingV7Store.Binding durableBinding() {
        return binding;
    }

    /** Always false: this projection is never runtime eligible. */
    public boolean runtimeEligible() {
        return false;
    }

    /** Always false: public rows do not authorize any materializer. */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * The class is sealed and its constructors are private, so decisions can only be created
     * within this class, by describeTargets.
     */
    public abstract static sealed class Decision permits NativeDecision, SupplementalDecision {
        private final DtcTerracedTargetCertification.Target target;

        private Decision(DtcTerracedTargetCertification.Target target) {
            this.target = target;
        }

        public DtcTerracedTargetCertification.Kind kind() {
            return target.kind();
        }

        public TerracedCityExecutionPlanV5.ChunkPosition position() {
            return target.position();
        }

        public TerracedCityExecutionPlanV5.ChunkExecution v5Chunk() {
            return target.v5Chunk();
        }

        /**
         * Every decision reports false, whatever its kind.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    public static final class NativeDecision extends Decision {
        private final DtcTerracedTargetCertification.NativeTarget nativeTarget;
        private final int nativeCityLevel;

        private NativeDecision(DtcTerracedTargetCertification.Target target) {
            super(target);
            // A NATIVE target with no native target fails here with NoSuchElementException.
            this.nativeTarget = target.nativeTarget()
                    .orElseThrow();
            // The city level is read from this single tile action, so zero or several actions are
            // rejected rather than choosing one.
            require(target.v5Chunk().nativeTileActions().size() == 1,
                    "Native public target must have exactly one source-certified V5 tile action");
            this.nativeCityLevel = target.v5Chunk().nativeTileActions().getFirst().nativeCityLevel();
        }

        public String buildingId() {
            return nativeTarget.sourceTile().buildingId();
        }

        public String nativeBuildingId() {
            return nativeTarget.sourceTile().nativeBuildingId();
        }

        public String multibuildingId() {
            return nativeTarget.sourceTile().multibuildingId();
        }

        /**
         * The placement id is the source placement's pad id.
         */
        public String placementId() {
            return nativeTarget.sourcePlacement().padId();
        }

        public String ownerId() {
            return nativeTarget.sourcePlacement().ownerId();
        }

        public TerracedNativeTilePlan.Rotation rotation() {
            return nativeTarget.sourceTile().rotation();
        }

        public int sourceTileX() {
            return nativeTarget.sourceTile().sourceTileX();
        }

        public int sourceTileZ() {
            return nativeTarget.sourceTile().sourceTileZ();
        }

        public int sourceWidthTiles() {
            return nativeTarget.sourceWidthTiles();
        }

        public int sourceDepthTiles() {
            return nativeTarget.sourceDepthTiles();
        }

        public int worldTileX() {
            return nativeTarget.worldTileX();
        }

        public int worldTileZ() {
            return nativeTarget.worldTileZ();
        }

        public int nativeCityLevel() {
            return nativeCityLevel;
        }

        public DtcTerracedTargetCertification.WorldFootprint worldFootprint() {
            return nativeTarget.worldFootprint();
        }

        public TerracedNativePartCallPlanV2.ChunkCalls calls() {
            return nativeTarget.calls();
        }
    }

    public static final class SupplementalDecision extends Decision {
        private SupplementalDecision(DtcTerracedTargetCertification.Target target) {
            super(target);
            // A supplemental target must carry no native target, no native tile action, and at
            // least one recipe.
            require(target.nativeTarget().isEmpty() && target.v5Chunk().nativeTileActions().isEmpty()
                            && !target.v5Chunk().recipes().isEmpty(),
                    "Supplemental public target contains a fabricated native building or no exact recipes");
        }

        public long declaredRecipeCells() {
            return v5Chunk().declaredRecipeCells();
        }
    }

    /**
     * Hashes SCHEMA and then each part, and returns the SHA-256 as a lowercase hex string of 64
     * characters.
     */
    private static String digest(String... parts) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is required on every Java platform, so a missing algorithm is treated as an
            // impossible state.
            throw new AssertionError(impossible);
        }
        for (String part : concatSchema(parts)) {
            final byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            final int length = bytes.length;
            // Each part is preceded by its UTF-8 length as four big-endian bytes, so ("ab","c")
            // and ("a","bc") hash differently. A part of 300 bytes is prefixed with 0, 0, 1, 44.
            digest.update((byte) (length >>> 24));
            digest.update((byte) (length >>> 16));
            digest.update((byte) (length >>> 8));
            digest.update((byte) length);
            digest.update(bytes);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Derives the public target root from the certification and binding roots,
     * the optional reviewed migration identity and the city descriptors.
     */
    static String decisionRoot(String certificationRootSha256, String bindingRootSha256,
                               Optional<String> reviewedMigrationRootSha256,
                               Optional<String> reviewedReservationRootSha256, String cityId, String biomeId,
                               String cityStyleId, String sizeClass) {
        final Optional<String> migration = Objects.requireNonNull(reviewedMigrationRootSha256,
                "optional migration root");
        final Optional<String> reservation = Objects.requireNonNull(reviewedReservationRootSha256,
                "optional reservation root");
        require(migration.isPresent() == reservation.isPresent(),
                "Reviewed target root has an incomplete reservation identity");
        // The plain path puts the literal "exact" in the migration slot. The migration path puts a
        // nested digest of both roots there, so the slot is one part either way.
        final String migrationIdentity = migration.isEmpty() ? "exact" : digest(migration.orElseThrow(),
                reservation.orElseThrow());
        return digest(certificationRootSha256, bindingRootSha256, migrationIdentity,
                cityId, biomeId, cityStyleId, sizeClass);
    }

    private static List<String> concatSchema(String[] parts) {
        final ArrayList<String> all = new ArrayList<>(parts.length + 1);
        // SCHEMA is placed first, so every digest from this class is tied to this schema label.
        all.add(SCHEMA);
        all.addAll(List.of(parts));
        return all;
    }

    /**
     * Every check in this class fails with IllegalArgumentException and the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}

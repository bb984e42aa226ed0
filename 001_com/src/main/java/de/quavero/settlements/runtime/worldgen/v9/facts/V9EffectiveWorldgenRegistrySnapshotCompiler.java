package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import net.minecraft.core.RegistryAccess;

import org.slf4j.Logger;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    static final int FORMAT_VERSION = 7;

    static final long HARD_MAX_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
    static final long HARD_MAX_LOGICAL_WORK_UNITS = 134_217_728L;
    static final long HARD_MAX_VALUE_CANONICAL_NODES = 16_384L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_NODES = 262_144L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_UTF8_BYTES = 2L * 1024L * 1024L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CONTAINER_ENTRIES = 262_144L;
    static final long HARD_MAX_VALUE_CANONICAL_UTF8_BYTES = 512L * 1024L;
    static final long HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES = 32_768L;
    static final long HARD_MAX_DOCUMENT_CANONICAL_NODES = 262_144L;
    static final long HARD_MAX_DOCUMENT_CANONICAL_UTF8_BYTES = 8L * 1024L * 1024L;
    static final long HARD_MAX_DOCUMENT_CANONICAL_CONTAINER_ENTRIES = 16L * HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES;
    static final int HARD_MAX_CANONICAL_DEPTH = 128;

    private static final Object NO_EFFECTIVE_MODIFIER_IDENTITY = new Object();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final HexFormat HEX = HexFormat.of();
    private static final Pattern WINDOWS_ABSOLUTE_PATH = Pattern.compile("");
    private static final Pattern UNIX_ABSOLUTE_PATH = Pattern.compile("");
    private static final Pattern OBJECT_IDENTITY = Pattern.compile("");
    private static final Pattern HEX_IDENTITY = Pattern.compile("");

    private static final int MAX_REGISTRIES = 1024;
    private static final int MAX_VALUES = 100_000;
    private static final int MAX_TAGS = 100_000;
    private static final int MAX_TAG_MEMBERS = 250_000;
    private static final int MAX_ALIASES = 100_000;
    private static final int MAX_DATA_MAP_TYPES = 32_768;
    private static final int MAX_DATA_MAP_VALUES = 250_000;
    private static final int MAX_REFERENCED_REGISTRIES = 1024;
    private static final int MAX_TEXT_UTF8_BYTES = 16 * 1024;
    private static final long MODELED_BASE_BYTES = 128L * 1024L;
    private static final long MODELED_REGISTRY_BYTES = 512L;
    private static final long MODELED_VALUE_BYTES = 1024L;
    private static final long MODELED_TAG_BYTES = 256L;
    private static final long MODELED_TAG_MEMBER_BYTES = 96L;
    private static final long MODELED_ALIAS_BYTES = 160L;
    private static final long MODELED_DATA_MAP_BYTES = 320L;
    private static final long MODELED_DATA_MAP_VALUE_BYTES = 224L;
    private static final long MODELED_REFERENCED_REGISTRY_BYTES = 96L;
    private static final long ISSUANCE_LOGICAL_WORK_UNITS = 4_096L;
    private static final long ISSUANCE_MODELED_OWNED_BYTES = 16L * 1024L;

    private static final Set<String> RELEVANT_DATA_PACK_REGISTRY_IDS = Set.of(
            "minecraft:dimension_type",
            "minecraft:dimension",
            "minecraft:worldgen/biome",
            "minecraft:worldgen/configured_carver",
            "minecraft:worldgen/configured_feature",
            "minecraft:worldgen/placed_feature",
            "minecraft:worldgen/structure",
            "minecraft:worldgen/structure_set",
            "minecraft:worldgen/processor_list",
            "minecraft:worldgen/template_pool",
            "minecraft:worldgen/noise_settings",
            "minecraft:worldgen/noise",
            "minecraft:worldgen/density_function",
            "minecraft:worldgen/world_preset",
            "minecraft:worldgen/flat_level_generator_preset",
            "minecraft:worldgen/multi_noise_biome_source_parameter_list");

    private static final Set<String> OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS = Set.of(
            "lithostitched:fast_noise_config");

    private static final Set<String> REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS = Set.of(
            "minecraft:block",
            "minecraft:fluid",
            "minecraft:sound_event",
            "minecraft:block_type",
            "minecraft:rule_test",
            "minecraft:rule_block_entity_modifier",
            "minecraft:pos_rule_test",
            "minecraft:float_provider_type",
            "minecraft:int_provider_type",
            "minecraft:height_provider_type",
            "minecraft:block_predicate_type",
            "minecraft:worldgen/carver",
            "minecraft:worldgen/feature",
            "minecraft:worldgen/structure_placement",
            "minecraft:worldgen/structure_piece",
            "minecraft:worldgen/structure_type",
            "minecraft:worldgen/placement_modifier_type",
            "minecraft:worldgen/block_state_provider_type",
            "minecraft:worldgen/foliage_placer_type",
            "minecraft:worldgen/trunk_placer_type",
            "minecraft:worldgen/root_placer_type",
            "minecraft:worldgen/tree_decorator_type",
            "minecraft:worldgen/feature_size_type",
            "minecraft:worldgen/biome_source",
            "minecraft:worldgen/chunk_generator",
            "minecraft:worldgen/material_condition",
            "minecraft:worldgen/material_rule",
            "minecraft:worldgen/density_function_type",
            "minecraft:worldgen/structure_processor",
            "minecraft:worldgen/structure_pool_element",
            "minecraft:worldgen/pool_alias_binding");

    private static final Map<String, String> STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS = Map.of("", "dtc_lostcities");
    private static final String STATIC_ENCODER_MANIFEST_ROOT = computeStaticEncoderManifestRoot();
    private static final V9BoundedCanonicalOps.Limits VALUE_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_VALUE_CANONICAL_NODES,
                    HARD_MAX_VALUE_CANONICAL_UTF8_BYTES,
                    HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    private static final V9BoundedCanonicalOps.Limits OVERWORLD_MULTI_NOISE_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_NODES,
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_UTF8_BYTES,
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_DOCUMENT_CANONICAL_NODES,
                    HARD_MAX_DOCUMENT_CANONICAL_UTF8_BYTES,
                    HARD_MAX_DOCUMENT_CANONICAL_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    private static final String AUTHORITY_REVISION_HASH = sha256Text(""
            + STATIC_ENCODER_MANIFEST_ROOT
            + "");

    private V9EffectiveWorldgenRegistrySnapshotCompiler() {}

    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    sealed interface PromotionResult permits PromotionCaptured, PromotionResourceUnknown, PromotionInvalid {
        Status status();

        Reason reason();

        Optional<PromotedSource> source();

        String detail();
    }

    private static final class PromotionCaptured implements PromotionResult {
        private final PromotedSource source;

        private PromotionCaptured(PromotedSource source) {
            this.source = Objects.requireNonNull(source, "promoted registry source");
        }

        @Override
        public Status status() {
            return Status.READY;
        }

        @Override
        public Reason reason() {
            return Reason.NONE;
        }

        @Override
        public Optional<PromotedSource> source() {
            return Optional.of(source);
        }

        @Override
        public String detail() {
            return "";
        }
    }

    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();

        Reason reason();

        Optional<Evidence> evidence();

        String detail();
    }

    static final class Ready implements Result {
        private final Evidence evidence;

        private Ready(Evidence evidence) {
            this.evidence = Objects.requireNonNull(evidence, "registry evidence");
        }

        @Override
        public Status status() {
            return Status.READY;
        }

        @Override
        public Reason reason() {
            return Reason.NONE;
        }

        @Override
        public Optional<Evidence> evidence() {
            return Optional.of(evidence);
        }

        @Override
        public String detail() {
            return "";
        }
    }

    static final class ResourceUnknown implements Result {
        private final Reason reason;
        private final String detail;

        private ResourceUnknown(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public Status status() {
            return Status.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<Evidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    static final class Invalid implements Result {
        private final Reason reason;
        private final String detail;

        private Invalid(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public Status status() {
            return Status.INVALID;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<Evidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    static final class Evidence {
        private final String registrySnapshotRoot;
        private final SemanticView semanticView;
        private final Capability capability;
        private final Receipt receipt;

        private Evidence(
                String snapshotRootHash,
                SemanticView view,
                Capability capability,
                Receipt receipt) {
            this.registrySnapshotRoot = requireSha256(snapshotRootHash);
            this.semanticView = Objects.requireNonNull(view, "immutable registry semantic view");
            this.capability = Objects.requireNonNull(capability, "registry capability");
            this.receipt = Objects.requireNonNull(receipt, "registry receipt");
        }

        String registrySnapshotRoot() {
            return registrySnapshotRoot;
        }

        SemanticView semanticView() {
            return semanticView;
        }

        Capability capability() {
            return capability;
        }

        Receipt receipt() {
            return receipt;
        }
    }

    private record Candidate(
            SnapshotDocument document,
            CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes) {
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic(String stableMarker) {
            this.stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() {
            return reason;
        }
    }

    static V9BoundedCanonicalOps.Limits valueCanonicalLimitsForContract(String registryId, String entryId) {
        return "minecraft:worldgen/multi_noise_biome_source_parameter_list".equals(registryId)
                && "minecraft:overworld".equals(entryId)
                ? OVERWORLD_MULTI_NOISE_CANONICAL_LIMITS
                : VALUE_CANONICAL_LIMITS;
    }

    static Result compile(V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port) {
        if (port == null) {
            return new Invalid(Reason.MALFORMED_REQUEST,
                    "a compiler-issued committed registry capture port is required");
        }
        if (!port.productionIssued()) {
            return new Invalid(Reason.FORGED_GENERATION_PORT,
                    "only the private promoted reload lifecycle may issue a registry port");
        }
        PromotedSource source = port.promotedSource();
        if (source == null) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT, "the promoted generation has no immutable semantic source");
        }
        V9DtcPackLockCompiler.DtcPackLock lock = port.packLock();
        if (lock == null) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT, "the promoted generation has no immutable deployment lock");
        }
        if (!lock.effectiveDatapackRoot().equals(source.semanticRoot())) {
            return new Invalid(Reason.CAPTURE_DRIFT, "the deployment lock and effective registry source disagree");
        }
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureStartResult start;
        try {
            start = port.beginRegistryCapture();
        } catch (RuntimeException e) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT, "registry capture port could not start an exact lease");
        }
        if (start.status() != V9RuntimeLoadGenerationCoordinator.RegistryCaptureStatus.STARTED
                || start.lease().isEmpty()) {
            return start.rejection()
                    .map(V9EffectiveWorldgenRegistrySnapshotCompiler::captureRejectionStatusForContract)
                    .orElse(Status.RESOURCE_UNKNOWN) == Status.INVALID
                    ? new Invalid(Reason.CAPTURE_DRIFT, "registry capture lease was structurally reused or foreign")
                    : new ResourceUnknown(Reason.CAPTURE_DRIFT,
                            "registry capture port is not the exact current committed generation");
        }
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureLease lease = start.lease().orElseThrow();
        Candidate candidate = null;
        Result verificationFailure;
        try {
            candidate = source.verifyImmutableDocument();
            verificationFailure = null;
        } catch (StructuralFailure failure) {
            verificationFailure = new Invalid(failure.reason(), failure.getMessage());
        } catch (UnknownFailure failure) {
            verificationFailure = new ResourceUnknown(failure.reason(), failure.getMessage());
        } catch (V9BoundedCanonicalOps.LimitExceededException e) {
            verificationFailure = new ResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                    "bounded canonical registry capture exhausted " + e.dimension());
        } catch (V9BoundedCanonicalOps.InvalidEncodingException e) {
            verificationFailure = new Invalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "registry codec produced malformed canonical data");
        } catch (ArithmeticException e) {
            verificationFailure = new ResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capture counters overflowed exact representation");
        } catch (RuntimeException e) {
            verificationFailure = new ResourceUnknown(Reason.SOURCE_FAILURE,
                    "effective registry source failed before publication");
        }
        // The lease is always closed, even when verification already failed.
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureValidation validation;
        try {
            validation = port.finishRegistryCaptureExact(lease);
        } catch (RuntimeException e) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT, "registry capture lease could not be closed exactly");
        }
        if (validation.status() != V9RuntimeLoadGenerationCoordinator.RegistryCaptureStatus.CURRENT
                || validation.completion().isEmpty()) {
            return validation.rejection()
                    .map(V9EffectiveWorldgenRegistrySnapshotCompiler::captureRejectionStatusForContract)
                    .orElse(Status.RESOURCE_UNKNOWN) == Status.INVALID
                    ? new Invalid(Reason.CAPTURE_DRIFT,
                            "registry capture completion was structurally reused or foreign")
                    : new ResourceUnknown(Reason.CAPTURE_DRIFT,
                            "registry source or reload generation changed during capture");
        }
        if (verificationFailure != null) {
            return verificationFailure;
        }
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureCompletion completion = validation.completion().orElseThrow();
        if (candidate == null
                || completion.registryCapturePort() != port
                || completion.lease() != lease
                || completion.sessionOrdinal() != port.sessionOrdinal()
                || completion.loadGeneration() != port.loadGeneration()
                || port.reloadAttemptOrdinal() < 1L
                || !completion.generationRoot().equals(port.generationRoot())) {
            return new Invalid(Reason.CAPTURE_DRIFT, "registry completion does not bind the exact capture lease");
        }
        Optional<V9RuntimeLoadGenerationCoordinator.RegistryPublicationLease> publicationLease;
        try {
            publicationLease = completion.acquirePublicationLease();
        } catch (LinkageError e) {
            return new ResourceUnknown(Reason.CURRENT_GENERATION_RECHECK_UNAVAILABLE,
                    "atomic current-generation publication lease is unavailable");
        } catch (RuntimeException e) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry generation changed after capture completion");
        }
        if (publicationLease.isEmpty()) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry generation changed before atomic publication");
        }
        try (V9RuntimeLoadGenerationCoordinator.RegistryPublicationLease heldLease = publicationLease.orElseThrow()) {
            if (!heldLease.binds(completion)) {
                return new Invalid(Reason.CAPTURE_DRIFT,
                        "publication lease does not bind the exact completion");
            }
            Capability capability = Capability.issue(port, lock, candidate);
            Receipt receipt = Receipt.issue(port, candidate, capability);
            Evidence evidence = new Evidence(candidate.canonicalEvidence().semanticRoot(),
                    new SemanticView(candidate.document()), capability, receipt);
            return new Ready(evidence);
        } catch (ArithmeticException e) {
            return new ResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capability counters overflowed exact representation");
        } catch (IllegalArgumentException e) {
            return new Invalid(Reason.CAPTURE_DRIFT,
                    "registry capability inputs are not internally consistent");
        }
    }

    static PromotionResult captureForPromotion(RegistryAccess.Frozen frozen) {
        if (frozen == null) {
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "the loader tail must expose its exact frozen registry access");
        }
        CaptureContext context = new CaptureContext();
        try {
            Candidate candidate = new LiveCompilation(frozen, context).compile();
            return new PromotionCaptured(new PromotedSource(candidate));
        } catch (StructuralFailure failure) {
            return new PromotionInvalid(failure.reason(), failure.getMessage());
        } catch (UnknownFailure failure) {
            return new PromotionResourceUnknown(failure.reason(), failure.getMessage());
        } catch (V9BoundedCanonicalOps.LimitExceededException e) {
            return new PromotionResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED, captureLimitDetail(context, e));
        } catch (V9BoundedCanonicalOps.InvalidEncodingException e) {
            return new PromotionInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "registry codec produced malformed canonical data");
        } catch (ArithmeticException e) {
            return new PromotionResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capture counters overflowed exact representation");
        } catch (RuntimeException e) {
            CaptureDiagnostic diagnostic = context.diagnose(e);
            LOGGER.error("V9_EFFECTIVE_REGISTRY_SOURCE_FAILURE {}", diagnostic.stableMarker(), e);
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, diagnostic.stableMarker());
        }
    }
}

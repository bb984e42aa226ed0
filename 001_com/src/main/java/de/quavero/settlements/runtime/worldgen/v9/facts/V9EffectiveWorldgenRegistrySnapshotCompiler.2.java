package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.world.port211.SrvPort;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /** Identity sentinel for values that carry no effective modifier. */
    private static final Object NO_EFFECTIVE_MODIFIER_IDENTITY = new Object();
    private static final Set<String> OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS = Set.of("lithostitched:fast_noise_config");

    /**
     * Only document and evidence are checked. Work units and peak bytes are taken as given and
     * limited later by the budget check.
     */
    private record Candidate(SnapshotDocument document, CanonicalEvidence canonicalEvidence, long logicalWorkUnits,
            long modeledOwnedPeakBytes) {
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    record SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries,
            int declaredReferencedRegistryCount, List<String> referencedRegistryIds) {
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            // Documents built this way declare zero referenced registries and an empty id list.
            this(declaredRegistryCount, registries, 0, List.of());
        }

        SnapshotDocument {
            // List.copyOf gives an unmodifiable copy and rejects null elements. A null list is
            // kept as null so later validation can report it as absent.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

    sealed interface CanonicalResult permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    static PromotionResult diagnoseUnexpectedForContract(CapturePhase phase, CaptureCoordinates coordinates,
            Runnable operation) {
        Objects.requireNonNull(operation, "diagnostic operation");
        CaptureContext context = new CaptureContext();
        context.enter(phase, coordinates);
        try {
            operation.run();
            // The operation is expected to throw. Returning normally means the request itself was
            // wrong, so it is reported as invalid rather than unknown.
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "diagnostic operation completed without an unexpected source failure");
        } catch (RuntimeException exception) {
            // The marker reports the phase and coordinates entered above. Only RuntimeException is
            // turned into a result; errors propagate.
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, context.diagnose(exception).stableMarker());
        }
    }

    private static String captureLimitDetail(CaptureContext context,
            V9BoundedCanonicalOps.LimitExceededException exception) {
        CaptureDiagnostic diagnostic = context.diagnose(exception);
        return boundedDetail("bounded canonical registry capture exhausted " + exception.dimension() + " limit="
                + exception.limit() + " attempted=" + exception.attempted() + " " + diagnostic.stableMarker());
    }

    static Object noEffectiveModifierIdentityForContract() {
        return NO_EFFECTIVE_MODIFIER_IDENTITY;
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

    private static final class PromotionResourceUnknown implements PromotionResult {
        private final Reason reason;
        private final String detail;

        private PromotionResourceUnknown(Reason reason, String detail) {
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
        public Optional<PromotedSource> source() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    private static final class PromotionInvalid implements PromotionResult {
        private final Reason reason;
        private final String detail;

        private PromotionInvalid(Reason reason, String detail) {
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
        public Optional<PromotedSource> source() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    static final class PromotedSource {
        private final SnapshotDocument document;
        private final CanonicalEvidence capturedCanonical;
        private final Set<String> requiredImplementationModIds;
        private final long captureLogicalWorkUnits;
        private final long captureModeledOwnedPeakBytes;

        /**
         * Mod ids are derived once at construction, so a malformed document fails here rather than
         * on first use.
         */
        private PromotedSource(Candidate candidate) {
            document = Objects.requireNonNull(candidate.document(), "immutable registry document");
            capturedCanonical = Objects.requireNonNull(candidate.canonicalEvidence(), "captured canonical evidence");
            requiredImplementationModIds = requiredImplementationModIdsForContract(document);
            captureLogicalWorkUnits = candidate.logicalWorkUnits();
            captureModeledOwnedPeakBytes = candidate.modeledOwnedPeakBytes();
        }

        String semanticRoot() {
            return capturedCanonical.semanticRoot();
        }

        Set<String> requiredImplementationModIds() {
            return requiredImplementationModIds;
        }

        /** Re-canonicalizes the immutable document and checks that it still matches the captured evidence. */
        private Candidate verifyImmutableDocument() throws StructuralFailure, UnknownFailure {
            CanonicalResult result = canonicalizeForContract(document);
            if (result instanceof CanonicalInvalid invalid) {
                throw new StructuralFailure(invalid.reason(), invalid.detail());
            }
            if (result instanceof CanonicalResourceUnknown unknown) {
                throw UnknownFailure.source(unknown.reason(), unknown.detail());
            }
            // Invalid and resource-unknown results have already thrown, so this is the ready case
            // of the sealed result and is expected to carry evidence.
            CanonicalEvidence evidence = result.evidence().orElseThrow();
            // The semantic root and every count must all match the captured evidence. A single
            // differing count is reported as CAPTURE_DRIFT even when the root is equal.
            if (capturedCanonical.semanticRoot().equals(evidence.semanticRoot())
                    && capturedCanonical.registryCount() == evidence.registryCount()
                    && capturedCanonical.valueCount() == evidence.valueCount()
                    && capturedCanonical.tagCount() == evidence.tagCount()
                    && capturedCanonical.tagMemberCount() == evidence.tagMemberCount()
                    && capturedCanonical.aliasCount() == evidence.aliasCount()
                    && capturedCanonical.dataMapTypeCount() == evidence.dataMapTypeCount()
                    && capturedCanonical.dataMapValueCount() == evidence.dataMapValueCount()
                    && capturedCanonical.referencedRegistryCount() == evidence.referencedRegistryCount()) {
                // Work units accumulate across capture and verification, so the budget check below
                // sees the whole cost, not just this pass.
                long logicalWorkUnits = Math.addExact(captureLogicalWorkUnits, evidence.metrics().logicalWorkUnits());
                // Peaks are summed as if the captured document and the verification pass are held
                // at once. For example, a 40 MiB capture and a 30 MiB verification give 70 MiB
                // against the limit. The max keeps the capture peak if the verification figure is
                // negative, and addExact throws ArithmeticException on overflow instead of
                // wrapping.
                long modeledOwnedPeakBytes = Math.max(captureModeledOwnedPeakBytes,
                        Math.addExact(captureModeledOwnedPeakBytes, evidence.metrics().modeledOwnedPeakBytes()));
                // Both fixed limits are 128 MiB.
                if (budgetForContract(modeledOwnedPeakBytes, logicalWorkUnits, 134217728L, 134217728L)
                        != BudgetStatus.ACCEPTED) {
                    throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                            "immutable registry verification exhausted fixed limits");
                }
                // The returned candidate carries the fresh evidence and the cumulative totals, not
                // the captured ones.
                return new Candidate(document, evidence, logicalWorkUnits, modeledOwnedPeakBytes);
            }
            throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                    "immutable registry document does not match its promoted semantic root");
        }
    }

    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    enum CapturePhase {
        COMPILATION_START,
        DATA_PACK_DESCRIPTOR_DISCOVERY,
        DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC,
        EFFECTIVE_BIOME_MODIFIER,
        EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE,
        ALIAS_JOURNAL_CAPTURE,
        DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC,
        STATIC_REGISTRY_DISCOVERY,
        STATIC_VALUE_ENCODING,
        CANONICALIZATION,
        EXACT_SOURCE_REVALIDATION,
        COMPILATION_COMPLETE
    }

    record CaptureCoordinates(String registryId, String valueId, String tagId, String dataMapId, String componentClass,
            String staticEncoderType) {
        private static final CaptureCoordinates EMPTY = new CaptureCoordinates("", "", "", "", "", "");

        CaptureCoordinates {
            registryId = normalizeDiagnosticIdentifier(registryId);
            valueId = normalizeDiagnosticIdentifier(valueId);
            tagId = normalizeDiagnosticIdentifier(tagId);
            dataMapId = normalizeDiagnosticIdentifier(dataMapId);
            componentClass = normalizeDiagnosticComponent(componentClass);
            staticEncoderType = normalizeDiagnosticEncoder(staticEncoderType);
        }

        private CaptureCoordinates withComponent(String component) {
            return new CaptureCoordinates(registryId, valueId, tagId, dataMapId, component, staticEncoderType);
        }
    }

    private static final class CaptureContext {
        private CapturePhase phase = CapturePhase.COMPILATION_START;
        private CaptureCoordinates coordinates = CaptureCoordinates.EMPTY;
        private boolean exactRevalidation;

        private void enter(CapturePhase phase, CaptureCoordinates coordinates) {
            // A null phase is rejected, but null coordinates fall back to EMPTY.
            CapturePhase requested = Objects.requireNonNull(phase, "capture phase");
            // During exact revalidation every phase is reported as the revalidation phase.
            this.phase = exactRevalidation ? CapturePhase.EXACT_SOURCE_REVALIDATION : requested;
            this.coordinates = Objects.requireNonNullElse(coordinates, CaptureCoordinates.EMPTY);
        }

        private void rephase(CapturePhase phase, String component) {
            // This keeps registry, value, tag, data map and encoder, and replaces only the
            // component.
            enter(phase, coordinates.withComponent(component));
        }

        private void beginExactRevalidation() {
            exactRevalidation = true;
            phase = CapturePhase.EXACT_SOURCE_REVALIDATION;
            // Coordinates are reset so revalidation failures do not report the location left by
            // the last capture step.
            coordinates = CaptureCoordinates.EMPTY;
        }

        private void complete() {
            // The flag is cleared before entering, otherwise the completion phase would be
            // recorded as EXACT_SOURCE_REVALIDATION.
            exactRevalidation = false;
            enter(CapturePhase.COMPILATION_COMPLETE, CaptureCoordinates.EMPTY);
        }

        private CaptureDiagnostic diagnose(RuntimeException exception) {
            Objects.requireNonNull(exception, "unexpected source failure");
            String exceptionClass = diagnosticClassName(exception.getClass());
            Throwable cause = exception.getCause();
            // "NONE" marks an exception without a cause, so the cause field is never empty.
            String causeClass = cause == null ? "NONE" : diagnosticClassName(cause.getClass());
            String stack = diagnosticStackSignature(exception);
            // Each field is cut to a fixed token width, so the marker length stays bounded
            // regardless of message or class-name length.
            String marker = locationMarker() + " exception="
                    + diagnosticToken(exceptionClass, 48) + " cause="
                    + diagnosticToken(causeClass, 48) + " message="
                    + diagnosticToken(sanitizeDiagnosticMessage(exception.getMessage()), 48)
                    + " stack=" + stack;
            return new CaptureDiagnostic(boundedDetail(marker));
        }

        private String locationMarker() {
            return "phase=" + phase.name() + " registry="
                    + diagnosticToken(coordinates.registryId(), 32)
                    + " value=" + diagnosticToken(coordinates.valueId(), 32)
                    + " tag=" + diagnosticToken(coordinates.tagId(), 32)
                    + " dataMap=" + diagnosticToken(coordinates.dataMapId(), 32)
                    + " component=" + diagnosticToken(coordinates.componentClass(), 48)
                    + " staticEncoder=" + diagnosticToken(coordinates.staticEncoderType(), 32);
        }
    }

    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic {
            stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
        }
    }

    enum CanonicalStatus {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    enum Reason {
        NONE,
        MALFORMED_REQUEST,
        FORGED_GENERATION_PORT,
        CAPTURE_DRIFT,
        MISSING_REGISTRY,
        UNSUPPORTED_REGISTRY,
        STATIC_VALUE_AUTHORITY_UNAVAILABLE,
        ALIAS_AUTHORITY_UNAVAILABLE,
        TAG_AUTHORITY_UNAVAILABLE,
        DATA_MAP_AUTHORITY_UNAVAILABLE,
        EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE,
        CURRENT_GENERATION_RECHECK_UNAVAILABLE,
        CODEC_FAILURE,
        SOURCE_FAILURE,
        CAPTURE_LIMIT_EXHAUSTED,
        ARITHMETIC_OVERFLOW,
        MALFORMED_CANONICAL_SOURCE,
        TRUNCATED_SOURCE,
        DUPLICATE_REGISTRY,
        DUPLICATE_VALUE,
        DUPLICATE_NUMERICAL_ID,
        DUPLICATE_TAG,
        DUPLICATE_TAG_MEMBER,
        DUPLICATE_ALIAS,
        ALIAS_CYCLE,
        DANGLING_ALIAS,
        ALIAS_SHADOW,
        DUPLICATE_DATA_MAP,
        DUPLICATE_DATA_MAP_VALUE,
        UNKNOWN_HOLDER
    }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    enum CurrentGenerationRecheck {
        CURRENT,
        DRIFTED,
        UNAVAILABLE
    }

    /**
     * Ids in the optional set are treated the same as required relevant ids here.
     */
    static boolean isRelevantDataPackRegistryForContract(String registryId) {
        return registryId != null
                && (RELEVANT_DATA_PACK_REGISTRY_IDS.contains(registryId)
                || OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS.contains(registryId));
    }

    /**
     * A relevant registry needs a codec. A worldgen-looking id outside the accepted sets is
     * unsupported, for example "minecraft:worldgen/foo". Any other registry is ignored with NONE.
     */
    static Reason descriptorCodecReasonForContract(String registryId, boolean codecAvailable) {
        if (isRelevantDataPackRegistryForContract(registryId)) {
            return codecAvailable ? Reason.NONE : Reason.CODEC_FAILURE;
        }
        if (isPotentialWorldgenRegistryId(registryId)) {
            return Reason.UNSUPPORTED_REGISTRY;
        }
        return Reason.NONE;
    }

    private static boolean isPotentialWorldgenRegistryId(String registryId) {
        if (registryId == null) {
            return false;
        }
        // The prefix match covers every worldgen sub-registry, including ones added later under
        // that path.
        return registryId.startsWith("minecraft:worldgen/") || "minecraft:dimension".equals(registryId)
                || "minecraft:dimension_type".equals(registryId);
    }

    static boolean isRequiredWorldgenStaticRegistryForContract(String registryId) {
        return registryId != null && REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS.contains(registryId);
    }

    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");

        private final String revisionHash;

        StaticEncoderKind(String revision) {
            // The hash is computed once per constant. Changing the revision text changes every
            // descriptor of that kind, because the hash is embedded in the header.
            revisionHash = sha256Text(revision);
        }

        String revisionHash() {
            return revisionHash;
        }
    }

    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();

        Reason reason();

        Optional<Evidence> evidence();

        String detail();
    }

    /**
     * Block, fluid and sound event are checked first, so they keep their own encoders even if they
     * also appear in the required static set.
     */
    static Optional<StaticEncoderKind> staticEncoderKindForContract(String registryId) {
        if ("minecraft:block".equals(registryId)) {
            return Optional.of(StaticEncoderKind.BLOCK_STATES);
        }
        if ("minecraft:fluid".equals(registryId)) {
            return Optional.of(StaticEncoderKind.FLUID_STATES);
        }
        if ("minecraft:sound_event".equals(registryId)) {
            return Optional.of(StaticEncoderKind.SOUND_EVENT_DIRECT);
        }
        return registryId != null && REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS.contains(registryId)
                ? Optional.of(StaticEncoderKind.IMPLEMENTATION_DISPATCH) : Optional.empty();
    }

    static String staticEncoderManifestRootForContract() {
        return STATIC_ENCODER_MANIFEST_ROOT;
    }

    static Optional<String> staticValueSemanticDescriptorForContract(String registryId, Object value) {
        Optional<StaticEncoderKind> kind = staticEncoderKindForContract(registryId);
        // A null value or an unmapped registry yields empty. A value of the wrong type for its
        // kind instead throws from the descriptor builder.
        if (!kind.isEmpty() && value != null) {
            return Optional.of(staticValueSemanticDescriptor(registryId, kind.orElseThrow(), value));
        }
        return Optional.empty();
    }

    /**
     * Only static registries contribute, and null registry entries are skipped. A missing value
     * list, a null value, or a stable id that does not parse throws IllegalArgumentException. The
     * result is unmodifiable.
     */
    static Set<String> requiredImplementationModIdsForContract(SnapshotDocument document) {
        Objects.requireNonNull(document, "immutable registry document");
        Set<String> modIds = new HashSet<>();
        if (document.registries() == null) {
            throw new IllegalArgumentException("registry document list is absent");
        }
        for (RegistryDocument registry : document.registries()) {
            // Only STATIC registries are read for mod ids; data-pack registries never add entries.
            if (registry != null && registry.kind() == RegistryKind.STATIC) {
                if (registry.values() == null) {
                    throw new IllegalArgumentException("static registry value list is absent");
                }
                for (ValueDocument value : registry.values()) {
                    ResourceLocation location = value == null ? null
                            : ResourceLocation.tryParse(value.stableId());
                    if (location == null) {
                        throw new IllegalArgumentException("static registry value has no stable identifier");
                    }
                    String namespace = location.getNamespace();
                    // Values in the minecraft and neoforge namespaces need no extra implementation
                    // mod. For example, "examplemod:thing" adds the mod mapped for "examplemod".
                    if (!namespace.equals("minecraft") && !namespace.equals("neoforge")) {
                        modIds.add(implementationModIdForNamespaceForContract(namespace));
                    }
                }
            }
        }
        return Set.copyOf(modIds);
    }

    static String implementationModIdForNamespaceForContract(String namespace) {
        Objects.requireNonNull(namespace, "static registry namespace");
        // An unmapped namespace is taken to be its own mod id.
        return STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS.getOrDefault(namespace, namespace);
    }

    private static String staticValueSemanticDescriptor(String registryId, StaticEncoderKind kind, Object value) {
        // Fields are separated by NUL, which resource-location identifiers cannot contain, so
        // adjacent fields cannot run together.
        String header = "DTC-V9-STATIC-VALUE\0FORMAT-1\0registry=" + registryId + "\0kind=" + kind.name()
                + "\0encoder=" + kind.revisionHash();
        return switch (kind) {
            case BLOCK_STATES -> {
                if (value instanceof Block block) {
                    yield header + stateSchemaDescriptor(block.getClass().getName(), block.getStateDefinition(),
                            block.defaultBlockState());
                }
                throw new IllegalArgumentException("block registry contains a non-block implementation");
            }
            case FLUID_STATES -> {
                if (value instanceof Fluid fluid) {
                    yield header + stateSchemaDescriptor(fluid.getClass().getName(), fluid.getStateDefinition(),
                            fluid.defaultFluidState());
                }
                throw new IllegalArgumentException("fluid registry contains a non-fluid implementation");
            }
            case SOUND_EVENT_DIRECT -> {
                if (value instanceof SoundEvent event) {
                    yield header + "\0location=" + event.getLocation() + "\0fixedRange="
                            + SrvPort.fixedRange(event).map(Float::toHexString).orElse("VARIABLE");
                }
                throw new IllegalArgumentException("sound-event registry contains a non-sound-event value");
            }
            // For dispatch registries only the registry, kind and encoder hash are recorded. The
            // value is not inspected, so any type is accepted.
            case IMPLEMENTATION_DISPATCH -> header;
        };
    }
}

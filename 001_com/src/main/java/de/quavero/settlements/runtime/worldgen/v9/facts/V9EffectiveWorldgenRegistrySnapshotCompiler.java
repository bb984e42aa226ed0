/*
 * Turns a frozen registry state into an immutable snapshot document with a canonical SHA-256 root,
 * then re-verifies that document and binds it to one reload generation before handing out
 * evidence. captureForPromotion runs a LiveCompilation over the data-pack and built-in registries.
 * It encodes each value through bounded canonical ops, records tags, alias journal edges and data
 * maps against a CaptureBudget, canonicalizes the result with a Canonicalizer and finally re-reads
 * the live registries to detect drift. The resulting PromotedSource is later reached through a
 * coordinator port in compile. compile opens a capture lease, re-canonicalizes the stored
 * document, closes the lease, takes a publication lease and issues Capability, Receipt and
 * Evidence. Failures split into INVALID for structural problems and RESOURCE_UNKNOWN for missing
 * authority, drift or exhausted limits, each with a Reason and a detail cut to 512 characters.
 */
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
import de.calsator.world.port211.SrvPort;
import java.util.HashSet;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import com.mojang.serialization.Codec;
import de.calsator.world.port211.Port211;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.stream.Collectors;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import java.util.HashMap;
import java.util.Iterator;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.BaseMappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Snapshot format number. The same value is written as the literal 7 into the canonical root
     * map, the success log line and the Receipt constructor, which rejects any other value, so all
     * of these must change together.
     */
    static final int FORMAT_VERSION = 7;

    /**
     * 134,217,728 is 128 MiB (2^27). The same number appears as a literal in every budget check,
     * in the Capability and Receipt range checks and in the log line, and it serves both as the
     * modeled byte cap and as the logical work cap.
     */
    static final long HARD_MAX_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
    static final long HARD_MAX_LOGICAL_WORK_UNITS = 134_217_728L;
    /**
     * Per-value canonical caps apply to one encoding session, that is, a single registry value,
     * effective modifier or data-map value.
     */
    static final long HARD_MAX_VALUE_CANONICAL_NODES = 16_384L;
    /**
     * The larger caps are reserved for the single multi-noise parameter list entry selected in
     * valueCanonicalLimitsForContract.
     */
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_NODES = 262_144L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_UTF8_BYTES = 2L * 1024L * 1024L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CONTAINER_ENTRIES = 262_144L;
    static final long HARD_MAX_VALUE_CANONICAL_UTF8_BYTES = 512L * 1024L;
    static final long HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES = 32_768L;
    /**
     * Whole-document caps are used when the assembled SnapshotDocument is canonicalized, both at
     * capture and at later verification.
     */
    static final long HARD_MAX_DOCUMENT_CANONICAL_NODES = 262_144L;
    static final long HARD_MAX_DOCUMENT_CANONICAL_UTF8_BYTES = 8L * 1024L * 1024L;
    /**
     * Sixteen times the per-value container-entry cap, so 16 × 32,768 = 524,288 container entries
     * for the whole document.
     */
    static final long HARD_MAX_DOCUMENT_CANONICAL_CONTAINER_ENTRIES = 16L * HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES;
    static final int HARD_MAX_CANONICAL_DEPTH = 128;

    /**
     * Shared sentinel returned as the "identity" of values that have no biome or structure
     * modifier info. Revalidation compares identities by reference, so every such value compares
     * equal to the recorded sentinel.
     */
    private static final Object NO_EFFECTIVE_MODIFIER_IDENTITY = new Object();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * HexFormat.of() emits lowercase hex, which is the form isSha256 and requireSha256 accept.
     */
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Matches a drive letter, a colon, a backslash and the following non-whitespace run. The
     * lookbehind keeps it from starting inside a longer word such as "abcC:\x".
     */
    private static final Pattern WINDOWS_ABSOLUTE_PATH =
            Pattern.compile("(?i)(?<![A-Za-z0-9_])[A-Z]:\\\\[^\\s]+");
    /**
     * Matches a slash and the following non-whitespace run, but only where the slash is not
     * preceded by a letter, digit, underscore, dot or hyphen. A resource location like
     * "minecraft:worldgen/biome" is therefore left intact, because its slash follows a letter.
     */
    private static final Pattern UNIX_ABSOLUTE_PATH =
            Pattern.compile("(?<![A-Za-z0-9_.-])/(?:[^\\s]+)");
    /**
     * Matches '@' followed by four or more hex digits, the shape of a default Object.toString
     * identity suffix.
     */
    private static final Pattern OBJECT_IDENTITY =
            Pattern.compile("@[0-9a-fA-F]{4,}");
    /**
     * Matches "0x"-prefixed hex literals. It runs after the path and identity patterns in
     * sanitizeDiagnosticMessage.
     */
    private static final Pattern HEX_IDENTITY =
            Pattern.compile("0x[0-9a-fA-F]+");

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

    /**
     * Every one of these data-pack registries must appear in the descriptor stream. If any is
     * absent, compilation fails with MISSING_REGISTRY. Each must also carry an element codec, or
     * compilation fails with CODEC_FAILURE.
     */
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

    /**
     * Data-pack registries accepted and captured when present but not required for completeness.
     */
    private static final Set<String> OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS = Set.of(
            "lithostitched:fast_noise_config");

    /**
     * Built-in registries that must all be present in BuiltInRegistries.REGISTRY. Membership here
     * also decides which static encoder kind staticEncoderKindForContract assigns.
     */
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

    /**
     * Maps a value namespace to the implementation mod id reported for it. Namespaces not listed
     * map to themselves through getOrDefault.
     */
    private static final Map<String, String> STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS = Map.of("", "dtc_lostcities");
    /**
     * Computed during class initialization. It must stay declared before AUTHORITY_REVISION_HASH,
     * which reads it, and after REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS, which it iterates, because
     * static initializers run in textual order.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT = computeStaticEncoderManifestRoot();
    /**
     * Default limits for one value encoding session. They are also the default of
     * EncodingSession().
     */
    private static final V9BoundedCanonicalOps.Limits VALUE_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_VALUE_CANONICAL_NODES,
                    HARD_MAX_VALUE_CANONICAL_UTF8_BYTES,
                    HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    /**
     * Limits used only for the overworld multi-noise parameter list entry.
     */
    private static final V9BoundedCanonicalOps.Limits OVERWORLD_MULTI_NOISE_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_NODES,
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_UTF8_BYTES,
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    /**
     * Limits for canonicalizing the whole SnapshotDocument.
     */
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_DOCUMENT_CANONICAL_NODES,
                    HARD_MAX_DOCUMENT_CANONICAL_UTF8_BYTES,
                    HARD_MAX_DOCUMENT_CANONICAL_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    /**
     * Authority revision derived from the static encoder manifest root. It is hashed into every
     * Capability root and written into the canonical document root, so any change to an encoder
     * kind or its revision label changes both.
     */
    private static final String AUTHORITY_REVISION_HASH = sha256Text(""
            + STATIC_ENCODER_MANIFEST_ROOT
            + "");

    private V9EffectiveWorldgenRegistrySnapshotCompiler() {}

    /**
     * Outward outcome of capture and compile. READY is carried only by the success classes, and
     * the failure classes require a Reason other than NONE.
     */
    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Outcome of captureForPromotion. source() is present only for the captured variant.
     */
    sealed interface PromotionResult permits PromotionCaptured, PromotionResourceUnknown, PromotionInvalid {
        Status status();

        Reason reason();

        Optional<PromotedSource> source();

        String detail();
    }

    /**
     * Successful promotion result wrapping a non-null PromotedSource.
     */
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

    /**
     * Outcome of compile. evidence() is present only for Ready.
     */
    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();

        Reason reason();

        Optional<Evidence> evidence();

        String detail();
    }

    /**
     * Successful compile result. Its Evidence is non-null.
     */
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

    /**
     * Failure meaning the outcome could not be established now, for example drift, unavailable
     * authority or an exhausted budget. requireFailureReason rejects NONE and the detail is cut to
     * 512 characters.
     */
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

    /**
     * Failure meaning the inputs are structurally wrong, for example a forged port, a malformed
     * document or a reused lease.
     */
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

    /**
     * Bundle returned by a Ready result. The root must be 64 lowercase hex characters, and the
     * view, capability and receipt must be non-null.
     */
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

    /**
     * Intermediate product of a capture or verification: the document, its canonical evidence and
     * the total work and modeled peak spent producing it.
     */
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

    /**
     * Explicit canonical constructor so every marker is null-checked and cut to 512 characters
     * before it is stored.
     */
    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic(String stableMarker) {
            this.stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
        }
    }

    /**
     * Checked failure that callers turn into RESOURCE_UNKNOWN results, carrying a non-NONE Reason.
     */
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

    /**
     * Checked failure that callers turn into INVALID results, carrying a non-NONE Reason.
     */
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

    /**
     * Only the "minecraft:overworld" entry of the multi-noise parameter list registry gets the
     * larger limits. Any other pair, including that entry id in a different registry, gets
     * VALUE_CANONICAL_LIMITS.
     */
    static V9BoundedCanonicalOps.Limits valueCanonicalLimitsForContract(String registryId, String entryId) {
        return "minecraft:worldgen/multi_noise_biome_source_parameter_list".equals(registryId)
                && "minecraft:overworld".equals(entryId)
                ? OVERWORLD_MULTI_NOISE_CANONICAL_LIMITS
                : VALUE_CANONICAL_LIMITS;
    }

    /**
     * Verifies a promoted source under an exact capture lease and, when the generation is still
     * current, issues evidence. The checks run in this order: port, source and lock; lease start;
     * verification; lease close; completion binding; publication lease.
     */
    static Result compile(V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port) {
        if (port == null) {
            return new Invalid(Reason.MALFORMED_REQUEST,
                    "a compiler-issued committed registry capture port is required");
        }
        // A port that was not issued by the production lifecycle is rejected before any lease is
        // taken.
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
        // The deployment lock must describe the same effective datapack root as the promoted
        // document's semantic root.
        if (!lock.effectiveDatapackRoot().equals(source.semanticRoot())) {
            return new Invalid(Reason.CAPTURE_DRIFT, "the deployment lock and effective registry source disagree");
        }
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureStartResult start;
        // Any runtime failure while starting the lease is reported as drift rather than
        // propagated.
        try {
            start = port.beginRegistryCapture();
        } catch (RuntimeException e) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT, "registry capture port could not start an exact lease");
        }
        // A missing rejection value defaults to RESOURCE_UNKNOWN. Only rejections that
        // captureRejectionStatusForContract maps to INVALID, meaning foreign or reused ports and
        // leases, produce an Invalid result.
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
        // Stays null when verification fails. The binding check below also tests it, so a null
        // candidate can never reach issuance.
        Candidate candidate = null;
        Result verificationFailure;
        // Verification re-canonicalizes the stored document inside the lease. Its failure is held
        // back and returned only after the lease has been closed and the generation confirmed
        // current.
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
        // Drift found at close takes precedence over a verification failure: if both happen, the
        // caller sees the drift result.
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
        // The completion must refer to this very port and lease by reference and to the same
        // session, load generation and generation root, and the reload attempt must be at least 1.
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
            // A LinkageError means the coordinator lacks atomic publication support and maps to
            // CURRENT_GENERATION_RECHECK_UNAVAILABLE. Other runtime failures are treated as the
            // generation moving on.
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
        // Issuance happens while the publication lease is held. Try-with-resources closes the
        // lease on every return path out of this block, including the caught exceptions.
        try (V9RuntimeLoadGenerationCoordinator.RegistryPublicationLease heldLease = publicationLease.orElseThrow()) {
            if (!heldLease.binds(completion)) {
                return new Invalid(Reason.CAPTURE_DRIFT,
                        "publication lease does not bind the exact completion");
            }
            // Capability is issued first because Receipt hashes the capability root into its own
            // root.
            Capability capability = Capability.issue(port, lock, candidate);
            Receipt receipt = Receipt.issue(port, candidate, capability);
            // The evidence root comes from the re-canonicalized candidate, not from the root
            // recorded at promotion, although verification has already required the two to be
            // equal.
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

    /**
     * Captures the frozen registry access into a promoted source. Every exception type is mapped
     * to a promotion result rather than escaping.
     */
    static PromotionResult captureForPromotion(RegistryAccess.Frozen frozen) {
        if (frozen == null) {
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "the loader tail must expose its exact frozen registry access");
        }
        // The same context object is handed to LiveCompilation, so the phase and coordinates it
        // last entered are still available in the catch blocks for diagnosis.
        CaptureContext context = new CaptureContext();
        try {
            Candidate candidate = new LiveCompilation(frozen, context).compile();
            // Constructing PromotedSource computes the required mod ids and may throw
            // IllegalArgumentException. That lands in the RuntimeException branch below and is
            // reported as SOURCE_FAILURE with a diagnostic marker.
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
            // Only unexpected runtime failures are logged with their stack. The returned detail is
            // the same bounded, scrubbed marker, not the raw message.
            CaptureDiagnostic diagnostic = context.diagnose(e);
            LOGGER.error("V9_EFFECTIVE_REGISTRY_SOURCE_FAILURE {}", diagnostic.stableMarker(), e);
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, diagnostic.stableMarker());
        }
    }

    /**
     * Declared counts are kept apart from the lists so Canonicalizer.validate can detect
     * truncation by comparing them. A null list is preserved as null so validation reports
     * TRUNCATED_SOURCE instead of the constructor failing.
     */
    record SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries,
            int declaredReferencedRegistryCount, List<String> referencedRegistryIds) {
        /**
         * Convenience form for documents that reference no holder registries: a declared count of
         * 0 and an empty list.
         */
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }

        SnapshotDocument {
            // List.copyOf makes the lists immutable and throws NullPointerException if any element
            // is null, so null entries are rejected at construction.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

    /**
     * Outcome of canonicalizing a SnapshotDocument. Evidence is present only for the ready
     * variant.
     */
    sealed interface CanonicalResult permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    /**
     * Runs an operation under a chosen phase and coordinates and returns the diagnostic marker it
     * would produce. An operation that finishes normally yields MALFORMED_REQUEST, because there
     * was nothing to diagnose. Only RuntimeException is caught, so errors propagate.
     */
    static PromotionResult diagnoseUnexpectedForContract(CapturePhase phase, CaptureCoordinates coordinates,
            Runnable operation) {
        Objects.requireNonNull(operation, "diagnostic operation");
        CaptureContext context = new CaptureContext();
        context.enter(phase, coordinates);
        try {
            operation.run();
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "diagnostic operation completed without an unexpected source failure");
        } catch (RuntimeException exception) {
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, context.diagnose(exception).stableMarker());
        }
    }

    /**
     * Combines the exhausted dimension, its limit and the attempted amount with the current
     * location marker, then cuts the result to 512 characters.
     */
    private static String captureLimitDetail(CaptureContext context,
            V9BoundedCanonicalOps.LimitExceededException exception) {
        CaptureDiagnostic diagnostic = context.diagnose(exception);
        return boundedDetail("bounded canonical registry capture exhausted " + exception.dimension() + " limit="
                + exception.limit() + " attempted=" + exception.attempted() + " " + diagnostic.stableMarker());
    }

    /**
     * Exposes the shared sentinel so callers can recognise values that carry no effective
     * modifier.
     */
    static Object noEffectiveModifierIdentityForContract() {
        return NO_EFFECTIVE_MODIFIER_IDENTITY;
    }

    /**
     * Promotion failure whose cause may clear later, such as unavailable authority, drift or an
     * exhausted budget.
     */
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

    /**
     * Promotion failure caused by structurally wrong input.
     */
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

    /**
     * Immutable product of a promotion: the captured document, its canonical evidence, the mod ids
     * implied by its static registries, and the work and peak spent capturing it.
     */
    static final class PromotedSource {
        private final SnapshotDocument document;
        private final CanonicalEvidence capturedCanonical;
        private final Set<String> requiredImplementationModIds;
        private final long captureLogicalWorkUnits;
        private final long captureModeledOwnedPeakBytes;

        private PromotedSource(Candidate candidate) {
            document = Objects.requireNonNull(candidate.document(), "immutable registry document");
            capturedCanonical = Objects.requireNonNull(candidate.canonicalEvidence(), "captured canonical evidence");
            // Computed once at construction. It throws IllegalArgumentException for a static
            // registry whose value list is absent or whose value has an unparseable stable id.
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
            // Uses fresh document limits, so verification does not share budget state with the
            // original capture.
            CanonicalResult result = canonicalizeForContract(document);
            if (result instanceof CanonicalInvalid invalid) {
                throw new StructuralFailure(invalid.reason(), invalid.detail());
            }
            if (result instanceof CanonicalResourceUnknown unknown) {
                throw UnknownFailure.source(unknown.reason(), unknown.detail());
            }
            CanonicalEvidence evidence = result.evidence().orElseThrow();
            // The re-derived root and all eight counts must equal the captured ones. Matching only
            // the root would let a document with changed declared counts pass.
            if (capturedCanonical.semanticRoot().equals(evidence.semanticRoot())
                    && capturedCanonical.registryCount() == evidence.registryCount()
                    && capturedCanonical.valueCount() == evidence.valueCount()
                    && capturedCanonical.tagCount() == evidence.tagCount()
                    && capturedCanonical.tagMemberCount() == evidence.tagMemberCount()
                    && capturedCanonical.aliasCount() == evidence.aliasCount()
                    && capturedCanonical.dataMapTypeCount() == evidence.dataMapTypeCount()
                    && capturedCanonical.dataMapValueCount() == evidence.dataMapValueCount()
                    && capturedCanonical.referencedRegistryCount() == evidence.referencedRegistryCount()) {
                // Work adds the capture and verification totals. The peak is the larger of the
                // capture peak and capture plus verification; for example, 10 MiB captured and 2
                // MiB verified give max(10, 12) = 12 MiB.
                long logicalWorkUnits = Math.addExact(captureLogicalWorkUnits, evidence.metrics().logicalWorkUnits());
                long modeledOwnedPeakBytes = Math.max(captureModeledOwnedPeakBytes,
                        Math.addExact(captureModeledOwnedPeakBytes, evidence.metrics().modeledOwnedPeakBytes()));
                // Both fixed limits are 128 MiB.
                if (budgetForContract(modeledOwnedPeakBytes, logicalWorkUnits, 134217728L, 134217728L)
                        != BudgetStatus.ACCEPTED) {
                    throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                            "immutable registry verification exhausted fixed limits");
                }
                return new Candidate(document, evidence, logicalWorkUnits, modeledOwnedPeakBytes);
            }
            throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                    "immutable registry document does not match its promoted semantic root");
        }
    }

    /**
     * Phases recorded in CaptureContext purely for diagnostic markers. They do not change control
     * flow.
     */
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

    /**
     * Location of the current capture step used in diagnostics. The compact constructor normalizes
     * every field, so stored values are parsed identifiers, valid class names, encoder tokens,
     * "NONE" or "UNAVAILABLE".
     */
    record CaptureCoordinates(String registryId, String valueId, String tagId, String dataMapId, String componentClass,
            String staticEncoderType) {
        /**
         * All six fields normalize to "NONE".
         */
        private static final CaptureCoordinates EMPTY = new CaptureCoordinates("", "", "", "", "", "");

        CaptureCoordinates {
            registryId = normalizeDiagnosticIdentifier(registryId);
            valueId = normalizeDiagnosticIdentifier(valueId);
            tagId = normalizeDiagnosticIdentifier(tagId);
            dataMapId = normalizeDiagnosticIdentifier(dataMapId);
            componentClass = normalizeDiagnosticComponent(componentClass);
            staticEncoderType = normalizeDiagnosticEncoder(staticEncoderType);
        }

        /**
         * Keeps the registry, value, tag and data-map coordinates and replaces only the component
         * class.
         */
        private CaptureCoordinates withComponent(String component) {
            return new CaptureCoordinates(registryId, valueId, tagId, dataMapId, component, staticEncoderType);
        }
    }

    /**
     * Mutable per-compilation record of where capture currently is. One instance is created per
     * captureForPromotion or diagnostic call and is read when a failure is diagnosed.
     */
    private static final class CaptureContext {
        private CapturePhase phase = CapturePhase.COMPILATION_START;
        private CaptureCoordinates coordinates = CaptureCoordinates.EMPTY;
        private boolean exactRevalidation;

        /**
         * A null coordinate argument falls back to EMPTY rather than failing.
         */
        private void enter(CapturePhase phase, CaptureCoordinates coordinates) {
            CapturePhase requested = Objects.requireNonNull(phase, "capture phase");
            // During exact revalidation every phase is reported as the revalidation phase.
            this.phase = exactRevalidation ? CapturePhase.EXACT_SOURCE_REVALIDATION : requested;
            this.coordinates = Objects.requireNonNullElse(coordinates, CaptureCoordinates.EMPTY);
        }

        /**
         * Used by effectiveRoot to switch to a modifier phase without losing the value being
         * captured.
         */
        private void rephase(CapturePhase phase, String component) {
            enter(phase, coordinates.withComponent(component));
        }

        /**
         * After this call, enter keeps updating coordinates but reports every phase as
         * EXACT_SOURCE_REVALIDATION until complete clears the flag.
         */
        private void beginExactRevalidation() {
            exactRevalidation = true;
            phase = CapturePhase.EXACT_SOURCE_REVALIDATION;
            coordinates = CaptureCoordinates.EMPTY;
        }

        /**
         * The flag is cleared before entering, so the final phase reads COMPILATION_COMPLETE
         * rather than the revalidation phase.
         */
        private void complete() {
            exactRevalidation = false;
            enter(CapturePhase.COMPILATION_COMPLETE, CaptureCoordinates.EMPTY);
        }

        /**
         * Builds a marker from the location, the exception and cause class names, a scrubbed
         * message and a stack hash. Each part is bounded by diagnosticToken and the whole marker
         * is cut to 512 characters.
         */
        private CaptureDiagnostic diagnose(RuntimeException exception) {
            Objects.requireNonNull(exception, "unexpected source failure");
            String exceptionClass = diagnosticClassName(exception.getClass());
            Throwable cause = exception.getCause();
            String causeClass = cause == null ? "NONE" : diagnosticClassName(cause.getClass());
            String stack = diagnosticStackSignature(exception);
            String marker = locationMarker() + " exception="
                    + diagnosticToken(exceptionClass, 48) + " cause="
                    + diagnosticToken(causeClass, 48) + " message="
                    + diagnosticToken(sanitizeDiagnosticMessage(exception.getMessage()), 48)
                    + " stack=" + stack;
            return new CaptureDiagnostic(boundedDetail(marker));
        }

        /**
         * Also embedded in budget-exhaustion details by recordCanonicalUsage. Registry, value,
         * tag, data-map and encoder tokens are capped at 32 characters and the component at 48.
         */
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

    /**
     * Canonicalization outcome. It mirrors Status, but is kept separate for CanonicalResult.
     */
    enum CanonicalStatus {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Failure vocabulary shared by every result type. NONE marks success, and requireFailureReason
     * forbids it in failure constructors.
     */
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

    /**
     * Live sources that capture depends on. unavailableReasonForContract maps each one to its own
     * *_UNAVAILABLE reason.
     */
    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    /**
     * Outcome of re-checking the current generation at publication. It maps to READY,
     * CAPTURE_DRIFT or RESOURCE_UNKNOWN.
     */
    enum CurrentGenerationRecheck {
        CURRENT,
        DRIFTED,
        UNAVAILABLE
    }

    /**
     * True for both required and optional data-pack registries, and false for null.
     */
    static boolean isRelevantDataPackRegistryForContract(String registryId) {
        return registryId != null
                && (RELEVANT_DATA_PACK_REGISTRY_IDS.contains(registryId)
                || OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS.contains(registryId));
    }

    /**
     * A relevant registry needs a codec. A non-relevant id that looks like vanilla worldgen aborts
     * capture with UNSUPPORTED_REGISTRY; for example "minecraft:worldgen/foo" is rejected, while
     * "minecraft:chat_type" or "mymod:worldgen/x" returns NONE and is skipped.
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

    /**
     * Only the "minecraft:worldgen/" prefix and the two dimension ids count; other namespaces
     * never match.
     */
    private static boolean isPotentialWorldgenRegistryId(String registryId) {
        if (registryId == null) {
            return false;
        }
        return registryId.startsWith("minecraft:worldgen/") || "minecraft:dimension".equals(registryId)
                || "minecraft:dimension_type".equals(registryId);
    }

    static boolean isRequiredWorldgenStaticRegistryForContract(String registryId) {
        return registryId != null && REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS.contains(registryId);
    }

    /**
     * Encoder kinds for static registry values. Each label is hashed at enum initialization, and
     * those hashes feed the manifest root, the authority revision and every semantic root, so
     * changing a label changes all of them.
     */
    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");

        private final String revisionHash;

        StaticEncoderKind(String revision) {
            revisionHash = sha256Text(revision);
        }

        String revisionHash() {
            return revisionHash;
        }
    }

    /**
     * Block, fluid and sound-event registries get dedicated encoders and are checked first. Any
     * other required static registry gets IMPLEMENTATION_DISPATCH, and ids outside the required
     * set, including null, get no encoder.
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

    /**
     * Fixed at class initialization from the sorted required static registry ids.
     */
    static String staticEncoderManifestRootForContract() {
        return STATIC_ENCODER_MANIFEST_ROOT;
    }

    /**
     * Empty when the registry has no encoder kind or the value is null. Otherwise it may throw
     * IllegalArgumentException for a value of the wrong type.
     */
    static Optional<String> staticValueSemanticDescriptorForContract(String registryId, Object value) {
        Optional<StaticEncoderKind> kind = staticEncoderKindForContract(registryId);
        if (!kind.isEmpty() && value != null) {
            return Optional.of(staticValueSemanticDescriptor(registryId, kind.orElseThrow(), value));
        }
        return Optional.empty();
    }

    /**
     * Collects the implementation mod id for every static registry value whose namespace is
     * neither minecraft nor neoforge. For example "foo:bar" contributes "foo" unless the namespace
     * table maps it. Null registries are skipped, but a null value or an unparseable stable id
     * throws IllegalArgumentException.
     */
    static Set<String> requiredImplementationModIdsForContract(SnapshotDocument document) {
        Objects.requireNonNull(document, "immutable registry document");
        Set<String> modIds = new HashSet<>();
        if (document.registries() == null) {
            throw new IllegalArgumentException("registry document list is absent");
        }
        for (RegistryDocument registry : document.registries()) {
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
                    if (!namespace.equals("minecraft") && !namespace.equals("neoforge")) {
                        modIds.add(implementationModIdForNamespaceForContract(namespace));
                    }
                }
            }
        }
        // Returns an immutable copy. Repeated namespaces collapse to one entry.
        return Set.copyOf(modIds);
    }

    static String implementationModIdForNamespaceForContract(String namespace) {
        Objects.requireNonNull(namespace, "static registry namespace");
        return STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS.getOrDefault(namespace, namespace);
    }

    /**
     * Builds the text that the string-based static encoders hash. A NUL-separated header names the
     * registry, the kind and the encoder revision. Block and fluid kinds append their state
     * schema, sound events append their location and fixed range, and dispatch values carry only
     * the header, so those values are told apart in the document by stable id and implementation
     * class.
     */
    private static String staticValueSemanticDescriptor(String registryId, StaticEncoderKind kind, Object value) {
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
                    // Float.toHexString gives an exact, locale-independent rendering of the fixed
                    // range. "VARIABLE" marks an event for which SrvPort.fixedRange is empty.
                    yield header + "\0location=" + event.getLocation() + "\0fixedRange="
                            + SrvPort.fixedRange(event).map(Float::toHexString).orElse("VARIABLE");
                }
                throw new IllegalArgumentException("sound-event registry contains a non-sound-event value");
            }
            case IMPLEMENTATION_DISPATCH -> header;
        };
    }

    /**
     * One captured registry value: its stable id, numerical id, codec root hash, optional
     * effective modifier root and a stable implementation class name.
     */
    record ValueDocument(
            String stableId,
            int numericalId,
            String codecRoot,
            Optional<String> effectiveModifierRoot,
            String implementationClassName
    ) {
        ValueDocument {
            // A null Optional is kept as null so validation can report TRUNCATED_SOURCE. A present
            // root that is not lowercase SHA-256 throws at construction.
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }

        /**
         * Form without a class name. It substitutes "contract.Value", which passes
         * validImplementationClassName.
         */
        ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }
    }

    // Sorted property names, their sorted value names and the holder's value for each property.
    private static String stateSchemaDescriptor(String className, StateDefinition<?, ?> definition,
            StateHolder<?, ?> holder) {
        // The definition's property collection is copied before sorting, so the live definition is
        // not reordered.
        List<Property<?>> properties = new ArrayList<>(definition.getProperties());
        properties.sort(Comparator.comparing(Property::getName));
        StringBuilder builder = new StringBuilder().append("\0class=").append(className).append("\0properties=")
                .append(properties.size());
        for (Property<?> property : properties) {
            List<String> valueNames = new ArrayList<>();
            property.getAllValues().forEach(value -> valueNames.add(Port211.valueName(value)));
            // Sorting value names makes the descriptor independent of the order in which property
            // values are declared.
            valueNames.sort(String::compareTo);
            builder.append("\0property.").append(property.getName()).append('=').append(String.join(",", valueNames))
                    .append("\0default.").append(property.getName()).append('=')
                    .append(Port211.valueName(property.value(holder)));
        }
        return builder.toString();
    }

    /**
     * Looks the encoder up by registry id. Ids without an encoder kind yield empty, which
     * captureStaticUnchecked turns into STATIC_VALUE_AUTHORITY_UNAVAILABLE.
     */
    private static Optional<Codec<?>> explicitStaticValueEncoder(String contract) {
        Optional<StaticEncoderKind> encoderKind = staticEncoderKindForContract(contract);
        if (encoderKind.isEmpty()) {
            return Optional.empty();
        }
        StaticEncoderKind kind = encoderKind.orElseThrow();
        if (kind == StaticEncoderKind.SOUND_EVENT_DIRECT) {
            // Sound events are encoded structurally through the game's direct codec instead of a
            // text descriptor.
            return Optional.of(SoundEvent.DIRECT_CODEC);
        }
        // Decoding passes the text through; encoding writes the semantic descriptor of the value.
        return Optional.of(Codec.STRING.<Object>xmap(
                text -> text,
                value -> staticValueSemanticDescriptor(contract, kind, value)));
    }

    /**
     * Read-only lookups over an immutable registry snapshot document.
     */
    static final class SemanticView {
        private final SnapshotDocument document;

        private SemanticView(SnapshotDocument document) {
            this.document = Objects.requireNonNull(document, "immutable registry document");
        }

        /**
         * Lookup is by exact registry id string, and a null id yields false.
         */
        boolean containsRegistry(String registryId) {
            return registry(registryId).isPresent();
        }

        /**
         * Returns the first matching value's codec root. Validated documents hold unique stable
         * ids, so at most one value matches.
         */
        Optional<String> valueRoot(String registryId, String valueId) {
            if (valueId == null) {
                return Optional.empty();
            }
            return registry(registryId).flatMap(registry -> registry.values().stream()
                    .filter(value -> valueId.equals(value.stableId()))
                    .map(ValueDocument::codecRoot)
                    .findFirst());
        }

        Set<String> valueIds(String registryId) {
            return registry(registryId)
                    .map(registry -> registry.values().stream()
                            .map(ValueDocument::stableId)
                            .collect(Collectors.toUnmodifiableSet()))
                    .orElseGet(Set::of);
        }

        /**
         * Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate stable id,
         * which a validated document does not contain.
         */
        Map<String, String> implementationClasses(String registryId) {
            return registry(registryId)
                    .map(registry -> registry.values().stream()
                            .collect(Collectors.toUnmodifiableMap(
                                    ValueDocument::stableId,
                                    ValueDocument::implementationClassName)))
                    .orElseGet(Map::of);
        }

        /**
         * Linear scan over the document's registries. The first registry whose id matches is
         * returned.
         */
        private Optional<RegistryDocument> registry(String registryId) {
            if (registryId == null) {
                return Optional.empty();
            }
            return document.registries().stream()
                    .filter(registry -> registryId.equals(registry.registryId()))
                    .findFirst();
        }
    }

    /**
     * Ties a semantic root to one generation root, pack lock, session, load generation and reload
     * attempt, along with the capture metrics. capabilityRoot hashes all of these under a
     * versioned label.
     */
    static final class Capability {
        private final String semanticRoot;
        private final String generationRoot;
        private final String packLockRoot;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;
        private final String capabilityRoot;

        private Capability(
                String semanticRoot,
                String generationRoot,
                String packLockRoot,
                long sessionOrdinal,
                long loadGeneration,
                long reloadAttemptOrdinal,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes,
                String capabilityRoot
        ) {
            this.semanticRoot = requireSha256(semanticRoot);
            this.generationRoot = requireSha256(generationRoot);
            this.packLockRoot = requireSha256(packLockRoot);
            // Ordinals must be at least 1, and both metrics must lie within 0..134,217,728.
            // Anything else makes issuance fail with IllegalArgumentException.
            if (sessionOrdinal < 1L || loadGeneration < 1L || reloadAttemptOrdinal < 1L
                    || logicalWorkUnits < 0L || logicalWorkUnits > 134217728L
                    || modeledOwnedPeakBytes < 0L || modeledOwnedPeakBytes > 134217728L) {
                throw new IllegalArgumentException("registry capability generation or metrics are invalid");
            }
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledOwnedPeakBytes = modeledOwnedPeakBytes;
            this.capabilityRoot = requireSha256(capabilityRoot);
        }

        private static Capability issue(
                V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,
                V9DtcPackLockCompiler.DtcPackLock packLock,
                Candidate candidate
        ) {
            CanonicalEvidence canonical = candidate.canonicalEvidence();
            // NUL-separated fields, with longs written in decimal. Changing the field order or the
            // label changes every capability root.
            String root = sha256Text(
                    "DTC-V9-REGISTRY-SNAPSHOT-CAPABILITY-V5\0"
                            + AUTHORITY_REVISION_HASH + "\0"
                            + canonical.semanticRoot() + "\0"
                            + port.generationRoot() + "\0"
                            + packLock.packLockRoot() + "\0"
                            + port.sessionOrdinal() + "\0"
                            + port.loadGeneration() + "\0"
                            + port.reloadAttemptOrdinal() + "\0"
                            + candidate.logicalWorkUnits() + "\0"
                            + candidate.modeledOwnedPeakBytes()
            );
            return new Capability(
                    canonical.semanticRoot(),
                    port.generationRoot(),
                    packLock.packLockRoot(),
                    port.sessionOrdinal(),
                    port.loadGeneration(),
                    port.reloadAttemptOrdinal(),
                    candidate.logicalWorkUnits(),
                    candidate.modeledOwnedPeakBytes(),
                    root
            );
        }

        String semanticRoot() { return semanticRoot; }
        String generationRoot() { return generationRoot; }
        String packLockRoot() { return packLockRoot; }
        long sessionOrdinal() { return sessionOrdinal; }
        long loadGeneration() { return loadGeneration; }
        long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }
        long logicalWorkUnits() { return logicalWorkUnits; }
        long modeledOwnedPeakBytes() { return modeledOwnedPeakBytes; }
        String capabilityRoot() { return capabilityRoot; }
    }

    /**
     * Record of the counts and metrics behind one issued capability. Its root hashes the
     * capability root, so a receipt is tied to exactly one capability.
     */
    static final class Receipt {
        private final int formatVersion;
        private final int registryCount;
        private final int valueCount;
        private final int tagCount;
        private final int tagMemberCount;
        private final int aliasCount;
        private final int dataMapTypeCount;
        private final int dataMapValueCount;
        private final int referencedRegistryCount;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String capabilityRoot;
        private final String receiptRoot;

        private Receipt(
                int formatVersion,
                int registryCount,
                int valueCount,
                int tagCount,
                int tagMemberCount,
                int aliasCount,
                int dataMapTypeCount,
                int dataMapValueCount,
                int referencedRegistryCount,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes,
                long sessionOrdinal,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String capabilityRoot,
                String receiptRoot
        ) {
            this.formatVersion = formatVersion;
            // Accepts only format 7, non-negative counts, metrics within 0..134,217,728 and
            // ordinals of at least 1.
            if (formatVersion != 7 || registryCount < 0 || valueCount < 0
                    || tagCount < 0 || tagMemberCount < 0 || aliasCount < 0
                    || dataMapTypeCount < 0 || dataMapValueCount < 0
                    || referencedRegistryCount < 0
                    || logicalWorkUnits < 0L || logicalWorkUnits > 134217728L
                    || modeledOwnedPeakBytes < 0L
                    || modeledOwnedPeakBytes > 134217728L
                    || sessionOrdinal < 1L || loadGeneration < 1L || reloadAttemptOrdinal < 1L) {
                throw new IllegalArgumentException("registry receipt is invalid");
            }
            this.registryCount = registryCount;
            this.valueCount = valueCount;
            this.tagCount = tagCount;
            this.tagMemberCount = tagMemberCount;
            this.aliasCount = aliasCount;
            this.dataMapTypeCount = dataMapTypeCount;
            this.dataMapValueCount = dataMapValueCount;
            this.referencedRegistryCount = referencedRegistryCount;
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledOwnedPeakBytes = modeledOwnedPeakBytes;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = requireSha256(generationRoot);
            this.capabilityRoot = requireSha256(capabilityRoot);
            this.receiptRoot = requireSha256(receiptRoot);
        }

        private static Receipt issue(
                V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,
                Candidate candidate,
                Capability capability
        ) {
            CanonicalEvidence canonical = candidate.canonicalEvidence();
            // Hashes the capability root, the eight canonical counts, the metrics, the ordinals
            // and the generation root, NUL-separated under a versioned label.
            String root = sha256Text(
                    "DTC-V9-REGISTRY-SNAPSHOT-RECEIPT-V5\0"
                            + capability.capabilityRoot() + "\0"
                            + canonical.registryCount() + "\0"
                            + canonical.valueCount() + "\0"
                            + canonical.tagCount() + "\0"
                            + canonical.tagMemberCount() + "\0"
                            + canonical.aliasCount() + "\0"
                            + canonical.dataMapTypeCount() + "\0"
                            + canonical.dataMapValueCount() + "\0"
                            + canonical.referencedRegistryCount() + "\0"
                            + candidate.logicalWorkUnits() + "\0"
                            + candidate.modeledOwnedPeakBytes() + "\0"
                            + port.sessionOrdinal() + "\0"
                            + port.loadGeneration() + "\0"
                            + port.reloadAttemptOrdinal() + "\0"
                            + port.generationRoot()
            );
            return new Receipt(
                    7,
                    canonical.registryCount(),
                    canonical.valueCount(),
                    canonical.tagCount(),
                    canonical.tagMemberCount(),
                    canonical.aliasCount(),
                    canonical.dataMapTypeCount(),
                    canonical.dataMapValueCount(),
                    canonical.referencedRegistryCount(),
                    candidate.logicalWorkUnits(),
                    candidate.modeledOwnedPeakBytes(),
                    port.sessionOrdinal(),
                    port.loadGeneration(),
                    port.reloadAttemptOrdinal(),
                    port.generationRoot(),
                    capability.capabilityRoot(),
                    root
            );
        }

        String receiptRoot() { return receiptRoot; }
        int formatVersion() { return formatVersion; }
        int registryCount() { return registryCount; }
        int valueCount() { return valueCount; }
        int tagCount() { return tagCount; }
        int tagMemberCount() { return tagMemberCount; }
        int aliasCount() { return aliasCount; }
        int dataMapTypeCount() { return dataMapTypeCount; }
        int dataMapValueCount() { return dataMapValueCount; }
        int referencedRegistryCount() { return referencedRegistryCount; }
        long logicalWorkUnits() { return logicalWorkUnits; }
        long modeledOwnedPeakBytes() { return modeledOwnedPeakBytes; }
        long sessionOrdinal() { return sessionOrdinal; }
        long loadGeneration() { return loadGeneration; }
        long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }
        String generationRoot() { return generationRoot; }
        String capabilityRoot() { return capabilityRoot; }
    }

    /**
     * Session or generation invalidation maps to RESOURCE_UNKNOWN, while foreign ports or leases
     * and reused captures map to INVALID. The switch has no default branch, so every rejection
     * constant must be listed here.
     */
    static Status captureRejectionStatusForContract(V9RuntimeLoadGenerationCoordinator.RegistryCaptureRejection rejection) {
        return switch (Objects.requireNonNull(rejection, "registry capture rejection")) {
            case NO_ACTIVE_SESSION, INVALIDATED_SESSION, INVALIDATED_GENERATION -> Status.RESOURCE_UNKNOWN;
            case FOREIGN_PORT, FOREIGN_LEASE, CAPTURE_ALREADY_STARTED, LEASE_ALREADY_FINISHED -> Status.INVALID;
        };
    }

    /**
     * Null sets count as incomplete. Extra ids in present do not matter.
     */
    static Reason registrySetCompletenessReasonForContract(Set<String> mandatory, Set<String> present) {
        return mandatory != null && present != null && present.containsAll(mandatory)
                ? Reason.NONE
                : Reason.MISSING_REGISTRY;
    }

    static Reason unavailableReasonForContract(RequiredLiveAuthority authority) {
        return switch (Objects.requireNonNull(authority, "required live authority")) {
            case STATIC_VALUE_ENCODER -> Reason.STATIC_VALUE_AUTHORITY_UNAVAILABLE;
            case INDEPENDENT_ALIAS_ISSUER -> Reason.ALIAS_AUTHORITY_UNAVAILABLE;
            case RESOLVED_TAGS -> Reason.TAG_AUTHORITY_UNAVAILABLE;
            case REGISTERED_DATA_MAPS -> Reason.DATA_MAP_AUTHORITY_UNAVAILABLE;
            case EFFECTIVE_MODIFIERS -> Reason.EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE;
            case POST_FINISH_CURRENT_GENERATION -> Reason.CURRENT_GENERATION_RECHECK_UNAVAILABLE;
        };
    }

    /**
     * An UNAVAILABLE recheck reuses the authority mapping, giving
     * CURRENT_GENERATION_RECHECK_UNAVAILABLE.
     */
    static Reason publicationBoundaryReasonForContract(CurrentGenerationRecheck recheck) {
        return switch (Objects.requireNonNull(recheck, "current-generation recheck")) {
            case CURRENT -> Reason.NONE;
            case DRIFTED -> Reason.CAPTURE_DRIFT;
            case UNAVAILABLE -> unavailableReasonForContract(RequiredLiveAuthority.POST_FINISH_CURRENT_GENERATION);
        };
    }

    /**
     * Only CURRENT is READY. Both DRIFTED and UNAVAILABLE become RESOURCE_UNKNOWN.
     */
    static Status publicationBoundaryStatusForContract(CurrentGenerationRecheck recheck) {
        return Objects.requireNonNull(recheck, "current-generation recheck") == CurrentGenerationRecheck.CURRENT
                ? Status.READY
                : Status.RESOURCE_UNKNOWN;
    }

    /**
     * Single-use capture over one frozen registry access. The budget, the observations, the
     * identity set of captured registries and the set of registries looked up by codecs are filled
     * while capturing, then read again during exact revalidation.
     */
    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        private final List<RegistryObservation> observations = new ArrayList<>();
        /**
         * Keyed by identity, so the same registry object captured twice is caught even if it would
         * be equal to another.
         */
        private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();
        /**
         * Filled by TrackingRegistryInfoLookup whenever a codec resolves a registry during
         * encoding. It decides which static registries must be captured.
         */
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups = new HashSet<>();
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

        private LiveCompilation(RegistryAccess.Frozen registryAccess, CaptureContext captureContext)
                throws StructuralFailure {
            this.registryAccess = Objects.requireNonNull(registryAccess, "frozen registry access");
            this.captureContext = Objects.requireNonNull(captureContext, "per-compilation capture context");
            this.captureContext.enter(CapturePhase.COMPILATION_START, CaptureCoordinates.EMPTY);
        }

        /**
         * Runs the whole capture. It discovers data-pack descriptors, captures the dynamic
         * registries, then the required or codec-referenced static registries, checks data maps
         * and holder closure, canonicalizes, revalidates against the live state and finally checks
         * the combined budget.
         */
        private Candidate compile() throws StructuralFailure, UnknownFailure {
            captureContext.enter(CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE, CaptureCoordinates.EMPTY);
            // The table reference is kept and compared by identity after revalidation to detect a
            // replaced table.
            final Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> dataMaps =
                    RegistryManager.getDataMaps();
            if (dataMaps == null) {
                throw unavailable(RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                        "registered data-map table is unavailable");
            }

            final List<RegistryDataLoader.RegistryData<?>> dataPackRegistries = new ArrayList<>();
            final Set<String> discoveredDataPackRegistryIds = new HashSet<>();
            captureContext.enter(CapturePhase.DATA_PACK_DESCRIPTOR_DISCOVERY, CaptureCoordinates.EMPTY);
            // Try-with-resources closes the descriptor stream on every exit, including thrown
            // failures.
            try (Stream<RegistryDataLoader.RegistryData<?>> descriptors =
                    DataPackRegistriesHooks.getDataPackRegistriesWithDimensions()) {
                if (descriptors == null) {
                    throw UnknownFailure.source(Reason.SOURCE_FAILURE,
                            "data-pack registry descriptor stream is unavailable");
                }
                final Iterator<RegistryDataLoader.RegistryData<?>> iterator = descriptors.iterator();
                while (iterator.hasNext()) {
                    // Work is charged before each element is pulled, so an unbounded stream stops
                    // at the work cap.
                    budget.chargeWorkBeforeOperation();
                    final RegistryDataLoader.RegistryData<?> descriptor = iterator.next();
                    if (descriptor == null || descriptor.key() == null) {
                        throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                                "a data-pack registry descriptor is malformed");
                    }
                    final String registryId = descriptor.key().location().toString();
                    captureContext.enter(CapturePhase.DATA_PACK_DESCRIPTOR_DISCOVERY,
                            new CaptureCoordinates(registryId, "", "", "",
                                    diagnosticTypeName(descriptor.elementCodec()), ""));
                    Reason reason = descriptorCodecReasonForContract(registryId,
                            descriptor.elementCodec() != null);
                    if (reason != Reason.NONE) {
                        throw UnknownFailure.source(reason,
                                "a relevant worldgen registry lacks a supported explicit codec");
                    }
                    // Non-relevant descriptors that passed the codec check are skipped without
                    // being retained or charged as registries.
                    if (!isRelevantDataPackRegistryForContract(registryId)) {
                        continue;
                    }
                    budget.chargeRegistryBeforeRetention();
                    discoveredDataPackRegistryIds.add(registryId);
                    dataPackRegistries.add(descriptor);
                }
            }
            // One work unit per required id, charged for the completeness check below.
            for (var ignored : RELEVANT_DATA_PACK_REGISTRY_IDS) {
                budget.chargeWorkBeforeOperation();
            }
            if (registrySetCompletenessReasonForContract(RELEVANT_DATA_PACK_REGISTRY_IDS,
                    discoveredDataPackRegistryIds) != Reason.NONE) {
                throw UnknownFailure.source(Reason.MISSING_REGISTRY,
                        "committed reload generation lacks a required worldgen registry");
            }
            budget.chargeSortBeforeOperation(dataPackRegistries.size());
            // Sorting by location puts any duplicate keys next to each other, which is what
            // requireUniqueDescriptorKeys relies on.
            dataPackRegistries.sort(Comparator.comparing(descriptor -> descriptor.key().location()));
            requireUniqueDescriptorKeys(dataPackRegistries);

            final List<RegistryDocument> documents = new ArrayList<>();
            final Set<ResourceKey<?>> capturedRegistryKeys = new HashSet<>();
            for (final RegistryDataLoader.RegistryData<?> descriptor : dataPackRegistries) {
                // Encoding dynamic values records every registry their codecs look up in
                // codecRegistryLookups.
                final CapturedRegistry captured = captureDynamicUnchecked(descriptor, dataMapsFor(dataMaps, descriptor.key()));
                documents.add(captured.document());
                observations.add(captured.observation());
                capturedRegistryKeys.add(descriptor.key());
            }

            // Registries looked up by dynamic codecs but not themselves captured from data packs.
            // These have to be supplied from the built-in registries.
            final Set<ResourceKey<? extends Registry<?>>> dynamicCodecReferences = new HashSet<>(codecRegistryLookups);
            dynamicCodecReferences.removeAll(capturedRegistryKeys);

            final List<Registry<?>> staticRegistries = new ArrayList<>();
            final Set<String> discoveredStaticRegistryIds = new HashSet<>();
            captureContext.enter(CapturePhase.STATIC_REGISTRY_DISCOVERY, CaptureCoordinates.EMPTY);
            for (final Registry<?> registry : BuiltInRegistries.REGISTRY) {
                budget.chargeWorkBeforeOperation();
                if (registry == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                            "root registry contains a null static registry");
                }
                final String registryId = registry.key().location().toString();
                captureContext.enter(CapturePhase.STATIC_REGISTRY_DISCOVERY,
                        new CaptureCoordinates(registryId, "", "", "",
                                diagnosticTypeName(registry), ""));
                final boolean relevant = isRequiredWorldgenStaticRegistryForContract(registryId);
                // A built-in registry is kept when it is required or referenced by a dynamic
                // codec. Everything else is skipped.
                if (!dynamicCodecReferences.contains(registry.key()) && !relevant) {
                    continue;
                }
                budget.chargeRegistryBeforeRetention();
                if (relevant) {
                    discoveredStaticRegistryIds.add(registryId);
                }
                staticRegistries.add(registry);
            }
            for (var ignored : REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS) {
                budget.chargeWorkBeforeOperation();
            }
            // A required class must exist in the live root registry even when no dynamic lookup names it yet.
            if (registrySetCompletenessReasonForContract(REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS,
                    discoveredStaticRegistryIds) != Reason.NONE) {
                throw UnknownFailure.source(Reason.MISSING_REGISTRY,
                        "runtime lacks an explicitly required static worldgen registry");
            }
            budget.chargeSortBeforeOperation(staticRegistries.size());
            staticRegistries.sort(Comparator.comparing(registry -> registry.key().location()));
            for (final Registry<?> registry : staticRegistries) {
                // A referenced registry outside the required set has no encoder kind and fails in
                // captureStaticUnchecked with STATIC_VALUE_AUTHORITY_UNAVAILABLE.
                final CapturedRegistry captured = captureStaticUnchecked(registry, dataMapsFor(dataMaps, registry.key()));
                documents.add(captured.document());
                observations.add(captured.observation());
                capturedRegistryKeys.add(registry.key());
            }

            // Every data-map target that is relevant or referenced by a codec must have been
            // captured. Otherwise its data maps would be missing from the snapshot.
            for (final ResourceKey<? extends Registry<?>> key : dataMaps.keySet()) {
                budget.chargeWorkBeforeOperation();
                if (key == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                            "registered data-map table contains a null registry key");
                }
                final boolean relevant = isRelevantDataPackRegistryForContract(key.location().toString())
                        || codecRegistryLookups.contains(key);
                if (relevant && !capturedRegistryKeys.contains(key)) {
                    throw UnknownFailure.source(Reason.UNSUPPORTED_REGISTRY,
                            "registered data map targets an uncaptured registry: " + key.location());
                }
            }

            // Size recorded now so revalidation can detect codecs that resolve additional
            // registries the second time.
            final int observedCodecReferenceCount = codecRegistryLookups.size();
            final List<String> referencedRegistryIds = new ArrayList<>(observedCodecReferenceCount);
            // Any registry a codec looked up, including lookups made while encoding static values,
            // must already be captured. Otherwise the holder closure is incomplete.
            for (final ResourceKey<? extends Registry<?>> key : codecRegistryLookups) {
                budget.chargeWorkBeforeOperation();
                if (!capturedRegistryKeys.contains(key)) {
                    throw new StructuralFailure(Reason.UNKNOWN_HOLDER,
                            "registry codec references an uncaptured holder registry: " + key.location());
                }
                referencedRegistryIds.add(retainIdentifier(key.location()));
            }
            budget.chargeSortBeforeOperation(referencedRegistryIds.size());
            // The lookup set is a HashSet with no defined order, so the ids are sorted before they
            // go into the document.
            referencedRegistryIds.sort(String::compareTo);

            final SnapshotDocument document = new SnapshotDocument(documents.size(), documents,
                    referencedRegistryIds.size(), referencedRegistryIds);
            captureContext.enter(CapturePhase.CANONICALIZATION, CaptureCoordinates.EMPTY);
            // The node and sort estimate is charged to the capture budget before canonicalization
            // runs.
            budget.chargeCanonicalDocumentBeforeOperation(document);
            // A fresh ops instance owned by this call, so its sealed usage can be compared with
            // the evidence metrics.
            final V9BoundedCanonicalOps canonicalOps = new V9BoundedCanonicalOps(DOCUMENT_CANONICAL_LIMITS);
            final CanonicalResult canonical = new Canonicalizer(canonicalOps).canonicalize(document);
            if (canonical instanceof CanonicalInvalid invalid) {
                throw new StructuralFailure(invalid.reason(), invalid.detail());
            }
            if (canonical instanceof CanonicalResourceUnknown unknown) {
                throw UnknownFailure.source(unknown.reason(), unknown.detail());
            }
            final CanonicalEvidence evidence = canonical.evidence().orElseThrow();
            final V9BoundedCanonicalOps.UsageMetrics canonicalMetrics = canonicalOps.sealUsage();
            // Canonicalization must be owned by this compile call and must account for every retained node.
            if (canonicalMetrics.logicalWorkUnits() != evidence.metrics().logicalWorkUnits()
                    || canonicalMetrics.modeledOwnedPeakBytes() != evidence.metrics().modeledOwnedPeakBytes()) {
                throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical document metrics changed before sealing");
            }
            // Folds the document canonicalization into the running canonical work and peak,
            // checking the fixed totals.
            recordCanonicalUsage(evidence.metrics());

            captureContext.beginExactRevalidation();
            // Each observation re-reads its live registry, re-encodes the values and compares
            // identities. The budget and canonical usage grow during this pass as well.
            for (final RegistryObservation observation : observations) {
                observation.validateExact(this);
            }
            // Re-encoding during revalidation must not resolve any new registry. Growth of the set
            // means a codec's holder closure changed.
            if (codecRegistryLookups.size() != observedCodecReferenceCount) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                        "registry codec holder closure changed during validation");
            }
            validateDescriptorSetExact(dataPackRegistries);
            validateStaticRegistrySetExact(staticRegistries);
            final Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> finalDataMaps =
                    RegistryManager.getDataMaps();
            // Reference comparison: the registered data-map table must be the very object read at
            // the start.
            if (finalDataMaps != dataMaps) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                        "registered data-map table identity changed during capture");
            }
            for (final ResourceKey<? extends Registry<?>> key : finalDataMaps.keySet()) {
                budget.chargeWorkBeforeOperation();
                if (key == null) {
                    throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                            "registered data-map registry became null during capture");
                }
                final boolean relevant = isRelevantDataPackRegistryForContract(key.location().toString())
                        || codecRegistryLookups.contains(key);
                if (relevant && !capturedRegistryKeys.contains(key)) {
                    throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                            "an uncaptured data-map registry appeared during capture");
                }
            }
            // Total work is canonical work, plus capture budget work, plus 4,096 issuance units.
            // The peak adds canonical peak, capture peak and 16,384 bytes; for example, 2 MiB + 5
            // MiB + 16 KiB = 7,356,416 bytes.
            final long totalWorkUnits = Math.addExact(Math.addExact(
                    canonicalLogicalWorkUnits, budget.logicalWorkUnits()), 4096L);
            final long totalModeledPeakBytes = Math.addExact(Math.addExact(
                    canonicalModeledOwnedPeakBytes, budget.modeledOwnedPeakBytes()), 16_384L);
            final BudgetStatus finalBudget = budgetForContract(totalModeledPeakBytes, totalWorkUnits,
                    134_217_728L, 134_217_728L);
            if (finalBudget != BudgetStatus.ACCEPTED) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "effective registry snapshot exhausted fixed " + finalBudget);
            }
            LOGGER.info(
                    "V9_EFFECTIVE_REGISTRY_SNAPSHOT_CAPTURED format={} registries={} values={} referencedRegistries={} logicalWork={} logicalWorkCap={} modeledOwnedPeakBytes={} modeledOwnedPeakCap={}",
                    7, documents.size(),
                    budget.valueCount(), observedCodecReferenceCount, totalWorkUnits,
                    134_217_728L, totalModeledPeakBytes,
                    134_217_728L);
            // Marks completion only after every check has passed. Any earlier failure leaves the
            // last entered phase for diagnosis.
            captureContext.complete();
            return new Candidate(document, evidence, totalWorkUnits, totalModeledPeakBytes);
        }

        /**
         * Re-streams the descriptors and requires each relevant one to be the same descriptor
         * object with the same codec object as at capture. A relevant descriptor not captured
         * before, or seen twice, fails because the map no longer holds it.
         */
        private void validateDescriptorSetExact(List<RegistryDataLoader.RegistryData<?>> captured)
                throws StructuralFailure, UnknownFailure {
            final Map<ResourceKey<?>, RegistryDataLoader.RegistryData<?>> expected = new HashMap<>();
            for (final RegistryDataLoader.RegistryData<?> descriptor : captured) {
                expected.put(descriptor.key(), descriptor);
            }
            try (Stream<RegistryDataLoader.RegistryData<?>> descriptors =
                    DataPackRegistriesHooks.getDataPackRegistriesWithDimensions()) {
                if (descriptors == null) {
                    throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                            "data-pack registry descriptor source became unavailable");
                }
                final Iterator<RegistryDataLoader.RegistryData<?>> iterator = descriptors.iterator();
                while (iterator.hasNext()) {
                    budget.chargeWorkBeforeOperation();
                    final RegistryDataLoader.RegistryData<?> descriptor = iterator.next();
                    if (descriptor == null || descriptor.key() == null) {
                        throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor became null");
                    }
                    final String registryId = descriptor.key().location().toString();
                    if (descriptorCodecReasonForContract(registryId, descriptor.elementCodec() != null)
                            != Reason.NONE) {
                        throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                                "relevant worldgen registry support changed during capture");
                    }
                    if (!isRelevantDataPackRegistryForContract(registryId)) {
                        continue;
                    }
                    final RegistryDataLoader.RegistryData<?> expectedDescriptor =
                            expected.remove(descriptor.key());
                    if (expectedDescriptor == null || descriptor != expectedDescriptor
                            || descriptor.elementCodec() != expectedDescriptor.elementCodec()) {
                        throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor changed during capture");
                    }
                }
            }
            // Leftover entries mean a captured registry vanished from the descriptor stream.
            if (!expected.isEmpty()) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                        "data-pack registry descriptor set was truncated during capture");
            }
        }

        /**
         * Re-walks the root registry. Captured registries must still be present as the same
         * objects, and required ones that were not captured must not appear.
         */
        private void validateStaticRegistrySetExact(List<Registry<?>> captured)
                throws StructuralFailure, UnknownFailure {
            final Map<ResourceKey<?>, Registry<?>> expected = new HashMap<>();
            for (final Registry<?> registry : captured) {
                expected.put(registry.key(), registry);
            }
            for (final Registry<?> registry : BuiltInRegistries.REGISTRY) {
                budget.chargeWorkBeforeOperation();
                if (registry == null) {
                    throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                            "static registry membership became malformed during capture");
                }
                final Registry<?> capturedRegistry = expected.remove(registry.key());
                if (capturedRegistry == null) {
                    if (isRequiredWorldgenStaticRegistryForContract(registry.key().location().toString())) {
                        throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                                "relevant static registry membership changed during capture");
                    }
                    continue;
                }
                if (capturedRegistry != registry) {
                    throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                            "captured static registry identity changed during capture");
                }
            }
            if (!expected.isEmpty()) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                        "static registry membership was truncated during capture");
            }
        }

        /**
         * Fixes the wildcard to a type variable so the descriptor's codec and registry share one
         * element type.
         */
        @SuppressWarnings("unchecked")
        private <T> CapturedRegistry captureDynamicUnchecked(
                RegistryDataLoader.RegistryData<?> descriptor,
                Map<ResourceLocation, DataMapType<?, ?>> dataMaps
        ) throws StructuralFailure, UnknownFailure {
            return captureDynamic((RegistryDataLoader.RegistryData<T>) descriptor, dataMaps);
        }

        private <T> CapturedRegistry captureDynamic(
                RegistryDataLoader.RegistryData<T> descriptor,
                Map<ResourceLocation, DataMapType<?, ?>> dataMaps
        ) throws StructuralFailure, UnknownFailure {
            final String dynamicRegistryId = descriptor.key().location().toString();
            captureContext.enter(CapturePhase.DYNAMIC_REGISTRY_LOOKUP,
                    new CaptureCoordinates(dynamicRegistryId, "", "", "",
                            diagnosticTypeName(descriptor.elementCodec()), ""));
            // The registry is taken from the frozen access given at construction, not from the
            // descriptor.
            final Registry<T> registry = registryAccess.registry(descriptor.key())
                    .orElseThrow(() -> UnknownFailure.source(Reason.MISSING_REGISTRY,
                            "committed registry access lacks " + descriptor.key().location()));
            return captureRegistry(RegistryKind.DATA_PACK, registry, descriptor.elementCodec(), dataMaps);
        }

    /**
     * Static registries are captured with the explicit encoder chosen for their id, not with a
     * codec taken from the registry itself.
     */
    private CapturedRegistry captureStaticUnchecked(
      Registry<?> registry,
      Map<ResourceLocation, DataMapType<?, ?>> dataMapTypes
    ) throws StructuralFailure, UnknownFailure {
      String registryId = registry.key().location().toString();
      String encoderKind = staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE");
      captureContext.enter(
        CapturePhase.STATIC_REGISTRY_DISCOVERY,
        new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), encoderKind)
      );
      // Ids without an encoder kind throw here, before any value is read.
      @SuppressWarnings("unchecked")
      Codec<Object> explicitCodec = (Codec<Object>) explicitStaticValueEncoder(registry.key())
        .orElseThrow(() -> unavailable(
          RequiredLiveAuthority.STATIC_VALUE_ENCODER,
          "static registry values have no complete value authority: " + registryId
        ));
      return captureStaticWithExplicitEncoder(registry, explicitCodec, dataMapTypes);
    }

    private Optional<Codec<?>> explicitStaticValueEncoder(ResourceKey<? extends Registry<?>> registryKey) {
      Objects.requireNonNull(registryKey, "static registry key");
      return V9EffectiveWorldgenRegistrySnapshotCompiler.explicitStaticValueEncoder(
        registryKey.location().toString()
      );
    }

    @SuppressWarnings("unchecked")
    private <T> CapturedRegistry captureStaticWithExplicitEncoder(
      Registry<?> registry,
      Codec<?> codec,
      Map<ResourceLocation, DataMapType<?, ?>> dataMapTypes
    ) throws StructuralFailure, UnknownFailure {
      // Unchecked casts tie the encoder to the registry's element type. The STRING-based encoders
      // accept any Object through their xmap.
      return captureRegistry(RegistryKind.STATIC, (Registry<T>) registry, (Codec<T>) codec, dataMapTypes);
    }

    /**
     * Captures one registry: keys in sorted order, each value's numerical id, codec root,
     * effective modifier root and class, then tags, aliases and data maps. It returns both the
     * document and the live observation used for revalidation.
     */
    private <T> CapturedRegistry captureRegistry(
      RegistryKind kind,
      Registry<T> registry,
      Codec<T> codec,
      Map<ResourceLocation, DataMapType<?, ?>> dataMapTypes
    ) throws StructuralFailure, UnknownFailure {
      String registryId = registry.key().location().toString();
      CapturePhase valuePhase = kind == RegistryKind.DATA_PACK
        ? CapturePhase.DYNAMIC_VALUE_CODEC
        : CapturePhase.STATIC_VALUE_ENCODING;
      String encoderKind = kind == RegistryKind.STATIC
        ? staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE")
        : "";
      if (capturedRegistries.put(registry, Boolean.TRUE) != null) {
        throw new StructuralFailure(Reason.DUPLICATE_REGISTRY, "the same registry identity appears more than once");
      }
      List<ResourceKey<T>> sortedKeys = boundedSortedKeys(registry);
      // Checks that the remaining value cap and the projected modeled peak (keys × 1,024 bytes)
      // allow the per-key lists before allocating them.
      budget.requireValueCapacityBeforeAllocation(sortedKeys.size());
      List<ValueDocument> values = new ArrayList<>(sortedKeys.size());
      List<Object> observedValues = new ArrayList<>(sortedKeys.size());
      List<Integer> numericalIds = new ArrayList<>(sortedKeys.size());
      List<Object> effectiveModifierIdentities = new ArrayList<>(sortedKeys.size());
      Set<Integer> numericalIdSet = new HashSet<>();
      for (ResourceKey<T> key : sortedKeys) {
        captureContext.enter(
          valuePhase,
          new CaptureCoordinates(
            registryId,
            key.location().toString(),
            "",
            "",
            diagnosticTypeName(codec),
            encoderKind
          )
        );
        budget.chargeValueBeforeRetention();
        T value = registry.get(key);
        // A key that resolves to null means the registry changed between key enumeration and
        // lookup.
        if (value == null) {
          throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry key lost its value during capture");
        }
        int numericalId = registry.getId(value);
        // Numerical ids must be non-negative and distinct within the registry.
        if (numericalId < 0 || !numericalIdSet.add(numericalId)) {
          throw new StructuralFailure(Reason.DUPLICATE_NUMERICAL_ID, "registry numerical IDs are absent or duplicated");
        }
        // Checked inside the loop, so a registry with no keys is captured even without a codec.
        if (codec == null) {
          throw UnknownFailure.source(Reason.CODEC_FAILURE, "captured registry value has no explicit element codec");
        }
        // Passes the registry and entry ids so valueCanonicalLimitsForContract can pick the larger
        // limits for the overworld multi-noise entry.
        String root = encodeRoot(codec, value, registryId, key.location().toString());
        EffectiveObservation effective = effectiveRoot(registry.key(), value);
        // Re-entered because effectiveRoot may have switched the phase to a modifier phase, and
        // the component now names the value's class.
        captureContext.enter(
          valuePhase,
          new CaptureCoordinates(
            registryId,
            key.location().toString(),
            "",
            "",
            diagnosticTypeName(value),
            encoderKind
          )
        );
        values.add(new ValueDocument(
          retainIdentifier(key.location()),
          numericalId,
          root,
          effective.root(),
          stableImplementationClassName(value)
        ));
        observedValues.add(value);
        numericalIds.add(numericalId);
        effectiveModifierIdentities.add(effective.identity());
      }
      List<TagObservation> taggedMembers = captureTags(registry);
      List<TagDocument> tags = taggedMembers.stream().map(TagObservation::document).toList();
      AliasCapture aliases = captureAliases(registry, sortedKeys);
      List<DataMapObservation> dataMaps = captureDataMaps(registry, dataMapTypes);
      var dataMapDocuments = dataMaps.stream().map(dataMap -> dataMap.document).toList();
      RegistryDocument document = new RegistryDocument(
        kind,
        retainIdentifier(registry.key().location()),
        capturedDefaultKey(registry),
        registry.doesSync(),
        registry.getMaxId(),
        values.size(),
        values,
        tags.size(),
        tags,
        aliases.documents().size(),
        aliases.documents(),
        dataMapDocuments.size(),
        dataMapDocuments
      );
      // Holds the live objects, the value identities and the effective identities, so
      // validateExact can compare by reference later.
      RegistryObservation observation = new RegistryObservation(
        registry,
        codec,
        sortedKeys,
        observedValues,
        numericalIds,
        effectiveModifierIdentities,
        taggedMembers,
        aliases,
        dataMapTypes,
        dataMaps,
        document
      );
      return new CapturedRegistry(document, observation);
    }

    /**
     * Reads, sorts and deduplicates a registry's keys within the value cap. The size is checked
     * against the remaining cap before enumeration; for example, with 99,990 values already
     * captured, a registry of 20 keys is rejected.
     */
    private <T> List<ResourceKey<T>> boundedSortedKeys(Registry<T> registry) throws StructuralFailure, UnknownFailure {
      int expectedSize = registry.size();
      if (expectedSize < 0 || expectedSize > 100000 - budget.valueCount()) {
        throw UnknownFailure.source(
          Reason.CAPTURE_LIMIT_EXHAUSTED,
          "registry values exceed the fixed source cap"
        );
      }
      budget.requireValueCapacityBeforeAllocation(expectedSize);
      List<ResourceKey<T>> keys = new ArrayList<>(expectedSize);
      for (ResourceKey<T> key : registry.registryKeySet()) {
        budget.chargeWorkBeforeOperation();
        if (key == null) {
          throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE, "registry contains a null key");
        }
        keys.add(key);
      }
      // A key set that does not match size() means the registry was read in an inconsistent state.
      if (keys.size() != expectedSize) {
        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry size and key set differ");
      }
      budget.chargeSortBeforeOperation(keys.size());
      keys.sort(Comparator.comparing(ResourceKey::location));
      // After sorting by location, equal keys are adjacent, so one pass finds any duplicate.
      for (int index = 1; index < keys.size(); index++) {
        if (keys.get(index - 1).location().equals(keys.get(index).location())) {
          throw new StructuralFailure(Reason.DUPLICATE_VALUE, "registry contains a duplicate key");
        }
      }
      return List.copyOf(keys);
    }

    /**
     * Reads the registry's resolved tags sorted by id. Each member must be this registry's own
     * reference holder, and members keep their iteration order.
     */
    private <T> List<TagObservation> captureTags(Registry<T> registry) throws StructuralFailure, UnknownFailure {
      String registryId = registry.key().location().toString();
      captureContext.enter(
        CapturePhase.RESOLVED_TAG_CAPTURE,
        new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), "")
      );
      List<HolderSet.Named<T>> tags = new ArrayList<>();
      Stream<HolderSet.Named<T>> tagStream = registry.getTags().map(Pair::getSecond);
      if (tagStream == null) {
        throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "resolved registry tag source is unavailable");
      }
      try (tagStream) {
        Iterator<HolderSet.Named<T>> iterator = tagStream.iterator();
        while (iterator.hasNext()) {
          budget.chargeTagBeforeRetention();
          HolderSet.Named<T> tag = iterator.next();
          // A null tag or one that fails SrvPort.isBound is rejected as truncated.
          if (tag == null || !SrvPort.isBound(tag)) {
            throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry tag is null or unresolved");
          }
          tags.add(tag);
        }
      } catch (IllegalStateException illegal) {
        throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "registry tags are not completely resolved at capture");
      }
      budget.chargeSortBeforeOperation(tags.size());
      tags.sort(Comparator.comparing(tag -> tag.key().location()));
      List<TagObservation> observations = new ArrayList<>(tags.size());
      String previousTag = null;
      for (HolderSet.Named<T> tag : tags) {
        String tagId = retainIdentifier(tag.key().location());
        captureContext.enter(
          CapturePhase.RESOLVED_TAG_CAPTURE,
          new CaptureCoordinates(registryId, "", tagId, "", diagnosticTypeName(tag), "")
        );
        // Tags are sorted by location, so a duplicate tag id shows up as equal to the one before
        // it.
        if (tagId.equals(previousTag)) {
          throw new StructuralFailure(Reason.DUPLICATE_TAG, "registry contains a duplicate resolved tag");
        }
        previousTag = tagId;
        // Checks the remaining member cap and projected peak (members × 96 bytes) before
        // allocating the per-tag lists.
        budget.requireTagMemberCapacityBeforeAllocation(tag.size());
        List<Holder<T>> members = new ArrayList<>(tag.size());
        List<String> memberIds = new ArrayList<>(tag.size());
        Set<String> uniqueMembers = new HashSet<>();
        for (Holder<T> holder : tag) {
          budget.chargeTagMemberBeforeRetention();
          ResourceKey<T> unwrapped = holder == null
            ? null
            : holder.unwrapKey().orElse(null);
          // Rejects direct holders with no key, keys from another registry, and holders that are
          // not the registry's own instance for that key.
          if (unwrapped == null || !unwrapped.isFor(registry.key()) || registry.getHolder(unwrapped).orElse(null) != holder) {
            throw new StructuralFailure(Reason.UNKNOWN_HOLDER, "resolved tag contains a foreign or direct holder");
          }
          String member = retainIdentifier(unwrapped.location());
          if (!uniqueMembers.add(member)) {
            throw new StructuralFailure(Reason.DUPLICATE_TAG_MEMBER, "resolved tag contains a duplicate holder");
          }
          members.add(holder);
          memberIds.add(member);
        }
        // Member ids keep the tag's iteration order. The canonical tag node writes them unsorted,
        // so that order is part of the semantic root.
        TagDocument document = new TagDocument(tagId, memberIds.size(), memberIds);
        observations.add(new TagObservation(tag, tag.key(), List.copyOf(members), document));
      }
      return List.copyOf(observations);
    }

    /**
     * Reads the alias journal snapshot, checks that it belongs to this registry and resolves each
     * alias to a canonical value. It runs once at capture and again during revalidation.
     */
    private AliasCapture captureAliases(
      Registry<?> registry,
      List<? extends ResourceKey<?>> sortedKeys
    ) throws StructuralFailure, UnknownFailure {
      captureContext.enter(
        CapturePhase.ALIAS_JOURNAL_CAPTURE,
        new CaptureCoordinates(
          registry.key().location().toString(),
          "",
          "",
          "",
          diagnosticTypeName(registry),
          ""
        )
      );
      // The registry must be both a BaseMappedRegistry and a journal port. If it is not, aliases
      // cannot be enumerated and capture reports missing alias authority.
      if (!(registry instanceof BaseMappedRegistry<?> mapped)
        || !(registry instanceof V9RegistryAliasJournalPort port)) {
        throw unavailable(
          RequiredLiveAuthority.INDEPENDENT_ALIAS_ISSUER,
          "registry aliases lack the loader-installed mutation journal"
        );
      }
      V9RegistryAliasJournalHooks.Snapshot source;
      try {
        source = port.dtcSettlements$v9AliasJournalSnapshot();
      } catch (RuntimeException failure) {
        throw unavailable(
          RequiredLiveAuthority.INDEPENDENT_ALIAS_ISSUER,
          "registry alias journal could not issue a snapshot"
        );
      }
      // The snapshot must name this exact registry object and carry a non-negative mutation
      // ordinal.
      if (source == null || source.registryIdentity() != mapped || source.mutationOrdinal() < 0L) {
        throw new StructuralFailure(Reason.CAPTURE_DRIFT, "registry alias journal identity is stale or malformed");
      }
      List<V9RegistryAliasJournalHooks.Edge> edges = source.edges();
      if (edges == null) {
        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry alias journal is truncated");
      }
      budget.requireAliasCapacityBeforeAllocation(edges.size());
      Set<String> declaredValues = new HashSet<>(sortedKeys.size());
      for (ResourceKey<?> key : sortedKeys) {
        budget.chargeWorkBeforeOperation();
        declaredValues.add(key.location().toString());
      }
      Map<String, String> edgesByFrom = new HashMap<>();
      for (V9RegistryAliasJournalHooks.Edge edge : edges) {
        budget.chargeAliasBeforeRetention();
        if (edge == null || edge.from() == null || edge.to() == null) {
          throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry alias journal contains a null edge");
        }
        String from = retainIdentifier(edge.from());
        String to = retainIdentifier(edge.to());
        // A repeated edge with the same target is accepted once. A second edge from the same id to
        // a different target is a conflict.
        String existing = edgesByFrom.putIfAbsent(from, to);
        if (existing != null && !existing.equals(to)) {
          throw new StructuralFailure(Reason.DUPLICATE_ALIAS, "registry alias journal contains conflicting edges");
        }
      }
      Map<String, String> terminals;
      try {
        // For example, edges a→b and b→minecraft:stone, with stone a value, resolve both a and b
        // to minecraft:stone.
        terminals = resolveAliasGraph(edgesByFrom, declaredValues);
      } catch (AliasGraphFailure failure) {
        throw new StructuralFailure(failure.reason, failure.getMessage());
      }
      List<AliasDocument> documents = new ArrayList<>(edgesByFrom.size());
      for (Map.Entry<String, String> edge : edgesByFrom.entrySet()) {
        documents.add(new AliasDocument(edge.getKey(), edge.getValue(), terminals.get(edge.getKey())));
      }
      budget.chargeSortBeforeOperation(documents.size());
      // Sorted by source id so the alias documents do not depend on HashMap iteration order.
      documents.sort(Comparator.comparing(AliasDocument::fromId));
      return new AliasCapture(source, documents);
    }

    /**
     * A defaulted registry must report a default key, which is parsed and retained. Whether that
     * key names a captured value is checked later by Canonicalizer.validate.
     */
    private Optional<String> capturedDefaultKey(Registry<?> registry)
      throws StructuralFailure, UnknownFailure {
      Optional<String> key = currentDefaultKey(registry);
      if (registry instanceof DefaultedRegistry<?> && key.isEmpty()) {
        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "defaulted registry has no default key");
      }
      if (key.isEmpty()) {
        return Optional.empty();
      }
      ResourceLocation location = ResourceLocation.tryParse(key.orElseThrow());
      if (location == null) {
        throw new StructuralFailure(
          Reason.MALFORMED_CANONICAL_SOURCE,
          "defaulted registry has a malformed default key"
        );
      }
      return Optional.of(retainIdentifier(location));
    }

        /**
         * Captures each registered data map of this registry, sorted by type id, with its owners
         * sorted by key and each value encoded under the default value limits.
         */
        private <T> List<DataMapObservation> captureDataMaps(
            final Registry<T> registry,
            final Map<ResourceLocation, DataMapType<?, ?>> descriptors
        ) throws StructuralFailure, UnknownFailure {
            final String registryId = registry.key().location().toString();
            this.captureContext.enter(
                CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                new CaptureCoordinates(
                    registryId,
                    "",
                    "",
                    "",
                    diagnosticTypeName(registry),
                    ""
                )
            );
            if (descriptors == null) {
                throw unavailable(
                    RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                    "registered data-map descriptors are unavailable"
                );
            }
            final List<Map.Entry<ResourceLocation, DataMapType<?, ?>>> descriptorEntries =
                new ArrayList<>();
            // Checks the remaining data-map cap and projected peak (types × 320 bytes) before
            // copying the descriptor entries.
            this.budget.requireDataMapCapacityBeforeAllocation(descriptors.size());
            descriptorEntries.addAll(descriptors.entrySet());
            this.budget.chargeSortBeforeOperation(descriptorEntries.size());
            descriptorEntries.sort(Map.Entry.comparingByKey());
            final List<DataMapObservation> observations = new ArrayList<>(
                descriptorEntries.size()
            );
            for (final Map.Entry<ResourceLocation, DataMapType<?, ?>> descriptorEntry :
                descriptorEntries) {
                this.captureContext.enter(
                    CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                    new CaptureCoordinates(
                        registryId,
                        "",
                        "",
                        descriptorEntry.getKey().toString(),
                        diagnosticTypeName(descriptorEntry.getValue()),
                        ""
                    )
                );
                this.budget.chargeDataMapBeforeRetention();
                @SuppressWarnings("unchecked") final DataMapType<T, ?> dataMapType =
                    (DataMapType<T, ?>) descriptorEntry.getValue();
                // The descriptor must target this registry, be registered under its own id and
                // carry a codec.
                if (
                    dataMapType == null
                    || !dataMapType.registryKey().equals(registry.key())
                    || !dataMapType.id().equals(descriptorEntry.getKey())
                    || dataMapType.codec() == null
                ) {
                    throw new StructuralFailure(
                        Reason.MALFORMED_CANONICAL_SOURCE,
                        "registered data-map descriptor does not match its registry"
                    );
                }
                final Map<ResourceKey<T>, ?> values = registry.getDataMap(dataMapType);
                if (values == null) {
                    throw unavailable(
                        RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                        "effective data-map value source is unavailable"
                    );
                }
                // Checks the remaining value cap and projected peak (values × 224 bytes) before
                // copying the owners.
                this.budget.requireDataMapValueCapacityBeforeAllocation(values.size());
                final List<ResourceKey<T>> owners = new ArrayList<>(values.keySet());
                this.budget.chargeSortBeforeOperation(owners.size());
                owners.sort(Comparator.comparing(ResourceKey::location));
                final List<DataMapValueDocument> valueDocuments = new ArrayList<>(
                    owners.size()
                );
                final List<Object> effectiveValues = new ArrayList<>(owners.size());
                String previousOwner = null;
                for (final ResourceKey<T> owner : owners) {
                    this.captureContext.enter(
                        CapturePhase.DATA_MAP_VALUE_CODEC,
                        new CaptureCoordinates(
                            registryId,
                            owner.location().toString(),
                            "",
                            dataMapType.id().toString(),
                            diagnosticTypeName(dataMapType.codec()),
                            ""
                        )
                    );
                    this.budget.chargeDataMapValueBeforeRetention();
                    // Each owner must be a key of this registry that still resolves to a live
                    // value.
                    if (owner == null || !owner.isFor(registry.key())
                        || registry.get(owner) == null) {
                        throw new StructuralFailure(
                            Reason.UNKNOWN_HOLDER,
                            "data-map value targets an unknown registry holder"
                        );
                    }
                    final String ownerId = this.retainIdentifier(owner.location());
                    // Owners are sorted, so a duplicate owner id is always adjacent to the
                    // previous one.
                    if (ownerId.equals(previousOwner)) {
                        throw new StructuralFailure(
                            Reason.DUPLICATE_DATA_MAP_VALUE,
                            "data-map contains a duplicate owner"
                        );
                    }
                    previousOwner = ownerId;
                    final Object effectiveValue = values.get(owner);
                    if (effectiveValue == null) {
                        throw new StructuralFailure(
                            Reason.TRUNCATED_SOURCE,
                            "data-map contains a null effective value"
                        );
                    }
                    // Data-map values are encoded without registry context, so they always get
                    // VALUE_CANONICAL_LIMITS.
                    final String valueRoot = this.encodeRootUnchecked(
                        dataMapType.codec(),
                        effectiveValue
                    );
                    valueDocuments.add(new DataMapValueDocument(ownerId, valueRoot));
                    effectiveValues.add(effectiveValue);
                }
                final DataMapDocument document = new DataMapDocument(
                    this.retainIdentifier(dataMapType.id()),
                    dataMapType.mandatorySync(),
                    dataMapType.networkCodec() != null,
                    valueDocuments.size(),
                    valueDocuments
                );
                observations.add(
                    new DataMapObservation(
                        registry,
                        dataMapType,
                        values,
                        List.copyOf(owners),
                        List.copyOf(effectiveValues),
                        document
                    )
                );
            }
            return List.copyOf(observations);
        }

        /**
         * Computes the effective modifier root and identity for a value. Biomes hash their four
         * modified parts together and structures hash their modified settings. Any other value
         * gets an empty root and the shared sentinel identity. The returned identity is the
         * modifier info object, which revalidation compares by reference.
         */
        private <T> EffectiveObservation effectiveRoot(
            final ResourceKey<? extends Registry<T>> registryKey,
            final T value
        ) throws UnknownFailure {
            // Selection is by registry key, so a biome registry holding a non-biome value fails
            // with CODEC_FAILURE.
            if (registryKey.equals(Registries.BIOME)) {
                this.captureContext.rephase(
                    CapturePhase.EFFECTIVE_BIOME_MODIFIER,
                    diagnosticTypeName(value)
                );
                if (value instanceof Biome biome) {
                    final var modifiable = biome.modifiableBiomeInfo();
                    final var info = modifiable == null ? null : modifiable.get();
                    this.captureContext.rephase(
                        CapturePhase.EFFECTIVE_BIOME_MODIFIER,
                        diagnosticTypeName(info)
                    );
                    if (info == null) {
                        throw unavailable(
                            RequiredLiveAuthority.EFFECTIVE_MODIFIERS,
                            "effective biome modifier source is unavailable"
                        );
                    }
                    // One session for all four parts, so the per-value limits apply to the
                    // combined map and the usage is recorded once.
                    final EncodingSession session = new EncodingSession();
                    final V9BoundedCanonicalOps.Node root = session.ops.createMap(Stream.of(
                        field(
                            session.ops,
                            "climate",
                            this.encodeNode(
                                session,
                                Biome.ClimateSettings.CODEC.codec(),
                                info.climateSettings()
                            )
                        ),
                        field(
                            session.ops,
                            "effects",
                            this.encodeNode(
                                session,
                                BiomeSpecialEffects.CODEC,
                                info.effects()
                            )
                        ),
                        field(
                            session.ops,
                            "generation",
                            this.encodeNode(
                                session,
                                BiomeGenerationSettings.CODEC.codec(),
                                info.generationSettings()
                            )
                        ),
                        field(
                            session.ops,
                            "spawns",
                            this.encodeNode(
                                session,
                                MobSpawnSettings.CODEC.codec(),
                                info.mobSpawnSettings()
                            )
                        )
                    ));
                    return new EffectiveObservation(
                        Optional.of(this.finishEncodingSession(session, root).sha256()),
                        info
                    );
                }
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "biome registry contains a non-biome value"
                );
            }
            if (registryKey.equals(Registries.STRUCTURE)) {
                this.captureContext.rephase(
                    CapturePhase.EFFECTIVE_STRUCTURE_MODIFIER,
                    diagnosticTypeName(value)
                );
                if (value instanceof Structure structure) {
                    final var modifiable = structure.modifiableStructureInfo();
                    final var info = modifiable == null ? null : modifiable.get();
                    this.captureContext.rephase(
                        CapturePhase.EFFECTIVE_STRUCTURE_MODIFIER,
                        diagnosticTypeName(info)
                    );
                    if (info == null) {
                        throw unavailable(
                            RequiredLiveAuthority.EFFECTIVE_MODIFIERS,
                            "effective structure modifier source is unavailable"
                        );
                    }
                    // Structure settings are encoded in their own default-limit session through
                    // the two-argument encodeRoot.
                    return new EffectiveObservation(
                        Optional.of(
                            this.encodeRoot(
                                Structure.StructureSettings.CODEC.codec(),
                                info.structureSettings()
                            )
                        ),
                        info
                    );
                }
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "structure registry contains a non-structure value"
                );
            }
            return new EffectiveObservation(
                Optional.empty(),
                noEffectiveModifierIdentityForContract()
            );
        }

        /**
         * Encodes under VALUE_CANONICAL_LIMITS with no encoding registry id, so the flat-preset
         * item lookup exception never applies.
         */
        private <T> String encodeRoot(
            final Codec<T> codec,
            final T value
        ) throws UnknownFailure {
            final EncodingSession session = new EncodingSession();
            return this.finishEncodingSession(
                session,
                this.encodeNode(session, codec, value)
            ).sha256();
        }

        /**
         * The limits are selected from the registry and the value id passed as registryVersion.
         * The registry id is also handed to the lookup tracker.
         */
        private <T> String encodeRoot(
            final Codec<T> codec,
            final T value,
            final String registryId,
            final String registryVersion
        ) throws UnknownFailure {
            final EncodingSession session = new EncodingSession(
                valueCanonicalLimitsForContract(registryId, registryVersion),
                registryId
            );
            return this.finishEncodingSession(
                session,
                this.encodeNode(session, codec, value)
            ).sha256();
        }

        /**
         * Charges a retained identifier as namespace + path + 1 characters for the colon. For
         * example "minecraft:stone" is 9 + 5 + 1 = 15 characters, modeled as 30 bytes.
         */
        private String retainIdentifier(final ResourceLocation identifier) throws UnknownFailure {
            Objects.requireNonNull(identifier, "registry identifier");
            final int stringUnits = Math.addExact(
                Math.addExact(
                    identifier.getNamespace().length(),
                    identifier.getPath().length()
                ),
                1
            );
            this.budget.chargeIdentifierBeforeRetention(stringUnits);
            return identifier.toString();
        }

        private String encodeRootUnchecked(
            final Codec<?> codec,
            final Object value
        ) throws UnknownFailure {
            @SuppressWarnings("unchecked") final Codec<Object> erased =
                (Codec<Object>) codec;
            return this.encodeRoot(erased, value);
        }

        private String encodeRootUnchecked(
            final Codec<?> codec,
            final Object value,
            final String registryId,
            final String registryVersion
        ) throws UnknownFailure {
            @SuppressWarnings("unchecked") final Codec<Object> erased =
                (Codec<Object>) codec;
            return this.encodeRoot(erased, value, registryId, registryVersion);
        }

        @SuppressWarnings("unchecked")
        private EffectiveObservation effectiveRootUnchecked(
            final ResourceKey<? extends Registry<?>> registryKey,
            final Object value
        ) throws UnknownFailure {
            return this.effectiveRoot((ResourceKey<? extends Registry<Object>>) registryKey, value);
        }

        /**
         * Every encoding costs one codec operation (capped at 350,000) and one work unit. A codec
         * error message is replaced by a fixed detail, and a wrapped lookup failure is rethrown
         * with its original reason.
         */
        private <T> V9BoundedCanonicalOps.Node encodeNode(
            final EncodingSession session,
            final Codec<T> codec,
            final T value
        ) throws UnknownFailure {
            if (codec == null || value == null) {
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "effective registry value has no concrete codec or value"
                );
            }
            this.budget.chargeCodecBeforeOperation();
            try {
                // getOrThrow turns a codec error into CodecFailure, which is caught below.
                return codec.encodeStart(session.registryOps, value)
                    .getOrThrow(message -> new CodecFailure(message));
            } catch (final RegistryLookupRuntimeFailure failure) {
                throw failure.failure();
            } catch (final CodecFailure failure) {
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "effective registry codec rejected its installed value"
                );
            }
        }

        /**
         * Finishes the session, seals its usage and rejects the result as unknown when
         * the sealed usage differs from the finished metrics; otherwise records it.
         */
        private V9BoundedCanonicalOps.HashMetrics finishEncodingSession(
            final EncodingSession session,
            final V9BoundedCanonicalOps.Node root
        ) throws UnknownFailure {
            final V9BoundedCanonicalOps.HashMetrics metrics = session.ops.finish(root);
            final V9BoundedCanonicalOps.UsageMetrics usage = session.ops.sealUsage();
            if (
                usage.logicalWorkUnits() != metrics.logicalWorkUnits()
                || usage.modeledOwnedPeakBytes() != metrics.modeledOwnedPeakBytes()
            ) {
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "registry codec metrics changed before sealing"
                );
            }
            // Canonical usage is recorded only after the sealed usage has matched the finished
            // metrics.
            this.recordCanonicalUsage(metrics);
            return metrics;
        }

        /**
         * Adds a session's work to the running canonical work and keeps the larger peak, since
         * sessions run one after another and their peaks do not stack. The combined totals with
         * budget and issuance allowances must fit the fixed caps. State changes only after
         * acceptance; for example, a recorded peak of 3 MiB followed by a 5 MiB session leaves 5
         * MiB.
         */
        private void recordCanonicalUsage(
            final V9BoundedCanonicalOps.HashMetrics metrics
        ) throws UnknownFailure {
            final long candidateLogicalWork = Math.addExact(
                this.canonicalLogicalWorkUnits,
                metrics.logicalWorkUnits()
            );
            final long candidatePeakBytes = Math.max(
                this.canonicalModeledOwnedPeakBytes,
                metrics.modeledOwnedPeakBytes()
            );
            final long totalLogicalWork = Math.addExact(
                candidateLogicalWork,
                Math.addExact(
                    this.budget.logicalWorkUnits(),
                    4096L
                )
            );
            final long totalPeakBytes = Math.addExact(
                candidatePeakBytes,
                Math.addExact(
                    this.budget.modeledOwnedPeakBytes(),
                    16384L
                )
            );
            final BudgetStatus status = budgetForContract(
                totalPeakBytes,
                totalLogicalWork,
                134217728L,
                134217728L
            );
            if (status != BudgetStatus.ACCEPTED) {
                throw UnknownFailure.source(
                    Reason.CAPTURE_LIMIT_EXHAUSTED,
                    boundedDetail(
                        "registry codec exhausted fixed " + status
                            + " logicalWork=" + totalLogicalWork
                            + " logicalWorkCap=134217728"
                            + " modeledOwnedPeakBytes=" + totalPeakBytes
                            + " modeledOwnedPeakCap=134217728"
                            + " " + this.captureContext.locationMarker()
                    )
                );
            }
            this.canonicalLogicalWorkUnits = candidateLogicalWork;
            this.canonicalModeledOwnedPeakBytes = candidatePeakBytes;
        }

        private static Pair<V9BoundedCanonicalOps.Node, V9BoundedCanonicalOps.Node> field(
            final V9BoundedCanonicalOps ops,
            final String name,
            final V9BoundedCanonicalOps.Node value
        ) {
            return Pair.of(ops.createString(name), value);
        }

        /**
         * One bounded ops instance per encoding, so every value or modifier has its own limits.
         * The RegistryOps routes registry lookups through the tracker.
         */
        private final class EncodingSession {
            private final V9BoundedCanonicalOps ops;
            private final RegistryOps<V9BoundedCanonicalOps.Node> registryOps;

            private EncodingSession() {
                this(
                    VALUE_CANONICAL_LIMITS
                );
            }

            private EncodingSession(final V9BoundedCanonicalOps.Limits limits) {
                this(limits, "");
            }

            private EncodingSession(
                final V9BoundedCanonicalOps.Limits limits,
                final String encodingRegistryId
            ) {
                this.ops = new V9BoundedCanonicalOps(limits);
                this.registryOps = RegistryOps.create(
                    this.ops,
                    new TrackingRegistryInfoLookup(encodingRegistryId)
                );
            }
        }

        /**
         * True only for item registry lookups made while encoding a flat level generator preset.
         * Those lookups bypass charging and tracking.
         */
        private static boolean isPortFlatPresetDisplayItemLookup(
            final ResourceKey<? extends Registry<?>> registryKey,
            final String encodingRegistryId
        ) {
            // Item lookups made while encoding flat level generator presets are served
            // without charging the budget or tracking the referenced registry.
            return Registries.ITEM.equals(registryKey)
                && "minecraft:worldgen/flat_level_generator_preset".equals(encodingRegistryId);
        }

        /**
         * Lookup hook passed to RegistryOps. Each lookup charges one work unit, and the first
         * lookup of a registry key also charges a referenced registry and records the key in
         * codecRegistryLookups.
         */
        private final class TrackingRegistryInfoLookup implements RegistryOps.RegistryInfoLookup {
            private final String encodingRegistryId;

            private TrackingRegistryInfoLookup(final String encodingRegistryId) {
                this.encodingRegistryId = encodingRegistryId == null ? "" : encodingRegistryId;
            }

            @Override
            public <T> Optional<RegistryOps.RegistryInfo<T>> lookup(
                final ResourceKey<? extends Registry<? extends T>> registryKey
            ) {
                try {
                    if (isPortFlatPresetDisplayItemLookup(registryKey, this.encodingRegistryId)) {
                        return LiveCompilation.this.registryAccess.lookup(registryKey)
                            .map(RegistryOps.RegistryInfo::fromRegistryLookup);
                    }
                    LiveCompilation.this.budget.chargeRegistryLookupBeforeOperation();
                    final ResourceKey<? extends Registry<?>> anonymousKey = registryKey;
                    if (!LiveCompilation.this.codecRegistryLookups.contains(anonymousKey)) {
                        LiveCompilation.this.budget.chargeReferencedRegistryBeforeRetention();
                        LiveCompilation.this.codecRegistryLookups.add(anonymousKey);
                    }
                    return LiveCompilation.this.registryAccess.lookup(registryKey)
                        .map(RegistryOps.RegistryInfo::fromRegistryLookup);
                } catch (final UnknownFailure failure) {
                    throw new RegistryLookupRuntimeFailure(failure);
                }
            }
        }

    }

    private record CapturedRegistry(RegistryDocument document, RegistryObservation observation) {
    }

    /**
     * Written into the canonical registry node and used as the secondary sort key after the
     * registry id.
     */
    enum RegistryKind {
        DATA_PACK,
        STATIC
    }

    /**
     * Canonicalization could not finish for a resource reason, such as exhausted limits, overflow
     * or missing authority.
     */
    static final class CanonicalResourceUnknown implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Budget verdict. Negative inputs report OVERFLOW first, then memory is checked before work.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }


  /**
   * The root is the modifier hash, if any, and the identity is the live object revalidation
   * compares by reference.
   */
  private record EffectiveObservation(Optional<String> root, Object identity) {
    private EffectiveObservation {
      root = Objects.requireNonNull(root, "effective modifier root");
    }
  }

  /**
   * The journal snapshot is kept so revalidation can compare its revision and mutation ordinal,
   * not just the edges.
   */
  private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
    private AliasCapture {
      Objects.requireNonNull(source, "alias journal source");
      documents = List.copyOf(documents);
    }
  }

  private record TagObservation(
    HolderSet.Named<?> exactTag,
    TagKey<?> exactKey,
    List<Object> exactHolders,
    TagDocument document
  ) {
    // The tag must be the very same live instance, with the same holders in the same order.
    private void validateExact(HolderSet.Named<?> named) throws StructuralFailure {
      if (named != exactTag || named.key() != exactKey || named.size() != exactHolders.size()) {
        throw drift("resolved tag identity changed during capture");
      }
      // Sizes were compared first, so the index stays inside exactHolders while iterating the live
      // tag.
      int index = 0;
      for (Holder<?> holder : named) {
        if (holder != exactHolders.get(index++)) {
          throw drift("resolved tag holder order changed during capture");
        }
      }
    }
  }

  /**
   * Alias edge together with its claimed terminal value. Canonicalizer.validate checks the claim
   * against the resolved alias graph.
   */
  record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
    /**
     * Form for a one-hop alias, whose terminal is its own target.
     */
    AliasDocument(String fromId, String toId) {
      this(fromId, toId, toId);
    }
  }


    /**
     * Captured data map: its type id, sync flags, a declared value count for truncation checks and
     * per-owner value roots.
     */
    record DataMapDocument(
        String typeId,
        boolean mandatorySync,
        boolean networkCodecPresent,
        int declaredValueCount,
        List<DataMapValueDocument> values
    ) {
        DataMapDocument {
            values = values == null ? null : List.copyOf(values);
        }
    }

    /**
     * One data-map entry: the owner's stable id and the SHA-256 root of its encoded value.
     */
    record DataMapValueDocument(String ownerStableId, String valueRoot) {
    }

    /**
     * Private unchecked carrier for a codec error message out of DataResult.getOrThrow.
     */
    private static final class CodecFailure extends RuntimeException {
        private CodecFailure(final String message) { super(message); }
    }

    /**
     * Carries a checked UnknownFailure out of registry lookup callbacks, which cannot
     * throw checked exceptions, so the original Reason is preserved.
     */
    private static final class RegistryLookupRuntimeFailure extends RuntimeException {
        private final UnknownFailure failure;

        private RegistryLookupRuntimeFailure(final UnknownFailure failure) {
            super(failure);
            this.failure = failure;
        }

        private UnknownFailure failure() {
            return this.failure;
        }
    }

/*
 * Captures live registry state and compiles a canonical semantic document
 * from it.
 *
 * <p>Values are compared as live objects and as canonical codec roots, not as
 * location strings alone.</p>
 */

    private static final class RegistryObservation {
        private final Registry<?> registry;
        private final Codec<?> elementCodec;
        private final List<? extends ResourceKey<?>> keys;
        private final List<Object> valueIdentities;
        private final List<Integer> numericalIds;
        private final List<Object> effectiveIdentities;
        private final List<TagObservation> tags;
        private final AliasCapture aliases;
        private final Map<ResourceLocation, DataMapType<?, ?>> exactDataMapTypes;
        private final List<DataMapObservation> dataMaps;
        private final RegistryDocument document;

        private RegistryObservation(
                Registry<?> registry,
                Codec<?> elementCodec,
                List<? extends ResourceKey<?>> keys,
                List<Object> valueIdentities,
                List<Integer> numericalIds,
                List<Object> effectiveIdentities,
                List<TagObservation> tags,
                AliasCapture aliases,
                Map<ResourceLocation, DataMapType<?, ?>> exactDataMapTypes,
                List<DataMapObservation> dataMaps,
                RegistryDocument document) {
            this.registry = registry;
            this.elementCodec = elementCodec;
            this.keys = keys;
            this.valueIdentities = List.copyOf(valueIdentities);
            this.numericalIds = List.copyOf(numericalIds);
            this.effectiveIdentities = List.copyOf(effectiveIdentities);
            this.tags = tags;
            this.aliases = aliases;
            this.exactDataMapTypes = exactDataMapTypes;
            this.dataMaps = dataMaps;
            this.document = document;
        }

        @SuppressWarnings("unchecked")
        private void validateExact(LiveCompilation compilation)
                throws StructuralFailure, UnknownFailure {
            // Compares the live registry with the capture. The size, sync flag, maximum id and
            // default key must match; each key must still return the same object with the same id,
            // codec root and modifier identity and root. Tags, aliases and data maps are then
            // checked in turn.
            Registry<Object> exact = (Registry<Object>) registry;
            if (exact.size() != keys.size()
                    || exact.doesSync() != document.sync()
                    || exact.getMaxId() != document.maximumNumericalId()
                    || (exact instanceof DefaultedRegistry<Object>
                            && currentDefaultKey(registry).isEmpty())
                    || !currentDefaultKey(registry).equals(document.defaultKey())) {
                throw drift("registry size or configuration changed during capture");
            }
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int index = 0; index < keys.size(); index++) {
                ResourceKey<Object> key = (ResourceKey<Object>) keys.get(index);
                Object value = exact.get(key);
                if (value != valueIdentities.get(index)
                        || exact.getId(value) != numericalIds.get(index)) {
                    throw drift("registry identity or numerical ID changed during capture");
                }
                ValueDocument expected = document.values().get(index);
                // Re-encoding goes through the same charged session path, so revalidation adds to
                // canonical usage and can exhaust the budget.
                if (!compilation.encodeRootUnchecked(elementCodec, value, this.document.registryId(),
                        key.location().toString()).equals(expected.codecRoot())) {
                    throw drift("registry codec value changed during capture");
                }
                EffectiveObservation effective =
                        compilation.effectiveRootUnchecked(exact.key(), value);
                if (effective.identity() != effectiveIdentities.get(index)
                        || !effective.root().equals(expected.effectiveModifierRoot())) {
                    throw drift("effective biome/structure modifier changed during capture");
                }
            }
            // The sort estimate is charged for the observed tag count before the live tags are
            // sorted.
            compilation.budget.chargeSortBeforeOperation(tags.size());
            Stream<? extends HolderSet.Named<Object>> tagStream =
                    (Stream<? extends HolderSet.Named<Object>>) (Stream<?>) exact.getTags()
                            .map(Pair::getSecond);
            if (tagStream == null) {
                throw drift("resolved tags became unavailable during capture");
            }
            List<? extends HolderSet.Named<Object>> currentTags;
            try (tagStream) {
                // Sorted by location, the same order the captured tag observations use, so they
                // can be compared index by index.
                currentTags = tagStream.sorted(Comparator.comparing(
                        holderSet -> holderSet.key().location())).toList();
            } catch (IllegalStateException exception) {
                throw drift("resolved tags became unavailable during capture");
            }
            if (currentTags.size() != tags.size()) {
                throw drift("resolved tag set changed during capture");
            }
            compilation.budget.chargeWorkBeforeOperations(currentTags.size());
            for (int index = 0; index < tags.size(); index++) {
                TagObservation observation = tags.get(index);
                compilation.budget.chargeWorkBeforeOperations(observation.exactHolders().size());
                observation.validateExact(currentTags.get(index));
            }
            // Re-running the alias capture charges identifiers and work again. The documents,
            // journal revision and mutation ordinal must all be unchanged.
            AliasCapture currentAliases = compilation.captureAliases(exact, keys);
            if (!currentAliases.documents().equals(aliases.documents())
                    || !currentAliases.source().revision().equals(aliases.source().revision())
                    || currentAliases.source().mutationOrdinal()
                            != aliases.source().mutationOrdinal()) {
                throw drift("registry aliases changed during capture");
            }
            Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> allDataMaps =
                    RegistryManager.getDataMaps();
            if (allDataMaps == null) {
                throw drift("registered data-map table became unavailable during capture");
            }
            Map<ResourceLocation, DataMapType<?, ?>> currentDataMaps =
                    dataMapsFor(allDataMaps, exact.key());
            // The recorded type map, the current type map and the observation list must all have
            // the same size.
            if (exactDataMapTypes.size() != dataMaps.size()
                    || currentDataMaps.size() != dataMaps.size()) {
                throw drift("registered data-map type set changed during capture");
            }
            for (DataMapObservation observation : dataMaps) {
                compilation.budget.chargeWorkBeforeOperation();
                ResourceLocation typeId =
                        ResourceLocation.tryParse(observation.document.typeId());
                // Each observed type must be the same object in both the recorded and the current
                // type maps, looked up by its parsed type id.
                if (typeId == null
                        || exactDataMapTypes.get(typeId) != observation.type
                        || currentDataMaps.get(typeId) != observation.type) {
                    throw drift("registered data-map type identity changed during capture");
                }
                observation.validateExact(compilation);
            }
        }
    }

    /**
     * Live state remembered for one data map: the registry, the type, the exact value map, the
     * sorted owner keys and the value objects.
     */
    private static final class DataMapObservation {
        private final Registry<?> registry;
        private final DataMapType<?, ?> type;
        private final Map<?, ?> exactMap;
        private final List<? extends ResourceKey<?>> keys;
        private final List<Object> valueIdentities;
        private final DataMapDocument document;

        private DataMapObservation(
                Registry<?> registry,
                DataMapType<?, ?> type,
                Map<?, ?> exactMap,
                List<? extends ResourceKey<?>> keys,
                List<Object> valueIdentities,
                DataMapDocument document) {
            this.registry = registry;
            this.type = type;
            this.exactMap = exactMap;
            this.keys = keys;
            this.valueIdentities = valueIdentities;
            this.document = document;
        }

        @SuppressWarnings("unchecked")
        private void validateExact(LiveCompilation compilation)
                throws StructuralFailure, UnknownFailure {
            if (!((Object) type.registryKey()).equals(registry.key())
                    || !type.id().toString().equals(document.typeId())
                    || type.mandatorySync() != document.mandatorySync()
                    || (type.networkCodec() != null) != document.networkCodecPresent()) {
                throw drift("registered data-map descriptor changed during capture");
            }
            Map<?, ?> currentMap = ((Registry<Object>) registry)
                    .getDataMap((DataMapType<Object, Object>) type);
            // A non-empty current map must be the very map captured. An empty map passes on size
            // alone, even if it is a different instance.
            if (currentMap == null || currentMap.size() != keys.size()
                    || (!currentMap.isEmpty() && currentMap != exactMap)) {
                throw drift("effective data-map identity changed during capture");
            }
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int index = 0; index < keys.size(); index++) {
                Object value = currentMap.get(keys.get(index));
                // Values are compared by reference and then re-encoded to confirm the recorded
                // root.
                if (value != valueIdentities.get(index)) {
                    throw drift("effective data-map value changed during capture");
                }
                if (!compilation.encodeRootUnchecked(type.codec(), value)
                        .equals(document.values().get(index).valueRoot())) {
                    throw drift("effective data-map codec value changed during capture");
                }
            }
            if (document.declaredValueCount() != keys.size()) {
                throw drift("effective data-map receipt truncated during capture");
            }
        }
    }

    /**
     * One captured registry. Declared counts are stored apart from the lists so validation can
     * detect truncation.
     */
    record RegistryDocument(
            RegistryKind kind,
            String registryId,
            Optional<String> defaultKey,
            boolean sync,
            int maximumNumericalId,
            int declaredValueCount,
            List<ValueDocument> values,
            int declaredTagCount,
            List<TagDocument> tags,
            int declaredAliasCount,
            List<AliasDocument> aliases,
            int declaredDataMapCount,
            List<DataMapDocument> dataMaps) {
        /**
         * Form without a default key, which stores an empty Optional.
         */
        RegistryDocument(
                RegistryKind kind,
                String registryId,
                boolean sync,
                int maximumNumericalId,
                int declaredValueCount,
                List<ValueDocument> values,
                int declaredTagCount,
                List<TagDocument> tags,
                int declaredAliasCount,
                List<AliasDocument> aliases,
                int declaredDataMapCount,
                List<DataMapDocument> dataMaps) {
            this(kind, registryId, Optional.empty(), sync, maximumNumericalId,
                    declaredValueCount, values, declaredTagCount, tags,
                    declaredAliasCount, aliases, declaredDataMapCount, dataMaps);
        }

        RegistryDocument {
            // Null lists stay null for validation to reject. Non-null lists become immutable
            // copies.
            values = values == null ? null : List.copyOf(values);
            tags = tags == null ? null : List.copyOf(tags);
            aliases = aliases == null ? null : List.copyOf(aliases);
            dataMaps = dataMaps == null ? null : List.copyOf(dataMaps);
        }
    }

    /**
     * Resolved tag with its declared member count and members in capture order.
     */
    record TagDocument(
            String tagId,
            int declaredMemberCount,
            List<String> orderedMemberIds) {
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    /**
     * Holds evidence produced by Canonicalizer.canonicalize. The constructor does not null-check
     * it.
     */
    static final class CanonicalReady implements CanonicalResult {
        private final CanonicalEvidence evidence;

        private CanonicalReady(CanonicalEvidence evidence) {
            this.evidence = evidence;
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.READY;
        }

        @Override
        public Reason reason() {
            return Reason.NONE;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.of(evidence);
        }

        @Override
        public String detail() {
            return "";
        }
    }

    static final class CanonicalInvalid implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.INVALID;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Canonical result: the semantic root, the ops metrics and counts of registries, values, tags,
     * members, aliases, data-map types and values, and referenced registries.
     */
    record CanonicalEvidence(
            String semanticRoot,
            V9BoundedCanonicalOps.HashMetrics metrics,
            int registryCount,
            int valueCount,
            int tagCount,
            int tagMemberCount,
            int aliasCount,
            int dataMapTypeCount,
            int dataMapValueCount,
            int referencedRegistryCount) {
        CanonicalEvidence {
            semanticRoot = requireSha256(semanticRoot);
            Objects.requireNonNull(metrics, "canonical metrics");
        }
    }

    /**
     * Canonicalizes a supplied document within the document canonical limits.
     */
    static CanonicalResult canonicalizeForContract(SnapshotDocument document) {
        return new Canonicalizer(new V9BoundedCanonicalOps(
                DOCUMENT_CANONICAL_LIMITS)).canonicalize(document);
    }

    /**
     * Returns a semantic view over a document that canonicalizes as ready;
     * invalid and unknown documents are rejected.
     */
    static SemanticView semanticViewForContract(SnapshotDocument document) {
        if (canonicalizeForContract(document).status() != CanonicalStatus.READY) {
            throw new IllegalArgumentException(
                    "semantic view requires a valid canonical registry document");
        }
        return new SemanticView(document);
    }


    /**
     * Builds the canonical node tree for one document. canonicalize calls finish on the wrapped
     * ops, so each instance is meant for a single document.
     */
    private static final class Canonicalizer {
        private final V9BoundedCanonicalOps ops;

        private Canonicalizer(final V9BoundedCanonicalOps ops) { this.ops = ops; }

        /**
         * Validates first and only then builds nodes, so malformed input never reaches the ops.
         * Exceptions are mapped to unknown or invalid results.
         */
        private CanonicalResult canonicalize(final SnapshotDocument document) {
            try {
                final Counters counters = validate(document);
                final List<RegistryDocument> registries = new ArrayList<>(document.registries());
                // Sorting by id, then kind, keeps the root independent of the order registries
                // were captured in.
                registries.sort(Comparator
                        .comparing(RegistryDocument::registryId)
                        .thenComparing(registry -> registry.kind().name()));
                final List<V9BoundedCanonicalOps.Node> registryNodes = new ArrayList<>(registries.size());
                for (final RegistryDocument registry : registries) registryNodes.add(registryNode(registry));
                // The root also includes the authority revision, the manifest root and the alias
                // journal revision, so a change in any of them changes the semantic root.
                final V9BoundedCanonicalOps.Node root = map(
                        field("domain", text("DTC-V9-EFFECTIVE-WORLDGEN-REGISTRY-SNAPSHOT")),
                        field("formatVersion", ops.createInt(7)),
                        field("authorityRevision", text(AUTHORITY_REVISION_HASH)),
                        field("staticEncoderManifestRoot", text(STATIC_ENCODER_MANIFEST_ROOT)),
                        field("aliasJournalRevision", text(V9RegistryAliasJournalHooks.journalRevision())),
                        field("registries", list(registryNodes)),
                        field("referencedHolderRegistries", list(document.referencedRegistryIds()
                                .stream().sorted().map(this::text).toList()))
                );
                final var metrics = ops.finish(root);
                // Only the canonicalization's own metrics are checked here. Capture-time totals
                // are checked by the callers.
                final BudgetStatus budget = budgetForContract(metrics.modeledOwnedPeakBytes(),
                        metrics.logicalWorkUnits(), 134_217_728L, 134_217_728L);
                if (budget != BudgetStatus.ACCEPTED) {
                    return new CanonicalResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                            "canonical registry document exhausted fixed limits");
                }
                return new CanonicalReady(new CanonicalEvidence(
                        metrics.sha256(), metrics, counters.registryCount, counters.valueCount,
                        counters.tagCount, counters.tagMemberCount, counters.aliasCount,
                        counters.dataMapTypeCount, counters.dataMapValueCount,
                        document.referencedRegistryIds().size()));
            } catch (final CanonicalProblem problem) {
                return problem.unknown
                        ? new CanonicalResourceUnknown(problem.reason, problem.getMessage())
                        : new CanonicalInvalid(problem.reason, problem.getMessage());
            } catch (final V9BoundedCanonicalOps.LimitExceededException ex) {
                return new CanonicalResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "bounded canonical operations exhausted " + ex.dimension());
            } catch (final V9BoundedCanonicalOps.InvalidEncodingException ex) {
                return new CanonicalInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical registry document is malformed");
            } catch (final ArithmeticException ex) {
                return new CanonicalResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                        "canonical registry counters overflowed exact representation");
            } catch (final RuntimeException ex) {
                return new CanonicalInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical registry source failed structural validation");
            }
        }

        /**
         * Checks the document's internal consistency and counts its parts. It covers truncation,
         * duplicate and malformed ids, SHA-256 roots, required modifier roots, default keys, tag
         * members, the alias graph, data-map owners and the holder registry closure.
         */
        private Counters validate(final SnapshotDocument document) throws CanonicalProblem {
            if (document == null || document.registries() == null || document.referencedRegistryIds() == null
                    || document.declaredRegistryCount() != document.registries().size()
                    || document.declaredReferencedRegistryCount() != document.referencedRegistryIds().size()) {
                throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                        "registry document count is truncated or malformed");
            }
            final Counters counters = new Counters();
            final Set<String> registryIds = new HashSet<>();
            for (final RegistryDocument registry : document.registries()) {
                // Counting happens before the null and duplicate checks, so malformed entries
                // still use up the count cap.
                counters.registry();
                if (registry == null || registry.kind() == null || !validText(registry.registryId())
                        || !registryIds.add(registry.registryId())) {
                    throw CanonicalProblem.invalid(Reason.DUPLICATE_REGISTRY,
                            "registry document is null, malformed or duplicated");
                }
                if (registry.maximumNumericalId() < 0 || registry.defaultKey() == null
                        || registry.values() == null || registry.tags() == null
                        || registry.aliases() == null || registry.dataMaps() == null
                        || registry.declaredValueCount() != registry.values().size()
                        || registry.declaredTagCount() != registry.tags().size()
                        || registry.declaredAliasCount() != registry.aliases().size()
                        || registry.declaredDataMapCount() != registry.dataMaps().size()) {
                    throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                            "registry child counts are truncated or malformed");
                }
                final Set<String> valueStableIds = new HashSet<>();
                final Set<Integer> valueNumericalIds = new HashSet<>();
                for (final ValueDocument value : registry.values()) {
                    counters.value();
                    if (value == null || !validText(value.stableId())
                            || !valueStableIds.add(value.stableId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_VALUE,
                                "registry value is null, malformed or duplicated");
                    }
                    if (value.numericalId() < 0 || !valueNumericalIds.add(value.numericalId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_NUMERICAL_ID,
                                "registry numerical ID is absent or duplicated");
                    }
                    // A missing codec root is treated as unknown authority, while a present but
                    // non-SHA-256 root is invalid.
                    if (value.codecRoot() == null) {
                        throw CanonicalProblem.unknown(Reason.CODEC_FAILURE,
                                "registry value has no complete codec root");
                    }
                    requireCanonicalRoot(value.codecRoot());
                    if (value.effectiveModifierRoot() == null) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "registry value lacks modifier-root presence state");
                    }
                    // Biome and structure registries must carry a modifier root for every value.
                    if (requiresEffectiveModifierRoot(registry.registryId())
                            && value.effectiveModifierRoot().isEmpty()) {
                        throw CanonicalProblem.unknown(Reason.EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE,
                                "effective biome/structure modifier root is unavailable");
                    }
                    value.effectiveModifierRoot().ifPresent(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
                }
                if (registry.defaultKey().isPresent()) {
                    final String defaultKey = registry.defaultKey().orElseThrow();
                    if (!validText(defaultKey) || !valueStableIds.contains(defaultKey)) {
                        throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                                "defaulted registry key is malformed or absent");
                    }
                }
                final Set<String> tagIds = new HashSet<>();
                for (final TagDocument tag : registry.tags()) {
                    counters.tag();
                    if (tag == null || !validText(tag.tagId()) || !tagIds.add(tag.tagId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_TAG,
                                "resolved tag is null, malformed or duplicated");
                    }
                    if (tag.orderedMemberIds() == null
                            || tag.declaredMemberCount() != tag.orderedMemberIds().size()) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "resolved tag member list is truncated");
                    }
                    final Set<String> tagMemberIds = new HashSet<>();
                    for (final String memberId : tag.orderedMemberIds()) {
                        counters.tagMember();
                        if (!validText(memberId) || !valueStableIds.contains(memberId)) {
                            throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                                    "resolved tag contains an unknown holder");
                        }
                        if (!tagMemberIds.add(memberId)) {
                            throw CanonicalProblem.invalid(Reason.DUPLICATE_TAG_MEMBER,
                                    "resolved tag contains a duplicate holder");
                        }
                    }
                }
                final Map<String, String> aliasTargets = new HashMap<>();
                final Map<String, String> aliasTerminals = new HashMap<>();
                for (final AliasDocument alias : registry.aliases()) {
                    counters.alias();
                    // Both maps use putIfAbsent, so a second alias from the same id fails even if
                    // it repeats the same target and terminal.
                    if (alias == null || !validText(alias.fromId()) || !validText(alias.toId())
                            || !validText(alias.resolvedTerminalId())
                            || aliasTargets.putIfAbsent(alias.fromId(), alias.toId()) != null
                            || aliasTerminals.putIfAbsent(alias.fromId(), alias.resolvedTerminalId()) != null) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_ALIAS,
                                "registry alias is null, malformed or duplicated");
                    }
                }
                try {
                    final Map<String, String> resolvedAliases = resolveAliasGraph(aliasTargets, valueStableIds);
                    for (final Map.Entry<String, String> entry : resolvedAliases.entrySet()) {
                        // Each resolved terminal must match the document's claim. For example, a→b
                        // and b→minecraft:stone, with a claiming b, fails because a resolves to
                        // minecraft:stone.
                        if (!entry.getValue().equals(aliasTerminals.get(entry.getKey()))) {
                            throw CanonicalProblem.invalid(Reason.DANGLING_ALIAS,
                                    "registry alias terminal claim is inconsistent");
                        }
                    }
                } catch (final AliasGraphFailure failure) {
                    throw CanonicalProblem.invalid(failure.reason, failure.getMessage());
                }
                final Set<String> dataMapTypeIds = new HashSet<>();
                for (final DataMapDocument dataMap : registry.dataMaps()) {
                    counters.dataMap();
                    if (dataMap == null || !validText(dataMap.typeId()) || !dataMapTypeIds.add(dataMap.typeId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_DATA_MAP,
                                "data-map type is null, malformed or duplicated");
                    }
                    if (dataMap.values() == null || dataMap.declaredValueCount() != dataMap.values().size()) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "data-map value list is truncated");
                    }
                    final Set<String> dataMapOwnerIds = new HashSet<>();
                    for (final DataMapValueDocument dataMapValue : dataMap.values()) {
                        counters.dataMapValue();
                        if (dataMapValue == null || !validText(dataMapValue.ownerStableId())
                                || !valueStableIds.contains(dataMapValue.ownerStableId())) {
                            throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                                    "data-map value has an unknown owner");
                        }
                        if (!dataMapOwnerIds.add(dataMapValue.ownerStableId())) {
                            throw CanonicalProblem.invalid(Reason.DUPLICATE_DATA_MAP_VALUE,
                                    "data-map value owner is duplicated");
                        }
                        requireCanonicalRoot(dataMapValue.valueRoot());
                    }
                }
            }
            final Set<String> referencedIds = new HashSet<>();
            for (final String referencedId : document.referencedRegistryIds()) {
                // Every referenced registry id must name a registry in this document and appear
                // only once.
                if (!validText(referencedId) || !registryIds.contains(referencedId)
                        || !referencedIds.add(referencedId)) {
                    throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                            "codec holder registry closure is unknown or duplicated");
                }
            }
            return counters;
        }

        /**
         * Sorts each child list by its key so the node does not depend on list order. Tag members
         * are the exception; their order is kept.
         */
        private V9BoundedCanonicalOps.Node registryNode(final RegistryDocument document) {
            final List<ValueDocument> values = new ArrayList<>(document.values());
            values.sort(Comparator.comparing(ValueDocument::stableId));
            final List<TagDocument> tags = new ArrayList<>(document.tags());
            tags.sort(Comparator.comparing(TagDocument::tagId));
            final List<AliasDocument> aliases = new ArrayList<>(document.aliases());
            aliases.sort(Comparator.comparing(AliasDocument::fromId));
            final List<DataMapDocument> dataMaps = new ArrayList<>(document.dataMaps());
            dataMaps.sort(Comparator.comparing(DataMapDocument::typeId));
            return map(
                    field("kind", text(document.kind().name())),
                    field("registryId", text(document.registryId())),
                    field("hasDefaultKey", ops.createBoolean(document.defaultKey().isPresent())),
                    field("defaultKey", text(document.defaultKey().orElse(""))),
                    field("sync", ops.createBoolean(document.sync())),
                    field("maximumNumericalId", ops.createInt(document.maximumNumericalId())),
                    field("values", list(values.stream().map(this::valueNode).toList())),
                    field("tags", list(tags.stream().map(this::tagNode).toList())),
                    field("aliases", list(aliases.stream().map(this::aliasNode).toList())),
                    field("dataMaps", list(dataMaps.stream().map(this::dataMapNode).toList()))
            );
        }

        private V9BoundedCanonicalOps.Node valueNode(final ValueDocument document) {
            return map(
                    field("stableId", text(document.stableId())),
                    field("numericalId", ops.createInt(document.numericalId())),
                    field("codecRoot", text(document.codecRoot())),
                    field("implementationClass", text(document.implementationClassName())),
                    field("hasEffectiveModifier", ops.createBoolean(document.effectiveModifierRoot().isPresent())),
                    field("effectiveModifierRoot", text(document.effectiveModifierRoot().orElse("")))
            );
        }

        private V9BoundedCanonicalOps.Node tagNode(final TagDocument document) {
            // Members are written in document order without sorting, so the same members in a
            // different order give a different root.
            return map(field("tagId", text(document.tagId())),
                    field("orderedMembers", list(document.orderedMemberIds().stream().map(this::text).toList())));
        }

        private V9BoundedCanonicalOps.Node aliasNode(final AliasDocument document) {
            return map(field("from", text(document.fromId())),
                    field("to", text(document.toId())),
                    field("resolvedTerminal", text(document.resolvedTerminalId())));
        }

        private V9BoundedCanonicalOps.Node dataMapNode(final DataMapDocument document) {
            final List<DataMapValueDocument> values = new ArrayList<>(document.values());
            // Values are sorted by owner so the root does not depend on capture order.
            values.sort(Comparator.comparing(DataMapValueDocument::ownerStableId));
            return map(
                    field("typeId", text(document.typeId())),
                    field("mandatorySync", ops.createBoolean(document.mandatorySync())),
                    field("networkCodecPresent", ops.createBoolean(document.networkCodecPresent())),
                    field("values", list(values.stream().map(this::dataMapValueNode).toList()))
            );
        }

        private V9BoundedCanonicalOps.Node dataMapValueNode(final DataMapValueDocument document) {
            return map(field("owner", text(document.ownerStableId())),
                    field("valueRoot", text(document.valueRoot())));
        }

        @SafeVarargs
        private final V9BoundedCanonicalOps.Node map(
                final Pair<V9BoundedCanonicalOps.Node, V9BoundedCanonicalOps.Node>... pairs) {
            return ops.createMap(Stream.of(pairs));
        }

        private V9BoundedCanonicalOps.Node list(
                final List<V9BoundedCanonicalOps.Node> values) {
            return ops.createList(values.stream());
        }

        private Pair<V9BoundedCanonicalOps.Node, V9BoundedCanonicalOps.Node> field(
                final String name, final V9BoundedCanonicalOps.Node value) {
            return Pair.of(text(name), value);
        }

        private V9BoundedCanonicalOps.Node text(final String value) { return ops.createString(value); }
    }

    /**
     * Document-level count caps used during validation, equal to the capture budget caps.
     * Exceeding one gives an unknown CAPTURE_LIMIT_EXHAUSTED.
     */
    private static final class Counters {
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;

        private void registry() throws CanonicalProblem { registryCount = increment(registryCount, 1_024); }
        private void value() throws CanonicalProblem { valueCount = increment(valueCount, 100_000); }
        private void tag() throws CanonicalProblem { tagCount = increment(tagCount, 100_000); }
        private void tagMember() throws CanonicalProblem { tagMemberCount = increment(tagMemberCount, 250_000); }
        private void alias() throws CanonicalProblem { aliasCount = increment(aliasCount, 100_000); }
        private void dataMap() throws CanonicalProblem {
            dataMapTypeCount = increment(dataMapTypeCount, 32_768);
        }
        private void dataMapValue() throws CanonicalProblem {
            dataMapValueCount = increment(dataMapValueCount, 250_000);
        }

        /**
         * Rejects before exceeding the limit. With a limit of 1,024 registries, the 1,024th call
         * succeeds and the next fails.
         */
        private static int increment(final int current, final int limit)
                throws CanonicalProblem {
            if (current >= limit) {
                throw CanonicalProblem.unknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "canonical registry source exceeds a fixed count cap");
            }
            return Math.addExact(current, 1);
        }
    }

    /**
     * Validation failure whose unknown flag chooses between CanonicalResourceUnknown and
     * CanonicalInvalid.
     */
    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

        private CanonicalProblem(Reason reason, boolean unknown, String detail) {
            super(detail);
            this.reason = V9EffectiveWorldgenRegistrySnapshotCompiler.requireFailureReason(reason);
            this.unknown = unknown;
        }

        private static CanonicalProblem invalid(Reason reason, String detail) {
            return new CanonicalProblem(reason, false, detail);
        }

        private static CanonicalProblem unknown(Reason reason, String detail) {
            return new CanonicalProblem(reason, true, detail);
        }
    }

    /**
     * Capture-time budget. Every registry, value, tag, tag member, alias, data map,
     * data-map value, referenced holder registry, lookup and codec call is charged
     * against fixed caps and a fixed modeled memory peak.
     */
    private static final class CaptureBudget {
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;
        private int codecOperationCount;
        private int referencedRegistryCount;
        /**
         * Total characters of retained identifier text. modeledOwnedPeakBytes counts it at two
         * bytes each.
         */
        private long retainedIdentifierChars;
        private long logicalWorkUnits;

        /**
         * Called before opening/storing a registry. Modeled current retained peak is
         * checked after admission and before its owned allocation.
         */
        private void chargeRegistryBeforeRetention() throws UnknownFailure {
            registryCount = increment(registryCount, 1024, "registries");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        /** Called before a value is retained. */
        private void chargeValueBeforeRetention() throws UnknownFailure {
            valueCount = increment(valueCount, 100000, "registry values");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeTagBeforeRetention() throws UnknownFailure {
            tagCount = increment(tagCount, 100000, "resolved tags");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeTagMemberBeforeRetention() throws UnknownFailure {
            tagMemberCount = increment(
                    tagMemberCount, 250000, "resolved tag members");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeAliasBeforeRetention() throws UnknownFailure {
            aliasCount = increment(aliasCount, 100000, "registry aliases");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeDataMapBeforeRetention() throws UnknownFailure {
            dataMapTypeCount = increment(
                    dataMapTypeCount, 32768, "registered data maps");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeDataMapValueBeforeRetention() throws UnknownFailure {
            dataMapValueCount = increment(
                    dataMapValueCount, 250000,
                    "effective data-map values");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        /**
         * Codec operations have their own count cap but no modeled bytes, because they retain
         * nothing in the model.
         */
        private void chargeCodecBeforeOperation() throws UnknownFailure {
            codecOperationCount = increment(
                    codecOperationCount, 350000, "registry codec operations");
            chargeWorkBeforeOperation();
        }

        private void chargeRegistryLookupBeforeOperation() throws UnknownFailure {
            chargeWorkBeforeOperation();
        }

        private void chargeReferencedRegistryBeforeRetention() throws UnknownFailure {
            referencedRegistryCount = increment(
                    referencedRegistryCount, 1024,
                    "codec holder registries");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        /**
         * Accepts 1..16,384 characters per identifier and checks the peak with the added bytes
         * before recording them. For example, 15 characters add 30 modeled bytes.
         */
        private void chargeIdentifierBeforeRetention(int characters) throws UnknownFailure {
            if (characters < 1 || characters > 16384) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry identifier exceeds the fixed text cap");
            }
            long updated = Math.addExact(retainedIdentifierChars, characters);
            // Identifier text is modeled at two bytes per character.
            long deltaBytes = Math.multiplyExact(updated - retainedIdentifierChars, 2L);
            if (Math.addExact(modeledOwnedPeakBytes(), deltaBytes)
                    > 134217728L) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry identifier retention exceeds the fixed modeled peak");
            }
            chargeWorkBeforeOperation();
            retainedIdentifierChars = updated;
        }

        /**
         * Checks remaining count and projected bytes before a list is sized. For example, 1,000
         * more values project 1,024,000 extra bytes.
         */
        private void requireValueCapacityBeforeAllocation(int additionalValues)
                throws UnknownFailure {
            requireRemaining(additionalValues, valueCount, 100000, "registry values");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalValues, 1024L, "registry values");
        }

        private void requireTagMemberCapacityBeforeAllocation(int additionalMembers)
                throws UnknownFailure {
            requireRemaining(
                    additionalMembers, tagMemberCount, 250000,
                    "resolved tag members");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalMembers, 96L, "resolved tag members");
        }

        private void requireAliasCapacityBeforeAllocation(int additionalAliases)
                throws UnknownFailure {
            requireRemaining(additionalAliases, aliasCount, 100000, "registry aliases");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalAliases, 160L, "registry aliases");
        }

        private void requireDataMapCapacityBeforeAllocation(int additionalDataMaps)
                throws UnknownFailure {
            requireRemaining(
                    additionalDataMaps, dataMapTypeCount, 32768,
                    "registered data maps");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalDataMaps, 320L, "registered data maps");
        }

        private void requireDataMapValueCapacityBeforeAllocation(
                int additionalDataMapValues) throws UnknownFailure {
            requireRemaining(
                    additionalDataMapValues, dataMapValueCount, 250000,
                    "effective data-map values");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalDataMapValues, 224L, "effective data-map values");
        }

        private void chargeWorkBeforeOperation() throws UnknownFailure {
            chargeWorkBeforeOperations(1L);
        }

        private void chargeWorkBeforeOperations(long units) throws UnknownFailure {
            // Written as a subtraction so the check itself cannot overflow. For example, at
            // 134,217,700 units, charging 100 is rejected.
            if (units < 0L || units > 134217728L - logicalWorkUnits) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry enumeration exhausted fixed logical work");
            }
            logicalWorkUnits = Math.addExact(logicalWorkUnits, units);
        }

        /**
         * Charges an n log n comparison estimate (2 * n * ceil(log2 n)) before a sort.
         * Any overflow is rejected before the sort runs.
         */
        private void chargeSortBeforeOperation(int elementCount) throws UnknownFailure {
            if (elementCount < 0) {
                throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,
                        "registry sort count is negative");
            }
            if (elementCount < 2) {
                return;
            }
            // ceil(log2 n) computed from leading zeros. For n = 1,000, 999 has 22 leading zeros,
            // giving depth 10 and a charge of 2 × 1,000 × 10 = 20,000 units.
            int depth = 32 - Integer.numberOfLeadingZeros(elementCount - 1);
            long comparisons = Math.multiplyExact(
                    Math.multiplyExact(2L, elementCount), depth);
            chargeWorkBeforeOperations(comparisons);
        }

        /**
         * Charges one unit per document node plus the sort estimates of every sorted
         * collection before the document is canonicalized.
         */
        private void chargeCanonicalDocumentBeforeOperation(SnapshotDocument document)
                throws UnknownFailure {
            // The registries and referenced ids are each counted as nodes, and each registry adds
            // its values, tags, aliases and data maps plus their sort estimates.
            long units = Math.addExact(
                    document.registries().size(), document.referencedRegistryIds().size());
            chargeSortBeforeOperation(document.registries().size());
            chargeSortBeforeOperation(document.referencedRegistryIds().size());
            for (RegistryDocument registry : document.registries()) {
                units = Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                        units, registry.values().size()), registry.tags().size()),
                        registry.aliases().size()), registry.dataMaps().size());
                chargeSortBeforeOperation(registry.values().size());
                chargeSortBeforeOperation(registry.tags().size());
                chargeSortBeforeOperation(registry.aliases().size());
                chargeSortBeforeOperation(registry.dataMaps().size());
                for (TagDocument tag : registry.tags()) {
                    units = Math.addExact(units, tag.orderedMemberIds().size());
                }
                for (DataMapDocument dataMap : registry.dataMaps()) {
                    units = Math.addExact(units, dataMap.values().size());
                    chargeSortBeforeOperation(dataMap.values().size());
                }
            }
            chargeWorkBeforeOperations(units);
        }

        private int valueCount() {
            return valueCount;
        }

        private long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        /**
         * 128 KiB base plus fixed bytes per retained item and two per identifier character. For
         * example, 1 registry, 100 values and 20 characters give 131,072 + 512 + 102,400 + 40 =
         * 234,024.
         */
        private long modeledOwnedPeakBytes() {
            long total = 128L * 1024L;
            total = Math.addExact(total, Math.multiplyExact(registryCount, 512L));
            total = Math.addExact(total, Math.multiplyExact(valueCount, 1024L));
            total = Math.addExact(total, Math.multiplyExact(tagCount, 256L));
            total = Math.addExact(total, Math.multiplyExact(tagMemberCount, 96L));
            total = Math.addExact(total, Math.multiplyExact(aliasCount, 160L));
            total = Math.addExact(total, Math.multiplyExact(dataMapTypeCount, 320L));
            total = Math.addExact(total, Math.multiplyExact(dataMapValueCount, 224L));
            total = Math.addExact(total, Math.multiplyExact(referencedRegistryCount, 96L));
            return Math.addExact(total, Math.multiplyExact(retainedIdentifierChars, 2L));
        }

        private void requireModeledPeakBeforeAllocation() throws UnknownFailure {
            if (modeledOwnedPeakBytes() > 134217728L) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry source retention exceeds fixed modeled peak");
            }
        }

        /**
         * Adds items × bytesPerItem to the current model without recording it, and rejects if the
         * result exceeds 128 MiB.
         */
        private void requireProjectedModeledPeakBeforeAllocation(int additionalItems,
                                                                 long bytesPerItem,
                                                                 String label)
                throws UnknownFailure {
            if (additionalItems < 0 || bytesPerItem < 0L) {
                throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,
                        label + " have an invalid modeled allocation");
            }
            long projected = Math.addExact(
                    modeledOwnedPeakBytes(),
                    Math.multiplyExact((long) additionalItems, bytesPerItem));
            if (projected > 134217728L) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        label + " exceed the fixed modeled peak");
            }
        }

        private static int increment(int current, int cap, String label)
                throws UnknownFailure {
            if (current >= cap) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        label + " exceed the fixed capture cap");
            }
            return Math.addExact(current, 1);
        }

        private static void requireRemaining(int additional, int current, int cap, String label)
                throws UnknownFailure {
            // Written as cap - current so a large additional count cannot overflow the comparison.
            if (additional < 0 || additional > cap - current) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        label + " exceed the fixed capture cap");
            }
        }
    }

    /**
     * Pure verdict used for every fixed-cap check. For example, both memory and work over their
     * caps reports RESOURCE_UNKNOWN_MEMORY, because memory is tested first.
     */
    static BudgetStatus budgetForContract(
            long memoryBytes,
            long workUnits,
            long memoryCap,
            long workCap) {
        if (memoryBytes < 0L || workUnits < 0L || memoryCap < 0L || workCap < 0L) {
            return BudgetStatus.RESOURCE_UNKNOWN_OVERFLOW;
        }
        if (memoryBytes > memoryCap) {
            return BudgetStatus.RESOURCE_UNKNOWN_MEMORY;
        }
        if (workUnits > workCap) {
            return BudgetStatus.RESOURCE_UNKNOWN_WORK;
        }
        return BudgetStatus.ACCEPTED;
    }

    private static Map<ResourceLocation, DataMapType<?, ?>> dataMapsFor(
            Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> dataMapsByRegistry,
            ResourceKey<? extends Registry<?>> registryKey) {
        // A registry with no registered data maps yields an empty map rather than null.
        return dataMapsByRegistry.getOrDefault(registryKey, Map.of());
    }

    /**
     * Expects a list sorted by key, because only adjacent duplicates are detected.
     */
    private static void requireUniqueDescriptorKeys(
            List<RegistryDataLoader.RegistryData<?>> descriptors) throws StructuralFailure {
        ResourceKey<?> previous = null;
        for (RegistryDataLoader.RegistryData<?> descriptor : descriptors) {
            if (descriptor.key().equals(previous)) {
                throw new StructuralFailure(Reason.DUPLICATE_REGISTRY,
                        "data-pack registry descriptor is duplicated");
            }
            previous = descriptor.key();
        }
    }

    /**
     * Shorthand for an INVALID CAPTURE_DRIFT failure used throughout revalidation.
     */
    private static StructuralFailure drift(String detail) {
        return new StructuralFailure(Reason.CAPTURE_DRIFT, detail);
    }

    private static UnknownFailure unavailable(
            RequiredLiveAuthority requirement, String detail) {
        return UnknownFailure.source(unavailableReasonForContract(requirement), detail);
    }

    /** Exactly these four registry roots require effective modifiers. */
    private static boolean requiresEffectiveModifierRoot(String registryId) {
        return "minecraft:worldgen/biome".equals(registryId)
                || "minecraft:worldgen/structure".equals(registryId)
                || "minecraft:biome".equals(registryId)
                || "minecraft:structure".equals(registryId);
    }

    /**
     * Non-empty, at most 16,384 characters and parseable by ResourceLocation.tryParse, which also
     * accepts an id without a namespace, such as "stone".
     */
    private static boolean validText(String value) {
        return value != null && !value.isEmpty() && value.length() <= 16384
                && ResourceLocation.tryParse(value) != null;
    }

    /**
     * Allows letters and digits as Character.isLetterOrDigit defines them, plus '.', '$' and '_',
     * up to 512 characters. "com.example.Foo$Bar" passes, while hidden-class names containing '/'
     * fail.
     */
    private static boolean validImplementationClassName(String value) {
        if (value == null || value.isBlank() || value.length() > 512) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch != '.' && ch != '$' && ch != '_' && !Character.isLetterOrDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blank gives "NONE", unparseable gives "UNAVAILABLE", and anything else gives the parsed id's
     * string form.
     */
    private static String normalizeDiagnosticIdentifier(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        return parsed == null ? "UNAVAILABLE" : parsed.toString();
    }

    private static String normalizeDiagnosticComponent(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        return validImplementationClassName(value) ? value : "UNAVAILABLE";
    }

    /**
     * Only A–Z, 0–9 and '_' up to 64 characters pass, which fits encoder enum names such as
     * BLOCK_STATES.
     */
    private static String normalizeDiagnosticEncoder(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        if (value.length() > 64) {
            return "UNAVAILABLE";
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch != '_' && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
                return "UNAVAILABLE";
            }
        }
        return value;
    }

    private static String diagnosticClassName(Class<?> type) {
        return type != null && validImplementationClassName(type.getName())
                ? type.getName()
                : "UNAVAILABLE";
    }

    private static String diagnosticTypeName(Object value) {
        return value == null ? "UNAVAILABLE" : diagnosticClassName(value.getClass());
    }

    /**
     * Collapses runs of whitespace or control characters to one space, keeps at most 256
     * characters, then scrubs paths, object identities and hex literals. For example, "bad
     * /tmp/a.json\n0x1F" becomes "bad <path> <hex>".
     */
    private static String sanitizeDiagnosticMessage(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        StringBuilder normalized = new StringBuilder(Math.min(value.length(), 256));
        boolean previousSpace = false;
        for (int i = 0; i < value.length() && normalized.length() < 256; i++) {
            char ch = value.charAt(i);
            boolean separator = Character.isWhitespace(ch) || Character.isISOControl(ch);
            if (separator) {
                if (!previousSpace) {
                    normalized.append(' ');
                    previousSpace = true;
                }
            } else {
                normalized.append(ch);
                previousSpace = false;
            }
        }
        String result = normalized.toString().trim();
        // Windows paths are replaced before Unix ones, and object identities before plain hex, so
        // each fragment gets the more specific placeholder.
        result = WINDOWS_ABSOLUTE_PATH.matcher(result).replaceAll("<path>");
        result = UNIX_ABSOLUTE_PATH.matcher(result).replaceAll("<path>");
        result = OBJECT_IDENTITY.matcher(result).replaceAll("@<identity>");
        result = HEX_IDENTITY.matcher(result).replaceAll("<hex>");
        return result.isBlank() ? "NONE" : result;
    }

    /**
     * Returns a bounded deterministic token for display/log diagnostics. Overflow is
     * replaced by a marker and a SHA-256 prefix.
     */
    private static String diagnosticToken(String value, int maxLength) {
        // For example, with maxLength 32 the marker is '~' plus 16 digest characters (17 in all),
        // so 15 original characters are kept and the token is exactly 32 long. maxLength must be
        // at least 17.
        String token = value == null || value.isBlank() ? "NONE" : value;
        if (token.length() <= maxLength) {
            return token;
        }
        String digest = sha256Text(token);
        String marker = "~" + digest.substring(0, 16);
        return token.substring(0, maxLength - marker.length()) + marker;
    }

    /**
     * Short hash of the exception class and the class and method names of its first
     * eight stack frames; messages, causes and suppressed throwables are ignored.
     */
    private static String diagnosticStackSignature(RuntimeException exception) {
        StringBuilder material = new StringBuilder();
        StackTraceElement[] frames = exception.getStackTrace();
        // With fewer than eight frames, all of them are used.
        int frameCount = Math.min(frames.length, 8);
        material.append(diagnosticClassName(exception.getClass())).append('\0');
        for (int i = 0; i < frameCount; i++) {
            StackTraceElement frame = frames[i];
            material.append(frame.getClassName())
                    .append('#')
                    .append(frame.getMethodName())
                    .append(';');
        }
        return sha256Text(material.toString()).substring(0, 16);
    }

    /**
     * Stable class name of a registry value. Classes whose names are not valid fall
     * back to the first of their sorted valid interface names, then to their
     * superclass, each marked as a loader-generated implementation.
     */
    private static String stableImplementationClassName(Object value) {
        Class<?> type = Objects.requireNonNull(value, "registry implementation value").getClass();
        if (validImplementationClassName(type.getName())) {
            return type.getName();
        }
        ArrayList<String> interfaces = new ArrayList<>();
        for (Class<?> candidate : type.getInterfaces()) {
            if (validImplementationClassName(candidate.getName())) {
                interfaces.add(candidate.getName());
            }
        }
        interfaces.sort(String::compareTo);
        if (!interfaces.isEmpty()) {
            return interfaces.getFirst() + "$LoaderGeneratedImplementation";
        }
        Class<?> superclass = type.getSuperclass();
        if (superclass != null && validImplementationClassName(superclass.getName())) {
            return superclass.getName() + "$LoaderGeneratedImplementation";
        }
        throw new IllegalArgumentException(
                "registry implementation has no stable class contract");
    }

    /**
     * Leaf roots inside a document must be 64 lowercase hex characters. Anything else is invalid.
     */
    private static void requireCanonicalRoot(String root)
            throws CanonicalProblem {
        if (!isSha256(root)) {
            throw CanonicalProblem.invalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "canonical leaf root is not SHA-256");
        }
    }

    /**
     * Failure types must carry a real reason, so NONE is rejected.
     */
    private static Reason requireFailureReason(Reason reason) {
        Reason checked = Objects.requireNonNull(reason, "registry failure reason");
        if (checked == Reason.NONE) {
            throw new IllegalArgumentException("failure result requires a reason");
        }
        return checked;
    }

    /**
     * null becomes an empty detail, and longer details keep their first 512 characters.
     */
    private static String boundedDetail(String detail) {
        if (detail == null) {
            return "";
        }
        return detail.length() <= 512 ? detail : detail.substring(0, 512);
    }

    private static String requireSha256(String value) {
        if (!isSha256(value)) {
            throw new IllegalArgumentException("value must be lowercase SHA-256");
        }
        return value;
    }

    /**
     * Exactly 64 characters of 0–9 or a–f, so uppercase hex is rejected.
     */
    private static boolean isSha256(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex, the form isSha256 accepts.
     */
    private static String sha256Text(String text) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Non-defaulted registries, and defaulted ones reporting no key, yield empty.
     */
    private static Optional<String> currentDefaultKey(Registry<?> runtimeRegistry) {
        if (runtimeRegistry instanceof DefaultedRegistry<?> defaulted) {
            ResourceLocation defaultKey = defaulted.getDefaultKey();
            return defaultKey == null
                ? Optional.empty()
                : Optional.of(defaultKey.toString());
        }
        return Optional.empty();
    }

    /**
     * Maps every alias to the canonical value its chain ends at, reusing chains resolved earlier.
     * An alias id that is itself a value fails with ALIAS_SHADOW, a loop such as a→b→a fails with
     * ALIAS_CYCLE, and a chain reaching an id that is neither value nor alias fails with
     * DANGLING_ALIAS. The result holds only alias ids as keys.
     */
    private static Map<String, String> resolveAliasGraph(
        Map<String, String> aliases,
        Set<String> values
    ) throws AliasGraphFailure {
        Map<String, String> raw = Objects.requireNonNull(aliases, "raw aliases");
        Set<String> canonicalValues = Objects.requireNonNull(values, "registry value IDs");
        Map<String, String> resolved = new HashMap<>();
        for (String alias : raw.keySet()) {
            if (canonicalValues.contains(alias)) {
                throw new AliasGraphFailure(
                    Reason.ALIAS_SHADOW,
                    "registry alias shadows a canonical value key"
                );
            }
        }
        for (String alias : raw.keySet()) {
            if (resolved.containsKey(alias)) {
                continue;
            }
            ArrayList<String> path = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            String current = alias;
            // Follow the chain until a canonical value or an already resolved alias is reached,
            // then map every alias visited on the way to that target.
            while (true) {
                if (canonicalValues.contains(current)) {
                    String target = current;
                    for (String pathAlias : path) {
                        resolved.put(pathAlias, target);
                    }
                    break;
                }
                String alreadyResolved = resolved.get(current);
                if (alreadyResolved != null) {
                    for (String pathAlias : path) {
                        resolved.put(pathAlias, alreadyResolved);
                    }
                    break;
                }
                // A chain that returns to an id already on its own path has no terminal.
                if (!seen.add(current)) {
                    throw new AliasGraphFailure(
                        Reason.ALIAS_CYCLE,
                        "registry alias graph contains a cycle"
                    );
                }
                String target = raw.get(current);
                if (target == null) {
                    throw new AliasGraphFailure(
                        Reason.DANGLING_ALIAS,
                        "registry alias does not resolve to a canonical value"
                    );
                }
                path.add(current);
                current = target;
            }
        }
        return Map.copyOf(resolved);
    }

    private static String computeStaticEncoderManifestRoot() {
        // Sorted because Set.of has no defined iteration order, which would otherwise change the
        // root between runs.
        ArrayList<String> normalizedOrder = new ArrayList<>(REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS);
        normalizedOrder.sort(Comparator.naturalOrder());
        StringBuilder canonical = new StringBuilder("DTC-V9-STATIC-WORLDGEN-ENCODER-MANIFEST-V2");
        for (String contractId : normalizedOrder) {
            // Each required id has an encoder kind, so orElseThrow cannot fail for these ids.
            StaticEncoderKind kind = staticEncoderKindForContract(contractId)
                .orElseThrow();
            canonical.append('\0')
                .append(contractId)
                .append('\0')
                .append(kind.name())
                .append('\0')
                .append(kind.revisionHash());
        }
        return sha256Text(canonical.toString());
    }

    /**
     * Failure from resolveAliasGraph. Callers rethrow its reason as a structural or canonical
     * problem.
     */
    private static final class AliasGraphFailure extends Exception {
        private final Reason reason;

        private AliasGraphFailure(Reason reason, String message) {
            super(message);
            this.reason = Objects.requireNonNull(reason, "alias failure reason");
        }
    }
}

package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    enum Status { READY, RESOURCE_UNKNOWN, INVALID }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    enum CurrentGenerationRecheck { CURRENT, DRIFTED, UNAVAILABLE }

    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");

        private final String revisionHash;

        StaticEncoderKind(String revision) {
            // Each kind stores the SHA-256 of its revision label, so editing a label changes that
            // kind's revision hash.
            revisionHash = sha256Text(revision);
        }

        String revisionHash() { return revisionHash; }
    }

    /**
     * The sealed interface allows exactly these three results. Only Ready carries evidence; the
     * two failure results always return an empty Optional.
     */
    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();
        Reason reason();
        Optional<Evidence> evidence();
        String detail();
    }

    static final class Ready implements Result {
        private final Evidence evidence;
        /**
         * Ready always reports reason NONE and an empty detail, and it cannot be built without
         * evidence.
         */
        private Ready(Evidence evidence) { this.evidence = Objects.requireNonNull(evidence, "registry evidence"); }
        public Status status() { return Status.READY; }
        public Reason reason() { return Reason.NONE; }
        public Optional<Evidence> evidence() { return Optional.of(evidence); }
        public String detail() { return ""; }
    }

    static final class ResourceUnknown implements Result {
        private final Reason reason;
        private final String detail;
        private ResourceUnknown(Reason reason, String detail) {
            // Failure results must carry a reason accepted by requireFailureReason, and their
            // detail text is passed through boundedDetail.
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }
        public Status status() { return Status.RESOURCE_UNKNOWN; }
        public Reason reason() { return reason; }
        public Optional<Evidence> evidence() { return Optional.empty(); }
        public String detail() { return detail; }
    }

    static final class Invalid implements Result {
        private final Reason reason;
        private final String detail;
        private Invalid(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }
        public Status status() { return Status.INVALID; }
        public Reason reason() { return reason; }
        public Optional<Evidence> evidence() { return Optional.empty(); }
        public String detail() { return detail; }
    }

    record SnapshotDocument(
            int declaredRegistryCount,
            List<RegistryDocument> registries,
            int declaredReferencedRegistryCount,
            List<String> referencedRegistryIds
    ) {
        SnapshotDocument {
            // A null list stays null instead of becoming empty. A non-null list is copied into an
            // immutable one, and List.copyOf throws on null elements.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }

        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            // This shorthand declares zero referenced registries and supplies an empty id list to
            // match.
            this(declaredRegistryCount, registries, 0, List.of());
        }
    }

    record ValueDocument(
            String stableId,
            int numericalId,
            String codecRoot,
            Optional<String> effectiveModifierRoot,
            String implementationClassName
    ) {
        ValueDocument {
            // A null Optional stays null. A present root must pass requireSha256, or construction
            // fails.
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            // Every value, including those made by the shorter constructor, must pass this check.
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }

        ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
            // This default class name is checked by the canonical constructor like any other.
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }
    }

    // Sorted property names, their sorted value names and the holder's value for each property.
    private static String stateSchemaDescriptor(String className, StateDefinition<?, ?> definition,
            StateHolder<?, ?> holder) {
        // The properties are copied and sorted by name so the descriptor does not depend on the
        // definition's own property order.
        List<Property<?>> properties = new ArrayList<>(definition.getProperties());
        properties.sort(Comparator.comparing(Property::getName));
        // NUL separators stop a class, property or value name from running into the next field.
        // The property count is included so a different number of properties can never yield the
        // same text.
        StringBuilder builder = new StringBuilder().append("\0class=").append(className).append("\0properties=")
                .append(properties.size());
        for (Property<?> property : properties) {
            List<String> valueNames = new ArrayList<>();
            property.getAllValues().forEach(value -> valueNames.add(Port211.valueName(value)));
            // Value names are sorted so the descriptor does not depend on the order getAllValues
            // returns them in.
            valueNames.sort(String::compareTo);
            builder.append("\0property.").append(property.getName()).append('=').append(String.join(",", valueNames))
                    .append("\0default.").append(property.getName()).append('=')
                    .append(Port211.valueName(property.value(holder)));
        }
        return builder.toString();
    }

    /**
     * Contracts without a static encoder kind get no encoder. Sound events use the library's
     * direct codec; every other kind encodes as a string.
     */
    private static Optional<Codec<?>> explicitStaticValueEncoder(String contract) {
        Optional<StaticEncoderKind> encoderKind = staticEncoderKindForContract(contract);
        if (encoderKind.isEmpty()) {
            return Optional.empty();
        }
        StaticEncoderKind kind = encoderKind.orElseThrow();
        if (kind == StaticEncoderKind.SOUND_EVENT_DIRECT) {
            return Optional.of(SoundEvent.DIRECT_CODEC);
        }
        // Decoding passes the text through; encoding writes the semantic descriptor of the value.
        return Optional.of(Codec.STRING.<Object>xmap(
                text -> text,
                value -> staticValueSemanticDescriptor(contract, kind, value)));
    }

    /**
     * Bundles the snapshot root, the semantic view, the capability and the receipt. The snapshot
     * root must pass requireSha256.
     */
    static final class Evidence {
        private final String registrySnapshotRoot;
        private final SemanticView semanticView;
        private final Capability capability;
        private final Receipt receipt;

        private Evidence(String registrySnapshotRoot, SemanticView semanticView, Capability capability, Receipt receipt) {
            this.registrySnapshotRoot = requireSha256(registrySnapshotRoot);
            this.semanticView = Objects.requireNonNull(semanticView, "immutable registry semantic view");
            this.capability = Objects.requireNonNull(capability, "registry capability");
            this.receipt = Objects.requireNonNull(receipt, "registry receipt");
        }

        String registrySnapshotRoot() { return registrySnapshotRoot; }
        SemanticView semanticView() { return semanticView; }
        Capability capability() { return capability; }
        Receipt receipt() { return receipt; }
    }

    /**
     * Read-only lookups over an immutable registry snapshot document.
     */
    static final class SemanticView {
        private final SnapshotDocument document;

        private SemanticView(SnapshotDocument document) {
            this.document = Objects.requireNonNull(document, "immutable registry document");
        }

        boolean containsRegistry(String registryId) {
            return registry(registryId).isPresent();
        }

        Optional<String> valueRoot(String registryId, String valueId) {
            // A null id returns empty here rather than failing inside equals.
            if (valueId == null) {
                return Optional.empty();
            }
            // Only the first value with a matching stable id is used; later duplicates are
            // ignored.
            return registry(registryId).flatMap(registry -> registry.values().stream()
                    .filter(value -> valueId.equals(value.stableId()))
                    .map(ValueDocument::codecRoot)
                    .findFirst());
        }

        /**
         * Repeated stable ids collapse to one entry, and a null stable id makes toUnmodifiableSet
         * throw NullPointerException. An unknown registry gives an empty set.
         */
        Set<String> valueIds(String registryId) {
            return registry(registryId)
                    .map(registry -> registry.values().stream()
                            .map(ValueDocument::stableId)
                            .collect(Collectors.toUnmodifiableSet()))
                    .orElseGet(Set::of);
        }

        /**
         * Collectors.toUnmodifiableMap throws IllegalStateException on a repeated stable id.
         * valueRoot instead returns the first match, so duplicates behave differently in the two
         * lookups.
         */
        Map<String, String> implementationClasses(String registryId) {
            return registry(registryId)
                    .map(registry -> registry.values().stream()
                            .collect(Collectors.toUnmodifiableMap(
                                    ValueDocument::stableId,
                                    ValueDocument::implementationClassName)))
                    .orElseGet(Map::of);
        }

        private Optional<RegistryDocument> registry(String registryId) {
            if (registryId == null) {
                return Optional.empty();
            }
            return document.registries().stream()
                    .filter(registry -> registryId.equals(registry.registryId()))
                    .findFirst();
        }
    }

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
            // Ordinals start at 1, so 0 is rejected. Work units and modeled peak bytes must lie in
            // [0, 134217728], which is 2^27 (128 MiB for the byte figure). The same bounds are
            // repeated in Receipt and must stay in step with them.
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
            // The capability root is checked only after the range checks, so a bad metric is
            // reported before a malformed root.
            this.capabilityRoot = requireSha256(capabilityRoot);
        }

        private static Capability issue(
                V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,
                V9DtcPackLockCompiler.DtcPackLock packLock,
                Candidate candidate
        ) {
            CanonicalEvidence canonical = candidate.canonicalEvidence();
            // The root hashes NUL-separated fields in a fixed order under a versioned prefix. The
            // separators keep adjacent numbers from merging: ordinals 1 and 23 hash differently
            // from 12 and 3. Reordering, adding or dropping a field, or changing the prefix
            // changes every capability root.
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
            // The constructor re-runs the range and hash checks on values taken straight from the
            // port and candidate. An out-of-range port value therefore throws here instead of
            // producing a failure Result.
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
            // Only format version 7 is accepted. Counts must be non-negative and ordinals at least
            // 1; the metric bounds match Capability's.
            this.formatVersion = formatVersion;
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
            // The receipt root chains the capability root, so any change to the capability's
            // inputs also changes the receipt root, even when all the counts stay the same.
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
            // This 7 must equal the only format version the constructor accepts; any other value
            // makes every issued receipt throw.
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

    private record Candidate(
            SnapshotDocument document,
            CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes
    ) {
        /**
         * Only the document and canonical evidence are null-checked here. The metric ranges are
         * enforced later, when Capability and Receipt are built.
         */
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    static Status captureRejectionStatusForContract(V9RuntimeLoadGenerationCoordinator.RegistryCaptureRejection rejection) {
        return switch (Objects.requireNonNull(rejection, "registry capture rejection")) {
            // The switch has no default, so a new rejection constant fails to compile until it is
            // mapped. Session or generation invalidation maps to RESOURCE_UNKNOWN; port, lease or
            // capture-order rejections map to INVALID.
            case NO_ACTIVE_SESSION, INVALIDATED_SESSION, INVALIDATED_GENERATION -> Status.RESOURCE_UNKNOWN;
            case FOREIGN_PORT, FOREIGN_LEASE, CAPTURE_ALREADY_STARTED, LEASE_ALREADY_FINISHED -> Status.INVALID;
        };
    }

    static Reason registrySetCompletenessReasonForContract(Set<String> mandatory, Set<String> present) {
        // A null set on either side counts as incomplete. An empty mandatory set with a non-null
        // present set yields NONE.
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

    static Reason publicationBoundaryReasonForContract(CurrentGenerationRecheck recheck) {
        return switch (Objects.requireNonNull(recheck, "current-generation recheck")) {
            case CURRENT -> Reason.NONE;
            case DRIFTED -> Reason.CAPTURE_DRIFT;
            // This delegates so that an unavailable recheck reports the same reason as the
            // POST_FINISH_CURRENT_GENERATION authority.
            case UNAVAILABLE -> unavailableReasonForContract(RequiredLiveAuthority.POST_FINISH_CURRENT_GENERATION);
        };
    }

    static Status publicationBoundaryStatusForContract(CurrentGenerationRecheck recheck) {
        // DRIFTED and UNAVAILABLE both give RESOURCE_UNKNOWN, never INVALID; only CURRENT gives
        // READY.
        return Objects.requireNonNull(recheck, "current-generation recheck") == CurrentGenerationRecheck.CURRENT
                ? Status.READY
                : Status.RESOURCE_UNKNOWN;
    }

    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        private final List<RegistryObservation> observations = new ArrayList<>();
        /**
         * Registries are tracked by identity, not equals, so two distinct registry objects are
         * recorded separately even if they compare equal.
         */
        private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();
        /**
         * Registry keys are deduplicated by ResourceKey equality, unlike the identity-keyed map
         * above.
         */
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups = new HashSet<>();
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

    }

}

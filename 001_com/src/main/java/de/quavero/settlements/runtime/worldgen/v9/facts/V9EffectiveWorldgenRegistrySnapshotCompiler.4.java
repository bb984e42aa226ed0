package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

import org.slf4j.Logger;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The last two limits equal the final work and byte caps applied at the end of compile.
     */
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS = new V9BoundedCanonicalOps.Limits(
            262_144L, 8_388_608L, 512L * 1024L, 128, 134_217_728L, 134_217_728L
    );

    enum CapturePhase {
        COMPILATION_START, DATA_PACK_DESCRIPTOR_DISCOVERY, DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC, EFFECTIVE_BIOME_MODIFIER, EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE, ALIAS_JOURNAL_CAPTURE, DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC, STATIC_REGISTRY_DISCOVERY, STATIC_VALUE_ENCODING,
        CANONICALIZATION, EXACT_SOURCE_REVALIDATION, COMPILATION_COMPLETE
    }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    private record Candidate(
            SnapshotDocument document,
            CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes
    ) {
        /**
         * Document and evidence must be present. The two totals already include the fixed
         * overheads added in compile.
         */
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    private record CapturedRegistry(RegistryDocument document, RegistryObservation observation) {
    }

    enum RegistryKind {
        DATA_PACK,
        STATIC
    }

    record SnapshotDocument(
            int declaredRegistryCount,
            List<RegistryDocument> registries,
            int declaredReferencedRegistryCount,
            List<String> referencedRegistryIds
    ) {
        /**
         * Builds a document that declares no referenced registries.
         */
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }

        /**
         * List.copyOf gives unmodifiable copies and rejects null elements. A null list is kept as
         * null here instead of being replaced with an empty list.
         */
        SnapshotDocument {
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

    /**
     * This result never carries evidence. It signals that resources were inconclusive rather than
     * that the input was invalid.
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

    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    /**
     * A checked failure for malformed or drifting sources. Unavailable sources are reported
     * through UnknownFailure instead.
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
     * Holds the state for a single compilation. The budget, observations and codec lookups
     * accumulate across compile, and the constructor already enters the start phase.
     */
    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        private final List<RegistryObservation> observations = new ArrayList<>();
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
         * Order matters here. Dynamic registries are captured before static discovery because
         * codec lookups made during dynamic capture select extra static registries. Revalidation
         * comes last so that it covers everything the document holds.
         */
        private Candidate compile() throws StructuralFailure, UnknownFailure {
            captureContext.enter(CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE, CaptureCoordinates.EMPTY);
            final Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> dataMaps =
                    RegistryManager.getDataMaps();
            if (dataMaps == null) {
                throw unavailable(RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                        "registered data-map table is unavailable");
            }

            final List<RegistryDataLoader.RegistryData<?>> dataPackRegistries = new ArrayList<>();
            final Set<String> discoveredDataPackRegistryIds = new HashSet<>();
            captureContext.enter(CapturePhase.DATA_PACK_DESCRIPTOR_DISCOVERY, CaptureCoordinates.EMPTY);
            try (Stream<RegistryDataLoader.RegistryData<?>> descriptors =
                    DataPackRegistriesHooks.getDataPackRegistriesWithDimensions()) {
                // A null resource is allowed in try-with-resources and close is skipped. A
                // non-null stream is always closed, including when one of the throws below leaves
                // the block.
                if (descriptors == null) {
                    throw UnknownFailure.source(Reason.SOURCE_FAILURE,
                            "data-pack registry descriptor stream is unavailable");
                }
                final Iterator<RegistryDataLoader.RegistryData<?>> iterator = descriptors.iterator();
                while (iterator.hasNext()) {
                    // Work is charged before next(), so an oversized descriptor stream exhausts
                    // the budget before more descriptors are pulled or retained.
                    budget.chargeWorkBeforeOperation();
                    final RegistryDataLoader.RegistryData<?> descriptor = iterator.next();
                    // A descriptor with no key cannot be sorted or matched later, so it is
                    // rejected at discovery.
                    if (descriptor == null || descriptor.key() == null) {
                        throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                                "a data-pack registry descriptor is malformed");
                    }
                    final String registryId = descriptor.key().location().toString();
                    captureContext.enter(CapturePhase.DATA_PACK_DESCRIPTOR_DISCOVERY,
                            new CaptureCoordinates(registryId, "", "", "",
                                    diagnosticTypeName(descriptor.elementCodec()), ""));
                    // The codec contract is checked before the relevance filter. This covers every
                    // descriptor id in the stream, not only the retained ones.
                    Reason reason = descriptorCodecReasonForContract(registryId,
                            descriptor.elementCodec() != null);
                    if (reason != Reason.NONE) {
                        throw UnknownFailure.source(reason,
                                "a relevant worldgen registry lacks a supported explicit codec");
                    }
                    if (!isRelevantDataPackRegistryForContract(registryId)) {
                        continue;
                    }
                    budget.chargeRegistryBeforeRetention();
                    discoveredDataPackRegistryIds.add(registryId);
                    dataPackRegistries.add(descriptor);
                }
            }
            // One work unit is charged per required id to pay for the completeness check that
            // follows.
            for (var ignored : RELEVANT_DATA_PACK_REGISTRY_IDS) {
                budget.chargeWorkBeforeOperation();
            }
            if (registrySetCompletenessReasonForContract(RELEVANT_DATA_PACK_REGISTRY_IDS,
                    discoveredDataPackRegistryIds) != Reason.NONE) {
                throw UnknownFailure.source(Reason.MISSING_REGISTRY,
                        "committed reload generation lacks a required worldgen registry");
            }
            budget.chargeSortBeforeOperation(dataPackRegistries.size());
            // Sorting by registry location fixes the document order whatever order the hook
            // streams descriptors in. Duplicate keys are checked only after this sort.
            dataPackRegistries.sort(Comparator.comparing(descriptor -> descriptor.key().location()));
            requireUniqueDescriptorKeys(dataPackRegistries);

            final List<RegistryDocument> documents = new ArrayList<>();
            final Set<ResourceKey<?>> capturedRegistryKeys = new HashSet<>();
            for (final RegistryDataLoader.RegistryData<?> descriptor : dataPackRegistries) {
                final CapturedRegistry captured = captureDynamicUnchecked(descriptor, dataMapsFor(dataMaps, descriptor.key()));
                documents.add(captured.document());
                observations.add(captured.observation());
                capturedRegistryKeys.add(descriptor.key());
            }

            // These are registries that dynamic codecs looked up but that no data-pack descriptor
            // supplied. They can only be satisfied from the static root registry, so they decide
            // which static registries are retained below.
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
                if (!dynamicCodecReferences.contains(registry.key()) && !relevant) {
                    continue;
                }
                budget.chargeRegistryBeforeRetention();
                // Registries retained only because a codec references them are kept but not
                // counted. The completeness check considers required ids alone.
                if (relevant) {
                    discoveredStaticRegistryIds.add(registryId);
                }
                staticRegistries.add(registry);
            }
            // One work unit is charged per required static id to pay for the completeness check
            // that follows.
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
                final CapturedRegistry captured = captureStaticUnchecked(registry, dataMapsFor(dataMaps, registry.key()));
                documents.add(captured.document());
                observations.add(captured.observation());
                capturedRegistryKeys.add(registry.key());
            }

            // A data map for a relevant or codec-referenced registry must target a captured
            // registry. Data maps for other registries are ignored.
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

            // The count is saved here so that revalidation can detect lookups added after the
            // referenced ids were fixed.
            final int observedCodecReferenceCount = codecRegistryLookups.size();
            final List<String> referencedRegistryIds = new ArrayList<>(observedCodecReferenceCount);
            for (final ResourceKey<? extends Registry<?>> key : codecRegistryLookups) {
                budget.chargeWorkBeforeOperation();
                // Every holder registry a codec looked up must have been captured, either as a
                // data-pack or as a static registry. Otherwise the snapshot would reference values
                // it does not contain.
                if (!capturedRegistryKeys.contains(key)) {
                    throw new StructuralFailure(Reason.UNKNOWN_HOLDER,
                            "registry codec references an uncaptured holder registry: " + key.location());
                }
                referencedRegistryIds.add(retainIdentifier(key.location()));
            }
            budget.chargeSortBeforeOperation(referencedRegistryIds.size());
            // HashSet iteration order is unspecified, so the ids are sorted to keep the document
            // deterministic.
            referencedRegistryIds.sort(String::compareTo);

            final SnapshotDocument document = new SnapshotDocument(documents.size(), documents,
                    referencedRegistryIds.size(), referencedRegistryIds);
            captureContext.enter(CapturePhase.CANONICALIZATION, CaptureCoordinates.EMPTY);
            // The document is charged before any canonical work starts.
            budget.chargeCanonicalDocumentBeforeOperation(document);
            final V9BoundedCanonicalOps canonicalOps = new V9BoundedCanonicalOps(DOCUMENT_CANONICAL_LIMITS);
            final CanonicalResult canonical = new Canonicalizer(canonicalOps).canonicalize(document);
            // Invalid results become structural failures and resource-unknown results become
            // unknown failures. The remaining result is expected to carry evidence, and
            // orElseThrow throws if it does not.
            if (canonical instanceof CanonicalInvalid invalid) {
                throw new StructuralFailure(invalid.reason(), invalid.detail());
            }
            if (canonical instanceof CanonicalResourceUnknown unknown) {
                throw UnknownFailure.source(unknown.reason(), unknown.detail());
            }
            final CanonicalEvidence evidence = canonical.evidence().orElseThrow();
            // Usage is sealed only after canonicalization. The sealed totals must equal the
            // evidence metrics exactly, so the evidence cannot come from a different ops instance
            // or miss work that was done.
            final V9BoundedCanonicalOps.UsageMetrics canonicalMetrics = canonicalOps.sealUsage();
            // Canonicalization must be owned by this compile call and must account for every retained node.
            if (canonicalMetrics.logicalWorkUnits() != evidence.metrics().logicalWorkUnits()
                    || canonicalMetrics.modeledOwnedPeakBytes() != evidence.metrics().modeledOwnedPeakBytes()) {
                throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical document metrics changed before sealing");
            }
            recordCanonicalUsage(evidence.metrics());

            // Revalidation runs only after canonicalization has succeeded. Each observation gets
            // this compilation, and validateExact may record holder lookups; a growth in
            // codecRegistryLookups past the count saved earlier means the reference closure that
            // was serialized is no longer complete.
            captureContext.beginExactRevalidation();
            for (final RegistryObservation observation : observations) {
                observation.validateExact(this);
            }
            if (codecRegistryLookups.size() != observedCodecReferenceCount) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                        "registry codec holder closure changed during validation");
            }
            validateDescriptorSetExact(dataPackRegistries);
            validateStaticRegistrySetExact(staticRegistries);
            final Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> finalDataMaps =
                    RegistryManager.getDataMaps();
            // This compares identity rather than equality: a rebuilt table with equal contents
            // still counts as drift.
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
            // Math.addExact throws ArithmeticException rather than wrapping on overflow. The fixed
            // overheads are 4096 work units and 16384 bytes; for example, 1000 canonical units
            // plus 2000 budget units gives 7096 against the cap.
            final long totalWorkUnits = Math.addExact(Math.addExact(
                    canonicalLogicalWorkUnits, budget.logicalWorkUnits()), 4096L);
            final long totalModeledPeakBytes = Math.addExact(Math.addExact(
                    canonicalModeledOwnedPeakBytes, budget.modeledOwnedPeakBytes()), 16_384L);
            // Both totals are checked against the same fixed caps that are logged below. Any
            // status other than ACCEPTED aborts the compilation.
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
            // The context is completed only after every revalidation and the final budget check
            // have passed.
            captureContext.complete();
            return new Candidate(document, evidence, totalWorkUnits, totalModeledPeakBytes);
        }

        /**
         * Re-enumerates the live descriptor stream and requires the relevant subset to match the
         * captured list exactly. Unmatched leftovers mean a descriptor disappeared during capture.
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
                    // The live descriptor must be the same object, with the same codec object,
                    // that was captured. A duplicate key in the live stream finds no entry,
                    // because the first match was removed, so it also fails here.
                    if (expectedDescriptor == null || descriptor != expectedDescriptor
                            || descriptor.elementCodec() != expectedDescriptor.elementCodec()) {
                        throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor changed during capture");
                    }
                }
            }
            if (!expected.isEmpty()) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT,
                        "data-pack registry descriptor set was truncated during capture");
            }
        }

        /**
         * Re-walks the root registry and requires every retained registry to still be present as
         * the same object.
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
                    // A required registry that was not retained would already have failed the
                    // completeness check. Reaching this branch therefore means membership changed
                    // after discovery. Unretained registries that are not required are ignored.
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
         * The wildcard descriptor is cast to bind T, so that the registry and its element codec
         * share one element type for captureRegistry.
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
            // The lambda builds the exception and orElseThrow throws it. A descriptor with no
            // matching registry in the frozen access is an unknown source failure, not a
            // structural one.
            final Registry<T> registry = registryAccess.registry(descriptor.key())
                    .orElseThrow(() -> UnknownFailure.source(Reason.MISSING_REGISTRY,
                            "committed registry access lacks " + descriptor.key().location()));
            return captureRegistry(RegistryKind.DATA_PACK, registry, descriptor.elementCodec(), dataMaps);
        }
    }
}

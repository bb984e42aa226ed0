package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * Captures live registry state and compiles a canonical semantic document
 * from it.
 *
 * <p>Values are compared as live objects and as canonical codec roots, not as
 * location strings alone.</p>
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Fixed limits for every canonicalizeForContract call. Each call builds fresh ops from them,
     * so no budget carries over between documents.
     */
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    262144L,
                    8388608L,
                    524288L,
                    128,
                    134217728L,
                    134217728L);

    enum RegistryKind {
        DATA_PACK,
        STATIC
    }

    enum CanonicalStatus {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * The root must be a non-null Optional, empty when there is no modifier root. The identity is
     * not checked and is compared by reference.
     */
    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation {
            Objects.requireNonNull(root, "effective modifier root");
        }
    }

    private record AliasCapture(
            V9RegistryAliasJournalHooks.Snapshot source,
            List<AliasDocument> documents) {
        /**
         * List.copyOf rejects a null list or null entries, so a capture always holds an immutable,
         * null-free document list.
         */
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            documents = List.copyOf(documents);
        }
    }

    /**
     * Checked failure carrying a failure reason. requireFailureReason validates the reason at
     * construction.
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
     * Live objects and the document built from them in one capture pass, kept so validateExact can
     * confirm nothing moved before the document is trusted.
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
            // These three lists are copied, so they cannot be changed afterwards and cannot hold
            // null entries. List.copyOf throws on null.
            this.valueIdentities = List.copyOf(valueIdentities);
            this.numericalIds = List.copyOf(numericalIds);
            this.effectiveIdentities = List.copyOf(effectiveIdentities);
            this.tags = tags;
            this.aliases = aliases;
            this.exactDataMapTypes = exactDataMapTypes;
            this.dataMaps = dataMaps;
            this.document = document;
        }

        /**
         * Re-reads the live registry and compares it with the capture: identity by reference,
         * numerical IDs, codec roots, tags, aliases and data maps. Any difference is reported as
         * drift.
         */
        @SuppressWarnings("unchecked")
        private void validateExact(LiveCompilation compilation)
                throws StructuralFailure, UnknownFailure {
            Registry<Object> exact = (Registry<Object>) registry;
            // A defaulted registry with no current default key counts as drift even if the
            // document also has none.
            if (exact.size() != keys.size()
                    || exact.doesSync() != document.sync()
                    || exact.getMaxId() != document.maximumNumericalId()
                    || (exact instanceof DefaultedRegistry<Object>
                            && currentDefaultKey(registry).isEmpty())
                    || !currentDefaultKey(registry).equals(document.defaultKey())) {
                throw drift("registry size or configuration changed during capture");
            }
            // Work is charged to the budget before the loop runs, so an oversized registry fails
            // before any encoding.
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int index = 0; index < keys.size(); index++) {
                ResourceKey<Object> key = (ResourceKey<Object>) keys.get(index);
                Object value = exact.get(key);
                // Values are compared by reference, not equals. A re-registered but equal object
                // is still drift. The Integer is unboxed, so IDs compare numerically.
                if (value != valueIdentities.get(index)
                        || exact.getId(value) != numericalIds.get(index)) {
                    throw drift("registry identity or numerical ID changed during capture");
                }
                ValueDocument expected = document.values().get(index);
                // The value is re-encoded and compared as a canonical root string. An object
                // mutated in place is caught even when its identity is unchanged.
                if (!compilation.encodeRootUnchecked(elementCodec, value, this.document.registryId(),
                        key.location().toString()).equals(expected.codecRoot())) {
                    throw drift("registry codec value changed during capture");
                }
                EffectiveObservation effective =
                        compilation.effectiveRootUnchecked(exact.key(), value);
                // The Optional roots are compared with equals, so an absent root must stay absent.
                if (effective.identity() != effectiveIdentities.get(index)
                        || !effective.root().equals(expected.effectiveModifierRoot())) {
                    throw drift("effective biome/structure modifier changed during capture");
                }
            }
            // The sort is charged before sorting because sorting cannot be interrupted partway.
            compilation.budget.chargeSortBeforeOperation(tags.size());
            Stream<? extends HolderSet.Named<Object>> tagStream =
                    (Stream<? extends HolderSet.Named<Object>>) (Stream<?>) exact.getTags()
                            .map(Pair::getSecond);
            if (tagStream == null) {
                throw drift("resolved tags became unavailable during capture");
            }
            List<? extends HolderSet.Named<Object>> currentTags;
            try (tagStream) {
                // Tags are sorted by location and then compared by position. The captured tag list
                // must use the same location order.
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
                // Each tag is charged for its holder count before its holders are walked.
                compilation.budget.chargeWorkBeforeOperations(observation.exactHolders().size());
                observation.validateExact(currentTags.get(index));
            }
            AliasCapture currentAliases = compilation.captureAliases(exact, keys);
            // Equal alias documents are not enough. The journal revision and mutation ordinal must
            // also match, so a change that was undone in between still counts as drift.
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
            // The type count of the capture, of the data maps observed then, and of the live table
            // must all agree before per-type lookup.
            if (exactDataMapTypes.size() != dataMaps.size()
                    || currentDataMaps.size() != dataMaps.size()) {
                throw drift("registered data-map type set changed during capture");
            }
            for (DataMapObservation observation : dataMaps) {
                compilation.budget.chargeWorkBeforeOperation();
                ResourceLocation typeId =
                        ResourceLocation.tryParse(observation.document.typeId());
                if (typeId == null
                        || exactDataMapTypes.get(typeId) != observation.type
                        || currentDataMaps.get(typeId) != observation.type) {
                    throw drift("registered data-map type identity changed during capture");
                }
                observation.validateExact(compilation);
            }
        }
    }

    private record TagObservation(
            HolderSet.Named<?> exactTag,
            TagKey<?> exactKey,
            List<Object> exactHolders,
            TagDocument document) {
        private void validateExact(HolderSet.Named<?> currentTag)
                throws StructuralFailure {
            // Tag keys and tags are compared by reference, and the size is checked first so the
            // indexed walk below cannot run past exactHolders.
            if (currentTag != exactTag
                    || currentTag.key() != exactKey
                    || currentTag.size() != exactHolders.size()) {
                throw drift("resolved tag identity changed during capture");
            }
            int index = 0;
            for (Holder<?> holder : currentTag) {
                if (holder != exactHolders.get(index++)) {
                    throw drift("resolved tag holder order changed during capture");
                }
            }
        }
    }

    /**
     * Unlike RegistryObservation, these lists are kept as given, not copied.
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
            // The cast to Object lets equals compare the two differently typed registry keys.
            if (!((Object) type.registryKey()).equals(registry.key())
                    || !type.id().toString().equals(document.typeId())
                    || type.mandatorySync() != document.mandatorySync()
                    || (type.networkCodec() != null) != document.networkCodecPresent()) {
                throw drift("registered data-map descriptor changed during capture");
            }
            Map<?, ?> currentMap = ((Registry<Object>) registry)
                    .getDataMap((DataMapType<Object, Object>) type);
            // An empty live map may be a different instance. A non-empty one must be the same map
            // object that was captured.
            if (currentMap == null || currentMap.size() != keys.size()
                    || (!currentMap.isEmpty() && currentMap != exactMap)) {
                throw drift("effective data-map identity changed during capture");
            }
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int index = 0; index < keys.size(); index++) {
                Object value = currentMap.get(keys.get(index));
                if (value != valueIdentities.get(index)) {
                    throw drift("effective data-map value changed during capture");
                }
                if (!compilation.encodeRootUnchecked(type.codec(), value)
                        .equals(document.values().get(index).valueRoot())) {
                    throw drift("effective data-map codec value changed during capture");
                }
            }
            // Checked after the value loop, so a document that declares more values than were
            // captured is rejected even when every listed value matched.
            if (document.declaredValueCount() != keys.size()) {
                throw drift("effective data-map receipt truncated during capture");
            }
        }
    }

    /**
     * A null list stays null here instead of failing. A non-null list is copied, and List.copyOf
     * rejects null entries.
     */
    record SnapshotDocument(
            int declaredRegistryCount,
            List<RegistryDocument> registries,
            int declaredReferencedRegistryCount,
            List<String> referencedRegistryIds) {
        SnapshotDocument(
                int declaredRegistryCount,
                List<RegistryDocument> registries) {
            // Omitting referenced registries means a declared count of zero and an empty ID list.
            this(declaredRegistryCount, registries, 0, List.of());
        }

        SnapshotDocument {
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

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
            // Omitting the default key means the registry document has no default key.
            this(kind, registryId, Optional.empty(), sync, maximumNumericalId,
                    declaredValueCount, values, declaredTagCount, tags,
                    declaredAliasCount, aliases, declaredDataMapCount, dataMaps);
        }

        RegistryDocument {
            values = values == null ? null : List.copyOf(values);
            tags = tags == null ? null : List.copyOf(tags);
            aliases = aliases == null ? null : List.copyOf(aliases);
            dataMaps = dataMaps == null ? null : List.copyOf(dataMaps);
        }
    }

    record ValueDocument(
            String stableId,
            int numericalId,
            String codecRoot,
            Optional<String> effectiveModifierRoot,
            String implementationClassName) {
        ValueDocument(
                String stableId,
                int numericalId,
                String codecRoot,
                Optional<String> effectiveModifierRoot) {
            // Omitting the implementation class name uses "contract.Value", which must still pass
            // validImplementationClassName.
            this(stableId, numericalId, codecRoot, effectiveModifierRoot,
                    "contract.Value");
        }

        ValueDocument {
            // A present modifier root must pass requireSha256. An empty Optional passes unchanged,
            // and null stays null.
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            // The class name is validated in every construction path, including the four-argument
            // constructor.
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }
    }

    record TagDocument(
            String tagId,
            int declaredMemberCount,
            List<String> orderedMemberIds) {
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    record AliasDocument(
            String fromId,
            String toId,
            String resolvedTerminalId) {
        AliasDocument(String fromId, String toId) {
            // The two-argument form treats the alias as a single hop, so the resolved terminal is
            // the target itself.
            this(fromId, toId, toId);
        }
    }

    record DataMapDocument(
            String typeId,
            boolean mandatorySync,
            boolean networkCodecPresent,
            int declaredValueCount,
            List<DataMapValueDocument> values) {
        DataMapDocument {
            values = values == null ? null : List.copyOf(values);
        }
    }

    record DataMapValueDocument(
            String ownerStableId,
            String valueRoot) {
    }

    /**
     * The three results match the three CanonicalStatus values. Only READY carries evidence.
     */
    sealed interface CanonicalResult
            permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    static final class CanonicalReady implements CanonicalResult {
        private final CanonicalEvidence evidence;

        /**
         * Evidence is not null-checked here. evidence() wraps it with Optional.of, which throws on
         * null.
         */
        private CanonicalReady(CanonicalEvidence evidence) {
            this.evidence = evidence;
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.READY;
        }

        @Override
        public Reason reason() {
            // Success always reports Reason.NONE and an empty detail.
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

    static final class CanonicalResourceUnknown implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(Reason reason, String detail) {
            // Failure results require a failure reason and store a bounded form of the detail.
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
            // The semantic root must pass requireSha256, and metrics must be present. The counts
            // are not range-checked here.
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
        // The full document is canonicalized just to gate the view. The result is discarded, and
        // anything other than READY is rejected, including RESOURCE_UNKNOWN.
        if (canonicalizeForContract(document).status() != CanonicalStatus.READY) {
            throw new IllegalArgumentException(
                    "semantic view requires a valid canonical registry document");
        }
        return new SemanticView(document);
    }
}

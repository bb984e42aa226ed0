package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Compiles a registry snapshot document into one canonical tree and hashes it. The result is ready
 * with evidence, resource-unknown when a fixed limit or a needed input is unavailable, or invalid
 * when the source is malformed.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Computed once at class initialisation and written into every root node, so a change to it
     * changes every snapshot hash.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT = computeStaticEncoderManifestRoot();

    /**
     * Only READY carries evidence. The other two carry a failure reason and a detail message
     * instead.
     */
    sealed interface CanonicalResult permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();
        Reason reason();
        Optional<CanonicalEvidence> evidence();
        String detail();
    }

    static final class CanonicalReady implements CanonicalResult {
        private final CanonicalEvidence evidence;
        private CanonicalReady(final CanonicalEvidence evidence) { this.evidence = evidence; }
        @Override public CanonicalStatus status() { return CanonicalStatus.READY; }
        @Override public Reason reason() { return Reason.NONE; }
        @Override public Optional<CanonicalEvidence> evidence() { return Optional.of(evidence); }
        @Override public String detail() { return ""; }
    }
    static final class CanonicalResourceUnknown implements CanonicalResult {
        private final Reason reason;
        private final String detail;
        private CanonicalResourceUnknown(final Reason reason, final String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }
        @Override public CanonicalStatus status() { return CanonicalStatus.RESOURCE_UNKNOWN; }
        @Override public Reason reason() { return reason; }
        @Override public Optional<CanonicalEvidence> evidence() { return Optional.empty(); }
        @Override public String detail() { return detail; }
    }

    /**
     * Null lists stay null so validate can report them as truncated rather than failing here.
     * List.copyOf throws NullPointerException on a null element, so such a list fails at
     * construction instead.
     */
    record SnapshotDocument(
            int declaredRegistryCount,
            List<RegistryDocument> registries,
            int declaredReferencedRegistryCount,
            List<String> referencedRegistryIds) {
        /**
         * No referenced registries: the declared count of 0 matches the empty list.
         */
        SnapshotDocument(final int declaredRegistryCount, final List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }
        SnapshotDocument {
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

    record ValueDocument(
            String stableId,
            int numericalId,
            String codecRoot,
            Optional<String> effectiveModifierRoot,
            String implementationClassName) {
        /**
         * Defaults the implementation class name, and the default must pass
         * validImplementationClassName like any other name.
         */
        ValueDocument(final String stableId, final int numericalId,
                      final String codecRoot, final Optional<String> effectiveModifierRoot) {
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }
        /**
         * A null Optional is kept so validate can report missing presence state. A present root
         * must pass requireSha256 already at construction.
         */
        ValueDocument {
            effectiveModifierRoot = effectiveModifierRoot == null
                    ? null : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }
    }

    /**
     * Member order is preserved and never sorted later, so reordering members changes the snapshot
     * hash.
     */
    record TagDocument(String tagId, int declaredMemberCount, List<String> orderedMemberIds) {
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        /**
         * Assumes toId is the terminal. validate checks that claim against the resolved alias
         * graph.
         */
        AliasDocument(final String fromId, final String toId) { this(fromId, toId, toId); }
    }

    record DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent,
                           int declaredValueCount, List<DataMapValueDocument> values) {
        DataMapDocument { values = values == null ? null : List.copyOf(values); }
    }

    record DataMapValueDocument(String ownerStableId, String valueRoot) {}

    /**
     * Every status other than ACCEPTED is reported as CAPTURE_LIMIT_EXHAUSTED.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    private static final class Canonicalizer {
        private final V9BoundedCanonicalOps ops;

        private Canonicalizer(final V9BoundedCanonicalOps ops) { this.ops = ops; }

        /**
         * Validation runs before any node is built, so the builders may assume unique keys and
         * non-null children.
         */
        private CanonicalResult canonicalize(final SnapshotDocument document) {
            try {
                final Counters counters = validate(document);
                final List<RegistryDocument> registries = new ArrayList<>(document.registries());
                // Registry ids are unique after validate, so the kind name only breaks ties that
                // cannot occur. Sorting makes the hash independent of input order.
                registries.sort(Comparator
                        .comparing(RegistryDocument::registryId)
                        .thenComparing(registry -> registry.kind().name()));
                final List<V9BoundedCanonicalOps.Node> registryNodes = new ArrayList<>(registries.size());
                for (final RegistryDocument registry : registries) registryNodes.add(registryNode(registry));
                // Changing any constant field here, including the format version, changes every
                // snapshot hash.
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
                // Both the modeled peak memory and the logical work are capped at 134_217_728
                // (2^27, i.e. 128 × 1024 × 1024).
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
                // unknown marks problems that are resource limits or unavailable inputs rather
                // than malformed source.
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
         * Declared counts are compared with actual list sizes to detect truncation. A single
         * Counters instance spans the whole document, so the count caps are totals across all
         * registries, not per registry.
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
                // Counted before the element is checked, so even a rejected element counts toward
                // the cap.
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
                // Stable ids and numerical ids only need to be unique within one registry. These
                // sets are fresh for each registry.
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
                    // A missing codec root is treated as unavailable input (resource-unknown), not
                    // as malformed source.
                    if (value.codecRoot() == null) {
                        throw CanonicalProblem.unknown(Reason.CODEC_FAILURE,
                                "registry value has no complete codec root");
                    }
                    requireCanonicalRoot(value.codecRoot());
                    // A null Optional means the presence state itself is missing. An empty
                    // Optional means there is no modifier root.
                    if (value.effectiveModifierRoot() == null) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "registry value lacks modifier-root presence state");
                    }
                    // For registries where requiresEffectiveModifierRoot holds, an empty root is
                    // resource-unknown rather than invalid.
                    if (requiresEffectiveModifierRoot(registry.registryId())
                            && value.effectiveModifierRoot().isEmpty()) {
                        throw CanonicalProblem.unknown(Reason.EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE,
                                "effective biome/structure modifier root is unavailable");
                    }
                    value.effectiveModifierRoot().ifPresent(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
                }
                // A default key, when present, must name a value of this same registry.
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
                    // Members must be values of this registry and appear at most once per tag.
                    // Their order is left as given.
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
                // Both maps are keyed by fromId, so each alias source may appear once. The second
                // putIfAbsent only runs when the first succeeded, which keeps the two maps in
                // step.
                final Map<String, String> aliasTargets = new HashMap<>();
                final Map<String, String> aliasTerminals = new HashMap<>();
                for (final AliasDocument alias : registry.aliases()) {
                    counters.alias();
                    if (alias == null || !validText(alias.fromId()) || !validText(alias.toId())
                            || !validText(alias.resolvedTerminalId())
                            || aliasTargets.putIfAbsent(alias.fromId(), alias.toId()) != null
                            || aliasTerminals.putIfAbsent(alias.fromId(), alias.resolvedTerminalId()) != null) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_ALIAS,
                                "registry alias is null, malformed or duplicated");
                    }
                }
                try {
                    // Every alias the resolver returns must end at exactly the terminal the
                    // document claims.
                    final Map<String, String> resolvedAliases = resolveAliasGraph(aliasTargets, valueStableIds);
                    for (final Map.Entry<String, String> entry : resolvedAliases.entrySet()) {
                        if (!entry.getValue().equals(aliasTerminals.get(entry.getKey()))) {
                            throw CanonicalProblem.invalid(Reason.DANGLING_ALIAS,
                                    "registry alias terminal claim is inconsistent");
                        }
                    }
                } catch (final AliasGraphFailure failure) {
                    // Graph failures keep their own reason but are always classified as invalid.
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
                    // Each value owner may appear at most once per data-map type.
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
            // Referenced ids must name registries in this document, each at most once. The
            // evidence reports this list's size.
            for (final String referencedId : document.referencedRegistryIds()) {
                if (!validText(referencedId) || !registryIds.contains(referencedId)
                        || !referencedIds.add(referencedId)) {
                    throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                            "codec holder registry closure is unknown or duplicated");
                }
            }
            return counters;
        }

        /**
         * Children are sorted by their key, which validate made unique, so the node does not
         * depend on input order.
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

        /**
         * Members are emitted in document order because that order is part of what is hashed.
         */
        private V9BoundedCanonicalOps.Node tagNode(final TagDocument document) {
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
            // Owners are unique per type after validate, so this ordering is total.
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
     * Running totals across the whole document. Each cap is checked before incrementing, so a
     * count never exceeds its limit.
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

        private static int increment(final int current, final int limit)
                throws CanonicalProblem {
            // For example, with 1_024 registries already counted, the 1_025th call throws
            // resource-unknown instead of incrementing.
            if (current >= limit) {
                throw CanonicalProblem.unknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "canonical registry source exceeds a fixed count cap");
            }
            // All limits are far below Integer.MAX_VALUE, so addExact guards a case the caps
            // already exclude.
            return Math.addExact(current, 1);
        }
    }
}

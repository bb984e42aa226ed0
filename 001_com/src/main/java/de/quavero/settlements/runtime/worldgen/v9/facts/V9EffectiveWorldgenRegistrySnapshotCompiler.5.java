package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import de.calsator.world.port211.SrvPort;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.BaseMappedRegistry;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * Compiles live registries into registry documents, rejecting any source that is duplicated,
 * truncated, malformed or changes while it is being read.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {

  /**
   * Phases reported to the capture context as work advances, so a failure can be placed in the
   * step that raised it.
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
   * Live sources whose absence is raised through unavailable(...) rather than as a structural
   * defect in the data.
   */
  enum RequiredLiveAuthority {
    STATIC_VALUE_ENCODER,
    INDEPENDENT_ALIAS_ISSUER,
    RESOLVED_TAGS,
    REGISTERED_DATA_MAPS,
    EFFECTIVE_MODIFIERS,
    POST_FINISH_CURRENT_GENERATION
  }

  private record CapturedRegistry(RegistryDocument document, RegistryObservation observation) {
  }

  private record EffectiveObservation(Optional<String> root, Object identity) {
    private EffectiveObservation {
      // The root Optional must not be null; the identity may be null.
      root = Objects.requireNonNull(root, "effective modifier root");
    }
  }

  private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
    private AliasCapture {
      Objects.requireNonNull(source, "alias journal source");
      // Copying makes the list unmodifiable and throws NullPointerException if the list or any
      // element is null.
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
      int index = 0;
      for (Holder<?> holder : named) {
        if (holder != exactHolders.get(index++)) {
          throw drift("resolved tag holder order changed during capture");
        }
      }
    }
  }

  enum RegistryKind {
    DATA_PACK,
    STATIC
  }

  record ValueDocument(
    String stableId,
    int numericalId,
    String codecRoot,
    Optional<String> effectiveModifierRoot,
    String implementationClassName
  ) {
    ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
      this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
    }

    ValueDocument {
      // A null Optional stays null; a present root must pass requireSha256.
      effectiveModifierRoot = effectiveModifierRoot == null
        ? null
        : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
      if (!validImplementationClassName(implementationClassName)) {
        throw new IllegalArgumentException("registry value implementation class is malformed");
      }
    }
  }

  record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
    AliasDocument(String fromId, String toId) {
      // A single-hop alias: its terminal is its own target.
      this(fromId, toId, toId);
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
   * One budget and one identity set are shared by every registry captured through this instance,
   * so caps and duplicate checks span all of them.
   */
  private static final class LiveCompilation {
    private final CaptureContext captureContext;
    private final CaptureBudget budget = new CaptureBudget();
    private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();

    private CapturedRegistry captureStaticUnchecked(
      Registry<?> registry,
      Map<ResourceLocation, DataMapType<?, ?>> dataMapTypes
    ) throws StructuralFailure, UnknownFailure {
      String registryId = registry.key().location().toString();
      // Only used for diagnostics; "UNAVAILABLE" marks a registry with no encoder contract.
      String encoderKind = staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE");
      captureContext.enter(
        CapturePhase.STATIC_REGISTRY_DISCOVERY,
        new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), encoderKind)
      );
      // A static registry with no explicit encoder fails here instead of being captured without
      // its values.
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
      return captureRegistry(RegistryKind.STATIC, (Registry<T>) registry, (Codec<T>) codec, dataMapTypes);
    }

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
      // Keyed by reference identity, so two distinct registry objects with equal keys are both
      // accepted. The mark is set before any reading, so a failed capture still counts as seen.
      if (capturedRegistries.put(registry, Boolean.TRUE) != null) {
        throw new StructuralFailure(Reason.DUPLICATE_REGISTRY, "the same registry identity appears more than once");
      }
      List<ResourceKey<T>> sortedKeys = boundedSortedKeys(registry);
      // Checked before the four key-sized lists below are allocated, so an oversized registry
      // never reserves their memory.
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
        // Charged before the value is read so the cap trips before anything more is kept.
        budget.chargeValueBeforeRetention();
        T value = registry.get(key);
        if (value == null) {
          throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry key lost its value during capture");
        }
        int numericalId = registry.getId(value);
        // A negative ID means the value has no numerical ID; a repeated ID within this registry is
        // rejected.
        if (numericalId < 0 || !numericalIdSet.add(numericalId)) {
          throw new StructuralFailure(Reason.DUPLICATE_NUMERICAL_ID, "registry numerical IDs are absent or duplicated");
        }
        if (codec == null) {
          throw UnknownFailure.source(Reason.CODEC_FAILURE, "captured registry value has no explicit element codec");
        }
        String root = encodeRoot(codec, value, registryId, key.location().toString());
        EffectiveObservation effective = effectiveRoot(registry.key(), value);
        // Re-entered after encoding so later failures are reported against the value's class
        // rather than the codec's.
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
      // Keeps the live objects behind the document: registry, keys, values, holders and journal
      // snapshot.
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

    private <T> List<ResourceKey<T>> boundedSortedKeys(Registry<T> registry) throws StructuralFailure, UnknownFailure {
      int expectedSize = registry.size();
      // Written as a subtraction so the sum cannot overflow. With 99,000 values already counted, a
      // registry of 1,000 passes and one of 1,001 fails. A negative size is rejected.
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
      // A count that differs from size() means the registry changed or was cut short while it was
      // being read.
      if (keys.size() != expectedSize) {
        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry size and key set differ");
      }
      budget.chargeSortBeforeOperation(keys.size());
      // Sorting by location makes the output order independent of registry iteration and puts
      // equal locations next to each other for the check below.
      keys.sort(Comparator.comparing(ResourceKey::location));
      for (int index = 1; index < keys.size(); index++) {
        if (keys.get(index - 1).location().equals(keys.get(index).location())) {
          throw new StructuralFailure(Reason.DUPLICATE_VALUE, "registry contains a duplicate key");
        }
      }
      return List.copyOf(keys);
    }

    private <T> List<TagObservation> captureTags(Registry<T> registry) throws StructuralFailure, UnknownFailure {
      String registryId = registry.key().location().toString();
      captureContext.enter(
        CapturePhase.RESOLVED_TAG_CAPTURE,
        new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), "")
      );
      List<HolderSet.Named<T>> tags = new ArrayList<>();
      Stream<HolderSet.Named<T>> tagStream = registry.getTags().map(Pair::getSecond);
      // A null stream is treated as the tag source being unavailable.
      if (tagStream == null) {
        throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "resolved registry tag source is unavailable");
      }
      // The stream is closed on every path. An IllegalStateException while iterating means tags
      // are not yet resolved. The checked StructuralFailure is not caught here.
      try (tagStream) {
        Iterator<HolderSet.Named<T>> iterator = tagStream.iterator();
        while (iterator.hasNext()) {
          budget.chargeTagBeforeRetention();
          HolderSet.Named<T> tag = iterator.next();
          // An unbound tag is treated as a truncated source.
          if (tag == null || !SrvPort.isBound(tag)) {
            throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry tag is null or unresolved");
          }
          tags.add(tag);
        }
      } catch (IllegalStateException illegal) {
        throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "registry tags are not completely resolved at capture");
      }
      budget.chargeSortBeforeOperation(tags.size());
      // Sorted by tag location so a duplicate tag is always adjacent to its twin and caught by the
      // comparison with the previous ID.
      tags.sort(Comparator.comparing(tag -> tag.key().location()));
      List<TagObservation> observations = new ArrayList<>(tags.size());
      String previousTag = null;
      for (HolderSet.Named<T> tag : tags) {
        String tagId = retainIdentifier(tag.key().location());
        captureContext.enter(
          CapturePhase.RESOLVED_TAG_CAPTURE,
          new CaptureCoordinates(registryId, "", tagId, "", diagnosticTypeName(tag), "")
        );
        if (tagId.equals(previousTag)) {
          throw new StructuralFailure(Reason.DUPLICATE_TAG, "registry contains a duplicate resolved tag");
        }
        previousTag = tagId;
        budget.requireTagMemberCapacityBeforeAllocation(tag.size());
        List<Holder<T>> members = new ArrayList<>(tag.size());
        List<String> memberIds = new ArrayList<>(tag.size());
        Set<String> uniqueMembers = new HashSet<>();
        for (Holder<T> holder : tag) {
          budget.chargeTagMemberBeforeRetention();
          ResourceKey<T> unwrapped = holder == null
            ? null
            : holder.unwrapKey().orElse(null);
          // A member must carry a key for this registry and be the exact holder instance the
          // registry returns for that key. Direct holders have no key, and foreign holders fail
          // either isFor or the identity check.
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
        TagDocument document = new TagDocument(tagId, memberIds.size(), memberIds);
        // The tag, its key and a copy of its holders are kept so validateExact can later demand
        // the same instances in the same order.
        observations.add(new TagObservation(tag, tag.key(), List.copyOf(members), document));
      }
      return List.copyOf(observations);
    }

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
      // Both views are required: the mapped registry is the identity the snapshot must name, and
      // the port issues the snapshot.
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
      // The snapshot must belong to this exact registry instance, and its mutation ordinal must
      // not be negative.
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
        // Repeated identical edges collapse into one. For example, a->b twice is accepted, but
        // a->b followed by a->c fails.
        String existing = edgesByFrom.putIfAbsent(from, to);
        if (existing != null && !existing.equals(to)) {
          throw new StructuralFailure(Reason.DUPLICATE_ALIAS, "registry alias journal contains conflicting edges");
        }
      }
      Map<String, String> terminals;
      try {
        // Graph failures keep their own reason. The terminals map is keyed by each edge's source
        // ID.
        terminals = resolveAliasGraph(edgesByFrom, declaredValues);
      } catch (AliasGraphFailure failure) {
        throw new StructuralFailure(failure.reason, failure.getMessage());
      }
      List<AliasDocument> documents = new ArrayList<>(edgesByFrom.size());
      for (Map.Entry<String, String> edge : edgesByFrom.entrySet()) {
        documents.add(new AliasDocument(edge.getKey(), edge.getValue(), terminals.get(edge.getKey())));
      }
      budget.chargeSortBeforeOperation(documents.size());
      // HashMap iteration order is unspecified, so sorting by source ID gives a stable document
      // order.
      documents.sort(Comparator.comparing(AliasDocument::fromId));
      return new AliasCapture(source, documents);
    }

    private Optional<String> capturedDefaultKey(Registry<?> registry)
      throws StructuralFailure, UnknownFailure {
      Optional<String> key = currentDefaultKey(registry);
      // A defaulted registry must report a default key; any other registry may have none, which
      // yields an empty result.
      if (registry instanceof DefaultedRegistry<?> && key.isEmpty()) {
        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "defaulted registry has no default key");
      }
      if (key.isEmpty()) {
        return Optional.empty();
      }
      // tryParse returns null instead of throwing for a malformed location.
      ResourceLocation location = ResourceLocation.tryParse(key.orElseThrow());
      if (location == null) {
        throw new StructuralFailure(
          Reason.MALFORMED_CANONICAL_SOURCE,
          "defaulted registry has a malformed default key"
        );
      }
      return Optional.of(retainIdentifier(location));
    }

  }
}

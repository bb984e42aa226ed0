package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * Captures live registry state as canonical documents and hashes, charging a shared budget before
 * each allocation, retention, sort, codec call and registry lookup.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Default limits for one encoding session; the last two equal the 134217728 caps that
     * recordCanonicalUsage applies to the totals.
     */
    private static final V9BoundedCanonicalOps.Limits VALUE_CANONICAL_LIMITS =
        new V9BoundedCanonicalOps.Limits(16384L, 524288L, 32768L, 128, 134217728L, 134217728L);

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

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    /**
     * Without a chain the target is also the terminal.
     */
    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        AliasDocument(final String fromId, final String toId) {
            this(fromId, toId, toId);
        }
    }

    record DataMapDocument(
        String typeId,
        boolean mandatorySync,
        boolean networkCodecPresent,
        int declaredValueCount,
        List<DataMapValueDocument> values
    ) {
        /**
         * A null list stays null; a non-null one is copied and cannot change afterwards.
         * List.copyOf rejects null elements.
         */
        DataMapDocument {
            values = values == null ? null : List.copyOf(values);
        }
    }

    record DataMapValueDocument(String ownerStableId, String valueRoot) {
    }

    /**
     * Only ACCEPTED lets a session's usage be recorded; the rest name the exhausted or overflowed
     * dimension.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    /**
     * Raised when the source itself is malformed, as opposed to UnknownFailure, where the outcome
     * cannot be decided.
     */
    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(final Reason reason, final String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() {
            return this.reason;
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(final Reason reason, final String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private static UnknownFailure source(final Reason reason, final String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return this.reason;
        }
    }

    /**
     * Unchecked so it can be thrown from getOrThrow; encodeNode turns it into an UnknownFailure.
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

    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        /**
         * Registries referenced by codecs during encoding; each is charged as retained only on
         * first sight.
         */
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups =
            new HashSet<>();
        /**
         * Summed work and largest peak over all finished encoding sessions.
         */
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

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
            // Missing descriptors mean the live authority is absent, reported as unavailable
            // rather than malformed.
            if (descriptors == null) {
                throw unavailable(
                    RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                    "registered data-map descriptors are unavailable"
                );
            }
            final List<Map.Entry<ResourceLocation, DataMapType<?, ?>>> descriptorEntries =
                new ArrayList<>();
            // Capacity is checked before the entries are copied, so an oversized descriptor map
            // fails before any allocation.
            this.budget.requireDataMapCapacityBeforeAllocation(descriptors.size());
            descriptorEntries.addAll(descriptors.entrySet());
            // Sorts are charged before they run, so an over-budget sort never starts.
            this.budget.chargeSortBeforeOperation(descriptorEntries.size());
            descriptorEntries.sort(Map.Entry.comparingByKey());
            final List<DataMapObservation> observations = new ArrayList<>(
                descriptorEntries.size()
            );
            for (final Map.Entry<ResourceLocation, DataMapType<?, ?>> descriptorEntry :
                descriptorEntries) {
                // The context is re-entered per descriptor so any failure names the data map being
                // captured.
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
                // A descriptor must belong to this registry, be filed under its own id and have a
                // codec; any mismatch marks the source as malformed.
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
                this.budget.requireDataMapValueCapacityBeforeAllocation(values.size());
                final List<ResourceKey<T>> owners = new ArrayList<>(values.keySet());
                this.budget.chargeSortBeforeOperation(owners.size());
                // Owners are sorted by location so output order does not depend on map iteration
                // order. Equal locations end up adjacent, so comparing with the previous owner is
                // enough to catch duplicates.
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
                    // The owner must be keyed for this registry and resolve to a present entry.
                    if (owner == null || !owner.isFor(registry.key())
                        || registry.get(owner) == null) {
                        throw new StructuralFailure(
                            Reason.UNKNOWN_HOLDER,
                            "data-map value targets an unknown registry holder"
                        );
                    }
                    final String ownerId = this.retainIdentifier(owner.location());
                    if (ownerId.equals(previousOwner)) {
                        throw new StructuralFailure(
                            Reason.DUPLICATE_DATA_MAP_VALUE,
                            "data-map contains a duplicate owner"
                        );
                    }
                    previousOwner = ownerId;
                    // A listed owner with a null value counts as a truncated source, not an absent
                    // entry.
                    final Object effectiveValue = values.get(owner);
                    if (effectiveValue == null) {
                        throw new StructuralFailure(
                            Reason.TRUNCATED_SOURCE,
                            "data-map contains a null effective value"
                        );
                    }
                    // Each value is hashed in its own session with the default limits.
                    final String valueRoot = this.encodeRootUnchecked(
                        dataMapType.codec(),
                        effectiveValue
                    );
                    valueDocuments.add(new DataMapValueDocument(ownerId, valueRoot));
                    effectiveValues.add(effectiveValue);
                }
                // declaredValueCount is always the number of captured value documents. Of the
                // network codec only its presence is recorded.
                final DataMapDocument document = new DataMapDocument(
                    this.retainIdentifier(dataMapType.id()),
                    dataMapType.mandatorySync(),
                    dataMapType.networkCodec() != null,
                    valueDocuments.size(),
                    valueDocuments
                );
                // Owners and effective values are copied in the same sorted order as the value
                // documents.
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
         * Biomes and structures are hashed from their modified info, not from the registry value
         * itself. A missing modifier source is unknown rather than structural.
         */
        private <T> EffectiveObservation effectiveRoot(
            final ResourceKey<? extends Registry<T>> registryKey,
            final T value
        ) throws UnknownFailure {
            if (registryKey.equals(Registries.BIOME)) {
                // The phase is updated before the instanceof test so a failure names the value's
                // type, then again once the modifier info is resolved.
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
                    // All four biome parts share one session, so they hash as a single map with
                    // fixed keys and one set of limits bounds their combined size.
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
                    // Only the structure settings are hashed, each in a fresh session with the
                    // default limits.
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
            // Registries other than biome and structure have no modifier layer, so they carry an
            // empty root.
            return new EffectiveObservation(
                Optional.empty(),
                noEffectiveModifierIdentityForContract()
            );
        }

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
         * Uses per-registry limits and passes the registry id so lookups can recognise the flat
         * preset registry.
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
         * Charges namespace plus path plus one for the separator, e.g. "minecraft:plains" is 9 + 6
         * + 1 = 16. addExact throws ArithmeticException instead of wrapping.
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

        private <T> V9BoundedCanonicalOps.Node encodeNode(
            final EncodingSession session,
            final Codec<T> codec,
            final T value
        ) throws UnknownFailure {
            // A missing codec or value is reported as unknown rather than structural.
            if (codec == null || value == null) {
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "effective registry value has no concrete codec or value"
                );
            }
            // The codec call is charged before it runs.
            this.budget.chargeCodecBeforeOperation();
            try {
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
            // The session's own finished metrics and its sealed usage must agree exactly; any
            // drift between the two calls makes the hash unreliable, so the root is rejected as
            // unknown instead of being recorded.
            if (
                usage.logicalWorkUnits() != metrics.logicalWorkUnits()
                || usage.modeledOwnedPeakBytes() != metrics.modeledOwnedPeakBytes()
            ) {
                throw UnknownFailure.source(
                    Reason.CODEC_FAILURE,
                    "registry codec metrics changed before sealing"
                );
            }
            this.recordCanonicalUsage(metrics);
            return metrics;
        }

        /**
         * Work accumulates across sessions while peak bytes keep only the largest session, because
         * sessions run one after another. The fields change only after the check passes, so a
         * rejected session leaves the recorded totals untouched.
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
            // Totals add the budget's own counters plus a fixed 4096 work units and 16384 bytes.
            // Example: recorded work 1000, this session 500, budget 200 gives 1000 + 500 + 200 +
            // 4096 = 5796, checked against 134217728.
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
         * Each session owns fresh ops, so its metrics cover one root only.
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

        private static boolean isPortFlatPresetDisplayItemLookup(
            final ResourceKey<? extends Registry<?>> registryKey,
            final String encodingRegistryId
        ) {
            // Item lookups made while encoding flat level generator presets are served
            // without charging the budget or tracking the referenced registry.
            return Registries.ITEM.equals(registryKey)
                && "minecraft:worldgen/flat_level_generator_preset".equals(encodingRegistryId);
        }

        private final class TrackingRegistryInfoLookup implements RegistryOps.RegistryInfoLookup {
            private final String encodingRegistryId;

            private TrackingRegistryInfoLookup(final String encodingRegistryId) {
                // Null is normalised to empty so the preset comparison never sees null; an empty
                // id never matches the exemption.
                this.encodingRegistryId = encodingRegistryId == null ? "" : encodingRegistryId;
            }

            @Override
            public <T> Optional<RegistryOps.RegistryInfo<T>> lookup(
                final ResourceKey<? extends Registry<? extends T>> registryKey
            ) {
                try {
                    // The flat preset item exemption is tested before any charge, so those lookups
                    // neither cost budget nor join codecRegistryLookups.
                    if (isPortFlatPresetDisplayItemLookup(registryKey, this.encodingRegistryId)) {
                        return LiveCompilation.this.registryAccess.lookup(registryKey)
                            .map(RegistryOps.RegistryInfo::fromRegistryLookup);
                    }
                    // Every lookup is charged; a registry seen for the first time is charged once
                    // more for being retained in the set.
                    LiveCompilation.this.budget.chargeRegistryLookupBeforeOperation();
                    final ResourceKey<? extends Registry<?>> anonymousKey = registryKey;
                    if (!LiveCompilation.this.codecRegistryLookups.contains(anonymousKey)) {
                        LiveCompilation.this.budget.chargeReferencedRegistryBeforeRetention();
                        LiveCompilation.this.codecRegistryLookups.add(anonymousKey);
                    }
                    return LiveCompilation.this.registryAccess.lookup(registryKey)
                        .map(RegistryOps.RegistryInfo::fromRegistryLookup);
                } catch (final UnknownFailure failure) {
                    // lookup cannot throw checked exceptions, so the failure is wrapped here and
                    // unwrapped again in encodeNode.
                    throw new RegistryLookupRuntimeFailure(failure);
                }
            }
        }
    }

    private record CapturedRegistry(
        RegistryDocument document,
        RegistryObservation observation
    ) {
    }

    /**
     * An empty root means no effective modifier layer; a null root is rejected.
     */
    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation {
            root = Objects.requireNonNull(root, "effective modifier root");
        }
    }

    private record AliasCapture(
        V9RegistryAliasJournalHooks.Snapshot source,
        List<AliasDocument> documents
    ) {
        /**
         * The journal source is required; List.copyOf rejects a null list or null documents.
         */
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            documents = List.copyOf(documents);
        }
    }
}

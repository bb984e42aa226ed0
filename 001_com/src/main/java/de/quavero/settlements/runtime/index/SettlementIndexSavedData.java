package de.quavero.settlements.runtime.index;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.mission.BuriedSearchSite;
import de.quavero.settlements.runtime.mission.MissionSleeperThreatJson;
import de.quavero.settlements.runtime.mission.MissionSleeperThreatPlan;
import de.quavero.settlements.runtime.mission.StoredBlockSnapshot;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderSpawnState;
import de.quavero.settlements.runtime.planner.DeterministicRandom;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationDescriptor;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationKey;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationState;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Persistent index of settlements, POIs and mission state, with derived spatial and loot lookup tables
 * rebuilt from the stored records.
 */
public final class SettlementIndexSavedData extends Port211.CodecSavedData {
    private static final int BUCKET_SIZE = 512;
    private static final int MAX_QUERY_RADIUS = 65536;
    private static final int MAX_REQUIRED_TRADER_SAFEZONES = 4096;

    private static final String SLEEPER_ANCHOR_RECEIPT_PREFIX = "\u0000dtc-sleeper-anchor-v1:";

    private static final Map<String, String> APPROVED_EMPTY_LOOT_BOOTSTRAP_HASHES = Map.of(
            "b7_settlements:haendler1",
            "b3221591fcb4abec38bdc10f6c05f71b9c5878a6156b674c0d3215a8f395afe2",
            "b7_settlements:haus1",
            "262291f5b6b692501f070676f06c8fbc75f7aa0ea00ca3b2ca3df6341df37853",
            "b7_settlements:haus2",
            "43114efdb03df3fac78f0f455f861897b8c62f4451da8940839287a748265c7a");

    private static final Codec<SettlementIndexSavedData> CODEC = Codec.either(Codec.STRING, Codec.BYTE_BUFFER)
            .xmap(either -> either.map(
                            SettlementIndexSavedData::decodeForStorage,
                            SettlementIndexSavedData::decodeUtf8Storage),
                    data -> Either.right(ByteBuffer.wrap(data.encodeForStorageBytes())));
    public static final Port211.SavedType<SettlementIndexSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("settlement_index"),
            SettlementIndexSavedData::new,
            CODEC);

    private final Map<UUID, SettlementRecord> settlements = new LinkedHashMap<>();
    private final Map<UUID, PoiRecord> pois = new LinkedHashMap<>();
    private final Map<UUID, UUID> reservations = new HashMap<>();
    private final Map<UUID, FetchAssignment> fetchAssignments = new HashMap<>();
    private final Map<String, StoredBlockSnapshot> blockSnapshots = new HashMap<>();
    private final Map<UUID, TraderSpawnState> traderStates = new HashMap<>();
    private final Map<UUID, Set<String>> activatedSleeperGroups = new HashMap<>();
    private final Map<UUID, MissionProgress> missionProgress = new HashMap<>();
    private final Map<UUID, MissionSleeperThreatPlan> sleeperThreatPlans = new HashMap<>();
    private final Map<UUID, Integer> settlementStructurePartCounts = new HashMap<>();
    private final Map<LegacyPartMigrationKey, LegacyPartMigrationState> legacyPartMigrations = new HashMap<>();
    private final Map<UUID, String> requiredTraderSafezones = new HashMap<>();
    private transient SpatialIndex settlementBuckets = new SpatialIndex();
    private transient SpatialIndex poiBuckets = new SpatialIndex();
    private transient SpatialIndex propertyBuckets = new SpatialIndex();
    private transient Map<ResourceLocation, PropertyChunkIndex> propertiesByDimensionChunk = new HashMap<>();
    private transient Map<TraderChunkKey, Set<UUID>> traderSettlementsByAnchorChunk = new HashMap<>();
    private transient Map<LootChunkKey, Map<Long, LootNodeLookup>> lootNodesByChunk = new HashMap<>();
    private transient MacroPlanTraderChain.Chain macroPlanTraderChain;

    public SettlementIndexSavedData() {}

    private SettlementIndexSavedData(Persistence persistence) {
        safe(persistence.settlements()).forEach(record -> settlements.put(record.settlementUuid(), record));
        safe(persistence.pois()).forEach(record -> pois.put(record.poiUuid(), record));
        safe(persistence.reservations()).forEach(reservation -> reservations.put(
                reservation.poiUuid(), reservation.questUuid()));
        safe(persistence.fetchAssignments()).forEach(assignment -> fetchAssignments.put(
                assignment.questUuid(), assignment));
        safe(persistence.blockSnapshots()).forEach(snapshot -> blockSnapshots.put(
                snapshot.leaseId(), snapshot));
        safe(persistence.traderStates()).forEach(state -> traderStates.put(state.settlementUuid(), state));
        safe(persistence.missionGroups()).forEach(groups -> activatedSleeperGroups.put(
                groups.questUuid(), new HashSet<>(safe(groups.groups()))));
        safe(persistence.missions()).forEach(progress -> missionProgress.put(progress.questUuid(), progress));
        safe(persistence.structureStats()).forEach(stats -> settlementStructurePartCounts.put(
                stats.settlementUuid(), stats.structurePartCount()));
        safe(persistence.legacyPartMigrations()).forEach(state -> legacyPartMigrations.put(state.key(), state));
        List<RequiredTraderSafezone> safezones = safe(persistence.requiredTraderSafezones());
        if (safezones.size() > MAX_REQUIRED_TRADER_SAFEZONES) {
            throw new IllegalArgumentException("required trader safezone limit exceeded");
        }
        for (RequiredTraderSafezone safezone : safezones) {
            java.util.Objects.requireNonNull(safezone, "required trader safezone");
            UUID settlementUuid = safezone.settlementUuid();
            UUID poiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(safezone.stableOccurrenceId());
            SettlementRecord record = settlements.get(settlementUuid);
            PoiRecord poi = pois.get(poiUuid);
            if (record == null
                    || record.poiUuids() == null
                    || !record.poiUuids().contains(poiUuid)
                    || new HashSet<>(record.poiUuids()).size() != record.poiUuids().size()) {
                throw new IllegalArgumentException("required safezone capital is absent or inconsistent");
            }
            validateExternalCapital(
                    settlementUuid,
                    poiUuid,
                    new SettlementRecord(
                            settlementUuid, record.size(), record.dimension(), record.worldBounds(),
                            record.generationSeed(), List.of(poiUuid), record.traderPoiUuid(), record.roadPlan()),
                    java.util.Objects.requireNonNull(poi, "required safezone trader"));
            if (requiredTraderSafezones.putIfAbsent(settlementUuid, safezone.stableOccurrenceId()) != null) {
                throw new IllegalArgumentException("duplicate required trader safezone");
            }
        }
        for (MissionSleeperThreatPlan plan : safe(persistence.missionThreatPlans())) {
            MissionProgress progress = missionProgress.get(plan.missionId());
            if (progress == null
                    || progress.phase() == MissionPhase.OFFERED
                    || progress.phase().terminal()
                    || !progress.poiUuid().equals(plan.poiId())
                    || progress.revision() < plan.missionRevision()
                    || !plan.matchesPoi(pois.get(plan.poiId()))
                    || sleeperThreatPlans.putIfAbsent(plan.missionId(), plan) != null) {
                throw new IllegalArgumentException("Stored mission threat plan has no matching mission/POI");
            }
        }
        rebuildSpatialIndex();
    }

    public static SettlementIndexSavedData get(MinecraftServer server) {
        return getOrCreate(SrvPort.storage(server), Port211.dataPath(server));
    }

    static SettlementIndexSavedData getOrCreate(DimensionDataStorage storage, Path path) {
        SettlementIndexSavedData data = storage.get(TYPE.factory(), TYPE.name());
        if (data != null) return data;
        Path savedFile = SrvPort.savedDataFile(path, TYPE);
        if (Files.notExists(savedFile, LinkOption.NOFOLLOW_LINKS)) {
            return storage.computeIfAbsent(TYPE.factory(), TYPE.name());
        }
        throw new IllegalStateException("settlement index exists or is inaccessible but could not be loaded; explicit recovery required: " + savedFile);
    }

    public synchronized boolean requiresTraderSafezone(UUID uuid) {
        return requiredTraderSafezones.containsKey(java.util.Objects.requireNonNull(uuid, "settlement UUID"));
    }

    public synchronized void registerSettlement(SettlementRecord record) {
        SettlementRecord existing = settlements.putIfAbsent(record.settlementUuid(), record);
        if (existing != null && !existing.equals(record)) {
            throw new IllegalStateException("settlement UUID already has different data: " + record.settlementUuid());
        }
        if (existing == null) {
            addBounds(settlementBuckets, record.dimension(), record.worldBounds(), record.settlementUuid());
            rebuildMacroPlanTraderChain();
            setDirty();
        }
    }

    public synchronized void registerPoi(PoiRecord record) {
        PoiRecord existing = pois.get(record.poiUuid());
        if (existing != null && !existing.equals(record)) {
            throw new IllegalStateException("POI UUID already has different data: " + record.poiUuid());
        }
        if (existing == null) {
            validateLootNodes(record);
            ensureLootPositionsAvailable(record, lootNodesByChunk);
            pois.put(record.poiUuid(), record);
            addBounds(poiBuckets, record.dimension(), record.missionBounds(), record.poiUuid());
            addBounds(propertyBuckets, record.dimension(), record.propertyBounds(), record.poiUuid());
            addPropertyBounds(record);
            addTraderAnchorChunk(record);
            addLootNodes(record, lootNodesByChunk);
            rebuildMacroPlanTraderChain();
            setDirty();
        }
    }

    /**
     * Adds one stable external mission POI to an existing settlement. This changes membership and
     * derived caches without altering the generation seed, trader identity, or other POIs.
     */
    public synchronized ExternalMissionPoiRegistration registerExternalMissionPoi(
            UUID settlementUuid, String externalId, PoiRecord poi) {
        return registerExternalMissionPoi(settlementUuid, null, externalId, poi, false);
    }

    public synchronized ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(
            UUID settlementUuid, UUID traderPoiUuid, String externalId, PoiRecord poi) {
        java.util.Objects.requireNonNull(traderPoiUuid, "canonical trader POI UUID");
        return registerExternalMissionPoi(settlementUuid, traderPoiUuid, externalId, poi, true);
    }

    private ExternalMissionPoiRegistration registerExternalMissionPoi(
            UUID settlementUuid,
            UUID traderPoiUuid,
            String externalId,
            PoiRecord poi,
            boolean regional) {
        java.util.Objects.requireNonNull(settlementUuid, "settlement UUID");
        java.util.Objects.requireNonNull(poi, "POI");
        UUID poiUuid = ExternalMissionPoiRegistration.stablePoiUuid(settlementUuid, externalId);
        if (!poiUuid.equals(poi.poiUuid())) {
            throw new IllegalArgumentException("POI UUID does not match its stable external ID: " + externalId);
        }
        SettlementRecord settlement = settlements.get(settlementUuid);
        if (settlement == null) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (regional) {
            validateCanonicalTraderAssignment(settlement, traderPoiUuid);
        }
        validateExternalMissionPoi(settlement, poi, !regional);
        List<UUID> poiUuids = settlement.poiUuids();
        if (new HashSet<>(poiUuids).size() != poiUuids.size()) {
            throw new IllegalStateException("settlement contains duplicate POI memberships: " + settlementUuid);
        }
        boolean contains = poiUuids.contains(poiUuid);
        if (settlements.values().stream()
                .filter(other -> !other.settlementUuid().equals(settlementUuid))
                .anyMatch(other -> other.poiUuids().contains(poiUuid))) {
            throw new IllegalStateException("POI UUID is already a member of another settlement: " + poiUuid);
        }
        PoiRecord existingPoi = pois.get(poiUuid);
        if (existingPoi != null || contains) {
            if (existingPoi == null || !existingPoi.equals(poi) || !contains) {
                throw new IllegalStateException("external POI has conflicting or partial prior state: " + poiUuid);
            }
            return new ExternalMissionPoiRegistration(
                    poiUuid, ExternalMissionPoiRegistration.Outcome.ALREADY_REGISTERED);
        }

        List<UUID> updatedPoiUuids = new ArrayList<>(poiUuids);
        updatedPoiUuids.add(poiUuid);
        SettlementRecord updatedSettlement = new SettlementRecord(
                settlement.settlementUuid(), settlement.size(), settlement.dimension(),
                settlement.worldBounds(), settlement.generationSeed(), updatedPoiUuids,
                settlement.traderPoiUuid(), settlement.roadPlan());
        Map<UUID, SettlementRecord> settlementsAfter = new LinkedHashMap<>(settlements);
        settlementsAfter.put(settlementUuid, updatedSettlement);
        Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(pois);
        poisAfter.put(poiUuid, poi);
        DerivedIndexes indexes = buildDerivedIndexes(settlementsAfter.values(), poisAfter.values());
        settlements.put(settlementUuid, updatedSettlement);
        pois.put(poiUuid, poi);
        installDerivedIndexes(indexes);
        setDirty();
        return new ExternalMissionPoiRegistration(
                poiUuid, ExternalMissionPoiRegistration.Outcome.REGISTERED);
    }

    private void validateCanonicalTraderAssignment(SettlementRecord settlement, UUID traderPoiUuid) {
        if (!traderPoiUuid.equals(settlement.traderPoiUuid())) {
            throw new IllegalArgumentException("regional mission POI trader is not the settlement's canonical trader");
        }
        if (settlement.poiUuids().stream().filter(traderPoiUuid::equals).count() != 1) {
            throw new IllegalStateException("canonical trader POI must have exactly one settlement membership");
        }
        PoiRecord poi = pois.get(traderPoiUuid);
        if (poi == null
                || !traderPoiUuid.equals(poi.poiUuid())
                || !settlement.settlementUuid().equals(poi.settlementUuid())
                || !java.util.Objects.equals(settlement.dimension(), poi.dimension())
                || poi.traderAnchor() == null
                || poi.traderAnchor().position() == null
                || !java.util.Objects.equals(poi.dimension(), poi.traderAnchor().position().dimension())
                || !java.util.Objects.equals(poi.buildingId(), poi.traderAnchor().buildingId())
                || poi.worldBounds() == null
                || !poi.worldBounds().contains(poi.traderAnchor().position().blockPos())) {
            throw new IllegalStateException("canonical trader POI is absent or inconsistent with its settlement");
        }
    }

    private static void validateExternalMissionPoi(
            SettlementRecord settlement, PoiRecord poi, boolean requireWithinSettlement) {
        if (!settlement.settlementUuid().equals(poi.settlementUuid())) {
            throw new IllegalArgumentException("external POI belongs to another settlement");
        }
        if (poi.dimension() == null || poi.dimension().isBlank()
                || !settlement.dimension().equals(poi.dimension())) {
            throw new IllegalArgumentException("external POI dimension differs from settlement");
        }
        if (poi.buildingId() == null || poi.buildingId().isBlank()) {
            throw new IllegalArgumentException("external POI building ID is required");
        }
        java.util.Objects.requireNonNull(poi.worldBounds(), "external POI world bounds");
        java.util.Objects.requireNonNull(poi.propertyBounds(), "external POI property bounds");
        java.util.Objects.requireNonNull(poi.missionBounds(), "external POI mission bounds");
        if (poi.traderAnchor() != null || poi.missionTier() == null) {
            throw new IllegalArgumentException("external POI must be a tiered mission POI, not a trader POI");
        }
        if (requireWithinSettlement && !contains(settlement.worldBounds(), poi.worldBounds())) {
            throw new IllegalArgumentException("external POI lies outside settlement bounds");
        }
        ResourceLocation.parse(poi.dimension());
        validateLootNodes(poi);
    }

    private static boolean contains(BlockBox outer, BlockBox inner) {
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minY() >= outer.minY() && inner.maxY() <= outer.maxY()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /** Registers a capital; all indexes change only after validation succeeds. */
    public synchronized ExternalCapitalRegistration registerExternalCapital(
            String occurrenceId, SettlementRecord capital, PoiRecord traderPoi) {
        return registerExternalCapital(occurrenceId, capital, traderPoi, false);
    }

    public synchronized ExternalCapitalRegistration registerExternalCapitalRequiringSafezone(
            String occurrenceId, SettlementRecord capital, PoiRecord traderPoi) {
        return registerExternalCapital(occurrenceId, capital, traderPoi, true);
    }

    private ExternalCapitalRegistration registerExternalCapital(
            String occurrenceId, SettlementRecord capital, PoiRecord traderPoi, boolean requireSafezone) {
        java.util.Objects.requireNonNull(capital, "capital");
        java.util.Objects.requireNonNull(traderPoi, "trader POI");
        UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(occurrenceId);
        UUID traderPoiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(occurrenceId);
        validateExternalCapital(settlementUuid, traderPoiUuid, capital, traderPoi);
        String persistedOccurrenceId = requiredTraderSafezones.get(settlementUuid);
        if (persistedOccurrenceId != null && !persistedOccurrenceId.equals(occurrenceId)) {
            throw new IllegalStateException("required safezone occurrence differs from persisted identity");
        }
        if (requireSafezone
                && persistedOccurrenceId == null
                && requiredTraderSafezones.size() >= MAX_REQUIRED_TRADER_SAFEZONES) {
            throw new IllegalStateException("required trader safezone limit exceeded");
        }

        SettlementRecord existingSettlement = settlements.get(settlementUuid);
        PoiRecord existingPoi = pois.get(traderPoiUuid);
        boolean otherSettlementHasTrader = settlements.values().stream()
                .filter(other -> !other.settlementUuid().equals(settlementUuid))
                .anyMatch(other -> other.poiUuids().contains(traderPoiUuid));
        boolean otherPoiInSettlement = pois.values().stream()
                .anyMatch(other -> other.settlementUuid().equals(settlementUuid)
                        && !other.poiUuid().equals(traderPoiUuid));
        boolean conflictingMembers = existingSettlement != null
                && existingSettlement.poiUuids().stream().anyMatch(poiUuid -> {
                    PoiRecord member = pois.get(poiUuid);
                    return member == null || !settlementUuid.equals(member.settlementUuid());
                });
        if (existingSettlement == null && existingPoi == null
                && !otherSettlementHasTrader && !otherPoiInSettlement) {
            Map<UUID, SettlementRecord> settlementsAfter = new LinkedHashMap<>(settlements);
            settlementsAfter.put(settlementUuid, capital);
            Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(pois);
            poisAfter.put(traderPoiUuid, traderPoi);
            DerivedIndexes indexes = buildDerivedIndexes(settlementsAfter.values(), poisAfter.values());
            settlements.put(settlementUuid, capital);
            pois.put(traderPoiUuid, traderPoi);
            if (requireSafezone) {
                requiredTraderSafezones.put(settlementUuid, occurrenceId);
            }
            installDerivedIndexes(indexes);
            setDirty();
            return new ExternalCapitalRegistration(
                    settlementUuid, traderPoiUuid, ExternalCapitalRegistration.Outcome.REGISTERED);
        }
        if (otherSettlementHasTrader
                || conflictingMembers
                || !sameExternalCapitalBase(existingSettlement, capital, traderPoiUuid)
                || !traderPoi.equals(existingPoi)) {
            throw new IllegalStateException("external capital has conflicting or partial prior state: " + occurrenceId);
        }
        if (requireSafezone && persistedOccurrenceId == null) {
            requiredTraderSafezones.put(settlementUuid, occurrenceId);
            setDirty();
        }
        return new ExternalCapitalRegistration(
                settlementUuid, traderPoiUuid, ExternalCapitalRegistration.Outcome.ALREADY_REGISTERED);
    }

    private static boolean sameExternalCapitalBase(
            SettlementRecord existing, SettlementRecord capital, UUID traderPoiUuid) {
        return existing != null
                && existing.settlementUuid().equals(capital.settlementUuid())
                && existing.size() == capital.size()
                && existing.dimension().equals(capital.dimension())
                && existing.worldBounds().equals(capital.worldBounds())
                && existing.generationSeed() == capital.generationSeed()
                && java.util.Objects.equals(existing.traderPoiUuid(), capital.traderPoiUuid())
                && java.util.Objects.equals(existing.roadPlan(), capital.roadPlan())
                && new HashSet<>(existing.poiUuids()).size() == existing.poiUuids().size()
                && existing.poiUuids().contains(traderPoiUuid);
    }

    private static void validateExternalCapital(
            UUID settlementUuid, UUID traderPoiUuid, SettlementRecord capital, PoiRecord traderPoi) {
        if (!settlementUuid.equals(capital.settlementUuid())) {
            throw new IllegalArgumentException("capital UUID does not match its stable occurrence ID");
        }
        if (capital.size() != SettlementSize.CITY) {
            throw new IllegalArgumentException("external capital must have CITY size");
        }
        if (!capital.poiUuids().equals(List.of(traderPoiUuid))
                || !traderPoiUuid.equals(capital.traderPoiUuid())) {
            throw new IllegalArgumentException("external capital must contain exactly its one stable trader POI");
        }
        if (!traderPoiUuid.equals(traderPoi.poiUuid())
                || !settlementUuid.equals(traderPoi.settlementUuid())) {
            throw new IllegalArgumentException("trader POI identity differs from external capital");
        }
        if (capital.dimension() == null || capital.dimension().isBlank()
                || !capital.dimension().equals(traderPoi.dimension())) {
            throw new IllegalArgumentException("trader POI dimension differs from external capital");
        }
        java.util.Objects.requireNonNull(capital.worldBounds(), "capital bounds");
        java.util.Objects.requireNonNull(traderPoi.worldBounds(), "trader world bounds");
        java.util.Objects.requireNonNull(traderPoi.propertyBounds(), "trader property bounds");
        java.util.Objects.requireNonNull(traderPoi.missionBounds(), "trader mission bounds");
        if (!contains(capital.worldBounds(), traderPoi.worldBounds())) {
            throw new IllegalArgumentException("trader POI lies outside external capital bounds");
        }
        if (traderPoi.traderAnchor() == null || traderPoi.missionTier() != null) {
            throw new IllegalArgumentException("external capital POI must be a trader POI");
        }
        if (!traderPoi.buildingId().equals(traderPoi.traderAnchor().buildingId())
                || !traderPoi.dimension().equals(
                        traderPoi.traderAnchor().position().dimension())
                || !traderPoi.worldBounds().contains(
                        traderPoi.traderAnchor().position().blockPos())) {
            throw new IllegalArgumentException("external trader anchor differs from its POI");
        }
        ResourceLocation.parse(capital.dimension());
        validateLootNodes(traderPoi);
    }

    /** Restores generated city metadata, keeping the loot nodes already persisted for known POIs. */
    public synchronized boolean restoreGeneratedCityMetadata(
            SettlementRecord settlement, List<PoiRecord> pois, int structurePartCount) {
        validateGeneratedCityMetadata(settlement, pois, structurePartCount);
        if (structurePartCount < 0) {
            throw new IllegalArgumentException("structure part count must not be negative");
        }

        Set<UUID> restoredIds = new HashSet<>();
        for (PoiRecord poi : pois) {
            if (!settlement.settlementUuid().equals(poi.settlementUuid())) {
                throw new IllegalArgumentException("restored POI belongs to another settlement: " + poi.poiUuid());
            }
            if (!restoredIds.add(poi.poiUuid())) {
                throw new IllegalArgumentException("duplicate restored POI: " + poi.poiUuid());
            }
        }
        if (!restoredIds.equals(new HashSet<>(settlement.poiUuids()))) {
            throw new IllegalArgumentException("restored settlement/POI ID sets differ");
        }
        if (settlement.traderPoiUuid() != null && !restoredIds.contains(settlement.traderPoiUuid())) {
            throw new IllegalArgumentException("restored trader POI is not part of the settlement");
        }

        SettlementRecord existing = settlements.get(settlement.settlementUuid());
        if (existing != null) {
            validateRestoredSettlementIdentity(existing, settlement);
        }
        for (PoiRecord poi : pois) {
            PoiRecord existingPoi = this.pois.get(poi.poiUuid());
            if (existingPoi != null) {
                validateRestoredPoiIdentity(existingPoi, poi);
            }
            validateLootNodes(poi);
        }

        List<PoiRecord> lootPreserved = pois.stream()
                .map(restored -> {
                    PoiRecord current = this.pois.get(restored.poiUuid());
                    return current == null ? restored : restored.withLootNodes(current.lootNodes());
                })
                .toList();
        Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(this.pois);
        lootPreserved.forEach(restored -> poisAfter.put(restored.poiUuid(), restored));
        buildLootNodeIndex(poisAfter.values()); // Prove the complete combined state before any mutation.

        boolean changed = !settlement.equals(existing)
                || !Integer.valueOf(structurePartCount).equals(settlementStructurePartCounts.get(settlement.settlementUuid()));
        settlements.put(settlement.settlementUuid(), settlement);
        for (PoiRecord poi : lootPreserved) {
            changed |= !poi.equals(this.pois.put(poi.poiUuid(), poi));
        }
        settlementStructurePartCounts.put(settlement.settlementUuid(), structurePartCount);
        if (changed) {
            rebuildSpatialIndex();
            setDirty();
        }
        return changed;
    }

    public synchronized void validateGeneratedCityMetadata(
            SettlementRecord settlement, List<PoiRecord> pois, int structurePartCount) {
        java.util.Objects.requireNonNull(settlement, "restored settlement");
        List<PoiRecord> poisToCheck = pois == null ? List.of() : List.copyOf(pois);
        if (structurePartCount < 0) {
            throw new IllegalArgumentException("structure part count must not be negative");
        }
        Set<UUID> restoredIds = new HashSet<>();
        for (PoiRecord poi : poisToCheck) {
            if (!settlement.settlementUuid().equals(poi.settlementUuid())) {
                throw new IllegalArgumentException(
                        "restored POI belongs to another settlement: " + poi.poiUuid());
            }
            if (!restoredIds.add(poi.poiUuid())) {
                throw new IllegalArgumentException("duplicate restored POI: " + poi.poiUuid());
            }
        }
        if (!restoredIds.equals(new HashSet<>(settlement.poiUuids()))) {
            throw new IllegalArgumentException("restored settlement/POI ID sets differ");
        }
        if (settlement.traderPoiUuid() != null && !restoredIds.contains(settlement.traderPoiUuid())) {
            throw new IllegalArgumentException("restored trader POI is not part of the settlement");
        }
        SettlementRecord existing = settlements.get(settlement.settlementUuid());
        if (existing != null) {
            validateRestoredSettlementIdentity(existing, settlement);
        }
        List<PoiRecord> withLoot = new ArrayList<>(poisToCheck.size());
        for (PoiRecord poi : poisToCheck) {
            PoiRecord existingPoi = this.pois.get(poi.poiUuid());
            if (existingPoi != null) {
                validateRestoredPoiIdentity(existingPoi, poi);
            }
            validateLootNodes(poi);
            withLoot.add(existingPoi == null ? poi : poi.withLootNodes(existingPoi.lootNodes()));
        }
        Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(this.pois);
        withLoot.forEach(restored -> poisAfter.put(restored.poiUuid(), restored));
        buildLootNodeIndex(poisAfter.values());
    }

    public synchronized void verifyExactGeneratedCityMetadata(
            SettlementRecord settlement, List<PoiRecord> pois, int structurePartCount) {
        validateGeneratedCityMetadata(settlement, pois, structurePartCount);
        if (!settlement.equals(settlements.get(settlement.settlementUuid()))) {
            throw new IllegalStateException("persisted generated settlement is absent or changed: "
                    + settlement.settlementUuid());
        }
        if (!Integer.valueOf(structurePartCount).equals(
                settlementStructurePartCounts.get(settlement.settlementUuid()))) {
            throw new IllegalStateException("persisted generated structure-part count changed: "
                    + settlement.settlementUuid());
        }
        for (PoiRecord poi : pois) {
            if (!poi.equals(this.pois.get(poi.poiUuid()))) {
                throw new IllegalStateException("persisted generated POI is absent or changed: " + poi.poiUuid());
            }
        }
    }

    private static void validateRestoredSettlementIdentity(
            SettlementRecord existing, SettlementRecord restored) {
        if (existing.size() != restored.size()
                || !existing.dimension().equals(restored.dimension())
                || existing.generationSeed() != restored.generationSeed()
                || !existing.poiUuids().equals(restored.poiUuids())
                || !java.util.Objects.equals(existing.traderPoiUuid(), restored.traderPoiUuid())) {
            throw new IllegalStateException(
                    "persisted start settlement identity changed: " + restored.settlementUuid());
        }
    }

    private static void validateRestoredPoiIdentity(PoiRecord existing, PoiRecord restored) {
        if (!existing.settlementUuid().equals(restored.settlementUuid())
                || !existing.buildingId().equals(restored.buildingId())
                || !existing.dimension().equals(restored.dimension())
                || existing.generationSeed() != restored.generationSeed()) {
            throw new IllegalStateException(
                    "persisted start POI identity changed: " + restored.poiUuid());
        }
    }

    /** Registration is idempotent when replaying the same part count for a settlement. */
    public synchronized void registerStructurePartCount(UUID settlementUuid, int structurePartCount) {
        if (structurePartCount < 0) {
            throw new IllegalArgumentException("structure part count must not be negative");
        }
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        Integer previous = settlementStructurePartCounts.putIfAbsent(settlementUuid, structurePartCount);
        if (previous != null && previous != structurePartCount) {
            throw new IllegalStateException("settlement structure part count changed for "
                    + settlementUuid + ": " + previous + " -> " + structurePartCount);
        }
        if (previous == null) {
            setDirty();
        }
    }

    public synchronized List<SettlementRecord> findSettlements(String dimension, BlockPos pos, int radius) {
        validateRadius(radius);
        long radiusSquared = (long) radius * radius;
        return settlementBuckets.query(dimension, pos, radius).candidateIds().stream()
                .map(settlements::get)
                .filter(record -> record != null
                        && record.worldBounds().horizontalDistanceSquared(pos) <= radiusSquared)
                .sorted(Comparator
                        .comparingLong((SettlementRecord record) -> record.worldBounds().horizontalDistanceSquared(pos))
                        .thenComparing(SettlementRecord::settlementUuid))
                .toList();
    }

    public synchronized List<PoiRecord> findPois(String dimension, BlockPos pos, int radius, int tier) {
        validateRadius(radius);
        long radiusSquared = (long) radius * radius;
        return poiBuckets.query(dimension, pos, radius).candidateIds().stream()
                .map(pois::get)
                .filter(record -> record != null && record.supportsTier(tier))
                .filter(record -> record.missionBounds().horizontalDistanceSquared(pos) <= radiusSquared)
                .sorted(Comparator
                        .comparingLong((PoiRecord record) -> record.missionBounds().horizontalDistanceSquared(pos))
                        .thenComparing(PoiRecord::poiUuid))
                .toList();
    }

    /** Allocation-free property check through the per-dimension chunk table. */
    public synchronized boolean hasPropertyAt(ResourceLocation location, BlockPos pos) {
        PropertyChunkIndex chunkIndex = propertiesByDimensionChunk.get(location);
        if (chunkIndex == null) return false;
        PropertyBucket bucket = chunkIndex.get(packChunk(
                Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16)));
        return bucket != null && bucket.contains(pos);
    }

    public synchronized Optional<PoiRecord> propertyAt(String dimension, BlockPos pos) {
        return dimension == null || dimension.isBlank() || pos == null
                ? Optional.empty()
                : propertyBuckets.query(dimension, pos, 0).candidateIds().stream()
                .map(pois::get)
                .filter(record -> record != null && record.propertyBounds().contains(pos))
                // Deterministic choice when property boxes overlap.
                .sorted(Comparator.comparing(PoiRecord::poiUuid))
                .findFirst();
    }

    synchronized SpatialQueryStats poiSpatialQueryStats(String dimension, BlockPos pos, int radius) {
        validateRadius(radius);
        return poiBuckets.query(dimension, pos, radius).stats();
    }

    public synchronized Optional<SettlementRecord> settlement(UUID settlementUuid) {
        return Optional.ofNullable(settlements.get(settlementUuid));
    }

    public synchronized Optional<RoadPlanDescriptor> roadPlan(UUID settlementUuid) {
        SettlementRecord record = settlements.get(settlementUuid);
        return record == null ? Optional.empty() : Optional.ofNullable(record.roadPlan());
    }

    public synchronized Optional<PoiRecord> poi(UUID poiUuid) {
        return Optional.ofNullable(pois.get(poiUuid));
    }

    public synchronized Optional<LootNodeLookup> lootNodeAt(String dimension, BlockPos pos) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
        if (pos == null) {
            throw new IllegalArgumentException("position is required");
        }
        long packedChunk = packChunk(
                Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        return Optional.ofNullable(lootNodesByChunk
                .getOrDefault(new LootChunkKey(dimension, packedChunk), Map.of())
                .get(pos.asLong()));
    }

    public synchronized List<LootNodeLookup> lootNodesInChunk(String dimension, ChunkPos pos) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
        if (pos == null) {
            throw new IllegalArgumentException("chunk position is required");
        }
        Map<String, LootNodeLookup> lookups = new HashMap<>();
        lootNodesByChunk.getOrDefault(new LootChunkKey(dimension, pos.toLong()), Map.of())
                .values()
                .forEach(lookup -> lookups.putIfAbsent(lookup.node().stableKey(), lookup));
        return lookups.values().stream()
                .sorted(Comparator.comparing(lookup -> lookup.node().stableKey()))
                .toList();
    }

    public synchronized int lootNodeCount() {
        return (int) pois.values().stream().flatMap(record -> record.lootNodes().stream()).count();
    }

    /**
     * Rebuilds each POI's loot nodes from its building definition. An empty POI may only be bootstrapped
     * from an approved asset revision; otherwise the node geometry must stay unchanged. Newly free-loot
     * nodes must be tombstoned before a POI is updated, and failures are collected per POI.
     */
    public synchronized LootNodeMigrationReport migrateLegacyLootNodes(
            Map<String, BuildingDefinition> definitions, Predicate<WorldLootNode> tombstoner) {
        if (definitions == null) throw new IllegalArgumentException("building definitions are required");
        if (tombstoner == null) throw new IllegalArgumentException("newly-free-node tombstoner is required");
        Map<String, BuildingDefinition> definitionsByAsset = new HashMap<>();
        definitions.values().forEach(definition -> {
            if (definition == null) throw new IllegalArgumentException("null building definition");
            String assetId = AssetIds.parse(definition.assetId()).canonical();
            if (definitionsByAsset.putIfAbsent(assetId, definition) != null
                    && !definitionsByAsset.get(assetId).equals(definition)) {
                throw new IllegalArgumentException("conflicting definitions for " + assetId);
            }
        });

        int inspected = 0, migrated = 0, alreadyPopulated = 0, missingDefinition = 0;
        int definitionsWithoutNodes = 0, tombstoned = 0;
        Map<UUID, String> failures = new LinkedHashMap<>();
        PoiMetadataBuilder builder = new PoiMetadataBuilder();
        for (PoiRecord record : new ArrayList<>(pois.values())) {
            inspected++;
            BuildingDefinition definition;
            try {
                definition = definitionsByAsset.get(AssetIds.parse(record.buildingId()).canonical());
            } catch (IllegalArgumentException e) {
                failures.put(record.poiUuid(), failureMessage(e));
                continue;
            }
            if (definition == null) {
                missingDefinition++;
                continue;
            }
            if (definition.lootNodes().isEmpty()) {
                definitionsWithoutNodes++;
                continue;
            }
            try {
                PoiRecord rebuilt = builder.migrateLootNodes(record, definition);
                if (rebuilt.lootNodes().equals(record.lootNodes())) {
                    alreadyPopulated++;
                    continue;
                }
                if (record.lootNodes().isEmpty()) {
                    String approvedHash = APPROVED_EMPTY_LOOT_BOOTSTRAP_HASHES.get(
                            AssetIds.parse(definition.assetId()).canonical());
                    if (!definition.contentHash().equals(approvedHash)) {
                        throw new IllegalStateException(
                                "empty-node bootstrap requires an explicitly approved asset revision");
                    }
                } else if (!sameLootNodeGeometry(record.lootNodes(), rebuilt.lootNodes())) {
                    throw new IllegalStateException(
                            "loot-node geometry changed; explicit reviewed migration is required");
                }
                validateLootNodes(rebuilt);
                Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(pois);
                poisAfter.put(rebuilt.poiUuid(), rebuilt);
                Map<LootChunkKey, Map<Long, LootNodeLookup>> lootIndex = buildLootNodeIndex(poisAfter.values());

                List<WorldLootNode> newlyFree = newlyFreeNodes(record, rebuilt);
                for (WorldLootNode node : newlyFree) {
                    if (!tombstoner.test(node)) {
                        throw new IllegalStateException("could not tombstone newly introduced free-loot node "
                                + node.stableKey());
                    }
                }
                pois.put(rebuilt.poiUuid(), rebuilt);
                lootNodesByChunk.clear();
                lootNodesByChunk.putAll(lootIndex);
                migrated++;
                tombstoned += newlyFree.size();
            } catch (RuntimeException e) {
                failures.put(record.poiUuid(), failureMessage(e));
            }
        }
        if (migrated > 0) setDirty();
        return new LootNodeMigrationReport(inspected, migrated, alreadyPopulated, missingDefinition,
                definitionsWithoutNodes, tombstoned, failures);
    }

    private static List<WorldLootNode> newlyFreeNodes(PoiRecord before, PoiRecord after) {
        Map<String, WorldLootNode> previousNodes = new HashMap<>();
        before.lootNodes().forEach(node -> previousNodes.put(node.localNodeId(), node));
        return after.lootNodes().stream()
                .filter(node -> node.mode() == LootNodeMode.FREE_LOOT)
                .filter(node -> {
                    WorldLootNode previous = previousNodes.get(node.localNodeId());
                    return previous == null || previous.mode() != LootNodeMode.FREE_LOOT;
                })
                .toList();
    }

    private static boolean sameLootNodeGeometry(List<WorldLootNode> before, List<WorldLootNode> after) {
        if (before.size() != after.size()) return false;
        Map<String, WorldLootNode> afterById = new HashMap<>();
        after.forEach(node -> afterById.put(node.localNodeId(), node));
        for (WorldLootNode node : before) {
            WorldLootNode afterNode = afterById.get(node.localNodeId());
            if (afterNode == null
                    || !node.assetId().equals(afterNode.assetId())
                    || !node.anchor().equals(afterNode.anchor())
                    || !node.componentPositions().equals(afterNode.componentPositions())
                    || node.quarterTurnsClockwise() != afterNode.quarterTurnsClockwise()
                    || node.mirror() != afterNode.mirror()
                    || node.groupingRule() != afterNode.groupingRule()) {
                return false;
            }
        }
        return true;
    }

    public synchronized Optional<WorldTraderAnchor> traderAnchor(UUID settlementUuid) {
        SettlementRecord settlement = settlements.get(settlementUuid);
        if (settlement == null || settlement.traderPoiUuid() == null) return Optional.empty();
        PoiRecord poi = pois.get(settlement.traderPoiUuid());
        return poi == null || !settlementUuid.equals(poi.settlementUuid())
                ? Optional.empty() : Optional.ofNullable(poi.traderAnchor());
    }

    /** The five tiered macro-plan traders, if the index holds one consistent chain. */
    public synchronized Optional<MacroPlanTraderChain.Chain> macroPlanTraderChain() {
        return Optional.ofNullable(macroPlanTraderChain);
    }

    public synchronized List<UUID> traderSettlementIdsInChunk(String dimension, ChunkPos pos) {
        return traderSettlementsByAnchorChunk
                .getOrDefault(new TraderChunkKey(dimension, pos.toLong()), Set.of())
                .stream()
                .sorted()
                .toList();
    }

    /** Claims the POI for a quest; succeeds again if that quest already holds it. */
    public synchronized boolean reserve(UUID poiUuid, UUID questUuid) {
        if (!pois.containsKey(poiUuid)) return false;
        UUID reservedBy = reservations.get(poiUuid);
        if (reservedBy != null) return reservedBy.equals(questUuid);
        reservations.put(poiUuid, questUuid);
        setDirty();
        return true;
    }

    /** True only while the quest holds the POI and its mission is in the objective phase. */
    public synchronized boolean ownsObjectiveLease(UUID poiUuid, UUID questUuid) {
        if (poiUuid == null || questUuid == null
                || !questUuid.equals(reservations.get(poiUuid))) {
            return false;
        }
        MissionProgress progress = missionProgress.get(questUuid);
        return progress != null
                && progress.poiUuid().equals(poiUuid)
                && progress.phase() == MissionPhase.OBJECTIVE_ACTIVE;
    }

    /** Releases the reservation only if the given quest holds it. */
    public synchronized boolean release(UUID poiUuid, UUID questUuid) {
        if (!questUuid.equals(reservations.get(poiUuid))) return false;
        reservations.remove(poiUuid);
        setDirty();
        return true;
    }

    public synchronized Optional<FetchAssignment> fetchAssignment(UUID questUuid) {
        return Optional.ofNullable(fetchAssignments.get(questUuid));
    }

    public synchronized boolean clearFetchAssignment(UUID questUuid, UUID poiUuid) {
        FetchAssignment assignment = fetchAssignments.get(questUuid);
        if (assignment == null || !assignment.poiUuid().equals(poiUuid)) return false;
        fetchAssignments.remove(questUuid);
        setDirty();
        return true;
    }

    /** Returns the quest's fetch assignment, choosing one candidate deterministically on the first call. */
    public synchronized Optional<FetchAssignment> selectFetch(
            UUID poiUuid, UUID questUuid, int tier, Predicate<WorldFetchCandidate> stateHasNoItem) {
        FetchAssignment assignment = fetchAssignments.get(questUuid);
        if (assignment != null) return assignment.poiUuid().equals(poiUuid)
                ? Optional.of(assignment) : Optional.empty();
        if (!reserve(poiUuid, questUuid)) return Optional.empty();
        PoiRecord poi = pois.get(poiUuid);
        if (poi == null) return Optional.empty();

        List<WorldFetchCandidate> candidates = poi.fetchCandidates().stream()
                .filter(candidate -> candidate.supportsTier(tier))
                .filter(stateHasNoItem)
                .sorted(Comparator.comparing(WorldFetchCandidate::candidateId)).toList();
        if (candidates.isEmpty()) {
            release(poiUuid, questUuid);
            return Optional.empty();
        }
        int minPriority = candidates.stream().mapToInt(WorldFetchCandidate::fallbackPriority).min().orElseThrow();
        List<WorldFetchCandidate> bestCandidates = candidates.stream()
                .filter(candidate -> candidate.fallbackPriority() == minPriority).toList();
        long questBits = questUuid.getMostSignificantBits() ^ questUuid.getLeastSignificantBits();
        long stableSelectionSeed = DeterministicRandom.derive(poi.generationSeed(), questBits);
        DeterministicRandom random = new DeterministicRandom(stableSelectionSeed);
        long scaledWeight = bestCandidates.stream().mapToLong(candidate -> scaledWeight(candidate.weight())).sum();
        long unsignedDraw = Long.remainderUnsigned(random.nextLong(), scaledWeight);
        WorldFetchCandidate selected = bestCandidates.getFirst();
        for (WorldFetchCandidate candidate : bestCandidates) {
            unsignedDraw -= scaledWeight(candidate.weight());
            if (unsignedDraw < 0) { selected = candidate; break; }
        }
        FetchAssignment created = new FetchAssignment(
                questUuid, poiUuid, selected.candidateId(), selected.position(), stableSelectionSeed);
        fetchAssignments.put(questUuid, created);
        setDirty();
        return Optional.of(created);
    }

    public synchronized boolean storeBlockSnapshot(StoredBlockSnapshot snapshot) {
        StoredBlockSnapshot existing = blockSnapshots.get(snapshot.leaseId());
        if (existing != null) return existing.equals(snapshot);
        if (blockSnapshots.values().stream().anyMatch(other -> other.position().equals(snapshot.position()))) {
            return false;
        }
        blockSnapshots.put(snapshot.leaseId(), snapshot);
        setDirty();
        return true;
    }

    public synchronized Optional<StoredBlockSnapshot> blockSnapshot(String leaseId) {
        return Optional.ofNullable(blockSnapshots.get(leaseId));
    }

    public synchronized List<String> blockSnapshotLeaseIds(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            throw new IllegalArgumentException("block snapshot lease prefix is required");
        }
        return blockSnapshots.keySet().stream()
                .filter(leaseId -> leaseId.startsWith(prefix))
                .sorted()
                .toList();
    }

    public synchronized boolean removeBlockSnapshot(String leaseId) {
        if (blockSnapshots.remove(leaseId) == null) {
            return false;
        }
        setDirty();
        return true;
    }

    public synchronized TraderSpawnState traderState(UUID settlementUuid) {
        return traderStates.getOrDefault(
                settlementUuid, new TraderSpawnState(settlementUuid, false, false, null));
    }

    /** Creates the migration state on first use; a descriptor that no longer matches marks an asset mismatch. */
    public synchronized LegacyPartMigrationState ensureLegacyPartMigration(
            LegacyPartMigrationDescriptor descriptor,
            boolean nativeWorldgen) {
        if (!settlements.containsKey(descriptor.key().settlementUuid())) {
            throw new IllegalArgumentException(
                    "unknown settlement " + descriptor.key().settlementUuid());
        }
        LegacyPartMigrationState state = legacyPartMigrations.get(descriptor.key());
        if (state == null) {
            LegacyPartMigrationState initial = nativeWorldgen
                    ? LegacyPartMigrationState.nativeWorldgen(descriptor)
                    : LegacyPartMigrationState.pending(descriptor);
            legacyPartMigrations.put(descriptor.key(), initial);
            setDirty();
            return initial;
        }
        if (state.matches(descriptor)) {
            return state;
        }
        LegacyPartMigrationState mismatched = state.markAssetMismatch();
        if (!mismatched.equals(state)) {
            legacyPartMigrations.put(descriptor.key(), mismatched);
            setDirty();
        }
        return mismatched;
    }

    public synchronized Optional<LegacyPartMigrationState> legacyPartMigration(
            LegacyPartMigrationKey key) {
        return Optional.ofNullable(legacyPartMigrations.get(key));
    }

    public synchronized LegacyPartMigrationState recordLegacyPartSliceComplete(
            LegacyPartMigrationKey key, long slice) {
        LegacyPartMigrationState current = requiredLegacyPartMigration(key);
        LegacyPartMigrationState updated = current.recordSliceComplete(slice);
        if (!updated.equals(current)) {
            legacyPartMigrations.put(key, updated);
            setDirty();
        }
        return updated;
    }

    public synchronized LegacyPartMigrationState recordLegacyPartSliceConflict(
            LegacyPartMigrationKey key, long slice, WorldPoint point) {
        LegacyPartMigrationState current = requiredLegacyPartMigration(key);
        LegacyPartMigrationState updated = current.recordConflict(slice, point);
        if (!updated.equals(current)) {
            legacyPartMigrations.put(key, updated);
            setDirty();
        }
        return updated;
    }

    public synchronized LegacyPartMigrationState markLegacyPartAssetMismatch(
            LegacyPartMigrationKey key) {
        LegacyPartMigrationState current = requiredLegacyPartMigration(key);
        LegacyPartMigrationState updated = current.markAssetMismatch();
        if (!updated.equals(current)) {
            legacyPartMigrations.put(key, updated);
            setDirty();
        }
        return updated;
    }

    /** Decided by the state of the first legacy haendler1 part; an absent state counts as materialized. */
    public synchronized boolean traderEnvironmentMaterialized(UUID settlementUuid) {
        LegacyPartMigrationState state = legacyPartMigrations.get(new LegacyPartMigrationKey(
                settlementUuid, "b7_settlements:legacy/haendler1_part_1_v1"));
        return state == null
                || state.status() == LegacyPartMigrationStatus.MIGRATED
                || state.status() == LegacyPartMigrationStatus.NATIVE_WORLDGEN
                || state.status() == LegacyPartMigrationStatus.PENDING_CONFLICT;
    }

    public synchronized List<LegacyPartMigrationState> legacyPartMigrations() {
        return legacyPartMigrations.values().stream()
                .sorted(Comparator.comparing(LegacyPartMigrationState::key))
                .toList();
    }

    public synchronized LegacyPartMigrationCounts legacyPartMigrationCounts() {
        long pending = legacyPartMigrations.values().stream()
                .filter(state -> state.status() == LegacyPartMigrationStatus.PENDING)
                .count();
        long conflicts = legacyPartMigrations.values().stream()
                .filter(state -> state.status()
                        == LegacyPartMigrationStatus.PENDING_CONFLICT)
                .count();
        long migrated = legacyPartMigrations.values().stream()
                .filter(state -> state.status() == LegacyPartMigrationStatus.MIGRATED)
                .count();
        long nativeWorldgen = legacyPartMigrations.values().stream()
                .filter(state -> state.status()
                        == LegacyPartMigrationStatus.NATIVE_WORLDGEN)
                .count();
        long assetMismatch = legacyPartMigrations.values().stream()
                .filter(state -> state.status()
                        == LegacyPartMigrationStatus.ASSET_MISMATCH)
                .count();
        return new LegacyPartMigrationCounts(
                pending, conflicts, migrated, nativeWorldgen, assetMismatch);
    }

    private LegacyPartMigrationState requiredLegacyPartMigration(LegacyPartMigrationKey key) {
        LegacyPartMigrationState state = legacyPartMigrations.get(key);
        if (state == null) {
            throw new IllegalArgumentException("unknown legacy part migration " + key);
        }
        return state;
    }

    /** Marks the trader as activated, keeping its spawn flag and entity UUID. */
    public synchronized TraderSpawnState markTraderActivated(UUID settlementUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        TraderSpawnState current = traderState(settlementUuid);
        if (current.activated()) return current;
        TraderSpawnState updated = new TraderSpawnState(settlementUuid, true, current.spawned(), current.entityUuid());
        traderStates.put(settlementUuid, updated);
        setDirty();
        return updated;
    }

    /** Stores the trader entity UUID; rejects a different prior claim. */
    public synchronized boolean reserveTraderEntity(UUID settlementUuid, UUID entityUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (entityUuid == null) {
            throw new IllegalArgumentException("trader entity UUID is required");
        }
        TraderSpawnState current = traderState(settlementUuid);
        if (current.entityUuid() != null && !current.entityUuid().equals(entityUuid)) {
            return false;
        }
        TraderSpawnState updated = new TraderSpawnState(
                settlementUuid, true, current.spawned(), entityUuid);
        if (updated.equals(current)) return true;
        traderStates.put(settlementUuid, updated);
        setDirty();
        return true;
    }

    /**
     * Replaces a spawned legacy trader UUID with the settlement's deterministic one and clears the
     * spawned flag; any other prior state is left untouched.
     */
    public synchronized boolean migrateLegacyTraderEntity(
            UUID settlementUuid, UUID legacyEntityUuid, UUID deterministicEntityUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (legacyEntityUuid == null || deterministicEntityUuid == null) {
            throw new IllegalArgumentException("legacy and deterministic trader UUIDs are required");
        }
        if (!TraderIdentity.entityUuid(settlementUuid).equals(deterministicEntityUuid)
                || legacyEntityUuid.equals(deterministicEntityUuid)) {
            return false;
        }
        TraderSpawnState state = traderStates.get(settlementUuid);
        if (state == null || !state.activated() || !state.spawned()
                || !legacyEntityUuid.equals(state.entityUuid())) {
            return false;
        }
        traderStates.put(settlementUuid, new TraderSpawnState(
                settlementUuid, true, false, deterministicEntityUuid));
        setDirty();
        return true;
    }

    public synchronized TraderSpawnState markTraderSpawned(UUID settlementUuid, UUID entityUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (entityUuid == null) {
            throw new IllegalArgumentException("trader entity UUID is required");
        }
        TraderSpawnState current = traderStates.get(settlementUuid);
        if (current != null && current.entityUuid() != null && !current.entityUuid().equals(entityUuid)) {
            throw new IllegalStateException("trader entity UUID changed for " + settlementUuid);
        }
        TraderSpawnState updated = new TraderSpawnState(settlementUuid, true, true, entityUuid);
        if (updated.equals(current)) return current;
        traderStates.put(settlementUuid, updated);
        setDirty();
        return updated;
    }

    /** Records activated sleeper groups for a quest and returns the newly added ones. */
    public synchronized Set<String> activateSleeperGroups(UUID questUuid, Collection<String> groups) {
        if (groups.stream().anyMatch(SettlementIndexSavedData::isSleeperAnchorReceipt)) {
            throw new IllegalArgumentException("internal sleeper receipt namespace is reserved");
        }
        Set<String> activated = activatedSleeperGroups.computeIfAbsent(questUuid, ignored -> new HashSet<>());
        Set<String> newlyActivated = new HashSet<>();
        groups.stream().filter(group -> group != null && !group.isBlank()).forEach(group -> {
            if (activated.add(group)) newlyActivated.add(group);
        });
        if (!newlyActivated.isEmpty()) {
            setDirty();
        }
        return Set.copyOf(newlyActivated);
    }

    public synchronized Set<String> activatedSleeperGroups(UUID questUuid) {
        Set<String> groups = new HashSet<>(activatedSleeperGroups.getOrDefault(questUuid, Set.of()));
        groups.removeIf(SettlementIndexSavedData::isSleeperAnchorReceipt);
        return Set.copyOf(groups);
    }

    /** Receipts are stored among the quest's activated groups under a reserved prefix. */
    public synchronized boolean hasSleeperAnchorReceipt(
            UUID poiUuid, UUID questUuid, String groupId, String anchorId) {
        return ownsObjectiveLease(poiUuid, questUuid) && isIndexedSleeperAnchor(poiUuid, groupId, anchorId)
                && activatedSleeperGroups.getOrDefault(questUuid, Set.of())
                .contains(sleeperAnchorReceipt(poiUuid, groupId, anchorId));
    }

    public synchronized boolean recordSleeperAnchorReceipt(
            UUID poiUuid, UUID questUuid, String groupId, String anchorId) {
        if (!ownsObjectiveLease(poiUuid, questUuid)
                || !isIndexedSleeperAnchor(poiUuid, groupId, anchorId)) {
            return false;
        }
        if (activatedSleeperGroups.computeIfAbsent(questUuid, ignored -> new HashSet<>())
                .add(sleeperAnchorReceipt(poiUuid, groupId, anchorId))) {
            setDirty();
        }
        return true;
    }

    public synchronized void clearMissionActivation(UUID questUuid) {
        if (activatedSleeperGroups.remove(questUuid) != null) {
            setDirty();
        }
    }

    private static String sleeperAnchorReceipt(UUID poiUuid, String groupId, String anchorId) {
        if (poiUuid == null || groupId == null || anchorId == null) {
            throw new IllegalArgumentException("sleeper receipt identity is required");
        }
        return SLEEPER_ANCHOR_RECEIPT_PREFIX + UUID.nameUUIDFromBytes((
                poiUuid + ":" + groupId.length() + ":" + groupId
                        + ":" + anchorId.length() + ":" + anchorId)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isSleeperAnchorReceipt(String value) {
        return value != null && value.startsWith(SLEEPER_ANCHOR_RECEIPT_PREFIX);
    }

    private boolean isIndexedSleeperAnchor(UUID poiUuid, String groupId, String anchorId) {
        PoiRecord poi = pois.get(poiUuid);
        return poi != null && poi.sleeperAnchors().stream()
                .anyMatch(anchor -> Objects.equals(groupId, anchor.groupId())
                        && Objects.equals(anchorId, anchor.anchorId()));
    }

    /** Offers a mission on the POI, or returns the quest's existing mission if it matches POI and capability. */
    public synchronized Optional<MissionProgress> offerMission(UUID poiUuid, UUID questUuid, String capability) {
        MissionProgress existing = missionProgress.get(questUuid);
        if (existing == null) {
            PoiRecord poi = pois.get(poiUuid);
            if (poi == null || capability == null || !poi.supportsCapability(capability)) {
                return Optional.empty();
            }
            MissionProgress offered = new MissionProgress(
                    questUuid, poiUuid, capability, MissionPhase.OFFERED, 1);
            missionProgress.put(questUuid, offered);
            setDirty();
            return Optional.of(offered);
        }
        return existing.poiUuid().equals(poiUuid) && existing.capability().equals(capability)
                ? Optional.of(existing) : Optional.empty();
    }

    public synchronized Optional<MissionProgress> missionProgress(UUID questUuid) {
        return Optional.ofNullable(missionProgress.get(questUuid));
    }

    public synchronized Optional<MissionSleeperThreatPlan> sleeperThreatPlan(UUID questUuid) {
        return Optional.ofNullable(sleeperThreatPlans.get(questUuid));
    }

    /** Stores the plan once for a started mission holding its POI; a stored plan is never replaced. */
    public synchronized boolean recordSleeperThreatPlan(MissionSleeperThreatPlan plan) {
        java.util.Objects.requireNonNull(plan);
        MissionProgress progress = missionProgress.get(plan.missionId());
        if (progress == null || progress.phase() != MissionPhase.STARTED
                || !progress.poiUuid().equals(plan.poiId())
                || progress.revision() != plan.missionRevision()
                || !plan.missionId().equals(reservations.get(plan.poiId()))
                || !activatedSleeperGroups.getOrDefault(plan.missionId(), Set.of()).isEmpty()
                || !plan.matchesPoi(pois.get(plan.poiId()))) {
            return false;
        }
        MissionSleeperThreatPlan existing = sleeperThreatPlans.get(plan.missionId());
        if (existing != null) {
            return existing.equals(plan);
        }
        sleeperThreatPlans.put(plan.missionId(), plan);
        setDirty();
        return true;
    }

    public synchronized boolean transitionMission(UUID questUuid, MissionPhase from, MissionPhase to) {
        MissionProgress progress = missionProgress.get(questUuid);
        if (progress == null || progress.phase() != from || !from.canTransitionTo(to)) return false;
        if (to == MissionPhase.STARTED && !reserve(progress.poiUuid(), questUuid)) return false;
        MissionProgress advanced = progress.advance(to);
        missionProgress.put(questUuid, advanced);
        if (to.terminal()) {
            if (questUuid.equals(reservations.get(progress.poiUuid()))) {
                reservations.remove(progress.poiUuid());
            }
            fetchAssignments.remove(questUuid);
            activatedSleeperGroups.remove(questUuid);
            sleeperThreatPlans.remove(questUuid);
        }
        setDirty();
        return true;
    }

    public synchronized int settlementCount() { return settlements.size(); }
    public synchronized int poiCount() { return pois.size(); }

    public synchronized long generatedStructurePartCount() {
        return settlementStructurePartCounts.values().stream().mapToLong(Integer::longValue).sum();
    }

    String encodeForStorage() {
        synchronized (this) {
            List<Reservation> reservationList = reservations.entrySet().stream().map(entry ->
                    new Reservation(entry.getKey(), entry.getValue())).toList();
            return DtcJson.toJson(new Persistence(
                    List.copyOf(settlements.values()), List.copyOf(pois.values()), reservationList,
                    List.copyOf(fetchAssignments.values()), List.copyOf(blockSnapshots.values()),
                    List.copyOf(traderStates.values()),
                    activatedSleeperGroups.entrySet().stream()
                            .map(entry -> new MissionGroups(entry.getKey(), entry.getValue().stream().sorted().toList()))
                            .toList(),
                    missionProgress.values().stream().sorted(Comparator.comparing(MissionProgress::questUuid)).toList(),
                    settlementStructurePartCounts.entrySet().stream()
                            .map(entry -> new SettlementStructureStats(entry.getKey(), entry.getValue()))
                            .sorted(Comparator.comparing(SettlementStructureStats::settlementUuid)).toList(),
                    legacyPartMigrations.values().stream()
                            .sorted(Comparator.comparing(LegacyPartMigrationState::key)).toList(),
                    requiredTraderSafezones.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .map(entry -> new RequiredTraderSafezone(entry.getValue(), entry.getKey()))
                            .toList(),
                    sleeperThreatPlans.values().stream()
                            .sorted(Comparator.comparing(MissionSleeperThreatPlan::missionId)).toList()));
        }
    }

    private byte[] encodeForStorageBytes() {
        return encodeForStorage().getBytes(StandardCharsets.UTF_8);
    }

    static SettlementIndexSavedData decodeForStorage(String json) {
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("settlement index root must be a JSON object");
        }
        if (element.getAsJsonObject().has("required_trader_safezones")
                && !element.getAsJsonObject().get("required_trader_safezones").isJsonArray()) {
            throw new IllegalArgumentException("required_trader_safezones must be an array when present");
        }
        List<MissionSleeperThreatPlan> threatPlans = element.getAsJsonObject().has("mission_threat_plans")
                ? MissionSleeperThreatJson.readPlans(element.getAsJsonObject().get("mission_threat_plans"))
                : List.of();
        Persistence persistence = DtcJson.fromJson(json, Persistence.class);
        if (persistence == null) {
            throw new IllegalArgumentException("settlement index object could not be decoded");
        }
        if (!safe(persistence.missionThreatPlans()).equals(threatPlans)) {
            throw new IllegalArgumentException("Mission threat-plan decoding differs from strict subformat");
        }
        return new SettlementIndexSavedData(persistence);
    }

    private static SettlementIndexSavedData decodeUtf8Storage(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return decodeForStorage(new String(bytes, StandardCharsets.UTF_8));
    }

    private void rebuildSpatialIndex() {
        installDerivedIndexes(buildDerivedIndexes(settlements.values(), pois.values()));
    }

    private void rebuildMacroPlanTraderChain() {
        macroPlanTraderChain = buildMacroPlanTraderChain(settlements.values(), pois.values()).orElse(null);
    }

    private static DerivedIndexes buildDerivedIndexes(
            Collection<SettlementRecord> settlementRecords, Collection<PoiRecord> poiRecords) {
        SpatialIndex settlementIndex = new SpatialIndex();
        SpatialIndex poiIndex = new SpatialIndex();
        SpatialIndex propertyIndex = new SpatialIndex();
        Map<ResourceLocation, PropertyChunkIndex> propertiesByChunk = new HashMap<>();
        Map<TraderChunkKey, Set<UUID>> traderChunks = new HashMap<>();
        settlementRecords.forEach(record -> addBounds(
                settlementIndex, record.dimension(), record.worldBounds(), record.settlementUuid()));
        poiRecords.forEach(record -> {
            addBounds(poiIndex, record.dimension(), record.missionBounds(), record.poiUuid());
            addBounds(propertyIndex, record.dimension(), record.propertyBounds(), record.poiUuid());
            addPropertyBounds(record, propertiesByChunk);
            addTraderAnchorChunk(record, traderChunks);
            validateLootNodes(record);
        });
        return new DerivedIndexes(settlementIndex, poiIndex, propertyIndex, propertiesByChunk, traderChunks,
                buildLootNodeIndex(poiRecords),
                buildMacroPlanTraderChain(settlementRecords, poiRecords));
    }

    private void installDerivedIndexes(DerivedIndexes indexes) {
        settlementBuckets = indexes.settlementBuckets();
        poiBuckets = indexes.poiBuckets();
        propertyBuckets = indexes.propertyBuckets();
        propertiesByDimensionChunk = indexes.propertiesByDimensionChunk();
        traderSettlementsByAnchorChunk = indexes.traderSettlementsByAnchorChunk();
        lootNodesByChunk = indexes.lootNodesByChunk();
        macroPlanTraderChain = indexes.macroPlanTraderChain().orElse(null);
    }

    /** Builds the tier 1..5 trader chain; any ambiguous or inconsistent tier trader yields no chain. */
    private static Optional<MacroPlanTraderChain.Chain> buildMacroPlanTraderChain(
            Collection<SettlementRecord> settlementRecords,
            Collection<PoiRecord> poiRecords) {
        final String prefix = "dtc_macro_plan_tier_";
        Map<UUID, SettlementRecord> settlements = new HashMap<>();
        for (SettlementRecord record : settlementRecords) {
            if (settlements.put(record.settlementUuid(), record) != null) {
                return Optional.empty();
            }
        }
        Map<Integer, MacroPlanTraderChain.Trader> traders = new HashMap<>();
        for (PoiRecord record : poiRecords) {
            WorldTraderAnchor anchor = record.traderAnchor();
            if (anchor == null || anchor.traderRole() == null
                    || !anchor.traderRole().startsWith(prefix)) {
                continue;
            }
            final int tier;
            try {
                tier = Integer.parseInt(anchor.traderRole().substring(prefix.length()));
            } catch (NumberFormatException ignored) {
                return Optional.empty();
            }
            if (tier < 1 || tier > 5
                    || !(prefix + tier).equals(anchor.traderRole())) {
                return Optional.empty();
            }
            SettlementRecord settlement = settlements.get(record.settlementUuid());
            if (settlement == null || record.poiUuid() == null || anchor.position() == null
                    || settlement.worldBounds() == null
                    || record.worldBounds() == null
                    || !record.poiUuid().equals(settlement.traderPoiUuid())
                    || settlement.poiUuids().stream()
                            .filter(record.poiUuid()::equals).count() != 1
                    || !java.util.Objects.equals(settlement.dimension(), record.dimension())
                    || !java.util.Objects.equals(record.dimension(), anchor.position().dimension())
                    || !java.util.Objects.equals(record.buildingId(), anchor.buildingId())
                    || !contains(settlement.worldBounds(), record.worldBounds())
                    || !record.worldBounds().contains(anchor.position().blockPos())
                    || (anchor.intendedArea() != null && (
                            !java.util.Objects.equals(
                                    record.dimension(), anchor.intendedArea().dimension())
                                    || !contains(record.worldBounds(), anchor.intendedArea().bounds())
                                    || !anchor.intendedArea().contains(anchor.position())))) {
                return Optional.empty();
            }
            final MacroPlanTraderChain.Trader trader;
            try {
                trader = new MacroPlanTraderChain.Trader(
                        tier, settlement.settlementUuid(), record.poiUuid(),
                        TraderIdentity.entityUuid(settlement.settlementUuid()), anchor);
            } catch (IllegalArgumentException | NullPointerException ignored) {
                return Optional.empty();
            }
            if (traders.putIfAbsent(tier, trader) != null) {
                return Optional.empty();
            }
        }
        if (traders.size() != 5) {
            return Optional.empty();
        }
        try {
            return Optional.of(new MacroPlanTraderChain.Chain(
                    IntStream.rangeClosed(1, 5).mapToObj(traders::get).toList()));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private void addPropertyBounds(PoiRecord record) {
        addPropertyBounds(record, propertiesByDimensionChunk);
    }

    private static void addPropertyBounds(
            PoiRecord record, Map<ResourceLocation, PropertyChunkIndex> propertiesByChunk) {
        PropertyChunkIndex index = propertiesByChunk.computeIfAbsent(
                ResourceLocation.parse(record.dimension()), ignored -> new PropertyChunkIndex());
        BlockBox box = record.propertyBounds();
        int minChunkX = Math.floorDiv(box.minX(), 16), maxChunkX = Math.floorDiv(box.maxX(), 16);
        int minChunkZ = Math.floorDiv(box.minZ(), 16), maxChunkZ = Math.floorDiv(box.maxZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                index.add(packChunk(chunkX, chunkZ), box);
            }
        }
    }

    private void addTraderAnchorChunk(PoiRecord record) {
        addTraderAnchorChunk(record, traderSettlementsByAnchorChunk);
    }

    private static void addTraderAnchorChunk(
            PoiRecord record, Map<TraderChunkKey, Set<UUID>> traderChunks) {
        if (record.traderAnchor() != null) {
            WorldPoint point = record.traderAnchor().position();
            long packedChunk = packChunk(Math.floorDiv(point.x(), 16), Math.floorDiv(point.z(), 16));
            traderChunks.computeIfAbsent(new TraderChunkKey(record.dimension(), packedChunk),
                    ignored -> new HashSet<>()).add(record.settlementUuid());
        }
    }

    private static Map<LootChunkKey, Map<Long, LootNodeLookup>> buildLootNodeIndex(
            Collection<PoiRecord> poiRecords) {
        Map<LootChunkKey, Map<Long, LootNodeLookup>> index = new HashMap<>();
        for (PoiRecord record : poiRecords) {
            validateLootNodes(record);
            ensureLootPositionsAvailable(record, index);
            addLootNodes(record, index);
        }
        return index;
    }

    private static void validateLootNodes(PoiRecord record) {
        Set<String> localIds = new HashSet<>();
        for (WorldLootNode node : record.lootNodes()) {
            if (!record.poiUuid().equals(node.poiUuid())) {
                throw new IllegalArgumentException("loot node belongs to another POI: " + node.stableKey());
            }
            if (!localIds.add(node.localNodeId())) {
                throw new IllegalArgumentException("duplicate local loot node ID in POI "
                        + record.poiUuid() + ": " + node.localNodeId());
            }
            if (!record.buildingId().equals(node.assetId())) {
                throw new IllegalArgumentException("loot node asset differs from POI building: "
                        + node.stableKey());
            }
            if (!record.dimension().equals(node.anchor().dimension())) {
                throw new IllegalArgumentException("loot node dimension differs from POI: " + node.stableKey());
            }
            if (node.componentPositions().stream().anyMatch(point ->
                    !record.worldBounds().contains(point.blockPos()))) {
                throw new IllegalArgumentException("loot node component lies outside POI bounds: "
                        + node.stableKey());
            }
        }
    }

    private static void ensureLootPositionsAvailable(
            PoiRecord record, Map<LootChunkKey, Map<Long, LootNodeLookup>> lootIndex) {
        Map<PositionKey, String> nodeKeysByPosition = new HashMap<>();
        for (WorldLootNode node : record.lootNodes()) {
            for (WorldPoint point : node.componentPositions()) {
                String owner = nodeKeysByPosition.putIfAbsent(
                        new PositionKey(point.dimension(), point.blockPos().asLong()), node.stableKey());
                if (owner != null && !owner.equals(node.stableKey())) {
                    throw new IllegalStateException("loot nodes overlap at " + point
                            + ": " + owner + " and " + node.stableKey());
                }
                long packedChunk = packChunk(Math.floorDiv(point.x(), 16), Math.floorDiv(point.z(), 16));
                LootNodeLookup lookup = lootIndex.getOrDefault(new LootChunkKey(point.dimension(), packedChunk), Map.of())
                        .get(point.blockPos().asLong());
                if (lookup != null && !lookup.node().stableKey().equals(node.stableKey())) {
                    throw new IllegalStateException("loot position already belongs to "
                            + lookup.node().stableKey() + ": " + point);
                }
            }
        }
    }

    private static void addLootNodes(PoiRecord record,
            Map<LootChunkKey, Map<Long, LootNodeLookup>> lootIndex) {
        for (WorldLootNode node : record.lootNodes()) {
            LootNodeLookup lookup = new LootNodeLookup(record.settlementUuid(), record.poiUuid(), node);
            for (WorldPoint point : node.componentPositions()) {
                long packedChunk = packChunk(Math.floorDiv(point.x(), 16), Math.floorDiv(point.z(), 16));
                lootIndex.computeIfAbsent(new LootChunkKey(point.dimension(), packedChunk),
                        ignored -> new HashMap<>()).put(point.blockPos().asLong(), lookup);
            }
        }
    }

    private static String failureMessage(RuntimeException e) {
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    private static void addBounds(SpatialIndex index, String dimension, BlockBox box, UUID uuid) {
        index.addBounds(dimension, box, uuid);
    }

    private static void validateRadius(int radius) {
        if (radius < 0 || radius > MAX_QUERY_RADIUS) {
            throw new IllegalArgumentException("radius must be 0.." + MAX_QUERY_RADIUS);
        }
    }

    private static long scaledWeight(double weight) {
        if (!Double.isFinite(weight) || weight <= 0) return 1;
        return Math.max(1, Math.min(1_000_000_000L, Math.round(weight * 1_000)));
    }

    private static long packChunk(int x, int z) {
        return (x & 0xffff_ffffL) | ((z & 0xffff_ffffL) << 32);
    }

    private static <T> List<T> safe(List<T> list) {
        return list == null ? List.of() : list;
    }

    public synchronized List<PoiRecord> wildernessMissionPois() {
        return pois.values().stream().filter(BuriedSearchSite::wilderness).toList();
    }

    public synchronized Optional<MissionProgress> wildernessMissionProgress(UUID poiUuid) {
        return missionProgress.values().stream()
                .filter(progress -> progress.poiUuid().equals(poiUuid))
                .findFirst();
    }

    /** Removes an unreserved wilderness POI that has no unfinished mission. */
    public synchronized boolean retireWildernessPoi(UUID poiUuid) {
        if (!BuriedSearchSite.wilderness(pois.get(poiUuid))
                || reservations.containsKey(poiUuid)
                || missionProgress.values().stream().anyMatch(progress -> progress.poiUuid().equals(poiUuid)
                        && !progress.phase().terminal())) {
            return false;
        }
        pois.remove(poiUuid);
        rebuildSpatialIndex();
        setDirty();
        return true;
    }

    private static final class PropertyBucket {
        private BlockBox[] bounds = new BlockBox[2];
        private int size;
        void add(BlockBox box) {
            if (size == bounds.length) {
                BlockBox[] grown = new BlockBox[bounds.length << 1];
                System.arraycopy(bounds, 0, grown, 0, bounds.length);
                bounds = grown;
            }
            bounds[size++] = box;
        }
        boolean contains(BlockPos pos) {
            for (int i = 0; i < size; i++) {
                if (bounds[i].contains(pos)) return true;
            }
            return false;
        }
    }

    /** Open-addressing table keyed by packed chunk coordinates; callers synchronize access. */
    private static final class PropertyChunkIndex {
        private static final float LOAD_FACTOR = 0.65F;
        private long[] keys = new long[16];
        private PropertyBucket[] values = new PropertyBucket[16];
        private int mask = 15, resizeAt = 10, size;

        PropertyBucket get(long key) {
            for (int slot = slot(key, mask);; slot = (slot + 1) & mask) {
                PropertyBucket bucket = values[slot];
                if (bucket == null) return null;
                if (keys[slot] == key) return bucket;
            }
        }

        void add(long key, BlockBox box) {
            if (size + 1 > resizeAt) resize(keys.length << 1);
            for (int slot = slot(key, mask);; slot = (slot + 1) & mask) {
                PropertyBucket bucket = values[slot];
                if (bucket == null) {
                    keys[slot] = key;
                    PropertyBucket created = new PropertyBucket();
                    created.add(box);
                    values[slot] = created;
                    size++;
                    return;
                }
                if (keys[slot] == key) {
                    bucket.add(box);
                    return;
                }
            }
        }

        private void resize(int capacity) {
            long[] oldKeys = keys;
            PropertyBucket[] oldValues = values;
            keys = new long[capacity];
            values = new PropertyBucket[capacity];
            mask = capacity - 1;
            resizeAt = Math.max(1, (int) (capacity * LOAD_FACTOR));
            for (int oldIndex = 0; oldIndex < oldValues.length; oldIndex++) {
                PropertyBucket bucket = oldValues[oldIndex];
                if (bucket == null) {
                    continue;
                }
                long key = oldKeys[oldIndex];
                int slot = slot(key, mask);
                while (values[slot] != null) {
                    slot = (slot + 1) & mask;
                }
                keys[slot] = key;
                values[slot] = bucket;
            }
        }

        private static int slot(long key, int slotMask) {
            long mixed = (key ^ (key >>> 33)) * 0xff51_afd7_ed55_8ccdL;
            mixed = (mixed ^ (mixed >>> 33)) * 0xc4ce_b9fe_1a85_ec53L;
            return (int) ((mixed ^ (mixed >>> 33)) & slotMask);
        }
    }

    private record TraderChunkKey(String dimension, long chunk) {}

    private record LootChunkKey(String dimension, long chunk) {}

    private record PositionKey(String dimension, long position) {}

    private record DerivedIndexes(
            SpatialIndex settlementBuckets,
            SpatialIndex poiBuckets,
            SpatialIndex propertyBuckets,
            Map<ResourceLocation, PropertyChunkIndex> propertiesByDimensionChunk,
            Map<TraderChunkKey, Set<UUID>> traderSettlementsByAnchorChunk,
            Map<LootChunkKey, Map<Long, LootNodeLookup>> lootNodesByChunk,
            Optional<MacroPlanTraderChain.Chain> macroPlanTraderChain) {}

    /** Result of a loot-node migration run; failures are keyed by POI UUID. */
    public record LootNodeMigrationReport(
            int inspected,
            int migrated,
            int alreadyPopulated,
            int missingDefinition,
            int definitionsWithoutNodes,
            int tombstonedNewlyFreeNodes,
            Map<UUID, String> failures) {
        public LootNodeMigrationReport {
            failures = Collections.unmodifiableMap(new LinkedHashMap<>(failures));
        }
    }

    /** Number of legacy part migrations in each status. */
    public record LegacyPartMigrationCounts(
            long pending,
            long conflicts,
            long migrated,
            long nativeWorldgen,
            long assetMismatch) {}

    private record Persistence(
            List<SettlementRecord> settlements,
            List<PoiRecord> pois,
            List<Reservation> reservations,
            List<FetchAssignment> fetchAssignments,
            List<StoredBlockSnapshot> blockSnapshots,
            List<TraderSpawnState> traderStates,
            List<MissionGroups> missionGroups,
            List<MissionProgress> missions,
            List<SettlementStructureStats> structureStats,
            List<LegacyPartMigrationState> legacyPartMigrations,
            List<RequiredTraderSafezone> requiredTraderSafezones,
            List<MissionSleeperThreatPlan> missionThreatPlans) {}
    private record Reservation(UUID poiUuid, UUID questUuid) {}
    private record MissionGroups(UUID questUuid, List<String> groups) {}

    /** Marks an external capital whose trader requires a safezone. */
    private record RequiredTraderSafezone(String stableOccurrenceId, UUID settlementUuid) {
        private RequiredTraderSafezone {
            if (!ExternalCapitalRegistration.stableSettlementUuid(stableOccurrenceId)
                    .equals(settlementUuid)) {
                throw new IllegalArgumentException("required safezone identity differs from external capital");
            }
        }
    }

    private record SettlementStructureStats(UUID settlementUuid, int structurePartCount) {
        private SettlementStructureStats {
            if (structurePartCount < 0) {
                throw new IllegalArgumentException("negative structure part count");
            }
        }
    }

    /** Per-dimension bucket grid: X bucket columns map to Z buckets holding UUIDs. */
    private static final class SpatialIndex {
        private final Map<String, NavigableMap<Integer, NavigableMap<Integer, Set<UUID>>>> dimensions = new HashMap<>();

        void clear() { dimensions.clear(); }

        void addBounds(String dimension, BlockBox box, UUID uuid) {
            int minBucketX = Math.floorDiv(box.minX(), BUCKET_SIZE);
            int maxBucketX = Math.floorDiv(box.maxX(), BUCKET_SIZE);
            int minBucketZ = Math.floorDiv(box.minZ(), BUCKET_SIZE);
            int maxBucketZ = Math.floorDiv(box.maxZ(), BUCKET_SIZE);
            NavigableMap<Integer, NavigableMap<Integer, Set<UUID>>> columns = dimensions.computeIfAbsent(
                    dimension, ignored -> new TreeMap<>());
            for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
                NavigableMap<Integer, Set<UUID>> rows = columns.computeIfAbsent(bucketX, ignored -> new TreeMap<>());
                for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                    rows.computeIfAbsent(bucketZ, ignored -> new HashSet<>()).add(uuid);
                }
            }
        }

        SpatialQuery query(String dimension, BlockPos pos, int radius) {
            int minBucketX = Math.floorDiv(pos.getX() - radius, BUCKET_SIZE);
            int maxBucketX = Math.floorDiv(pos.getX() + radius, BUCKET_SIZE);
            int minBucketZ = Math.floorDiv(pos.getZ() - radius, BUCKET_SIZE);
            int maxBucketZ = Math.floorDiv(pos.getZ() + radius, BUCKET_SIZE);
            long bucketCount = (minBucketX <= maxBucketX ? (long) maxBucketX - minBucketX + 1L : 0L)
                    * (minBucketZ <= maxBucketZ ? (long) maxBucketZ - minBucketZ + 1L : 0L);
            if (bucketCount == 0L) return new SpatialQuery(Set.of(), new SpatialQueryStats(0L, 0, 0));

            NavigableMap<Integer, NavigableMap<Integer, Set<UUID>>> columns = dimensions.get(dimension);
            if (columns == null || columns.isEmpty()) {
                return new SpatialQuery(Set.of(), new SpatialQueryStats(bucketCount, 0, 0));
            }
            Set<UUID> ids = new HashSet<>();
            int columnVisits = 0;
            int bucketVisits = 0;
            for (NavigableMap<Integer, Set<UUID>> rows : columns.subMap(minBucketX, true, maxBucketX, true).values()) {
                columnVisits++;
                Collection<Set<UUID>> buckets = rows.subMap(minBucketZ, true, maxBucketZ, true).values();
                for (Set<UUID> bucket : buckets) {
                    bucketVisits++;
                    ids.addAll(bucket);
                }
            }
            return new SpatialQuery(ids, new SpatialQueryStats(bucketCount, columnVisits, bucketVisits));
        }
    }

    private record SpatialQuery(Set<UUID> candidateIds, SpatialQueryStats stats) {}

    record SpatialQueryStats(
            long cartesianBucketCount,
            int occupiedColumnVisits,
            int occupiedBucketVisits) {}
}

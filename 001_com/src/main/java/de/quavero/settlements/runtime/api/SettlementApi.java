/*
 * Declares what sibling addons can do with the settlement index: search for settlements and
 * mission POIs around a position, read a POI's anchors, rooms and fetch candidates by UUID,
 * reserve and release POIs per expedition, query trader anchors and safezones, select fetch
 * candidates, and register settlements, POIs, external mission POIs and external capitals. Only
 * signatures appear here, so every behaviour comes from the implementing class.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Public settlement index API for sibling addons; {@link DtcSettlementsApi#get} hands out the server's instance. */
public interface SettlementApi {
    List<SettlementRecord> findSettlementsAround(ServerLevel level, BlockPos position, int blocks);

    /**
     * Horizontal and vertical extents are passed separately rather than as one radius.
     */
    List<PoiRecord> findMissionPoisAround(ServerLevel level, BlockPos position, int horizontal, int vertical);

    java.util.Optional<PoiRecord> getPoiByUuid(UUID poiUuid);

    /**
     * The boolean result tells the caller whether this expedition's reservation took effect.
     */
    boolean reservePoi(UUID expeditionUuid, UUID poiUuid);

    boolean releasePoi(UUID expeditionUuid, UUID poiUuid);

    java.util.Optional<WorldRallyAnchor> getRallyAnchor(UUID missionPoiUuid);

    List<WorldSleeperAnchor> getSleeperAnchors(UUID missionPoiUuid);

    List<WorldRoom> getRooms(UUID missionPoiUuid);

    List<WorldFetchCandidate> getFetchCandidates(UUID missionPoiUuid);

    java.util.Optional<WorldTraderAnchor> getTraderAnchor(UUID settlementUuid);

    java.util.Optional<TraderSafezoneGeometry> getTraderSafezone(UUID settlementUuid);

    void registerExternalTraderSafezone(String ownerId, TraderSafezoneGeometry geometry);

    /**
     * The validator lets the caller veto candidates; an empty Optional means no assignment was
     * made.
     */
    java.util.Optional<FetchAssignment> selectFetchCandidate(UUID missionPlanId, UUID candidateId, int proofVersion, Predicate<WorldFetchCandidate> validator);

    void registerSettlement(SettlementRecord settlement);

    void registerPoi(PoiRecord poi);

    /**
     * The returned outcome separates a first registration from a repeated one.
     */
    ExternalMissionPoiRegistration registerExternalMissionPoi(UUID volumeUuid, String ownerId, PoiRecord candidate);

    ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(UUID regionUuid, UUID lifecycleUuid, String ownerId, PoiRecord candidate);

    ExternalCapitalRegistration registerExternalCapital(String ownerId, SettlementRecord settlement, PoiRecord trader);

    ExternalCapitalRegistration registerExternalCapitalWithTraderSafezone(String ownerId, SettlementRecord settlement, PoiRecord trader, TraderSafezoneGeometry geometry);
}

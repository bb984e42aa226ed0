/*
 * Gives callers a SettlementApi view of one server's persisted settlement index. It covers lookups
 * of settlements, mission POIs and their anchors, rooms and fetch candidates, POI reservation, and
 * registration of settlements, POIs, external capitals and trader safezones. Each call re-reads
 * the index saved data from the server, so the view holds no state beyond the server reference.
 * External registrations are refused off the server thread. Registering a capital with a safezone
 * follows a fixed order: validate the geometry binding, register the capital, then bind the
 * safezone and notify the safezone service.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Public integration façade for sibling DTC addons. */
public final class DtcSettlementsApi {
    private DtcSettlementsApi() {}

    /**
     * Builds a fresh view on every call, holding nothing but the server; a null server fails here
     * rather than at the first lookup.
     */
    public static SettlementApi get(MinecraftServer server) {
        return new SavedDataApi(Objects.requireNonNull(server, "server"));
    }

    /**
     * Validation runs before any index change, so an invalid geometry throws while the capital is
     * still unregistered.
     */
    static ExternalCapitalRegistration registerWithSafezone(SettlementIndexSavedData data,
                                                            String ownerId,
                                                            SettlementRecord settlement,
                                                            PoiRecord traderPoi,
                                                            TraderSafezoneGeometry geometry,
                                                            Runnable bind) {
        Objects.requireNonNull(data, "index");
        Objects.requireNonNull(bind, "bind");
        // Validate the safezone binding before the capital is registered.
        TraderSafezoneSavedData.validateBinding(ownerId, settlement, traderPoi, geometry);
        ExternalCapitalRegistration registration =
                data.registerExternalCapitalRequiringSafezone(ownerId, settlement, traderPoi);
        // The callback passed by registerExternalCapitalWithTraderSafezone finds the settlement
        // and trader POI through their stable UUIDs, so it needs the registration above to have
        // stored them first.
        bind.run();
        return registration;
    }

    /**
     * Holds only the server reference; every method resolves the saved data it needs at call time.
     */
    private record SavedDataApi(MinecraftServer server) implements SettlementApi {
        /**
         * Fetched anew for every API call instead of being cached in the record, so each method
         * sees the server's current index instance.
         */
        private SettlementIndexSavedData index() {
            return SettlementIndexSavedData.get(server);
        }

        @Override
        public List<SettlementRecord> findSettlementsAround(ServerLevel level, BlockPos position, int blocks) {
            // The index keys levels by the dimension's resource location string, so lookups only
            // match records stored under the same dimension id.
            return index().findSettlements(level.dimension().location().toString(), position, blocks);
        }

        @Override
        public List<PoiRecord> findMissionPoisAround(ServerLevel level, BlockPos position, int horizontal, int vertical) {
            return index().findPois(level.dimension().location().toString(), position, horizontal, vertical);
        }

        @Override
        public java.util.Optional<PoiRecord> getPoiByUuid(UUID poiUuid) {
            return index().poi(poiUuid);
        }

        @Override
        public boolean reservePoi(UUID expeditionUuid, UUID poiUuid) {
            return index().reserve(poiUuid, expeditionUuid);
        }

        @Override
        public boolean releasePoi(UUID expeditionUuid, UUID poiUuid) {
            return index().release(poiUuid, expeditionUuid);
        }

        @Override
        public java.util.Optional<WorldRallyAnchor> getRallyAnchor(UUID missionPoiUuid) {
            // Picks one anchor: anchors are sorted by primary in reversed natural order, so the
            // highest primary value wins, and ties go to the smallest anchorId. A missing POI or
            // an empty anchor list yields empty.
            return index().poi(missionPoiUuid).flatMap(poi -> poi.rallyAnchors().stream()
                    .sorted(Comparator.comparing(WorldRallyAnchor::primary).reversed()
                            .thenComparing(WorldRallyAnchor::anchorId))
                    .findFirst());
        }

        @Override
        public List<WorldSleeperAnchor> getSleeperAnchors(UUID missionPoiUuid) {
            return index().poi(missionPoiUuid).map(PoiRecord::sleeperAnchors).orElse(List.of());
        }

        @Override
        public List<WorldRoom> getRooms(UUID missionPoiUuid) {
            return index().poi(missionPoiUuid).map(PoiRecord::rooms).orElse(List.of());
        }

        @Override
        public List<WorldFetchCandidate> getFetchCandidates(UUID missionPoiUuid) {
            return index().poi(missionPoiUuid).map(PoiRecord::fetchCandidates).orElse(List.of());
        }

        @Override
        public java.util.Optional<WorldTraderAnchor> getTraderAnchor(UUID settlementUuid) {
            // Resolves the settlement UUID to its trader POI UUID and then to that POI. An unknown
            // settlement, a settlement with no trader POI UUID or an unknown POI each give empty.
            return index().settlement(settlementUuid).map(SettlementRecord::traderPoiUuid)
                    .flatMap(uuid -> uuid == null
                            ? java.util.Optional.empty()
                            : index().poi(uuid))
                    .map(PoiRecord::traderAnchor);
        }

        @Override
        public java.util.Optional<TraderSafezoneGeometry> getTraderSafezone(UUID settlementUuid) {
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            // Uses find rather than get; a null result means no safezone exists for any
            // settlement, so empty is returned.
            TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
            return data == null ? java.util.Optional.empty()
                    : data.state(settlementUuid).map(TraderSafezoneSavedData.View::geometry);
        }

        @Override
        public void registerExternalTraderSafezone(String ownerId, TraderSafezoneGeometry geometry) {
            // Checked before any lookup, so an off-thread call changes nothing.
            if (!server.isSameThread()) {
                throw new IllegalStateException("external trader safezones require the Minecraft server thread");
            }
            // Both UUIDs derive only from ownerId, so the capital and trader POI must already be
            // registered under this same owner id or the lookups below throw.
            UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(ownerId);
            UUID poiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(ownerId);
            SettlementRecord settlement = index().settlement(settlementUuid).orElseThrow(
                    () -> new IllegalStateException("safezone capital is not registered"));
            PoiRecord poi = index().poi(poiUuid).orElseThrow(
                    () -> new IllegalStateException("safezone canonical trader is not registered"));
            // The geometry is bound in saved data first; the service is notified only after bind
            // returns without throwing.
            TraderSafezoneSavedData.get(server).bind(ownerId, settlement, poi, geometry);
            TraderSafezoneService
                    .onGeometryBound(server);
        }

        @Override
        public java.util.Optional<FetchAssignment> selectFetchCandidate(UUID missionPlanId, UUID candidateId,
                                                                        int proofVersion,
                                                                        Predicate<WorldFetchCandidate> validator) {
            return index().selectFetch(missionPlanId, candidateId, proofVersion, validator);
        }

        @Override
        public void registerSettlement(SettlementRecord settlement) {
            index().registerSettlement(settlement);
        }

        @Override
        public void registerPoi(PoiRecord poi) {
            index().registerPoi(poi);
        }

        @Override
        public ExternalMissionPoiRegistration registerExternalMissionPoi(UUID volumeUuid, String ownerId, PoiRecord candidate) {
            // The thread guard comes before the index access, so an off-thread call fails without
            // touching saved data; the two registration methods below follow the same pattern.
            if (!server.isSameThread()) {
                throw new IllegalStateException("external mission POIs may only be registered on the Minecraft server thread");
            }
            return index().registerExternalMissionPoi(volumeUuid, ownerId, candidate);
        }

        @Override
        public ExternalMissionPoiRegistration registerExternalRegionalMissionPoi(UUID regionUuid, UUID lifecycleUuid,
                String ownerId, PoiRecord candidate) {
            if (!server.isSameThread()) {
                throw new IllegalStateException("external regional mission POIs may only be registered on the Minecraft server thread");
            }
            return index().registerExternalRegionalMissionPoi(regionUuid, lifecycleUuid, ownerId, candidate);
        }

        @Override
        public ExternalCapitalRegistration registerExternalCapital(String ownerId, SettlementRecord settlement, PoiRecord trader) {
            if (!server.isSameThread()) {
                throw new IllegalStateException("external capitals may only be registered on the Minecraft server thread");
            }
            return index().registerExternalCapital(ownerId, settlement, trader);
        }

        @Override
        public ExternalCapitalRegistration registerExternalCapitalWithTraderSafezone(String ownerId,
                                                                                     SettlementRecord settlement,
                                                                                     PoiRecord trader,
                                                                                     TraderSafezoneGeometry geometry) {
            if (!server.isSameThread()) {
                throw new IllegalStateException("external capital safezones require the Minecraft server thread");
            }
            // The safezone callback reuses registerExternalTraderSafezone, so its thread check and
            // UUID lookups also apply once the capital is registered.
            return registerWithSafezone(index(), ownerId, settlement, trader, geometry,
                    () -> registerExternalTraderSafezone(ownerId, geometry));
        }
    }
}

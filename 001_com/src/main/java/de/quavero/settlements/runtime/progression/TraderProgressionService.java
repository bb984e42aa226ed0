/*
 * Runs a player's trader-driven tier progression, but only on an overworld built by the V10 city
 * chunk generator whose bound zone layout was made from the currently loaded biome-progression
 * definition. Each public call resolves a fresh Context that pairs the progression snapshot with
 * the trader chain. If resolution fails, the call returns an inactive, empty or ineligible result.
 * Per-player state lives in TraderProgressionSavedData. Successful missions count toward a tier's
 * threshold. A claim at the tier's trader records the route to the next tier's settlement and
 * grants the zone's protection. Before a persisted route is shown or completed, it is checked
 * against the chain.
 */
package de.quavero.settlements.runtime.progression;

import de.ixvenia.dtccore.api.ProtectionApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.B7Auftrag;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TraderProgressionService {
    /**
     * Mirrors the saved-data claim statuses one to one. INACTIVE_WORLD and UNAVAILABLE are
     * produced only by this service, before the saved data is consulted.
     */
    public enum ClaimStatus {
        CLAIMED,
        ALREADY_CLAIMED,
        NOT_READY,
        WRONG_TIER,
        WRONG_TRADER,
        ACTIVE_ROUTE,
        INACTIVE_WORLD,
        UNAVAILABLE
    }

    /**
     * ALREADY_CLAIMED also counts as success, so a repeated claim looks the same to callers as the
     * first one. protectionGranted carries ProtectionApi.grant's answer for this call.
     */
    public record ClaimOutcome(ClaimStatus status, boolean protectionGranted) {
        public boolean success() {
            return status == ClaimStatus.CLAIMED || status == ClaimStatus.ALREADY_CLAIMED;
        }
    }

    public record RouteOffer(String claimId, int sourceTier, int unlockedTier, int threshold, MarkerView target) {}
    public record ActiveRouteView(int sourceTier, int targetTier, MarkerView target) {}
    public record MarkerView(String targetKey, UUID settlementUuid, String name, String symbol, int tier, WorldPoint position, boolean routeTarget) {}
    public record PlayerView(
            boolean progressionActive,
            int highestUnlockedTier,
            int responsibleTraderTier,
            int progress,
            int threshold,
            RouteOffer routeOffer,
            ActiveRouteView activeRoute,
            boolean finalTierUnlocked
    ) {
        /**
         * The neutral view used when progression is off: tier 1, progress 0 of threshold 1, no
         * offer, no route, final tier not unlocked.
         */
        private static PlayerView inactive() {
            return new PlayerView(false, 1, 1, 0, 1, null, null, false);
        }
    }

    public boolean active(MinecraftServer server) {
        return context(server).isPresent();
    }

    /**
     * Reads the player's record and pairs it with the zone for their tier. The route offer appears
     * only if this trader may offer one right now.
     */
    public PlayerView view(ServerPlayer player, UUID traderUuid) {
        var context = context(player.level().getServer());
        if (context.isEmpty()) return PlayerView.inactive();
        var resolved = context.orElseThrow();
        var progress = TraderProgressionSavedData.get(player.level().getServer()).player(player.getUUID());
        // Zones exist only for tiers 1 to 5, so a player at final tier 6 is shown tier 5. For
        // highest 6, the view uses zone 5's threshold and missionCount(5), and finalTierUnlocked
        // is true because 6 >= 6.
        int tier = Math.min(5, progress.highestUnlockedTier());
        var zone = zoneForTier(resolved.progression(), tier);
        int threshold = zone.missionThreshold();
        RouteOffer offer = availableRoute(resolved, progress, traderUuid, zone).orElse(null);
        ActiveRouteView active = activeRouteView(resolved, progress).orElse(null);
        return new PlayerView(
                true,
                progress.highestUnlockedTier(),
                progress.responsibleTraderTier(),
                progress.missionCount(tier),
                threshold,
                offer,
                active,
                progress.highestUnlockedTier() >= resolved.progression().definition().finalUnlockTier()
        );
    }

    /**
     * Counts a mission only when progression is active, the mission type and tier are countable,
     * the player is below tier 6, and missionTier does not exceed their highest tier. The
     * threshold always comes from the player's highest tier. For example, highest 3 with
     * missionTier 2 is counted against zone 3's threshold.
     */
    public TraderProgressionSavedData.MissionCountResult recordSuccessfulNormalMission(
            ServerPlayer player,
            UUID traderUuid,
            MissionRewardService.MissionType type,
            int missionTier
    ) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null || !isCountableNormalMission(type, missionTier)) {
            return new TraderProgressionSavedData.MissionCountResult(
                    TraderProgressionSavedData.MissionCountStatus.INELIGIBLE, 0, 1);
        }
        var data = TraderProgressionSavedData.get(player.level().getServer());
        int highest = data.player(player.getUUID()).highestUnlockedTier();
        // Tier 6 has no zone, so zoneForTier would throw. The ineligible result therefore still
        // reports the stored count for any highest tier from 1 to 6, and 0 otherwise.
        if (highest >= 6 || missionTier > highest) {
            return new TraderProgressionSavedData.MissionCountResult(
                    TraderProgressionSavedData.MissionCountStatus.INELIGIBLE,
                    highest >= 1 && highest <= 6 ? data.player(player.getUUID()).missionCount(highest) : 0, 1);
        }
        var zone = zoneForTier(context.progression(), highest);
        return data.countSuccessfulMission(player.getUUID(), traderUuid, missionTier, zone.missionThreshold());
    }

    /**
     * Route-opening missions never count, and neither does any tier outside 1 to 5.
     */
    static boolean isCountableNormalMission(MissionRewardService.MissionType type, int missionTier) {
        return type != MissionRewardService.MissionType.OPEN_TRADE_ROUTE
                && missionTier >= 1 && missionTier <= 5;
    }

    /**
     * Looks up the first zone whose claimId matches, then requires that the calling trader is the
     * settlement for that zone's tier. The saved data decides readiness, tier and route conflicts.
     */
    public ClaimOutcome claim(ServerPlayer player, UUID traderUuid, String claimId) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null) return new ClaimOutcome(ClaimStatus.INACTIVE_WORLD, false);
        var zone = context.progression().definition().zones().stream()
                .filter(candidate -> candidate.claimId().equals(claimId))
                .findFirst().orElse(null);
        if (zone == null) return new ClaimOutcome(ClaimStatus.UNAVAILABLE, false);
        UUID source = settlementForTier(context.chain(), zone.tier());
        if (!source.equals(traderUuid)) {
            return new ClaimOutcome(ClaimStatus.WRONG_TRADER, false);
        }
        // A zone without a route target, the last one under the V10 contract, stores no target
        // settlement.
        UUID target = zone.routeTarget() == null ? null : settlementForTier(context.chain(), zone.unlockedTier());
        var result = TraderProgressionSavedData.get(player.level().getServer()).claim(
                player.getUUID(), zone.claimId(), zone.tier(), zone.unlockedTier(), zone.missionThreshold(),
                source, target);
        ClaimStatus status = map(result.status());
        // Every failure status from the saved data is returned without granting anything.
        if (status != ClaimStatus.CLAIMED && status != ClaimStatus.ALREADY_CLAIMED) {
            return new ClaimOutcome(status, false);
        }
        // This also runs for ALREADY_CLAIMED, so claiming again re-grants a protection the player
        // no longer has.
        boolean protection = grantProtection(player, zone.protectionUnlock());
        // Re-syncs every claimed zone with the current chain, not just the zone claimed here.
        reconcile(player);
        return new ClaimOutcome(
                result.status() == TraderProgressionSavedData.ClaimStatus.CLAIMED
                        ? ClaimStatus.CLAIMED : ClaimStatus.ALREADY_CLAIMED,
                protection
        );
    }

    /**
     * Completes the active route only if its stored settlements still match the chain.
     * requireCanonicalRoute throws otherwise, so a route is never completed against a different
     * settlement.
     */
    public TraderProgressionSavedData.RouteCompletionResult completeRouteAtTrader(
            ServerPlayer player,
            UUID traderUuid
    ) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null) return TraderProgressionSavedData.RouteCompletionResult.NO_ACTIVE_ROUTE;
        var data = TraderProgressionSavedData.get(player.level().getServer());
        var route = data.player(player.getUUID()).activeRoute();
        if (route == null) return TraderProgressionSavedData.RouteCompletionResult.NO_ACTIVE_ROUTE;
        requireCanonicalRoute(context.chain(), route);
        return data.completeRoute(player.getUUID(), traderUuid);
    }

    /**
     * For every zone the player has claimed, rewrites the stored source and target with the
     * chain's current settlements and grants the zone's protection again.
     */
    public void reconcile(ServerPlayer player) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null) return;
        var data = TraderProgressionSavedData.get(player.level().getServer());
        var progress = data.player(player.getUUID());
        for (var zone : context.progression().definition().zones()) {
            if (!progress.claimed(zone.claimId())) continue;
            UUID source = settlementForTier(context.chain(), zone.tier());
            UUID target = zone.routeTarget() == null ? null
                    : settlementForTier(context.chain(), zone.unlockedTier());
            data.repairClaim(player.getUUID(), zone.claimId(), zone.tier(), zone.unlockedTier(),
                    source, target);
            grantProtection(player, zone.protectionUnlock());
            // The record is read again after each repair so the next zone's claimed check sees the
            // state repairClaim left behind.
            progress = data.player(player.getUUID());
        }
    }

    /**
     * Points at the settlement for the active route's target tier and flags it as a route target.
     * This throws if the stored route no longer matches the chain.
     */
    public Optional<MarkerView> activeRouteMarker(ServerPlayer player) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null) return Optional.empty();
        var route = TraderProgressionSavedData.get(player.level().getServer())
                .player(player.getUUID()).activeRoute();
        if (route == null) return Optional.empty();
        requireCanonicalRoute(context.chain(), route);
        return Optional.of(markerForTier(context, route.targetTier(), true));
    }

    /**
     * Always yields a marker while progression is active. It can still throw if the stored
     * responsible tier has no zone.
     */
    public Optional<MarkerView> responsibleTraderMarker(ServerPlayer player) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null) return Optional.empty();
        int tier = TraderProgressionSavedData.get(player.level().getServer())
                .player(player.getUUID()).responsibleTraderTier();
        return Optional.of(markerForTier(context, tier, false));
    }

    /**
     * Empty when the trader UUID is not part of the resolved chain.
     */
    public Optional<MarkerView> markerForSettlement(ServerPlayer player, UUID traderUuid) {
        var context = context(player.level().getServer()).orElse(null);
        if (context == null) return Optional.empty();
        return context.chain().trader(traderUuid)
                .map(trader -> marker(context, trader, false));
    }

    /**
     * Accepts mission numbers 1 to 6. Number 6 maps to the tier 5 settlement through Math.min(5,
     * 6) = 5.
     */
    public Optional<UUID> missionSettlement(MinecraftServer server, int missionNumber) {
        if (missionNumber < 1 || missionNumber > 6) return Optional.empty();
        return context(server)
                .map(context -> settlementForTier(context.chain(), Math.min(5, missionNumber)));
    }

    static UUID settlementForTier(MacroPlanTraderChain.Chain chain, int tier) {
        return chain.traderForTier(tier).settlementUuid();
    }

    /**
     * Built only by context(), after the hash and contract checks pass, so holders can assume five
     * ordered zones.
     */
    private record Context(
            BiomeProgressionCatalog.Snapshot progression,
            MacroPlanTraderChain.Chain chain
    ) {}

    /**
     * Compares both settlements stored in a route with the ones the chain currently assigns to
     * those tiers, and throws on any difference.
     */
    private static void requireCanonicalRoute(
            MacroPlanTraderChain.Chain chain,
            TraderProgressionSavedData.ActiveRoute route
    ) {
        UUID source = settlementForTier(chain, route.sourceTier());
        UUID target = settlementForTier(chain, route.targetTier());
        if (!source.equals(route.sourceSettlement())
                || !target.equals(route.targetSettlement())) {
            throw new IllegalStateException(
                    "persisted route identity differs from the indexed V10 MacroPlan trader chain");
        }
    }

    /**
     * Builds an offer from the zone for the player's tier. The target marker is included only when
     * the zone routes onward.
     */
    private static Optional<RouteOffer> availableRoute(
            Context context,
            TraderProgressionSavedData.PlayerProgress progress,
            UUID traderUuid,
            BiomeProgressionDefinition.ZoneDefinition zone
    ) {
        UUID source = settlementForTier(context.chain(), zone.tier());
        if (!eligibleForOffer(progress, zone, traderUuid, source)) {
            return Optional.empty();
        }
        MarkerView target = zone.routeTarget() == null ? null
                : markerForTier(context, zone.unlockedTier(), true);
        return Optional.of(new RouteOffer(
                zone.claimId(), zone.tier(), zone.unlockedTier(), zone.missionThreshold(), target));
    }

    /**
     * Every condition must hold. For example, a player below tier 6 with responsible tier 2, 8
     * missions of a threshold of 8, no active route and the zone unclaimed gets an offer, but only
     * from the tier 2 settlement's trader.
     */
    static boolean eligibleForOffer(
            TraderProgressionSavedData.PlayerProgress progress,
            BiomeProgressionDefinition.ZoneDefinition zone,
            UUID traderUuid,
            UUID sourceSettlement
    ) {
        return progress.highestUnlockedTier() <= 5
                && progress.activeRoute() == null
                && progress.responsibleTraderTier() == zone.tier()
                && progress.missionCount(zone.tier()) >= zone.missionThreshold()
                && !progress.claimedIds().contains(zone.claimId())
                && sourceSettlement.equals(traderUuid);
    }

    /**
     * Throws instead of showing a route whose stored settlements differ from the chain.
     */
    private static Optional<ActiveRouteView> activeRouteView(
            Context context,
            TraderProgressionSavedData.PlayerProgress progress
    ) {
        var route = progress.activeRoute();
        if (route == null) return Optional.empty();
        requireCanonicalRoute(context.chain(), route);
        return Optional.of(new ActiveRouteView(
                route.sourceTier(), route.targetTier(), markerForTier(context, route.targetTier(), true)));
    }

    /**
     * Resolves the chain's trader for the tier, then builds the marker from it.
     */
    private static MarkerView markerForTier(Context context, int tier, boolean routeTarget) {
        return marker(context, context.chain().traderForTier(tier), routeTarget);
    }

    /**
     * The key is derived from the trader entity UUID. Name and symbol come from the zone matching
     * the trader's tier, and the position from the trader's anchor.
     */
    private static MarkerView marker(
            Context context,
            MacroPlanTraderChain.Trader trader,
            boolean routeTarget
    ) {
        var zone = zoneForTier(context.progression(), trader.tier());
        String key = "b7_settlements:trader/" + trader.traderEntityUuid();
        return new MarkerView(
                key,
                trader.settlementUuid(),
                B7Auftrag.haendlerName(zone.marker()),
                zone.marker().symbol().name(),
                trader.tier(),
                trader.anchor().position(),
                routeTarget
        );
    }

    /**
     * Returns the first zone with the given tier. Any tier without a zone, such as 6, throws
     * IllegalStateException.
     */
    private static BiomeProgressionDefinition.ZoneDefinition zoneForTier(
            BiomeProgressionCatalog.Snapshot progression,
            int tier
    ) {
        return progression.definition().zones().stream()
                .filter(zone -> zone.tier() == tier)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("progression has no zone for tier " + tier));
    }

    /**
     * Returns false when the zone unlocks nothing. Otherwise it maps the unlock to its
     * ProtectionType and returns ProtectionApi.grant's result.
     */
    private static boolean grantProtection(
            ServerPlayer player,
            BiomeProgressionDefinition.ProtectionUnlock unlock
    ) {
        if (unlock == null) return false;
        ProtectionType type = switch (unlock) {
            case SMOKE -> ProtectionType.SMOKE_FILTER;
            case HEAT -> ProtectionType.HEAT_PROTECTION;
            case COLD -> ProtectionType.COLD_PROTECTION;
            case RADIATION -> ProtectionType.RADIATION_PROTECTION;
        };
        return ProtectionApi.grant(player, type);
    }

    /**
     * A total one-to-one mapping. A new saved-data status would not compile here until a case is
     * added.
     */
    private static ClaimStatus map(TraderProgressionSavedData.ClaimStatus status) {
        return switch (status) {
            case CLAIMED -> ClaimStatus.CLAIMED;
            case ALREADY_CLAIMED -> ClaimStatus.ALREADY_CLAIMED;
            case NOT_READY -> ClaimStatus.NOT_READY;
            case WRONG_TIER -> ClaimStatus.WRONG_TIER;
            case WRONG_TRADER -> ClaimStatus.WRONG_TRADER;
            case ACTIVE_ROUTE -> ClaimStatus.ACTIVE_ROUTE;
        };
    }

    /**
     * Checks run in order: the overworld generator type, a bound layout, catalog lookup, loaded
     * state, hash match, the V10 contract, then the chain. Every failed check before the contract
     * returns empty.
     */
    private static Optional<Context> context(MinecraftServer server) {
        if (!(server.overworld().getChunkSource().getGenerator()
                instanceof DtcCityWorldV10ChunkGenerator generator)) {
            return Optional.empty();
        }
        ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElse(null);
        if (layout == null) return Optional.empty();
        BiomeProgressionCatalog.Snapshot progression;
        try {
            progression = RuntimeCatalogContexts.get().require(server.overworld()).biomeProgression();
        } catch (IllegalStateException exception) {
            return Optional.empty();
        }
        // A hash mismatch means the layout was built from a different progression definition, so
        // its tiers cannot be trusted.
        if (!progression.loaded() || !progression.definitionHash().equals(layout.progressionHash())) {
            return Optional.empty();
        }
        // Unlike the earlier checks, a contract violation throws instead of disabling progression.
        requireV10ProgressionContract(progression);
        // Empty when the trader chain cannot be resolved for this server.
        return MacroPlanTraderChain.resolve(server)
                .map(chain -> new Context(progression, chain));
    }

    /**
     * Requires exactly five zones and final tier 6. Zone i (0-based) must have tier i+1, unlock
     * tier i+2, and map to the i-th MacroZone in progressionOrder. For example, index 4 must be
     * tier 5, unlock 6, and have no route target.
     */
    private static void requireV10ProgressionContract(
            BiomeProgressionCatalog.Snapshot progression) {
        var zones = progression.definition().zones();
        if (zones.size() != 5 || progression.definition().finalUnlockTier() != 6) {
            throw new IllegalStateException(
                    "V10 progression must contain five MacroPlan tiers and final Tier 6");
        }
        for (int index = 0; index < zones.size(); index++) {
            var zone = zones.get(index);
            var macroZone = MacroZone.progressionOrder().get(index);
            // The last zone has no route target; every other zone must route to the next zone in order.
            int target = index == zones.size() - 1
                    ? zone.routeTarget() == null ? 1 : 0
                    : zone.routeTarget() == MacroZone.progressionOrder().get(index + 1)
                    .progressionZoneId() ? 1 : 0;
            if (zone.tier() != index + 1
                    || MacroZone.fromProgressionZone(zone.zoneId()) != macroZone
                    || zone.unlockedTier() != index + 2 || target == 0) {
                throw new IllegalStateException(
                        "progression definition differs from the V10 MacroPlan order at tier "
                                + (index + 1));
            }
        }
    }

}

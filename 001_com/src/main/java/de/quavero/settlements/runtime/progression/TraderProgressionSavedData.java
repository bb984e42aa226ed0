/*
 * Stores each player's trader progression for the server and persists the whole set as one JSON
 * string. A player starts at tier 1 with zero mission counts. Successful missions raise the count
 * of the highest unlocked tier. A claim unlocks the next tier and may open a route to another
 * settlement, and completing that route moves the responsible trader tier up to the unlocked tier.
 * Each mutator is synchronized, calls requireUsable, stores a copy of the player's PlayerProgress
 * with the revision raised by one, and calls setDirty. Payloads that fail to decode are kept
 * quarantined and written back verbatim by encode.
 */
package de.quavero.settlements.runtime.progression;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Server-wide saved data holding the trader progression of each player.
 */
public final class TraderProgressionSavedData extends GuardedTraderSavedData {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Mission counts always hold exactly this many entries, with tier t stored at index t - 1.
     */
    private static final int TIER_SLOTS = 6;
    /**
     * The whole saved data is a single string. decode turns any parse or validation failure into a
     * quarantined instance instead of throwing.
     */
    private static final Codec<TraderProgressionSavedData> CODEC =
            Codec.STRING.xmap(TraderProgressionSavedData::decode, TraderProgressionSavedData::encode);
    public static final Port211.SavedType<TraderProgressionSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("trader_progression"), TraderSavedDataAccess::rejectDefaultFactory, CODEC);

    /**
     * Only players whose progress has changed get an entry here; everyone else reads as the
     * initial progress.
     */
    private final Map<UUID, PlayerProgress> players = new HashMap<>();

    @Override
    protected Codec<?> codec() {
        return CODEC;
    }

    public TraderProgressionSavedData() {}

    private TraderProgressionSavedData(TraderSavedDataAccess.NewDataPermit permit) { super(permit); }

    /**
     * Keeps the unreadable payload and its cause so that encode can write the original text back
     * untouched.
     */
    private TraderProgressionSavedData(String quarantinedPayload, RuntimeException cause) {
        super(quarantinedPayload, cause);
    }

    /**
     * Rejects any schema other than 1 and any repeated player UUID. decode catches these
     * exceptions and quarantines the payload.
     */
    private TraderProgressionSavedData(Persistence persisted) {
        super(GuardedTraderSavedData.Origin.DECODED_VALID);
        if (persisted.schemaVersion() != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported trader progression schema " + persisted.schemaVersion());
        }
        persisted.players().forEach(progress -> {
            if (players.putIfAbsent(progress.playerUuid(), progress) != null) {
                throw new IllegalArgumentException("duplicate persisted trader progression player");
            }
        });
    }

    public static TraderProgressionSavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderProgressionSavedData::new);
    }

    /**
     * For an unknown player this builds a fresh initial progress without storing it. An entry is
     * created only when a mutator puts an updated copy. A null UUID fails in the PlayerProgress
     * constructor.
     */
    public synchronized PlayerProgress player(UUID playerUuid) {
        requireUsable();
        return players.getOrDefault(playerUuid, PlayerProgress.initial(playerUuid));
    }

    /**
     * Counts a successful mission toward the player's highest unlocked tier, but only
     * while the responsible trader has reached that tier and no route is active.
     */
    public synchronized MissionCountResult countSuccessfulMission(
            UUID playerUuid,
            UUID missionId,
            int traderTier,
            int requiredMissions
    ) {
        requireUsable();
        Objects.requireNonNull(playerUuid, "player UUID");
        Objects.requireNonNull(missionId, "mission UUID");
        if (requiredMissions <= 0) {
            throw new IllegalArgumentException("mission threshold must be positive");
        }
        var progress = player(playerUuid);
        var unlockedTier = progress.highestUnlockedTier();
        // A mission id that was already counted returns DUPLICATE before any eligibility check.
        // The result reports the count of the current unlocked tier.
        if (progress.countedMissionIds().contains(missionId)) {
            return new MissionCountResult(
                    MissionCountStatus.DUPLICATE,
                    unlockedTier >= 1 && unlockedTier <= TIER_SLOTS
                            ? progress.missionCount(unlockedTier) : 0,
                    requiredMissions);
        }
        // INELIGIBLE when tier 6 is already unlocked, a route is open, the responsible trader lags
        // behind the unlocked tier, or traderTier lies outside 1..unlocked. Example: with unlocked
        // and responsible both 3, traderTier 2 counts but traderTier 4 does not.
        if (unlockedTier >= TIER_SLOTS || progress.activeRoute() != null
                || progress.responsibleTraderTier() != unlockedTier
                || traderTier < 1 || traderTier > unlockedTier) {
            return new MissionCountResult(
                    MissionCountStatus.INELIGIBLE,
                    unlockedTier >= 1 && unlockedTier <= TIER_SLOTS
                            ? progress.missionCount(unlockedTier) : 0,
                    requiredMissions);
        }
        var current = progress.missionCount(unlockedTier);
        // The count stops at the threshold, but the mission id is still recorded. Example: with
        // requiredMissions 5 and current 5, next stays 5 and the id is added, so a repeat of that
        // mission later reports DUPLICATE.
        var next = current >= requiredMissions ? requiredMissions : current + 1;
        players.put(playerUuid, progress.withMissionCount(unlockedTier, next, missionId));
        setDirty();
        return new MissionCountResult(MissionCountStatus.COUNTED, next, requiredMissions);
    }

    public synchronized ClaimResult claim(
            UUID playerUuid,
            String claimId,
            int currentTier,
            int nextTier,
            int requiredMissions,
            UUID currentSettlement,
            UUID nextSettlement
    ) {
        requireUsable();
        var normalizedClaim = normalizeClaim(claimId);
        Objects.requireNonNull(currentSettlement, "source settlement");
        // Only single steps from tiers 1..5 are accepted, for example 2 to 3. Requests such as 6
        // to 7 or 2 to 4 throw.
        if (currentTier < 1 || currentTier >= TIER_SLOTS || nextTier != currentTier + 1) {
            throw new IllegalArgumentException("claim tiers must advance exactly one step");
        }
        if (requiredMissions <= 0) {
            throw new IllegalArgumentException("claim threshold must be positive");
        }
        var progress = player(playerUuid);
        // The checks run in a fixed order. A claim that is already recorded reports
        // ALREADY_CLAIMED even if a route is open or the tier has since moved.
        if (progress.claimedIds().contains(normalizedClaim)) {
            return new ClaimResult(ClaimStatus.ALREADY_CLAIMED, progress);
        }
        if (progress.activeRoute() != null) {
            return new ClaimResult(ClaimStatus.ACTIVE_ROUTE, progress);
        }
        if (progress.highestUnlockedTier() != currentTier) {
            return new ClaimResult(ClaimStatus.WRONG_TIER, progress);
        }
        if (progress.responsibleTraderTier() != currentTier) {
            return new ClaimResult(ClaimStatus.WRONG_TRADER, progress);
        }
        if (progress.missionCount(currentTier) < requiredMissions) {
            return new ClaimResult(ClaimStatus.NOT_READY, progress);
        }

        // With a null next settlement the tier unlocks without a route, and the responsible tier
        // stays at currentTier. Missions for the new tier are then INELIGIBLE until a route exists
        // and is completed. ActiveRoute throws for currentTier 5 or for equal settlements, before
        // any state changes.
        var route = nextSettlement == null ? null
                : new ActiveRoute(currentTier, nextTier, currentSettlement, nextSettlement, normalizedClaim);
        // The responsible tier is kept at currentTier. The PlayerProgress constructor accepts the
        // route because its source equals that tier and its target equals nextTier.
        var updated = progress.withClaim(normalizedClaim, nextTier, route);
        players.put(playerUuid, updated);
        setDirty();
        return new ClaimResult(ClaimStatus.CLAIMED, updated);
    }

    public synchronized RouteCompletionResult completeRoute(UUID playerUuid, UUID recruitedSettlement) {
        requireUsable();
        var progress = player(playerUuid);
        var route = progress.activeRoute();
        if (route == null) {
            return RouteCompletionResult.NO_ACTIVE_ROUTE;
        }
        // Settlements are compared by UUID, so a null recruitedSettlement also yields
        // WRONG_TRADER.
        if (!route.targetSettlement().equals(recruitedSettlement)) {
            return RouteCompletionResult.WRONG_TRADER;
        }
        // Completing the route raises the responsible tier to the route's target and clears the
        // route. This makes the player eligible to count missions again.
        players.put(playerUuid, progress.withCompletedRoute());
        setDirty();
        return RouteCompletionResult.COMPLETED;
    }

    /** Restores the unlocked tier and a missing route for an already recorded claim; returns whether anything changed. */
    public synchronized boolean repairClaim(
            UUID playerUuid,
            String claimId,
            int currentTier,
            int nextTier,
            UUID currentSettlement,
            UUID nextSettlement
    ) {
        requireUsable();
        var progress = player(playerUuid);
        var normalizedClaim = normalizeClaim(claimId);
        // A malformed claim id has already thrown in normalizeClaim. A well-formed but unrecorded
        // claim changes nothing.
        if (!progress.claimedIds().contains(normalizedClaim)) {
            return false;
        }
        // The tier never goes down. Example: with unlocked 4 and nextTier 3, repairedTier stays 4.
        var repairedTier = Math.max(progress.highestUnlockedTier(), nextTier);
        var repairedRoute = progress.activeRoute();
        // A route is rebuilt only when none is open and the responsible trader is still below
        // nextTier. The constructor then requires its target to equal repairedTier and its source
        // to equal the responsible tier, and throws otherwise.
        if (nextSettlement != null && progress.responsibleTraderTier() < nextTier && repairedRoute == null) {
            repairedRoute = new ActiveRoute(
                    currentTier, nextTier, currentSettlement, nextSettlement, normalizedClaim);
        }
        // When neither the tier nor the route would change, nothing is written or marked dirty, so
        // repeating a repair is harmless.
        if (repairedTier == progress.highestUnlockedTier()
                && java.util.Objects.equals(repairedRoute, progress.activeRoute())) {
            return false;
        }
        players.put(playerUuid, progress.withRepair(repairedTier, repairedRoute));
        setDirty();
        return true;
    }

    static Codec<TraderProgressionSavedData> codecForTests() { return CODEC; }
    /**
     * A quarantined instance returns its preserved payload so unreadable data is not replaced by
     * an empty state. Otherwise players are sorted by UUID, so the output order does not depend on
     * HashMap iteration.
     */
    String encode() {
        if (persistenceOrigin() == GuardedTraderSavedData.Origin.QUARANTINED) {
            return preservedQuarantine();
        }
        requireUsable();
        return DtcJson.toJson(new Persistence(
                CURRENT_SCHEMA_VERSION,
                players.values().stream().sorted(Comparator.comparing(PlayerProgress::playerUuid)).toList()));
    }

    /**
     * Any runtime failure, in JSON parsing or in the constructor's schema and duplicate checks,
     * becomes a quarantined instance that holds the original JSON.
     */
    static TraderProgressionSavedData decode(String json) {
        try {
            return new TraderProgressionSavedData(
                    TraderSavedDataJson.decodeProgression(json, Persistence.class));
        } catch (RuntimeException exception) {
            return new TraderProgressionSavedData(json, exception);
        }
    }

    /**
     * Null becomes empty and fails the pattern. Otherwise the id is trimmed and lowercased with
     * the ROOT locale, so " Dtc:Tier_2 " becomes "dtc:tier_2". Exactly one colon is required, and
     * only the path part may contain slashes.
     */
    private static String normalizeClaim(String claimId) {
        var normalized = Objects.requireNonNullElse(claimId, "").trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("claim id must be a namespaced resource id");
        }
        return normalized;
    }

    /**
     * Pads or truncates to six entries and turns null or negative entries into 0. Example: [3,
     * null, -2] becomes [3, 0, 0, 0, 0, 0].
     */
    private static List<Integer> normalizeCounts(List<Integer> counts) {
        var normalized = new ArrayList<Integer>(TIER_SLOTS);
        for (int index = 0; index < TIER_SLOTS; index++) {
            normalized.add(Math.max(0, Objects.requireNonNullElse(
                    counts != null && index < counts.size() ? counts.get(index) : null, 0)));
        }
        return List.copyOf(normalized);
    }

    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    public enum MissionCountStatus { COUNTED, DUPLICATE, INELIGIBLE }
    public record MissionCountResult(MissionCountStatus status, int progress, int threshold) {}

    public enum ClaimStatus {
        CLAIMED, ALREADY_CLAIMED, NOT_READY, WRONG_TIER, WRONG_TRADER, ACTIVE_ROUTE
    }
    public record ClaimResult(ClaimStatus status, PlayerProgress progress) {}

    public enum RouteCompletionResult { COMPLETED, NO_ACTIVE_ROUTE, WRONG_TRADER }

    public record ActiveRoute(
            int sourceTier,
            int targetTier,
            UUID sourceSettlement,
            UUID targetSettlement,
            String claimId
    ) {
        /**
         * Source tiers 1..4 limit the target to 2..5. The claim id is normalized again so every
         * route holds the canonical form.
         */
        public ActiveRoute {
            if (sourceTier < 1 || sourceTier > 4 || targetTier != sourceTier + 1) {
                throw new IllegalArgumentException("active route must advance one tier within 1..5");
            }
            Objects.requireNonNull(sourceSettlement, "source settlement");
            Objects.requireNonNull(targetSettlement, "target settlement");
            if (sourceSettlement.equals(targetSettlement)) {
                throw new IllegalArgumentException("route settlements must differ");
            }
            claimId = normalizeClaim(claimId);
        }
    }

    public record PlayerProgress(
            UUID playerUuid,
            int highestUnlockedTier,
            int responsibleTraderTier,
            List<Integer> missionCounts,
            List<UUID> countedMissionIds,
            List<String> claimedIds,
            ActiveRoute activeRoute,
            long revision
    ) {
        /**
         * Enforces unlocked tier in 1..6 and responsible tier in 1..min(5, unlocked). Lists are
         * rebuilt as immutable copies, and duplicate mission and claim ids are dropped while
         * first-seen order is kept. An open route must lead from the responsible tier to the
         * unlocked tier. A revision of 0 or below becomes 1.
         */
        public PlayerProgress {
            Objects.requireNonNull(playerUuid, "player UUID");
            if (highestUnlockedTier < 1 || highestUnlockedTier > TIER_SLOTS) {
                throw new IllegalArgumentException("highest unlocked tier must be 1..6");
            }
            if (responsibleTraderTier < 1
                    || responsibleTraderTier > Math.min(TIER_SLOTS - 1, highestUnlockedTier)) {
                throw new IllegalArgumentException("responsible trader tier is outside reached progression");
            }
            missionCounts = normalizeCounts(missionCounts);
            countedMissionIds = List.copyOf(new LinkedHashSet<>(safe(countedMissionIds)));
            var claims = new LinkedHashSet<String>();
            for (var claim : safe(claimedIds)) {
                claims.add(normalizeClaim(claim));
            }
            claimedIds = List.copyOf(claims);
            if (activeRoute != null && (activeRoute.targetTier() != highestUnlockedTier
                    || activeRoute.sourceTier() != responsibleTraderTier)) {
                throw new IllegalArgumentException("active route must bridge responsible and unlocked tiers");
            }
            if (revision < 1L) {
                revision = 1L;
            }
        }

        /**
         * Tier 1 unlocked, the tier-1 trader responsible, six zero counts, no claims or route,
         * revision 1.
         */
        static PlayerProgress initial(UUID playerUuid) {
            return new PlayerProgress(
                    playerUuid, 1, 1,
                    List.of(0, 0, 0, 0, 0, 0),
                    List.of(),
                    List.of(),
                    null,
                    1L);
        }

        public int missionCount(int tier) {
            if (tier < 1 || tier > TIER_SLOTS) {
                throw new IllegalArgumentException("tier must be 1..6");
            }
            return missionCounts.get(tier - 1);
        }

        public boolean claimed(String claimId) {
            return claimedIds.contains(normalizeClaim(claimId));
        }

        /**
         * incrementExact throws on revision overflow instead of wrapping to a negative value.
         */
        private PlayerProgress withMissionCount(int tier, int count, UUID missionId) {
            var counts = new ArrayList<>(missionCounts);
            counts.set(tier - 1, count);
            var missions = new ArrayList<>(countedMissionIds);
            missions.add(missionId);
            return new PlayerProgress(
                    playerUuid, highestUnlockedTier, responsibleTraderTier, counts, missions, claimedIds,
                    activeRoute, Math.incrementExact(revision));
        }

        /**
         * The route may be null. Only the unlocked tier moves, while the responsible tier stays
         * where it was.
         */
        private PlayerProgress withClaim(String claimId, int nextTier, ActiveRoute route) {
            var claims = new ArrayList<>(claimedIds);
            claims.add(claimId);
            return new PlayerProgress(
                    playerUuid, nextTier, responsibleTraderTier, missionCounts, countedMissionIds, claims,
                    route, Math.incrementExact(revision));
        }

        /**
         * This passes the constructor because the route's target always equals the unlocked tier
         * while the route is open.
         */
        private PlayerProgress withCompletedRoute() {
            var route = Objects.requireNonNull(activeRoute, "active route");
            return new PlayerProgress(
                    playerUuid, highestUnlockedTier, route.targetTier(), missionCounts, countedMissionIds,
                    claimedIds, null, Math.incrementExact(revision));
        }

        private PlayerProgress withRepair(int tier, ActiveRoute route) {
            return new PlayerProgress(
                    playerUuid, tier, responsibleTraderTier, missionCounts, countedMissionIds, claimedIds,
                    route, Math.incrementExact(revision));
        }
    }

    /**
     * The serialized shape is the schema version plus a player list, which encode writes sorted by
     * UUID.
     */
    private record Persistence(
            int schemaVersion,
            List<PlayerProgress> players
    ) {}
}

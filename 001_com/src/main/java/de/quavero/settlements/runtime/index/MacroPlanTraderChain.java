/*
 * Resolves the five-trader MacroPlan chain for a server, but only when the overworld uses
 * DtcCityWorldV10ChunkGenerator with a bound zone layout snapshot; otherwise there is no chain.
 * The chain itself is read from SettlementIndexSavedData. permitsTrader and
 * validateLifecycleAnchor both go through resolve and look up the trader by settlement UUID. The
 * first answers yes or no; the second throws when the settlement is absent or its stored anchor
 * differs from the observed one. Chain and Trader check their invariants in their compact
 * constructors, so any instance that exists already satisfies them.
 */
package de.quavero.settlements.runtime.index;

import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class MacroPlanTraderChain {
    public static final int TRADER_COUNT = 5;
    private static final String ROLE_PREFIX = "dtc_macro_plan_tier_";

    private MacroPlanTraderChain() {}

    public static Optional<Chain> resolve(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // A non-V10 generator or an unbound layout returns empty even if the index holds a chain.
        if (!(server.overworld().getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator generator)
                || generator.boundZoneLayoutSnapshot().isEmpty()) {
            return Optional.empty();
        }
        return SettlementIndexSavedData.get(server).macroPlanTraderChain();
    }

    public static boolean permitsTrader(MinecraftServer server, UUID settlementUuid) {
        if (settlementUuid == null) {
            return false;
        }
        return resolve(server).flatMap(chain -> chain.trader(settlementUuid)).isPresent();
    }

    public static void validateLifecycleAnchor(
            MinecraftServer server,
            UUID settlementUuid,
            WorldTraderAnchor observed
    ) {
        // A null settlementUuid also ends in orElseThrow, because Chain.trader returns empty for
        // null.
        var trader = resolve(server).flatMap(chain -> chain.trader(settlementUuid)).orElseThrow(() ->
                new IllegalStateException("settlement is absent from the complete V10 MacroPlan trader chain"));
        if (!trader.anchor().equals(observed)) {
            throw new IllegalStateException("trader lifecycle anchor differs from the atomic settlement-index record");
        }
    }

    public record Chain(List<Trader> traders) {
        public Chain {
            // copyOf takes an immutable copy and throws on null elements, so later changes to the
            // caller's list cannot undo the checks below.
            traders = List.copyOf(Objects.requireNonNull(traders, "MacroPlan traders"));
            if (traders.size() != TRADER_COUNT) {
                throw new IllegalArgumentException("V10 MacroPlan chain requires exactly five indexed traders");
            }
            Set<UUID> settlementIds = new HashSet<>();
            Set<UUID> poiIds = new HashSet<>();
            Set<UUID> entityIds = new HashSet<>();
            Set<String> anchors = new HashSet<>();
            for (int index = 0; index < traders.size(); index++) {
                var trader = Objects.requireNonNull(traders.get(index), "MacroPlan trader");
                // List position fixes the tier, with index 0 holding tier 1 through index 4
                // holding tier 5. This lets traderForTier and the tier-based trader lookup index
                // directly with tier - 1.
                if (trader.tier() != index + 1) {
                    throw new IllegalArgumentException("V10 MacroPlan traders must be ordered by tiers 1..5");
                }
                var anchor = trader.anchor();
                // Joining dimension and coordinates with "|" gives one key per block position, so
                // two traders at the same position are rejected.
                String anchorKey = anchor.position().dimension() + "|" + anchor.position().x()
                        + "|" + anchor.position().y() + "|" + anchor.position().z();
                if (!settlementIds.add(trader.settlementUuid())
                        || !poiIds.add(trader.traderPoiUuid())
                        || !entityIds.add(trader.traderEntityUuid())
                        || !anchors.add(anchorKey)) {
                    throw new IllegalArgumentException("V10 MacroPlan trader identities and anchors must be unique");
                }
            }
        }

        public Trader traderForTier(int tier) {
            if (tier < 1 || tier > TRADER_COUNT) {
                throw new IllegalArgumentException("MacroPlan trader tier must be 1..5");
            }
            return traders.get(tier - 1);
        }

        /**
         * Both UUIDs must match the one trader stored at that tier; a match under another tier
         * does not count.
         */
        public Optional<Trader> trader(int tier, UUID settlementUuid, UUID entityUuid) {
            if (tier < 1 || tier > TRADER_COUNT || settlementUuid == null || entityUuid == null) {
                return Optional.empty();
            }
            var trader = traders.get(tier - 1);
            return trader.settlementUuid().equals(settlementUuid)
                    && trader.traderEntityUuid().equals(entityUuid)
                    ? Optional.of(trader) : Optional.empty();
        }

        public Optional<Trader> trader(UUID settlementUuid) {
            if (settlementUuid == null) {
                return Optional.empty();
            }
            // The constructor's uniqueness check means at most one trader can match.
            return traders.stream().filter(trader -> trader.settlementUuid().equals(settlementUuid)).findFirst();
        }
    }

    public record Trader(
            int tier,
            UUID settlementUuid,
            UUID traderPoiUuid,
            UUID traderEntityUuid,
            WorldTraderAnchor anchor
    ) {
        public Trader {
            if (tier < 1 || tier > TRADER_COUNT) {
                throw new IllegalArgumentException("MacroPlan trader tier must be 1..5");
            }
            Objects.requireNonNull(settlementUuid, "MacroPlan settlement UUID");
            Objects.requireNonNull(traderPoiUuid, "MacroPlan trader POI UUID");
            Objects.requireNonNull(traderEntityUuid, "MacroPlan trader entity UUID");
            Objects.requireNonNull(anchor, "MacroPlan trader anchor");
            Objects.requireNonNull(anchor.position(), "MacroPlan trader position");
            // The entity UUID must equal the one TraderIdentity derives from the settlement UUID.
            if (!TraderIdentity.entityUuid(settlementUuid).equals(traderEntityUuid)) {
                throw new IllegalArgumentException(
                        "MacroPlan trader entity UUID is not deterministic for its settlement");
            }
            // For example, tier 3 requires the role "dtc_macro_plan_tier_3".
            if (!(ROLE_PREFIX + tier).equals(anchor.traderRole())) {
                throw new IllegalArgumentException("MacroPlan trader role does not match its indexed tier");
            }
            // A missing intended area fails the same way as a position outside it.
            if (anchor.intendedArea() == null || !anchor.intendedArea().contains(anchor.position())) {
                throw new IllegalArgumentException("MacroPlan trader position must lie in its indexed intended area");
            }
        }
    }
}

/*
 * Holds, for each running server, the trader sites players can be pointed to, and answers which of
 * them lies nearest a player. Sites either come straight from the positions saved in the capital
 * layout or, on the V4 path, are recomputed by re-checking each saved trader placement against the
 * pinned catalog and its building slice's placement frame, then moving the catalog anchor into
 * world space. Bindings keeps the lists by server identity under one lock; a server may be rebound
 * only with an equal list until clear removes it. nearest considers only the overworld and
 * horizontal distance.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server-local navigation to the saved trader sites of a bound world. */
public final class CitiesTraderSiteNavigation {
    /**
     * nearest returns empty for any dimension other than this one.
     */
    public static final String OVERWORLD = "minecraft:overworld";
    /**
     * Keyed by server instance, so each running server has its own list.
     */
    private static final Bindings<MinecraftServer> SESSIONS = new Bindings<>();

    private CitiesTraderSiteNavigation() {
    }

    public static void bind(
        final MinecraftServer server,
        final CapitalSettlementLayout layout
    ) {
        SESSIONS.bind(server, targets(layout));
    }

    public static void bind(
        final MinecraftServer server,
        final CapitalSettlementLayout layout,
        final CatalogSnapshot snapshot
    ) {
        // Navigation is bound before the trader integration, so if the site list is rejected the
        // integration is never bound.
        bind(server, layout);
        SettlementsTraderIntegration.bind(server, layout, snapshot);
    }

    /** Binds trader sites resolved through the V4 building slices. */
    public static void bindV4(
        final MinecraftServer server,
        final CapitalSettlementLayout layout,
        final CatalogSnapshot snapshot,
        final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices
    ) {
        // Unlike the three-argument bind, this path binds only navigation, not the trader
        // integration.
        SESSIONS.bind(server, targetsV4(layout, snapshot, buildingSlices));
    }

    public static void clear(final MinecraftServer server) {
        // Clears the integration first, then the navigation sites; clearing a server that was
        // never bound leaves both untouched.
        SettlementsTraderIntegration.clear(server);
        SESSIONS.clear(server);
    }

    public static Optional<Target> nearest(final ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        // The player's own server is the session key, so a player sees only the sites bound for
        // that server.
        return SESSIONS.nearest(
            player.level().getServer(),
            player.level().dimension().location().toString(),
            player.getX(),
            player.getZ()
        );
    }

    public static List<Target> targets(final CapitalSettlementLayout layout) {
        Objects.requireNonNull(layout, "bound capital layout");
        // One target per capital in layout order, using the position saved in the layout without
        // any catalog check.
        return layout.capitals().stream()
            .map(city -> {
                PrimaryTraderSite site = city.primaryTrader();
                return new Target(
                    site.id(),
                    site.capitalId(),
                    layout.catalogRootSha256(),
                    site.traderPosition()
                );
            }).toList();
    }

    static List<Target> targetsV4(
        final CapitalSettlementLayout layout,
        final CatalogSnapshot snapshot,
        final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices
    ) {
        Objects.requireNonNull(layout, "bound capital layout");
        Objects.requireNonNull(snapshot, "pinned catalog snapshot");
        // The copy is taken before the checks, so later changes to the caller's map do not affect
        // the result; Map.copyOf also rejects null keys and values.
        final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices =
            Map.copyOf(Objects.requireNonNull(buildingSlices, "V4 building slices"));
        if (slices.isEmpty())
            throw new IllegalArgumentException("V4 navigation requires building slices");
        // The layout's saved catalog root must equal this snapshot's signature, otherwise the
        // anchors would be read from a different catalog.
        if (!layout.catalogRootSha256().equals(snapshot.signature()))
            throw new IllegalArgumentException("V4 navigation requires the world's exact catalog pin");
        // Ordered by biome role ordinal; the stream sort is stable, so capitals sharing a role
        // keep their layout order.
        return layout.capitals().stream()
            .sorted(java.util.Comparator.comparingInt(city -> city.biomeRole().ordinal()))
            .map(city -> targetV4(layout, snapshot, slices, city))
            .toList();
    }

    private static Target targetV4(
        final CapitalSettlementLayout layout,
        final CatalogSnapshot snapshot,
        final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
        final CapitalCity city
    ) {
        final PrimaryTraderSite site = city.primaryTrader();
        final DtcV4CatalogTemplatePlan.BuildingSlice slice = slices.get(site.placementId());
        // Without a slice for this placement the saved layout position is used, the same as the
        // non-V4 path.
        if (slice == null)
            return new Target(
                site.id(),
                site.capitalId(),
                layout.catalogRootSha256(),
                site.traderPosition()
            );
        // The first building with the site's placement id is used; a missing one is an error
        // rather than a fallback.
        final CityBuildingPlacement placement = city.buildings().stream()
            .filter(candidate -> candidate.placementId().equals(site.placementId()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Saved trader placement is absent from its capital"
            ));

        // Re-check the saved placement against the pinned catalog, then use the
        // frame's own transform for the anchor position.
        final BuildingDefinition definition = snapshot.buildings().stream()
            .filter(candidate -> candidate.id().toString().equals(site.buildingId()))
            .reduce((left, right) -> {
                // Reducing with a throwing combiner means a second match fails instead of one
                // being picked silently.
                throw new IllegalArgumentException("Duplicate trader building definition");
            })
            .orElseThrow(() -> new IllegalArgumentException(
                "Saved trader building is absent from the pinned catalog"
            ));
        final JsonObject document = JsonParser.parseString(definition.sourceJson()).getAsJsonObject();
        // Selects the single anchor whose anchor_id matches the saved site; none or more than one
        // throws.
        final JsonObject anchor = document.getAsJsonArray("trader_anchors").asList().stream()
            .map(JsonElement::getAsJsonObject)
            .filter(candidate -> candidate.get("anchor_id").getAsString()
                .equals(site.traderAnchorId()))
            .reduce((left, right) -> {
                throw new IllegalArgumentException("Duplicate trader anchor");
            })
            .orElseThrow(() -> new IllegalArgumentException(
                "Saved trader anchor is absent from the pinned catalog"
            ));
        // Guards against an anchor id that exists in the document but names a different building.
        if (!anchor.get("building_id").getAsString().equals(site.buildingId()))
            throw new IllegalArgumentException("Trader anchor references another building");

        final DtcV4CatalogTemplatePlan.PlacementFrame frame = slice.frame();
        // Converts the placement's top-left chunk to a block coordinate, e.g. chunk -3 gives -48;
        // multiplyExact throws on int overflow.
        final int originX = Math.multiplyExact(city.absoluteChunkX(placement.topLeft()), 16);
        final int originZ = Math.multiplyExact(city.absoluteChunkZ(placement.topLeft()), 16);
        final JsonObject road = document.getAsJsonObject("road_frontage");
        // The frame's rotation must be one the catalog allows, compared by enum name.
        final boolean rotationAllowed = document.getAsJsonArray("allowed_rotations").asList().stream()
            .anyMatch(element -> element.getAsString().equals(frame.rotation().name()));
        // Every field the frame shares with the saved placement must agree: catalog root, building
        // id, road height as both city ground and the frame's mapping of the local road height,
        // envelope size in blocks, and origin within 15 blocks of the chunk-aligned origin. For
        // top-left chunk 5 the origin is 80, so a frame origin of 95 passes and 96 fails. The long
        // casts keep the subtraction from overflowing.
        if (!slice.catalogRoot().equals(snapshot.signature())
            || !slice.buildingId().equals(definition.id())
            || slice.worldRoadSurfaceY() != city.cityGroundY()
            || frame.worldYForLocal(road.get("road_surface_y").getAsInt()) != slice.worldRoadSurfaceY()
            || frame.sourceEnvelopeWidth() != Math.multiplyExact(placement.widthChunks(), 16)
            || frame.sourceEnvelopeDepth() != Math.multiplyExact(placement.depthChunks(), 16)
            || Math.abs((long) frame.originX() - originX) >= 16L
            || Math.abs((long) frame.originZ() - originZ) >= 16L
            || !rotationAllowed
        ) throw new IllegalArgumentException(
            "V4 navigation frame differs from its persisted trader building"
        );

        final JsonObject position = anchor.getAsJsonObject("position");
        // The catalog's local anchor position is moved into world space by the same frame, so
        // rotation and offset come from the frame, not from the layout.
        final DtcV4CatalogTemplatePlan.WorldPoint world = frame.transformWorldPoint(
            new CityBuildingMetadataAdapter.LocalPosition(
                position.get("x").getAsInt(),
                position.get("y").getAsInt(),
                position.get("z").getAsInt()
            )
        );
        return new Target(
            site.id(),
            site.capitalId(),
            layout.catalogRootSha256(),
            new CityBlockPoint(world.x(), world.y(), world.z())
        );
    }

    public record Target(
        String siteId,
        String capitalId,
        String catalogRootSha256,
        CityBlockPoint position
    ) {
        /**
         * Each target names a Cities trader site and capital and carries a 64-character lowercase
         * hex catalog root; construction fails otherwise.
         */
        public Target {
            if (siteId == null || !siteId.startsWith("b7_cities:trader/")) {
                throw new IllegalArgumentException("Expected a Cities trader-site identity");
            }
            if (capitalId == null || !capitalId.startsWith("b7_cities:")) {
                throw new IllegalArgumentException("Expected a Cities capital identity");
            }
            if (catalogRootSha256 == null || !catalogRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Expected the pinned catalog root");
            }
            position = Objects.requireNonNull(position, "saved trader position");
        }

        public UUID navigationIdentity() {
            // A name-based UUID built from a fixed prefix and the site id, so the same site id
            // yields the same UUID on every run.
            return UUID.nameUUIDFromBytes((
                "b7_cities:navigation-site/" + siteId
            ).getBytes(StandardCharsets.UTF_8));
        }

        public String displayName() {
            // Every target returns this same label.
            return "H\u00e4ndlerstandort";
        }
    }

    static final class Bindings<S> {
        /**
         * Identity map, so two distinct server objects never share an entry even if they compare
         * equal.
         */
        private final java.util.Map<S, List<Target>> values = new IdentityHashMap<>();

        /**
         * All three methods synchronize on the same instance, so bind, clear and nearest never
         * interleave.
         */
        synchronized void bind(final S session, final List<Target> targets) {
            Objects.requireNonNull(session, "server session");
            // List.copyOf rejects null elements and detaches the stored list from the caller's.
            final List<Target> copy = List.copyOf(targets);
            // An empty list or two targets with the same site id are rejected before anything is
            // stored.
            if (copy.isEmpty()
                || copy.stream().map(Target::siteId).distinct().count() != copy.size()
            ) throw new IllegalArgumentException("Navigation requires unique saved trader sites");
            final List<Target> previous = values.get(session);
            // Rebinding is allowed only with an equal list; equality is order-sensitive and
            // compares every record field, so a moved or reordered site throws until clear is
            // called.
            if (previous != null && !previous.equals(copy))
                throw new IllegalStateException("A bound world's navigation sites must not move");
            values.put(session, copy);
        }

        synchronized void clear(final S session) {
            values.remove(session);
        }

        synchronized Optional<Target> nearest(
            final S session,
            final String dimension,
            final double x,
            final double z
        ) {
            // Other dimensions and NaN or infinite coordinates give empty, as does a session that
            // was never bound.
            if (!OVERWORLD.equals(dimension) || !Double.isFinite(x) || !Double.isFinite(z))
                return Optional.empty();
            // Smallest horizontal distance wins; ties go to the lexicographically smaller site id,
            // so the answer does not depend on list order.
            return values.getOrDefault(session, List.of()).stream()
                .min(
                    Comparator.comparingDouble((Target target) -> distanceSquared(target, x, z))
                        .thenComparing(Target::siteId)
                );
        }

        private static double distanceSquared(
            final Target target,
            final double x,
            final double z
        ) {
            // Measures to the block centre, ignoring height; a target at x 10, z -4 has centre
            // 10.5, -3.5, so a player at 12.5, -3.5 gets dx -2, dz 0 and a squared distance of 4.
            final double dx = target.position().x() + 0.5 - x;
            final double dz = target.position().z() + 0.5 - z;
            // The square root is skipped because only the ordering matters.
            return dx * dx + dz * dz;
        }
    }
}

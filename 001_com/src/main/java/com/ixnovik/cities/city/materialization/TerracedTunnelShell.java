/*
 * Checks every tunnel and portal column of a routed road network against an exact functional block
 * plan and the captured natural terrain, then records the result under a SHA-256 root. `bind`
 * first checks that the three inputs share their roots and the live block registry. It then
 * matches each tunnelled link's routed evidence, replayed engineering, portals, surfaces, owned
 * intervals and protected volumes. Next it walks every planned write cell and every retained roof,
 * side or foundation cell through a lazily loaded chunk index. One shared `Work` counter and two
 * cell caps bound the whole pass, and any mismatch throws `IllegalArgumentException`.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrain.v2.CapturedExactBlockStates;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;

/** Binds exact tunnel/portal writes and the retained natural roof/side/foundation cells around them. */
public final class TerracedTunnelShell {
    /**
     * Hashed first into both the shell root and every `TunnelRequirement` root, so changing it
     * changes all of them.
     */
    public static final String SCHEMA = "dtc-cities:terraced-natural-tunnel-shell:v1";
    /**
     * Caps write cells and retained natural cells separately: `writeCells` and `fixedCells` are
     * each checked against this limit.
     */
    public static final int MAX_CELLS = 4_000_000;
    /**
     * Ceiling for the one `Work` counter shared by `bind` and its `Lookup`; each charge is checked
     * before it is added.
     */
    public static final long MAX_WORK = 32_000_000L;
    /**
     * The first three hold the input roots as given; `root` is the finished shell digest.
     */
    private final String blocksRoot, naturalRoot, roadsRoot, root;
    private final List<TunnelRequirement> tunnels;
    /**
     * Totals from `bind`: write cells, retained natural cells, and the final work count.
     */
    private final long writes, naturalCells, work;

    /**
     * Only `bind` calls this, after every check has passed; `List.copyOf` stores an unmodifiable
     * copy of the requirements.
     */
    private TerracedTunnelShell(String b, String n, String r, List<TunnelRequirement> t,
            long w, long nc, long work, String root) {
        blocksRoot = b;
        naturalRoot = n;
        roadsRoot = r;
        tunnels = List.copyOf(t);
        writes = w;
        naturalCells = nc;
        this.work = work;
        this.root = root;
    }

    /**
     * Runs the checks in a fixed order: input roots, routed evidence, per-link engineering and
     * portals, owned intervals, physical profiles, and protections. The cell-by-cell write and
     * retention walk comes last, feeding one digest.
     */
    public static TerracedTunnelShell bind(TerracedFunctionalBlockPlan blocks,
            ExactTerracedLocalRoadNetworkSolver.Receipt roads, TerracedNaturalBlockStates naturals) {
        Objects.requireNonNull(blocks);
        Objects.requireNonNull(roads);
        Objects.requireNonNull(naturals);
        var geometry = blocks.geometry();
        // Each input must be canonical, the geometry must be built from this road receipt, and the
        // naturals must come from the same geometry and terrain snapshot.
        require(geometry.rootSha256().equals(geometry.canonicalRootSha256())
                && roads.rootSha256().equals(roads.canonicalRootSha256())
                && geometry.exactRoadNetworkReceiptRootSha256().equals(roads.rootSha256())
                && geometry.rootSha256().equals(naturals.functionalGeometryRootSha256())
                && geometry.exactTerraceSnapshotDerivationRootSha256()
                        .equals(naturals.terrainSnapshotReceiptRootSha256()),
                "Tunnel shell S6/S8/natural source root mismatch");
        // Also compares against a registry snapshot captured at call time, so the same inputs can
        // fail if the live registry differs.
        require(blocks.materials().activeRegistryRootSha256()
                        .equals(naturals.activeRegistryRootSha256())
                        && naturals.activeRegistryRootSha256()
                                .equals(ActiveBlockRegistrySnapshot.capture().rootSha256()),
                "Tunnel shell registry root mismatch");
        Work budget = new Work();
        // Route id to validation root. Each network link below removes its entry, so anything left
        // at the end is routed evidence with no network link.
        Map<String, String> routeValidation = new HashMap<>();
        for (var r : roads.routedLinks()) {
            budget.add(1);
            require(routeValidation.putIfAbsent(r.id(), r.validationRootSha256()) == null,
                    "Duplicate tunnel route owner");
        }
        // A `TreeMap`, so the later per-link loop and its digest input run in link-id order rather
        // than hash order.
        Map<String, LinkBinding> byLink = new TreeMap<>();
        for (var link : roads.network().links()) {
            budget.add(1);
            // The removal happens before the tunnel filter, so every network link, tunnelled or
            // not, must have matching routed evidence.
            require(link.validatedPlan().validationRootSha256()
                            .equals(routeValidation.remove(link.id())),
                    "Tunnel routed-link validation root mismatch");
            var spans = link.plan().spans().stream().filter(s -> s.segment()
                            == RoadCorridorPlanner.Segment.TUNNEL).toList();
            // Links with no `TUNNEL` span are validated above but bind nothing.
            if (spans.isEmpty()) continue;
            require(link.terrainRootSha256().equals(roads.terraceTerrainSnapshotRootSha256())
                            && link.validatedPlan().stage()
                                    == RoadCorridorPlanner.Stage.VALIDATED_CORRIDOR,
                    "Tunnel route is not validated against its bound natural terrain");
            // Charges a replay estimate before deriving. For example, 40 surfaces and 30
            // centerline points plus 10 interventions and 5 protections cost 1,215 units.
            budget.add((long) link.plan().surfaces().size() * link.plan().centerline().size()
                    + link.plan().interventions().size() + link.plan().protections().size());
            // Re-derives the engineering from the validated plan with the router's corridor
            // limits; only a `PROVISIONAL` result with no failures is accepted.
            var local = LocalRoadEngineeringGeometry.derive(link.validatedPlan(),
                    roads.routerPolicy().corridorLimits());
            require(local.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                            && local.failures().isEmpty(),
                    "Tunnel engineering replay rejected");
            budget.add(local.cells().size());
            // For example, three tunnel spans must yield exactly six portals.
            require(local.portals().size() == 2L * spans.size(),
                    "Tunnel needs exactly two source portals per span");
            // Portals are keyed by span first station and end, so a second portal for the same end
            // of the same span is rejected.
            Map<PortalKey, LocalRoadEngineeringGeometry.PortalRequirement> portals = new HashMap<>();
            for (var p : local.portals())
                require(portals.putIfAbsent(new PortalKey(p.spanFirstStation(), p.end()), p) == null,
                        "Repeated tunnel portal");
            for (var span : spans)
                for (var end : LocalRoadEngineeringGeometry.PortalEnd.values()) {
                    // Removing each expected portal leaves only unclaimed ones for the emptiness
                    // check below.
                    var p = portals.remove(new PortalKey(span.firstStation(), end));
                    // `ENTRY` uses the span's entry connection and every other end uses the exit
                    // connection. The portal must name that station and the exact centerline point
                    // at that index.
                    int station = end == LocalRoadEngineeringGeometry.PortalEnd.ENTRY
                            ? span.entryConnection() : span.exitConnection();
                    require(p != null && p.connectionStation() == station
                                    && p.roadConnection().equals(
                                            link.plan().centerline().get(station)),
                            "Tunnel portal differs from its exact source connection");
                }
            require(portals.isEmpty(), "Foreign tunnel portal");
            LinkBinding binding = new LinkBinding(link, local, spans);
            // Collects the link's `TUNNEL` and `PORTAL` surfaces by column. This map later defines
            // which columns count as tunnel columns, so two surfaces in one column are rejected.
            for (var surface : link.plan().surfaces()) {
                budget.add(1);
                if (surface.segment() == RoadCorridorPlanner.Segment.TUNNEL
                        || surface.segment() == RoadCorridorPlanner.Segment.PORTAL)
                    require(binding.surfaces.putIfAbsent(new Xz(surface.x(), surface.z()), surface)
                            == null, "Ambiguous tunnel surface column");
            }
            require(!binding.surfaces.isEmpty(), "Empty tunnel surface closure");
            require(byLink.putIfAbsent(link.id(), binding) == null, "Repeated tunnel link");
        }
        require(routeValidation.isEmpty(), "Unmatched tunnel routed-link evidence");
        // Indexes owned interventions by owner and interval, keeping only those whose owner is a
        // tunnelled link.
        Map<OwnedKey, TerraceCorridorNetwork.OwnedIntervention> owned = new HashMap<>();
        for (var o : roads.network().ownedInterventions()) {
            budget.add(1);
            if (byLink.containsKey(o.ownerLinkId()))
                require(owned.putIfAbsent(
                        new OwnedKey(o.ownerLinkId(), o.intervention()), o) == null,
                        "Duplicate tunnel interval owner");
        }
        Map<ExactTerracedFunctionalGeometryClosure.CellPosition,
                ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> physical =
                new HashMap<>();
        // Physical tunnel and portal profiles from all corridors, keyed by cell. A cell may repeat
        // only with an equal profile.
        for (var corridor : geometry.corridorGeometries())
            for (var profile : corridor.surfaceProfiles()) {
                budget.add(1);
                if (profile.segment() == RoadCorridorPlanner.Segment.TUNNEL
                        || profile.segment() == RoadCorridorPlanner.Segment.PORTAL) {
                    var previous = physical.putIfAbsent(profile.position(), profile);
                    require(previous == null || previous.equals(profile),
                            "Conflicting tunnel physical surface profile");
                }
            }
        Map<ProtectionKey, LinkBinding> expected = new HashMap<>();
        for (var binding : byLink.values())
            for (var p : binding.link.plan().protections()) {
                budget.add(1);
                // Because `&&` binds tighter than `||`, only `FOUNDATION_SUPPORT` is limited to
                // tunnel/portal columns; every `ROOF` and `SIDE_MASS` protection of the link is
                // kept.
                if (p.kind() == RoadCorridorPlanner.ProtectionKind.ROOF
                        || p.kind() == RoadCorridorPlanner.ProtectionKind.SIDE_MASS
                        || p.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
                                && binding.surfaces.containsKey(new Xz(p.x(), p.z()))) {
                    // The key carries the link id, and a key seen again must belong to the same
                    // binding.
                    var previous = expected.putIfAbsent(protectionKey(binding.link.id(), p), binding);
                    require(previous == null || previous == binding,
                            "Conflicting tunnel preservation owner");
                    binding.protections.add(p);
                }
            }
        Map<ProtectionKey, String> actual = new HashMap<>();
        for (var volume : geometry.protectedVolumes()) {
            budget.add(1);
            // Only single-owner, single-column tunnel-mass or corridor-support volumes can match a
            // protection key; any other volume is ignored here.
            if ((volume.kind() == ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind.TUNNEL_MASS
                    || volume.kind() == ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind.CORRIDOR_SUPPORT)
                    && volume.ownerIds().size() == 1
                    && volume.minimum().x() == volume.maximum().x()
                    && volume.minimum().z() == volume.maximum().z()) {
                var k =
                        new ProtectionKey(volume.ownerIds().getFirst(), volume.minimum().x(),
                                volume.minimum().y(), volume.maximum().y(), volume.minimum().z(),
                                volume.kind());
                var b = expected.get(k);
                if (b != null) {
                    // A matched volume must cite both the link's validation root and its replayed
                    // engineering root.
                    require(volume.sourceEvidenceRootsSha256()
                                    .contains(b.link.validatedPlan().validationRootSha256())
                                    && volume.sourceEvidenceRootsSha256().contains(b.engineering
                                            .rootSha256()),
                            "Tunnel natural protection differs from source engineering");
                    require(actual.putIfAbsent(k, volume.rootSha256()) == null,
                            "Ambiguous tunnel protection");
                }
            }
        }
        // `actual` holds only keys present in `expected` and rejects repeats. Equal sizes
        // therefore mean every expected protection has exactly one matching volume.
        require(actual.size() == expected.size(),
                "Tunnel shell lacks exact S8 natural protection");
        // Chunks are loaded on first use and charged to the same budget.
        Lookup lookup = new Lookup(blocks, budget);
        // Three resolution caches keyed by `BlockState` reference, one for each role the states
        // are resolved under.
        Map<BlockState, SupplementalBlockStateContract.ResolvedState> bodyStates =
                new IdentityHashMap<>();
        Map<BlockState, SupplementalBlockStateContract.ResolvedState> slabStates =
                new IdentityHashMap<>();
        Map<BlockState, SupplementalBlockStateContract.ResolvedState> airStates =
                new IdentityHashMap<>();
        // Captured block/fluid pairs mapped to their resolved `BlockState`, so each distinct pair
        // is parsed once.
        Map<CapturedExactBlockStates.StatePair, BlockState> capturedStates = new HashMap<>();
        // Seeds the shell digest with the schema and every input root; each `put` adds a zero-byte
        // separator.
        Digest d = new Digest().put(SCHEMA).put(blocks.rootSha256()).put(roads.rootSha256())
                .put(naturals.rootSha256()).put(naturals.captured().rootSha256())
                .put(naturals.activeRegistryRootSha256());
        var result = new ArrayList<TunnelRequirement>();
        // These totals run across all links, so the caps apply to the whole shell, not per link.
        long writeCells = 0, fixedCells = 0;
        for (var binding : byLink.values()) {
            d.put(binding.link.id()).put(binding.link.validatedPlan().validationRootSha256())
                    .put(binding.engineering.rootSha256());
            var writes = new ArrayList<TerraceCorridorNetwork.OwnedIntervention>();
            // One surface and one excavation interval per column, checked against the surface
            // columns once the loop ends.
            var exactSurfaces = new HashMap<Xz, RoadCorridorPlanner.Intervention>();
            var exactClearance = new HashMap<Xz, RoadCorridorPlanner.Intervention>();
            for (var intervention : binding.link.plan().interventions()) {
                budget.add(1);
                var surface = binding.surfaces.get(new Xz(intervention.x(), intervention.z()));
                // Interventions outside the link's tunnel/portal columns are not bound here.
                if (surface == null) continue;
                require(intervention.action() == RoadCorridorPlanner.Action.SURFACE
                                || intervention.action() == RoadCorridorPlanner.Action.EXCAVATION
                                || intervention.action() == RoadCorridorPlanner.Action.FOUNDATION
                                || intervention.action() == RoadCorridorPlanner.Action.FILL,
                        "Unexpected write inside tunnel/portal column");
                // Each write must have an owned record with no junction and this link as its only
                // source.
                var o = owned.get(new OwnedKey(binding.link.id(), intervention));
                require(o != null && o.junctionNodeId().isEmpty()
                                && o.sourceLinkIds().equals(List.of(binding.link.id())),
                        "Tunnel shell lacks unique exact interval ownership");
                writes.add(o);
                if (intervention.action() == RoadCorridorPlanner.Action.SURFACE) {
                    // A floor is a single cell at the surface's `bodyY`.
                    require(exactSurfaces.putIfAbsent(new Xz(intervention.x(), intervention.z()),
                                    intervention) == null
                                    && intervention.minY() == surface.bodyY()
                                    && intervention.maxY() == surface.bodyY(),
                            "Tunnel floor differs from source physical surface");
                }
                if (intervention.action() == RoadCorridorPlanner.Action.EXCAVATION) {
                    // Clearance starts at `clearanceMinY` and reaches at least body plus
                    // clearance. For example, `bodyY` 64 with clearance 5 needs `maxY` of at least
                    // 69.
                    require(exactClearance.putIfAbsent(
                                            new Xz(intervention.x(), intervention.z()), intervention)
                                    == null
                                    && intervention.minY() == surface.clearanceMinY()
                                    && intervention.maxY()
                                            >= surface.bodyY() + roads.routerPolicy()
                                                    .corridorLimits().clearance(),
                            "Tunnel/portal lacks complete source clearance");
                }
                long n = intervalCount(intervention.minY(), intervention.maxY());
                // Written as a subtraction so the check cannot overflow. With 3,999,998 cells
                // already counted, an interval of 3 cells fails.
                require(n <= MAX_CELLS - writeCells, "Tunnel write-cell budget");
                writeCells += n;
                for (int y = intervention.minY(); y <= intervention.maxY(); y++) {
                    budget.add(1);
                    var position = new ExactTerracedFunctionalGeometryClosure.CellPosition(
                            intervention.x(), y, intervention.z());
                    // A `null` result means the block plan has no write at this cell.
                    var action = lookup.at(position);
                    // `EXCAVATION` expects clearance air and `SURFACE` expects road surface;
                    // `FOUNDATION` and `FILL` both expect `ROAD_SUPPORT`.
                    var expectedRole =
                            intervention.action() == RoadCorridorPlanner.Action.EXCAVATION
                                    ? ExactTerracedFunctionalGeometryClosure.CellRole.TUNNEL_CLEARANCE_AIR
                                    : intervention.action() == RoadCorridorPlanner.Action.SURFACE
                                            ? ExactTerracedFunctionalGeometryClosure.CellRole.TUNNEL_ROAD_SURFACE
                                            : ExactTerracedFunctionalGeometryClosure.CellRole
                                                    .ROAD_SUPPORT;
                    // The planned action must carry exactly that one role, the same owner list,
                    // and evidence citing both the owned interval and the engineering result.
                    require(action != null
                                    && action.source().roles().equals(List.of(expectedRole))
                                    && action.source().ownerIds().equals(o.sourceLinkIds())
                                    && action.source().sourceEvidenceRootsSha256()
                                            .contains(o.rootSha256())
                                    && action.source().sourceEvidenceRootsSha256().contains(
                                            binding.engineering.rootSha256()),
                            "Tunnel action differs from its exact owner/intervention/engineering");
                    if (intervention.action() == RoadCorridorPlanner.Action.EXCAVATION) {
                        // Clearance must be a `CLEAR` disposition to plain air with no fluid and
                        // no block entity.
                        require(action.source().disposition()
                                        == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR
                                        && action.state().state().isAir()
                                        && action.state().state().getFluidState().isEmpty()
                                        && !action.state().state().hasBlockEntity(),
                                "Tunnel excavation is not exact dry air clearance");
                        // Cached per state; the contract's `AIR_CLEARANCE` serialization must
                        // equal the plan's, with zero collision height.
                        var manifest = airStates.computeIfAbsent(action.state().state(),
                                state -> SupplementalBlockStateContract.resolve(
                                        BlockStateParser.serialize(state),
                                        SupplementalBlockStateContract.Role.AIR_CLEARANCE));
                        require(manifest.serializedState()
                                        .equals(action.state().serializedState())
                                        && action.state().role()
                                                == SupplementalBlockStateContract.Role
                                                        .AIR_CLEARANCE
                                        && action.state().collisionHeight() == 0D,
                                "Tunnel clearance material metadata drift");
                    } else {
                        require(action.source().disposition()
                                        == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                                "Tunnel body is not a placement");
                        // Floors need a matching physical profile carrying only vehicle or
                        // sidewalk roles. Support cells must have no profile, so a road top cannot
                        // hide inside a structural body.
                        var profile = physical.get(position);
                        boolean slab = false;
                        if (intervention.action() == RoadCorridorPlanner.Action.SURFACE) {
                            require(profile != null && profile.segment() == surface.segment()
                                            && profile.topHalfY() == surface.topHalfY()
                                            && profile.engineeringRoles().stream().allMatch(role ->
                                                    role == LocalRoadEngineeringGeometry.Role
                                                            .TUNNEL_VEHICLE_SURFACE
                                                            || role == LocalRoadEngineeringGeometry
                                                                    .Role
                                                                    .TUNNEL_SIDEWALK_SURFACE),
                                    "Tunnel floor lacks exact physical vehicle/sidewalk profile");
                            // Only a floor cell can be a lower slab; support cells always resolve
                            // as `FOUNDATION`.
                            slab = surface.isLowerSlab();
                        } else {
                            require(profile == null, "Structural tunnel body is not a road top");
                        }
                        // The slab flag picks both the cache and the contract role, so one state
                        // can be cached separately under each role.
                        var manifest = resolve(action.state().state(), slab ? slabStates : bodyStates,
                                slab);
                        require(manifest.serializedState().equals(action.state().serializedState())
                                        && manifest.collisionHeight()
                                                == action.state().collisionHeight(),
                                "Tunnel material metadata drift");
                    }
                    // Each write cell adds its action root, serialized state, variant id (empty
                    // when absent) and rotation name to the digest.
                    d.put(action.source().rootSha256()).put(action.state().serializedState())
                            .put(action.variant().map(v -> v.id()).orElse(""))
                            .put(action.rotation().name());
                }
            }
            // Both key sets must equal the surface columns, so every tunnel/portal column has
            // exactly one floor and one excavation.
            require(exactSurfaces.keySet().equals(binding.surfaces.keySet())
                            && exactClearance.keySet().equals(binding.surfaces.keySet()),
                    "Incomplete tunnel floor/excavation closure");
            long roof = 0, side = 0;
            // Charge the n log n cost of sorting the retained protections.
            budget.add((long) binding.protections.size()
                    * (33 - Integer.numberOfLeadingZeros(binding.protections.size())));
            // Sorting makes the digest order independent of the plan's list order. The charge
            // above for 100 protections is 100 × (33 − 25) = 800 units.
            binding.protections.sort(PROTECTION_ORDER);
            for (var p : binding.protections) {
                var key = protectionKey(binding.link.id(), p);
                // The key is always present here, because every kept protection matched exactly
                // one volume.
                d.put(actual.get(key));
                long n = intervalCount(p.minY(), p.maxY());
                require(n <= MAX_CELLS - fixedCells, "Tunnel natural-cell budget");
                fixedCells += n;
                // `ROOF` and `SIDE_MASS` counts are kept for the shell check after the loop;
                // foundation cells count only toward `fixedCells`.
                if (p.kind() == RoadCorridorPlanner.ProtectionKind.ROOF) roof += n;
                if (p.kind() == RoadCorridorPlanner.ProtectionKind.SIDE_MASS) side += n;
                for (int y = p.minY(); y <= p.maxY(); y++) {
                    budget.add(1);
                    var position = new ExactTerracedFunctionalGeometryClosure.CellPosition(p.x(), y,
                            p.z());
                    // A retained natural cell must have no planned write at all.
                    require(lookup.at(position) == null,
                            "Tunnel write destroys retained natural roof/side/foundation");
                    // Charges twice the number of captured intervals in this column as the cost of
                    // the query.
                    budget.add(2L * naturals.captured().coverage().intervalsAt(
                            position.x(), position.z()).size());
                    var pair = naturals.captured().query(position.x(), position.y(), position.z())
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Missing captured tunnel roof/side/foundation"));
                    // `stateAt` must be present and return the very instance that resolving the
                    // captured pair gives, compared by reference.
                    var bound = naturals.stateAt(position.x(), position.y(), position.z()).orElseThrow();
                    require(bound == capturedStates.computeIfAbsent(pair, TerracedNaturalBlockStates::resolve),
                            "Tunnel captured block/fluid state drift");
                    // Called for its checks only: the retained state must be non-dynamic,
                    // resolvable as `FOUNDATION`, and sturdy on its lower face.
                    resolve(bound, bodyStates, false);
                    d.put(pair.blockState()).put(pair.fluidState());
                }
            }
            // Every tunnel link needs at least one retained roof cell and one retained side cell;
            // foundation cells are optional.
            require(roof > 0 && side > 0, "Tunnel has no complete retained roof/side shell");
            // The requirement's own root is chained into the shell digest, tying the shell root to
            // each link's full record.
            var requirement = new TunnelRequirement(binding.link.id(),
                    binding.link.validatedPlan().validationRootSha256(),
                    binding.engineering.rootSha256(),
                    binding.spans, binding.engineering.portals(), writes, binding.protections);
            result.add(requirement);
            d.put(requirement.rootSha256());
        }
        // Reaching this point means every check passed; the final work count and digest are
        // stored.
        return new TerracedTunnelShell(blocks.rootSha256(), naturals.rootSha256(), roads.rootSha256(),
                result, writeCells, fixedCells, budget.count, d.finish());
    }

    /**
     * Per-link result. Its root hashes the schema, the link's roots, the `toString` of its spans,
     * portals and retained protections, and each write's root, in list order.
     */
    public static final class TunnelRequirement {
        private final String owner, validationRoot, engineeringRoot, root;
        private final List<RoadCorridorPlanner.Span> spans;
        private final List<LocalRoadEngineeringGeometry.PortalRequirement> portals;
        private final List<TerraceCorridorNetwork.OwnedIntervention> writes;
        private final List<RoadCorridorPlanner.Protection> retained;

        private TunnelRequirement(String owner, String validationRoot, String engineeringRoot,
                List<RoadCorridorPlanner.Span> spans,
                List<LocalRoadEngineeringGeometry.PortalRequirement> portals,
                List<TerraceCorridorNetwork.OwnedIntervention> writes,
                List<RoadCorridorPlanner.Protection> retained) {
            this.owner = owner;
            this.validationRoot = validationRoot;
            this.engineeringRoot = engineeringRoot;
            this.spans = List.copyOf(spans);
            this.portals = List.copyOf(portals);
            this.writes = List.copyOf(writes);
            this.retained = List.copyOf(retained);
            Digest d = new Digest().put(SCHEMA).put(owner).put(validationRoot)
                    .put(engineeringRoot);
            spans.forEach(s -> d.put(s.toString()));
            portals.forEach(p -> d.put(p.toString()));
            writes.forEach(w -> d.put(w.rootSha256()));
            retained.forEach(p -> d.put(p.toString()));
            root = d.finish();
        }

        public String ownerLinkId() {
            return owner;
        }

        public String validationRootSha256() {
            return validationRoot;
        }

        public String engineeringRootSha256() {
            return engineeringRoot;
        }

        public String rootSha256() {
            return root;
        }

        public List<RoadCorridorPlanner.Span> spans() {
            return spans;
        }

        public List<LocalRoadEngineeringGeometry.PortalRequirement> portals() {
            return portals;
        }

        public List<TerraceCorridorNetwork.OwnedIntervention> writes() {
            return writes;
        }

        public List<RoadCorridorPlanner.Protection> retainedNatural() {
            return retained;
        }
    }

    /**
     * On first sight of a state it requires a non-dynamic shape and resolves the contract under
     * the slab or foundation role. The state must have a full sturdy bottom face, tested against
     * an empty world at the origin. A failed check throws inside `computeIfAbsent`, so nothing is
     * cached for that state.
     */
    private static SupplementalBlockStateContract.ResolvedState resolve(BlockState state,
            Map<BlockState, SupplementalBlockStateContract.ResolvedState> cache, boolean slab) {
        return cache.computeIfAbsent(state, s -> {
            require(!s.getBlock().hasDynamicShape(),
                    "Dynamic tunnel shell material is not frozen geometry");
            var resolved = SupplementalBlockStateContract.resolve(BlockStateParser.serialize(s),
                    slab
                            ? SupplementalBlockStateContract.Role.LOWER_SLAB_SURFACE
                            : SupplementalBlockStateContract.Role.FOUNDATION);
            require(s.isFaceSturdy(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, Direction.DOWN,
                            SupportType.FULL),
                    "Tunnel shell/body lacks a complete lower collision face");
            return resolved;
        });
    }

    /**
     * Inclusive height from Y −4,096 to 4,095. For example, 60..64 gives 5, and the `long`
     * arithmetic cannot overflow.
     */
    private static long intervalCount(int minY, int maxY) {
        require(minY >= -4_096 && maxY <= 4_095 && minY <= maxY,
                "Tunnel interval outside bounded world Y");
        return (long) maxY - minY + 1L;
    }

    /**
     * Column key shared by surfaces, floors and clearance.
     */
    private record Xz(int x, int z) {}

    /**
     * Relies on the intervention's own equality to match network ownership to plan interventions.
     */
    private record OwnedKey(String owner, RoadCorridorPlanner.Intervention interval) {}

    private record PortalKey(int first, LocalRoadEngineeringGeometry.PortalEnd end) {}

    /**
     * Mirrors a single-column protected volume: owner, column, Y range and volume kind.
     */
    private record ProtectionKey(String owner, int x, int minY, int maxY, int z,
            ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind kind) {}

    /**
     * `FOUNDATION_SUPPORT` maps to `CORRIDOR_SUPPORT` and every other kind to `TUNNEL_MASS`. A
     * roof and a side protection with the same owner, column and Y range therefore share one key.
     */
    private static ProtectionKey protectionKey(String owner, RoadCorridorPlanner.Protection p) {
        return new ProtectionKey(owner, p.x(), p.minY(), p.maxY(), p.z(),
                p.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
                        ? ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind
                                .CORRIDOR_SUPPORT
                        : ExactTerracedFunctionalGeometryClosure.ProtectedVolumeKind.TUNNEL_MASS);
    }

    /**
     * Orders by x, z, minY, maxY, then kind, giving a total order for the fields the key uses.
     */
    private static final Comparator<RoadCorridorPlanner.Protection> PROTECTION_ORDER =
            Comparator.comparingInt(RoadCorridorPlanner.Protection::x)
                    .thenComparingInt(RoadCorridorPlanner.Protection::z)
                    .thenComparingInt(RoadCorridorPlanner.Protection::minY)
                    .thenComparingInt(RoadCorridorPlanner.Protection::maxY)
                    .thenComparing(RoadCorridorPlanner.Protection::kind);

    /**
     * Mutable per-link holder filled while `bind` runs; `surfaces` and `protections` grow in
     * place.
     */
    private static final class LinkBinding {
        final TerraceCorridorNetwork.Link link;
        final LocalRoadEngineeringGeometry.Result engineering;
        final List<RoadCorridorPlanner.Span> spans;
        final Map<Xz, RoadCorridorPlanner.Surface> surfaces = new HashMap<>();
        final List<RoadCorridorPlanner.Protection> protections = new ArrayList<>();

        LinkBinding(TerraceCorridorNetwork.Link l, LocalRoadEngineeringGeometry.Result g,
                List<RoadCorridorPlanner.Span> s) {
            link = l;
            engineering = g;
            spans = s;
        }
    }

    private record ChunkKey(int x, int z) {}

    /**
     * Indexes planned writes per chunk on first request and holds at most 512 chunks. A chunk
     * absent from the plan caches an empty map, so lookups there return `null`.
     */
    private static final class Lookup {
        final TerracedFunctionalBlockPlan blocks;
        final Work work;
        final Map<ChunkKey,
                Map<ExactTerracedFunctionalGeometryClosure.CellPosition,
                        TerracedFunctionalBlockPlan.BlockAction>> chunks = new HashMap<>();

        Lookup(TerracedFunctionalBlockPlan blocks, Work work) {
            this.blocks = blocks;
            this.work = work;
        }

        TerracedFunctionalBlockPlan.BlockAction at(
                ExactTerracedFunctionalGeometryClosure.CellPosition position) {
            // Each lookup costs one unit, and loading a chunk costs one more per action it holds.
            work.add(1);
            var key = new ChunkKey(position.chunkX(), position.chunkZ());
            var map = chunks.get(key);
            if (map == null) {
                require(chunks.size() < 512, "Tunnel chunk lookup budget");
                map = new HashMap<>();
                var chunk = blocks.chunkAt(key.x(), key.z());
                if (chunk.isPresent())
                    for (var action : chunk.get().writes()) {
                        work.add(1);
                        // Two writes for one position within a chunk are rejected.
                        require(map.putIfAbsent(action.source().position(), action) == null,
                                "Duplicate tunnel chunk action");
                    }
                chunks.put(key, map);
            }
            return map.get(position);
        }
    }

    /**
     * Counter behind every budget charge; negative amounts are rejected.
     */
    private static final class Work {
        long count;

        void add(long n) {
            // Compared by subtraction so the counter never overflows past `MAX_WORK`.
            require(n >= 0 && n <= MAX_WORK - count, "Tunnel shell work budget");
            count += n;
        }
    }

    /**
     * Running SHA-256 where each string is hashed as UTF-8 followed by a zero byte. That separator
     * keeps "ab","c" distinct from "a","bc".
     */
    private static final class Digest {
        final MessageDigest hash;

        Digest() {
            try {
                hash = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // Java platforms are required to provide SHA-256, so this path is treated as
                // impossible.
                throw new AssertionError(e);
            }
        }

        Digest put(String text) {
            hash.update(text.getBytes(StandardCharsets.UTF_8));
            hash.update((byte) 0);
            return this;
        }

        String finish() {
            // Completes the hash and returns it as lowercase hex.
            return HexFormat.of().formatHex(hash.digest());
        }
    }

    /**
     * All validation failures surface through this as `IllegalArgumentException`.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public String blockPlanRootSha256() {
        return blocksRoot;
    }

    public String naturalRootSha256() {
        return naturalRoot;
    }

    public String roadReceiptRootSha256() {
        return roadsRoot;
    }

    public String rootSha256() {
        return root;
    }

    public List<TunnelRequirement> tunnels() {
        return tunnels;
    }

    /**
     * Sum of all bound write cells across tunnel links.
     */
    public long boundWriteCellCount() {
        return writes;
    }

    /**
     * Sum of all retained natural cells across tunnel links.
     */
    public long retainedNaturalCellCount() {
        return naturalCells;
    }

    public long workUnits() {
        return work;
    }

    /**
     * Returns `false` unconditionally.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Returns `false` unconditionally.
     */
    public boolean authorizesMaterialization() {
        return false;
    }
}

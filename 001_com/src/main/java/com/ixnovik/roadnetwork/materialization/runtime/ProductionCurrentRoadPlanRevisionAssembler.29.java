/*
 * Builds current road plan revisions. The nested helpers share budgets, cached terrain facts and
 * exact block-state checks. A registry-backed probe resolves exact block states and tests their
 * shapes. Terminal proof permits draw from a shared budget, and recorded earthwork reads are
 * replayed to detect changed terrain. A thread-confined memo shares planned surfaces between edges
 * that join the same two cities. A receipt caps the provider calls charged to each city pair. The
 * remaining records carry profile stations, height bands and terminal failures between stages.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.ExactBlockStateProbe;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleLongitudinalPreflight;
import com.ixnovik.roadnetwork.model.RoadEdge;

import de.calsator.world.port211.Port211;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Only nested helper types appear in the class body; the members that implement the assembler
 * interface are not shown.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Takes at most one unit from a shared budget, lazily, on the first successful tryAcquire.
     * Later calls return true without charging again, so one permit never consumes two proofs.
     */
    private static final class TerminalProofPermit {
        private final TerminalProofBudget budget;
        private boolean acquired;
        private boolean budgetExhausted;

        private TerminalProofPermit(TerminalProofBudget budget) {
            this.budget = Objects.requireNonNull(budget, "budget");
        }

        private boolean tryAcquire(StringBuilder reasons) {
            if (acquired) return true;
            // With maximumProofs 3 and used already 3, acquisition fails and the exhaustion flag
            // stays set for the caller to inspect.
            if (budget.used >= budget.maximumProofs) {
                budgetExhausted = true;
                // Appends its reason only when no earlier reason exists, so the first recorded
                // reason is kept.
                if (reasons.isEmpty()) reasons.append("DETOUR_TERMINAL_PROOF_BUDGET");
                return false;
            }
            budget.used++;
            acquired = true;
            return true;
        }

        private boolean acquired() {
            return acquired;
        }

        private boolean budgetExhausted() {
            return budgetExhausted;
        }
    }

    /**
     * engineered() is true for every kind except SURFACE, so bridge approaches, water, ravine and
     * mountain stations all count as engineered.
     */
    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * The run from the previous station must lie in 0..256 inclusive; 256 is accepted and 257
     * throws.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Resolves block identifiers and property maps against the live block registry, so results
     * depend on which blocks are registered at call time.
     */
    private static final class LiveRegistryExactBlockStateProbe
            implements ExactBlockStateProbe {

        @Override
        public boolean isRegisteredState(String blockIdentifier, Map<String, String> properties) {
            return exactState(blockIdentifier, properties).isPresent();
        }

        @Override
        public boolean hasExactShape(
                MaterialSlot slot,
                String blockIdentifier,
                Map<String, String> properties
        ) {
            // A null slot or a state that cannot be resolved exactly is reported as not matching,
            // never as an error.
            Optional<BlockState> exact = exactState(blockIdentifier, properties);
            if (slot == null || exact.isEmpty()) {
                return false;
            }
            BlockState state = exact.orElseThrow();
            // Construction roles are judged only by ConstructionEndRuntimeShape and bypass every
            // check below.
            if (ConstructionEndAssetPalette.isConstructionRole(slot.role())) {
                return ConstructionEndRuntimeShape.matches(
                        slot,
                        blockIdentifier,
                        properties,
                        state
                );
            }
            // Block entities, fluids, falling blocks and dynamic shapes are rejected outright. Any
            // runtime exception from these state queries also yields false.
            try {
                if (state.hasBlockEntity()
                        || !state.getFluidState().isEmpty()
                        || state.getBlock() instanceof FallingBlock
                        || state.getBlock().hasDynamicShape()) {
                    return false;
                }
                if (slot.variant() == MaterialVariant.BOTTOM_SLAB) {
                    // A bottom slab needs exactly the properties type=bottom and
                    // waterlogged=false, a SlabBlock, and a deck, surface, marking or footpath
                    // role.
                    if (!Map.of(
                                    "type", "bottom",
                                    "waterlogged", "false"
                            ).equals(properties)
                            || !(state.getBlock() instanceof SlabBlock)
                            || !Set.of(
                                    MaterialRole.BRIDGE_DECK,
                                    MaterialRole.ROAD_SURFACE,
                                    MaterialRole.ROAD_MARKING,
                                    MaterialRole.ROAD_FOOTPATH,
                                    MaterialRole.ROAD_FOOTPATH_CRACKED,
                                    MaterialRole.ROAD_FOOTPATH_PATCHED
                            ).contains(slot.role())) {
                        return false;
                    }
                    // The collision box must be exactly the lower half cell: x and z span 0..1 and
                    // y spans 0..0.5.
                    AABB bounds = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                            .bounds();
                    return bounds.minX == 0D && bounds.maxX == 1D
                            && bounds.minY == 0D && bounds.maxY == 0.5D
                            && bounds.minZ == 0D && bounds.maxZ == 1D;
                }
                // Variants other than bottom slab and full block are never accepted.
                if (slot.variant() != MaterialVariant.FULL_BLOCK) return false;
                // EXCAVATED_AIR requires air with an empty collision shape; every other role
                // requires a non-air state with a full-block collision shape.
                return (slot.role() == MaterialRole.EXCAVATED_AIR
                        ? state.isAir()
                        && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                        .isEmpty()
                        : !state.isAir()
                        && state.isCollisionShapeFullBlock(
                                EmptyBlockGetter.INSTANCE,
                                BlockPos.ZERO
                        ));
            } catch (RuntimeException diagnosticOnly) {
                return false;
            }
        }

        /**
         * Resolves an identifier and property map to one exact state. Every property of the block
         * must be supplied, each value is applied, and the resulting state's full property set is
         * read back and compared with the input.
         */
        private static Optional<BlockState> exactState(
                String blockIdentifier,
                Map<String, String> properties
        ) {
            // Size caps bound the work done on oversized input before any parsing starts.
            if (blockIdentifier == null
                    || blockIdentifier.length() > 256
                    || properties == null
                    || properties.size() > 32) return Optional.empty();
            try {
                ResourceLocation id = ResourceLocation.tryParse(blockIdentifier);
                // The string must round-trip unchanged, so a non-canonical spelling is rejected;
                // for example, "stone" parses but prints as "minecraft:stone".
                if (id == null || !blockIdentifier.equals(id.toString())) return Optional.empty();
                Block block = BuiltInRegistries.BLOCK.get(id);
                // An unknown id can resolve to the registry's default entry, and the reverse key
                // lookup rejects that case.
                if (block == null || !id.equals(BuiltInRegistries.BLOCK.getKey(block))) {
                    return Optional.empty();
                }
                StateDefinition<Block, BlockState> definition = block.getStateDefinition();
                BlockState state = block.defaultBlockState();
                // Requiring equal property counts means a partial map cannot select a state by
                // relying on default values.
                if (definition == null || state == null || state.getBlock() != block
                        || definition.getProperties().size() != properties.size()) {
                    return Optional.empty();
                }
                for (Map.Entry<String, String> value : properties.entrySet()) {
                    String key = value.getKey();
                    String selected = value.getValue();
                    // Keys and values are restricted to lowercase-safe character sets and length
                    // limits before they reach the state definition.
                    if (key == null
                            || selected == null
                            || key.length() > 64
                            || selected.length() > 128
                            || !key.matches("[a-z0-9_]+")
                            || !selected.matches("[a-z0-9_.-]+")) return Optional.empty();
                    // applyProperty yields null when the key is not a property of this block or
                    // the value does not parse for it.
                    state = applyProperty(
                            state,
                            definition.getProperty(key),
                            selected
                    );
                    if (state == null) return Optional.empty();
                }
                // Reads every property back through Port211. A duplicate name or more than 32
                // entries rejects the state, and the final map equality compares contents
                // regardless of map type.
                TreeMap<String, String> exact = new TreeMap<>();
                for (Property.Value<?> propertyValue : Port211.values(state)) {
                    if (exact.size() >= 32 || exact.put(
                            propertyValue.property().getName(),
                            Port211.valueName(propertyValue)
                    ) != null) return Optional.empty();
                }
                return exact.equals(properties) ? Optional.of(state) : Optional.empty();
            } catch (RuntimeException diagnosticOnly) {
                return Optional.empty();
            }
        }

        /**
         * The type parameter ties the parsed value to its property so setValue can accept it.
         */
        private static <T extends Comparable<T>> BlockState applyProperty(
                BlockState state,
                Property<T> property,
                String value
        ) {
            if (property == null) return null;
            return property.getValue(value)
                    .map(selected -> state.setValue(property, selected))
                    .orElse(null);
        }
    }

    /**
     * SURFACE reads ignore both Y bounds, ENGINEERING reads use only minimumY, and VERTICAL reads
     * use both bounds.
     */
    private enum LocalEarthworkReadKind {
        SURFACE,
        ENGINEERING,
        VERTICAL
    }

    /**
     * Records one planned-terrain query together with its result. replay reissues the same query
     * and throws if the answer differs, which makes a changed earthwork dependency fail instead of
     * being silently reused.
     */
    private record LocalEarthworkRead(
            LocalEarthworkReadKind kind,
            int x,
            int z,
            int minimumY,
            int maximumY,
            Object expected
    ) {
        private void replay(DtcV4TerrainView terrain) {
            Object current = switch (kind) {
                case SURFACE -> terrain.plannedSurface(x, z);
                case ENGINEERING -> terrain.plannedEngineeringColumn(
                        x,
                        z,
                        minimumY
                );
                case VERTICAL -> terrain.plannedVerticalColumn(
                        x,
                        z,
                        minimumY,
                        maximumY
                );
            };
            if (!expected.equals(current)) {
                throw new IllegalStateException("LOCAL_EARTHWORK_DEPENDENCY_CHANGED");
            }
        }
    }

    /**
     * Requires a non-blank label and at least two stations. The station list is copied immutably,
     * and a null list fails in List.copyOf.
     */
    private record OffsetProfile(
            String label,
            List<HorizontalProfileStation> stations
    ) {
        private OffsetProfile {
            if (label == null || label.isBlank()) {
                throw new IllegalArgumentException("OFFSET_PROFILE_LABEL_REQUIRED");
            }
            stations = List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("OFFSET_PROFILE_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * Stations are copied immutably, and edge, permit and witness must be non-null; the permit is
     * shared by reference, so acquiring it through the hint affects the same budget.
     */
    private record LongitudinalOrderHint(
            RoadEdge edge,
            List<HorizontalProfileStation> terminalStations,
            TerminalProofPermit permit,
            VehicleLongitudinalPreflight.UnderbodyWitness witness
    ) {
        private LongitudinalOrderHint {
            terminalStations = List.copyOf(terminalStations);
            edge = Objects.requireNonNull(edge, "hint edge");
            permit = Objects.requireNonNull(permit, "hint permit");
            witness = Objects.requireNonNull(witness, "hint witness");
        }
    }

    /**
     * Mutable holder that collects the reason and column for the latest rejected portal column.
     */
    private static final class PortalIntervalRejection {
        private String reason;
        private int x;
        private int z;
        private DtcV4TerrainView.PlannedEngineeringColumn column;

        /**
         * A dry cut gap needs that exact reason, plus a dry passable column at route height y with
         * a known tunnel envelope and a full foundation. It also needs no water or lava risk,
         * fewer than 6 cover blocks, and ground more than 4 above y. For y=64, groundY 69 passes
         * and 68 fails. The long subtraction avoids int overflow.
         */
        private boolean dryCutGap(int y) {
            return "NEITHER_COVERED_NOR_ORDINARY".equals(reason)
                    && column != null
                    && column.routeY() == y
                    && column.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    && column.tunnelEnvelopeKnown()
                    && column.foundationFullBlock()
                    && !column.tunnelWaterRisk()
                    && !column.tunnelLavaRisk()
                    && column.tunnelCoverBlocks() < 6
                    && column.groundY() - (long) y > 4L;
        }
    }

    /**
     * Memoizes planned surfaces per unordered city pair. The memo is confined to the creating
     * thread and bound once to a level and binding. Limits are 64 pairs, 8192 columns per pair and
     * 32768 retained facts overall.
     */
    static final class PairSurfaceMemo {
        private static final int MAX_PAIRS = 64;

        /**
         * Roots must be non-null, the footprint list and anchor map are copied immutably, and the
         * height range must be non-empty.
         */
        record Binding(
                long worldSeed,
                String worldIdentityRoot,
                String generationRoot,
                String dimension,
                String terrainRoot,
                String terminalRoot,
                String policyRoot,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                Map<String, String> cityByAnchorNodeId,
                int minimumY,
                int maximumYExclusive
        ) {
            Binding {
                Objects.requireNonNull(worldIdentityRoot, "world identity root");
                Objects.requireNonNull(generationRoot, "generation root");
                Objects.requireNonNull(dimension, "dimension");
                Objects.requireNonNull(terrainRoot, "terrain root");
                Objects.requireNonNull(terminalRoot, "terminal root");
                Objects.requireNonNull(policyRoot, "policy root");
                footprints = List.copyOf(Objects.requireNonNull(footprints, "footprints"));
                cityByAnchorNodeId = Map.copyOf(
                        Objects.requireNonNull(cityByAnchorNodeId, "anchor cities")
                );
                if (minimumY >= maximumYExclusive) {
                    throw new IllegalArgumentException("INVALID_PAIR_SURFACE_HEIGHT_RANGE");
                }
            }
        }

        private record CityPair(String first, String second) {}

        /**
         * Captured at construction; every public operation and every memo view checks it.
         */
        private final Thread owner = Thread.currentThread();
        private final Map<CityPair, Map<Long, DtcV4TerrainView.PlannedSurface>> byPair =
                new HashMap<>();
        private Object levelIdentity;
        private Binding binding;
        private int retained;

        /**
         * The first call binds. Later calls must pass the same level object by reference and an
         * equal binding, or they throw, so facts never leak across levels or configurations.
         */
        void requireBinding(Object levelIdentity, Binding binding) {
            requireOwner();
            Objects.requireNonNull(levelIdentity, "server level identity");
            Objects.requireNonNull(binding, "pair surface binding");
            if (this.binding == null) {
                this.levelIdentity = levelIdentity;
                this.binding = binding;
                return;
            }
            if (this.levelIdentity != levelIdentity
                    || !this.binding.equals(binding)) {
                throw new IllegalStateException("PAIR_SURFACE_MEMO_BINDING_CHANGED");
            }
        }

        /** Shared surface facts for an edge joining two different cities; null otherwise or when full. */
        CurrentRoadTerrainQuerySlice.SharedSurfaceMemo forEdge(RoadEdge edge) {
            requireOwner();
            if (binding == null) {
                throw new IllegalStateException("PAIR_SURFACE_MEMO_NOT_BOUND");
            }
            // Edges whose anchors lack a city or share one city get no shared memo.
            String first = binding.cityByAnchorNodeId().get(edge.firstNodeId());
            String second = binding.cityByAnchorNodeId().get(edge.secondNodeId());
            if (first == null || second == null || first.equals(second)) return null;
            // Sorting the names makes the pair unordered, so A-to-B and B-to-A edges share one
            // fact map.
            CityPair pair = first.compareTo(second) < 0
                    ? new CityPair(first, second)
                    : new CityPair(second, first);
            Map<Long, DtcV4TerrainView.PlannedSurface> exact = byPair.get(pair);
            if (exact == null) {
                // Once 64 pairs exist, edges for new pairs get null and run without a shared memo.
                if (byPair.size() >= MAX_PAIRS) return null;
                exact = new HashMap<>();
                byPair.put(pair, exact);
            }
            Map<Long, DtcV4TerrainView.PlannedSurface> pairFacts = exact;
            // The view captures the pair's map, so all edges of that pair read and write the same
            // facts.
            return new CurrentRoadTerrainQuerySlice.SharedSurfaceMemo() {
                @Override
                public DtcV4TerrainView.PlannedSurface get(long columnKey) {
                    requireOwner();
                    return pairFacts.get(columnKey);
                }

                @Override
                public void retain(
                        long columnKey,
                        DtcV4TerrainView.PlannedSurface completed
                ) {
                    requireOwner();
                    completed = Objects.requireNonNull(
                            completed,
                            "completed planned surface"
                    );
                    // Retaining an equal fact again is a no-op. A different fact for the same
                    // column throws, because shared facts must be deterministic.
                    DtcV4TerrainView.PlannedSurface current = pairFacts.get(columnKey);
                    if (current != null) {
                        if (!current.equals(completed)) {
                            throw new IllegalStateException("PAIR_SURFACE_FACT_CHANGED");
                        }
                        return;
                    }
                    // At either cap the fact is silently dropped; callers then simply recompute
                    // it.
                    if (pairFacts.size() >= 8192
                            || retained >= 32768) {
                        return;
                    }
                    pairFacts.put(columnKey, completed);
                    retained++;
                }
            };
        }

        int retainedCount() {
            requireOwner();
            return retained;
        }

        private void requireOwner() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("PAIR_SURFACE_MEMO_WRONG_THREAD");
            }
        }
    }

    /**
     * Tracks provider calls per unordered city pair against an 8192 cap and charges each edge id
     * once. It starts from the charges of any reusable decisions and failures.
     */
    static final class PairQueryReceipt {
        private final Map<String, String> cityByAnchorNodeId;

        private final Map<CityPair, Integer> spentByPair = new HashMap<>();

        private final Map<String, EdgeDebit> chargedEdges = new HashMap<>();

        PairQueryReceipt(Map<String, String> cityByAnchorNodeId, ProfiledEngineeringReuse reuse) {
            this.cityByAnchorNodeId = Map.copyOf(
                    Objects.requireNonNull(cityByAnchorNodeId, "cityByAnchorNodeId")
            );
            if (reuse == null) return;
            reuse.decisions().values().forEach(this::charge);
            reuse.failures().values().forEach(this::charge);
        }

        private CityPair pairFor(RoadEdge edge) {
            String first = cityByAnchorNodeId.get(edge.firstNodeId());
            String second = cityByAnchorNodeId.get(edge.secondNodeId());
            if (first == null || second == null || first.equals(second)) return null;
            return first.compareTo(second) < 0
                    ? new CityPair(first, second)
                    : new CityPair(second, first);
        }

        int availableFor(RoadEdge edge) {
            CityPair pair = pairFor(Objects.requireNonNull(edge, "edge"));
            // Edges that are not intercity always report the full 8192.
            return pair == null
                    ? 8192
                    : 8192
                            - spentByPair.getOrDefault(pair, 0);
        }

        boolean cannotStartAnotherIntercitySearch(RoadEdge edge) {
            // With 5120 already spent for a pair, 3072 remain, so no further intercity search may
            // start.
            return pairFor(edge) != null && availableFor(edge) <= 3072;
        }

        void charge(ReusableProfiledDecision completed) {
            Objects.requireNonNull(completed, "completed");
            charge(completed.edge(), completed.providerCalls());
        }

        void charge(ReusableProfiledFailure completed) {
            Objects.requireNonNull(completed, "completed");
            charge(completed.edge(), completed.providerCalls());
        }

        private void charge(RoadEdge edge, int providerCalls) {
            EdgeDebit debit = new EdgeDebit(edge, providerCalls);
            EdgeDebit current = chargedEdges.get(edge.id());
            // Re-charging an edge with an equal debit is ignored; a different debit for the same
            // id throws.
            if (current != null) {
                if (!current.equals(debit)) {
                    throw new IllegalStateException("PAIR_EDGE_QUERY_RECEIPT_CHANGED");
                }
                return;
            }
            CityPair pair = pairFor(edge);
            if (pair != null) {
                // addExact throws on int overflow instead of wrapping around below the cap.
                int nextPairSpent = Math.addExact(
                        spentByPair.getOrDefault(pair, 0),
                        providerCalls
                );
                // With 8000 spent and 200 new calls, the total 8200 exceeds 8192 and throws before
                // anything is recorded.
                if (nextPairSpent > 8192) {
                    throw new IllegalStateException("REAL_CITY_PAIR_QUERY_BUDGET_EXCEEDED");
                }
                spentByPair.put(pair, nextPairSpent);
            }
            chargedEdges.put(edge.id(), debit);
        }

        /**
         * pairFor returns null before construction for missing or identical cities, so this check
         * guards other constructions.
         */
        private record CityPair(String first, String second) {
            private CityPair {
                if (first == null
                        || second == null
                        || first.equals(second)) {
                    throw new IllegalArgumentException("INVALID_REAL_CITY_PAIR");
                }
            }
        }

        /**
         * A single edge's debit must lie in 0..8192, the same ceiling as a whole pair.
         */
        private record EdgeDebit(RoadEdge edge, int queries) {
            private EdgeDebit {
                Objects.requireNonNull(edge, "edge");
                if (queries < 0
                        || queries > 8192) {
                    throw new IllegalArgumentException("INVALID_PAIR_EDGE_QUERY_DEBIT");
                }
            }
        }
    }

    /**
     * Parallel per-station arrays. Record equality on array components compares references, not
     * contents.
     */
    record PostEngineeredProfileBands(
            int[] minimumY,
            int[] maximumY,
            ProfileStationKind[] kinds,
            int[] reachableMinimum,
            int[] reachableMaximum,
            int[] flatGroups
    ) {}

    /**
     * Same bands as the post-engineered form, plus a per-station flag marking boxed mountain
     * stations.
     */
    record PostGradeBoxedProfileBands(
            int[] minimumY,
            int[] maximumY,
            ProfileStationKind[] kinds,
            int[] reachableMinimum,
            int[] reachableMaximum,
            int[] flatGroups,
            boolean[] boxedMountain
    ) {}

    /**
     * The prefix needs at least two stations, the terminal stations must be at least as many as
     * the prefix, and the reason must be non-blank; both lists are copied immutably.
     */
    record PrePhysicalTerminalFailure(
            int x,
            int z,
            List<HorizontalProfileStation> prefix,
            List<HorizontalProfileStation> terminalStations,
            String reason
    ) {
        PrePhysicalTerminalFailure {
            prefix = List.copyOf(prefix);
            terminalStations = List.copyOf(terminalStations);
            if (prefix.size() < 2
                    || terminalStations.size() < prefix.size()
                    || reason == null
                    || reason.isBlank()) {
                throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
            }
        }
    }

}

/*
 * Holds one process-wide binding of a Minecraft server and chunk generator to a V4 capital-region
 * plan, and answers per-column questions during world generation: may a road corridor be written
 * here, must a configured feature be blocked here, and does the Pine gateway exterior surface own
 * this column. bind validates the plans, rasterises core-zone and approach reservations into
 * 256-bit masks per 16×16 chunk, freezes them into an open-addressed ReservationLookup, and stores
 * everything in an immutable Binding that clear later removes. Additional-city plans published
 * after binding go into a DynamicReservations index, which builds a new lookup and swaps it in
 * under its lock. That index is bounded by plan and chunk counts and evicts the plans touched
 * longest ago. Queries read the volatile binding once and compare server and generator by
 * reference, so a call for another generator gets false or an exception depending on the method.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Server+generator scoped reservation bridge for V4 gateway roads and configured features. */
public final class DtcV4FeatureReservationSession {
    /**
     * Upper bound on additional-city plans kept in the dynamic index at once; publishing beyond it
     * evicts the plan touched longest ago.
     */
    private static final int MAX_DYNAMIC_ADDITIONAL_CITY_PLANS = 256;
    /**
     * Upper bound on distinct chunks in the merged dynamic index; a single plan needing more is
     * rejected, and older plans are evicted until the merged set fits.
     */
    private static final int MAX_DYNAMIC_ADDITIONAL_CITY_CHUNKS = 8_192;
    /**
     * The single current binding, or null when unbound. It is written only inside the synchronized
     * bind and clear, and readers copy it into a local once so each query works against one
     * consistent binding.
     */
    private static volatile Binding active;

    /**
     * Never instantiated; all state lives in the static binding.
     */
    private DtcV4FeatureReservationSession() {
    }

    /** Binds a Pine-only detail set. */
    public static synchronized void bind(
            MinecraftServer server,
            ChunkGenerator generator,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan
    ) {
        // Delegates with a detail-plan map holding only the Pine plan under PINE_FOREST, so the
        // other capitals fall back to canonical planner reservations in buildReservationLookup.
        bind(
                server,
                generator,
                regionalPlan,
                pinePlan,
                DtcV4PlanSnapshotCodec.DetailPlanSetKind.LEGACY_PINE_ONLY,
                Map.of(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST, pinePlan),
                Optional.empty()
        );
    }

    /** Binds the given detail-plan set without an additional-city overlay. */
    public static synchronized void bind(
            MinecraftServer server,
            ChunkGenerator generator,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind kind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlans
    ) {
        // Delegates with no overlay; every bind overload ends in the seven-argument form.
        bind(
                server,
                generator,
                regionalPlan,
                pinePlan,
                kind,
                detailPlans,
                Optional.empty()
        );
    }

    /**
     * Binds the base reservation together with an optional additional-city overlay.
     */
    public static synchronized void bind(
            MinecraftServer server,
            ChunkGenerator generator,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind kind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlans,
            Optional<DtcV4AdditionalCityTerrainPlan> additionalCityPlan
    ) {
        // All arguments are checked before the bound check, so a null argument fails with
        // NullPointerException even when a session is already bound.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(generator, "chunk generator");
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(pinePlan, "Pine plan");
        Objects.requireNonNull(kind, "detail-plan set kind");
        Objects.requireNonNull(detailPlans, "detail plans by role");
        Optional<DtcV4AdditionalCityTerrainPlan> additionalCityTerrain =
                Objects.requireNonNull(additionalCityPlan, "additional-city terrain plan");
        // Only one session may exist at a time; the previous binding must be cleared first,
        // otherwise this throws and the old binding stays in place.
        if (active != null) {
            throw new IllegalStateException("A V4 feature-reservation session is already bound");
        }
        // The separately passed Pine plan must belong to this regional plan, because
        // ownsPineGatewayExteriorSurface later pairs the two.
        pinePlan.requireBoundTo(regionalPlan);
        // Built before anything is assigned, so an invalid detail-plan set or overlay throws and
        // leaves the session unbound.
        Map<Long, BigInteger> reservations =
                buildReservationLookup(regionalPlan, kind, detailPlans, additionalCityTerrain);
        // Each regional gateway box is stored as {minX, minZ, maxX, maxZ}, inclusive at both ends,
        // which is the layout allowsRoadCorridorWriteAt tests against.
        List<int[]> approaches = new ArrayList<>();
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regionalPlan.anchors()) {
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
                approaches.add(new int[]{bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ()});
            }
        }
        // A fresh dynamic index per binding, so published additional-city plans do not survive
        // into the next bind.
        DynamicReservations dynamicReservations = new DynamicReservations(
                MAX_DYNAMIC_ADDITIONAL_CITY_PLANS,
                MAX_DYNAMIC_ADDITIONAL_CITY_CHUNKS
        );
        // The bound overlay's structure reservations go into the immutable lookup, but its gateway
        // approach boxes go into the dynamic index so allowsRoadCorridorWriteAt finds them
        // alongside later published plans.
        additionalCityTerrain.ifPresent(dynamicReservations::rememberApproaches);
        // Assigning the fully built Binding to the volatile field makes it visible to query
        // threads in one step.
        active = new Binding(
                server,
                generator,
                regionalPlan,
                pinePlan,
                additionalCityTerrain.map(DtcV4AdditionalCityTerrainPlan::bindingIdentity),
                ReservationLookup.from(reservations),
                dynamicReservations,
                approaches
        );
    }

    /** Whether the column lies in a road approach owned by the bound generator's session. */
    public static boolean allowsRoadCorridorWriteAt(ChunkGenerator generator, int worldX, int worldZ) {
        // Read once so the generator check and the scans use the same binding even if clear runs
        // concurrently.
        Binding binding = active;
        // An unbound or foreign generator gets false here, whereas the generator overload of
        // blocksForeignFeatureAt throws; generators are compared by reference.
        if (binding == null || binding.generator() != generator) {
            return false;
        }
        // Static regional gateway boxes are checked first; e.g. a box {100, -20, 131, -5} admits
        // column (100, -5) and rejects (132, -5).
        for (int[] bounds : binding.roadApproaches()) {
            if (worldX >= bounds[0] && worldZ >= bounds[1] && worldX <= bounds[2] && worldZ <= bounds[3]) {
                return true;
            }
        }
        // Falls back to the owned and road-terminal boxes of additional cities, from both the
        // bound overlay and published plans.
        return binding.dynamicAdditionalReservations().approachContains(worldX, worldZ);
    }

    /** Publishes one additional-city plan into the bounded dynamic reservation index. */
    public static void publishAdditionalCityPlan(
            ChunkGenerator generator,
            DtcV4AdditionalCityTerrainPlan plan
    ) {
        Objects.requireNonNull(generator, "chunk generator");
        DtcV4AdditionalCityTerrainPlan terrain =
                Objects.requireNonNull(plan, "additional-city terrain plan");
        Binding binding = active;
        // Publishing needs a live binding for exactly this generator; otherwise the plan would
        // have no index to join.
        if (binding == null || binding.generator() != generator) {
            throw new IllegalStateException(
                    "V4 additional-city reservation has no exact Cities session"
            );
        }
        // A plan from a different world seed is rejected, the same seed check
        // buildReservationLookup applies to the bound overlay.
        if (terrain.worldSeed() != binding.regionalPlan().worldSeed()) {
            throw new IllegalArgumentException(
                    "Additional-city reservation plan belongs to another world seed"
            );
        }
        // Identity strings are compared with equals, so a distinct plan object carrying the bound
        // overlay's identity is also skipped.
        if (binding.additionalCityPlanIdentity()
                .filter(terrain.bindingIdentity()::equals)
                .isPresent()) {
            // This exact overlay is already part of the immutable binding lookup.
            return;
        }
        // publish returns false, ignored here, for an identity already published, and throws if a
        // city ID was published under another identity or the chunk bounds cannot be met.
        binding.dynamicAdditionalReservations().publish(terrain);
    }

    /** Server-aware entry point; fails when the session belongs to another server. */
    public static void publishAdditionalCityPlan(
            MinecraftServer server,
            ChunkGenerator generator,
            DtcV4AdditionalCityTerrainPlan plan
    ) {
        Objects.requireNonNull(server, "server");
        Binding binding = active;
        // The server is checked first; the generator check then happens inside the delegated
        // overload.
        if (binding == null || binding.server() != server) {
            throw new IllegalStateException(
                    "V4 additional-city reservation belongs to another server session"
            );
        }
        publishAdditionalCityPlan(generator, plan);
    }

    /**
     * Write guard for configured feature placements. A missing or foreign binding throws.
     */
    public static boolean blocksForeignFeatureAt(ChunkGenerator generator, int worldX, int worldZ) {
        Binding binding = active;
        // Unlike the road and surface queries, a missing or foreign binding is an error here
        // rather than a false answer.
        if (binding == null || binding.generator() != generator) {
            throw new IllegalStateException(
                    "V4 configured-feature write has no exact Cities reservation session"
            );
        }
        // A column is blocked if either the immutable base masks or the current dynamic index has
        // its bit set.
        return binding.reservationLookup().blocks(worldX, worldZ)
                || binding.dynamicAdditionalReservations().blocks(worldX, worldZ);
    }

    /** Pine-only resolver using the detail plan's core zone and approach reservations. */
    public static boolean blocksForeignFeatureAt(
            CapitalTerrainPlanV4 pinePlan,
            int worldX,
            int worldZ
    ) {
        Objects.requireNonNull(pinePlan, "Pine plan");
        // A column outside the detail plan yields an empty Optional and so is not blocked; inside
        // it, the CORE zone or any of the spawn and four gateway reservations blocks it.
        return pinePlan.columnAt(worldX, worldZ)
                .map(column -> column.zone() == CapitalTerrainPlanV4.Zone.CORE
                        || column.isReserved(CapitalTerrainPlanV4.Reservation.SPAWN)
                        || column.isReserved(CapitalTerrainPlanV4.Reservation.EAST_GATEWAY)
                        || column.isReserved(CapitalTerrainPlanV4.Reservation.SOUTH_GATEWAY)
                        || column.isReserved(CapitalTerrainPlanV4.Reservation.WEST_GATEWAY)
                        || column.isReserved(CapitalTerrainPlanV4.Reservation.NORTH_GATEWAY))
                .orElse(false);
    }

    /** Resolves the canonical planner zone and reservations for each capital region. */
    public static boolean blocksForeignFeatureAt(
            MandatoryCapitalRegionsV4 regionalPlan,
            int worldX,
            int worldZ
    ) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        // Anchors whose terrain reservation box misses the column are skipped without running the
        // planner.
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regionalPlan.anchors()) {
            if (!anchor.terrainReservation().contains(worldX, worldZ)) {
                continue;
            }
            // Recomputes the zone from the planner's inputs instead of a stored detail plan, the
            // same calls addCanonicalLegacyReservations makes, so this resolver and the legacy
            // lookup mark the same columns.
            CapitalTerrainPlanV4.Zone zone = PineCapitalPlannerV4.zoneAt(
                    regionalPlan.terrainProfile(),
                    regionalPlan.worldSeed(),
                    anchor.biomeRole(),
                    anchor.centerX(),
                    anchor.centerZ(),
                    worldX,
                    worldZ
            );
            // The reservation mask takes the zone just computed as input, so zoneAt has to run
            // first.
            int reservations = PineCapitalPlannerV4.reservationMaskAt(
                    regionalPlan.terrainProfile(),
                    regionalPlan.worldSeed(),
                    anchor.biomeRole(),
                    anchor.centerX(),
                    anchor.centerZ(),
                    anchor.spawnX(),
                    anchor.spawnZ(),
                    worldX,
                    worldZ,
                    zone
            );
            // The first anchor that marks the column CORE or gives it any approach bit decides
            // true; a non-matching anchor lets the scan continue.
            if (zone == CapitalTerrainPlanV4.Zone.CORE
                    || (reservations & approachReservationBits()) != 0) {
                return true;
            }
        }
        // No anchor claims the column, which includes a regional plan without anchors.
        return false;
    }

    static Map<Long, BigInteger> buildReservationLookup(
            MandatoryCapitalRegionsV4 regionalPlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind kind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> pinePlans
    ) {
        return buildReservationLookup(
                regionalPlan,
                kind,
                pinePlans,
                Optional.empty()
        );
    }

    static Map<Long, BigInteger> buildReservationLookup(
            MandatoryCapitalRegionsV4 regionalPlan,
            DtcV4PlanSnapshotCodec.DetailPlanSetKind kind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> pinePlans,
            Optional<DtcV4AdditionalCityTerrainPlan> additionalCityTerrain
    ) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(kind, "detail-plan set kind");
        Objects.requireNonNull(pinePlans, "detail plans by role");
        Optional<DtcV4AdditionalCityTerrainPlan> additionalTerrain =
                Objects.requireNonNull(additionalCityTerrain, "additional-city terrain plan");
        // Copying into an EnumMap fixes iteration order by role and detaches the result from the
        // caller's map.
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> plans =
                new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
        plans.putAll(pinePlans);
        // Null values are rejected explicitly so a null plan is not treated as an absent role in
        // the loop below.
        if (plans.values().stream().anyMatch(java.util.Objects::isNull)) {
            throw new IllegalArgumentException("V4 detail-plan map contains a null plan");
        }
        // ALL_CAPITALS must supply five plans and LEGACY_PINE_ONLY exactly the PINE_FOREST plan;
        // the role loop then throws on any missing role for every kind except LEGACY_PINE_ONLY.
        if (kind == DtcV4PlanSnapshotCodec.DetailPlanSetKind.ALL_CAPITALS
                && plans.size() != 5) {
            throw new IllegalArgumentException(
                    "ALL_CAPITALS reservation lookup requires exactly five detail plans"
            );
        }
        if (kind == DtcV4PlanSnapshotCodec.DetailPlanSetKind.LEGACY_PINE_ONLY
                && (plans.size() != 1
                || !plans.containsKey(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST))) {
            throw new IllegalArgumentException(
                    "LEGACY_PINE_ONLY reservation lookup requires exactly the Pine detail plan"
            );
        }
        // Per-chunk working masks as four mutable longs, frozen to BigInteger at the end.
        Map<Long, long[]> blocked = new HashMap<>();
        for (MandatoryCapitalRegionsV4.BiomeRole role :
                MandatoryCapitalRegionsV4.BiomeRole.values()) {
            // Each role contributes either its detail plan, after checking the plan belongs to
            // this regional plan and role, or, only for LEGACY_PINE_ONLY, the planner's canonical
            // reservations for that capital.
            CapitalTerrainPlanV4 plan = plans.get(role);
            if (plan != null) {
                plan.requireBoundTo(regionalPlan, role);
                addDetailReservations(blocked, plan);
                continue;
            }
            if (kind != DtcV4PlanSnapshotCodec.DetailPlanSetKind.LEGACY_PINE_ONLY) {
                throw new IllegalArgumentException(
                        "ALL_CAPITALS reservation lookup is missing detail plan for "
                                + role
                );
            }
            addCanonicalLegacyReservations(
                    blocked,
                    regionalPlan,
                    regionalPlan.requireCapital(role)
            );
        }
        // Only the overlay's structure row spans are added here; its gateway approaches go to the
        // dynamic index in bind.
        additionalTerrain.ifPresent(terrain -> {
            if (terrain.worldSeed() != regionalPlan.worldSeed()) {
                throw new IllegalArgumentException(
                        "Additional-city reservation plan belongs to another world seed"
                );
            }
            for (DtcV4AdditionalCityTerrainPlan.RowSpan reservation :
                    terrain.structureReservations()) {
                // Each RowSpan covers one z row from minX to maxX inclusive; a span with minX 10
                // and maxX 12 at z 5 marks three columns.
                for (int x = reservation.minX(); x <= reservation.maxX(); x++) {
                    addBlockedColumn(blocked, x, reservation.z());
                }
            }
        });
        // Each chunk's four words become one unsigned BigInteger, and Map.copyOf makes the result
        // unmodifiable.
        Map<Long, BigInteger> frozen = HashMap.newHashMap(blocked.size());
        blocked.forEach((chunkKey, words) -> frozen.put(chunkKey, freezeWords(words)));
        return Map.copyOf(frozen);
    }

    /**
     * Rasterises only an additional-city plan's structure row spans into frozen chunk masks,
     * without any seed check; DynamicReservations.publish uses it per plan.
     */
    static Map<Long, BigInteger> buildAdditionalCityCoreLookup(
            DtcV4AdditionalCityTerrainPlan plan
    ) {
        Objects.requireNonNull(plan, "additional-city terrain plan");
        Map<Long, long[]> blocked = new HashMap<>();
        for (DtcV4AdditionalCityTerrainPlan.RowSpan reservation : plan.structureReservations()) {
            for (int x = reservation.minX(); x <= reservation.maxX(); x++) {
                addBlockedColumn(blocked, x, reservation.z());
            }
        }
        Map<Long, BigInteger> frozen = HashMap.newHashMap(blocked.size());
        blocked.forEach((chunkKey, words) -> frozen.put(chunkKey, freezeWords(words)));
        return Map.copyOf(frozen);
    }

    static boolean blocksForeignFeatureAt(
            Map<Long, BigInteger> reservations,
            int worldX,
            int worldZ
    ) {
        Objects.requireNonNull(reservations, "reservation chunks");
        BigInteger chunkMask = reservations.get(coordinateKey(worldX >> 4, worldZ >> 4));
        if (chunkMask == null) {
            return false;
        }
        // worldX >> 4 floors toward negative infinity and & 15 keeps the low four bits, so worldX
        // -1 is chunk -1 with local x 15; with worldZ 18 (chunk 1, local z 2) the bit index is 2 *
        // 16 + 15 = 47.
        int localIndex = ((worldZ & 15) << 4) | (worldX & 15);
        return chunkMask.testBit(localIndex);
    }

    /** Sparse immutable open-addressed lookup of 256-bit chunk column masks. */
    static final class ReservationLookup {
        /**
         * Each chunk's 256 column bits are stored as four consecutive longs, word i holding bits
         * 64i to 64i + 63.
         */
        private static final int WORDS_PER_CHUNK = 4;

        /**
         * Chunk keys by slot, meaningful only where occupied is true.
         */
        private final long[] keys;
        /**
         * Separate occupancy flags, since every long, including zero, can be a real chunk key.
         */
        private final boolean[] occupied;
        private final long[] words;
        /**
         * Capacity minus one; capacity is a power of two, so masking replaces a modulo.
         */
        private final int tableMask;

        private ReservationLookup(
                long[] keys,
                boolean[] occupied,
                long[] words,
                int tableMask
        ) {
            this.keys = keys;
            this.occupied = occupied;
            this.words = words;
            this.tableMask = tableMask;
        }

        static ReservationLookup from(Map<Long, BigInteger> reservations) {
            Objects.requireNonNull(reservations, "reservation chunks");
            // Capacity is the smallest power of two at least twice the entry count, and at least
            // 1; e.g. 3 chunks give minimum 6 and capacity 8. Keeping the table at most half full
            // leaves an empty slot, so the probe loops here and in blocks terminate; an empty map
            // yields one unoccupied slot.
            int capacity = 1;
            int minimum = Math.max(1, reservations.size() * 2);
            while (capacity < minimum) {
                capacity <<= 1;
            }
            long[] keys = new long[capacity];
            boolean[] occupied = new boolean[capacity];
            long[] words = new long[capacity * WORDS_PER_CHUNK];
            int mask = capacity - 1;
            for (Map.Entry<Long, BigInteger> reservation : reservations.entrySet()) {
                long chunkKey = Objects.requireNonNull(reservation.getKey(), "reservation chunk key");
                BigInteger chunkMask = Objects.requireNonNull(
                        reservation.getValue(),
                        "reservation chunk mask"
                );
                // A negative or wider value could not be split into the four words below without
                // losing or inventing bits.
                if (chunkMask.signum() < 0 || chunkMask.bitLength() > 256) {
                    throw new IllegalArgumentException(
                            "Reservation chunk mask must be an unsigned 256-bit value"
                    );
                }
                // Linear probing: step to the next slot, wrapping through the mask, until a free
                // one is found.
                int slot = tableSlot(chunkKey, mask);
                while (occupied[slot]) {
                    if (keys[slot] == chunkKey) {
                        throw new IllegalArgumentException(
                                "Duplicate reservation chunk key " + chunkKey
                        );
                    }
                    slot = (slot + 1) & mask;
                }
                occupied[slot] = true;
                keys[slot] = chunkKey;
                int wordBase = slot * WORDS_PER_CHUNK;
                BigInteger remaining = chunkMask;
                // longValue takes the low 64 bits before each shift; a mask with only bit 200 set
                // lands in word 3 as bit 8.
                for (int word = 0; word < WORDS_PER_CHUNK; word++) {
                    words[wordBase + word] = remaining.longValue();
                    remaining = remaining.shiftRight(Long.SIZE);
                }
            }
            return new ReservationLookup(keys, occupied, words, mask);
        }

        /**
         * Probes from the key's home slot until it finds the key or an empty slot, and an empty
         * slot means the chunk has no reservations. In a found chunk, localIndex >>> 6 picks the
         * word and the low six bits pick the bit, so index 47 reads word 0, bit 47.
         */
        boolean blocks(int worldX, int worldZ) {
            long chunkKey = coordinateKey(worldX >> 4, worldZ >> 4);
            int slot = tableSlot(chunkKey, tableMask);
            while (occupied[slot]) {
                if (keys[slot] == chunkKey) {
                    int localIndex = ((worldZ & 15) << 4) | (worldX & 15);
                    int wordBase = slot * WORDS_PER_CHUNK;
                    return (words[wordBase + (localIndex >>> 6)]
                            & (1L << (localIndex & 63))) != 0L;
                }
                slot = (slot + 1) & tableMask;
            }
            return false;
        }

        /**
         * Xor-shift and multiply rounds spread all 64 key bits into the low bits, since chunkX
         * sits in the high half and the mask alone would discard it; the cast keeps the low 32
         * bits, and masking then gives a slot below capacity.
         */
        private static int tableSlot(long key, int mask) {
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51_afd7_ed55_8ccdL;
            mixed ^= mixed >>> 33;
            mixed *= 0xc4ce_b9fe_1a85_ec53L;
            mixed ^= mixed >>> 33;
            return (int) mixed & mask;
        }
    }

    /**
     * Thread-safe publication of additional-city reservations. Queries read an immutable chunk
     * index; publication builds a new index and swaps it in under the lock.
     */
    static final class DynamicReservations {
        private final int maximumPlans;
        private final int maximumChunks;
        /**
         * Access-ordered, so iteration starts at the plan least recently inserted or looked up,
         * which is the end eviction in publish removes from. Guarded by this object's lock.
         */
        private final LinkedHashMap<String, PublishedAdditionalPlan> plansByIdentity =
                new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Replaced wholesale on each publish; queries read it without locking and see either the
         * old or the new complete index.
         */
        private volatile ReservationLookup lookup = ReservationLookup.from(Map.of());
        /**
         * Chunk count of the current lookup, readable without the lock.
         */
        private volatile int indexedChunkCount;
        /**
         * Number of successful publications, guarded by the lock.
         */
        private long publicationCount;

        DynamicReservations(int maximumPlans, int maximumChunks) {
            if (maximumPlans < 1 || maximumChunks < 1) {
                throw new IllegalArgumentException("Dynamic reservation bounds must be positive");
            }
            this.maximumPlans = maximumPlans;
            this.maximumChunks = maximumChunks;
        }

        /**
         * Validation, eviction and merging all work on copies, so a plan rejected by those checks
         * leaves the previous plan set, approaches and lookup unchanged.
         */
        synchronized boolean publish(DtcV4AdditionalCityTerrainPlan plan) {
            Objects.requireNonNull(plan, "additional-city terrain plan");
            String identity = plan.bindingIdentity();
            // A duplicate returns false, but the get has already refreshed its recency.
            if (plansByIdentity.get(identity) != null) {
                return false; // Exact duplicate.
            }
            // Copied once so the overlap scan and the stored record use the same set.
            Set<String> cityIds = Set.copyOf(plan.cityIds());
            // A city ID may belong to only one published identity; reuse under a different plan
            // throws, naming the alphabetically first shared ID.
            for (PublishedAdditionalPlan existing : plansByIdentity.values()) {
                if (existing.cityIds().stream().anyMatch(cityIds::contains)) {
                    throw new IllegalStateException(
                            "Additional city was prepared with two different terrain plans: "
                                    + existing.cityIds().stream()
                                    .filter(cityIds::contains)
                                    .sorted()
                                    .findFirst()
                                    .orElseThrow()
                    );
                }
            }
            Map<Long, BigInteger> chunks = buildAdditionalCityCoreLookup(plan);
            // A plan that alone exceeds the chunk bound is rejected outright, before any eviction.
            if (chunks.size() > maximumChunks) {
                throw new IllegalArgumentException(
                        "One additional-city reservation exceeds the bounded chunk index: "
                                + chunks.size()
                                + "/"
                                + maximumChunks
                );
            }

            PublishedAdditionalPlan published =
                    new PublishedAdditionalPlan(identity, cityIds, chunks);
            // The copy is insertion-ordered but starts in the current access order, and the new
            // plan is appended last, so evictions below reach it only after every older plan is
            // gone.
            LinkedHashMap<String, PublishedAdditionalPlan> nextPlans =
                    new LinkedHashMap<>(plansByIdentity);
            nextPlans.put(identity, published);
            // The plan-count bound applies first: with 256 plans already held, adding one evicts
            // the single eldest.
            while (nextPlans.size() > maximumPlans) {
                nextPlans.remove(nextPlans.keySet().iterator().next());
            }
            // Evict the eldest plans while the merged index exceeds the chunk bound; the current
            // plan is already known to fit on its own.
            Map<Long, BigInteger> mergedChunks = merge(nextPlans.values());
            // Each eviction rebuilds the merge from scratch; merge throws instead if the new
            // plan's core bits overlap a remaining plan's bits in any chunk.
            while (mergedChunks.size() > maximumChunks && nextPlans.size() > 1) {
                nextPlans.remove(nextPlans.keySet().iterator().next());
                mergedChunks = merge(nextPlans.values());
            }
            if (mergedChunks.size() > maximumChunks) {
                throw new IllegalArgumentException(
                        "Additional-city reservations exceed the bounded chunk index"
                );
            }

            // City IDs of evicted plans lose their approach boxes, so allowsRoadCorridorWriteAt
            // stops admitting their roads.
            for (PublishedAdditionalPlan previous : plansByIdentity.values()) {
                if (!nextPlans.containsKey(previous.identity())) {
                    previous.cityIds().forEach(approachesByCity::remove);
                }
            }
            // putAll into the access-ordered map re-inserts entries in nextPlans order, keeping
            // eldest-first order for the next eviction.
            plansByIdentity.clear();
            plansByIdentity.putAll(nextPlans);
            // Approach bounds are recorded per city ID only once the plan is accepted.
            rememberApproaches(plan);
            // Assigning the newly built lookup to the volatile field is the step that makes this
            // publication visible to blocks.
            lookup = ReservationLookup.from(mergedChunks);
            indexedChunkCount = mergedChunks.size();
            publicationCount++;
            return true;
        }

        /**
         * Lock-free read of whichever lookup was last assigned.
         */
        boolean blocks(int worldX, int worldZ) {
            return lookup.blocks(worldX, worldZ);
        }

        /**
         * Gateway boxes per city ID, each as {minX, minZ, maxX, maxZ}; a concurrent map so
         * approachContains can iterate while bind or publish updates it.
         */
        private final ConcurrentHashMap<String, int[][]> approachesByCity = new ConcurrentHashMap<>();
        /**
         * Replaces any earlier entry for the same city ID; each terminal contributes two boxes,
         * its owned bounds and its road-terminal bounds, so a city with three terminals stores
         * six.
         */
        void rememberApproaches(DtcV4AdditionalCityTerrainPlan plan) {
            for (String cityId : plan.cityIds()) {
                List<int[]> bounds = new ArrayList<>();
                for (NaturalSettlementGatewayTerminals.Terminal terminal
                        : plan.gatewayTerminals(cityId)) {
                    NaturalSettlementGatewayTerminals.HorizontalBounds owner =
                            terminal.ownedBounds();
                    NaturalSettlementGatewayTerminals.HorizontalBounds road =
                            terminal.roadTerminalBounds();
                    bounds.add(new int[]{owner.minX(), owner.minZ(), owner.maxX(), owner.maxZ()});
                    bounds.add(new int[]{road.minX(), road.minZ(), road.maxX(), road.maxZ()});
                }
                approachesByCity.put(cityId, bounds.toArray(int[][]::new));
            }
        }

        /**
         * Linear scan over every remembered city's boxes with inclusive bounds; cost grows with
         * the number of terminals.
         */
        boolean approachContains(int worldX, int worldZ) {
            for (int[][] cityBounds : approachesByCity.values()) {
                for (int[] bounds : cityBounds) {
                    if (worldX >= bounds[0]
                            && worldZ >= bounds[1]
                            && worldX <= bounds[2]
                            && worldZ <= bounds[3]) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Locked because plansByIdentity is a plain LinkedHashMap mutated under the same lock.
         */
        synchronized int publishedPlanCount() {
            return plansByIdentity.size();
        }

        int indexedChunkCount() {
            return indexedChunkCount;
        }

        synchronized long publicationCount() {
            return publicationCount;
        }

        /**
         * Combines the plans' chunk masks with bitwise OR, but a bit set by two plans throws, so
         * published additional-city cores never share a column; masks with bits 3 and 5 merge to
         * both, while two masks each holding bit 3 fail.
         */
        private static Map<Long, BigInteger> merge(Iterable<PublishedAdditionalPlan> plans) {
            Map<Long, BigInteger> merged = new HashMap<>();
            for (PublishedAdditionalPlan plan : plans) {
                plan.chunkMasks().forEach((chunkKey, chunkMask) -> merged.merge(
                        chunkKey,
                        chunkMask,
                        (left, right) -> {
                            if (left.and(right).signum() != 0) {
                                throw new IllegalStateException(
                                        "Additional-city core reservations overlap in chunk "
                                                + chunkKey
                                );
                            }
                            return left.or(right);
                        }
                ));
            }
            return Map.copyOf(merged);
        }
    }

    /**
     * Immutable record of one accepted additional-city plan: its identity, its city IDs, which
     * must not be empty, and its frozen chunk masks, with the set and map copied on construction.
     */
    private record PublishedAdditionalPlan(
            String identity,
            Set<String> cityIds,
            Map<Long, BigInteger> chunkMasks
    ) {
        private PublishedAdditionalPlan {
            identity = Objects.requireNonNull(identity, "additional-city plan identity");
            cityIds = Set.copyOf(Objects.requireNonNull(cityIds, "additional-city IDs"));
            if (cityIds.isEmpty()) {
                throw new IllegalArgumentException("Additional-city reservation has no city IDs");
            }
            chunkMasks = Map.copyOf(
                    Objects.requireNonNull(chunkMasks, "additional-city reservation chunks")
            );
        }
    }

    /**
     * Scans every column of the detail plan's reserved bounds inclusively and marks those in the
     * CORE zone or carrying a spawn or gateway reservation bit; columns outside those bounds are
     * never marked.
     */
    private static void addDetailReservations(Map<Long, long[]> target, CapitalTerrainPlanV4 pinePlan) {
        CapitalTerrainPlanV4.Bounds bounds = pinePlan.reservedBounds();
        int reservedMask = approachReservationBits();
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                if (pinePlan.zoneAt(x, z) == CapitalTerrainPlanV4.Zone.CORE
                        || (pinePlan.reservationMaskAt(x, z) & reservedMask) != 0) {
                    addBlockedColumn(target, x, z);
                }
            }
        }
    }

    /**
     * Fallback for capitals without a detail plan: scans the anchor's terrain reservation box with
     * the same planner calls as the regional overload of blocksForeignFeatureAt, so the frozen
     * lookup and that resolver agree.
     */
    private static void addCanonicalLegacyReservations(
            Map<Long, long[]> target,
            MandatoryCapitalRegionsV4 regionalPlan,
            MandatoryCapitalRegionsV4.CapitalRegion anchor
    ) {
        MandatoryCapitalRegionsV4.Bounds bounds = anchor.terrainReservation();
        int reservedMask = approachReservationBits();
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                CapitalTerrainPlanV4.Zone zone = PineCapitalPlannerV4.zoneAt(
                        regionalPlan.terrainProfile(),
                        regionalPlan.worldSeed(),
                        anchor.biomeRole(),
                        anchor.centerX(),
                        anchor.centerZ(),
                        x,
                        z
                );
                int reservations = PineCapitalPlannerV4.reservationMaskAt(
                        regionalPlan.terrainProfile(),
                        regionalPlan.worldSeed(),
                        anchor.biomeRole(),
                        anchor.centerX(),
                        anchor.centerZ(),
                        anchor.spawnX(),
                        anchor.spawnZ(),
                        x,
                        z,
                        zone
                );
                if (zone == CapitalTerrainPlanV4.Zone.CORE
                        || (reservations & reservedMask) != 0) {
                    addBlockedColumn(target, x, z);
                }
            }
        }
    }

    /**
     * Sets the column's bit in its chunk's four-word mask, creating a zeroed mask the first time a
     * chunk is touched. E.g. worldX 37, worldZ -3: chunk (2, -1), local x 5, z 13, index 13 * 16 +
     * 5 = 213, which sets bit 21 of word 3.
     */
    private static void addBlockedColumn(
            Map<Long, long[]> target,
            int worldX,
            int worldZ
    ) {
        long[] chunkWords = target.computeIfAbsent(
                coordinateKey(worldX >> 4, worldZ >> 4),
                ignored -> new long[4]
        );
        int localIndex = ((worldZ & 15) << 4) | (worldX & 15);
        chunkWords[localIndex >>> 6] |= 1L << (localIndex & 63);
    }

    /** Packs little-endian 64-bit words into one unsigned 256-bit chunk mask. */
    private static BigInteger freezeWords(long[] words) {
        BigInteger result = BigInteger.ZERO;
        for (int word = 0; word < words.length; word++) {
            long value = words[word];
            // The sign bit is cleared before valueOf and restored with setBit, so each word counts
            // as unsigned; word 0 equal to -1L becomes 2^64 - 1, not -1.
            BigInteger magnitude = BigInteger.valueOf(value & Long.MAX_VALUE);
            if (value < 0L) {
                magnitude = magnitude.setBit(63);
            }
            // Word i lands at bit 64i upward, the inverse of the split in ReservationLookup.from.
            result = result.or(magnitude.shiftLeft(word * 64));
        }
        return result;
    }

    /**
     * Packs chunkX into the high 32 bits and chunkZ's raw 32 bits into the low half; masking
     * chunkZ stops a negative value from sign-extending over chunkX. E.g. chunk (-1, 1) gives
     * 0xFFFFFFFF00000001.
     */
    private static long coordinateKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffff_ffffL);
    }

    /**
     * Union of the spawn and four gateway reservation bits; a column with any of them set counts
     * as an approach.
     */
    private static int approachReservationBits() {
        return CapitalTerrainPlanV4.Reservation.SPAWN.bit()
                | CapitalTerrainPlanV4.Reservation.EAST_GATEWAY.bit()
                | CapitalTerrainPlanV4.Reservation.SOUTH_GATEWAY.bit()
                | CapitalTerrainPlanV4.Reservation.WEST_GATEWAY.bit()
                | CapitalTerrainPlanV4.Reservation.NORTH_GATEWAY.bit();
    }

    /**
     * Unbinds only for the server that owns the current binding; an unbound session is a silent
     * no-op, while another server's binding makes this throw and stays in place. Synchronized with
     * bind so the two cannot interleave.
     */
    public static synchronized void clear(MinecraftServer server) {
        Binding binding = active;
        if (binding == null) {
            return;
        }
        if (binding.server() != server) {
            throw new IllegalStateException("Cannot clear another server's V4 feature-reservation session");
        }
        active = null;
    }

    /**
     * Resolves the bound regional and Pine topology for this exact generator. Missing or foreign
     * bindings, and columns held by additional-city reservations, return false.
     */
    public static boolean ownsPineGatewayExteriorSurface(
            ChunkGenerator generator,
            int worldX,
            int worldZ
    ) {
        Binding binding = active;
        if (binding == null || binding.generator() != generator) {
            return false;
        }
        // Columns taken by additional-city plans in the dynamic index are refused before the Pine
        // topology is consulted; the immutable base lookup is not checked here.
        if (binding.dynamicAdditionalReservations().blocks(worldX, worldZ)) {
            return false;
        }
        // Delegates to the Pine gateway exterior resolver with the bound regional and Pine plans.
        return PineGatewayExteriorSurface.ownsColumn(
                binding.regionalPlan(),
                binding.pinePlan(),
                worldX,
                worldZ
        );
    }

    /**
     * Everything one bind produced, replaced only as a whole. The approach list is copied into an
     * unmodifiable list, while the int[] boxes inside it are the arrays bind created.
     */
    private record Binding(
            MinecraftServer server,
            ChunkGenerator generator,
            MandatoryCapitalRegionsV4 regionalPlan,
            CapitalTerrainPlanV4 pinePlan,
            Optional<String> additionalCityPlanIdentity,
            ReservationLookup reservationLookup,
            DynamicReservations dynamicAdditionalReservations,
            List<int[]> roadApproaches
    ) {
        private Binding {
            roadApproaches = List.copyOf(Objects.requireNonNull(roadApproaches, "road approaches"));
            server = Objects.requireNonNull(server, "server");
            generator = Objects.requireNonNull(generator, "generator");
            regionalPlan = Objects.requireNonNull(regionalPlan, "regional plan");
            pinePlan = Objects.requireNonNull(pinePlan, "Pine plan");
            additionalCityPlanIdentity = Objects.requireNonNull(
                    additionalCityPlanIdentity,
                    "additional-city plan identity"
            );
            reservationLookup = Objects.requireNonNull(reservationLookup, "reservation lookup");
            dynamicAdditionalReservations = Objects.requireNonNull(
                    dynamicAdditionalReservations,
                    "dynamic additional-city reservations"
            );
        }
    }
}

/*
 * Merges the capital plans of each biome role into one validated index, and rejects the whole set
 * if any role's plan is inconsistent. The factory walks roles in DtcBiomeRole.ordered() order. For
 * each plan it checks the role key, the city ID, the identity hash, and that the catalog/native
 * generation matches the first plan seen. It then validates that the plan's chunk index and
 * placement index describe the same slices. Finally it merges buildings, chunk slices and mission
 * IDs, rejecting duplicates across roles. The instance keeps unmodifiable results plus a binding
 * identity, which is Pine's own identity or a SHA-256 over every role's name, city ID and
 * identity; accessors only read these.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Validated view over the V4 capital plans of every bound biome role.
 *
 * <p>The index makes the complete capital role preparation succeed or fail as one
 * generation of content.</p>
 */
public final class DtcV4CapitalCatalogPlanIndex {
    /**
     * Fed into the digest before any field, so aggregate identities stay apart from hashes of the
     * same fields made for another purpose; the trailing NUL closes the prefix before the
     * length-prefixed fields.
     */
    private static final byte[] IDENTITY_DOMAIN =
            "dtc-cities:v4-capital-catalog-index:v1\0".getBytes(StandardCharsets.UTF_8);

    /**
     * Either the single Pine plan's identity unchanged or the aggregateIdentity hash, as chosen in
     * of.
     */
    private final String bindingIdentity;
    private final CatalogSnapshot catalog;
    private final NativeAssetCatalog nativeCatalog;
    /**
     * EnumMap, so iteration follows the enum's declaration order.
     */
    private final Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> plansByRole;
    /**
     * Insertion-ordered union of every role's placement map; of guarantees each placement ID
     * appears in only one role.
     */
    private final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement;
    /**
     * TreeMap keyed by chunk, so ChunkKey must be comparable; each list is sorted by placement ID
     * and unmodifiable.
     */
    private final Map<DtcV4CatalogTemplatePlan.ChunkKey,
            List<DtcV4PineCatalogPlan.PlacementSlice>> buildingsByChunk;
    /**
     * Mission IDs in role order, then in each plan's own order; each is unique and is a key of
     * buildingsByPlacement.
     */
    private final List<String> missionPlacementIds;

    /**
     * Only reached from of after every check has passed, so the arguments are already validated
     * and wrapped.
     */
    private DtcV4CapitalCatalogPlanIndex(String bindingIdentity,
                                         CatalogSnapshot catalog,
                                         NativeAssetCatalog nativeCatalog,
                                         Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> plansByRole,
                                         Map<String, DtcV4CatalogTemplatePlan.BuildingSlice>
                                                 buildingsByPlacement,
                                         Map<DtcV4CatalogTemplatePlan.ChunkKey,
                                                 List<DtcV4PineCatalogPlan.PlacementSlice>>
                                                 buildingsByChunk,
                                         List<String> missionPlacementIds) {
        this.bindingIdentity = bindingIdentity;
        this.catalog = catalog;
        this.nativeCatalog = nativeCatalog;
        this.plansByRole = plansByRole;
        this.buildingsByPlacement = buildingsByPlacement;
        this.buildingsByChunk = buildingsByChunk;
        this.missionPlacementIds = missionPlacementIds;
    }

    /** Validates that the supplied role plans are one complete capital index. */
    public static DtcV4CapitalCatalogPlanIndex of(
            Map<DtcBiomeRole, ? extends DtcV4CapitalCatalogPlan> plans) {
        Objects.requireNonNull(plans, "V4 capital catalog plans");
        // An empty set is refused, so a built index always has a catalog and native catalog to
        // report.
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("V4 capital catalog plan set is empty");
        }

        EnumMap<DtcBiomeRole, DtcV4CapitalCatalogPlan> orderedPlans =
                new EnumMap<>(DtcBiomeRole.class);
        LinkedHashMap<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildings =
                new LinkedHashMap<>();
        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey,
                List<DtcV4PineCatalogPlan.PlacementSlice>> chunks = new TreeMap<>();
        LinkedHashSet<String> missions = new LinkedHashSet<>();
        // Detects two roles that claim the same city owner.
        HashSet<String> cityIds = new HashSet<>();
        CatalogSnapshot firstCatalog = null;
        NativeAssetCatalog firstNativeCatalog = null;
        // Walks ordered() instead of the map, so a key outside ordered() is never visited; the
        // size check after the loop catches such entries.
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            DtcV4CapitalCatalogPlan plan = plans.get(role);
            // A role mapped to null is skipped here and then fails the size comparison after the
            // loop.
            if (plan == null) {
                continue;
            }
            // A plan stored under one role but reporting another is rejected.
            if (plan.biomeRole() != role) {
                throw new IllegalArgumentException("V4 capital catalog plan is indexed under the"
                        + " wrong biome role");
            }
            // requireCityId throws on a non-canonical ID; add returns false when an earlier role
            // already used the same city ID.
            if (!cityIds.add(requireCityId(plan.cityId()))) {
                throw new IllegalArgumentException("V4 capitals repeat a city owner ID");
            }
            // Called only for its check; the returned value is not kept.
            requireIdentity(plan.bindingIdentity());
            CatalogSnapshot planCatalog = Objects.requireNonNull(plan.catalog(),
                    "pinned catalog snapshot");
            NativeAssetCatalog nativeCatalog = Objects.requireNonNull(plan.nativeCatalog(),
                    "bound native catalog");
            // Each plan's catalog snapshot must match the root hash its own native catalog was
            // bound to.
            if (!planCatalog.signature().equals(nativeCatalog.boundCatalogRootSha256())) {
                throw new IllegalArgumentException("V4 role catalog differs from its bound"
                        + " native generation");
            }
            // The first plan fixes the reference generation; every later plan must match its
            // catalog signature, native asset root and bound catalog root.
            if (firstCatalog == null) {
                firstCatalog = planCatalog;
                firstNativeCatalog = nativeCatalog;
            } else if (!firstCatalog.signature().equals(planCatalog.signature())
                    || !firstNativeCatalog.assetRootSha256()
                            .equals(nativeCatalog.assetRootSha256())
                    || !firstNativeCatalog.boundCatalogRootSha256()
                            .equals(nativeCatalog.boundCatalogRootSha256())) {
                throw new IllegalArgumentException("V4 capitals are not projected from one"
                        + " catalog/native generation");
            }
            // All accumulators are local, so an exception here or later discards the whole
            // preparation and no partial index escapes.
            validateCompleteRoleIndex(plan);
            orderedPlans.put(role, plan);

            // putIfAbsent returns the earlier value, so a non-null result means another role
            // already owns this placement ID; the throw aborts the build from inside forEach.
            plan.buildingsByPlacement().forEach((placementId, slice) -> {
                if (buildings.putIfAbsent(placementId, slice) != null) {
                    throw new IllegalArgumentException("V4 capitals repeat building placement ID "
                            + placementId);
                }
            });
            // Roles may share a chunk, so their slices are appended to one list and sorted after
            // the loop.
            plan.buildingsByChunk().forEach((key, slices) ->
                    chunks.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(slices));
            for (String missionPlacementId : plan.missionPlacementIds()) {
                if (!missions.add(missionPlacementId)) {
                    throw new IllegalArgumentException("V4 capitals repeat mission placement ID "
                            + missionPlacementId);
                }
            }
        }
        // Example: plans {PINE_FOREST → p, another role → null} leaves orderedPlans with 1 entry
        // against plans.size() of 2, so this throws.
        if (orderedPlans.size() != plans.size() || firstCatalog == null
                || firstNativeCatalog == null) {
            throw new IllegalArgumentException("V4 capital catalog plan set contains a null or"
                    + " unknown role entry");
        }
        // Rejects an index in which every role had an empty placement map, and re-checks that
        // merged missions are all merged building keys.
        if (buildings.isEmpty() || !buildings.keySet().containsAll(missions)) {
            throw new IllegalArgumentException("V4 capital catalog index omitted buildings or"
                    + " mission placements");
        }

        // Sorting by placement ID makes each chunk's list independent of the order in which roles
        // were merged; toList yields an unmodifiable list.
        chunks.replaceAll((key, slices) -> slices.stream()
                .sorted(Comparator.comparing(DtcV4PineCatalogPlan.PlacementSlice::placementId))
                .toList());

        // Example: only PINE_FOREST bound → that plan's identity is reused; PINE_FOREST plus any
        // other role, or any set without it → aggregate hash.
        String identity = orderedPlans.size() == 1
                && orderedPlans.containsKey(DtcBiomeRole.PINE_FOREST)
                ? orderedPlans.get(DtcBiomeRole.PINE_FOREST).bindingIdentity()
                : aggregateIdentity(orderedPlans);
        // List.copyOf keeps the LinkedHashSet's insertion order.
        return new DtcV4CapitalCatalogPlanIndex(identity, firstCatalog, firstNativeCatalog,
                Collections.unmodifiableMap(orderedPlans), Collections.unmodifiableMap(buildings),
                Collections.unmodifiableMap(chunks), List.copyOf(missions));
    }

    /** Pine's own identity when Pine is the only role, otherwise a combined identity. */
    public String bindingIdentity() {
        return bindingIdentity;
    }

    public CatalogSnapshot catalog() {
        return catalog;
    }

    public NativeAssetCatalog nativeCatalog() {
        return nativeCatalog;
    }

    /**
     * Iterates in the enum's declaration order.
     */
    public Set<DtcBiomeRole> roles() {
        return plansByRole.keySet();
    }

    /**
     * Throws rather than returning empty, so callers must ask only for roles listed by roles().
     */
    public DtcV4CapitalCatalogPlan requireRole(DtcBiomeRole role) {
        DtcV4CapitalCatalogPlan plan = plansByRole.get(Objects.requireNonNull(role, "biome role"));
        if (plan == null) {
            throw new IllegalArgumentException("No V4 catalog plan is bound for " + role);
        }
        return plan;
    }

    public Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement() {
        return buildingsByPlacement;
    }

    public List<DtcV4PineCatalogPlan.PlacementSlice> buildingsFor(
            DtcV4CatalogTemplatePlan.ChunkKey key) {
        // Chunks without any building get an empty list rather than null.
        return buildingsByChunk.getOrDefault(Objects.requireNonNull(key, "chunk key"), List.of());
    }

    public Set<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks() {
        return buildingsByChunk.keySet();
    }

    public List<String> missionPlacementIds() {
        return missionPlacementIds;
    }

    /**
     * Checks that a role's chunk index and placement index are two views of the same slices. Every
     * chunk slice must name an indexed building equal to its own, list that chunk among the
     * building's affected chunks, and appear once per chunk. Each building's affected chunks must
     * equal exactly the chunks it was indexed under. Mission IDs must be distinct and indexed.
     */
    private static void validateCompleteRoleIndex(DtcV4CapitalCatalogPlan plan) {
        // Records, per placement ID, the chunks under which the chunk index listed it; the second
        // loop compares these with each building's own chunk set.
        HashMap<String, Set<DtcV4CatalogTemplatePlan.ChunkKey>> chunksByPlacement = new HashMap<>();
        for (Map.Entry<DtcV4CatalogTemplatePlan.ChunkKey,
                List<DtcV4PineCatalogPlan.PlacementSlice>> entry
                : Objects.requireNonNull(plan.buildingsByChunk(), "building chunk index")
                        .entrySet()) {
            DtcV4CatalogTemplatePlan.ChunkKey key = Objects.requireNonNull(entry.getKey(),
                    "building chunk");
            // List.copyOf throws on a null list or a null slice, so both fail here.
            for (DtcV4PineCatalogPlan.PlacementSlice slice
                    : List.copyOf(entry.getValue())) {
                DtcV4CatalogTemplatePlan.BuildingSlice indexedBuilding =
                        plan.buildingsByPlacement().get(slice.placementId());
                // Fails when the slice's placement is not indexed, when its building differs from
                // the indexed one, or when the building does not claim this chunk.
                if (indexedBuilding == null
                        || !indexedBuilding.equals(slice.building())
                        || !slice.building().affectedChunks().contains(key)) {
                    throw new IllegalArgumentException("V4 role chunk index contains an unknown"
                            + " or misplaced slice");
                }
                // add returns false when one placement appears twice in the same chunk's list.
                if (!chunksByPlacement
                        .computeIfAbsent(slice.placementId(), ignored -> new HashSet<>())
                        .add(key)) {
                    throw new IllegalArgumentException("V4 role chunk index repeats one"
                            + " placement in " + key);
                }
            }
        }
        for (Map.Entry<String, DtcV4CatalogTemplatePlan.BuildingSlice> entry
                : Objects.requireNonNull(plan.buildingsByPlacement(), "building placement index")
                        .entrySet()) {
            String placementId = Objects.requireNonNull(entry.getKey(), "placement ID");
            DtcV4CatalogTemplatePlan.BuildingSlice slice = Objects.requireNonNull(
                    entry.getValue(), "building slice");
            // Example: a building affecting {A, B} listed only under A gives {A} ≠ {A, B} and
            // throws; a building absent from the chunk index compares against the empty set, so it
            // passes only if it affects no chunks.
            if (!slice.affectedChunks().equals(chunksByPlacement.getOrDefault(
                    placementId, Set.of()))) {
                throw new IllegalArgumentException("V4 role chunk index does not cover complete"
                        + " placement " + placementId);
            }
        }
        // List.copyOf also rejects null mission IDs.
        List<String> missionPlacementIds = List.copyOf(Objects.requireNonNull(
                plan.missionPlacementIds(), "mission placement IDs"));
        // Example: [m1, m1] gives a set of size 1 against a list of size 2, so duplicates throw.
        if (new HashSet<>(missionPlacementIds).size() != missionPlacementIds.size()
                || !plan.buildingsByPlacement().keySet().containsAll(missionPlacementIds)) {
            throw new IllegalArgumentException("V4 role contains duplicate or unknown mission"
                    + " placements");
        }
    }

    /**
     * Hashes the domain prefix, then each bound role in ordered() order as name, city ID and
     * identity. Changing any of these, or the set of roles, changes the result. The output is 64
     * lowercase hex characters, the same form requireIdentity accepts.
     */
    private static String aggregateIdentity(
            Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> orderedPlans) {
        MessageDigest digest = sha256();
        digest.update(IDENTITY_DOMAIN);
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            DtcV4CapitalCatalogPlan plan = orderedPlans.get(role);
            if (plan == null) {
                continue;
            }
            update(digest, role.name());
            update(digest, plan.cityId());
            update(digest, plan.bindingIdentity());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void update(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "identity value")
                .getBytes(StandardCharsets.UTF_8);
        // A 4-byte big-endian length goes before each string, so ("ab", "c") and ("a", "bc") hash
        // differently.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static String requireIdentity(String value) {
        // Exactly 64 lowercase hex digits, the hex form of a SHA-256 digest; uppercase digits are
        // rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("V4 role identity is not SHA-256");
        }
        return value;
    }

    private static String requireCityId(String value) {
        // Requires namespace:path in lowercase letters, digits and _.- with '/' also allowed in
        // the path; "dtc:capital/pine" passes, "DTC:x" and "x" fail.
        if (value == null || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("V4 capital city ID is not canonical");
        }
        return value;
    }
}

/*
 * Models one published gateway generation: the world identity, catalog, capital plan and planned
 * city IDs it is pinned to, plus one entry per city holding its runtime-binding and contract
 * roots. Construction validates every field, sorts cities by ID, and requires them to equal the
 * planned set exactly. It then derives a canonical SHA-256 root by nesting digests: each record
 * hashes its own fields under its own domain, and the index hashes the generation root followed by
 * each city root in order. fromCompleteContracts builds an index from gateway contracts, and
 * requireMatches checks a single contract against a built index.
 */
package com.ixnovik.cities.city.gateway;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** A complete, canonical index of one world/catalog/capital-plan gateway generation. */
public final class GatewayPublicationIndexV1 {
    public static final String SCHEMA = "dtc-cities:gateway-publication-index:v1";
    public static final int SCHEMA_VERSION = 1;
    /**
     * Upper bound on both planned and indexed cities. The codec also uses it to stop reading
     * oversized arrays.
     */
    public static final int MAX_CITIES = 256;

    /**
     * A namespace of lowercase letters, digits, '_', '.' or '-', then a colon, then a path that
     * may additionally contain '/'. For example "city:north_gate" passes, while "City:x" and
     * "nocolon" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final Generation generation;
    private final List<CityEntry> cities;
    private final String canonicalRootSha256;

    private GatewayPublicationIndexV1(Generation generation, List<CityEntry> cities) {
        this.generation = Objects.requireNonNull(generation, "generation");
        Objects.requireNonNull(cities, "cities");
        // An empty list is rejected, as is one longer than MAX_CITIES.
        require(!cities.isEmpty() && cities.size() <= MAX_CITIES, "Gateway publication index city count is outside bounds");
        List<CityEntry> sorted = new ArrayList<>(cities);
        // Sorting makes the root independent of the caller's order. Natural String order matches
        // the order Generation uses for plannedCityIds, so the equality check below compares like
        // with like.
        sorted.sort(Comparator.comparing(CityEntry::cityId));
        Set<String> seen = new HashSet<>();
        for (CityEntry city : sorted) {
            // HashSet.add returns false on a repeated ID, which trips the check.
            require(seen.add(city.cityId()), "Duplicate city ID");
        }
        // plannedCityIds is sorted and free of duplicates, so list equality demands every planned
        // city exactly once and nothing else.
        require(sorted.stream().map(CityEntry::cityId).toList().equals(generation.plannedCityIds()),
            "Indexed cities differ from the complete planned city set");
        this.cities = List.copyOf(sorted);
        // The count comes first, then each city's root under a field name carrying its position.
        // Adding, removing, altering or reordering entries therefore changes the index root.
        GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA)
            .integer("schema_version", SCHEMA_VERSION)
            .root("generation_root_sha256", generation.canonicalRootSha256())
            .integer("city_count", this.cities.size());
        for (int index = 0; index < this.cities.size(); index++) {
            writer.root("city_" + index + "_root_sha256", this.cities.get(index).canonicalRootSha256());
        }
        this.canonicalRootSha256 = writer.finish();
    }

    public static GatewayPublicationIndexV1 create(Generation generation, List<CityEntry> cities) {
        return new GatewayPublicationIndexV1(generation, cities);
    }

    /** Builds an index only after every planned city is represented once by a matching gateway contract. */
    public static GatewayPublicationIndexV1 fromCompleteContracts(
            Generation generation,
            List<String> expectedCityIds,
            List<CityRoadGatewayContractV1> contracts) {
        Objects.requireNonNull(expectedCityIds, "expected city IDs");
        Objects.requireNonNull(contracts, "contracts");
        require(!expectedCityIds.isEmpty() && expectedCityIds.size() <= MAX_CITIES, "Expected city count is outside bounds");
        Set<String> expected = new HashSet<>();
        for (String cityId : expectedCityIds) {
            require(expected.add(requireId(cityId, "expected city ID")), "Duplicate expected city ID");
        }
        // Compared as sets, so the caller may list the expected IDs in any order.
        require(expected.equals(Set.copyOf(generation.plannedCityIds())),
            "Caller expected cities differ from pinned generation");
        // Together with the remove loop, this size check gives exactly one contract per expected
        // ID.
        require(contracts.size() == expected.size(), "Incomplete gateway contract set");
        List<CityEntry> entries = new ArrayList<>(contracts.size());
        for (CityRoadGatewayContractV1 contract : contracts) {
            Objects.requireNonNull(contract, "contract");
            String cityId = contract.cityPlan().cityId();
            // Removing the ID from the set makes a second contract for the same city fail, because
            // remove then returns false.
            require(expected.remove(cityId), "Unexpected or repeated gateway city ID");
            CityEntry entry = new CityEntry(
                cityId,
                contract.cityPlan().runtimeBindingRootSha256(),
                contract.canonicalRootSha256());
            // Each contract's world, catalog and capital-plan binding must match the pinned
            // generation, or an exception is thrown before the index is built.
            generation.requireMatches(contract);
            entries.add(entry);
        }
        require(expected.isEmpty(), "Incomplete gateway contract set");
        // create sorts the entries and checks them again against the planned set, then computes
        // the root.
        return create(generation, entries);
    }

    public String schema() {
        return SCHEMA;
    }

    public int schemaVersion() {
        return SCHEMA_VERSION;
    }

    public Generation generation() {
        return generation;
    }

    public List<CityEntry> cities() {
        return cities;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /** Checks that one gateway belongs to this generation and matches its indexed city roots. */
    public void requireMatches(CityRoadGatewayContractV1 contract) {
        generation.requireMatches(contract);
        // Linear search over at most 256 entries. A contract whose city ID is not indexed fails
        // here.
        CityEntry entry = cities.stream()
            .filter(city -> city.cityId().equals(contract.cityPlan().cityId()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Gateway city is not indexed"));
        // Both roots must match, so a contract with different content is rejected even when it
        // belongs to the same generation.
        require(entry.runtimeBindingRootSha256().equals(contract.cityPlan().runtimeBindingRootSha256())
                && entry.contractRootSha256().equals(contract.canonicalRootSha256()),
            "Gateway contract differs from indexed city roots");
    }

    public record Generation(
        CityRoadGatewayContractV1.WorldIdentity world,
        Catalog catalog,
        CapitalPlan capitalPlan,
        List<String> plannedCityIds
    ) {
        public Generation {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(catalog, "catalog");
            Objects.requireNonNull(capitalPlan, "capital plan");
            Objects.requireNonNull(plannedCityIds, "planned city IDs");
            // Rejects an empty list and one longer than MAX_CITIES before each ID is validated.
            require(!plannedCityIds.isEmpty() && plannedCityIds.size() <= MAX_CITIES, "Planned city count is outside bounds");
            List<String> ids = new ArrayList<>(plannedCityIds.size());
            for (String cityId : plannedCityIds) { ids.add(requireId(cityId, "planned city ID")); }
            // Sorting comes before the duplicate check and the copy, so two Generations listing
            // the same IDs in different orders hold equal lists and hash the same.
            ids.sort(String::compareTo);
            require(new HashSet<>(ids).size() == ids.size(), "Duplicate planned city ID");
            // List.copyOf returns an unmodifiable list, so the stored order cannot be changed
            // afterwards.
            plannedCityIds = List.copyOf(ids);
        }

        public String canonicalRootSha256() {
            // Each component is reduced to its own root first. The planned IDs enter as a count
            // plus a separate set root.
            return GatewayCanonicalSha256.writer(SCHEMA + ":generation:v1")
                .root("world_root_sha256", world.canonicalRootSha256())
                .root("catalog_root_sha256", catalog.canonicalRootSha256())
                .root("capital_plan_root_sha256", capitalPlan.canonicalRootSha256())
                .integer("planned_city_count", plannedCityIds.size())
                .root("planned_city_set_root_sha256", plannedCitySetRoot())
                .finish();
        }

        private String plannedCitySetRoot() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":planned-cities:v1")
                .integer("count", plannedCityIds.size());
            for (int index = 0; index < plannedCityIds.size(); index++) {
                // The position in the field name and the leading count make the digest depend on
                // both membership and sorted position.
                writer.text("city_id_" + index, plannedCityIds.get(index));
            }
            return writer.finish();
        }

        public void requireMatches(CityRoadGatewayContractV1 contract) {
            Objects.requireNonNull(contract, "gateway contract");
            CityRoadGatewayContractV1.CityPlanBinding binding = contract.cityPlan();
            // The world is compared with equals. Catalog and capital plan are compared field by
            // field against the contract's city-plan binding.
            require(world.equals(contract.world()), "Gateway belongs to another world");
            require(catalog.catalogId().equals(binding.catalogId())
                    && catalog.generation() == binding.catalogGeneration()
                    && catalog.rootSha256().equals(binding.catalogRootSha256()),
                "Gateway belongs to another catalog generation");
            require(capitalPlan.schema().equals(binding.sourcePlanSchema())
                    && capitalPlan.version() == binding.sourcePlanVersion()
                    && capitalPlan.rootSha256().equals(binding.sourcePlanRootSha256()),
                "Gateway belongs to another capital-plan generation");
        }
    }

    public record Catalog(String catalogId, long generation, String rootSha256) {
        public Catalog {
            catalogId = requireId(catalogId, "catalog ID");
            // Generation 0 and negative values are rejected.
            require(generation >= 1L, "Catalog generation must be positive");
            rootSha256 = requireRoot(rootSha256, "catalog root");
        }

        public String canonicalRootSha256() {
            return GatewayCanonicalSha256.writer(SCHEMA + ":catalog:v1")
                .text("catalog_id", catalogId)
                .longValue("generation", generation)
                .root("root_sha256", rootSha256)
                .finish();
        }
    }

    public record CapitalPlan(String schema, int version, String rootSha256) {
        public CapitalPlan {
            schema = requireText(schema, "capital-plan schema");
            // Only versions 1 through 1024 inclusive are allowed.
            require(version >= 1 && version <= 1024, "Capital-plan version is invalid");
            rootSha256 = requireRoot(rootSha256, "capital-plan root");
        }

        public String canonicalRootSha256() {
            return GatewayCanonicalSha256.writer(SCHEMA + ":capital-plan:v1")
                .text("schema", schema)
                .integer("version", version)
                .root("root_sha256", rootSha256)
                .finish();
        }
    }

    public record CityEntry(String cityId, String runtimeBindingRootSha256, String contractRootSha256) {
        public CityEntry {
            cityId = requireId(cityId, "city ID");
            runtimeBindingRootSha256 = requireRoot(runtimeBindingRootSha256, "runtime-binding root");
            contractRootSha256 = requireRoot(contractRootSha256, "gateway contract root");
        }

        public String canonicalRootSha256() {
            return GatewayCanonicalSha256.writer(SCHEMA + ":city:v1")
                .text("city_id", cityId)
                .root("runtime_binding_root_sha256", runtimeBindingRootSha256)
                .root("contract_root_sha256", contractRootSha256)
                .finish();
        }
    }

    private static String requireId(String value, String name) {
        // Null and length are checked before the regex, so overlong input fails without being
        // matched.
        require(value != null && value.length() <= 256 && ID.matcher(value).matches(),
            name + " is not a canonical resource ID");
        return value;
    }

    private static String requireText(String value, String name) {
        // Only characters 0x21 to 0x7E are allowed, which excludes spaces, controls and non-ASCII.
        // The isBlank check also rejects the empty string.
        require(value != null && !value.isBlank() && value.length() <= 256
                && value.chars().allMatch(ch -> ch >= 0x21 && ch <= 0x7E),
            name + " is not bounded printable ASCII");
        return value;
    }

    private static String requireRoot(String value, String name) {
        require(GatewayCanonicalSha256.isCanonicalRoot(value), name + " is not canonical SHA-256");
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}

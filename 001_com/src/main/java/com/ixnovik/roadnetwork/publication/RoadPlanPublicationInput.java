/*
 * Gathers every input needed to publish a road plan into one immutable record and validates it at
 * construction. The compact constructor normalizes the storage path, checks the configuration root
 * and revision, and canonicalizes the expected city ids. It also copies each list into an
 * unmodifiable one and rejects nulls. The second constructor supplies an absent
 * structure-connection set. Only the shape of each field is checked here; fields are not compared
 * with each other, for instance the prepared work against the palette.
 */
package com.ixnovik.roadnetwork.publication;

import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.VerifiedPreparedChunkWorkSet;
import com.ixnovik.roadnetwork.naming.DeterministicNamePlanner;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Complete set of inputs for publishing a road plan.
 */
public record RoadPlanPublicationInput(Path worldStorageRoot,
                                       String configurationRootSha256,
                                       long revision,
                                       List<String> expectedCityIds,
                                       List<VerifiedGatewayPublication> gatewayPublications,
                                       EngineeredRoadNetwork engineeredNetwork,
                                       DeterministicNamePlanner.Plan namePlan,
                                       SignPlan signPlan,
                                       List<StructureManifest> structureManifests,
                                       List<JunctionPlan> junctionPlans,
                                       List<StairPlanner.Plan> stairPlans,
                                       List<RampPlanner.Plan> rampPlans,
                                       VerifiedPreparedChunkWorkSet preparedWork,
                                       MaterialPaletteSnapshot materialPalette,
                                       Optional<VerifiedStructureConnectionRecords> structureConnections) {
    public RoadPlanPublicationInput {
        // The path is made absolute against the working directory and normalized, so a relative
        // root such as worlds/../main is stored as an absolute path ending in main.
        worldStorageRoot = Objects.requireNonNull(worldStorageRoot, "worldStorageRoot")
                .toAbsolutePath().normalize();
        if (!CanonicalSha256.isSha256(configurationRootSha256)) {
            throw new IllegalArgumentException("INVALID_PUBLICATION_CONFIGURATION_ROOT");
        }
        // Revisions start at 1; zero and negative values are rejected.
        if (revision < 1L) {
            throw new IllegalArgumentException("INVALID_PUBLICATION_REVISION");
        }
        expectedCityIds = canonicalCityIds(expectedCityIds);
        // Copied so the record keeps its own unmodifiable list. At least one gateway publication
        // is required, while the structure, junction, stair and ramp lists below may be empty.
        gatewayPublications = List.copyOf(Objects.requireNonNull(
                gatewayPublications, "gatewayPublications"));
        if (gatewayPublications.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_PUBLICATION_GATEWAY_SET");
        }
        gatewayPublications.forEach(value -> Objects.requireNonNull(value, "gatewayPublication"));
        // These single objects are only null-checked and stored as given, not copied.
        Objects.requireNonNull(engineeredNetwork, "engineeredNetwork");
        Objects.requireNonNull(namePlan, "namePlan");
        Objects.requireNonNull(signPlan, "signPlan");
        structureManifests = List.copyOf(Objects.requireNonNull(
                structureManifests, "structureManifests"));
        // Each list element must be non-null; the same rule applies to the junction, stair and
        // ramp lists below.
        structureManifests.forEach(value -> Objects.requireNonNull(value, "structureManifest"));
        junctionPlans = List.copyOf(Objects.requireNonNull(junctionPlans, "junctionPlans"));
        junctionPlans.forEach(value -> Objects.requireNonNull(value, "junctionPlan"));
        stairPlans = List.copyOf(Objects.requireNonNull(stairPlans, "stairPlans"));
        stairPlans.forEach(value -> Objects.requireNonNull(value, "stairPlan"));
        rampPlans = List.copyOf(Objects.requireNonNull(rampPlans, "rampPlans"));
        rampPlans.forEach(value -> Objects.requireNonNull(value, "rampPlan"));
        Objects.requireNonNull(preparedWork, "preparedWork");
        Objects.requireNonNull(materialPalette, "materialPalette");
        // The Optional itself must be non-null; an absent set is written as Optional.empty(), as
        // the convenience constructor does.
        structureConnections = Objects.requireNonNull(structureConnections, "structureConnections");
    }

    /** Convenience constructor for inputs without stored StructureConnections. */
    public RoadPlanPublicationInput(Path worldStorageRoot,
                                    String configurationRootSha256,
                                    long revision,
                                    List<String> expectedCityIds,
                                    List<VerifiedGatewayPublication> gatewayPublications,
                                    EngineeredRoadNetwork engineeredNetwork,
                                    DeterministicNamePlanner.Plan namePlan,
                                    SignPlan signPlan,
                                    List<StructureManifest> structureManifests,
                                    List<JunctionPlan> junctionPlans,
                                    List<StairPlanner.Plan> stairPlans,
                                    List<RampPlanner.Plan> rampPlans,
                                    VerifiedPreparedChunkWorkSet preparedWork,
                                    MaterialPaletteSnapshot materialPalette) {
        // Delegates to the canonical constructor, so all of the validation above still runs.
        this(worldStorageRoot, configurationRootSha256, revision, expectedCityIds, gatewayPublications,
                engineeredNetwork, namePlan, signPlan, structureManifests, junctionPlans, stairPlans,
                rampPlans, preparedWork, materialPalette, Optional.empty());
    }

    private static List<String> canonicalCityIds(List<String> values) {
        Objects.requireNonNull(values, "expectedCityIds");
        // An empty list has its own error code, separate from an invalid or duplicate id.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_EXPECTED_CITY_SET");
        }
        ArrayList<String> result = new ArrayList<>(values.size());
        // Each id is checked before sorting, so a null element reports INVALID_EXPECTED_CITY_ID
        // instead of failing inside the sort. An id must be at most 256 characters and match the
        // prefix followed by one or more lowercase letters, digits or _ . / - characters.
        for (String value : values) {
            if (value == null || value.length() > 256
                    || !value.matches("b7_cities:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_EXPECTED_CITY_ID");
            }
            result.add(value);
        }
        // Duplicates are found by comparing sizes: [b7_cities:b, b7_cities:a, b7_cities:b] gives a
        // set of 2 against a list of 3, so it is rejected.
        result.sort(String::compareTo);
        if (new HashSet<>(result).size() != result.size()) {
            throw new IllegalArgumentException("DUPLICATE_EXPECTED_CITY_ID");
        }
        // The result is sorted and unmodifiable, so two inputs that list the same cities in
        // different orders hold equal lists.
        return List.copyOf(result);
    }

}

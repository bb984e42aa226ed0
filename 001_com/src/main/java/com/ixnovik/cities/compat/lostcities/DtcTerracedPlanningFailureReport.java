/*
 * Saves a diagnostic snapshot of a failed terraced city planning attempt as four pretty-printed
 * JSON files in a new, uniquely named directory. record checks its inputs and that the exact
 * terrain descriptor matches the one pinned in the basis. It then builds one key-sorted map per
 * input, and withoutAuthority stamps each map with the same denial flags and scope. All four maps
 * are encoded and size-checked before the filesystem is touched, so a rejected or oversized input
 * creates no directory.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainSourceDescriptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

final class DtcTerracedPlanningFailureReport {
    /**
     * Limit of 8 * 1024 * 1024 = 8,388,608 bytes, applied to each encoded file separately
     * (trailing newline included), not to the four files together.
     */
    static final int MAX_REPORT_BYTES = 8 * 1024 * 1024;

    /**
     * Written under the "scope" key of every record by withoutAuthority.
     */
    private static final String SCOPE = "FRESH_ROOT_TERRACED_DEVELOPMENT_NOT_CAPITAL_ACCEPTANCE";
    /**
     * One shared pretty-printing Gson instance serializes every record; nested values such as
     * policies and pins are written in whatever form Gson produces for those types.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    private DtcTerracedPlanningFailureReport() {
    }

    static Path record(
            Path root,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result requestedCoarseSurvey,
            TerracedFootprintReadEnvelope footprint,
            ExactTerrainSourceDescriptor exactTerrainSourceDescriptor
    ) throws IOException {
        Objects.requireNonNull(root, "planning failure report root");
        Objects.requireNonNull(basis, "failed planning basis");
        Objects.requireNonNull(requestedCoarseSurvey, "failed coarse survey");
        Objects.requireNonNull(footprint, "failed planning footprint");
        Objects.requireNonNull(exactTerrainSourceDescriptor, "failed planning exact terrain source descriptor");
        // The descriptor's canonical root hash must equal the descriptor hash pinned in the
        // basis's world identity, so the saved terrain source matches the failed plan; a mismatch
        // throws before anything is encoded or written.
        if (!exactTerrainSourceDescriptor.canonicalRootSha256().equals(
                basis.worldPinIdentity().exactTerrainSourceDescriptorRootSha256())) {
            throw new IllegalArgumentException("Exact terrain source descriptor differs from failed planning basis");
        }
        // Encoding all four payloads first means a payload over MAX_REPORT_BYTES throws before any
        // directory exists.
        byte[] request = encode(preparationRequest(basis));
        byte[] coarse = encode(coarseSurvey(requestedCoarseSurvey));
        byte[] material = encode(footprint(footprint));
        byte[] terrainSource = encode(exactTerrainSourceDescriptor(exactTerrainSourceDescriptor));
        // Normalizing to an absolute path makes the returned directory independent of the working
        // directory; createDirectories does not fail when the root already exists.
        Path absoluteRoot = root.toAbsolutePath().normalize();
        Files.createDirectories(absoluteRoot);
        // createDirectory fails if the name already exists, and the random UUID suffix gives each
        // call its own directory, which the method returns.
        Path directory = Files.createDirectory(absoluteRoot.resolve("failure-" + UUID.randomUUID()));
        // The writes are not atomic as a group: if a later write fails, the directory and the
        // files already written stay on disk.
        writeNew(directory.resolve("terraced-preparation-request.json"), request);
        writeNew(directory.resolve("terraced-coarse-survey.json"), coarse);
        writeNew(directory.resolve("terraced-footprint-read-envelope.json"), material);
        writeNew(directory.resolve("terraced-exact-terrain-source-descriptor.json"), terrainSource);
        return directory;
    }

    /**
     * TreeMap orders keys alphabetically, so the JSON key order is stable across runs;
     * capture_only is recorded as false.
     */
    private static Map<String, Object> preparationRequest(TerracedCityPlanningBasis basis) {
        TreeMap<String, Object> record = new TreeMap<>();
        record.put("status", "ACTUAL_TERRAIN_PREPARATION_STARTED_NOT_MATERIALIZED");
        record.put("capture_only", false);
        record.put("basis_root_sha256", basis.rootSha256());
        record.put("world_input_pin", basis.worldPinIdentity());
        record.put("city_policy", basis.cityPolicy());
        record.put("feature_policy", basis.featurePolicy());
        record.put("city_id", basis.cityId());
        record.put("size_class", basis.sizeClass().name());
        record.put("biome", basis.biomeId());
        record.put("search_center_chunk", basis.searchCenterChunk());
        record.put("search_envelope", basis.searchEnvelope());
        record.put("zone_pools", basis.zonePools());
        record.put("building_demands", basis.buildingDemands());
        record.put("primary_trader", basis.primaryTrader());
        record.put("optimization_policy", basis.terrainOptimizationPolicy());
        record.put("public_space_minimums", basis.publicSpaceMinimums());
        return withoutAuthority(record);
    }

    private static Map<String, Object> coarseSurvey(CoarseSurfaceSurveyor.Result result) {
        TreeMap<String, Object> record = new TreeMap<>();
        record.put("schema", "dtc-cities:terraced-dev-coarse-observation:v1");
        record.put("status", "COARSE_SURVEY_ONLY_NOT_EXACT_TERRAIN_OR_WRITE_AUTHORITY");
        record.put("source_descriptor", result.mesh().sourceDescriptor());
        record.put("survey_root_sha256", result.rootSha256());
        record.put("mesh_root_sha256", result.mesh().rootSha256());
        record.put("request", result.receipt().request());
        record.put("coverage", result.plan().coverage());
        record.put("sample_count", result.mesh().sampleCount());
        // Each mesh sample becomes a small map of x, z, refinement level and facts, listed in the
        // mesh map's iteration order. Map.of rejects null values, so a null refinement level or
        // null facts would throw here.
        record.put("samples", result.mesh().samples().entrySet().stream()
                .map(entry -> new TreeMap<>(Map.of(
                        "x", entry.getKey().x(),
                        "z", entry.getKey().z(),
                        "refinement_level", entry.getValue().refinementLevel(),
                        "facts", entry.getValue().facts()
                )))
                .toList());
        return withoutAuthority(record);
    }

    private static Map<String, Object> footprint(TerracedFootprintReadEnvelope footprint) {
        TreeMap<String, Object> record = new TreeMap<>();
        record.put("schema", "dtc-cities:terraced-footprint-read-envelope:v2-exact-guard-reservations");
        record.put("status", "MATERIAL_READ_FOOTPRINT_ONLY_NOT_TERRAIN_OR_WRITE_AUTHORITY");
        record.put("materials_root_sha256", footprint.materialsRootSha256());
        record.put("registry_root_sha256", footprint.registryRootSha256());
        record.put("material_palette_root_sha256", footprint.materialPaletteRootSha256());
        record.put("root_sha256", footprint.rootSha256());
        record.put("minimum_x", footprint.minimumX());
        record.put("minimum_y", footprint.minimumY());
        record.put("minimum_z", footprint.minimumZ());
        record.put("maximum_x", footprint.maximumX());
        record.put("maximum_y", footprint.maximumY());
        record.put("maximum_z", footprint.maximumZ());
        record.put("radius", footprint.radius());
        record.put("halo_radius", footprint.haloRadius());
        record.put("footprint_reference_count", footprint.footprintReferenceCount());
        // Guard offsets are flattened into x/y/z maps in the list's own order.
        record.put("guard_empty_offsets", footprint.guardEmptyOffsets().stream()
                .map(offset -> new TreeMap<>(Map.of("x", offset.getX(), "y", offset.getY(), "z", offset.getZ())))
                .toList());
        // This record, like the terrain descriptor record, states explicitly that it grants no
        // materialization.
        record.put("authorizes_materialization", false);
        return withoutAuthority(record);
    }

    private static Map<String, Object> exactTerrainSourceDescriptor(ExactTerrainSourceDescriptor descriptor) {
        TreeMap<String, Object> record = new TreeMap<>();
        record.put("schema", "dtc-cities:exact-terrain-source-descriptor:v2");
        record.put("status", "EXACT_TERRAIN_SOURCE_DESCRIPTION_ONLY_NOT_CAPTURE_OR_WRITE_AUTHORITY");
        record.put("world_seed", descriptor.worldSeed());
        record.put("dimension_id", descriptor.dimensionId());
        record.put("minimum_y", descriptor.minimumY());
        record.put("maximum_y_exclusive", descriptor.maximumYExclusive());
        record.put("source_root_sha256", descriptor.sourceRootSha256());
        record.put("classifier_root_sha256", descriptor.classifierRootSha256());
        record.put("natural_stage", descriptor.stage().name());
        record.put("source_descriptor_root_sha256", descriptor.canonicalRootSha256());
        record.put("authorizes_materialization", false);
        return withoutAuthority(record);
    }

    /**
     * The input is copied, and the four flags are put afterwards, so they override any key with
     * the same name in the record. Every report file passes through here.
     */
    private static Map<String, Object> withoutAuthority(Map<String, Object> record) {
        TreeMap<String, Object> sealed = new TreeMap<>(record);
        sealed.put("runtime_eligible", false);
        sealed.put("world_pass", false);
        sealed.put("performance_pass", false);
        sealed.put("scope", SCOPE);
        return sealed;
    }

    private static byte[] encode(Map<String, Object> record) throws IOException {
        // The limit is checked against UTF-8 byte length, not character count, after the newline
        // is appended.
        byte[] payload = (JSON.toJson(record) + "\n").getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_REPORT_BYTES) {
            throw new IOException("Terraced planning failure report exceeds finite byte budget");
        }
        return payload;
    }

    private static void writeNew(Path path, byte[] bytes) throws IOException {
        // CREATE_NEW makes the write fail if the file already exists, so an existing report file
        // is never overwritten.
        Files.write(path, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }
}

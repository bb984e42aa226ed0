/*
 * Reads the settlement building, road, road-profile and runtime-config JSON from the
 * b7_settlements namespace during a resource reload. It checks them, bundles them into a catalog
 * snapshot, and compiles a worldgen catalog only when the snapshot is ready for materialization.
 * prepare reads the config first, then buildings, roads and profiles, each in sorted location
 * order. Structural errors throw JsonParseException and abort the whole reload. Softer problems,
 * such as missing or mis-sized structure files, hash mismatches or serialized drift, are collected
 * as blocking reasons that only disable materialization. apply publishes the Prepared result, logs
 * it, and then runs the optional callback; lastPrepareNanos carries prepare's timing into apply's
 * log line.
 */
package de.quavero.settlements.runtime.asset;

import com.google.gson.JsonParseException;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementConfiguration;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.SerializedDefinitionChecks;
import de.quavero.settlements.common.validation.ValidationIssue;
import de.quavero.settlements.common.validation.ValidationReport;
import de.quavero.settlements.runtime.compat.ModSuccession;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RuntimeAssetReloadListener
        extends SimplePreparableReloadListener<RuntimeAssetReloadListener.Prepared> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeAssetReloadListener.class);
    /**
     * FileToIdConverter.json lists the .json files under the given folder, and fileToId strips
     * that folder and the extension, so b7_settlements:building/house.json maps to
     * b7_settlements:house.
     */
    private static final FileToIdConverter BUILDINGS = FileToIdConverter.json("building");
    private static final FileToIdConverter ROADS = FileToIdConverter.json("road");
    private static final FileToIdConverter ROAD_PROFILES = FileToIdConverter.json("road_profile");
    private static final FileToIdConverter SETTLEMENT_CONFIG = FileToIdConverter.json("settlement_config");

    /**
     * Handed unchanged to CompiledWorldgenCatalog.compile when the snapshot is
     * materialization-ready.
     */
    private final CompiledWorldgenCatalog.CatalogCompatibility compatibility;
    /**
     * These three predicates feed RuntimeAssetReadiness.evaluate; the package-private constructor
     * lets them be replaced without a running mod list or registries.
     */
    private final Predicate<String> loadedMod;
    private final Predicate<String> registeredBlock;
    private final Predicate<String> registeredBlockEntity;
    /**
     * Volatile because prepare and apply are separate reload phases that need not run on the same
     * thread; apply reads the value prepare wrote.
     */
    private volatile long lastPrepareNanos;
    /**
     * Not final because the Runnable constructor assigns it after delegating; defaults to a no-op
     * so apply can always call it.
     */
    private Runnable afterSuccessfulApply = () -> { };

    public RuntimeAssetReloadListener() {
        this(CompiledWorldgenCatalog.CatalogCompatibility.analysisOnly());
    }

    /**
     * Delegates first, so the field initializer has already set the no-op before this callback
     * replaces it.
     */
    public RuntimeAssetReloadListener(Runnable afterSuccessfulApply) {
        this(CompiledWorldgenCatalog.CatalogCompatibility.analysisOnly());
        this.afterSuccessfulApply = Objects.requireNonNull(afterSuccessfulApply, "afterSuccessfulApply");
    }

    public RuntimeAssetReloadListener(CompiledWorldgenCatalog.CatalogCompatibility compatibility) {
        // A mod id counts as loaded when that mod is present or when any successor listed by
        // ModSuccession is present.
        this(compatibility, id -> ModList.get().isLoaded(id)
                        || ModSuccession.successorsOf(id).stream().anyMatch(ModList.get()::isLoaded),
                RuntimeStructureNbtValidator::registeredBlock,
                RuntimeStructureNbtValidator::registeredBlockEntity);
    }

    RuntimeAssetReloadListener(CompiledWorldgenCatalog.CatalogCompatibility compatibility, Predicate<String> loadedMod,
                               Predicate<String> registeredBlock, Predicate<String> registeredBlockEntity) {
        this.compatibility = Objects.requireNonNull(compatibility, "catalog compatibility");
        this.loadedMod = Objects.requireNonNull(loadedMod, "loaded mod predicate");
        this.registeredBlock = Objects.requireNonNull(registeredBlock, "registered block predicate");
        this.registeredBlockEntity = Objects.requireNonNull(registeredBlockEntity, "registered block entity predicate");
    }

    @Override
    protected Prepared prepare(ResourceManager resources, ProfilerFiller profiler) {
        // Measures parsing, validation and compilation only; apply measures publishing separately.
        long startedNanos = System.nanoTime();
        Map<String, BuildingDefinition> buildings = new LinkedHashMap<>();
        Map<String, RoadDefinition> roads = new LinkedHashMap<>();
        Map<String, RoadModels.RoadProfile> roadProfiles = new LinkedHashMap<>();
        // Both maps are keyed by structure resource id and are filled by validateContentHash for
        // the readiness check.
        Map<String, Set<String>> palettes = new LinkedHashMap<>(), blockEntityTypes = new LinkedHashMap<>();
        Map<String, CompiledWorldgenCatalog.CatalogBlob> blobs = new LinkedHashMap<>();
        Set<String> analysisBlockingReasons = new LinkedHashSet<>();

        // Loaded first because the cross-reference check and the readiness datasets both need its
        // roadProfile.
        RuntimeWorldgenConfiguration worldgenConfiguration = loadWorldgenConfiguration(resources);
        // Both asset kinds write into the same palette, block-entity, blocker and blob
        // collections, so blobs are deduplicated across buildings and roads.
        loadAssets(resources, BUILDINGS, AssetType.BUILDING, buildings, roads, palettes, blockEntityTypes,
                analysisBlockingReasons, blobs);
        loadAssets(resources, ROADS, AssetType.ROAD, buildings, roads, palettes, blockEntityTypes,
                analysisBlockingReasons, blobs);
        // Sorting by location makes load order deterministic, so with duplicate profile ids the
        // same file always wins and the later one throws.
        for (Map.Entry<ResourceLocation, Resource> entry : ROAD_PROFILES.listMatchingResourcesFromNamespace(
                resources, "b7_settlements").entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            RoadModels.RoadProfile profile = read(entry.getValue(), RoadModels.RoadProfile.class, entry.getKey());
            validateRoadProfile(profile, ROAD_PROFILES.fileToId(entry.getKey()), entry.getKey());
            if (roadProfiles.putIfAbsent(profile.profileId(), profile) != null) {
                throw new JsonParseException("duplicate road profile id " + profile.profileId());
            }
        }
        // Reference checks are skipped unless buildings, roads and profiles are all non-empty and
        // the configured profile exists, so a partial dataset is not rejected here.
        boolean crossReferenceReady = !buildings.isEmpty() && !roads.isEmpty() && !roadProfiles.isEmpty()
                && roadProfiles.containsKey(worldgenConfiguration.roadProfile());
        // When it runs, this throws on the first bad connector, road or frontage and aborts the
        // reload.
        if (crossReferenceReady) validateProfileReferences(buildings, roads, roadProfiles, worldgenConfiguration);

        List<RuntimeBuildingAsset> buildingTemplates = buildings.values().stream()
                .map(AssetAdapters::building).toList();
        List<RuntimeRoadAsset> roadTemplates = roads.values().stream().map(AssetAdapters::road).toList();
        // Keyed by asset id; buildings are entered first and roads after them.
        Map<String, List<String>> dependencies = new LinkedHashMap<>();
        buildings.forEach((id, definition) -> dependencies.put(id, definition.dependencyMods()));
        roads.forEach((id, definition) -> dependencies.put(id, definition.dependencyMods()));
        RuntimeAssetReadiness readiness = RuntimeAssetReadiness.evaluate(dependencies, palettes, blockEntityTypes,
                loadedMod, registeredBlock, registeredBlockEntity);
        // The soft problems found while loading become blockers here, and the required datasets
        // are attached alongside them.
        readiness = readiness.withBlockingReasons(analysisBlockingReasons)
                .requiringDatasets(buildings.keySet(), roads.keySet(), roadProfiles.keySet(),
                        worldgenConfiguration.roadProfile());
        // Each reload gets a generation one past the catalog's current analysis snapshot, so 4
        // becomes 5.
        long generation = RuntimeAssetCatalog.get().analysisSnapshot().generation() + 1L;
        RuntimeAssetCatalog.Snapshot runtimeAssets = new RuntimeAssetCatalog.Snapshot(
                buildings, roads, roadProfiles, buildingTemplates, roadTemplates, worldgenConfiguration,
                generation, readiness);
        // Compiled only for a ready snapshot; Prepared's constructor rejects any other pairing.
        CompiledWorldgenCatalog compiledCatalog = runtimeAssets.materializationReady()
                ? CompiledWorldgenCatalog.compile(runtimeAssets, blobs.values(), compatibility)
                : null;
        lastPrepareNanos = System.nanoTime() - startedNanos;
        return new Prepared(runtimeAssets, compiledCatalog);
    }

    @Override
    protected void apply(Prepared prepared, ResourceManager resources, ProfilerFiller profiler) {
        long publishStartedNanos = System.nanoTime();
        RuntimeAssetCatalog.Snapshot assets = prepared.runtimeAssets();
        // The new snapshot and compiled catalog are handed over together in one call.
        RuntimeAssetCatalog.get().replaceAnalysis(assets, prepared.compiledCatalog());
        LOGGER.info("Loaded {} buildings, {} roads and {} road profiles for DTC Settlements (generation {})",
                assets.buildingDefinitions().size(), assets.roadDefinitions().size(),
                assets.roadProfiles().size(), assets.generation());
        // Dividing nanoseconds by 1_000_000.0 yields fractional milliseconds, so 2_500_000 ns is
        // logged as 2.5.
        LOGGER.info("DTC datapack/asset phase timeline: parseValidateAndPrecomputeMs={}, analysisPublishMs={}, runtimeAssetReanalysisDuringWorldCreate=0",
                lastPrepareNanos / 1_000_000.0D, (System.nanoTime() - publishStartedNanos) / 1_000_000.0D);
        // A blocked snapshot is still published for analysis; each blocker is logged individually
        // after the count.
        if (!assets.materializationReady()) {
            LOGGER.warn("DTC runtime definitions remain available for analysis, but legacy materialization is disabled by {} asset-readiness blocker(s)",
                    assets.materializationReadiness().blockingReasons().size());
            assets.materializationReadiness().blockingReasons().forEach(reason ->
                    LOGGER.warn("DTC legacy asset-readiness blocker: {}", reason));
        }
        if (assets.worldgenConfiguration().vanillaVillageMode()
                == SettlementConfiguration.VanillaVillageMode.DISABLE) {
            LOGGER.warn("Vanilla village mode DISABLE requires a dedicated new-world datapack profile; runtime does not mutate vanilla registries or jars");
        }
        // Reached only if publishing and logging did not throw.
        afterSuccessfulApply.run();
    }

    /**
     * Only settlement_config/runtime.json is looked up; other files in that folder are ignored,
     * and a missing file yields the fallback configuration.
     */
    private static RuntimeWorldgenConfiguration loadWorldgenConfiguration(ResourceManager resources) {
        Resource resource = SETTLEMENT_CONFIG.listMatchingResourcesFromNamespace(resources, "b7_settlements")
                .get(ResourceLocation.fromNamespaceAndPath("b7_settlements", "settlement_config/runtime.json"));
        if (resource == null) return RuntimeWorldgenConfiguration.fallback();
        return read(resource, RuntimeWorldgenConfiguration.class,
                ResourceLocation.fromNamespaceAndPath("b7_settlements", "settlement_config/runtime.json"));
    }

    /**
     * Per file, the hard checks run first: asset type, validation status, id-to-path match and
     * definition validation. Drift and content-hash problems then only add blockers. The
     * duplicate-id check runs last.
     */
    private static void loadAssets(ResourceManager resources, FileToIdConverter converter, AssetType expectedType,
                                   Map<String, BuildingDefinition> buildings, Map<String, RoadDefinition> roads,
                                   Map<String, Set<String>> palettes, Map<String, Set<String>> blockEntityTypes,
                                   Set<String> analysisBlockingReasons,
                                   Map<String, CompiledWorldgenCatalog.CatalogBlob> blobs) {
        for (Map.Entry<ResourceLocation, Resource> entry : converter.listMatchingResourcesFromNamespace(
                resources, "b7_settlements").entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            ResourceLocation location = entry.getKey();
            AssetDocument document = readAsset(entry.getValue(), location);
            AssetDefinition definition = document.definition();
            if (definition.assetType() != expectedType)
                throw new JsonParseException(location + " contains " + definition.assetType() + ", expected "
                        + expectedType);
            // Only definitions already marked VALID or VALID_WITH_WARNINGS are accepted; any other
            // status aborts the reload.
            if (definition.validationStatus() != ValidationStatus.VALID
                    && definition.validationStatus() != ValidationStatus.VALID_WITH_WARNINGS)
                throw new JsonParseException(location + " must be marked VALID or VALID_WITH_WARNINGS, not "
                        + definition.validationStatus());
            // The declared id, after AssetIds canonicalization, must equal the string form of the
            // path-derived id, for example b7_settlements:house for building/house.json.
            String declared = AssetIds.parse(definition.assetId()).canonical(), expected = converter.fileToId(location).toString();
            if (!declared.equals(expected))
                throw new JsonParseException(location + " declares " + declared + " but canonical file ID is " + expected);
            validateDefinition(definition, location);
            // Each difference between the raw JSON and the decoded definition becomes a blocker
            // instead of an exception.
            SerializedDefinitionChecks.validate(document.sourceJson(), definition).forEach(issue ->
                    analysisBlockingReasons.add("asset " + definition.assetId()
                            + " serialized definition drift: " + formatIssue(issue)));
            validateContentHash(resources, definition, expectedType, location, palettes, blockEntityTypes,
                    analysisBlockingReasons, blobs);
            // Because putIfAbsent keeps the first entry and files are sorted, the later location
            // with a repeated id is the one that throws.
            if (definition instanceof BuildingDefinition building) {
                if (buildings.putIfAbsent(declared, building) != null) throw duplicate(declared);
            } else if (definition instanceof RoadDefinition road && roads.putIfAbsent(declared, road) != null) {
                throw duplicate(declared);
            }
        }
    }

    /**
     * Errors throw with all issues joined by "; ". Warnings are only logged, and the asset still
     * loads.
     */
    private static void validateDefinition(AssetDefinition definition, ResourceLocation location) {
        ValidationReport report = AssetValidation.validate(definition);
        if (!report.valid()) {
            String errors = report.issues().stream().map(RuntimeAssetReloadListener::formatIssue)
                    .reduce((left, right) -> left + "; " + right).orElse("unknown validation error");
            throw new JsonParseException(location + " failed definition validation: " + errors);
        }
        if (report.warningCount() > 0) {
            LOGGER.warn("{} loaded with definition warnings: {}", location,
                    report.issues().stream().map(RuntimeAssetReloadListener::formatIssue).toList());
        }
    }

    private static String formatIssue(ValidationIssue issue) {
        return issue.code() + " at " + issue.path() + ": " + issue.message();
    }

    /**
     * Reads each structure NBT the asset references, deduplicates payloads by SHA-256 into blobs,
     * and records palettes and block-entity types per structure. It then compares the declared
     * content hash, but only when every part loaded and matched its bounds.
     */
    private static void validateContentHash(ResourceManager resources, AssetDefinition definition, AssetType type,
                                            ResourceLocation location, Map<String, Set<String>> palettes,
                                            Map<String, Set<String>> blockEntityTypes,
                                            Set<String> analysisBlockingReasons,
                                            Map<String, CompiledWorldgenCatalog.CatalogBlob> blobs) {
        // Selects the folder prefix AssetAdapters.templateId uses to build the structure template
        // id.
        String prefix = type == AssetType.BUILDING ? "building" : "road";
        Map<String, byte[]> structures = new LinkedHashMap<>();
        Set<String> paths = new LinkedHashSet<>();
        boolean validPayloads = true;
        for (StructurePart part : definition.structureParts()) {
            // A repeated bundle path is a hard error, because structures is keyed by bundle path
            // and one payload would replace the other.
            if (!paths.add(part.bundlePath())) {
                throw new JsonParseException(location + " declares duplicate structure path " + part.bundlePath());
            }
            ResourceLocation templateId = ResourceLocation.parse(AssetAdapters.templateId(definition.assetId(), prefix, part));
            // The template id ns:p is turned into the resource ns:structure/p.nbt, so ns:a/b
            // becomes ns:structure/a/b.nbt.
            ResourceLocation structureId = ResourceLocation.fromNamespaceAndPath(templateId.getNamespace(),
                    "structure/" + templateId.getPath() + ".nbt");
            Resource resource = resources.getResource(structureId).orElse(null);
            // A missing file is recorded, and the loop continues so every missing part of the
            // asset gets reported.
            if (resource == null) {
                analysisBlockingReasons.add("asset " + definition.assetId() + " references missing structure " + structureId);
                validPayloads = false;
                continue;
            }
            try (InputStream input = resource.open()) {
                byte[] bytes = input.readAllBytes();
                CompiledWorldgenCatalog.CatalogBlob blob = new CompiledWorldgenCatalog.CatalogBlob(sha256(bytes), bytes);
                // Identical payloads share one blob. Different bytes under the same hash throw,
                // but the catch below records that as a blocker.
                CompiledWorldgenCatalog.CatalogBlob previous = blobs.putIfAbsent(blob.sha256(), blob);
                if (previous != null && !Arrays.equals(previous.bytes(), bytes)) {
                    throw new IllegalStateException("SHA-256 collision in runtime structure payloads");
                }
                RuntimeStructureNbtValidator.Dimensions dimensions =
                        RuntimeStructureNbtValidator.validate(bytes, structureId);
                // Palette and block-entity ids are recorded before the bounds comparison, so
                // readiness sees them even for a mis-sized structure.
                palettes.computeIfAbsent(structureId.toString(), ignored -> new LinkedHashSet<>())
                        .addAll(dimensions.paletteBlockIds());
                blockEntityTypes.computeIfAbsent(structureId.toString(), ignored -> new LinkedHashSet<>())
                        .addAll(dimensions.blockEntityTypeIds());
                // Bounds are optional; a part without them skips the size comparison.
                if (part.bounds() != null) {
                    Geometry.Dimensions declared = part.bounds().dimensions();
                    if (dimensions.width() != declared.width() || dimensions.height() != declared.height()
                            || dimensions.depth() != declared.depth()) {
                        analysisBlockingReasons.add("structure " + structureId + " size differs from declared part bounds");
                        validPayloads = false;
                    }
                }
                // Only payloads that passed NBT validation are stored for the content hash.
                structures.put(part.bundlePath(), bytes);
            } catch (RuntimeException | IOException exception) {
                String message = exception.getMessage() == null ? exception.getClass().getSimpleName()
                        : exception.getMessage();
                analysisBlockingReasons.add("structure " + structureId + " cannot be validated for " + location
                        + ": " + message);
                validPayloads = false;
            }
        }
        // The hash is computed only when all parts are present and consistent, since otherwise the
        // blockers already explain the problem.
        if (validPayloads) {
            String computed;
            try {
                computed = ContentHash.compute(definition, structures);
            } catch (IllegalArgumentException exception) {
                analysisBlockingReasons.add("asset " + definition.assetId()
                        + " has invalid structure payload: " + exception.getMessage());
                return;
            }
            if (!computed.equals(definition.contentHash())) {
                analysisBlockingReasons.add("asset " + definition.assetId() + " content_hash mismatch: declared "
                        + definition.contentHash() + ", computed " + computed);
            }
        }
    }

    /**
     * Every mismatch here throws JsonParseException and aborts the reload, unlike the soft checks
     * on content hashes.
     */
    private static void validateProfileReferences(Map<String, BuildingDefinition> buildings,
                                                  Map<String, RoadDefinition> roads,
                                                  Map<String, RoadModels.RoadProfile> profiles,
                                                  RuntimeWorldgenConfiguration configuration) {
        buildings.forEach((id, building) -> building.roadFrontages().forEach(frontage -> {
            String profile = frontage.requiredRoadProfile();
            requireProfile(profiles, profile, "building " + id + " connector " + frontage.connectorId());
            // The frontage height above the building's ground level must equal the profile's
            // surface, so ground 64 and roadSurfaceY 65 need a profile surfaceY of 1.
            if (frontage.roadSurfaceY() - building.groundLevel() != profiles.get(profile).surfaceY())
                throw new JsonParseException("building " + id + " connector " + frontage.connectorId()
                        + " road surface does not match profile " + profile);
        }));
        roads.forEach((id, road) -> {
            requireProfile(profiles, road.roadProfile(), "road " + id);
            RoadModels.RoadProfile profile = profiles.get(road.roadProfile());
            // Connectors from all four sides are checked against the same profile.
            List<RoadModels.RoadConnector> connectors = Stream.of(road.connectorsNorth(), road.connectorsEast(),
                    road.connectorsSouth(), road.connectorsWest()).flatMap(List::stream).toList();
            connectors.forEach(connector -> {
                // centerOffset must lie in [0, gridCellSize), so 16 is rejected on a 16-block grid
                // but 15 is accepted.
                if (connector.width() != profile.connectorWidth() || connector.surfaceY() != profile.surfaceY()
                        || connector.centerOffset() < 0 || connector.centerOffset() >= profile.gridCellSize())
                    throw new JsonParseException("road " + id + " connector does not match profile "
                            + profile.profileId());
                // An edge signature is optional; when present, its road, sidewalk, curb and
                // surface values must all equal the profile's.
                RoadModels.RoadEdgeSignature signature = connector.edgeSignature();
                if (signature != null && (signature.roadWidth() != profile.roadWidth()
                        || signature.sidewalkWidthLeft() != profile.sidewalkWidthLeft()
                        || signature.sidewalkWidthRight() != profile.sidewalkWidthRight()
                        || signature.curbHeight() != profile.curbHeight()
                        || signature.surfaceY() != profile.surfaceY()))
                    throw new JsonParseException("road " + id + " edge does not match profile " + profile.profileId());
            });
            // Only roads with exactly one part that declares bounds are size-checked; with 2 by 3
            // cells on a 16-block grid, width must be 32 and depth 48.
            if (road.structureParts().size() == 1 && road.structureParts().getFirst().bounds() != null) {
                Geometry.Dimensions dimensions = road.structureParts().getFirst().bounds().dimensions();
                if (dimensions.width() != road.occupiedCellsX() * profile.gridCellSize()
                        || dimensions.depth() != road.occupiedCellsZ() * profile.gridCellSize())
                    throw new JsonParseException("road " + id + " dimensions do not match occupied profile grid cells");
            }
        });
        requireProfile(profiles, configuration.roadProfile(), "settlement config");
    }

    /**
     * The profile id must start with a lowercase letter or digit and may continue with lowercase
     * letters, digits, underscore, dot or hyphen. It must also equal the file's path, so
     * road_profile/standard.json must declare standard.
     */
    private static void validateRoadProfile(RoadModels.RoadProfile profile, ResourceLocation fileId,
                                            ResourceLocation location) {
        if (profile.profileId().isBlank() || !profile.profileId().matches("[a-z0-9][a-z0-9_.-]*"))
            throw new JsonParseException("invalid road profile id in " + location);
        if (!profile.profileId().equals(fileId.getPath()))
            throw new JsonParseException(location + " declares profile " + profile.profileId()
                    + " but canonical file ID is " + fileId.getPath());
        // Widths are bounded so that road plus both sidewalks fits in one grid cell: on a 16-block
        // grid, a 7-block road with 2-block sidewalks on each side totals 11 and passes.
        if (profile.gridCellSize() <= 0 || profile.roadWidth() <= 0 || profile.connectorWidth() <= 0
                || profile.sidewalkWidthLeft() < 0 || profile.sidewalkWidthRight() < 0
                || profile.curbHeight() < 0 || profile.lotSetback() < 0
                || profile.connectorWidth() > profile.roadWidth()
                || profile.roadWidth() + profile.sidewalkWidthLeft() + profile.sidewalkWidthRight()
                > profile.gridCellSize())
            throw new JsonParseException("invalid road profile dimensions in " + location);
    }

    /**
     * Throws rather than returning a flag, so any unknown profile reference aborts the reload.
     */
    private static void requireProfile(Map<String, RoadModels.RoadProfile> profiles, String profileId, String owner) {
        if (!profiles.containsKey(profileId)) throw new JsonParseException(owner + " references unknown road profile " + profileId);
    }

    private static JsonParseException duplicate(String assetId) {
        return new JsonParseException("duplicate asset id " + assetId);
    }

    /**
     * The raw bytes are kept alongside the decoded definition so SerializedDefinitionChecks can
     * compare the two; any failure is rewrapped with the location and source pack id.
     */
    private static AssetDocument readAsset(Resource resource, ResourceLocation location) {
        try (InputStream input = resource.open()) {
            byte[] source = input.readAllBytes();
            return new AssetDocument(DtcJson.decodeAssetDefinition(source), source);
        } catch (RuntimeException | IOException exception) {
            throw new JsonParseException("Cannot load " + location + " from " + resource.sourcePackId(), exception);
        }
    }

    /**
     * Loads the whole text before decoding; both I/O and decoding failures are rewrapped with the
     * location and source pack id.
     */
    private static <T> T read(Resource resource, Class<T> type, ResourceLocation location) {
        try (Reader reader = resource.openAsReader()) {
            return DtcJson.fromJson(readFully(reader), type);
        } catch (RuntimeException | IOException exception) {
            throw new JsonParseException("Cannot load " + location + " from " + resource.sourcePackId(), exception);
        }
    }

    /**
     * Appends 4096-character chunks until read returns -1; a read of zero characters just loops
     * again.
     */
    private static String readFully(Reader reader) throws IOException {
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read; (read = reader.read(buffer)) >= 0; ) output.append(buffer, 0, read);
        return output.toString();
    }

    /**
     * HexFormat.of() produces lowercase hex, so every digest is a 64-character lowercase string
     * used as the blob key.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * The byte array is copied on construction and on every access, so neither the reader nor the
     * drift check can alter the stored source.
     */
    private record AssetDocument(AssetDefinition definition, byte[] sourceJson) {
        private AssetDocument {
            sourceJson = sourceJson.clone();
        }

        @Override
        public byte[] sourceJson() {
            return sourceJson.clone();
        }
    }

    /**
     * Hands the snapshot and its optional compiled catalog from prepare to apply.
     */
    public record Prepared(RuntimeAssetCatalog.Snapshot runtimeAssets, CompiledWorldgenCatalog compiledCatalog) {
        public Prepared {
            RuntimeAssetCatalog.Snapshot checkedAssets = Objects.requireNonNull(runtimeAssets, "runtime assets");
            // A ready snapshot without a compiled catalog fails here, and so does a blocked
            // snapshot with one.
            if (checkedAssets.materializationReady() != (compiledCatalog != null)) {
                throw new IllegalArgumentException("compiled runtime catalog must exist exactly for a ready analysis");
            }
            runtimeAssets = checkedAssets;
        }
    }
}

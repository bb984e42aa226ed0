/*
 * Decides, for each requested structure ID and reservation radius, whether the registered jigsaw
 * structure places exactly one fixed template, and records the horizontal footprint it covers
 * across all four rotations. capture first hashes the class files of a fixed set of game classes
 * and requires them to match one of two known digest sets; only then does it run captureOne per
 * structure. captureOne walks a fixed sequence of stages, writing the current stage, each source
 * file's pack and hash, and serialized runtime objects into one evidence map shared across the
 * whole capture, and returns null at the first mismatch. The evidence map is hashed into a root
 * that the returned Snapshot carries together with the footprints and the IDs whose rotations all
 * fit the circle. A bounded one-line summary is logged whether capture returns or throws.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.lostcities.mixin.DtcJigsawStructureAccessor;
import com.ixnovik.cities.compat.lostcities.mixin.DtcSinglePoolElementAccessor;
import com.ixnovik.cities.compat.lostcities.mixin.DtcStructureTemplatePoolAccessor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;

/**
 * Captures exact native geometry for single-piece {@link JigsawStructure} starts.
 *
 * <p>Only a plain {@link StructureTemplatePool} with one rigid {@link SinglePoolElement}, an empty
 * {@code minecraft:empty} fallback, no Jigsaw blocks, a bounded template and a bounded processor
 * list is accepted. Each candidate is bound to its source JSON, the runtime registries and the
 * source template NBT, every processor class is identity-bound, and every rotation is checked
 * against the requested reservation circle. All other shapes fail closed.</p>
 */
public final class DtcSinglePieceReservationGeometry {
    /**
     * Used only for the summary line that capture logs from its finally block.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Upper bound on the logged summary; appendDiagnostic stops 16 characters short of it, leaving
     * room for the " [TRUNCATED]" marker.
     */
    static final int MAX_DIAGNOSTIC_CHARS = 32 * 1024;

    /**
     * Caps the number of requests accepted by checkedRequests and the sizes of both collections a
     * Snapshot accepts.
     */
    static final int MAX_STRUCTURES = 64;
    /**
     * Largest accepted reservation radius; requireBoundedSize also uses it as the per-axis limit
     * on template dimensions.
     */
    static final int MAX_RADIUS = 4096;
    /**
     * Byte cap for a compressed template .nbt file, applied both when reading the resource and
     * again in loadBoundedSourceTemplate.
     */
    static final int MAX_TEMPLATE_SOURCE_BYTES = 512 * 1024;
    /**
     * Budget for decompressed NBT: passed to NbtAccounter while reading and compared with
     * sizeInBytes in validateTemplate and canonicalNbtRoot.
     */
    static final int MAX_TEMPLATE_NBT_BYTES = 40 * 1024 * 1024;
    /**
     * Shared limit of 131072 on template volume (x*y*z), palette entries and block entries.
     */
    static final int MAX_TEMPLATE_CELLS = 128 * 1024;
    static final int MAX_TEMPLATE_ENTITIES = 64;
    /**
     * Byte cap for structure, pool and processor-list JSON files and for each canonical JSON
     * string written to evidence.
     */
    private static final int MAX_JSON_BYTES = 128 * 1024;
    /**
     * Byte cap for any class file hashed by classDigest; reading one extra byte detects files over
     * the cap.
     */
    private static final int MAX_CLASS_BYTES = 1024 * 1024;

    /**
     * Package prefix shared by the foundation and wall-anchor processor class names.
     */
    private static final String FOUNDATION_PREFIX =
            "de.quavero.settlements.runtime.worldgen.compat.";
    private static final String FOUNDATION_PROCESSOR = FOUNDATION_PREFIX + "FoundationSupportProcessor";
    /**
     * Maps simple class names, each completed by FOUNDATION_PREFIX, to the SHA-256 hex digest its
     * class file must have; processorCapability checks all of them before it accepts the
     * foundation processor.
     */
    private static final Map<String, String> FOUNDATION_CLASSES = Map.of(
            "FoundationSupportProcessor",
            "f6ae8676dbfc697be0d8cf8d5e1fc5b87dd2afa0cba97a54ec5870c4f71d55d0",
            "FoundationSupportPlanner",
            "0af8d5f54f43efe911d94db8ff78671670f33ae3a692c4c9186602a2d666014e",
            "FoundationSupportPlanner$Column",
            "b7a8e334b1a75a51f020e7a4821f089df3a6201c822385b38ce3afe731466678",
            "FoundationSupportPlanner$ColumnPlan",
            "43865edff87772b74461ee2a07908020791efe2b5f5eceef83c5283f781bfb08",
            "FoundationSupportPlanner$FoundationBlock",
            "55cc6eec428bf48a99b66ad1b65cb2726b944611af705da69b65072123d78a26",
            "FoundationSupportPlanner$ColumnSampler",
            "1859a38c910c485b4dac3fb80f5558c107fbd595b9f48326b89a6e25a2ed6085",
            "FoundationSupportPlanner$CellKind",
            "b494916d4c36298549876807b2d24ad6b9ad3e6293904a4da2f5766a33ac8b1f");
    /**
     * Fully qualified name; processorCapability compares it against the processor class name
     * rather than a loaded Class.
     */
    private static final String WALL_ANCHOR_PROCESSOR = FOUNDATION_PREFIX
            + "WallAttachedEntityAnchorProcessor";
    /**
     * Unlike FOUNDATION_CLASSES, the keys here are fully qualified names and are hashed as they
     * stand by bindForeignProcessorClosure.
     */
    private static final Map<String, String> WALL_ANCHOR_CLASSES = Map.of(
            WALL_ANCHOR_PROCESSOR,
            "caf47cb222b511ef249a4b7c86c0a94e6692721d3d7e6c63f46ad8ed48c5cace",
            "de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries",
            "b1506bdab43da5ff60988ee3b726976993bd07dbb42509ac12db37cf3523df49");

    /**
     * Resource pack IDs from which structure, pool, processor and template files are accepted;
     * source returns null for a resource served by any other pack.
     */
    private static final Set<String> SOURCE_PACKS = Set.of(
            "mod/horror_element_mod",
            "mod/b7_settlements",
            "mod/survival_instinct");

    /**
     * For each game class, the two accepted class-file digests. Every class must match the same
     * index: index 0 is reported as SUPPORTED_MERGED and index 1 as SUPPORTED_DEDICATED, while
     * mixing indexes is never accepted.
     */
    private static final Map<String, List<String>> NATIVE_CLASSES = Map.ofEntries(
            Map.entry("net.minecraft.world.level.levelgen.structure.Structure", List.of(
                    "3108b44455f175e314bc49870372791a4b03a97562bbcdf3a164643a71cb142e",
                    "e2fcae9703da8bfa68d9733a97f7665492c704dcb5d4cef02ab7b024789035bf")),
            Map.entry("net.minecraft.world.level.levelgen.structure.structures.JigsawStructure", List.of(
                    "d196b3905ae3f86c93013155645e98a55504074e1b60dbebb3f4e6fef9a5a922",
                    "0d3ec0baeb1225d9ed8161cdb0f4d859cfd65d047f98ed6c5e9bae28befb6217")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool", List.of(
                    "0395647f70d2154f1eac97654b710815736a5b16a28edc7e4d12e2c76568badc",
                    "905e15307bce84c16b3bd73daefc1591db8cffb952875fc2819d7d78eabd77b3")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement", List.of(
                    "543791f8f96e1c56241bdb5aeaa70ca5a3395202723fe94622a8278111bb9290",
                    "5d53f81bb3af8e491370c1a1642279e313ebe99c585f266e2145542a252e440f")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement", List.of(
                    "56294c8dc0f0e7c6d804c5f7aff98eab02f49c17f3670702eec020601b97f7ef",
                    "108a53aa54d9fb92c71b9080ff0009d1d96ec7a7c79ccf107db5f513af927f13")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate", List.of(
                    "de85e8ab461c3260c81eac68a4dc95f44c8b3d975541f57e487f0be293ca8dac",
                    "935e72b0fd279c9186ab46adce0a0ffa5a3f0e99f6916592d10aec90f76025cc")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager", List.of(
                    "3153ee0a43c4fca7f900e9c41e8e1d75032349fbbabf4b67066e1a3278dc7431",
                    "d211fcc30cfa5dc9b092f8a214cd55a673cf49cf2f4c1a0a3bbaf9cfa63d8444")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor", List.of(
                    "d4047522dc521ca40d17edc15b8f56bf964151d09548e5274c1c583a955774b6",
                    "b5e4135d4a2e07c22af730a6b03d179979b806b4234f354bcb106740e7c040be")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList", List.of(
                    "f893877eeb8535c590337cf67a4c21026811d21058ad55df71802810e34248a1",
                    "0cfb021896189c82e80c0cf8d02994223475484782d733976b67572744bbeaa3")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor", List.of(
                    "8150e1f08f8d68fc1573cbf4d0f3308bb9ee780574875399b76c0f810e09538b",
                    "f1b6f31e1f29dac4e2633e1187ff52d419560f23b211c82b8596be4c3775a90d")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings", List.of(
                    "faa58020e38b46a6144753ccd934f8f4a088741c6a7be2f24282f2a185080fef",
                    "060b9ad07bf13f545bee039e14c1fe146b598a918fe286cccfdffe410f437a7b")),
            Map.entry("net.minecraft.world.level.levelgen.structure.BoundingBox", List.of(
                    "748bd60e45024126c82c742ecbf5ac661a4fefdd9c58868af3d0c6523c397b41",
                    "50b53f76b3987c6b2516cfd931cc5585c9d99db97ceca8187442af00a02e54ac")),
            Map.entry("net.minecraft.world.level.block.Rotation", List.of(
                    "25fcd1f5b873e704a1dd4e31f7c0f3abde8a7ba21c2384a6cb1251056cbeebd8",
                    "6591746c5b91750d8c43039ca49cc35871acff9b291edbc7b687091453611d1d")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement", List.of(
                    "4cf44c8ac6ddac68c27bc5ae7b27f01e909447e90998845cdb2cccdad99de381",
                    "155797cd29be8fcbe4e4fb5071214c2d4ce40867c4fed1abe1ac3a23db0aa786")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer", List.of(
                    "a657ae4513415797aa5fc5d5100ddf0f18353b14555908961885e8f2435d9019",
                    "c978ad38c47395e8abc84590681594da2a562ea17b734a66a641181532b72405")));

    /**
     * Static-only holder; never instantiated.
     */
    private DtcSinglePieceReservationGeometry() {
    }

    /**
     * Validates the requests, binds the game code, and then captures each structure in ID order.
     * Each request ends with one of the statuses UNSUPPORTED_STRUCTURE, UNPROVEN, ENVELOPE_ONLY or
     * PROVEN under "<id>/status". A require failure or codec error inside captureOne is not caught
     * here, so it aborts the whole capture, yet the finally block still logs the summary.
     */
    public static Snapshot capture(ServerLevel level, Map<String, Integer> structureRadii) {
        Objects.requireNonNull(level, "server level");
        // require throws IllegalArgumentException, so calling from any other thread fails before
        // any state is read.
        require(level.getServer().isSameThread(),
                "Geometry capture requires the server thread");
        // Runs before the try block, so an invalid request map throws without producing a summary
        // line.
        TreeMap<String, Integer> requests = checkedRequests(structureRadii);
        // Single evidence map for the whole capture; keys are prefixed by structure ID,
        // "resource/" or "code/", so entries from different structures do not collide.
        TreeMap<String, String> evidence = new TreeMap<>();
        TreeSet<String> reservationSafe = new TreeSet<>();
        TreeMap<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedPhysicalEnvelopes =
                new TreeMap<>();
        try {
            // When the game classes do not match a known variant, each request is still recorded
            // with its radius, and a Snapshot with an empty ID set and no envelopes is returned,
            // whose root still commits to the code digests.
            if (!bindNativeCode(evidence)) {
                requests.forEach((id, radius) -> evidence.put(id + "/unproven-native-radius",
                        radius.toString()));
                return new Snapshot(evidenceRoot(evidence), reservationSafe, certifiedPhysicalEnvelopes);
            }
            ResourceManager resources = level.getServer().getResourceManager();
            StructureTemplateManager templates = level.getStructureManager();
            // Throws if the structure registry is absent from this level's registry access.
            Registry<Structure> structures = level.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE);
            // Registry-aware JSON ops, so codecs encode registered references by their IDs when
            // serializing runtime objects into evidence.
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, level.registryAccess());
            for (Map.Entry<String, Integer> request : requests.entrySet()) {
                String id = request.getKey();
                int radius = request.getValue();
                // Radius and stage are recorded before any lookup, so the summary shows how far a
                // rejected structure got.
                evidence.put(id + "/radius", Integer.toString(radius));
                evidence.put(id + "/stage", "STRUCTURE_CLASS");
                // The ID is already canonical from checkedRequests. The exact-class comparison
                // rejects subclasses of JigsawStructure as well as other structure types.
                Structure structure = structures.get(ResourceLocation.parse(id));
                if (structure == null || structure.getClass() != JigsawStructure.class) {
                    evidence.put(id + "/status", "UNSUPPORTED_STRUCTURE");
                    continue;
                }
                // A null result means some stage rejected the structure; "<id>/stage" then holds
                // the stage that did so.
                CapturedGeometry captured = captureOne((JigsawStructure) structure, id, radius,
                        resources, templates,
                        level.registryAccess().lookupOrThrow(Registries.BLOCK), ops, evidence);
                if (captured == null) {
                    evidence.put(id + "/status", "UNPROVEN");
                    continue;
                }
                // The envelope is kept even when only the physical footprint was captured, so
                // certifiedPhysicalEnvelopes can hold IDs that the reservationSafe set lacks, but
                // never the reverse.
                certifiedPhysicalEnvelopes.put(id, captured.envelope());
                evidence.put(id + "/status", captured.reservationSafe()
                        ? "PROVEN" : "ENVELOPE_ONLY");
                if (captured.reservationSafe()) {
                    reservationSafe.add(id);
                }
            }
            // The root is computed after all structures, so it covers every structure's evidence
            // together with the code digests.
            return new Snapshot(evidenceRoot(evidence), reservationSafe, certifiedPhysicalEnvelopes);
        } finally {
            // Logs even when capture throws; in that case the summary reflects whatever evidence
            // was written before the failure.
            LOGGER.info("DTC_RESERVATION_GEOMETRY {}",
                    coldDiagnosticSummary(requests, reservationSafe, evidence));
        }
    }

    /**
     * Runs the per-structure stages in a fixed order, setting "<id>/stage" before each check so
     * the recorded stage is the one that rejected. It returns null for any shape mismatch, while
     * malformed data (codec failures, missing JSON keys, out-of-range NBT) throws and propagates
     * to capture. Its result pairs the union of the four rotated footprints with whether every
     * processor and every rotation also allowed the reservation circle.
     */
    private static CapturedGeometry captureOne(
            JigsawStructure structure,
            String structureId,
            int radius,
            ResourceManager resources,
            StructureTemplateManager templates,
            HolderGetter<Block> sourceBlocks,
            RegistryOps<JsonElement> ops,
            Map<String, String> evidence) {
        // getOrThrow throws if the runtime structure cannot be encoded, which aborts the whole
        // capture.
        JsonElement structureJson = Structure.DIRECT_CODEC.encodeStart(ops, structure)
                .getOrThrow();
        JsonObject runtimeJson = structureJson.getAsJsonObject();
        evidence.put(structureId + "/runtime-structure", canonicalJson(runtimeJson));
        evidence.put(structureId + "/stage", "JIGSAW_OPTIONS");
        // Only the plain start form is accepted: no start_jigsaw_name, use_expansion_hack false
        // and no pool aliases. A runtime JSON without use_expansion_hack makes this line throw.
        if (runtimeJson.has("start_jigsaw_name") || runtimeJson.get("use_expansion_hack").getAsBoolean()
                || !((DtcJigsawStructureAccessor) structure).dtcCities$poolAliases().isEmpty()) {
            return null;
        }
        evidence.put(structureId + "/stage", "STRUCTURE_SOURCE");
        // For "ns:foo" this reads "ns:worldgen/structure/foo.json", and only from one of
        // SOURCE_PACKS.
        Source structureSource = source(resources, path(structureId, "worldgen/structure/", ".json"),
                MAX_JSON_BYTES, evidence);
        if (structureSource == null) {
            return null;
        }
        evidence.put(structureId + "/stage", "POOL_SHAPE");
        // Mixin accessor exposing the structure's start pool holder.
        Holder<StructureTemplatePool> poolHolder =
                ((DtcJigsawStructureAccessor) structure).dtcCities$startPool();
        // A direct holder has no registry key, and the pool's source file can only be located by
        // key, so it is rejected.
        if (poolHolder.unwrapKey().isEmpty()) {
            return null;
        }
        String poolId = poolHolder.unwrapKey().orElseThrow().location().toString();
        StructureTemplatePool pool = poolHolder.value();
        // Exact class only, so a subclass that could choose elements differently is rejected.
        if (pool.getClass() != StructureTemplatePool.class)
            return null;
        // The raw template list holds (element, weight) pairs; exactly one pair with a positive
        // weight is required, so the start piece is always that element.
        if (templates(pool).size() != 1 || templates(pool).getFirst().getSecond() <= 0)
            return null;
        // The fallback must be registered as minecraft:empty, be a plain StructureTemplatePool and
        // contain no templates, so no other piece can stand in for the start.
        if (pool.getFallback().unwrapKey().isEmpty()
                || !pool.getFallback().unwrapKey().orElseThrow()
                        .location().toString().equals("minecraft:empty")
                || pool.getFallback().value().getClass() != StructureTemplatePool.class
                || !templates(pool.getFallback().value()).isEmpty())
            return null;
        // Records the runtime pool as canonical JSON, binding its resolved form into the evidence
        // root.
        evidence.put(structureId + "/runtime-pool", canonicalJson(
                StructureTemplatePool.DIRECT_CODEC.encodeStart(ops, pool).getOrThrow()));
        evidence.put(structureId + "/stage", "POOL_SOURCE");
        Source poolSource = source(resources, path(poolId, "worldgen/template_pool/", ".json"),
                MAX_JSON_BYTES, evidence);
        if (poolSource == null)
            return null;
        evidence.put(structureId + "/stage", "SINGLE_RIGID_ELEMENT");
        // The only element; the size check above guarantees it exists.
        StructurePoolElement poolElement = templates(pool).getFirst().getFirst();
        // Exact SinglePoolElement class with rigid projection is required; any other element type
        // or projection is rejected.
        if (poolElement.getClass() != SinglePoolElement.class
                || poolElement.getProjection() != StructureTemplatePool.Projection.RIGID) {
            return null;
        }
        SinglePoolElement element = (SinglePoolElement) poolElement;
        // orThrow yields the location side of the element's template field and throws when it
        // holds an inline template instead.
        ResourceLocation templateLocation = ((DtcSinglePoolElementAccessor) element)
                .dtcCities$template()
                .orThrow();
        if (templateLocation == null) {
            return null;
        }
        evidence.put(structureId + "/stage", "SOURCE_REFERENCE_MATCH");
        // Cross-checks the raw source files against the runtime objects: start_pool must name the
        // pool key, and the pool file must list exactly one element whose element.location equals
        // the runtime template location. Malformed JSON or a missing start_pool, element or
        // location throws rather than returning null.
        JsonObject structureSourceJson = JsonParser.parseString(structureSource.utf8()).getAsJsonObject();
        JsonObject poolSourceJson = JsonParser.parseString(poolSource.utf8()).getAsJsonObject();
        if (!poolId.equals(structureSourceJson.get("start_pool").getAsString())
                || !poolSourceJson.has("elements")
                || poolSourceJson.getAsJsonArray("elements").size() != 1
                || !templateLocation.toString().equals(poolSourceJson.getAsJsonArray("elements").get(0)
                        .getAsJsonObject().getAsJsonObject("element").get("location").getAsString())) {
            return null;
        }
        evidence.put(structureId + "/stage", "PROCESSOR_HOLDER");
        // Read by reflection because the holder field is not exposed; see processors.
        Holder<?> processorHolder = processors(element);
        // The pattern both checks the holder's value type and binds it as processors.
        if (!(processorHolder.value() instanceof StructureProcessorList processors)) {
            return null;
        }
        // Exact list class and at most eight processors.
        if (processors.getClass() != StructureProcessorList.class
                || processors.list().size() > 8) {
            return null;
        }
        // A processor source file exists only for a registered list; an inline list has no file
        // and is covered solely by the runtime JSON recorded below.
        Source processorSource = null;
        if (processorHolder.unwrapKey().isPresent()) {
            evidence.put(structureId + "/stage", "PROCESSOR_SOURCE");
            processorSource = source(resources,
                    path(processorHolder.unwrapKey().orElseThrow().location().toString(),
                            "worldgen/processor_list/", ".json"),
                    MAX_JSON_BYTES, evidence);
            if (processorSource == null) {
                return null;
            }
        }
        evidence.put(structureId + "/stage", "PROCESSOR_CLASSES");
        // Starts true so that an empty processor list leaves the structure eligible for the
        // reservation circle.
        boolean reservationSafe = true;
        // Any UNSUPPORTED processor rejects the structure outright, while a PHYSICAL_ENVELOPE_ONLY
        // processor only clears reservationSafe and capture continues. processorCapability can
        // also throw on a bytecode or identity mismatch.
        for (StructureProcessor processor : processors.list()) {
            ProcessorCapability capability = processorCapability(
                    processor.getClass(), evidence);
            if (capability == ProcessorCapability.UNSUPPORTED) {
                return null;
            }
            reservationSafe &= capability == ProcessorCapability.RESERVATION_SAFE;
        }
        evidence.put(structureId + "/processors-reservation-safe",
                Boolean.toString(reservationSafe));
        // Both the resolved list and the element with its processors are recorded, so the root
        // covers inline and registered lists alike.
        evidence.put(structureId + "/resolved-processors", canonicalJson(
                StructureProcessorType.DIRECT_CODEC.encodeStart(ops, processors).getOrThrow()));
        evidence.put(structureId + "/runtime-element-processors", canonicalJson(
                StructurePoolElement.CODEC.encodeStart(ops, element).getOrThrow()));

        evidence.put(structureId + "/stage", "TEMPLATE_SOURCE");
        // For "ns:house" this reads "ns:structure/house.nbt" under the compressed-template byte
        // cap.
        Source templateSource = source(resources,
                path(templateLocation.toString(), "structure/", ".nbt"),
                MAX_TEMPLATE_SOURCE_BYTES, evidence);
        if (templateSource == null) {
            return null;
        }
        evidence.put(structureId + "/stage", "TEMPLATE_MANAGER_CLASS");
        // Exact class, so the template lookup and generated-path checks below use the plain
        // manager behaviour.
        if (templates.getClass() != StructureTemplateManager.class) {
            return null;
        }
        evidence.put(structureId + "/stage", "EXTERNAL_TEMPLATE_SOURCE");
        // Any generated or development-time template would take the place of the pack file, so its
        // possible presence rejects the structure.
        if (hasExternalTemplateSource(templates, templateLocation)) {
            return null;
        }
        evidence.put(structureId + "/stage", "SOURCE_TEMPLATE_NBT");
        // Parses the source bytes independently of the manager, giving a second copy of the
        // template to compare against.
        StructureTemplate sourceTemplate = loadBoundedSourceTemplate(templateSource.bytes(), sourceBlocks);
        if (sourceTemplate == null) {
            return null;
        }
        // Saving through StructureTemplate puts the source copy in the same normalized NBT form
        // that the cached template's save produces, so the two can be compared with equals.
        CompoundTag sourceTag = sourceTemplate.save(new CompoundTag());
        if (!validateTemplate(sourceTag)) {
            return null;
        }

        evidence.put(structureId + "/stage", "ACTUAL_TEMPLATE_CLASS");
        // Returns the manager's template, loading it if needed; an empty result or a subclass is
        // rejected.
        StructureTemplate template = templates.get(templateLocation).orElse(null);
        if (template == null || template.getClass() != StructureTemplate.class) {
            return null;
        }
        evidence.put(structureId + "/stage", "ACTUAL_TEMPLATE_NBT");
        // Throws before save if the cached template's dimensions exceed the bounds, instead of
        // serializing an oversized template.
        requireBoundedSize(template.getSize());
        CompoundTag templateTag = template.save(new CompoundTag());
        if (!validateTemplate(templateTag)) {
            return null;
        }
        evidence.put(structureId + "/stage", "CACHED_TEMPLATE_SOURCE_MATCH");
        // Equal NBT ties the template the game places to the exact source bytes hashed earlier.
        if (!sourceTag.equals(templateTag)) {
            return null;
        }
        // Only a digest of the NBT goes into evidence, keeping the evidence strings bounded.
        evidence.put(structureId + "/actual-template-nbt", canonicalNbtRoot(templateTag));

        // Accumulates the horizontal union over all rotations; geometrySafe starts from the
        // processor result and each rotation can only clear it.
        PotentialStructureStartGuardCore.BlockEnvelope geometry = null;
        boolean geometrySafe = reservationSafe;
        for (Rotation rotation : Rotation.values()) {
            evidence.put(structureId + "/stage", "JIGSAW_CLOSURE_" + rotation.name());
            // Any Jigsaw block in any rotation could attach further pieces, so it rejects the
            // single-piece assumption.
            if (!template.filterBlocks(BlockPos.ZERO,
                    new StructurePlaceSettings().setRotation(rotation),
                    Blocks.JIGSAW).isEmpty()) {
                return null;
            }
            evidence.put(structureId + "/stage", "NATIVE_BOUNDS_" + rotation.name());
            // Native bounds at the origin after the structure's own adjustment. Inflation is 12
            // whenever terrain adaptation is not NONE, matching what expectedBounds allows. A
            // mismatch with the NBT-derived bounds throws and aborts the whole capture rather than
            // returning null.
            BoundingBox box = structure.adjustBoundingBox(element.getBoundingBox(templates, BlockPos.ZERO, rotation));
            int inflation = structure.terrainAdaptation() == TerrainAdjustment.NONE ? 0 : 12;
            BoundingBox expected = expectedBounds(template.getSize(), rotation, inflation);
            require(box.equals(expected), "Actual native bounds differ from the independent NBT geometry");
            evidence.put(structureId + "/box/" + rotation.name(),
                    box.minX() + "," + box.minY() + "," + box.minZ() + ","
                            + box.maxX() + "," + box.maxY() + "," + box.maxZ());
            // Only X and Z enter the envelope; the union grows to cover every rotation's box.
            PotentialStructureStartGuardCore.BlockEnvelope rotated = horizontalEnvelope(box);
            geometry = geometry == null ? rotated : geometry.union(rotated);
            evidence.put(structureId + "/stage", "RESERVATION_CIRCLE_" + rotation.name());
            // A rotation that reaches outside the circle only clears geometrySafe; the envelope is
            // still returned.
            geometrySafe &= fitsCircle(box, radius);
        }
        // Rotation.values() is non-empty, so geometry is set by the loop; this guards that
        // assumption.
        require(geometry != null, "Missing rotation envelope");
        evidence.put(structureId + "/envelope", geometry.minBlockX() + ","
                + geometry.minBlockZ() + "," + geometry.maxBlockX() + ","
                + geometry.maxBlockZ());
        evidence.put(structureId + "/reservation-safe", Boolean.toString(geometrySafe));
        evidence.put(structureId + "/stage", "SOURCE_UNCHANGED");
        // Re-reads every source and requires the same pack and hash, and requires the element to
        // still hold the same processor holder instance, so nothing changed while capture ran.
        if (!unchanged(resources, structureSource)
                || !unchanged(resources, poolSource)
                || !unchanged(resources, templateSource)
                || (processorSource != null && !unchanged(resources, processorSource))
                || processorHolder != processors(element)) {
            return null;
        }
        evidence.put(structureId + "/stage", "COMPLETE");
        // Reaching here means every stage passed; geometrySafe decides PROVEN versus ENVELOPE_ONLY
        // in capture.
        return new CapturedGeometry(geometry, geometrySafe);
    }

    /**
     * Returns true whenever the game runs in development mode, and otherwise when a generated .nbt
     * or .snbt file exists for the location; symbolic links are not followed, so a link itself
     * counts as present. True makes captureOne reject the structure.
     */
    private static boolean hasExternalTemplateSource(
            StructureTemplateManager templates,
            ResourceLocation location) {
        if (SharedConstants.IS_RUNNING_IN_IDE) {
            return true;
        }
        return Files.exists(templates.createAndValidatePathToGeneratedStructure(location, ".nbt"),
                LinkOption.NOFOLLOW_LINKS)
                || Files.exists(templates
                        .createAndValidatePathToGeneratedStructure(location, ".snbt"),
                        LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Mixin accessor returning the pool's raw (element, weight) list, including entries with zero
     * weight.
     */
    private static List<Pair<StructurePoolElement, Integer>> templates(StructureTemplatePool pool) {
        return ((DtcStructureTemplatePoolAccessor) pool).dtcCities$rawTemplates();
    }

    /**
     * Copies the requests into an ID-sorted map, throwing on the first invalid entry. An ID must
     * round-trip through ResourceLocation.parse unchanged: "minecraft:village_plains" passes,
     * while "village_plains" parses to "minecraft:village_plains" and is rejected, and an
     * unparsable ID throws from parse itself. Each radius must be non-null and lie in
     * 0..MAX_RADIUS.
     */
    static TreeMap<String, Integer> checkedRequests(Map<String, Integer> raw) {
        Objects.requireNonNull(raw, "structure radii");
        require(raw.size() <= MAX_STRUCTURES, "Too many structure geometry requests");
        TreeMap<String, Integer> result = new TreeMap<>();
        raw.forEach((id, radius) -> {
            require(id != null && ResourceLocation.parse(id).toString().equals(id),
                    "Noncanonical structure ID");
            require(radius != null && radius >= 0 && radius <= MAX_RADIUS,
                    "Invalid reservation radius");
            result.put(id, radius);
        });
        return result;
    }

    /**
     * Reads SinglePoolElement's processors field by reflection after checking its declared shape;
     * a missing field surfaces as IllegalStateException, and a shape mismatch throws with the
     * field's modifiers in the message.
     */
    private static Holder<?> processors(SinglePoolElement element) {
        try {
            Field field = SinglePoolElement.class.getDeclaredField("processors");
            // Checks the field's declaration, including its generic argument, before reading it.
            require(processorHolderFieldShape(field, SinglePoolElement.class),
                    "Processor-holder ABI drift: " + Modifier.toString(field.getModifiers()));
            // Needed because the field is not public from this class's point of view.
            field.setAccessible(true);
            Object value = field.get(element);
            // Guards the cast below even though the field shape was already checked.
            require(value instanceof Holder<?>, "Invalid processor-holder value");
            return (Holder<?>) value;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not inspect exact Vanilla processor holder",
                    failure);
        }
    }

    /**
     * Accepts the field only when it is declared by ownerClass under the name processors, has raw
     * type Holder, is neither static, volatile nor synthetic, is protected or public, and is
     * generically declared as Holder<StructureProcessorList>. For example, a protected final
     * Holder<StructureProcessorList> processors passes, while a private one or a Holder<?> does
     * not.
     */
    static boolean processorHolderFieldShape(Field field, Class<?> ownerClass) {
        int modifiers = field.getModifiers();
        if (field.getDeclaringClass() != ownerClass
                || !field.getName().equals("processors")
                || field.getType() != Holder.class
                || Modifier.isStatic(modifiers) || Modifier.isVolatile(modifiers)
                || field.isSynthetic()
                || !(Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers))) {
            return false;
        }
        return field.getGenericType() instanceof ParameterizedType type
                && type.getRawType() == Holder.class
                && type.getActualTypeArguments().length == 1
                && type.getActualTypeArguments()[0] == StructureProcessorList.class;
    }

    /**
     * Boolean view of processorCapability; like it, it can throw on a bytecode mismatch and writes
     * digests into evidence.
     */
    static boolean supportedProcessorClass(Class<?> type, Map<String, String> evidence) {
        return processorCapability(type, evidence) != ProcessorCapability.UNSUPPORTED;
    }

    /**
     * Classifies a processor class. BlockIgnoreProcessor, matched by exact class, and the
     * foundation processor after its class digests match give RESERVATION_SAFE; the wall-anchor
     * processor after its digests match gives PHYSICAL_ENVELOPE_ONLY; every other class gives
     * UNSUPPORTED. For the two named processors a digest, identity or shape mismatch throws
     * instead of returning UNSUPPORTED.
     */
    static ProcessorCapability processorCapability(
            Class<?> type,
            Map<String, String> evidence) {
        Objects.requireNonNull(type, "processor class");
        Objects.requireNonNull(evidence, "processor evidence");
        if (type == BlockIgnoreProcessor.class) {
            return ProcessorCapability.RESERVATION_SAFE;
        }
        if (type.getName().equals(WALL_ANCHOR_PROCESSOR)) {
            // The named class must be final and extend StructureProcessor directly.
            require(Modifier.isFinal(type.getModifiers())
                            && type.getSuperclass() == StructureProcessor.class,
                    "Wall-anchor processor ABI drift");
            bindForeignProcessorClosure(type, WALL_ANCHOR_CLASSES, evidence,
                    "Wall-anchor entity closure bytecode drift");
            return ProcessorCapability.PHYSICAL_ENVELOPE_ONLY;
        }
        if (!type.getName().equals(FOUNDATION_PROCESSOR)) {
            return ProcessorCapability.UNSUPPORTED;
        }
        require(Modifier.isFinal(type.getModifiers())
                        && type.getSuperclass() == StructureProcessor.class,
                "Foundation processor ABI drift");
        // Resolution goes through this class's loader, the same loader used for the digest lookups
        // below.
        ClassLoader loader = DtcSinglePieceReservationGeometry.class.getClassLoader();
        try {
            // Resolving the name through this loader must yield the very same Class object, so a
            // same-named class from a different loader is rejected.
            require(Class.forName(type.getName(), false, loader) == type,
                    "Foreign foundation processor class identity");
            // Iterates in sorted order. A digest already recorded under "code/<name>" in this
            // evidence map is reused, so repeated foundation processors within one capture hash
            // each class once.
            for (Map.Entry<String, String> entry : new TreeMap<>(FOUNDATION_CLASSES)
                    .entrySet()) {
                String className = FOUNDATION_PREFIX + entry.getKey();
                String evidenceKey = "code/" + className;
                String digest = evidence.get(evidenceKey);
                if (digest == null) {
                    digest = classDigest(Class.forName(className, false, loader));
                }
                require(digest.equals(entry.getValue()),
                        "Foundation horizontal-closure bytecode drift: "
                                + entry.getKey());
                evidence.put(evidenceKey, digest);
            }
            return ProcessorCapability.RESERVATION_SAFE;
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException("Incomplete foundation processor closure",
                    missing);
        }
    }

    /**
     * Requires that the processor class resolves to itself through this class's loader and that
     * every listed class hashes to its expected digest, recording each digest. Unlike the
     * foundation path, it always re-hashes rather than reusing recorded digests.
     */
    private static void bindForeignProcessorClosure(
            Class<?> type,
            Map<String, String> expected,
            Map<String, String> evidence,
            String driftMessage) {
        ClassLoader loader = DtcSinglePieceReservationGeometry.class.getClassLoader();
        try {
            require(Class.forName(type.getName(), false, loader) == type,
                    "Foreign processor class identity");
            for (Map.Entry<String, String> entry : new TreeMap<>(expected).entrySet()) {
                String digest = classDigest(Class.forName(entry.getKey(), false,
                        loader));
                require(digest.equals(entry.getValue()),
                        driftMessage + ": " + entry.getKey());
                evidence.put("code/" + entry.getKey(), digest);
            }
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException("Incomplete foreign processor closure", missing);
        }
    }

    /**
     * Parses compressed template bytes within the byte and NBT budgets. It returns null when
     * validateTemplate rejects the shape before or after upgrading, and throws on malformed or
     * oversized input.
     */
    static StructureTemplate loadBoundedSourceTemplate(
            byte[] compressed, HolderGetter<Block> blocks) {
        require(compressed.length > 0 && compressed.length <= MAX_TEMPLATE_SOURCE_BYTES,
                "Unbounded compressed template bytes");
        try {
            // The accounter makes the read itself fail once decompressed NBT exceeds
            // MAX_TEMPLATE_NBT_BYTES, before validateTemplate runs.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(compressed),
                    NbtAccounter.create(MAX_TEMPLATE_NBT_BYTES));
            if (!validateTemplate(tag)) {
                return null;
            }
            // Upgrades the tag to the current data format, treating a tag without a data version
            // as version 500, so the later save round-trip can equal the cached template's NBT.
            tag = DataFixTypes.STRUCTURE.updateToCurrentVersion(
                    DataFixers.getDataFixer(),
                    tag,
                    NbtUtils.getDataVersion(tag, 500));
            // Validated again because the upgrade may rewrite the tag.
            if (!validateTemplate(tag)) {
                return null;
            }
            // Resolves the palette against the given block lookup.
            StructureTemplate template = new StructureTemplate();
            template.load(blocks, tag);
            return template;
        } catch (IOException failure) {
            throw new IllegalArgumentException("Malformed bounded source template", failure);
        }
    }

    /**
     * Checks that the template NBT stays within the size, palette, entity and cell bounds handled
     * here. Returns {@code false} for multi-palette templates and templates containing Jigsaw blocks.
     */
    static boolean validateTemplate(CompoundTag tag) {
        // A missing size list throws through requiredList, and each coordinate must be an int or
        // orElseThrow throws.
        Objects.requireNonNull(tag, "template NBT");
        require(tag.sizeInBytes() <= MAX_TEMPLATE_NBT_BYTES, "Unbounded in-memory template NBT");
        ListTag sizeTag = requiredList(tag, "size");
        require(sizeTag.size() == 3, "Template size must have three coordinates");
        int sizeX = WgNbt.getInt(sizeTag, 0).orElseThrow();
        int sizeY = WgNbt.getInt(sizeTag, 1).orElseThrow();
        int sizeZ = WgNbt.getInt(sizeTag, 2).orElseThrow();
        requireBoundedSize(new Vec3i(sizeX, sizeY, sizeZ));
        // A multi-palette template is rejected by returning false rather than throwing.
        if (tag.contains("palettes")) {
            return false;
        }
        ListTag palette = requiredList(tag, "palette");
        require(!palette.isEmpty() && palette.size() <= MAX_TEMPLATE_CELLS,
                "Invalid template palette");
        // Every palette entry must be a compound with a Name string; a missing Name throws.
        for (Tag entry : palette) {
            require(entry instanceof CompoundTag, "Invalid template palette entry");
            if (Port211.getString((CompoundTag) entry, "Name").orElseThrow()
                    .equals("minecraft:jigsaw")) {
                return false;
            }
        }
        ListTag entities = requiredList(tag, "entities");
        require(entities.size() <= MAX_TEMPLATE_ENTITIES, "Too many template entities");
        // Entity positions must be finite and within [0, size) on each axis, so the entity stays
        // inside the template's box in every rotation.
        for (Tag rawEntity : entities) {
            require(rawEntity instanceof CompoundTag, "Invalid template entity");
            CompoundTag entity = (CompoundTag) rawEntity;
            ListTag pos = requiredList(entity, "pos");
            require(pos.size() == 3, "Invalid template entity position");
            double x = WgNbt.getDouble(pos, 0).orElseThrow();
            double y = WgNbt.getDouble(pos, 1).orElseThrow();
            double z = WgNbt.getDouble(pos, 2).orElseThrow();
            require(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                            && x >= 0.0D && x < sizeX && y >= 0.0D && y < sizeY
                            && z >= 0.0D && z < sizeZ,
                    "Template entity is outside its exact dimensions");
            // The block anchor must lie inside the exact dimensions as well.
            ListTag blockPos = requiredList(entity, "blockPos");
            require(blockPos.size() == 3, "Invalid template entity anchor");
            int entityX = WgNbt.getInt(blockPos, 0).orElseThrow();
            int entityY = WgNbt.getInt(blockPos, 1).orElseThrow();
            int entityZ = WgNbt.getInt(blockPos, 2).orElseThrow();
            require(entityX >= 0 && entityX < sizeX && entityY >= 0 && entityY < sizeY
                            && entityZ >= 0 && entityZ < sizeZ,
                    "Template entity anchor is outside its exact dimensions");
            require(Port211.getCompound(entity, "nbt").isPresent(),
                    "Missing template entity NBT");
        }
        ListTag blocks = requiredList(tag, "blocks");
        require(!blocks.isEmpty() && blocks.size() <= MAX_TEMPLATE_CELLS,
                "Invalid template cell count");
        // Tracks occupied cells to reject two blocks at the same position.
        Set<Integer> cells = new HashSet<>();
        for (Tag raw : blocks) {
            require(raw instanceof CompoundTag, "Invalid template cell");
            CompoundTag block = (CompoundTag) raw;
            ListTag pos = requiredList(block, "pos");
            require(pos.size() == 3, "Invalid template cell position");
            int x = WgNbt.getInt(pos, 0).orElseThrow();
            int y = WgNbt.getInt(pos, 1).orElseThrow();
            int z = WgNbt.getInt(pos, 2).orElseThrow();
            require(x >= 0 && x < sizeX && y >= 0 && y < sizeY
                            && z >= 0 && z < sizeZ,
                    "Template cell is outside its exact dimensions");
            // Linear cell index: for size 4x2x3 and position (1,1,2) it is (1*3+2)*4+1 = 21.
            // Positions are already range-checked and the volume is at most 131072, so the index
            // is unique and fits in an int.
            require(cells.add((y * sizeZ + z) * sizeX + x), "Duplicate template cell");
            // The state index must point into the palette read above.
            int state = Port211.getInt(block, "state").orElseThrow();
            require(state >= 0 && state < palette.size(), "Invalid template palette index");
        }
        return true;
    }

    /**
     * Each axis must lie in 1..MAX_RADIUS and the volume must be at most MAX_TEMPLATE_CELLS. The
     * product is computed in long because 4096 cubed overflows int: 64x32x64 = 131072 passes,
     * while 64x33x64 fails.
     */
    private static void requireBoundedSize(Vec3i size) {
        require(size.getX() > 0 && size.getY() > 0 && size.getZ() > 0
                        && size.getX() <= MAX_RADIUS && size.getY() <= MAX_RADIUS
                        && size.getZ() <= MAX_RADIUS
                        && (long) size.getX() * size.getY() * size.getZ() <= MAX_TEMPLATE_CELLS,
                "Template dimensions exceed the bounded single-piece geometry capability");
    }

    /**
     * Tests the four horizontal corners of the box against a circle of the given radius centred at
     * the origin. A disk is convex and the rectangle is the convex hull of its corners, so the
     * whole footprint fits exactly when all four corners do. Example: radius 10 and a box spanning
     * x -6..0, z 0..4 give a farthest corner (-6,4) with 36+16 = 52 <= 100, so it fits. Squares
     * are taken in long to avoid overflow.
     */
    static boolean fitsCircle(BoundingBox box, int radius) {
        require(radius >= 0 && radius <= MAX_RADIUS, "Invalid reservation circle");
        for (int x : new int[]{box.minX(), box.maxX()}) {
            for (int z : new int[]{box.minZ(), box.maxZ()}) {
                long dx = x;
                long dz = z;
                if (Math.abs(dx) > radius || Math.abs(dz) > radius
                        || dx * dx + dz * dz > (long) radius * radius) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Computes the bounds a template of the given size occupies at the origin in each rotation,
     * independently of the game's bounding-box code, then inflates every side by 0 or 12. Example:
     * size 5x3x7 gives maxX=4, maxY=2, maxZ=6, so CLOCKWISE_90 yields (-6,0,0)..(0,2,4) before
     * inflation.
     */
    static BoundingBox expectedBounds(Vec3i size, Rotation rotation, int inflation) {
        requireBoundedSize(size);
        // Only the two inflations that captureOne can pass are accepted; any other value throws.
        require(inflation == 0 || inflation == 12, "Unknown native structure inflation");
        int maxX = size.getX() - 1;
        int maxY = size.getY() - 1;
        int maxZ = size.getZ() - 1;
        BoundingBox result = switch (rotation) {
            case NONE -> new BoundingBox(0, 0, 0, maxX, maxY, maxZ);
            case CLOCKWISE_90 -> new BoundingBox(-maxZ, 0, 0, 0, maxY, maxX);
            case CLOCKWISE_180 -> new BoundingBox(-maxX, 0, -maxZ, 0, maxY, 0);
            case COUNTERCLOCKWISE_90 -> new BoundingBox(0, 0, -maxX, maxZ, maxY, 0);
        };
        return result.inflatedBy(inflation);
    }

    /**
     * Projects the box onto X and Z, dropping its vertical extent.
     */
    static PotentialStructureStartGuardCore.BlockEnvelope horizontalEnvelope(
            BoundingBox box) {
        Objects.requireNonNull(box, "native structure bounds");
        return new PotentialStructureStartGuardCore.BlockEnvelope(
                box.minX(), box.minZ(), box.maxX(), box.maxZ());
    }

    /**
     * Turns a missing or mistyped list into an IllegalArgumentException that names the key.
     */
    private static ListTag requiredList(CompoundTag tag, String key) {
        return Port211.getList(tag, key)
                .orElseThrow(() -> new IllegalArgumentException("Missing list: " + key));
    }

    /**
     * Prefixes the folder and appends the extension, keeping the namespace: ("ns:foo",
     * "structure/", ".nbt") becomes "ns:structure/foo.nbt".
     */
    private static ResourceLocation path(String id, String folder, String extension) {
        ResourceLocation location = ResourceLocation.parse(id);
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                folder + location.getPath() + extension);
    }

    /**
     * Returns null when the resource is absent or served by a pack outside SOURCE_PACKS; the
     * serving pack is recorded even when it is rejected. It reads at most maxBytes+1 bytes, so an
     * empty or oversized file throws, and otherwise records and returns the SHA-256 with the
     * bytes.
     */
    private static Source source(
            ResourceManager resources,
            ResourceLocation location,
            int maxBytes,
            Map<String, String> evidence) {
        var optionalResource = resources.getResource(location);
        if (optionalResource.isEmpty()) {
            return null;
        }
        var resource = optionalResource.orElseThrow();
        String pack = resource.sourcePackId();
        evidence.put("resource/" + location + "/pack", pack);
        if (!SOURCE_PACKS.contains(pack)) {
            return null;
        }
        try (InputStream input = resource.open()) {
            byte[] bytes = input.readNBytes(maxBytes + 1);
            require(bytes.length > 0 && bytes.length <= maxBytes,
                    "Unbounded geometry resource: " + location);
            String hash = sha256(bytes);
            evidence.put("resource/" + location + "/sha256", hash);
            return new Source(location, pack, hash, bytes);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not read geometry resource " + location,
                    failure);
        }
    }

    /**
     * Re-reads through source into a throwaway map, so the re-check adds nothing to the evidence.
     * The cap is the original length, so a file that grew makes source throw instead of this
     * method returning false.
     */
    private static boolean unchanged(ResourceManager resources, Source expected) {
        Source current = source(resources, expected.path(), expected.bytes().length,
                new TreeMap<>());
        return current != null
                && current.packId().equals(expected.packId())
                && current.sha256().equals(expected.sha256());
    }

    /**
     * Serializes with object keys sorted at every level, so equal JSON always gives the same
     * string; the result must fit the JSON byte cap.
     */
    static String canonicalJson(JsonElement element) {
        String value = sortedJson(element, 0).toString();
        require(value.getBytes(StandardCharsets.UTF_8).length <= MAX_JSON_BYTES,
                "Unbounded geometry JSON");
        return value;
    }

    /**
     * Keys are sorted recursively, while array order is kept because it is significant; nesting
     * deeper than 64 throws.
     */
    private static JsonElement sortedJson(JsonElement element, int depth) {
        require(depth <= 64, "Geometry JSON too deep");
        if (element.isJsonObject()) {
            JsonObject result = new JsonObject();
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> result.add(entry.getKey(),
                            sortedJson(entry.getValue(), depth + 1)));
            return result;
        }
        if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            element.getAsJsonArray().forEach(child -> result.add(sortedJson(child, depth + 1)));
            return result;
        }
        return element.deepCopy();
    }

    /**
     * Hashes the tag in a canonical walk instead of storing its text; the hex result is 64
     * characters.
     */
    static String canonicalNbtRoot(CompoundTag tag) {
        require(tag.sizeInBytes() <= MAX_TEMPLATE_NBT_BYTES, "Unbounded canonical NBT");
        MessageDigest digest = digest();
        appendNbt(digest, tag, 0);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Writes the tag type ID before each tag. Compounds write their keys in sorted order, each
     * followed by its value, and end with a zero byte; lists write their size before their
     * children; all other tags are hashed through their string form. Nesting deeper than 64
     * throws.
     */
    private static void appendNbt(MessageDigest digest, Tag tag, int depth) {
        require(depth <= 64, "Geometry NBT too deep");
        digest.update(tag.getId());
        if (tag instanceof CompoundTag compound) {
            for (String key : new TreeSet<>(compound.getAllKeys())) {
                hashText(digest, key);
                appendNbt(digest, compound.get(key), depth + 1);
            }
            digest.update((byte) 0);
        } else if (tag instanceof ListTag list) {
            hashText(digest, Integer.toString(list.size()));
            for (Tag child : list) {
                appendNbt(digest, child, depth + 1);
            }
        } else {
            hashText(digest, tag.toString());
        }
    }

    /**
     * Hashes a fixed label followed by every key and value in sorted order, each length-prefixed,
     * so the same evidence always yields the same 64-character root.
     */
    static String evidenceRoot(Map<String, String> evidence) {
        MessageDigest digest = digest();
        hashText(digest, "DTC-SINGLE-PIECE-RESERVATION-GEOMETRY-V2");
        new TreeMap<>(evidence).forEach((key, value) -> {
            hashText(digest, key);
            hashText(digest, value);
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Hashes each listed game class, loaded through Structure's class loader, and records its
     * digest. The first class that cannot be found records ABSENT and MISSING and returns false.
     * Otherwise the digests decide the diagnostic status and whether capture may proceed.
     */
    private static boolean bindNativeCode(Map<String, String> evidence) {
        TreeMap<String, String> found = new TreeMap<>();
        for (String name : new TreeSet<>(NATIVE_CLASSES.keySet())) {
            try {
                String digest = classDigest(Class.forName(name, false,
                        Structure.class.getClassLoader()));
                evidence.put("code/" + name, digest);
                found.put(name, digest);
            } catch (ClassNotFoundException missing) {
                evidence.put("code/" + name, "ABSENT");
                evidence.put("native/status", "MISSING");
                return false;
            }
        }
        String variant = nativeDiagnosticVariant(found);
        evidence.put("native/status", variant);
        return supportedNativeDigests(found);
    }

    /**
     * Names the digest set: MISSING when a class is absent, SUPPORTED_MERGED or
     * SUPPORTED_DEDICATED when every class matches the same index, MIXED when every digest is
     * known but the indexes differ, and UNKNOWN when any digest is not listed at all.
     */
    static String nativeDiagnosticVariant(Map<String, String> digests) {
        if (!digests.keySet().equals(NATIVE_CLASSES.keySet())
                || digests.containsValue("ABSENT")) {
            return "MISSING";
        }
        for (int variant = 0; variant < 2; variant++) {
            boolean matchesVariant = true;
            for (Map.Entry<String, List<String>> supported : NATIVE_CLASSES.entrySet()) {
                if (!supported.getValue().get(variant)
                        .equals(digests.get(supported.getKey()))) {
                    matchesVariant = false;
                    break;
                }
            }
            if (matchesVariant) {
                return variant == 0 ? "SUPPORTED_MERGED" : "SUPPORTED_DEDICATED";
            }
        }
        for (Map.Entry<String, List<String>> supported : NATIVE_CLASSES.entrySet()) {
            if (!supported.getValue().contains(digests.get(supported.getKey()))) {
                return "UNKNOWN";
            }
        }
        return "MIXED";
    }

    /**
     * Builds a bounded, printable one-line summary of a capture: the native status, each requested
     * structure's outcome and stage, every read source, and the class digests when the native code
     * is not a supported variant.
     */
    static String coldDiagnosticSummary(
            Map<String, Integer> requests,
            Set<String> reservationSafe,
            Map<String, String> evidence) {
        // native/status is absent when bindNativeCode threw before writing it, and that case is
        // reported as CAPTURE_FAILED.
        StringBuilder value = new StringBuilder("native=")
                .append(diagnosticField(evidence.getOrDefault("native/status", "CAPTURE_FAILED")))
                .append(" requested=").append(requests.size())
                .append(" proven=").append(reservationSafe.size());
        // One entry per request in ID order; a missing status means capture stopped before that
        // structure was reached or finished.
        for (Map.Entry<String, Integer> request : new TreeMap<>(requests).entrySet()) {
            String id = request.getKey();
            appendDiagnostic(value, " structure=" + diagnosticField(id) + ':'
                    + "radius=" + request.getValue() + ':'
                    + (reservationSafe.contains(id) ? "PROVEN"
                            : evidence.getOrDefault(id + "/status", "UNPROVEN_OR_FAILED"))
                    + ":stage=" + diagnosticField(
                            evidence.getOrDefault(id + "/stage", "NATIVE_CODE")));
        }
        // Every resource whose pack was recorded is listed, with NOT_READ when it was rejected
        // before hashing. Code digests are listed only when the native status is not a SUPPORTED_
        // variant.
        for (Map.Entry<String, String> binding : new TreeMap<>(evidence).entrySet()) {
            String key = binding.getKey();
            if (key.startsWith("resource/") && key.endsWith("/pack")) {
                String path = key.substring("resource/".length(), key.length() - "/pack".length());
                String digestKey = "resource/" + path + "/sha256";
                appendDiagnostic(value, " source=" + diagnosticField(path)
                        + '@' + diagnosticField(binding.getValue())
                        + ":sha256=" + diagnosticField(
                                evidence.getOrDefault(digestKey, "NOT_READ")));
            } else if (key.startsWith("code/") && !evidence.getOrDefault(
                    "native/status", "").startsWith("SUPPORTED_")) {
                appendDiagnostic(value, " code=" + diagnosticField(key.substring("code/".length()))
                        + ':' + diagnosticField(binding.getValue()));
            }
        }
        return value.toString();
    }

    /**
     * Keeps at most 192 characters, replaces control and non-ASCII characters with '?' and marks
     * cut values with "...", so "a\nb" becomes "a?b".
     */
    private static String diagnosticField(String raw) {
        StringBuilder value = new StringBuilder(Math.min(raw.length(), 192) + 3);
        int visible = Math.min(raw.length(), 192);
        for (int index = 0; index < visible; index++) {
            char next = raw.charAt(index);
            value.append(next < 0x20 || next >= 0x7f ? '?' : next);
        }
        if (raw.length() > visible) {
            value.append("...");
        }
        return value.toString();
    }

    /**
     * A suffix that would push the summary past the limit is dropped, and the truncation marker is
     * appended at most once in a row.
     */
    private static void appendDiagnostic(StringBuilder target, String suffix) {
        if (target.length() + suffix.length() <= MAX_DIAGNOSTIC_CHARS - 16) {
            target.append(suffix);
        } else if (!target.toString().endsWith(" [TRUNCATED]")) {
            target.append(" [TRUNCATED]");
        }
    }

    /**
     * The same all-classes, same-index rule as nativeDiagnosticVariant, reduced to a boolean that
     * gates capture.
     */
    static boolean supportedNativeDigests(Map<String, String> digests) {
        if (!digests.keySet().equals(NATIVE_CLASSES.keySet())) {
            return false;
        }
        for (int variant = 0; variant < 2; variant++) {
            boolean matchesVariant = true;
            for (Map.Entry<String, List<String>> supported : NATIVE_CLASSES.entrySet()) {
                if (!supported.getValue().get(variant)
                        .equals(digests.get(supported.getKey()))) {
                    matchesVariant = false;
                    break;
                }
            }
            if (matchesVariant) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the class file through the class's own resource lookup and hashes it; a missing or
     * oversized class file throws.
     */
    private static String classDigest(Class<?> loaded) {
        String resource = '/' + loaded.getName().replace('.', '/') + ".class";
        try (InputStream input = loaded.getResourceAsStream(resource)) {
            require(input != null, "Missing geometry class bytes: " + loaded.getName());
            byte[] bytes = input.readNBytes(MAX_CLASS_BYTES + 1);
            require(bytes.length > 0 && bytes.length <= MAX_CLASS_BYTES,
                    "Unbounded geometry class bytes");
            return sha256(bytes);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not bind geometry class bytes", failure);
        }
    }

    /**
     * Length-prefixes the UTF-8 bytes with four big-endian bytes, so ("ab","c") and ("a","bc")
     * hash differently.
     */
    private static void hashText(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(new byte[]{
                (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                (byte) (bytes.length >>> 8), (byte) bytes.length});
        digest.update(bytes);
    }

    /**
     * Every Java platform is required to provide SHA-256, so a missing algorithm is treated as an
     * impossible state.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    /**
     * All validation failures in this class use IllegalArgumentException through this helper.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Immutable result of one capture: the evidence root, the IDs whose footprints fit their
     * circles with all processors allowing it, and the footprint of every structure that completed
     * captureOne. Both collections are sorted copies wrapped as unmodifiable.
     */
    public static final class Snapshot {
        private final String rootSha256;
        private final Set<String> reservationSafe;
        private final Map<String, PotentialStructureStartGuardCore.BlockEnvelope> physicalEnvelopes;

        /**
         * Checks that the root is 64 lowercase hex characters before storing anything, and
         * afterwards that the sizes are bounded, the IDs are canonical, no envelope is null and
         * every ID in the reservationSafe set has an envelope.
         */
        private Snapshot(String root, Set<String> proven,
                Map<String, PotentialStructureStartGuardCore.BlockEnvelope> envelopes) {
            require(root != null && root.matches("[0-9a-f]{64}"), "Invalid geometry root");
            this.rootSha256 = root;
            this.reservationSafe = Collections.unmodifiableSet(new TreeSet<>(proven));
            this.physicalEnvelopes = Collections.unmodifiableMap(
                    new TreeMap<>(envelopes));
            require(proven.size() <= MAX_STRUCTURES, "Too many proven structures");
            require(envelopes.size() <= MAX_STRUCTURES, "Too many certified structure envelopes");
            require(physicalEnvelopes.keySet().stream().allMatch(id -> id != null
                            && ResourceLocation.parse(id).toString().equals(id)),
                    "Noncanonical certified structure ID");
            require(physicalEnvelopes.values().stream().allMatch(Objects::nonNull),
                    "Missing certified structure envelope");
            // Keeps the rule that no ID can be in the reservationSafe set without a certified
            // footprint.
            require(physicalEnvelopes.keySet().containsAll(reservationSafe),
                    "Reservation-safe structure lacks a certified physical envelope");
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * Returns the same unmodifiable set as reservationSafeStructureIds.
         */
        public Set<String> provenStructureIds() {
            return reservationSafe;
        }

        public Set<String> reservationSafeStructureIds() {
            return reservationSafe;
        }

        public Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedPhysicalEnvelopes() {
            return physicalEnvelopes;
        }

    }

    /**
     * Result of processorCapability, ordered from rejected to fully accepted.
     */
    enum ProcessorCapability {
        UNSUPPORTED,
        PHYSICAL_ENVELOPE_ONLY,
        RESERVATION_SAFE
    }

    /**
     * One read resource with its serving pack and SHA-256; unchanged compares the path, pack and
     * hash, and the bytes are kept for parsing and re-read caps.
     */
    private record Source(
            ResourceLocation path,
            String packId,
            String sha256,
            byte[] bytes) {
        /**
         * Decodes the held bytes as UTF-8 for JSON parsing.
         */
        String utf8() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Result of a completed captureOne: the union footprint over all rotations and whether both
     * the processors and every rotation allowed the reservation circle.
     */
    private record CapturedGeometry(
            PotentialStructureStartGuardCore.BlockEnvelope envelope,
            boolean reservationSafe) {
    }
}

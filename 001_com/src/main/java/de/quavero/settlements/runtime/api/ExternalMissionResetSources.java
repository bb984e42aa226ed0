/*
 * Keeps, per running server, the exact building geometry that an external catalog supplies for
 * resetting one of its mission POIs, and checks it against a hash that survives restarts. register
 * verifies that the POI belongs to the owner and matches the source, then persists the source hash
 * via ExternalMissionSourceSavedData. It also keeps the source and an optional decorator in
 * memory. resolve and decorator later return these only for an equal POI record. After a restart
 * the saved hash remains but the in-memory binding is gone, so resolve throws until the same
 * source is registered again. Source validates and copies the part bytes once and decodes
 * structure templates lazily per level.
 */
package de.quavero.settlements.runtime.api;

import b7port.b7_world.B7Alt;

import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.runtime.asset.RuntimeStructureNbtValidator;
import de.quavero.settlements.runtime.mission.ExternalMissionSourceSavedData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Volatile, hash-bound exact replay geometries owned by independently versioned catalogs. */
public final class ExternalMissionResetSources {
    /**
     * Keyed by server identity, then by POI UUID. It is guarded by the class lock that every
     * static method takes and is dropped only through clear.
     */
    private static final java.util.Map<MinecraftServer, java.util.Map<UUID, Binding>> SESSIONS = new IdentityHashMap<>();

    private ExternalMissionResetSources() {}

    /**
     * Registers with a null decorator; if a binding already exists, its decorator is kept.
     */
    public static synchronized void register(ServerLevel level, String ownerId, PoiRecord poi, Source source) {
        register(level, ownerId, poi, source, null);
    }

    public static synchronized void register(ServerLevel level, String ownerId, PoiRecord poi, Source source,
                                             ResetDecorator decorator) {
        requireThread(level.getServer());
        Objects.requireNonNull(source, "external reset source");
        // The POI must carry the UUID derived from its settlement and this owner, the source's
        // asset id, this level's dimension, no trader anchor and a mission tier. Any mismatch
        // rejects it before anything is stored.
        if (!ExternalMissionPoiRegistration.stablePoiUuid(poi.settlementUuid(), ownerId).equals(poi.poiUuid())
                || !poi.buildingId().equals(source.definition().assetId())
                || !poi.dimension().equals(level.dimension().location().toString())
                || poi.traderAnchor() != null || poi.missionTier() == null) {
            throw new IllegalArgumentException("external reset source does not own this mission POI");
        }
        java.util.Map<UUID, Binding> poiSources = SESSIONS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>());
        Binding active = poiSources.get(poi.poiUuid());
        // Re-registering is allowed only with an equal POI record and the same source hash;
        // otherwise it throws before the persisted hash is touched.
        if (active != null && (!active.poi().equals(poi) || !active.source().sourceHash.equals(source.sourceHash))) {
            throw new IllegalStateException("external reset source changed in-session");
        }
        // The source hash is persisted; the source itself lives only for this session.
        ExternalMissionSourceSavedData.get(level.getServer()).bind(poi.poiUuid(), source.sourceHash);
        // putIfAbsent keeps the first binding, so a repeated registration with a different
        // decorator leaves the original decorator in place.
        poiSources.putIfAbsent(poi.poiUuid(), new Binding(poi, source, decorator));
    }

    /** Returns the session decorator registered for exactly this POI, if any. */
    public static synchronized Optional<ResetDecorator> decorator(ServerLevel level, PoiRecord poi) {
        requireThread(level.getServer());
        Binding active = SESSIONS.getOrDefault(level.getServer(), java.util.Map.of()).get(poi.poiUuid());
        // Returns empty when the POI is unbound or the given record differs from the bound one in
        // any field; a bound null decorator also gives empty.
        return active == null || !active.poi().equals(poi)
                ? Optional.empty()
                : Optional.ofNullable(active.decorator());
    }

    public static synchronized Optional<Source> resolve(ServerLevel level, PoiRecord poi) {
        requireThread(level.getServer());
        ExternalMissionSourceSavedData saved = ExternalMissionSourceSavedData.find(level.getServer());
        // The hash is null both when no saved data exists and when this POI has no entry.
        String savedHash = saved == null ? null : saved.source(poi.poiUuid());
        Binding active = SESSIONS.getOrDefault(level.getServer(), java.util.Map.of()).get(poi.poiUuid());
        // Neither a recorded hash nor a session binding means the POI has no external source,
        // which is an ordinary empty result.
        if (savedHash == null && active == null) {
            return Optional.empty();
        }
        // Any half state throws. This covers a persisted hash with no session binding (for example
        // after a restart, before re-registration), a binding with no hash, a different POI
        // record, or a different hash.
        if (active == null || !active.poi().equals(poi) || !active.source().sourceHash.equals(savedHash)) {
            throw new IllegalStateException("recorded external mission reset source is unavailable or differs");
        }
        return Optional.of(active.source());
    }

    public static synchronized void clear(MinecraftServer server) {
        // Drops only the in-memory bindings; persisted hashes stay, so resolve throws for those
        // POIs until they are registered again.
        SESSIONS.remove(server);
    }

    private record Binding(PoiRecord poi, Source source, ResetDecorator decorator) {}

    /** Optional in-session hooks around a reset. */
    public interface ResetDecorator {
        void beforeReset(ServerLevel level, PoiRecord poi);

        void afterReset(ServerLevel level, PoiRecord poi);
    }

    private static void requireThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("external reset source requires server thread");
        }
    }

    /** Immutable, finite-size, hash-verified building geometry. */
    public static final class Source {
        private final BuildingDefinition definition;
        private final java.util.Map<String, byte[]> parts;
        private final String sourceHash;
        /**
         * Caches decoded templates per level instance and part index, since loading uses that
         * level's block registry.
         */
        private final java.util.Map<ServerLevel, java.util.Map<Integer, StructureTemplate>> decoded =
                new IdentityHashMap<>();
        /**
         * Set only for the exact owner "b7_cities:mission". It switches decoding to the
         * size-bounded cities decoder and enables empty-part tracking.
         */
        private final boolean citiesSource;
        /**
         * Filled only as template decodes parts, so it reflects only parts already decoded.
         */
        private final java.util.Set<Integer> emptyParts = new java.util.HashSet<>();

        public Source(String ownerId, String catalogHash, BuildingDefinition definition, java.util.Map<String, byte[]> parts) {
            // The owner must look like a lowercase namespace:path, and the catalog hash must be 64
            // lowercase hex digits; either fault throws before any other check.
            if (ownerId == null || !ownerId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || catalogHash == null || !catalogHash.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid external owner/catalog identity");
            }
            this.citiesSource = "b7_cities:mission".equals(ownerId);
            this.definition = Objects.requireNonNull(definition, "definition");
            // Accepts 1 to 128 structure parts, at least one mission capability and no trader
            // anchors.
            if (definition.structureParts().isEmpty() || definition.structureParts().size() > 128
                    || definition.missionCapabilities().isEmpty() || !definition.traderAnchors().isEmpty()) {
                throw new IllegalArgumentException("external reset requires a bounded mission building");
            }
            Map<String, byte[]> copy = new LinkedHashMap<>();
            for (StructurePart part : definition.structureParts()) {
                // Each declared part must be supplied, be 1 to 65536 bytes long and match its
                // declared SHA-256. The bytes are cloned, so later edits to the caller's arrays do
                // not reach this source.
                byte[] bytes = Objects.requireNonNull(parts.get(part.bundlePath()), "exact structure part");
                if (bytes.length == 0 || bytes.length > 65536
                        || !Hashing.matches(bytes, part.sha256())) {
                    throw new IllegalArgumentException("external reset structure bytes differ or exceed budget");
                }
                // Two declared parts that share a bundle path are rejected rather than silently
                // collapsed into one entry.
                if (copy.putIfAbsent(part.bundlePath(), bytes.clone()) != null) {
                    throw new IllegalArgumentException("duplicate external structure path");
                }
            }
            // The supplied parts must be exactly the declared ones and reproduce the definition's content hash.
            if (!copy.keySet().equals(parts.keySet())
                    || !ContentHash.compute(definition, copy).equals(definition.contentHash())) {
                throw new IllegalArgumentException("external reset definition content hash differs");
            }
            // Map.copyOf makes the map unmodifiable; the byte arrays inside are the clones made
            // above.
            this.parts = Map.copyOf(copy);
            // Combines owner, catalog hash, asset id and content hash under a fixed domain tag,
            // separated by NUL characters. The same building from another catalog hash or owner
            // therefore gets a different source hash.
            this.sourceHash = Hashing.sha256((
                    "DTC-EXTERNAL-MISSION-RESET-V1" + "\0"
                            + ownerId + "\0"
                            + catalogHash + "\0"
                            + definition.assetId() + "\0"
                            + definition.contentHash()).getBytes(StandardCharsets.UTF_8));
        }

        public BuildingDefinition definition() {
            return definition;
        }

        public String sourceHash() {
            return sourceHash;
        }

        /**
         * Identity is the source hash alone; two sources with equal hashes are equal even when
         * built from separate byte maps.
         */
        @Override public boolean equals(Object object) {
            return object instanceof Source source && sourceHash.equals(source.sourceHash);
        }

        @Override public int hashCode() {
            return sourceHash.hashCode();
        }

        /**
         * Decodes each part at most once per level. A failure throws out of computeIfAbsent, so
         * nothing is cached and the next call decodes again.
         */
        public synchronized StructureTemplate template(ServerLevel level, int partIndex) {
            requireThread(level.getServer());
            return decoded.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(partIndex, ignored -> {
                // Matches on the part's own index field, not on its position in the list.
                StructurePart part = definition.structureParts().stream()
                        .filter(candidate -> candidate.index() == partIndex)
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("external part index is missing"));
                try {
                    Geometry.BlockPosition origin = part.bounds().min();
                    byte[] bytes = parts.get(part.bundlePath());
                    Geometry.Dimensions box = part.bounds().dimensions();
                    // The cities decoder gets the block volume of the part's bounds (10 by 5 by 8
                    // gives 400), the part count and the 65536-byte cap.
                    CompoundTag nbt = citiesSource
                            ? RuntimeStructureNbtValidator.decodeCitiesExternal(bytes, box.width() * box.height() * box.depth(),
                                    definition.structureParts().size(), 65536)
                            : RuntimeStructureNbtValidator.decodeExternal(bytes);
                    StructureTemplate template = new StructureTemplate();
                    template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), nbt);
                    Geometry.BlockPosition maximum = part.bounds().max();
                    // Bounds are inclusive, so each axis size is max minus min plus one; a min x
                    // of 0 and a max x of 9 require a template width of 10.
                    if (template.getSize().getX() != maximum.x() - origin.x() + 1
                            || template.getSize().getY() != maximum.y() - origin.y() + 1
                            || template.getSize().getZ() != maximum.z() - origin.z() + 1) {
                        throw new IllegalArgumentException("external template dimensions differ");
                    }
                    // A cities part counts as empty only when both its palette and blocks lists
                    // read as empty.
                    if (citiesSource && B7Alt.getListOrEmpty(nbt, "palette").isEmpty()
                            && B7Alt.getListOrEmpty(nbt, "blocks").isEmpty()) {
                        emptyParts.add(partIndex);
                    }
                    return template;
                } catch (IOException exception) {
                    throw new IllegalArgumentException("external reset template is invalid: " + exception.getMessage(), exception);
                }
            });
        }

        /** True for decoded cities parts whose template has neither palette nor blocks. */
        public synchronized boolean isEmptyPart(int partIndex) {
            // Returns false for a part that has not been decoded yet, even if it would decode as
            // empty.
            return emptyParts.contains(partIndex);
        }
    }
}

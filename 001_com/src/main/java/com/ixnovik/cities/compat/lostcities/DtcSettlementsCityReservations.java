/*
 * Turns a persisted capital layout into per-capital chunk masks and publishes them as natural
 * reservations in a foreign reservation index reached through reflection. It checks each insert by
 * reading it back, then answers placement queries from a local copy of the same masks. An instance
 * is bound at creation to the calling server thread and to one Overworld generator-state object,
 * and it refuses to start if the foreign index already holds natural reservations. publish must
 * succeed before candidateBlocked, coversReservedChunk or rootSha256 will answer, and close
 * removes every owned key in reverse insertion order. The reflective capability is checked once
 * and cached in a static field, and its digest feeds the policy digest; a failed publish or close
 * poisons the instance so later guarded calls throw.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;

import de.calsator.world.port211.WgChunk;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.neoforged.fml.ModList;

// Publishes DTC's capitals as natural reservations in Settlements' city-reservation index.
// Settlements' reservation classes are reached reflectively; the bridge fails closed if the
// expected capability shape is absent.
public final class DtcSettlementsCityReservations implements AutoCloseable {
    /**
     * Width of the ring of chunks added around each shape chunk; with 1, a lone shape chunk at
     * (10,4) reserves the 3x3 block of chunks from (9,3) to (11,5).
     */
    public static final int MATERIALIZATION_HALO_CHUNKS = 1;

    /**
     * Prefixes every digest and is part of the bytes hashed into each city UUID, so changing it
     * changes every root and every UUID.
     */
    private static final String SCHEMA = "dtc-cities-settlements-reservations-v1";
    private static final String MOD_ID = "b7_settlements";
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Structure ID used for the read-back probes in publish and by the four-argument
     * candidateBlocked overload.
     */
    private static final String PROBE_STRUCTURE_ID = "b7_cities:reservation_probe";
    private static final String INDEX =
            "de.quavero.settlements.runtime.worldgen.placement.CityReservationIndex";
    private static final String NATURAL_KEY = INDEX + "$NaturalCellKey";
    private static final String PREPARATION_KEY = INDEX + "$PreparationKey";
    private static final String REGION_MASK = INDEX + "$RegionMask";
    private static final String RESERVATION = INDEX + "$Reservation";
    private static final String RESERVATION_PREPARER = INDEX + "$ReservationPreparer";
    private static final String STATE_INDEX = INDEX + "$StateIndex";
    private static final String TRADE_ROUTE_KEY = INDEX + "$TradeRouteKey";
    private static final String RECT =
            "de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion$Rect";
    private static final String CITY_AWARE =
            "de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement";
    /**
     * Inclusive upper bound on radius and clearance, so their sum, the query reach, is at most
     * 8192 and fits the int casts in QueryIndex.conflicts.
     */
    private static final int MAX_FOREIGN_RADIUS = 4_096;
    /**
     * Each reserved chunk becomes exactly one rectangle, so this also caps the number of reserved
     * chunks per capital.
     */
    private static final int MAX_RECTS_PER_CAPITAL = 32_768;
    /**
     * Lowercase only, matching the output of HexFormat.of(), which root uses to format every
     * digest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Lowercase namespace:path form, checked before a structure ID reaches ResourceLocation.parse.
     */
    private static final Pattern IDENTIFIER =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The order matters: verifyCapability hashes these names in list order into the capability
     * root, and every class must come from this class's own loader.
     */
    private static final List<String> CAPABILITY_CLASSES = List.of(
            INDEX,
            NATURAL_KEY,
            PREPARATION_KEY,
            REGION_MASK,
            RESERVATION,
            RESERVATION_PREPARER,
            STATE_INDEX,
            TRADE_ROUTE_KEY,
            RECT,
            CITY_AWARE);

    /**
     * Cached result of verifyCapability, read lock-free and written under the class lock; volatile
     * makes the fully built record visible to other threads.
     */
    private static volatile Capability verifiedCapability;

    private final Owner owner;
    private final Object structureState;
    private final ForeignIndex foreign;
    private final Thread ownerThread;
    /**
     * Non-null only after a fully successful publish; later publish calls then return the stored
     * receipt instead of writing again.
     */
    private volatile PreparedPublication prepared;
    /**
     * Read without locking by the query methods; close clears it first so queries start failing
     * before any foreign key is removed.
     */
    private volatile PreparedPublication activeQuery;
    private CapitalSettlementLayout publishedLayout;
    private Publication publication;
    /**
     * Keys this instance inserted, in insertion order; rollback and close remove them in reverse
     * and keep any key that could not be removed.
     */
    private List<NaturalKey> ownedKeys = List.of();
    /**
     * Set by a failed publish or close; requireUsable and the query methods then refuse, but close
     * still runs so leftover keys can be retried.
     */
    private volatile boolean poisoned;
    private volatile boolean closed;

    /**
     * Captures the constructing thread as the owner thread, so the instance must be created on the
     * server thread that will later publish and close it.
     */
    private DtcSettlementsCityReservations(Owner owner, Object structureState, ForeignIndex foreign) {
        this.owner = Objects.requireNonNull(owner, "reservation owner");
        this.structureState = Objects.requireNonNull(structureState, "structure state");
        this.foreign = Objects.requireNonNull(foreign, "foreign reservation index");
        this.ownerThread = Thread.currentThread();
        requireOwner();
        require(foreign.naturalReservationCount(structureState) == 0,
                "Settlements already contains natural reservations; refusing to overwrite them");
    }

    /**
     * The first call runs capability verification and throws IllegalStateException if the foreign
     * classes or methods are missing or differ in shape.
     */
    public static String capabilityRootSha256() {
        return capability().rootSha256();
    }

    /**
     * The Owner reads the server's Overworld on every call rather than caching it, so requireOwner
     * can tell when the generator state object has been replaced.
     */
    public static DtcSettlementsCityReservations prepare(MinecraftServer server, ChunkGeneratorStructureState state) {
        MinecraftServer exactServer = Objects.requireNonNull(server, "Minecraft server");
        ChunkGeneratorStructureState overworldState = Objects.requireNonNull(state, "Overworld structure state");
        Owner owner = new Owner() {
            @Override public boolean isSameThread() {
                return exactServer.isSameThread();
            }

            @Override public long worldSeed() {
                return Objects.requireNonNull(exactServer.overworld(), "server Overworld").getSeed();
            }

            @Override public Object currentState() {
                return Objects.requireNonNull(exactServer.overworld(), "server Overworld")
                        .getChunkSource()
                        .getGeneratorState();
            }
        };
        return new DtcSettlementsCityReservations(owner, overworldState, capability().foreignIndex());
    }

    /**
     * Compiles the layout, inserts one natural reservation per capital, probes every rectangle
     * back and only then commits the fields; a repeat call with an equal layout returns the first
     * receipt without touching the foreign index.
     */
    public synchronized Publication publish(CapitalSettlementLayout layout) {
        requireUsable();
        CapitalSettlementLayout persistedLayout = Objects.requireNonNull(layout, "persisted capital settlement layout");
        // Masks and UUIDs are derived from the layout's seed, so a layout persisted for another
        // world must not be published here.
        require(persistedLayout.worldSeed() == owner.worldSeed(),
                "Capital reservation world seed differs from the current Overworld");
        // A repeat call must carry the same layout that was published; a different one throws
        // instead of republishing.
        if (prepared != null) {
            require(publishedLayout.equals(persistedLayout),
                    "Capital reservation layout changed after publication");
            return publication;
        }
        // Compilation runs outside the try block, so a bad layout throws here without poisoning
        // the instance, since nothing foreign has been written yet.
        PreparedPublication compiled = compile(persistedLayout, foreign.capabilityRootSha256());
        // Checked again because the index may have been filled between construction and this call.
        require(foreign.naturalReservationCount(structureState) == 0,
                "Settlements natural reservations appeared before publication");
        List<NaturalKey> keys = new ArrayList<>();
        try {
            for (CapitalMask mask : compiled.masks()) {
                // Inserted with clearance 0; the key is recorded right after a successful insert
                // so rollback can remove exactly what this call added.
                require(foreign.replaceNatural(
                                structureState,
                                mask.key(),
                                mask.cityId(),
                                mask.rectangles(),
                                0),
                        "Settlements refused a fresh DTC capital reservation: " + mask.capitalId());
                keys.add(mask.key());
                // After the n-th insert the foreign count must be n; otherwise another writer
                // added reservations or an insert replaced an existing key.
                require(foreign.naturalReservationCount(structureState) == keys.size(),
                        "Settlements reservation count changed during DTC publication");
            }
            // Each rectangle's centre is probed with radius 0 and clearance 0; for chunk (2,-1),
            // covering blocks 32..47 by -16..-1, the probe point is (39,-9), which must report a
            // conflict.
            for (CapitalMask mask : compiled.masks()) {
                for (BlockRect rect : mask.rectangles()) {
                    require(foreign.conflicts(
                                    structureState,
                                    PROBE_STRUCTURE_ID,
                                    rect.centerX(),
                                    rect.centerZ(),
                                    0,
                                    0),
                            "Settlements did not read back a published DTC mask cell");
                }
            }
            require(foreign.naturalReservationCount(structureState) == keys.size(),
                    "Settlements reservation ownership changed during cold read-back");
            // State is committed only after every insert and probe has passed, so a throw above
            // leaves prepared and publication null.
            prepared = compiled;
            publishedLayout = persistedLayout;
            ownedKeys = List.copyOf(keys);
            publication = new Publication(
                    compiled.capabilityRootSha256(),
                    compiled.maskRootSha256(),
                    compiled.policyRootSha256(),
                    compiled.masks().size(),
                    compiled.rectangleCount());
            // Set last so lock-free queries never see a publication whose receipt fields are not
            // yet assigned.
            activeQuery = compiled;
            return publication;
        } catch (RuntimeException | Error failure) {
            poisoned = true;
            rollback(keys, failure);
            throw failure;
        }
    }

    /**
     * Answered from the local QueryIndex without the lock or an owner-thread check; the structure
     * ID is validated, but the local answer does not depend on it.
     */
    public boolean candidateBlocked(
            String structureId,
            int centerX,
            int centerZ,
            int radius,
            int clearance) {
        // The volatile field is read once, so a concurrent close that clears it cannot switch the
        // index in the middle of this call.
        PreparedPublication compiled = activeQuery;
        require(compiled != null && !closed && !poisoned,
                "Capital reservations are not actively published");
        requireCanonicalId(structureId, "structure ID");
        requireRadius(radius, "horizontal radius");
        requireRadius(clearance, "clearance");
        return compiled.queryIndex().conflicts(centerX, centerZ, radius, clearance);
    }

    // Queries with the reservation probe structure ID.
    public boolean candidateBlocked(int centerX, int centerZ, int radius, int clearance) {
        return candidateBlocked(PROBE_STRUCTURE_ID, centerX, centerZ, radius, clearance);
    }

    /**
     * Chunk coordinates, not block coordinates; true when that exact chunk is in any capital's
     * mask, whether from the shape, the halo or the road exit.
     */
    public boolean coversReservedChunk(int chunkX, int chunkZ) {
        PreparedPublication compiled = activeQuery;
        require(compiled != null && !closed && !poisoned,
                "Capital reservations are not actively published");
        return compiled.queryIndex().coversReservedChunk(chunkX, chunkZ);
    }

    /**
     * Returns the policy root, which covers the capability root, the layout's source roots and the
     * mask root.
     */
    public synchronized String rootSha256() {
        requireUsable();
        require(publication != null, "Capital reservations have not been published");
        return publication.policyRootSha256();
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        requireOwner();
        activeQuery = null;
        if (!ownedKeys.isEmpty()) {
            // Before anything is removed, the foreign count must match exactly the keys this
            // instance owns.
            require(foreign.naturalReservationCount(structureState) == ownedKeys.size(),
                    "Settlements reservation ownership drifted before close");
            List<NaturalKey> remaining = new ArrayList<>();
            IllegalStateException failure = null;
            // Removes in reverse insertion order; each failure is recorded, and the loop keeps
            // going so every key gets one attempt.
            for (int i = ownedKeys.size() - 1; i >= 0; i--) {
                NaturalKey key = ownedKeys.get(i);
                try {
                    if (!foreign.removeNatural(structureState, key)) {
                        remaining.add(key);
                        failure = appendCleanupFailure(failure, new IllegalStateException(
                                "Settlements did not remove an owned DTC reservation"));
                    }
                } catch (RuntimeException | Error cleanupError) {
                    remaining.add(key);
                    failure = appendCleanupFailure(failure, cleanupError);
                }
            }
            // Only keys that failed removal stay owned, so a retried close tries just those.
            ownedKeys = List.copyOf(remaining);
            // Recounted after removal; the count must equal the number of keys left, or some
            // reservation changed outside this instance.
            int naturalReservationCount = foreign.naturalReservationCount(structureState);
            if (naturalReservationCount != ownedKeys.size()) {
                failure = appendCleanupFailure(failure, new IllegalStateException(
                        "Settlements reservation ownership drifted during close"));
            }
            if (failure != null) {
                poisoned = true;
                throw failure;
            }
            require(naturalReservationCount == 0,
                    "Settlements retained a DTC natural reservation after close");
        }
        ownedKeys = List.of();
        closed = true;
    }

    /**
     * Best-effort removal during a failed publish; it never throws itself, and it leaves failed
     * keys in ownedKeys for a later close.
     */
    private void rollback(List<NaturalKey> keys, Throwable cause) {
        List<NaturalKey> remaining = new ArrayList<>();
        for (int i = keys.size() - 1; i >= 0; i--) {
            NaturalKey key = keys.get(i);
            try {
                if (!foreign.removeNatural(structureState, key)) {
                    remaining.add(key);
                    cause.addSuppressed(new IllegalStateException("Failed to roll back an owned DTC reservation"));
                }
            } catch (RuntimeException | Error rollbackError) {
                remaining.add(key);
                cause.addSuppressed(rollbackError);
            }
        }
        ownedKeys = List.copyOf(remaining);
    }

    /**
     * Creates a single aggregate exception on first use and adds each cause to it as suppressed,
     * so every failed removal is reported together.
     */
    private static IllegalStateException appendCleanupFailure(
            IllegalStateException failure,
            Throwable cause) {
        if (failure == null) {
            failure = new IllegalStateException("Failed to close DTC Settlements city reservations");
        }
        failure.addSuppressed(cause);
        return failure;
    }

    /**
     * Guards the synchronized entry points: right thread and same generator state, not closed, not
     * poisoned.
     */
    private void requireUsable() {
        requireOwner();
        require(!closed, "Capital reservation bridge is closed");
        require(!poisoned, "Capital reservation bridge previously failed");
    }

    /**
     * Both the thread captured at construction and the server's own thread check must agree, and
     * the generator state is compared by reference, so an equal but different object fails.
     */
    private void requireOwner() {
        require(Thread.currentThread() == ownerThread && owner.isSameThread(),
                "Capital reservations require their Minecraft server thread");
        require(owner.currentState() == structureState,
                "Capital reservations changed Overworld generator-state identity");
    }

    /**
     * For each capital, collects absolute shape chunks, adds the halo and the road-exit chunk, and
     * turns each chunk into a block rectangle. It then derives a cell key from the centre chunk
     * and a name-based UUID, checks that there are exactly five capitals, sorts the masks by
     * capital ID and builds the mask and policy digests.
     */
    private static PreparedPublication compile(CapitalSettlementLayout layout, String capabilityRootSha256) {
        requireDigest(capabilityRootSha256, "Settlements capability root");
        List<CapitalMask> masks = new ArrayList<>(layout.capitals().size());
        Set<NaturalKey> cellKeys = new HashSet<>();
        Set<UUID> cityUuids = new HashSet<>();
        int rectangleCount = 0;
        for (CapitalCity city : layout.capitals()) {
            // TreeSet orders chunks by x then z, so each capital's rectangle list, and with it the
            // mask digest, is the same on every run.
            TreeSet<AbsoluteChunk> shapeChunks = new TreeSet<>();
            for (CityChunk cityChunk : city.shape().chunks()) {
                AbsoluteChunk chunk = new AbsoluteChunk(
                        city.absoluteChunkX(cityChunk),
                        city.absoluteChunkZ(cityChunk));
                require(WgChunk.isValid(chunk.x(), chunk.z()),
                        "Capital shape lies outside Minecraft generation bounds");
                shapeChunks.add(chunk);
            }

            // Copying the shape set first keeps the shape chunks even if the halo loop fails; halo
            // chunks shared by neighbouring shape chunks are stored once.
            TreeSet<AbsoluteChunk> reservedChunks = new TreeSet<>(shapeChunks);
            for (AbsoluteChunk chunk : shapeChunks) {
                for (int dx = -MATERIALIZATION_HALO_CHUNKS; dx <= MATERIALIZATION_HALO_CHUNKS; dx++) {
                    for (int dz = -MATERIALIZATION_HALO_CHUNKS; dz <= MATERIALIZATION_HALO_CHUNKS; dz++) {
                        // addExact turns an int overflow into ArithmeticException before the
                        // bounds check sees a wrapped value.
                        AbsoluteChunk haloChunk = new AbsoluteChunk(
                                Math.addExact(chunk.x(), dx),
                                Math.addExact(chunk.z(), dz));
                        require(WgChunk.isValid(haloChunk.x(), haloChunk.z()),
                                "Capital materialization halo exceeds Minecraft bounds");
                        reservedChunks.add(haloChunk);
                    }
                }
            }

            // Reserves the chunk one step from the exit's outward chunk in the outward direction;
            // the set ignores it if the halo already covers it.
            city.roadExit().ifPresent(exit -> {
                CityChunk outwardChunk = exit.outwardChunk();
                int x = Math.addExact(
                        city.absoluteChunkX(outwardChunk),
                        exit.outwardDirection().chunkOffsetX());
                int z = Math.addExact(
                        city.absoluteChunkZ(outwardChunk),
                        exit.outwardDirection().chunkOffsetZ());
                require(WgChunk.isValid(x, z),
                        "Capital Road takeover exceeds Minecraft generation bounds");
                reservedChunks.add(new AbsoluteChunk(x, z));
            });
            // An empty mask is rejected as well, so every capital contributes at least one
            // rectangle, which the Publication receipt counts rely on.
            require(!reservedChunks.isEmpty() && reservedChunks.size() <= MAX_RECTS_PER_CAPITAL,
                    "Capital reservation mask exceeds the verified Settlements bound");
            List<BlockRect> rectangles = reservedChunks.stream().map(DtcSettlementsCityReservations::chunkRectangle).toList();
            // The cell is the capital's centre chunk; two capitals sharing a centre chunk collide
            // and are rejected below.
            NaturalKey key = new NaturalKey(
                    layout.worldSeed(),
                    OVERWORLD,
                    city.centerChunkX(),
                    city.centerChunkZ());
            // Name-based (type 3) UUID from the schema, dimension, seed and capital ID, separated
            // by NUL characters so adjacent fields cannot run together.
            UUID cityId = UUID.nameUUIDFromBytes((SCHEMA + "\0" + OVERWORLD + "\0"
                    + layout.worldSeed() + "\0" + city.id()).getBytes(StandardCharsets.UTF_8));
            require(cellKeys.add(key), "Capital reservations have a duplicate stable cell key");
            require(cityUuids.add(cityId), "Capital reservations have a duplicate stable city UUID");
            masks.add(new CapitalMask(city.id(), key, cityId, rectangles));
            rectangleCount = Math.addExact(rectangleCount, rectangles.size());
        }
        // Checked after the loop, so bounds and duplicate errors for individual capitals are
        // reported before a wrong capital count.
        require(masks.size() == 5,
                "Capital reservation publication requires exactly five capitals");
        // Sorting makes the digests and the foreign insertion order independent of the order the
        // layout lists its capitals.
        masks.sort(Comparator.comparing(CapitalMask::capitalId));

        // The leading 1 is a format number; each capital contributes its ID, key fields, UUID
        // text, rectangle count and inclusive corner coordinates, in sorted order.
        String maskRoot = root("mask", digest -> {
            put(digest, 1);
            put(digest, masks.size());
            for (CapitalMask mask : masks) {
                put(digest, mask.capitalId());
                put(digest, mask.key().worldSeed());
                put(digest, mask.key().dimensionId());
                put(digest, mask.key().cellX());
                put(digest, mask.key().cellZ());
                put(digest, mask.cityId().toString());
                put(digest, mask.rectangles().size());
                for (BlockRect rect : mask.rectangles()) {
                    put(digest, rect.minX());
                    put(digest, rect.minZ());
                    put(digest, rect.maxX());
                    put(digest, rect.maxZ());
                }
            }
        });
        // Binds the capability root, the layout's planner revision, seed and source roots, and the
        // mask root, so a change in any of them changes the receipt's policy root.
        String policyRoot = root("policy", digest -> {
            put(digest, capabilityRootSha256);
            put(digest, layout.plannerRevision());
            put(digest, layout.worldSeed());
            put(digest, layout.catalogRootSha256());
            put(digest, layout.capitalAnchorRootSha256());
            put(digest, layout.cityPolicyRootSha256());
            put(digest, layout.nativeAssetRootSha256());
            put(digest, layout.structurePolicyRootSha256());
            put(digest, maskRoot);
        });
        return new PreparedPublication(
                capabilityRootSha256,
                maskRoot,
                policyRoot,
                List.copyOf(masks),
                rectangleCount,
                QueryIndex.from(masks));
    }

    /**
     * Inclusive block bounds of one 16x16 chunk; chunk (-3,2) gives x -48..-33 and z 32..47, with
     * exact arithmetic guarding against overflow.
     */
    private static BlockRect chunkRectangle(AbsoluteChunk chunk) {
        int minX = Math.multiplyExact(chunk.x(), 16);
        int minZ = Math.multiplyExact(chunk.z(), 16);
        return new BlockRect(
                minX,
                minZ,
                Math.addExact(minX, 15),
                Math.addExact(minZ, 15));
    }

    /**
     * Double-checked locking; if verification throws, nothing is cached, so the next call tries
     * again.
     */
    private static Capability capability() {
        Capability existing = verifiedCapability;
        if (existing != null) {
            return existing;
        }
        synchronized (DtcSettlementsCityReservations.class) {
            Capability current = verifiedCapability;
            if (current == null) {
                current = verifyCapability();
                verifiedCapability = current;
            }
            return current;
        }
    }

    /**
     * Requires the mod ID to be loaded. It then loads each listed class through this class's
     * loader and checks that the index class is public and final and that the key and rectangle
     * classes are public final records. It also resolves their constructors and four public static
     * methods with exact return types, and wraps reflective and linkage failures in
     * IllegalStateException.
     */
    private static Capability verifyCapability() {
        require(ModList.get().isLoaded(MOD_ID), "Settlements runtime is not loaded");
        ClassLoader classLoader = DtcSettlementsCityReservations.class.getClassLoader();
        try {
            Map<String, Class<?>> classes = new HashMap<>();
            for (String className : CAPABILITY_CLASSES) {
                // Passing false loads the class without running its static initializer here.
                Class<?> type = Class.forName(className, false, classLoader);
                require(type.getClassLoader() == classLoader,
                        "Settlements capability escaped the DTC runtime class loader");
                classes.put(className, type);
            }
            Class<?> indexClass = classes.get(INDEX);
            Class<?> keyClass = classes.get(NATURAL_KEY);
            Class<?> rectClass = classes.get(RECT);
            require(Modifier.isPublic(indexClass.getModifiers())
                            && Modifier.isFinal(indexClass.getModifiers()),
                    "Settlements reservation index class shape differs");
            require(keyClass.isRecord()
                            && Modifier.isPublic(keyClass.getModifiers())
                            && Modifier.isFinal(keyClass.getModifiers()),
                    "Settlements natural key class shape differs");
            require(rectClass.isRecord()
                            && Modifier.isPublic(rectClass.getModifiers())
                            && Modifier.isFinal(rectClass.getModifiers()),
                    "Settlements rectangle class shape differs");
            // getConstructor throws NoSuchMethodException when the signature is absent, which the
            // catch below converts.
            Constructor<?> keyConstructor = keyClass.getConstructor(
                    long.class,
                    String.class,
                    int.class,
                    int.class);
            Constructor<?> rectConstructor = rectClass.getConstructor(
                    int.class,
                    int.class,
                    int.class,
                    int.class);
            Method replaceNatural = requireMethod(indexClass, "replaceNatural",
                    boolean.class,
                    ChunkGeneratorStructureState.class,
                    keyClass,
                    UUID.class,
                    List.class,
                    int.class);
            Method removeNatural = requireMethod(indexClass, "removeNatural",
                    boolean.class,
                    ChunkGeneratorStructureState.class,
                    keyClass);
            Method naturalReservationCount = requireMethod(indexClass, "naturalReservationCount",
                    int.class,
                    ChunkGeneratorStructureState.class);
            Method conflicts = requireMethod(indexClass, "conflicts",
                    boolean.class,
                    ChunkGeneratorStructureState.class,
                    ResourceLocation.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class);
            // Hashes the class names and fixed signature strings, so the root identifies the
            // expected shape, not the foreign implementation's bytes.
            String root = root("capability", digest -> {
                for (String className : CAPABILITY_CLASSES) {
                    put(digest, className);
                }
                put(digest, "NaturalCellKey(long,String,int,int)");
                put(digest, "Rect(int,int,int,int)");
                put(digest, "replaceNatural(state,key,uuid,rects,int):boolean");
                put(digest, "removeNatural(state,key):boolean");
                put(digest, "naturalReservationCount(state):int");
                put(digest, "conflicts(state,id,x,z,radius,clearance):boolean");
            });
            return new Capability(root, new ReflectiveForeignIndex(
                    root,
                    keyConstructor,
                    rectConstructor,
                    replaceNatural,
                    removeNatural,
                    naturalReservationCount,
                    conflicts));
        } catch (ReflectiveOperationException | LinkageError | SecurityException error) {
            throw new IllegalStateException(
                    "Required Settlements reservation capability is unavailable",
                    error);
        }
    }

    /**
     * getMethod finds only public methods; the return type must match by identity, and the method
     * must be static because it is later invoked with a null target.
     */
    private static Method requireMethod(
            Class<?> type,
            String name,
            Class<?> returnType,
            Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = type.getMethod(name, parameterTypes);
        int modifiers = method.getModifiers();
        require(method.getReturnType() == returnType
                        && Modifier.isPublic(modifiers)
                        && Modifier.isStatic(modifiers),
                "Settlements reservation method shape differs: " + name);
        return method;
    }

    /**
     * The schema and kind are written first, so a capability, mask or policy digest cannot equal
     * another kind's digest over the same payload; the result is 64 lowercase hex characters.
     */
    private static String root(String kind, DigestWriter writer) {
        MessageDigest digest = sha256();
        put(digest, SCHEMA);
        put(digest, kind);
        writer.write(digest);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", error);
        }
    }

    /**
     * Writes the UTF-8 byte length as four bytes, then the bytes, so the pair "ab","c" hashes
     * differently from "a","bc"; a null value throws.
     */
    private static void put(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "digest value").getBytes(StandardCharsets.UTF_8);
        put(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Big-endian four bytes; 5 is written as 00 00 00 05 and -1 as FF FF FF FF.
     */
    private static void put(MessageDigest digest, int value) {
        digest.update(new byte[] {
            (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
        });
    }

    /**
     * Big-endian eight bytes, used for world seeds.
     */
    private static void put(MessageDigest digest, long value) {
        digest.update(new byte[] {
            (byte) (value >>> 56),
            (byte) (value >>> 48),
            (byte) (value >>> 40),
            (byte) (value >>> 32),
            (byte) (value >>> 24),
            (byte) (value >>> 16),
            (byte) (value >>> 8),
            (byte) value
        });
    }

    /**
     * Accepts 0 through 4096 inclusive; a negative value fails too.
     */
    private static void requireRadius(int radius, String name) {
        require(radius >= 0 && radius <= MAX_FOREIGN_RADIUS,
                name + " is outside the verified Settlements bound");
    }

    /**
     * A null ID fails the check with IllegalStateException rather than a NullPointerException.
     */
    private static void requireCanonicalId(String id, String name) {
        require(id != null && IDENTIFIER.matcher(id).matches(), name + " is not a canonical identifier");
    }

    private static void requireDigest(String digest, String name) {
        require(digest != null && SHA256.matcher(digest).matches(),
                name + " is not a canonical SHA-256 digest");
    }

    /**
     * Every validation in this class fails through here with IllegalStateException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Receipt returned by publish; the compact constructor requires canonical digests, exactly
     * five reservations and at least one rectangle per reservation.
     */
    public record Publication(
            String capabilityRootSha256,
            String maskRootSha256,
            String policyRootSha256,
            int reservationCount,
            int rectangleCount) {
        public Publication {
            requireDigest(capabilityRootSha256, "capability root");
            requireDigest(maskRootSha256, "mask root");
            requireDigest(policyRootSha256, "policy root");
            require(reservationCount == 5
                            && rectangleCount >= reservationCount,
                    "Invalid capital reservation receipt counts");
        }
    }

    private record Capability(String rootSha256, ForeignIndex foreignIndex) {
    }

    /**
     * Mirrors the foreign key constructor (long, String, int, int) and is converted into a foreign
     * key on every foreign call.
     */
    record NaturalKey(long worldSeed, String dimensionId, int cellX, int cellZ) {
    }

    /**
     * Orders by x, then z, consistent with the record's equality, so TreeSet deduplication and
     * ordering agree.
     */
    private record AbsoluteChunk(int x, int z) implements Comparable<AbsoluteChunk> {
        @Override
        public int compareTo(AbsoluteChunk other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * Inclusive block bounds; the centres use floor division, so the -16..-1 span gives -9, not
     * -8.
     */
    record BlockRect(int minX, int minZ, int maxX, int maxZ) {
        int centerX() {
            return Math.floorDiv(Math.addExact(minX, maxX), 2);
        }

        int centerZ() {
            return Math.floorDiv(Math.addExact(minZ, maxZ), 2);
        }
    }

    /**
     * Copies the rectangle list so a compiled mask cannot change after its digest is taken.
     */
    private record CapitalMask(
            String capitalId,
            NaturalKey key,
            UUID cityId,
            List<BlockRect> rectangles) {
        private CapitalMask {
            rectangles = List.copyOf(rectangles);
        }
    }

    private record PreparedPublication(
            String capabilityRootSha256,
            String maskRootSha256,
            String policyRootSha256,
            List<CapitalMask> masks,
            int rectangleCount,
            QueryIndex queryIndex) {
        private PreparedPublication {
            masks = List.copyOf(masks);
        }
    }

    /**
     * Spatial index over all mask rectangles, bucketed by 256-block squares (16x16 chunks), plus
     * the set of packed keys of every reserved chunk.
     */
    private record QueryIndex(Map<Long, List<BlockRect>> rectanglesByBucket,
            Set<Long> fullyReservedChunks) {
        private static final int BUCKET_SIZE_BLOCKS = 256;

        /**
         * Makes both the outer map and each bucket's list unmodifiable.
         */
        private QueryIndex {
            Map<Long, List<BlockRect>> copied = new HashMap<>();
            rectanglesByBucket.forEach((bucket, rects) -> copied.put(bucket, List.copyOf(rects)));
            rectanglesByBucket = Map.copyOf(copied);
            fullyReservedChunks = Set.copyOf(fullyReservedChunks);
        }

        /**
         * Rejects any rectangle that is not exactly one aligned chunk, then records its chunk key
         * and adds it to every bucket it touches.
         */
        static QueryIndex from(List<CapitalMask> masks) {
            Map<Long, List<BlockRect>> buckets = new HashMap<>();
            Set<Long> chunks = new HashSet<>();
            for (CapitalMask mask : masks) {
                for (BlockRect rect : mask.rectangles()) {
                    int chunkX = Math.floorDiv(rect.minX(), 16);
                    int chunkZ = Math.floorDiv(rect.minZ(), 16);
                    require(rect.minX() == Math.multiplyExact(chunkX, 16)
                                    && rect.minZ() == Math.multiplyExact(chunkZ, 16)
                                    && rect.maxX() == Math.addExact(rect.minX(), 15)
                                    && rect.maxZ() == Math.addExact(rect.minZ(), 15),
                            "Capital reservation rectangle is not one complete chunk");
                    chunks.add(chunkKey(chunkX, chunkZ));

                    // For an aligned chunk these bounds are equal, because 256 is a multiple of
                    // 16, so each rectangle lands in exactly one bucket.
                    int bucketMinX = Math.floorDiv(rect.minX(), BUCKET_SIZE_BLOCKS);
                    int bucketMaxX = Math.floorDiv(rect.maxX(), BUCKET_SIZE_BLOCKS);
                    int bucketMinZ = Math.floorDiv(rect.minZ(), BUCKET_SIZE_BLOCKS);
                    int bucketMaxZ = Math.floorDiv(rect.maxZ(), BUCKET_SIZE_BLOCKS);
                    for (int bx = bucketMinX; bx <= bucketMaxX; bx++) {
                        for (int bz = bucketMinZ; bz <= bucketMaxZ; bz++) {
                            buckets.computeIfAbsent(bucketKey(bx, bz), ignored -> new ArrayList<>()).add(rect);
                        }
                    }
                }
            }
            return new QueryIndex(buckets, chunks);
        }

        boolean coversReservedChunk(int chunkX, int chunkZ) {
            return fullyReservedChunks.contains(chunkKey(chunkX, chunkZ));
        }

        /**
         * Looks at only the buckets that overlap the square of half-width radius+clearance around
         * the point. It measures the distance from the point to the nearest block of each
         * rectangle there and reports a conflict when that distance is at most the reach. With
         * point (100,0) and rectangle x 112..127, z -8..7, dx is 12: reach 10 gives no conflict,
         * reach 12 does.
         */
        boolean conflicts(int centerX, int centerZ, int radius, int clearance) {
            long reach = Math.addExact(radius, clearance);
            int minBucketX = Math.floorDiv(Math.subtractExact(centerX, (int) reach), BUCKET_SIZE_BLOCKS);
            int maxBucketX = Math.floorDiv(Math.addExact(centerX, (int) reach), BUCKET_SIZE_BLOCKS);
            int minBucketZ = Math.floorDiv(Math.subtractExact(centerZ, (int) reach), BUCKET_SIZE_BLOCKS);
            int maxBucketZ = Math.floorDiv(Math.addExact(centerZ, (int) reach), BUCKET_SIZE_BLOCKS);
            for (int bx = minBucketX; bx <= maxBucketX; bx++) {
                for (int bz = minBucketZ; bz <= maxBucketZ; bz++) {
                    List<BlockRect> bucket = rectanglesByBucket.get(bucketKey(bx, bz));
                    if (bucket == null) {
                        continue;
                    }
                    for (BlockRect rect : bucket) {
                        // Zero when the point lies within the rectangle's span on this axis,
                        // otherwise the gap to the nearer edge; longs keep the squares from
                        // overflowing.
                        long dx = centerX < rect.minX()
                                ? (long) rect.minX() - centerX
                                : centerX > rect.maxX() ? (long) centerX - rect.maxX() : 0L;
                        long dz = centerZ < rect.minZ()
                                ? (long) rect.minZ() - centerZ
                                : centerZ > rect.maxZ() ? (long) centerZ - rect.maxZ() : 0L;
                        if (dx * dx + dz * dz <= reach * reach) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * x fills the low 32 bits with its sign bits masked off and z the high 32, so (-1,0)
         * becomes 0x00000000FFFFFFFF and does not collide with (0,-1).
         */
        private static long bucketKey(int x, int z) {
            return ((long) x & 0xffff_ffffL) | ((long) z << 32);
        }

        /**
         * Same packing as bucketKey, applied to chunk coordinates in a separate set.
         */
        private static long chunkKey(int x, int z) {
            return ((long) x & 0xffff_ffffL) | ((long) z << 32);
        }
    }

    @FunctionalInterface private interface DigestWriter {
        void write(MessageDigest digest);
    }

    /**
     * The server facts the bridge checks on each guarded call; prepare backs them with the live
     * server, prepareForTest with suppliers.
     */
    private interface Owner {
        boolean isSameThread();
        long worldSeed();
        Object currentState();
    }

    /**
     * The foreign-index operations the bridge calls, expressed in local types so they can be
     * backed by reflection or by a plain implementation.
     */
    interface ForeignIndex {
        String capabilityRootSha256();
        int naturalReservationCount(Object structureState);
        boolean replaceNatural(
                Object structureState,
                NaturalKey key,
                UUID cityId,
                List<BlockRect> rectangles,
                int clearance);
        boolean removeNatural(Object structureState, NaturalKey key);
        boolean conflicts(
                Object structureState,
                String structureId,
                int centerX,
                int centerZ,
                int radius,
                int clearance);
    }

    /**
     * Converts local keys and rectangles into newly built foreign records on every call and
     * invokes the verified static methods with a null target.
     */
    private record ReflectiveForeignIndex(
            String capabilityRootSha256,
            Constructor<?> keyConstructor,
            Constructor<?> rectConstructor,
            Method replaceNatural,
            Method removeNatural,
            Method naturalReservationCount,
            Method conflicts) implements ForeignIndex {
        @Override
        public int naturalReservationCount(Object structureState) {
            return (Integer) invoke(naturalReservationCount, null, structureState);
        }

        @Override
        public boolean replaceNatural(
                Object structureState,
                NaturalKey key,
                UUID cityId,
                List<BlockRect> rectangles,
                int clearance) {
            // A new foreign key is built for each call, so matching an existing reservation relies
            // on the foreign record's component-based equality.
            Object keyValue = construct(
                    keyConstructor,
                    key.worldSeed(),
                    key.dimensionId(),
                    key.cellX(),
                    key.cellZ());
            List<Object> rectValues = rectangles.stream()
                    .map(rect -> construct(
                            rectConstructor,
                            rect.minX(),
                            rect.minZ(),
                            rect.maxX(),
                            rect.maxZ()))
                    .toList();
            return (Boolean) invoke(
                    replaceNatural,
                    null,
                    structureState,
                    keyValue,
                    cityId,
                    rectValues,
                    clearance);
        }

        @Override
        public boolean removeNatural(Object structureState, NaturalKey key) {
            Object keyValue = construct(
                    keyConstructor,
                    key.worldSeed(),
                    key.dimensionId(),
                    key.cellX(),
                    key.cellZ());
            return (Boolean) invoke(removeNatural, null, structureState, keyValue);
        }

        @Override
        public boolean conflicts(
                Object structureState,
                String structureId,
                int centerX,
                int centerZ,
                int radius,
                int clearance) {
            // Turns the string ID into a ResourceLocation for the foreign signature verified in
            // verifyCapability.
            return (Boolean) invoke(
                    conflicts,
                    null,
                    structureState,
                    ResourceLocation.parse(structureId),
                    centerX,
                    centerZ,
                    radius,
                    clearance);
        }

        private static Object construct(Constructor<?> constructor, Object... args) {
            try {
                return constructor.newInstance(args);
            } catch (ReflectiveOperationException error) {
                throw propagate("Settlements reservation value construction failed", error);
            }
        }

        private static Object invoke(Method method, Object target, Object... args) {
            try {
                return method.invoke(target, args);
            } catch (ReflectiveOperationException error) {
                throw propagate("Settlements reservation invocation failed: " + method.getName(), error);
            }
        }

        /**
         * Unwraps InvocationTargetException so callers see the foreign code's own exception:
         * runtime exceptions are returned for the caller to throw, Errors are thrown directly, and
         * anything else is wrapped with the message.
         */
        private static RuntimeException propagate(String message, ReflectiveOperationException error) {
            Throwable cause = error instanceof InvocationTargetException invocation
                    ? invocation.getCause()
                    : error;
            if (cause instanceof RuntimeException runtime) {
                return runtime;
            }
            if (cause instanceof Error runtimeError) {
                throw runtimeError;
            }
            return new IllegalStateException(message, cause);
        }
    }

    /**
     * Same constructor checks as prepare: the calling thread becomes the owner, sameThread must
     * return true, and currentState must return this exact structureState object.
     */
    static DtcSettlementsCityReservations prepareForTest(
            Object structureState,
            long worldSeed,
            BooleanSupplier sameThread,
            Supplier<Object> currentState,
            ForeignIndex foreign) {
        Owner owner = new Owner() {
            @Override public boolean isSameThread() {
                return sameThread.getAsBoolean();
            }

            @Override public long worldSeed() {
                return worldSeed;
            }

            @Override public Object currentState() {
                return currentState.get();
            }
        };
        return new DtcSettlementsCityReservations(owner, structureState, foreign);
    }
}

/*
 * Bridges this mod to Lost Cities through a small state machine held in `status`. `initialize`
 * asks the mod list whether Lost Cities is loaded and, if so, sends an IMC request whose callback
 * `receiveApi` stores the returned API object. `completeHandshakePhase` then requires that the API
 * arrived and checks the runtime contract. Every later call goes through `requireReady` and
 * forwards the stored API to a bridge class found by name through reflection. The terraced calls
 * need a fixed order: initial classifier capture, then server binding, then production start, with
 * `serverStoppedTerraced` clearing the capture flag again.
 */
package com.ixnovik.cities.compat;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import de.calsator.world.port211.ServerDataLoad;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Bridge to the Lost Cities IMC handshake.
 * Probe/version failures are non-fatal; every failure to observe the official
 * API after Lost Cities is known loaded is a typed {@link IllegalStateException}.
 */
public final class LostCitiesCompatibility {
    /**
     * Passed to the probe both for the load check and for the diagnostic version lookup in
     * `initialize`.
     */
    public static final String MOD_ID = "lostcities";

    /**
     * Maps each owner class to JVM method descriptors. `Map.of` has no stable iteration order, so
     * `runtimeContractRoot` sorts owners and signatures before hashing. Any edit to a descriptor
     * changes the contract root.
     */
    private static final Map<String, List<String>> REQUIRED_MIXIN_TARGET_METHODS =
            Map.of(
                    "mcjty.lostcities.worldgen.ChunkDriver",
                    List.of(
                            "add(Lnet/minecraft/world/level/block/state/BlockState;)"
                                    + "Lmcjty/lostcities/worldgen/ChunkDriver;",
                            "block(Lnet/minecraft/world/level/block/state/BlockState;)"
                                    + "Lmcjty/lostcities/worldgen/ChunkDriver;",
                            "correct(Lnet/minecraft/world/level/block/state/BlockState;)"
                                    + "Lnet/minecraft/world/level/block/state/BlockState;",
                            "getCurrent()Lnet/minecraft/core/BlockPos$MutableBlockPos;",
                            "getPrimer()Lnet/minecraft/world/level/chunk/ChunkAccess;",
                            "getRegion()Lnet/minecraft/world/level/LevelAccessor;",
                            "updateAdjacent(Lnet/minecraft/world/level/block/state/BlockState;"
                                    + "Lnet/minecraft/core/Direction;Lnet/minecraft/core/BlockPos;"
                                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)"
                                    + "Lnet/minecraft/world/level/block/state/BlockState;"),
                    "mcjty.lostcities.worldgen.LostCityTerrainFeature",
                    List.of(
                            "generatePart(Lmcjty/lostcities/worldgen/lost/BuildingInfo;"
                                    + "Lmcjty/lostcities/worldgen/lost/cityassets/IBuildingPart;"
                                    + "Lmcjty/lostcities/worldgen/lost/Transform;III"
                                    + "Lmcjty/lostcities/worldgen/LostCityTerrainFeature$HardAirSetting;)I",
                            "generateRandomVegetation(Lmcjty/lostcities/worldgen/lost/BuildingInfo;I)V",
                            "getDriver()Lmcjty/lostcities/worldgen/ChunkDriver;"),
                    "mcjty.lostcities.worldgen.lost.Highway",
                    List.of(
                            "getHighwayInfo(Lmcjty/lostcities/varia/ChunkCoord;"
                                    + "Lmcjty/lostcities/worldgen/IDimensionInfo;"
                                    + "Lmcjty/lostcities/config/LostCityProfile;)"
                                    + "Lmcjty/lostcities/worldgen/highway/HighwayInfo;"));
    /**
     * Entries are `owner#descriptor` strings matched by `requiredMixinTargetMethodIsStatic`. Each
     * entry must also appear in the map above to affect the hash, because only the map's
     * signatures are tagged static or instance there.
     */
    private static final Set<String> REQUIRED_STATIC_MIXIN_TARGET_METHODS =
            Set.of(
                    "mcjty.lostcities.worldgen.lost.Highway#"
                            + "getHighwayInfo(Lmcjty/lostcities/varia/ChunkCoord;"
                            + "Lmcjty/lostcities/worldgen/IDimensionInfo;"
                            + "Lmcjty/lostcities/config/LostCityProfile;)"
                            + "Lmcjty/lostcities/worldgen/highway/HighwayInfo;");

    /**
     * Hashed first as the line `schema=...`, so changing this text changes the contract root even
     * when every other entry stays the same.
     */
    public static final String RUNTIME_CONTRACT_SCHEMA = "dtc-cities-lostcities-runtime-capabilities-v1";

    /**
     * Sorted before hashing, so reordering this list leaves the root unchanged, while any change
     * to an entry's text changes it. The hex suffixes on the resource entries are hashed as plain
     * text. This field and the two above must stay declared before the root field below: static
     * fields initialise in textual order, and `runtimeContractRoot` reads all three.
     */
    private static final List<String> REQUIRED_RUNTIME_CAPABILITIES =
            List.of(
                    "api:ILostCities#getLostInfo(Level):ILostCityInformation",
                    "api:ILostCities#registerDimension(ServerLevel,ResourceKey,String):void",
                    "api:ILostCityInformation#buildings+multibuildings+citystyles",
                    "api:ILostCityAssetRegistry#get(CommonLevelAccessor,ResourceLocation):ILostCityAsset",
                    "api:ILostCityBuilding#getId+getPrefersLonely",
                    "api:ILostCityMultiBuilding#getId+getDimX+getDimZ+getBuilding",
                    "api:MultiBuildingInfo#buildingType+offsetX+offsetZ+w+h",
                    "api:LostChunkCharacteristics#dtc-written-fields-v1",
                    "internal:BuildingInfo#provider+coord+profile+buildingType+floorTypes+"
                            + "floorTypes2+getMultiBuildingInfo",
                    "internal:ChunkCoord#dimension+chunkX+chunkZ",
                    "internal:ChunkDriver#getRegion+getPrimer+getCurrent:public-instance",
                    "internal:IBuildingPart#getName():String",
                    "internal:IDimensionInfo#getWorld+getFeature+getType+getProfile",
                    "internal:Config#profile-binding+avoid-structures-and-villages-v1",
                    "internal:LostCityProfile#dtc-private-profile-members-v1",
                    "internal:LostCityFeature#cleanUp():void",
                    "internal:LostCityTerrainFeature#getDriver:public-instance",
                    "internal:LostCityTerrainFeature#catalog-pinned-street-foliage-v1",
                    "internal:HighwayInfo#NONE:public-static-final",
                    "internal:MultiPos#constructor+SINGLE",
                    "internal:PlannedRoadType#NONE+SECONDARY+TERTIARY",
                    "profile:dtc_cities_nodamage:exact-private-values-v1",
                    "resource:configured-lostcities:"
                            + "07413cd157d04938131f9fd30deba98dbc6c0bae8ce3a38559fe406554bc657f",
                    "resource:configured-spheres:"
                            + "031ca128d8a81d08f1eaed9025d596cbdd82de51c02a235e2959f85d0f5e717c",
                    "resource:modifier-lostcities:"
                            + "0339511952d4ef6d5a67aef1f0d94b5675c42ff41f18d3c593eafd6ecd0ae56d",
                    "resource:modifier-spheres:"
                            + "6f9667578a819a62d7e8399a129e0f829d1450d6e71183fc3c6dca475d8706bd");

    /** SHA-256 over the schema, the mixin target methods and the required runtime capabilities. */
    public static final String RUNTIME_CONTRACT_ROOT_SHA256 = runtimeContractRoot();

    /**
     * Every reflective call resolves the bridge by this name through this class's own loader, with
     * initialisation enabled, so no bridge type is referenced directly here.
     */
    private static final String BRIDGE_CLASS =
            "com.ixnovik.cities.compat.lostcities.LostCitiesImcBridge";

    /**
     * Reports whether Lost Cities is loaded and its version; only `initialize` consults it.
     */
    private final Probe probe;
    /**
     * Sends the IMC request and, after the API arrives, checks the runtime contract.
     */
    private final Handshake handshake;
    /**
     * Starts as `UNAVAILABLE`. It moves to `AWAITING_API` in `initialize`, to `AVAILABLE` in
     * `receiveApi`, and to `FAILED` only through `fail`.
     */
    private LostCitiesCompatibilityStatus status = LostCitiesCompatibilityStatus.UNAVAILABLE;
    /**
     * Set only by `fail`. It is rethrown as the same instance by later calls and is attached as
     * the cause in `requireReady`.
     */
    private IllegalStateException failure;
    /**
     * Assigned once, in `receiveApi`, and passed as the first argument to every runtime bridge
     * call.
     */
    private Object api;
    /**
     * Stays null unless the probe returned a non-blank version with no surrounding whitespace.
     */
    private String observedVersion;
    /**
     * Makes `initialize` run its probe and handshake at most once per instance.
     */
    private boolean initialized;
    /**
     * Set after a successful initial classifier capture. Server binding and production start
     * require it, and `serverStoppedTerraced` clears it.
     */
    private boolean terracedInitialCaptured;

    public LostCitiesCompatibility() {
        // Uses the singleton NeoForge mod-list probe and the reflective IMC handshake.
        this(NeoForgeProbe.INSTANCE, ReflectiveHandshake.INSTANCE);
    }

    public LostCitiesCompatibility(Probe probe, Handshake handshake) {
        this.probe = Objects.requireNonNull(probe, "probe");
        this.handshake = Objects.requireNonNull(handshake, "handshake");
    }

    /** Idempotent; a rejected handshake leaves the compatibility bridge failed closed. */
    public synchronized LostCitiesCompatibilityStatus initialize() {
        // On a repeat call the cached status is returned, or the same recorded failure is thrown
        // again; the probe and request never run a second time.
        if (initialized) {
            if (status == LostCitiesCompatibilityStatus.FAILED) {
                throw failure;
            }
            return status;
        }
        // Set before probing so that a failed first attempt is not retried. Later calls see
        // `FAILED` and rethrow the stored exception.
        initialized = true;
        try {
            // When the mod is absent, no handshake is sent and the instance stays `UNAVAILABLE`;
            // later terraced capture calls then return silently.
            if (!probe.isLoaded(MOD_ID)) {
                status = LostCitiesCompatibilityStatus.UNAVAILABLE;
                return status;
            }
            try {
                var version = probe.version(MOD_ID);
                // Example: the probe returns " 1.0 ". Stripping gives "1.0", which differs from
                // the original, so `observedVersion` stays null.
                if (version != null && !version.isBlank() && version.equals(version.strip())) {
                    observedVersion = version;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Version is diagnostic only and must not mask the load probe's result.
            }

            // Must be set before `request`. The callback can run inside `request`, and
            // `receiveApi` rejects any API that arrives while the status is not `AWAITING_API`.
            status = LostCitiesCompatibilityStatus.AWAITING_API;
            // A false result marks the bridge failed. On true, the returned status is `AVAILABLE`
            // if the callback already ran, otherwise still `AWAITING_API`.
            if (!handshake.request(this::receiveApi)) {
                throw fail("Lost Cities rejected the official getLostCities IMC request", null);
            }
            return status;
        } catch (RuntimeException error) {
            // A failure already recorded by `fail` (a rejected request or a failing callback) is
            // rethrown by identity so it is not wrapped twice. Any other runtime exception is
            // wrapped and recorded. Errors thrown by the handshake pass through without changing
            // `status`.
            if (status == LostCitiesCompatibilityStatus.FAILED && error == failure) {
                throw error;
            }
            throw fail("Lost Cities compatibility initialization failed", error);
        }
    }

    public synchronized LostCitiesCompatibilityStatus status() {
        return status;
    }

    public synchronized Optional<String> observedVersion() {
        // Empty when Lost Cities is absent or its version string was rejected.
        return Optional.ofNullable(observedVersion);
    }

    /** Mixin target method signatures required by the runtime contract, keyed by owner class. */
    public static Map<String, List<String>> requiredMixinTargetMethods() {
        // Returns the `Map.of` instance itself, which cannot be modified.
        return REQUIRED_MIXIN_TARGET_METHODS;
    }

    /** Whether the given owner class and method signature name a target that must be static. */
    public static boolean requiredMixinTargetMethodIsStatic(String targetClassName, String targetMethodSignature) {
        Objects.requireNonNull(targetClassName, "target class name");
        Objects.requireNonNull(targetMethodSignature, "target method signature");
        // Builds the same `owner#descriptor` key stored in the static set. Example: the Highway
        // owner plus its `getHighwayInfo` descriptor gives true, while ChunkDriver plus
        // `getCurrent()` gives false.
        return REQUIRED_STATIC_MIXIN_TARGET_METHODS.contains(targetClassName + "#" + targetMethodSignature);
    }

    /** Completes the handshake phase and checks the runtime contract once the API has arrived. */
    public synchronized LostCitiesCompatibilityStatus completeHandshakePhase() {
        // Lets callers skip `initialize`; any failure it raises propagates from here.
        if (!initialized) {
            initialize();
        }
        // Still awaiting here means the callback never ran during the request, which is now
        // recorded as a failure.
        if (status == LostCitiesCompatibilityStatus.AWAITING_API) {
            throw fail("Lost Cities did not answer the official getLostCities IMC request", null);
        }
        if (status == LostCitiesCompatibilityStatus.FAILED) {
            throw failure;
        }
        // The contract is checked only once the API is present; an `UNAVAILABLE` status is
        // returned unchanged without any check.
        if (status == LostCitiesCompatibilityStatus.AVAILABLE) {
            try {
                handshake.requireRuntimeContract();
            } catch (RuntimeException | LinkageError error) {
                // Unlike `initialize`, this also catches linkage errors, such as missing bridge or
                // Lost Cities classes, and records them as a failure.
                throw fail("Lost Cities runtime capability contract is incompatible", error);
            }
        }
        return status;
    }

    public synchronized void requireReady() {
        // Every status except `AVAILABLE` is rejected, including `UNAVAILABLE`. When a failure is
        // recorded, its message is appended and it is attached as the cause; otherwise the cause
        // is null.
        if (status != LostCitiesCompatibilityStatus.AVAILABLE) {
            var detail = failure == null ? "" : ": " + failure.getMessage();
            throw new IllegalStateException(
                    "Lost Cities compatibility is not ready (status=" + status + ")" + detail, failure);
        }
    }

    /** Binds the Lost Cities API to the Overworld through the runtime bridge. */
    public synchronized void bindOverworld(ServerLevel level, String structurePolicyRoot) {
        Objects.requireNonNull(level, "server level");
        Objects.requireNonNull(structurePolicyRoot, "expected structure-policy root");
        requireReady();
        // The stored API, level and expected root are forwarded unchanged; the bridge result is
        // ignored.
        ReflectiveRuntimeBinding.INSTANCE.bind(api, level, structurePolicyRoot);
    }

    /** Requires the Lost Cities runtime mixins through the bridge. */
    public synchronized void requireRuntimeMixins() {
        requireReady();
        ReflectiveRuntimeBinding.INSTANCE.requireRuntimeMixins();
    }

    /** Captures DTC's Lost Cities structure-policy root for the given level. */
    public synchronized String captureStructurePolicyRoot(ServerLevel level) {
        Objects.requireNonNull(level, "server level");
        requireReady();
        // Any bridge result that is not a `String`, including null, is turned into an
        // `IllegalStateException` by the binding.
        return ReflectiveRuntimeBinding.INSTANCE.captureStructurePolicyRoot(api, level);
    }

    /** Prepares a structure-conflict probe whose policy root must match the expected one. */
    public synchronized PotentialStructureConflictProbe prepareStructureConflictProbe(
            ServerLevel level, String structurePolicyRoot) {
        Objects.requireNonNull(level, "server level");
        Objects.requireNonNull(structurePolicyRoot, "expected structure-policy root");
        requireReady();
        // The binding also checks that the returned probe reports the same root that was passed
        // in.
        return ReflectiveRuntimeBinding.INSTANCE.prepareStructureConflictProbe(
                api, level, structurePolicyRoot);
    }

    /**
     * Receipt built by the bridge for a fresh-world spawn. Spawn coordinates are not range-checked
     * here.
     */
    public record TerracedSpawnReceipt(
            String capitalId,
            int spawnX,
            int spawnY,
            int spawnZ,
            float spawnYaw,
            String landingPlane,
            String publicExitGeometryRootSha256,
            String landingGeometryRootSha256,
            int respawnRadiusBlocks,
            long startupNanos) {
        /**
         * Example: a root written in uppercase hex, or 63 characters long, fails the
         * `[0-9a-f]{64}` pattern. A radius of 0 and a startup time of 0 are both accepted.
         */
        public TerracedSpawnReceipt {
            if (capitalId == null || capitalId.isBlank()) {
                throw new IllegalArgumentException("Terraced spawn has no capital id");
            }
            if (!Float.isFinite(spawnYaw) || landingPlane == null || landingPlane.isBlank()) {
                throw new IllegalArgumentException("Terraced spawn direction or landing plane is invalid");
            }
            for (var rootSha256 : List.of(publicExitGeometryRootSha256, landingGeometryRootSha256)) {
                if (rootSha256 == null || !rootSha256.matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Terraced spawn geometry root is not canonical SHA-256");
                }
            }
            if (respawnRadiusBlocks < 0 || startupNanos < 0L) {
                throw new IllegalArgumentException("Terraced spawn radius or timing is negative");
            }
        }
    }

    /**
     * Returned by the bridge from `startTerracedProduction`; this class only checks the result's
     * type.
     */
    public enum TerracedStartDisposition {
        LEGACY_EXISTING_WORLD,
        FRESH_WORLD_FLAT_PRIMARY,
        FRESH_WORLD_PREPARING,
        FRESH_WORLD_FLAT_FALLBACK,
        REOPENED_TERRACED_READY
    }

    /** Captures the initial terraced classifier; does nothing when Lost Cities is unavailable. */
    public synchronized void captureInitialTerracedClassifier(ServerDataLoad load) {
        // Only an absent Lost Cities is skipped silently; `AWAITING_API` or `FAILED` throws
        // through `requireReady`.
        if (status == LostCitiesCompatibilityStatus.UNAVAILABLE) {
            return;
        }
        requireReady();
        ReflectiveRuntimeBinding.INSTANCE.captureInitialTerracedClassifier(
                api, Objects.requireNonNull(load, "initial completed server-data event"));
        // Set only after the bridge call returns, so a throwing capture leaves server binding and
        // production start blocked.
        terracedInitialCaptured = true;
    }

    /** Binds the terraced classifier to the starting server; requires the initial capture. */
    public synchronized void bindTerracedClassifierServer(MinecraftServer server) {
        if (status == LostCitiesCompatibilityStatus.UNAVAILABLE) {
            return;
        }
        requireReady();
        // Enforces capture-before-binding for the about-to-start server.
        if (!terracedInitialCaptured) {
            throw new IllegalStateException("Terraced ServerAboutToStart has no initial classifier capture");
        }
        ReflectiveRuntimeBinding.INSTANCE.bindTerracedClassifierServer(
                api, Objects.requireNonNull(server, "starting Minecraft server"));
    }

    /** Starts terraced production from the persisted layout and the active structure probe. */
    public synchronized TerracedStartDisposition startTerracedProduction(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            PotentialStructureConflictProbe probe) {
        // No `UNAVAILABLE` shortcut here, unlike capture and binding: with Lost Cities absent,
        // `requireReady` throws.
        requireReady();
        if (!terracedInitialCaptured) {
            throw new IllegalStateException("Terraced production has no bound classifier epoch");
        }
        return ReflectiveRuntimeBinding.INSTANCE.startTerracedProduction(
                api,
                Objects.requireNonNull(server, "actual terraced server"),
                Objects.requireNonNull(layout, "persisted capital layout"),
                Objects.requireNonNull(probe, "active structure probe"));
    }

    /** Handles the fresh-world CreateSpawnPosition event; empty when no receipt is produced. */
    public synchronized Optional<TerracedSpawnReceipt> bindTerracedFreshSpawn(
            MinecraftServer server, LevelEvent.CreateSpawnPosition event, int respawnRadiusBlocks) {
        // Does not check the capture flag; readiness alone is required.
        requireReady();
        return ReflectiveRuntimeBinding.INSTANCE.bindTerracedFreshSpawn(
                api,
                Objects.requireNonNull(server, "actual terraced server"),
                Objects.requireNonNull(event, "actual fresh-world spawn event"),
                respawnRadiusBlocks);
    }

    /** Reports a started resource reload; does nothing before the initial classifier capture. */
    public synchronized void terracedResourceReloadStarted(
            MinecraftServer server, Object reloadAttemptToken) {
        // Reloads reported before any capture, or after a stop has cleared the flag, are ignored
        // even when the bridge is ready.
        if (!terracedInitialCaptured) {
            return;
        }
        requireReady();
        ReflectiveRuntimeBinding.INSTANCE.terracedResourceReloadStarted(
                api,
                Objects.requireNonNull(server, "actual terraced server"),
                Objects.requireNonNull(reloadAttemptToken, "live reload attempt token"));
    }

    /** Reports a server stop and always clears the captured classifier state. */
    public synchronized void serverStoppedTerraced(MinecraftServer server) {
        if (!terracedInitialCaptured) {
            return;
        }
        // The `finally` clears the flag even when `requireReady` or the bridge throws, so the next
        // server must capture the classifier again.
        try {
            requireReady();
            ReflectiveRuntimeBinding.INSTANCE.serverStoppedTerraced(
                    api, Objects.requireNonNull(server, "stopped Minecraft server"));
        } finally {
            terracedInitialCaptured = false;
        }
    }

    /**
     * Passed to the handshake as the `ApiReceiver`. Monitors are reentrant, so a callback on the
     * same thread inside `request` can take this lock. A null API fails, a second call with the
     * same instance does nothing, and a different instance fails. Only the `AWAITING_API` state
     * accepts an API.
     */
    private synchronized void receiveApi(Object api) {
        if (api == null) {
            throw fail("Lost Cities returned a null API from getLostCities IMC", null);
        }
        if (status == LostCitiesCompatibilityStatus.FAILED) {
            throw failure;
        }
        if (status == LostCitiesCompatibilityStatus.AVAILABLE) {
            if (this.api != api) {
                throw fail("Lost Cities returned more than one API instance", null);
            }
            return;
        }
        if (status != LostCitiesCompatibilityStatus.AWAITING_API) {
            throw fail("Lost Cities API callback arrived outside an active handshake", null);
        }
        this.api = api;
        status = LostCitiesCompatibilityStatus.AVAILABLE;
    }

    /**
     * Overwrites any earlier failure and returns the new exception so callers can write `throw
     * fail(...)`; the latest failure is the one later calls rethrow.
     */
    private synchronized IllegalStateException fail(String message, Throwable cause) {
        status = LostCitiesCompatibilityStatus.FAILED;
        failure = cause == null ? new IllegalStateException(message) : new IllegalStateException(message, cause);
        return failure;
    }

    /**
     * Builds newline-joined lines: the schema, then one `mixin=` line per signature, and after
     * them one `capability=` line per sorted capability. Mixin lines are sorted by owner and then
     * by signature, each tagged `static:` or `instance:`. Example line:
     * `mixin=mcjty.lostcities.worldgen.lost.Highway#static:getHighwayInfo(...)`. The text is
     * encoded as UTF-8 and hashed with SHA-256, then rendered as 64 lowercase hex digits.
     */
    private static String runtimeContractRoot() {
        var lines = new ArrayList<String>();
        lines.add("schema=" + RUNTIME_CONTRACT_SCHEMA);
        REQUIRED_MIXIN_TARGET_METHODS.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> entry.getValue().stream()
                        .sorted()
                        .forEach(signature -> lines.add(
                                "mixin=" + entry.getKey() + "#"
                                        + (requiredMixinTargetMethodIsStatic(entry.getKey(), signature) ? "static:" : "instance:")
                                        + signature)));
        REQUIRED_RUNTIME_CAPABILITIES.stream()
                .sorted(Comparator.naturalOrder())
                .forEach(capability -> lines.add("capability=" + capability));
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            // Runs during static initialisation, hence this error type. Every Java platform must
            // provide SHA-256, so this path is not expected to run.
            throw new ExceptionInInitializerError(error);
        }
    }

    public interface Probe {
        boolean isLoaded(String modId);

        /**
         * May return null; `initialize` treats null as an unknown version.
         */
        String version(String modId);
    }

    @FunctionalInterface
    public interface Handshake {
        /**
         * Returns whether the request was accepted. The receiver may be called during the request
         * or never.
         */
        boolean request(ApiReceiver receiver);

        /**
         * Does nothing by default, so a custom handshake skips the contract check in
         * `completeHandshakePhase`.
         */
        default void requireRuntimeContract() {
        }
    }

    @FunctionalInterface
    public interface ApiReceiver {
        void accept(Object api);
    }

    private enum NeoForgeProbe implements Probe {
        INSTANCE;

        @Override
        public boolean isLoaded(String modId) {
            return ModList.get().isLoaded(modId);
        }

        @Override
        public String version(String modId) {
            // Null when no container is registered under the id.
            return ModList.get()
                    .getModContainerById(modId)
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse(null);
        }
    }

    private enum ReflectiveHandshake implements Handshake {
        INSTANCE;

        @Override
        public boolean request(ApiReceiver receiver) {
            try {
                // Loads and initialises the bridge class on each request.
                var bridge = Class.forName(
                        BRIDGE_CLASS,
                        true,
                        LostCitiesCompatibility.class.getClassLoader());
                // Requires a public method taking an `ApiReceiver`; it is invoked with a null
                // target, so it must be static.
                var method = bridge.getMethod("request", ApiReceiver.class);
                // A null result or a non-`Boolean` result both fail this pattern match.
                if (!(method.invoke(null, receiver) instanceof Boolean accepted)) {
                    throw new IllegalStateException(
                            "Lost Cities compatibility bridge returned a non-boolean result");
                }
                return accepted;
            } catch (InvocationTargetException error) {
                // Unwraps the bridge's own exception: runtime exceptions and errors propagate
                // unchanged, so a failure recorded through `receiveApi` keeps its identity for the
                // check in `initialize`. Checked causes are wrapped.
                var cause = error.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error errorCause) {
                    throw errorCause;
                }
                throw new IllegalStateException(
                        "Lost Cities compatibility bridge invocation failed", cause);
            } catch (ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException(
                        "Lost Cities compatibility bridge could not be loaded", error);
            }
        }

        @Override
        public void requireRuntimeContract() {
            // The contract check for the default handshake is the bridge's runtime-mixin check.
            ReflectiveRuntimeBinding.INSTANCE.requireRuntimeMixins();
        }
    }

    /** Reflective calls into the Lost Cities bridge class. */
    private enum ReflectiveRuntimeBinding {
        INSTANCE;

        void requireRuntimeMixins() {
            // An empty parameter array selects the no-argument static bridge method.
            invoke("requireRuntimeMixins", new Class<?>[0]);
        }

        void bind(Object api, ServerLevel level, String structurePolicyRoot) {
            try {
                // Repeats the lookup and unwrapping of `invoke` but with its own failure messages;
                // the bridge result is ignored.
                var bridge = Class.forName(BRIDGE_CLASS, true, LostCitiesCompatibility.class.getClassLoader());
                var method = bridge.getMethod(
                        "bindOverworld", Object.class, ServerLevel.class, String.class);
                method.invoke(null, api, level, structurePolicyRoot);
            } catch (InvocationTargetException error) {
                var cause = error.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error errorCause) {
                    throw errorCause;
                }
                throw new IllegalStateException("Lost Cities Overworld binding failed", cause);
            } catch (ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException("Lost Cities runtime bridge could not be loaded", error);
            }
        }

        String captureStructurePolicyRoot(Object api, ServerLevel level) {
            if (invoke(
                    "captureStructurePolicyRoot",
                    new Class<?>[] {Object.class, ServerLevel.class},
                    api, level) instanceof String root) {
                return root;
            }
            throw new IllegalStateException("Lost Cities structure-policy bridge returned a non-string root");
        }

        PotentialStructureConflictProbe prepareStructureConflictProbe(
                Object api, ServerLevel level, String structurePolicyRoot) {
            if (invoke(
                    "prepareStructureConflictProbe",
                    new Class<?>[] {Object.class, ServerLevel.class, String.class},
                    api, level, structurePolicyRoot) instanceof PotentialStructureConflictProbe probe) {
                // Compares against the root the caller expects; a probe built under another policy
                // is rejected rather than returned.
                if (!structurePolicyRoot.equals(probe.structurePolicyRootSha256())) {
                    throw new IllegalStateException(
                            "Lost Cities structure-conflict probe returned a different policy root");
                }
                return probe;
            }
            // Reached for null or any object that is not a `PotentialStructureConflictProbe`.
            throw new IllegalStateException("Lost Cities structure-conflict bridge returned an invalid probe");
        }

        void captureInitialTerracedClassifier(Object api, ServerDataLoad load) {
            invoke("captureInitialTerracedClassifier",
                    new Class<?>[] {Object.class, ServerDataLoad.class}, api, load);
        }

        void bindTerracedClassifierServer(Object api, MinecraftServer server) {
            invoke("bindTerracedClassifierServer",
                    new Class<?>[] {Object.class, MinecraftServer.class}, api, server);
        }

        TerracedStartDisposition startTerracedProduction(
                Object api,
                MinecraftServer server,
                CapitalSettlementLayout layout,
                PotentialStructureConflictProbe probe) {
            // A null or foreign result, including a disposition enum from another class loader,
            // fails this pattern match.
            if (invoke("startTerracedProduction",
                    new Class<?>[] {
                            Object.class, MinecraftServer.class, CapitalSettlementLayout.class,
                            PotentialStructureConflictProbe.class
                    }, api, server, layout, probe) instanceof TerracedStartDisposition disposition) {
                return disposition;
            }
            throw new IllegalStateException("Terraced production bridge returned an invalid start disposition");
        }

        Optional<TerracedSpawnReceipt> bindTerracedFreshSpawn(
                Object api,
                MinecraftServer server,
                LevelEvent.CreateSpawnPosition event,
                int respawnRadiusBlocks) {
            // `int.class` selects a primitive parameter; reflection unboxes the boxed radius
            // argument.
            if (invoke("bindTerracedFreshSpawn",
                    new Class<?>[] {
                            Object.class, MinecraftServer.class,
                            LevelEvent.CreateSpawnPosition.class, int.class
                    }, api, server, event, respawnRadiusBlocks) instanceof Optional<?> outcome) {
                // The raw `Optional` is rewrapped so the typed result only ever holds a
                // `TerracedSpawnReceipt`.
                if (outcome.isEmpty()) {
                    return Optional.empty();
                }
                // `orElseThrow` cannot throw here because emptiness was handled just above; a
                // present value of another type is rejected.
                if (outcome.orElseThrow() instanceof TerracedSpawnReceipt receipt) {
                    return Optional.of(receipt);
                }
                throw new IllegalStateException("Terraced production bridge returned an invalid spawn receipt");
            }
            throw new IllegalStateException("Terraced production bridge returned an invalid spawn outcome");
        }

        void terracedResourceReloadStarted(Object api, MinecraftServer server, Object reloadAttemptToken) {
            invoke("terracedResourceReloadStarted",
                    new Class<?>[] {Object.class, MinecraftServer.class, Object.class},
                    api, server, reloadAttemptToken);
        }

        void serverStoppedTerraced(Object api, MinecraftServer server) {
            invoke("serverStoppedTerraced",
                    new Class<?>[] {Object.class, MinecraftServer.class}, api, server);
        }

        /**
         * Resolves the bridge class and the public method on every call and invokes it with a null
         * target, so every bridge method must be static. Void bridge methods yield null.
         * Exceptions are unwrapped the same way as in the handshake, with the method name added to
         * the wrapped messages.
         */
        private Object invoke(String methodName, Class<?>[] parameterTypes, Object... arguments) {
            try {
                var bridge = Class.forName(
                        BRIDGE_CLASS, true, LostCitiesCompatibility.class.getClassLoader());
                var method = bridge.getMethod(methodName, parameterTypes);
                return method.invoke(null, arguments);
            } catch (InvocationTargetException error) {
                var cause = error.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error errorCause) {
                    throw errorCause;
                }
                throw new IllegalStateException(
                        "Lost Cities runtime bridge invocation failed: " + methodName, cause);
            } catch (ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException(
                        "Lost Cities runtime bridge could not be loaded: " + methodName, error);
            }
        }
    }
}

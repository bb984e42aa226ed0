/*
 * Connects the Lost Cities world generator to DTC's per-chunk city decisions, and does so for the
 * Overworld only. An inter-mod handshake stores a single Lost Cities API instance. Every entry
 * point that takes an API object then rejects any other instance. Reflective capability checks
 * confirm at startup that the Lost Cities members used here exist with the expected shapes.
 * Overworld binding installs and verifies a private profile, then registers a lowest-priority
 * CharacteristicsEvent listener that rewrites chunk characteristics from a terraced target
 * decision or the persisted natural-city decision. The callbacks for part authorization, highway
 * and street-foliage exclusion and boundary state re-check that world, profile, feature, driver
 * and chunk belong together, and once a level is known they route failures through
 * NativeLostCitiesFailureState.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NativeStreetFoliageContract;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.ServerDataLoad;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.api.ILostCities;
import mcjty.lostcities.api.ILostCityAssetRegistry;
import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.api.ILostCityInformation;
import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.api.LostCityEvent;
import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.config.HighwayGenerationMode;
import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.config.ProfileSetup;
import mcjty.lostcities.setup.Config;
import mcjty.lostcities.setup.Registration;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.LostCityFeature;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.highway.HighwayInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.street.PlannedRoadType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.InterModComms;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

public final class LostCitiesImcBridge
{
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set once by compareAndSet in registerEventListenerOnce, so repeated Overworld bindings add
     * the CharacteristicsEvent listener only a single time.
     */
    private static final AtomicBoolean EVENT_LISTENER_REGISTERED = new AtomicBoolean();
    /**
     * The Lost Cities API instance delivered through the handshake in request; null until that
     * callback runs. requireApi compares callers' objects against it by reference. It is volatile
     * so a value stored by the callback is visible to threads that later call requireApi.
     */
    private static volatile ILostCities api;

    /**
     * Holds only static entry points and is never instantiated.
     */
    private LostCitiesImcBridge()
    {
    }

    /**
     * Asks Lost Cities over InterModComms for its API by sending a function that Lost Cities calls
     * with the instance. The boolean returned is whatever InterModComms.sendTo reports for the
     * queued message. The API itself arrives later, inside the callback, not by the time this
     * method returns.
     */
    public static boolean request(LostCitiesCompatibility.ApiReceiver receiver)
    {
        java.util.Objects.requireNonNull(receiver, "receiver");
        return InterModComms.sendTo(
                "lostcities",
                "getLostCities",
                () -> (Function<ILostCities, Void>) lostCities ->
                {
                    // A null API is rejected before anything is stored, so once api is set it is
                    // only ever overwritten with a non-null value.
                    java.util.Objects.requireNonNull(lostCities, "Lost Cities API");
                    ILostCities current = api;
                    // The same instance delivered twice is accepted and passed to the receiver
                    // again. A different instance is an error, so api can only hold the first
                    // instance delivered.
                    if (current != null && current != lostCities)
                    {
                        throw new IllegalStateException("Lost Cities supplied more than one API instance");
                    }
                    // Stored before the receiver runs, so requireApi called from inside the
                    // receiver already accepts this instance.
                    api = lostCities;
                    receiver.accept(lostCities);
                    return null;
                });
    }

    /**
     * Each terraced entry point first proves the caller holds the handshaken API instance, then
     * null-checks its arguments and hands them to the shared coordinator. Because of that check,
     * nothing reaches the coordinator before request's callback has stored the API.
     */
    public static void captureInitialTerracedClassifier(Object apiObject, ServerDataLoad load)
    {
        requireApi(apiObject);
        terracedCoordinator().captureInitial(java.util.Objects.requireNonNull(
                load, "initial completed server-data event"));
    }

    public static void bindTerracedClassifierServer(Object apiObject, MinecraftServer server)
    {
        requireApi(apiObject);
        terracedCoordinator().bindServer(java.util.Objects.requireNonNull(
                server, "starting Minecraft server"));
    }

    /**
     * Returns the coordinator's disposition for starting terraced production. The server, the
     * persisted capital layout and the structure probe must all be non-null.
     */
    public static LostCitiesCompatibility.TerracedStartDisposition startTerracedProduction(
            Object apiObject,
            MinecraftServer server,
            CapitalSettlementLayout layout,
            PotentialStructureConflictProbe probe)
    {
        requireApi(apiObject);
        return terracedCoordinator().start(java.util.Objects.requireNonNull(
                        server, "actual terraced server"),
                java.util.Objects.requireNonNull(layout, "persisted capital layout"),
                java.util.Objects.requireNonNull(probe, "active structure probe"));
    }

    /**
     * Only the server and the spawn event are null-checked here; minimumBuildHeight is passed
     * through to the coordinator unchanged, and the coordinator decides whether a receipt is
     * returned.
     */
    public static Optional<LostCitiesCompatibility.TerracedSpawnReceipt> bindTerracedFreshSpawn(
            Object apiObject,
            MinecraftServer server,
            LevelEvent.CreateSpawnPosition position,
            int minimumBuildHeight)
    {
        requireApi(apiObject);
        return terracedCoordinator().bindFreshSpawn(
                java.util.Objects.requireNonNull(server, "actual terraced server"),
                java.util.Objects.requireNonNull(position, "actual fresh-world spawn event"),
                minimumBuildHeight);
    }

    /**
     * The reload attempt is an opaque token: typed as Object here and only null-checked before the
     * coordinator receives it.
     */
    public static void terracedResourceReloadStarted(
            Object apiObject,
            MinecraftServer server,
            Object reloadAttempt)
    {
        requireApi(apiObject);
        terracedCoordinator().resourceReloadStarted(
                java.util.Objects.requireNonNull(server, "actual terraced server"),
                java.util.Objects.requireNonNull(reloadAttempt, "live reload attempt token"));
    }

    public static void serverStoppedTerraced(Object apiObject, MinecraftServer server)
    {
        requireApi(apiObject);
        terracedCoordinator().serverStopped(java.util.Objects.requireNonNull(
                server, "stopped Minecraft server"));
    }

    /**
     * All terraced calls share this one coordinator, so any state it keeps spans the lifecycle
     * calls above.
     */
    private static DtcTerracedProductionCoordinator terracedCoordinator()
    {
        return TerracedCoordinatorHolder.INSTANCE;
    }

    /**
     * Holder class so the coordinator is built lazily on the first terracedCoordinator call. JVM
     * class initialization guarantees that creation happens once, even when several threads arrive
     * together.
     */
    private static final class TerracedCoordinatorHolder
    {
        private static final DtcTerracedProductionCoordinator INSTANCE =
                new DtcTerracedProductionCoordinator();
    }

    /**
     * Binds Lost Cities to the Overworld under the private native profile. The API, the dimension,
     * the armed failure latch, the decision source and the structure policy are all checked before
     * any global Lost Cities state is touched. The CharacteristicsEvent listener is registered
     * last, so it is added only after profile binding has succeeded.
     */
    public static void bindOverworld(Object apiObject, ServerLevel level, String policyRoot)
    {
        ILostCities cities = requireApi(apiObject);
        requireOverworld(level);
        // Requires both an armed failure latch and a persisted decision source for this server; if
        // either is missing, binding stops here.
        if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.getServer())
                || NaturalCityMaterializationSessions.INSTANCE.decisions(level.getServer()).isEmpty())
        {
            throw new IllegalStateException("DTC decision session must be armed before Lost Cities binding");
        }
        // The policy root pinned when the world was set up must match a pin taken from the level
        // now. A changed policy aborts binding before any profile is installed.
        if (!new PotentialStructureStartGuard.PolicyPin(policyRoot).equals(capturePolicy(level)))
        {
            throw new IllegalStateException("Potential-structure-start policy changed between world pinning and binding");
        }
        // Installs and registers the private profile, throwing if another profile already owns the
        // Overworld or the result does not verify.
        bindExactNativeProfile(cities, level);
        // Checked after binding: null here means registration left the API with no Overworld
        // information.
        if (cities.getLostInfo(level) == null)
        {
            throw new IllegalStateException("Lost Cities exposes no Overworld information after exact profile binding");
        }
        registerEventListenerOnce();
    }

    /**
     * Runs three startup checks in order: mixins applied, typed Lost Cities members, then the
     * potential-structure-start ABI. It stops at the first one that throws.
     */
    public static void requireRuntimeMixins()
    {
        DtcCitiesMixinPlugin.requireApplied();
        requireTypedRuntimeCapabilities();
        PotentialStructureStartGuard.requireRuntimeAbi();
    }

    /**
     * Verifies the Lost Cities members that this bridge uses directly.
     */
    private static void requireTypedRuntimeCapabilities()
    {
        // Each check resolves the member by name and exact parameter types and compares its type
        // by fully qualified name. A member with a changed signature therefore fails at startup
        // with an IllegalStateException naming the owner and the member.
        requirePublicMethod(ILostCities.class, "getLostInfo",
                "mcjty.lostcities.api.ILostCityInformation", Level.class);
        requirePublicMethod(ILostCities.class, "registerDimension", "void",
                ServerLevel.class, ResourceKey.class, String.class);

        requirePublicMethod(ILostCityInformation.class, "getBuildings",
                "mcjty.lostcities.api.ILostCityAssetRegistry");
        requirePublicMethod(ILostCityInformation.class, "getMultiBuildings",
                "mcjty.lostcities.api.ILostCityAssetRegistry");
        requirePublicMethod(ILostCityInformation.class, "getCityStyles",
                "mcjty.lostcities.api.ILostCityAssetRegistry");
        // The parameter class is loaded by name without initialization, because only its type
        // identity is needed for the lookup.
        requirePublicMethod(
                ILostCityAssetRegistry.class,
                "get",
                "mcjty.lostcities.api.ILostCityAsset",
                requireClass("net.minecraft.world.level.CommonLevelAccessor"),
                ResourceLocation.class);
        requirePublicMethod(ILostCityBuilding.class, "getPrefersLonely", "float");
        requirePublicMethod(ILostCityBuilding.class, "getId",
                "net.minecraft.resources.ResourceLocation");
        requirePublicMethod(ILostCityMultiBuilding.class, "getId",
                "net.minecraft.resources.ResourceLocation");
        requirePublicMethod(ILostCityMultiBuilding.class, "getDimX", "int");
        requirePublicMethod(ILostCityMultiBuilding.class, "getDimZ", "int");
        requirePublicMethod(ILostCityMultiBuilding.class, "getBuilding",
                "java.lang.String", int.class, int.class);
        // coord, provider and profile must be public, final and non-static, because this bridge
        // reads them from every BuildingInfo it receives.
        requirePublicFinalField(BuildingInfo.class, "coord",
                "mcjty.lostcities.varia.ChunkCoord");
        requirePublicFinalField(BuildingInfo.class, "provider",
                "mcjty.lostcities.worldgen.IDimensionInfo");
        requirePublicFinalField(BuildingInfo.class, "profile",
                "mcjty.lostcities.config.LostCityProfile");
        requirePublicWritableField(BuildingInfo.class, "buildingType",
                "mcjty.lostcities.api.ILostCityBuilding");
        requirePublicMethod(BuildingInfo.class, "getMultiBuildingInfo",
                "mcjty.lostcities.api.ILostChunkInfo$MultiBuildingInfo");
        // Array field types are given in JVM name form, "[L" plus the element class and ";",
        // because Class.getName reports array types that way.
        requirePublicWritableField(
                BuildingInfo.class,
                "floorTypes",
                "[Lmcjty.lostcities.worldgen.lost.cityassets.BuildingPart;");
        requirePublicWritableField(
                BuildingInfo.class,
                "floorTypes2",
                "[Lmcjty.lostcities.worldgen.lost.cityassets.BuildingPart;");
        requirePublicMethod(IBuildingPart.class, "getName", "java.lang.String");
        requirePublicMethod(IDimensionInfo.class, "getWorld",
                "net.minecraft.world.level.WorldGenLevel");
        requirePublicMethod(IDimensionInfo.class, "getFeature",
                "mcjty.lostcities.worldgen.LostCityTerrainFeature");
        requirePublicMethod(IDimensionInfo.class, "getType",
                "net.minecraft.resources.ResourceKey");
        requirePublicMethod(IDimensionInfo.class, "getProfile",
                "mcjty.lostcities.config.LostCityProfile");
        requirePublicMethod(ILostChunkInfo.MultiBuildingInfo.class, "buildingType",
                "net.minecraft.resources.ResourceLocation");
        requirePublicMethod(ILostChunkInfo.MultiBuildingInfo.class, "offsetX", "int");
        requirePublicMethod(ILostChunkInfo.MultiBuildingInfo.class, "offsetZ", "int");
        requirePublicMethod(ILostChunkInfo.MultiBuildingInfo.class, "w", "int");
        requirePublicMethod(ILostChunkInfo.MultiBuildingInfo.class, "h", "int");
        requirePublicMethod(ChunkCoord.class, "dimension",
                "net.minecraft.resources.ResourceKey");
        requirePublicMethod(ChunkCoord.class, "chunkX", "int");
        requirePublicMethod(ChunkCoord.class, "chunkZ", "int");
        requirePublicMethod(ChunkDriver.class, "getRegion",
                "net.minecraft.world.level.LevelAccessor");
        requirePublicMethod(ChunkDriver.class, "getPrimer",
                "net.minecraft.world.level.chunk.ChunkAccess");
        requirePublicMethod(ChunkDriver.class, "getCurrent",
                "net.minecraft.core.BlockPos$MutableBlockPos");
        requirePublicMethod(LostCityTerrainFeature.class, "getDriver",
                "mcjty.lostcities.worldgen.ChunkDriver");
        // The LostChunkCharacteristics fields are assigned directly by onCharacteristics,
        // applyExactAssets and suppress. Each must therefore be a public, non-static, non-final
        // instance field of exactly the listed type.
        requirePublicWritableField(LostChunkCharacteristics.class, "isCity", "boolean");
        requirePublicWritableField(LostChunkCharacteristics.class, "couldHaveBuilding", "boolean");
        requirePublicWritableField(LostChunkCharacteristics.class, "cityLevel", "int");
        requirePublicWritableField(LostChunkCharacteristics.class, "buildingTypeId",
                "net.minecraft.resources.ResourceLocation");
        requirePublicWritableField(LostChunkCharacteristics.class, "buildingType",
                "mcjty.lostcities.api.ILostCityBuilding");
        requirePublicWritableField(LostChunkCharacteristics.class, "cityStyleId",
                "net.minecraft.resources.ResourceLocation");
        requirePublicWritableField(LostChunkCharacteristics.class, "cityStyle",
                "mcjty.lostcities.api.ILostCityCityStyle");
        requirePublicWritableField(LostChunkCharacteristics.class, "multiPos",
                "mcjty.lostcities.api.MultiPos");
        requirePublicWritableField(LostChunkCharacteristics.class, "multiBuildingId",
                "net.minecraft.resources.ResourceLocation");
        requirePublicWritableField(LostChunkCharacteristics.class, "multiBuilding",
                "mcjty.lostcities.api.ILostCityMultiBuilding");
        requirePublicWritableField(LostChunkCharacteristics.class, "rawPlannedRoadType",
                "mcjty.lostcities.worldgen.street.PlannedRoadType");
        requirePublicWritableField(LostChunkCharacteristics.class, "plannedRoadType",
                "mcjty.lostcities.worldgen.street.PlannedRoadType");
        requirePublicMethod(LostCityEvent.CharacteristicsEvent.class, "getCharacteristics",
                "mcjty.lostcities.api.LostChunkCharacteristics");
        requirePublicMethod(LostCityEvent.CharacteristicsEvent.class, "getWorld",
                "net.minecraft.world.level.WorldGenLevel");
        requirePublicMethod(LostCityEvent.CharacteristicsEvent.class, "getLostCities",
                "mcjty.lostcities.api.ILostCities");
        requirePublicMethod(LostCityEvent.CharacteristicsEvent.class, "getChunkX", "int");
        requirePublicMethod(LostCityEvent.CharacteristicsEvent.class, "getChunkZ", "int");
        requirePublicConstructor(MultiPos.class, int.class, int.class, int.class, int.class);

        // These profile members are used by createExpectedNativeProfile and
        // requireExactNativeProfile to build and compare the private profile.
        requirePublicConstructor(LostCityProfile.class, String.class, boolean.class);
        requirePublicMethod(LostCityProfile.class, "setDescription", "void", String.class);
        requirePublicMethod(LostCityProfile.class, "setExtraDescription", "void", String.class);
        requirePublicMethod(LostCityProfile.class, "setIconFile", "void", String.class);
        requirePublicMethod(LostCityProfile.class, "isPublic", "boolean");
        requirePublicMethod(LostCityProfile.class, "toJson", "com.google.gson.JsonObject", boolean.class);
        requirePublicWritableField(LostCityProfile.class, "EXPLOSION_CHANCE", "float");
        requirePublicWritableField(LostCityProfile.class, "MINI_EXPLOSION_CHANCE", "float");
        requirePublicWritableField(LostCityProfile.class, "RUIN_CHANCE", "float");
        requirePublicWritableField(LostCityProfile.class, "RUBBLELAYER", "boolean");
        requirePublicWritableField(LostCityProfile.class, "VINE_CHANCE", "float");
        requirePublicWritableField(
                LostCityProfile.class,
                "HIGHWAY_GENERATION_MODE",
                "mcjty.lostcities.config.HighwayGenerationMode");
        requirePublicWritableField(LostCityProfile.class, "HIGHWAY_DISTANCE_MASK", "int");
        requirePublicWritableField(
                LostCityProfile.class,
                "RAILWAY_SURFACE_STATIONS_ENABLED",
                "boolean");
        // profileFromClient is checked as a public, static, non-final String, which
        // bindExactNativeProfile reads before installing the profile.
        requirePublicStaticWritableField(Config.class, "profileFromClient", "java.lang.String");
        requirePublicStaticMethod(Config.class, "getProfileForDimension", "java.lang.String",
                ServerLevel.class, ResourceKey.class);
        requirePublicMethod(LostCityFeature.class, "cleanUp", "void");
        // The three road-type constants used by nativeRoadTypeFor and suppress must resolve and
        // have distinct names.
        if (Set.of(
                PlannedRoadType.NONE.name(),
                PlannedRoadType.SECONDARY.name(),
                PlannedRoadType.TERTIARY.name()).size() != 3)
        {
            throw new IllegalStateException("Lost Cities planned-road enum capability differs");
        }

        // Constants this bridge reads, such as MultiPos.SINGLE and ProfileSetup.STANDARD_PROFILES,
        // must be public static final fields of the listed types.
        requirePublicStaticFinalField(MultiPos.class, "SINGLE", "mcjty.lostcities.api.MultiPos");
        requirePublicStaticFinalField(
                ProfileSetup.class, "STANDARD_PROFILES", "java.util.Map");
        requirePublicStaticFinalField(
                Registration.class,
                "LOSTCITY_FEATURE",
                "net.neoforged.neoforge.registries.DeferredHolder");
        requirePublicStaticFinalField(
                PlannedRoadType.class,
                "NONE",
                "mcjty.lostcities.worldgen.street.PlannedRoadType");
        requirePublicStaticFinalField(
                PlannedRoadType.class,
                "SECONDARY",
                "mcjty.lostcities.worldgen.street.PlannedRoadType");
        requirePublicStaticFinalField(
                PlannedRoadType.class,
                "TERTIARY",
                "mcjty.lostcities.worldgen.street.PlannedRoadType");
        requirePublicStaticFinalField(
                HighwayGenerationMode.class,
                "LEGACY",
                "mcjty.lostcities.config.HighwayGenerationMode");
        requirePublicStaticFinalField(
                HighwayInfo.class, "NONE", "mcjty.lostcities.worldgen.highway.HighwayInfo");
    }

    /**
     * Accepts only a public instance method whose return type name matches exactly; getMethod also
     * finds inherited public methods. An absent method surfaces as NoSuchMethodException and is
     * reported as missing, while a present but different one is reported as differing.
     */
    private static void requirePublicMethod(
            Class<?> owner,
            String name,
            String returnType,
            Class<?>... parameters)
    {
        try
        {
            Method method = owner.getMethod(name, parameters);
            if (!Modifier.isPublic(method.getModifiers())
                    || Modifier.isStatic(method.getModifiers())
                    || !returnType.equals(method.getReturnType().getName()))
            {
                throw new IllegalStateException(
                        "Lost Cities method capability differs: " + owner.getName() + "#" + name);
            }
        }
        catch (ReflectiveOperationException | SecurityException exception)
        {
            throw new IllegalStateException(
                    "Missing Lost Cities method capability: " + owner.getName() + "#" + name,
                    exception);
        }
    }

    /**
     * Same lookup as requirePublicMethod, but the method must be static, as
     * Config.getProfileForDimension is.
     */
    private static void requirePublicStaticMethod(
            Class<?> owner,
            String name,
            String returnType,
            Class<?>... parameters)
    {
        try
        {
            Method method = owner.getMethod(name, parameters);
            if (!Modifier.isPublic(method.getModifiers())
                    || !Modifier.isStatic(method.getModifiers())
                    || !returnType.equals(method.getReturnType().getName()))
            {
                throw new IllegalStateException(
                        "Lost Cities static method capability differs: " + owner.getName() + "#" + name);
            }
        }
        catch (ReflectiveOperationException | SecurityException exception)
        {
            throw new IllegalStateException(
                    "Missing Lost Cities static method capability: " + owner.getName() + "#" + name,
                    exception);
        }
    }

    /**
     * Only the parameter types are checked, in order. getConstructor finds public constructors
     * only, so a missing or non-public constructor is reported as missing.
     */
    private static void requirePublicConstructor(Class<?> owner, Class<?>... parameters)
    {
        try
        {
            Constructor<?> constructor = owner.getConstructor(parameters);
            if (!Modifier.isPublic(constructor.getModifiers()))
            {
                throw new IllegalStateException(
                        "Lost Cities constructor capability differs: " + owner.getName());
            }
        }
        catch (ReflectiveOperationException | SecurityException exception)
        {
            throw new IllegalStateException(
                    "Missing Lost Cities constructor capability: " + owner.getName(), exception);
        }
    }

    /**
     * Loads the class through this bridge's class loader with initialize set to false, so its
     * static initializers do not run. A missing class or a linkage failure becomes an
     * IllegalStateException.
     */
    private static Class<?> requireClass(String name)
    {
        try
        {
            return Class.forName(name, false, LostCitiesImcBridge.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError exception)
        {
            throw new IllegalStateException("Missing runtime capability class: " + name, exception);
        }
    }

    /**
     * Public and final are required and static is forbidden: an instance field the bridge only
     * reads.
     */
    private static void requirePublicFinalField(Class<?> owner, String name, String typeName)
    {
        requireField(owner, name, typeName, Modifier.PUBLIC | Modifier.FINAL, Modifier.STATIC);
    }

    /**
     * Public is required and both static and final are forbidden: an instance field the bridge may
     * assign.
     */
    private static void requirePublicWritableField(Class<?> owner, String name, String typeName)
    {
        requireField(owner, name, typeName, Modifier.PUBLIC,
                Modifier.STATIC | Modifier.FINAL);
    }

    /**
     * Public and static are required and final is forbidden: a static field whose value can change
     * at runtime.
     */
    private static void requirePublicStaticWritableField(Class<?> owner, String name, String typeName)
    {
        requireField(owner, name, typeName,
                Modifier.PUBLIC | Modifier.STATIC, Modifier.FINAL);
    }

    /**
     * The forbidden mask is zero, so extra modifiers such as transient or volatile are tolerated
     * beyond public, static and final.
     */
    private static void requirePublicStaticFinalField(Class<?> owner, String name, String typeName)
    {
        requireField(owner, name, typeName,
                Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, 0);
    }

    /**
     * Tests modifiers with bit masks: every bit in requiredModifiers must be set and no bit in
     * forbiddenModifiers may be. For example, a public static field checked as writable has
     * PUBLIC|STATIC; masking with the forbidden STATIC|FINAL leaves STATIC, which is non-zero, so
     * the check fails. getField sees only public fields, inherited ones included.
     */
    private static void requireField(
            Class<?> owner,
            String name,
            String typeName,
            int requiredModifiers,
            int forbiddenModifiers)
    {
        try
        {
            Field field = owner.getField(name);
            int modifiers = field.getModifiers();
            if ((modifiers & requiredModifiers) != requiredModifiers
                    || (modifiers & forbiddenModifiers) != 0
                    || !typeName.equals(field.getType().getName()))
            {
                throw new IllegalStateException(
                        "Lost Cities field capability differs: " + owner.getName() + "#" + name);
            }
        }
        catch (ReflectiveOperationException | SecurityException exception)
        {
            throw new IllegalStateException(
                    "Missing Lost Cities field capability: " + owner.getName() + "#" + name,
                    exception);
        }
    }

    /**
     * Returns the root hash of the Overworld's pinned potential-structure-start policy.
     */
    public static String captureStructurePolicyRoot(Object apiObject, ServerLevel level)
    {
        requireApi(apiObject);
        requireOverworld(level);
        // A fresh pin is taken from the level on each call, and only its root hash string is
        // returned.
        return capturePolicy(level).rootHashSha256();
    }

    /**
     * Builds a conflict probe for the given policy root, then requires the probe to report that
     * same root hash. A caller therefore never receives a probe prepared against a different
     * policy.
     */
    public static PotentialStructureConflictProbe prepareStructureConflictProbe(
            Object apiObject, ServerLevel level, String policyRoot)
    {
        requireApi(apiObject);
        requireOverworld(level);
        PotentialStructureStartGuard.PolicyPin pin = new PotentialStructureStartGuard.PolicyPin(policyRoot);
        PotentialStructureConflictProbe probe = PotentialStructureStartGuard.prepare(level, pin);
        if (!pin.rootHashSha256().equals(probe.structurePolicyRootSha256()))
        {
            throw new IllegalStateException("Prepared potential-structure probe differs from its requested policy root");
        }
        return probe;
    }

    /**
     * compareAndSet lets only the first caller register; later bindOverworld calls find the flag
     * already true. LOWEST priority makes the listener run after higher-priority listeners, so its
     * writes to the characteristics are the ones that remain.
     */
    private static void registerEventListenerOnce()
    {
        if (EVENT_LISTENER_REGISTERED.compareAndSet(false, true))
        {
            NeoForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST, LostCitiesImcBridge::onCharacteristics);
        }
    }

    /**
     * Authorizes a Lost Cities building part by proving it belongs to a DTC decision for exactly
     * the chunk in info. Returning normally means the part is allowed; any mismatch throws.
     */
    public static void requireExactDtcPartContext(
            LostCityTerrainFeature feature,
            ChunkDriver driver,
            BuildingInfo info,
            IBuildingPart part)
    {
        java.util.Objects.requireNonNull(feature, "Lost Cities terrain feature");
        java.util.Objects.requireNonNull(driver, "Lost Cities ChunkDriver");
        java.util.Objects.requireNonNull(info, "building info");
        java.util.Objects.requireNonNull(part, "building part");
        // Placeholder so failure messages still name something when getName itself throws.
        String partId = "<unresolved>";
        // Stays null until the region is resolved. The catch uses this to choose between a plain
        // exception and failing the server's armed session.
        ServerLevel level = null;
        try
        {
            partId = java.util.Objects.requireNonNull(part.getName(), "part ID");
            // Only IDs in the b7_cities namespace whose path uses lowercase letters, digits and _
            // . / - pass. For example, "b7_cities:street_a" matches, while an uppercase path or
            // another namespace is rejected.
            if (!partId.matches("b7_cities:[a-z0-9_./-]+"))
            {
                throw new IllegalArgumentException("Not an exact DTC native part ID: " + partId);
            }
            // Requires the chunk-local generation region; a full level or any other world type is
            // rejected.
            if (!(info.provider.getWorld() instanceof WorldGenRegion region))
            {
                throw new IllegalStateException("DTC native part generation escaped the chunk-local WorldGenRegion");
            }
            level = region.getLevel();
            requireOverworld(level);
            // Cross-checks every handle against the others. The provider's feature, the feature's
            // driver and the driver's region must be the very objects given, and the primer's
            // chunk must equal info's coordinates.
            if (info.provider.getFeature() != feature
                    || feature.getDriver() != driver
                    || driver.getRegion() != info.provider.getWorld()
                    || driver.getPrimer() == null
                    || driver.getPrimer().getPos().x != info.coord.chunkX()
                    || driver.getPrimer().getPos().z != info.coord.chunkZ())
            {
                throw new IllegalStateException("DTC native part escaped its exact feature/driver/chunk identity");
            }
            // Reference comparison: only the single DTC_NATIVE_PROFILE instance passes, not an
            // equal copy.
            if (info.profile != DTC_NATIVE_PROFILE)
            {
                throw new IllegalStateException("DTC native part generation escaped the private profile identity");
            }
            if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.getServer()))
            {
                throw new IllegalStateException("DTC native part generation has no armed failure latch");
            }
            // A terraced target binding that holds a decision for this chunk takes precedence.
            // Otherwise the natural-city decision source below is consulted.
            DtcTerracedRuntimeTargetBinding targetBinding =
                    DtcTerracedRuntimeTargetBinding.current(level.getServer()).orElse(null);
            if (targetBinding != null)
            {
                targetBinding.requireRegion(region);
                DtcTerracedTargetDecisionSource.Decision targetDecision = targetBinding.decisionAt(
                        info.coord.chunkX(), info.coord.chunkZ()).orElse(null);
                if (targetDecision != null)
                {
                    targetBinding.requireGeneration(region, driver.getPrimer());
                    // Inside a terraced target chunk, a part is valid only while native parts are
                    // allowed and the decision is the native kind; any other terraced decision
                    // permits no native parts.
                    if (!DtcConfiguredFeatureWriteScopeCore.nativePartsAllowed()
                            || !(targetDecision instanceof DtcTerracedTargetDecisionSource.NativeDecision native_))
                    {
                        throw new IllegalStateException("A DTC native part has no exact typed native parent");
                    }
                    targetBinding.characteristics().requirePart(native_, info, part);
                    return;
                }
            }
            // From here the natural-city session decides, and a missing decision source is itself
            // a failure.
            NaturalCityChunkDecisionSource decisions =
                    NaturalCityMaterializationSessions.INSTANCE.decisions(level.getServer())
                            .orElseThrow(() -> new IllegalStateException("DTC native part generation has no persisted decision source"));
            NaturalCityChunkDecision decision = decisions.decisionFor(info.coord.chunkX(), info.coord.chunkZ());
            // Only MATERIALIZE chunks may receive DTC parts; any other action means the part has
            // no parent decision.
            if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE)
            {
                throw new IllegalStateException(
                        "Orphan DTC native part has no MATERIALIZE parent decision at "
                                + info.coord.chunkX() + "," + info.coord.chunkZ());
            }
            // A MATERIALIZE decision must carry both assets and a materialization; orElseThrow
            // turns a missing one into a failure.
            NativeAssetSelection assets = decision.assets().orElseThrow();
            NaturalCityChunkDecision.Materialization materialization = decision.materialization().orElseThrow();
            // A road-part materialization is satisfied by matching the single persisted street
            // part ID. No building or multibuilding checks apply to it.
            if (materialization.usesRoadPart())
            {
                if (!assets.streetPartId().equals(partId))
                {
                    throw new IllegalStateException("DTC road or footpath part differs from its persisted parent decision");
                }
                return;
            }
            if (!materialization.usesBuildingPart())
            {
                throw new IllegalStateException("Unsupported DTC materialization for native part: " + materialization);
            }
            // The building instance Lost Cities chose must carry exactly the persisted building
            // ID, compared as strings.
            if (info.buildingType == null || !assets.buildingId().equals(info.buildingType.getId().toString()))
            {
                throw new IllegalStateException("DTC building part differs from its persisted parent decision");
            }
            // Identity, not equality: the part object must be one of the floor entries of this
            // very BuildingInfo, from either floor array.
            if (!containsIdentity(info.floorTypes, part) && !containsIdentity(info.floorTypes2, part))
            {
                throw new IllegalStateException("DTC building part is not a floor of the selected native building instance");
            }
            // Last check for building parts, since road parts returned earlier.
            requireExactMultibuildingTile(info, assets);
        }
        catch (RuntimeException | LinkageError exception)
        {
            // Every failure lands here, including the checks thrown above. Before the level is
            // known there is no server to fail, so a plain exception is thrown. After that, fail
            // on the failure state builds the exception that is thrown.
            if (level == null)
            {
                throw new IllegalStateException(
                        "Exact DTC native-part authorization failed before server binding for "
                                + partId,
                        exception);
            }
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    level.getServer(),
                    "Exact DTC native-part authorization failed for " + partId,
                    exception);
        }
    }

    /**
     * Variant that checks the driver's current position.
     */
    public static boolean preservesCanonicalNativeBoundaryState(Object worldGenerator)
    {
        return preservesCanonicalNativeBoundaryState(worldGenerator, null, true);
    }

    /**
     * Checks an explicit position. A null position is rejected here rather than falling back to
     * the driver's current one.
     */
    public static boolean preservesCanonicalNativeBoundaryState(Object worldGenerator, BlockPos position)
    {
        return preservesCanonicalNativeBoundaryState(
                worldGenerator,
                java.util.Objects.requireNonNull(position, "native boundary position"),
                false);
    }

    /**
     * Returns false without any checks when no native materialization is active, leaving Lost
     * Cities behaviour unchanged. Otherwise the active world must be a WorldGenRegion; that check
     * sits outside the try because no level is known yet to fail.
     */
    private static boolean preservesCanonicalNativeBoundaryState(
            Object worldGenerator,
            BlockPos position,
            boolean useGeneratorCurrent)
    {
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive())
        {
            return false;
        }
        if (!(DtcConfiguredFeatureWriteScopeCore.activeWorld() instanceof WorldGenRegion region))
        {
            throw new IllegalStateException("Native Lost Cities boundary state has no active WorldGenRegion");
        }
        ServerLevel level = region.getLevel();
        try
        {
            requireOverworld(level);
            // The receiver must be a Lost Cities ChunkDriver, and its region and primer chunk must
            // equal the active region and that region's center chunk.
            if (!(worldGenerator instanceof ChunkDriver driver))
            {
                throw new IllegalStateException("Native Lost Cities boundary state reached a foreign receiver");
            }
            ChunkPos primerPosition = java.util.Objects.requireNonNull(
                    driver.getPrimer(), "Lost Cities ChunkDriver primer").getPos();
            ChunkPos activePosition = region.getCenter();
            if (driver.getRegion() != region
                    || primerPosition.x != activePosition.x
                    || primerPosition.z != activePosition.z)
            {
                throw new IllegalStateException(
                        "Native Lost Cities boundary state escaped its exact region/primer identity");
            }
            // Only the X and Z of the chosen position reach the core check; Y is not used.
            BlockPos boundaryPosition = useGeneratorCurrent ? driver.getCurrent() : position;
            return DtcConfiguredFeatureWriteScopeCore.preservesCanonicalNativeBoundaryState(
                    region,
                    primerPosition.x,
                    primerPosition.z,
                    boundaryPosition.getX(),
                    boundaryPosition.getZ());
        }
        catch (RuntimeException | LinkageError exception)
        {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    level.getServer(), "Native Lost Cities boundary-state authorization failed", exception);
        }
    }

    /**
     * Reference search. A null array counts as holding nothing, so the caller still goes on to
     * check its second array.
     */
    private static boolean containsIdentity(Object[] parts, Object part)
    {
        if (parts == null)
        {
            return false;
        }
        for (Object candidate : parts)
        {
            if (candidate == part)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A single-building decision must yield no multibuilding tile. A multibuilding decision must
     * yield a tile whose ID string, offsets and size all equal the persisted selection, with width
     * compared to w() and depth to h().
     */
    private static void requireExactMultibuildingTile(BuildingInfo info, NativeAssetSelection assets)
    {
        ILostChunkInfo.MultiBuildingInfo actualTile = info.getMultiBuildingInfo();
        if (!assets.isMultiBuilding())
        {
            if (actualTile != null)
            {
                throw new IllegalStateException(
                        "Single-building decision produced a native multibuilding tile");
            }
            return;
        }
        if (actualTile == null
                || !assets.multiBuildingId().orElseThrow().equals(actualTile.buildingType().toString())
                || assets.multiX() != actualTile.offsetX()
                || assets.multiZ() != actualTile.offsetZ()
                || assets.multiWidth() != actualTile.w()
                || assets.multiDepth() != actualTile.h())
        {
            throw new IllegalStateException(
                    "DTC multibuilding tile differs from its persisted parent decision");
        }
    }

    /**
     * Answers whether Lost Cities should leave highways out of a chunk. Any profile other than the
     * DTC instance answers false without further checks. For the DTC profile, the answer comes
     * from the terraced target binding or from the session decision, and a broken context fails
     * the session.
     */
    public static boolean excludesNativeHighway(
            ChunkCoord chunkCoordinate,
            IDimensionInfo dimensionProvider,
            LostCityProfile profile)
    {
        java.util.Objects.requireNonNull(chunkCoordinate, "Lost Cities highway chunk");
        java.util.Objects.requireNonNull(dimensionProvider, "Lost Cities dimension provider");
        java.util.Objects.requireNonNull(profile, "Lost Cities highway profile");
        if (profile != DTC_NATIVE_PROFILE)
        {
            return false;
        }
        // Resolved before the try, so a null world throws a NullPointerException directly instead
        // of going through the failure state, which has no level yet.
        ServerLevel level = java.util.Objects.requireNonNull(
                        dimensionProvider.getWorld(), "DTC highway query world")
                .getLevel();
        try
        {
            requireOverworld(level);
            // The chunk, the provider and the provider's profile must all agree on the Overworld
            // and on the DTC profile instance.
            if (!Level.OVERWORLD.equals(chunkCoordinate.dimension())
                    || !Level.OVERWORLD.equals(dimensionProvider.getType())
                    || dimensionProvider.getProfile() != DTC_NATIVE_PROFILE)
            {
                throw new IllegalStateException(
                        "DTC highway query escaped its exact Overworld/profile identity");
            }
            if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.getServer()))
            {
                throw new IllegalStateException("DTC highway exclusion has no armed failure latch");
            }
            DtcTerracedRuntimeTargetBinding targetBinding =
                    DtcTerracedRuntimeTargetBinding.current(level.getServer()).orElse(null);
            if (targetBinding != null)
            {
                targetBinding.requireLevel(level);
                // Any terraced decision at this chunk, of whatever kind, excludes native highways.
                if (targetBinding.decisionAt(
                        chunkCoordinate.chunkX(), chunkCoordinate.chunkZ()).isPresent())
                {
                    return true;
                }
            }
            NaturalCityMaterializationSessions.Binding binding =
                    NaturalCityMaterializationSessions.INSTANCE.binding(level.getServer())
                            .orElseThrow(() -> new IllegalStateException(
                                    "DTC highway exclusion has no atomic decision/policy binding"));
            // A null decision counts as a broken contract and fails the session.
            NaturalCityChunkDecision decision = java.util.Objects.requireNonNull(
                    binding.decisions().decisionFor(
                            chunkCoordinate.chunkX(), chunkCoordinate.chunkZ()),
                    "DTC highway chunk decision");
            // Only the decision's action decides; its materialization and assets are not
            // consulted.
            return decision.action().excludesNativeHighways();
        }
        catch (RuntimeException | LinkageError exception)
        {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    level.getServer(),
                    "Native highway exclusion contract failed at chunk "
                            + chunkCoordinate.chunkX() + "," + chunkCoordinate.chunkZ(),
                    exception);
        }
    }

    /**
     * Decides whether Lost Cities street foliage is suppressed for a chunk of the private native
     * profile; a malformed native context fails the armed session.
     */
    public static boolean excludesNativeStreetFoliage(
            LostCityTerrainFeature feature,
            ChunkDriver chunkDriver,
            BuildingInfo buildingInfo)
    {
        java.util.Objects.requireNonNull(buildingInfo, "native street building info");
        // Other profiles keep Lost Cities foliage untouched.
        if (buildingInfo.profile != DTC_NATIVE_PROFILE)
        {
            return false;
        }
        // Stays null until the region is resolved; while it is null, the catch throws a plain
        // exception instead of failing a session.
        ServerLevel level = null;
        try
        {
            if (!(buildingInfo.provider.getWorld() instanceof WorldGenRegion region))
            {
                throw new IllegalStateException(
                        "DTC street foliage escaped the chunk-local WorldGenRegion");
            }
            level = region.getLevel();
            requireOverworld(level);
            if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.getServer()))
            {
                throw new IllegalStateException("DTC street foliage has no armed failure latch");
            }
            DtcTerracedRuntimeTargetBinding targetBinding =
                    DtcTerracedRuntimeTargetBinding.current(level.getServer()).orElse(null);
            if (targetBinding != null)
            {
                targetBinding.requireRegion(region);
                // Any terraced decision at this chunk suppresses foliage, but only after the whole
                // feature, driver and chunk identity is confirmed. A mismatch fails instead of
                // answering.
                if (targetBinding.decisionAt(
                        buildingInfo.coord.chunkX(), buildingInfo.coord.chunkZ()).isPresent())
                {
                    targetBinding.requireGeneration(
                            region, java.util.Objects.requireNonNull(chunkDriver).getPrimer());
                    if (!Level.OVERWORLD.equals(buildingInfo.coord.dimension())
                            || !Level.OVERWORLD.equals(buildingInfo.provider.getType())
                            || buildingInfo.provider.getProfile() != DTC_NATIVE_PROFILE
                            || buildingInfo.provider.getFeature() != feature
                            || feature.getDriver() != chunkDriver
                            || chunkDriver.getRegion() != region
                            || chunkDriver.getPrimer().getPos().x != buildingInfo.coord.chunkX()
                            || chunkDriver.getPrimer().getPos().z != buildingInfo.coord.chunkZ())
                    {
                        throw new IllegalStateException(
                                "Typed DTC foliage escaped its exact native chunk identity");
                    }
                    return true;
                }
            }
            NaturalCityMaterializationSessions.Binding sessionBinding =
                    NaturalCityMaterializationSessions.INSTANCE
                            .binding(level.getServer())
                            .orElseThrow(() -> new IllegalStateException(
                                    "DTC street foliage has no atomic decision/policy binding"));
            NativeStreetFoliageContract contract = sessionBinding.nativeStreetFoliageContract();
            // The legacy contract returns false before the feature and driver are checked, so in
            // that mode either of them may be null.
            if (contract == NativeStreetFoliageContract.LEGACY_NATIVE)
            {
                return false;
            }
            java.util.Objects.requireNonNull(feature, "native street terrain feature");
            java.util.Objects.requireNonNull(chunkDriver, "native street chunk driver");

            // Same identity check as the terraced branch, plus a required non-null primer.
            if (!Level.OVERWORLD.equals(buildingInfo.coord.dimension())
                    || !Level.OVERWORLD.equals(buildingInfo.provider.getType())
                    || buildingInfo.provider.getProfile() != DTC_NATIVE_PROFILE
                    || buildingInfo.provider.getFeature() != feature
                    || feature.getDriver() != chunkDriver
                    || chunkDriver.getRegion() != region
                    || chunkDriver.getPrimer() == null
                    || chunkDriver.getPrimer().getPos().x != buildingInfo.coord.chunkX()
                    || chunkDriver.getPrimer().getPos().z != buildingInfo.coord.chunkZ())
            {
                throw new IllegalStateException("DTC street foliage escaped its exact profile/feature/driver/chunk identity");
            }
            NaturalCityChunkDecision decision =
                    java.util.Objects.requireNonNull(
                            sessionBinding.decisions().decisionFor(
                                    buildingInfo.coord.chunkX(),
                                    buildingInfo.coord.chunkZ()),
                            "native street chunk decision");
            // The contract decides, for this decision, whether foliage is suppressed.
            return contract.suppresses(decision);
        }
        catch (RuntimeException | LinkageError exception)
        {
            if (level == null)
            {
                throw new IllegalStateException("Native street foliage has no exact DTC world", exception);
            }
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    level.getServer(),
                    "Native street foliage contract failed at chunk "
                            + buildingInfo.coord.chunkX() + "," + buildingInfo.coord.chunkZ(),
                    exception);
        }
    }

    /**
     * Rewrites each Overworld chunk's characteristics from DTC decisions while the failure latch
     * is armed. Other dimensions and unarmed servers keep what Lost Cities computed. There are
     * three outcomes: a terraced native decision written by the target binding, a suppressed
     * non-city chunk, or a full MATERIALIZE selection.
     */
    private static void onCharacteristics(LostCityEvent.CharacteristicsEvent event)
    {
        ServerLevel level = event.getWorld().getLevel();
        if (!Level.OVERWORLD.equals(level.dimension()))
        {
            return;
        }
        if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.getServer()))
        {
            return;
        }

        LostChunkCharacteristics characteristics = event.getCharacteristics();
        try
        {
            DtcTerracedRuntimeTargetBinding targetBinding =
                    DtcTerracedRuntimeTargetBinding.current(level.getServer()).orElse(null);
            if (targetBinding != null)
            {
                targetBinding.requireLevel(level);
                DtcTerracedTargetDecisionSource.Decision targetDecision = targetBinding.decisionAt(
                        event.getChunkX(), event.getChunkZ()).orElse(null);
                // A native terraced decision is written by the binding's own characteristics
                // writer, and handling ends here.
                if (targetDecision instanceof DtcTerracedTargetDecisionSource.NativeDecision native_)
                {
                    targetBinding.characteristics().apply(native_, characteristics);
                    return;
                }
                // Any other terraced decision also owns the chunk and makes it non-city.
                if (targetDecision != null)
                {
                    suppress(characteristics);
                    return;
                }
            }
            NaturalCityMaterializationSessions.Binding binding =
                    NaturalCityMaterializationSessions.INSTANCE.binding(level.getServer())
                            .orElseThrow(() -> new IllegalStateException(
                                    "Armed DTC native session has no atomic decision/policy binding"));
            // A null decision counts as a broken contract.
            NaturalCityChunkDecision decision = java.util.Objects.requireNonNull(
                    binding.decisions().decisionFor(event.getChunkX(), event.getChunkZ()),
                    "natural-city chunk decision");
            if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE)
            {
                // Non-city is a complete negative answer, not a callback omission.
                suppress(characteristics);
                return;
            }

            NaturalCityChunkDecision.Materialization materialization = decision.materialization().orElseThrow();
            NativeAssetSelection assets = decision.assets().orElseThrow();
            MultiPos multiPos = multiPos(assets);
            // Assets are resolved first. If any is missing or mismatched, this throws before
            // isCity, cityLevel and the road fields are written.
            applyExactAssets(event, characteristics, assets, multiPos);

            characteristics.isCity = true;
            // Every MATERIALIZE decision must carry an identity; if it is absent, this throws and
            // the catch suppresses the chunk.
            MaterializedCityIdentity identity = decision.identity().orElseThrow();
            // -1 keeps the city level that Lost Cities already computed.
            if (identity.nativeCityLevel() != -1)
            {
                characteristics.cityLevel = identity.nativeCityLevel();
            }
            // Only materializations that use a building part allow a building on this chunk.
            characteristics.couldHaveBuilding = materialization.usesBuildingPart();

            // Both road fields receive the same value mapped by nativeRoadTypeFor.
            PlannedRoadType roadType = nativeRoadTypeFor(materialization);
            characteristics.rawPlannedRoadType = roadType;
            characteristics.plannedRoadType = roadType;

            // The footprint is computed only when debug logging is on, because this log line is
            // its only use.
            if (LOGGER.isDebugEnabled())
            {
                PotentialStructureStartGuardCore.Footprint footprint =
                        completeFootprint(event.getChunkX(), event.getChunkZ(), assets);
                LOGGER.debug(
                        "DTC_RUNTIME_NATIVE_SELECTION city_id={} chunk_x={} chunk_z={} "
                                + "form={} building_id={} multibuilding_id={} tile_x={} tile_z={} "
                                + "footprint_min_x={} footprint_min_z={} footprint_max_x={} "
                                + "footprint_max_z={} street_part_id={} structure_policy_root_sha256={}",
                        identity.id(),
                        event.getChunkX(),
                        event.getChunkZ(),
                        materialization,
                        assets.buildingId(),
                        assets.multiBuildingId().orElse("none"),
                        assets.multiX(),
                        assets.multiZ(),
                        footprint.minChunkX(),
                        footprint.minChunkZ(),
                        footprint.maxChunkX(),
                        footprint.maxChunkZ(),
                        assets.streetPartId(),
                        binding.structurePolicyRootSha256());
            }
        }
        catch (RuntimeException | LinkageError exception)
        {
            // Suppressed before rethrowing, so a failed chunk is left non-city, without roads or a
            // multibuilding, rather than half-applied.
            suppress(characteristics);
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    level.getServer(),
                    "CharacteristicsEvent contract failed at chunk "
                            + event.getChunkX() + "," + event.getChunkZ(),
                    exception);
        }
    }

    /**
     * Looks up the building and the city style in the Overworld information, requires the
     * building's prefersLonely to be exactly 0.0, and writes the asset fields. The multibuilding
     * fields are either both set after validation or both cleared.
     */
    private static void applyExactAssets(
            LostCityEvent.CharacteristicsEvent event,
            LostChunkCharacteristics characteristics,
            NativeAssetSelection assets,
            MultiPos multiPos)
    {
        ServerLevel level = event.getWorld().getLevel();
        // Information comes from the event's own API object for the event's level, not from the
        // stored api field.
        ILostCityInformation information = event.getLostCities().getLostInfo(level);
        if (information == null)
        {
            throw new IllegalStateException("Lost Cities exposes no bound Overworld information");
        }

        // ResourceLocation.parse throws on a malformed ID, which onCharacteristics catches like
        // any other failure.
        ResourceLocation buildingId = ResourceLocation.parse(assets.buildingId());
        ResourceLocation styleId = ResourceLocation.parse(assets.cityStyleId());
        ILostCityBuilding building = information.getBuildings().get(level, buildingId);
        ILostCityCityStyle style = information.getCityStyles().get(level, styleId);
        if (building == null || style == null)
        {
            throw new IllegalStateException(
                    "Exact DTC native assets are missing: building="
                            + buildingId + ", citystyle=" + styleId);
        }
        // Float.compare treats -0.0 as less than 0.0 and NaN as unequal to it, so only positive
        // zero passes.
        if (Float.compare(building.getPrefersLonely(), 0.0F) != 0)
        {
            throw new IllegalStateException("DTC native building must have prefersLonely exactly 0.0");
        }

        // Written only after both lookups and the prefersLonely check have succeeded.
        characteristics.buildingTypeId = buildingId;
        characteristics.buildingType = building;
        characteristics.cityStyleId = styleId;
        characteristics.cityStyle = style;
        characteristics.multiPos = multiPos;
        if (assets.multiBuildingId().isPresent())
        {
            ResourceLocation multiBuildingId = ResourceLocation.parse(assets.multiBuildingId().orElseThrow());
            ILostCityMultiBuilding multiBuilding = information.getMultiBuildings().get(level, multiBuildingId);
            // The registry entry must carry the requested ID, and its width and depth must equal
            // the persisted multiWidth and multiDepth.
            if (multiBuilding == null
                    || !multiBuildingId.equals(multiBuilding.getId())
                    || multiBuilding.getDimX() != assets.multiWidth()
                    || multiBuilding.getDimZ() != assets.multiDepth())
            {
                throw new IllegalStateException(
                        "Exact DTC native multibuilding is missing or has different dimensions: "
                                + multiBuildingId);
            }
            // The tile at the persisted offset must name the building chosen above. For example,
            // offset (1, 0) of a 2 by 1 multibuilding must return the persisted buildingId.
            String tileBuildingId = multiBuilding.getBuilding(assets.multiX(), assets.multiZ());
            if (!assets.buildingId().equals(tileBuildingId))
            {
                throw new IllegalStateException(
                        "Native multibuilding tile differs: expected=" + assets.buildingId()
                                + ", actual=" + tileBuildingId);
            }
            characteristics.multiBuildingId = multiBuildingId;
            characteristics.multiBuilding = multiBuilding;
        }
        else
        {
            // Cleared so that a multibuilding Lost Cities had set does not remain on a
            // single-building chunk.
            characteristics.multiBuildingId = null;
            characteristics.multiBuilding = null;
        }
    }

    /**
     * A multibuilding tile gets its offset inside the building followed by the building's width
     * and depth, in that argument order.
     */
    private static MultiPos multiPos(NativeAssetSelection assets)
    {
        // Single buildings use the shared SINGLE position.
        return assets.isMultiBuilding()
                ? new MultiPos(assets.multiX(), assets.multiZ(),
                        assets.multiWidth(), assets.multiDepth())
                : MultiPos.SINGLE;
    }

    /**
     * Gives the building's whole footprint in chunk coordinates: the chunk itself for a single
     * building, or for a multibuilding the rectangle whose minimum corner is this chunk minus its
     * tile offset. Example: chunk (10, 20), tile offset (1, 0) and size 2 by 3 give min (9, 20)
     * and max (10, 22). Exact arithmetic throws ArithmeticException on int overflow instead of
     * wrapping.
     */
    private static PotentialStructureStartGuardCore.Footprint completeFootprint(
            int chunkX, int chunkZ, NativeAssetSelection assets)
    {
        if (!assets.isMultiBuilding())
        {
            return new PotentialStructureStartGuardCore.Footprint(chunkX, chunkZ, chunkX, chunkZ);
        }
        int minX = Math.subtractExact(chunkX, assets.multiX());
        int minZ = Math.subtractExact(chunkZ, assets.multiZ());
        return new PotentialStructureStartGuardCore.Footprint(
                minX,
                minZ,
                Math.addExact(minX, assets.multiWidth() - 1),
                Math.addExact(minZ, assets.multiDepth() - 1));
    }

    /**
     * Pins the level's current potential-structure-start policy; the pin is used both for the root
     * hash and for the binding comparison.
     */
    private static PotentialStructureStartGuard.PolicyPin capturePolicy(ServerLevel level)
    {
        return PotentialStructureStartGuard.pin(level);
    }

    /**
     * Accepts only the exact instance stored by request, compared by reference. Before the
     * handshake api is null, so every call fails, even one passing a real Lost Cities object.
     */
    private static ILostCities requireApi(Object apiObject)
    {
        if (!(apiObject instanceof ILostCities requested) || requested != api)
        {
            throw new IllegalStateException(
                    "Lost Cities runtime binding did not receive the handshaken API instance");
        }
        return requested;
    }

    /**
     * A null level gives a NullPointerException; any dimension other than the Overworld gives an
     * IllegalArgumentException.
     */
    private static void requireOverworld(ServerLevel level)
    {
        java.util.Objects.requireNonNull(level, "server level");
        if (!Level.OVERWORLD.equals(level.dimension()))
        {
            throw new IllegalArgumentException("Lost Cities binding is restricted to the Overworld");
        }
    }

    /**
     * Marks a chunk as non-city with no building, no multibuilding and no planned roads. The
     * building type and city style fields are left as they were.
     */
    private static void suppress(LostChunkCharacteristics characteristics)
    {
        characteristics.isCity = false;
        characteristics.couldHaveBuilding = false;
        characteristics.multiPos = MultiPos.SINGLE;
        characteristics.multiBuilding = null;
        characteristics.multiBuildingId = null;
        characteristics.rawPlannedRoadType = PlannedRoadType.NONE;
        characteristics.plannedRoadType = PlannedRoadType.NONE;
    }

    /**
     * Maps STREET to SECONDARY and FOOTPATH to TERTIARY, while CITY_CHUNK, PARK, PARKING and PLAZA
     * map to NONE. Any other value throws, so each new materialization kind needs a case here.
     */
    private static PlannedRoadType nativeRoadTypeFor(
            NaturalCityChunkDecision.Materialization materialization)
    {
        java.util.Objects.requireNonNull(materialization, "materialization");
        if (materialization == NaturalCityChunkDecision.Materialization.CITY_CHUNK)
        {
            return PlannedRoadType.NONE;
        }
        if (materialization == NaturalCityChunkDecision.Materialization.STREET)
        {
            return PlannedRoadType.SECONDARY;
        }
        if (materialization == NaturalCityChunkDecision.Materialization.FOOTPATH)
        {
            return PlannedRoadType.TERTIARY;
        }
        if (materialization == NaturalCityChunkDecision.Materialization.PARK
                || materialization == NaturalCityChunkDecision.Materialization.PARKING
                || materialization == NaturalCityChunkDecision.Materialization.PLAZA)
        {
            return PlannedRoadType.NONE;
        }
        throw new IllegalStateException("Unsupported DTC materialization: " + materialization);
    }

    /**
     * Refuses a non-empty client profile override, installs the private profile, refuses a
     * different existing Overworld profile, then registers the dimension and verifies the result.
     * An active profile name that is null or already the private one is allowed.
     */
    private static void bindExactNativeProfile(ILostCities cities, ServerLevel level)
    {
        if (Config.profileFromClient != null && !Config.profileFromClient.isEmpty())
        {
            throw new IllegalStateException(
                    "DTC refuses a transient Lost Cities client-profile override");
        }
        installExactNativeProfile();
        String activeProfile = Config.getProfileForDimension(level, Level.OVERWORLD);
        if (activeProfile != null && !NATIVE_PROFILE.equals(activeProfile))
        {
            throw new IllegalStateException(
                    "DTC refuses to replace an existing Lost Cities Overworld profile: "
                            + activeProfile);
        }
        Registration.LOSTCITY_FEATURE.get().cleanUp();
        cities.registerDimension(level, Level.OVERWORLD, NATIVE_PROFILE);
        requireExactNativeProfile(level);
    }

    /**
     * putIfAbsent while holding the map's monitor. The first call adds the private instance, later
     * calls find that same instance and succeed, and any other object under the reserved name is
     * an error.
     */
    private static void installExactNativeProfile()
    {
        synchronized (ProfileSetup.STANDARD_PROFILES)
        {
            LostCityProfile existing = ProfileSetup.STANDARD_PROFILES.putIfAbsent(
                    NATIVE_PROFILE, DTC_NATIVE_PROFILE);
            if (existing != null && existing != DTC_NATIVE_PROFILE)
            {
                throw new IllegalStateException(
                        "Reserved DTC Lost Cities profile name is already owned by another instance");
            }
        }
    }

    /**
     * Builds a fresh profile with the exact values the bridge binds to. It is used once to create
     * DTC_NATIVE_PROFILE and again as the reference the live instance's JSON is compared against.
     */
    private static LostCityProfile createExpectedNativeProfile()
    {
        LostCityProfile profile = new LostCityProfile(NATIVE_PROFILE, false);
        profile.setDescription("Like default but no explosion damage");
        profile.setExtraDescription("Ruins and rubble are disabled and ravines are disabled in cities");
        profile.setIconFile("textures/gui/icon_nodamage.png");
        profile.EXPLOSION_CHANCE = 0.0F;
        profile.MINI_EXPLOSION_CHANCE = 0.0F;
        profile.RUIN_CHANCE = 0.0F;
        profile.RUBBLELAYER = false;
        profile.VINE_CHANCE = 0.0F;
        profile.HIGHWAY_GENERATION_MODE = HighwayGenerationMode.LEGACY;
        profile.HIGHWAY_DISTANCE_MASK = 0;
        profile.RAILWAY_SURFACE_STATIONS_ENABLED = false;
        return profile;
    }

    /**
     * Runs three checks after registration. The Overworld must resolve to the reserved name, and
     * that name must map to the very DTC_NATIVE_PROFILE object, which must not be public. Its JSON
     * must also equal that of a newly built expected profile, which catches any field changed on
     * the shared instance since creation.
     */
    private static void requireExactNativeProfile(ServerLevel level)
    {
        String activeName = Config.getProfileForDimension(level, Level.OVERWORLD);
        if (!NATIVE_PROFILE.equals(activeName))
        {
            throw new IllegalStateException(
                    "DTC native cities require the exact private Lost Cities profile; active="
                            + activeName);
        }
        LostCityProfile active = ProfileSetup.STANDARD_PROFILES.get(activeName);
        if (active != DTC_NATIVE_PROFILE || active.isPublic())
        {
            throw new IllegalStateException(
                    "Active Lost Cities profile is not the DTC-owned private instance");
        }
        if (!createExpectedNativeProfile().toJson(false).equals(active.toJson(false)))
        {
            throw new IllegalStateException(
                    "Active private Lost Cities profile values differ from the bound native contract");
        }
    }

    /**
     * True when both the building info and its dimension provider use the private native profile.
     */
    static boolean ownsNativeProfile(BuildingInfo buildingInfo)
    {
        return buildingInfo.profile == DTC_NATIVE_PROFILE
                && buildingInfo.provider.getProfile() == DTC_NATIVE_PROFILE;
    }

    /**
     * A compile-time constant, so its value is already in place when DTC_NATIVE_PROFILE's
     * initializer calls createExpectedNativeProfile during class initialization.
     */
    private static final String NATIVE_PROFILE = "dtc_cities_nodamage";
    /**
     * The single profile instance that every identity check in this bridge compares against with
     * ==; it is created once, during class initialization.
     */
    private static final LostCityProfile DTC_NATIVE_PROFILE = createExpectedNativeProfile();

    /**
     * Returns a JSON snapshot of the private profile's name, its ground level and its full
     * descriptor. Before building it, the profile's values must still match a freshly built
     * expected profile; otherwise this throws.
     */
    public static JsonObject nativeProfileSnapshotForOfflinePreflight()
    {
        JsonObject profileJson = DTC_NATIVE_PROFILE.toJson(false);
        if (!createExpectedNativeProfile().toJson(false).equals(profileJson))
        {
            throw new IllegalStateException(
                    "Private native profile changed before offline preflight");
        }

        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("profile_name", NATIVE_PROFILE);
        snapshot.addProperty("ground_level", DTC_NATIVE_PROFILE.GROUNDLEVEL);
        // Return a detached copy so callers cannot mutate the private profile's descriptor.
        snapshot.add("profile_json", profileJson.deepCopy());
        return snapshot;
    }
}

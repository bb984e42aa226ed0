/*
 * Restricts what configured features may write while overworld chunks generate, so a feature
 * placed in one chunk can only touch chunks its resolved authority allows. enter checks the
 * feature, the region, the failure and arming state and the materialization binding, then opens a
 * core scope under one of five authorities: terrain transition, procedural halo, exterior halo,
 * terraced, or the default binding. While that core scope is active, the allows* hooks for block
 * sets, ensureCanWrite, entities, scheduled ticks and postprocessing marks confirm the same region
 * and ask the core whether the destination chunk is permitted. The permits* methods filter
 * placement of the masked Lost Cities placed feature. Every failure goes through the shared
 * failure state, which builds the exception thrown.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.runtime.CapitalTerrainTransitionSelector;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.ticks.WorldGenTickAccess;

import org.slf4j.Logger;

/** Restricts configured-feature writes in the overworld to the chunks their resolved authority permits. */
public final class DtcConfiguredFeatureWriteScope {
    /**
     * Used only by the rim-selection trace in selectsTerrainTransition.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Feature-type id, compared with the feature registry key of an incoming configured feature to
     * detect the native Lost Cities feature.
     */
    private static final ResourceLocation LOST_CITY_FEATURE_ID = ResourceLocation.fromNamespaceAndPath("lostcities", "lostcity");
    /**
     * The same id names both the registered configured feature and the masked placed feature
     * looked up below.
     */
    private static final ResourceLocation LOST_CITY_CONFIGURED_ID = ResourceLocation.fromNamespaceAndPath("lostcities", "lostcities");
    private static final ResourceKey<ConfiguredFeature<?, ?>> LOST_CITY_CONFIGURED_KEY = ResourceKey.create(
            Registries.CONFIGURED_FEATURE, LOST_CITY_CONFIGURED_ID);
    private static final ResourceKey<PlacedFeature> LOST_CITY_PLACED_KEY = ResourceKey.create(
            Registries.PLACED_FEATURE, LOST_CITY_CONFIGURED_ID);
    /**
     * Feature type whose top-level placements skip the scope entirely; nested inside an active
     * scope it gets no such exemption.
     */
    private static final ResourceLocation ROAD_CORRIDOR_FEATURE_ID = ResourceLocation.fromNamespaceAndPath(
            "b7_roads", "corridor_road");

    /**
     * Static-only holder; never instantiated.
     */
    private DtcConfiguredFeatureWriteScope() {
    }

    /**
     * Callers must close the returned Scope when the feature finishes. A Scope with a null
     * delegate is a no-op, returned for non-region levels, other dimensions, top-level road
     * features, and unbound, unarmed servers. Check order matters: region and dimension
     * consistency for nested calls comes before the failure check, so a nested mismatch is
     * reported even after failure.
     */
    public static Scope enter(ConfiguredFeature<?, ?> configuredFeature, WorldGenLevel level, BlockPos origin) {
        Objects.requireNonNull(configuredFeature, "configured feature");
        Objects.requireNonNull(level, "worldgen level");
        Objects.requireNonNull(origin, "configured-feature origin");
        // Levels other than WorldGenRegion are only tolerated when no scope is open; a nested
        // feature switching to such a level is a failure.
        if (!(level instanceof WorldGenRegion region)) {
            if (DtcConfiguredFeatureWriteScopeCore.active()) {
                throw failActive("Nested configured feature changed the active WorldGenRegion", null);
            }
            return new Scope(null, null);
        }
        // A nested feature must write into the same region object as the scope already open,
        // compared by identity.
        if (DtcConfiguredFeatureWriteScopeCore.active() && DtcConfiguredFeatureWriteScopeCore.activeWorld() != region) {
            throw failActive("Nested configured feature changed the active WorldGenRegion", null);
        }
        MinecraftServer server = region.getLevel().getServer();
        // Only the overworld is scoped; reaching another dimension from inside an open scope is
        // treated as a failure.
        if (!Level.OVERWORLD.equals(region.getLevel().dimension())) {
            if (DtcConfiguredFeatureWriteScopeCore.active()) {
                throw failActive("Nested configured feature changed the active dimension", null);
            }
            return new Scope(null, null);
        }
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(server)) {
            throw fail(server, "Configured-feature write scope entered after failure", null);
        }
        // Skipping the road corridor applies only at top level, so a road feature nested inside a
        // scoped feature still runs under that scope's authority.
        if (!DtcConfiguredFeatureWriteScopeCore.active()
                && ROAD_CORRIDOR_FEATURE_ID.equals(BuiltInRegistries.FEATURE.getKey(configuredFeature.feature()))) {
            return new Scope(null, null);
        }
        NaturalCityMaterializationSessions.Binding binding = NaturalCityMaterializationSessions.INSTANCE.binding(
                server).orElse(null);
        boolean armed = NativeLostCitiesFailureState.INSTANCE.isArmed(server);
        // Binding and arming must agree: no binding and unarmed with nothing open is a no-op, no
        // binding while armed or nested fails, and a binding while unarmed fails below.
        if (binding == null) {
            if (armed || DtcConfiguredFeatureWriteScopeCore.active()) {
                throw fail(server, "Armed configured-feature write scope has no materialization binding", null);
            }
            return new Scope(null, null);
        }
        if (!armed) {
            throw fail(server, "Configured-feature write scope has an unarmed materialization binding", null);
        }
        try {
            // When a terraced target is bound, it must belong to this exact region before any
            // authority is chosen.
            DtcTerracedRuntimeTargetBinding terraced = DtcTerracedRuntimeTargetBinding.current(server).orElse(null);
            if (terraced != null) {
                terraced.requireRegion(region);
            }
            // True only for the registered Lost Cities configured feature; an alias of its feature
            // type throws here and is converted by the catch below.
            boolean native_ = exactNativeConfigured(region, configuredFeature);
            // Block to chunk coordinates floor toward negative infinity, e.g. x=37 gives 2 and
            // x=-1 gives -1.
            int chunkX = SectionPos.blockToSectionCoord(origin.getX());
            int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
            // The exact native feature must be placed at the region's center chunk; other features
            // may start anywhere.
            if (native_ && (region.getCenter().x != chunkX || region.getCenter().z != chunkZ)) {
                throw new IllegalStateException(
                        "Exact Lost Cities feature origin differs from the generation center at chunk "
                                + chunkX + "," + chunkZ);
            }
            // A terraced disposition is only looked up for the native feature; non-native features
            // keep a null disposition, which usesTerracedAuthority never dereferences.
            DtcConfiguredFeatureWriteScopeCore.TerracedDisposition disposition =
                    native_ && terraced != null ? terraced.dispositionFor(chunkX, chunkZ) : null;
            // With a terraced binding, non-native features always use terraced authority, and
            // native ones do so unless their chunk is OUTSIDE, in which case they drop to the
            // default binding authority.
            boolean terracedChunk = terraced != null && usesTerracedAuthority(native_, disposition);
            // Precedence among the native-only authorities: terrain transition first, then
            // procedural halo, then exterior halo, each tried only when the earlier ones did not
            // apply and no terraced binding exists.
            boolean terrainTransitionChunk = native_ && terraced == null
                    && selectsTerrainTransition(region, origin, binding);
            DtcFlatProceduralHaloSelection.Selected proceduralChunk = native_ && !terrainTransitionChunk
                    && terraced == null ? selectsProceduralHalo(region, origin, binding) : null;
            FlatCapitalHaloOwnership.VerifiedIndex exteriorIndex = native_ && !terrainTransitionChunk
                    && proceduralChunk == null && terraced == null
                    ? exteriorHaloReadback().orElse(null) : null;
            boolean exteriorChunk = exteriorIndex != null
                    && selectsExteriorHalo(region, origin, binding, exteriorIndex);
            // Each branch hands the core a per-chunk rule: the procedural halo allows only the
            // origin chunk, the exterior halo allows any chunk claimed as EXTERIOR_HALO, and the
            // terraced and default scopes consult their disposition or action for each chunk.
            DtcConfiguredFeatureWriteScopeCore.Scope delegate = terrainTransitionChunk
                    ? DtcConfiguredFeatureWriteScopeCore.enterTerrainTransition(region, binding,
                            origin.immutable(), chunkX, chunkZ, binding::actionFor)
                    : proceduralChunk != null
                    ? DtcConfiguredFeatureWriteScopeCore.enterExteriorHalo(region, proceduralChunk,
                            origin.immutable(), chunkX, chunkZ, (x, z) -> x == chunkX && z == chunkZ)
                    : exteriorChunk
                    ? DtcConfiguredFeatureWriteScopeCore.enterExteriorHalo(region, exteriorIndex,
                            origin.immutable(), chunkX, chunkZ,
                            (x, z) -> exteriorIndex.ownerAtChunk(x, z).filter(
                                    claim -> claim.kind() == FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO).isPresent())
                    : terracedChunk
                    ? DtcConfiguredFeatureWriteScopeCore.enterTerraced(region, terraced, origin.immutable(),
                            chunkX, chunkZ, native_, terraced::dispositionFor)
                    : DtcConfiguredFeatureWriteScopeCore.enter(region, binding, origin.immutable(),
                            chunkX, chunkZ, native_, binding::actionFor);
            return new Scope(server, delegate);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(server, "Configured-feature authority resolution failed", exception);
        }
    }

    /**
     * Placement filter for the masked Lost Cities feature. It returns false whenever the chunk is
     * out of its remit, and throws only once the failure state is set or when selection itself
     * errors.
     */
    public static boolean permitsTerrainTransition(PlacementContext context, BlockPos origin) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        WorldGenLevel level = Objects.requireNonNull(context.getLevel(), "placement level");
        if (!(level instanceof WorldGenRegion region) || !Level.OVERWORLD.equals(region.getLevel().dimension())) {
            return false;
        }
        MinecraftServer server = region.getLevel().getServer();
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(server)) {
            throw fail(server, "Terrain-transition placement entered after failure", null);
        }
        NaturalCityMaterializationSessions.Binding binding = NaturalCityMaterializationSessions.INSTANCE.binding(
                server).orElse(null);
        if (binding == null || !NativeLostCitiesFailureState.INSTANCE.isArmed(server)) {
            return false;
        }
        try {
            // With no top feature there is nothing to identify as the masked placement, so it is
            // not permitted.
            PlacedFeature top = context.topFeature().orElse(null);
            if (top == null) {
                return false;
            }
            // A registry missing the masked placed feature is a hard error rather than a silent
            // false.
            Holder.Reference<PlacedFeature> masked = region.registryAccess()
                    .lookupOrThrow(Registries.PLACED_FEATURE)
                    .get(LOST_CITY_PLACED_KEY)
                    .orElseThrow(() -> new IllegalStateException(
                            "Missing exact masked Lost Cities placed feature " + LOST_CITY_CONFIGURED_ID));
            // Identity comparison: only the registered placed-feature instance qualifies, not an
            // equal copy.
            if (top != masked.value()) {
                return false;
            }
            // An active terraced binding takes precedence over terrain transitions.
            if (DtcTerracedRuntimeTargetBinding.current(server).isPresent()) {
                return false;
            }
            return selectsTerrainTransition(region, origin, binding);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(server, "Terrain-transition placement selection failed", exception);
        }
    }

    /** Permits the masked Lost Cities placement only on chunks selected as procedural exterior halo. */
    public static boolean permitsProceduralHalo(PlacementContext context, BlockPos origin) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        if (!(context.getLevel() instanceof WorldGenRegion region)
                || !Level.OVERWORLD.equals(region.getLevel().dimension())) {
            return false;
        }
        MinecraftServer server = region.getLevel().getServer();
        // Unlike permitsTerrainTransition, an already failed server yields false here instead of
        // throwing.
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(server)
                || !NativeLostCitiesFailureState.INSTANCE.isArmed(server)) {
            return false;
        }
        // An active terraced binding takes precedence over the procedural halo.
        if (DtcTerracedRuntimeTargetBinding.current(server).isPresent()) {
            return false;
        }
        NaturalCityMaterializationSessions.Binding binding = NaturalCityMaterializationSessions.INSTANCE
                .binding(server).orElse(null);
        if (binding == null) {
            return false;
        }
        try {
            PlacedFeature top = context.topFeature().orElse(null);
            if (top == null) {
                return false;
            }
            Holder.Reference<PlacedFeature> masked = region.registryAccess()
                    .lookupOrThrow(Registries.PLACED_FEATURE)
                    .get(LOST_CITY_PLACED_KEY)
                    .orElseThrow(() -> new IllegalStateException(
                            "Missing exact masked Lost Cities placed feature " + LOST_CITY_CONFIGURED_ID));
            // Short-circuit order means halo selection, with its center and layout checks, only
            // runs for the masked feature.
            return top == masked.value() && selectsProceduralHalo(region, origin, binding) != null;
        } catch (RuntimeException | LinkageError exception) {
            throw fail(server, "Procedural exterior-halo placement selection failed", exception);
        }
    }

    /**
     * The readback index is checked before anything else, so with no index the method returns
     * false without touching the level or server state.
     */
    public static boolean permitsExteriorHalo(PlacementContext context, BlockPos origin) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        // Same test as the exterior-halo branch of enter, repeated at placement time.
        FlatCapitalHaloOwnership.VerifiedIndex index = exteriorHaloReadback().orElse(null);
        if (index == null) {
            return false;
        }
        WorldGenLevel level = Objects.requireNonNull(context.getLevel(), "placement level");
        if (!(level instanceof WorldGenRegion region) || !Level.OVERWORLD.equals(region.getLevel().dimension())) {
            return false;
        }
        MinecraftServer server = region.getLevel().getServer();
        try {
            PlacedFeature top = context.topFeature().orElse(null);
            if (top == null) {
                return false;
            }
            Holder.Reference<PlacedFeature> masked = region.registryAccess()
                    .lookupOrThrow(Registries.PLACED_FEATURE)
                    .get(LOST_CITY_PLACED_KEY)
                    .orElseThrow(() -> new IllegalStateException(
                            "Missing exact masked Lost Cities placed feature " + LOST_CITY_CONFIGURED_ID));
            // Here the failure and arming checks return false rather than throwing, and they run
            // only after the top feature matched.
            if (top != masked.value() || DtcTerracedRuntimeTargetBinding.current(server).isPresent()
                    || NativeLostCitiesFailureState.INSTANCE.isFailed(server)
                    || !NativeLostCitiesFailureState.INSTANCE.isArmed(server)) {
                return false;
            }
            NaturalCityMaterializationSessions.Binding binding = NaturalCityMaterializationSessions.INSTANCE
                    .binding(server).orElse(null);
            return binding != null && selectsExteriorHalo(region, origin, binding, index);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(server, "Exterior-halo placement selection failed", exception);
        }
    }

    /**
     * ensureCanWrite is the only hook that passes the exact block position to the core; the others
     * decide by chunk alone.
     */
    public static boolean allowsEnsureCanWrite(WorldGenRegion region, BlockPos pos) {
        return allows(region, pos, true);
    }

    /**
     * Block sets and entity additions share one chunk-only decision.
     */
    public static boolean allowsSetBlock(WorldGenRegion region, BlockPos pos) {
        return allows(region, pos, false);
    }

    public static boolean allowsAddFreshEntity(WorldGenRegion region, BlockPos pos) {
        return allows(region, pos, false);
    }

    /**
     * Outside an open scope, ticks pass unchecked. Inside one, the tick container must be this
     * region's own block or fluid tick access before the destination chunk is tested.
     */
    public static boolean allowsScheduledTick(WorldGenTickAccess<?> ticks, BlockPos pos) {
        Objects.requireNonNull(ticks, "WorldGenTickAccess");
        Objects.requireNonNull(pos, "side-effect destination");
        if (!DtcConfiguredFeatureWriteScopeCore.active()) {
            return true;
        }
        WorldGenRegion region = requireActiveRegion("scheduled tick");
        try {
            if (ticks != region.getBlockTicks() && ticks != region.getFluidTicks()) {
                throw new IllegalStateException(
                        "Scheduled tick reached a foreign WorldGenTickAccess receiver");
            }
            return allows(region, pos, false);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(region.getLevel().getServer(),
                    "Configured-feature scheduled-tick receiver validation failed", exception);
        }
    }

    /**
     * Outside an open scope, marks pass unchecked. Inside one, the target chunk must contain the
     * position and be the very chunk the active region holds there.
     */
    public static boolean allowsPostprocessingMark(ProtoChunk chunk, BlockPos pos) {
        Objects.requireNonNull(chunk, "ProtoChunk");
        Objects.requireNonNull(pos, "postprocessing destination");
        if (!DtcConfiguredFeatureWriteScopeCore.active()) {
            return true;
        }
        WorldGenRegion region = requireActiveRegion("postprocessing mark");
        try {
            ChunkPos actual = chunk.getPos();
            int chunkX = SectionPos.blockToSectionCoord(pos.getX());
            int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
            if (actual.x != chunkX || actual.z != chunkZ) {
                throw new IllegalStateException(
                        "Postprocessing position differs from the ProtoChunk receiver");
            }
            // Identity check: a ProtoChunk at the right coordinates but not owned by this region
            // is rejected.
            if (region.getChunk(actual.x, actual.z) != chunk) {
                throw new IllegalStateException(
                        "Postprocessing reached a foreign ProtoChunk receiver");
            }
            return allows(region, pos, false);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(region.getLevel().getServer(),
                    "Configured-feature postprocessing receiver validation failed", exception);
        }
    }

    /**
     * Shared decision for the region-level hooks; with no open scope every write is allowed.
     */
    private static boolean allows(WorldGenRegion region, BlockPos pos, boolean ensureCanWrite) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(pos, "write position");
        if (!DtcConfiguredFeatureWriteScopeCore.active()) {
            return true;
        }
        // Writes must target the region the open scope was entered with; any other region fails
        // the whole generation state.
        if (DtcConfiguredFeatureWriteScopeCore.activeWorld() != region) {
            throw failActive("Configured-feature write changed the active WorldGenRegion", null);
        }
        MinecraftServer server = region.getLevel().getServer();
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        try {
            return ensureCanWrite
                    ? DtcConfiguredFeatureWriteScopeCore.allowsEnsureCanWrite(region, pos, chunkX, chunkZ)
                    : DtcConfiguredFeatureWriteScopeCore.allowsSetBlock(region, chunkX, chunkZ);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(server, "Configured-feature destination decision failed at chunk "
                    + chunkX + "," + chunkZ, exception);
        }
    }

    /**
     * Returns false for any other feature type. For the Lost Cities type it demands the registered
     * instance with a NoneFeatureConfiguration config and throws otherwise, so a mismatch cannot
     * be silently treated as non-native.
     */
    private static boolean exactNativeConfigured(WorldGenRegion region, ConfiguredFeature<?, ?> configuredFeature) {
        ResourceLocation feature = BuiltInRegistries.FEATURE.getKey(configuredFeature.feature());
        if (!LOST_CITY_FEATURE_ID.equals(feature)) {
            return false;
        }
        Holder.Reference<ConfiguredFeature<?, ?>> registered = region.registryAccess()
                .lookupOrThrow(Registries.CONFIGURED_FEATURE)
                .get(LOST_CITY_CONFIGURED_KEY)
                .orElseThrow(() -> new IllegalStateException("Missing exact Lost Cities configured feature "
                        + LOST_CITY_CONFIGURED_ID));
        if (configuredFeature != registered.value()) {
            throw new IllegalStateException("Unbound alias reached the native Lost Cities feature type");
        }
        if (!(configuredFeature.config() instanceof NoneFeatureConfiguration)) {
            throw new IllegalStateException("Exact Lost Cities configured-feature identity changed shape");
        }
        return true;
    }

    /**
     * Only valid for the generation center chunk. It returns false with no surface binding and
     * throws when the capital layout was built for another seed or structure-policy hash than the
     * active binding.
     */
    private static boolean selectsTerrainTransition(WorldGenRegion region, BlockPos origin,
            NaturalCityMaterializationSessions.Binding binding) {
        int chunkX = SectionPos.blockToSectionCoord(origin.getX());
        int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
        if (region.getCenter().x != chunkX || region.getCenter().z != chunkZ) {
            throw new IllegalStateException(
                    "Terrain-transition placement origin differs from its generation center");
        }
        CitySurfaceRuntime.Binding surfaceBinding = CitySurfaceRuntime.INSTANCE
                .binding(region.getLevel().getServer()).orElse(null);
        if (surfaceBinding == null) {
            return false;
        }
        CapitalSettlementLayout layout = surfaceBinding.requireCapitalLayout();
        if (layout.worldSeed() != region.getSeed()
                || !layout.structurePolicyRootSha256().equals(binding.structurePolicyRootSha256())) {
            throw new IllegalStateException(
                    "Terrain-transition capital layout differs from the active world or structure policy");
        }
        boolean selected = CapitalTerrainTransitionSelector.select(layout, binding, chunkX, chunkZ)
                .isPresent();
        // Opt-in diagnostic controlled by a JVM system property; it never changes the returned
        // selection.
        if (Boolean.getBoolean("dtc.cities.traceFlatRim")) {
            // Trace only chunks that lie on an empty cell inside some capital's shape.
            CapitalCity rimCity = null;
            for (CapitalCity city : layout.capitals()) {
                // Offsets are computed in long so extreme chunk coordinates cannot overflow; e.g.
                // chunkX=Integer.MAX_VALUE with center -1 gives 2147483648, which fails the range
                // test and is skipped.
                long rx = (long) chunkX - city.centerChunkX();
                long rz = (long) chunkZ - city.centerChunkZ();
                if (rx >= Integer.MIN_VALUE && rx <= Integer.MAX_VALUE
                        && rz >= Integer.MIN_VALUE && rz <= Integer.MAX_VALUE
                        && city.shape().contains((int) rx, (int) rz)
                        && city.landUse(new CityChunk((int) rx, (int) rz)) == CityLandUse.EMPTY) {
                    rimCity = city;
                    break;
                }
            }
            // Logs only when the chunk sits on an EMPTY cell inside some capital's shape, and then
            // uses the first such capital found.
            if (rimCity != null) {
                StringBuilder neighborhood = new StringBuilder();
                // Writes the 3x3 neighbourhood row by row, dz outer and dx inner, as entries like
                // -1,-1=ACTION joined by semicolons.
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (!neighborhood.isEmpty()) {
                            neighborhood.append(';');
                        }
                        neighborhood.append(dx).append(',').append(dz).append('=')
                                .append(binding.actionFor(chunkX + dx, chunkZ + dz));
                    }
                }
                LOGGER.info("DTC_RIM_SELECT city={} chunk={},{} selected={} actions={}",
                        rimCity.id(), chunkX, chunkZ, selected, neighborhood);
            }
        }
        return selected;
    }

    /**
     * Returns the selection used to open a procedural-halo scope, or null when there is no surface
     * binding or the chunk is not OUTSIDE the binding. It throws on an off-center origin or a
     * layout for another seed or policy.
     */
    private static DtcFlatProceduralHaloSelection.Selected selectsProceduralHalo(WorldGenRegion region, BlockPos origin,
            NaturalCityMaterializationSessions.Binding binding) {
        int chunkX = SectionPos.blockToSectionCoord(origin.getX());
        int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
        if (region.getCenter().x != chunkX || region.getCenter().z != chunkZ) {
            throw new IllegalStateException("Flat exterior origin differs from generation center");
        }
        CitySurfaceRuntime.Binding surfaceBinding = CitySurfaceRuntime.INSTANCE.binding(
                region.getLevel().getServer()).orElse(null);
        if (surfaceBinding == null) {
            return null;
        }
        CapitalSettlementLayout layout = surfaceBinding.requireCapitalLayout();
        if (layout.worldSeed() != region.getSeed()
                || !layout.structurePolicyRootSha256().equals(binding.structurePolicyRootSha256())) {
            throw new IllegalStateException("Flat exterior layout differs from active world/policy");
        }
        // Only chunks the materialization binding leaves OUTSIDE can become procedural halo;
        // materialized or other chunks keep their normal authority.
        if (binding.actionFor(chunkX, chunkZ) != NaturalCityChunkDecision.Action.OUTSIDE) {
            return null;
        }
        return DtcFlatProceduralHaloSelection.select(surfaceBinding, chunkX, chunkZ).orElse(null);
    }

    /**
     * True only when the index claims the center chunk as EXTERIOR_HALO. It throws when the
     * layout's planner revision is below 14, the seed or policy hash differs, the index selection
     * does not match the layout, or the chunk is a MATERIALIZE root.
     */
    private static boolean selectsExteriorHalo(
            WorldGenRegion region,
            BlockPos origin,
            NaturalCityMaterializationSessions.Binding binding,
            FlatCapitalHaloOwnership.VerifiedIndex index
    ) {
        int chunkX = SectionPos.blockToSectionCoord(origin.getX());
        int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
        if (region.getCenter().x != chunkX || region.getCenter().z != chunkZ) {
            throw new IllegalStateException("Exterior-halo origin differs from the generation center");
        }
        CitySurfaceRuntime.Binding surfaceBinding = CitySurfaceRuntime.INSTANCE.binding(
                region.getLevel().getServer()).orElse(null);
        if (surfaceBinding == null) {
            return false;
        }
        CapitalSettlementLayout layout = surfaceBinding.requireCapitalLayout();
        if (layout.plannerRevision() < 14 || layout.worldSeed() != region.getSeed()
                || !layout.structurePolicyRootSha256().equals(binding.structurePolicyRootSha256())) {
            throw new IllegalStateException("Exterior-halo readback differs from the active world");
        }
        FlatCapitalHaloOwnership.Selection selection = index.selection();
        // Verifies the index was built from exactly this layout and policy before any claim in it
        // is trusted.
        selection.requireExactLayout(layout, surfaceBinding.policy(), selection.rootSha256());
        if (binding.actionFor(chunkX, chunkZ) == NaturalCityChunkDecision.Action.MATERIALIZE) {
            throw new IllegalStateException("Exterior halo overlaps a native materialization root");
        }
        return index.ownerAtChunk(chunkX, chunkZ)
                .filter(claim -> claim.kind() == FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO)
                .isPresent();
    }

    /**
     * Yields an empty Optional, so enter never takes the exterior-halo branch and
     * permitsExteriorHalo returns false.
     */
    static Optional<FlatCapitalHaloOwnership.VerifiedIndex> exteriorHaloReadback() {
        return Optional.empty();
    }

    /**
     * Package-visible decision used by enter. Non-native features always use terraced authority;
     * the native feature does so unless its disposition is OUTSIDE, and a null disposition for it
     * throws.
     */
    static boolean usesTerracedAuthority(
            boolean exactNativeConfigured,
            DtcConfiguredFeatureWriteScopeCore.TerracedDisposition disposition
    ) {
        if (!exactNativeConfigured) {
            return true;
        }
        // The exact native feature stays under terraced authority unless its chunk lies outside.
        return Objects.requireNonNull(disposition, "exact native terraced disposition")
                != DtcConfiguredFeatureWriteScopeCore.TerracedDisposition.OUTSIDE;
    }

    /**
     * Used by hooks that receive no region; throws, recording failure through failActive, when the
     * open scope has no WorldGenRegion.
     */
    private static WorldGenRegion requireActiveRegion(String context) {
        if (DtcConfiguredFeatureWriteScopeCore.activeWorld() instanceof WorldGenRegion region) {
            return region;
        }
        throw failActive("Configured-feature " + context + " has no active WorldGenRegion", null);
    }

    /**
     * When an active region gives a server, the failure is recorded in its state; otherwise a
     * plain exception is returned without touching any server state.
     */
    private static IllegalStateException failActive(String message, Throwable cause) {
        if (DtcConfiguredFeatureWriteScopeCore.activeWorld() instanceof WorldGenRegion region) {
            return fail(region.getLevel().getServer(), message, cause);
        }
        return new IllegalStateException(message, cause);
    }

    /**
     * Returns rather than throws so callers write throw fail(...) and the compiler sees the path
     * end.
     */
    private static IllegalStateException fail(MinecraftServer server, String message, Throwable cause) {
        return NativeLostCitiesFailureState.INSTANCE.fail(server, message, cause);
    }

    /**
     * Handle returned by enter for use in try-with-resources. A null delegate marks a no-op scope.
     * closed is set only after the delegate closes, so a close that fails leaves it unset.
     */
    public static final class Scope implements AutoCloseable {
        private final MinecraftServer server;
        private final DtcConfiguredFeatureWriteScopeCore.Scope delegate;
        private boolean closed;

        private Scope(MinecraftServer server, DtcConfiguredFeatureWriteScopeCore.Scope delegate) {
            this.server = server;
            this.delegate = delegate;
        }

        @Override
        public void close() {
            // No-op scopes may be closed any number of times.
            if (delegate == null) {
                return;
            }
            // A second close of a real scope is recorded as a failure, not ignored.
            if (closed) {
                throw fail(server, "Configured-feature write scope already closed", null);
            }
            try {
                delegate.close();
                closed = true;
            } catch (RuntimeException | LinkageError exception) {
                // A failing delegate close is reported as a change of scope ownership and sets the
                // failure state.
                throw fail(server, "Configured-feature write scope ownership changed", exception);
            }
        }
    }
}

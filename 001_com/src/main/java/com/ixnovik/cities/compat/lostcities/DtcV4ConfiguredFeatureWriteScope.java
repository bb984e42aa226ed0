/*
 * Keeps a per-thread stack of frames that describe the configured feature now placing blocks, and
 * checks each write against the top frame. `enter` pushes a frame only when the level is a
 * `WorldGenRegion` and the generator has a bound V4 plan. Otherwise it returns an inert `Scope`.
 * Each `Scope` must be closed in reverse order of entry, on the same thread. While a frame is
 * active, the `allows*` checks confine the exact city materialization feature to its active
 * current chunk. They keep other features out of reserved columns, with gateway exceptions for
 * road corridor features. Spring and lake features are refused in columns excluded from hydrology
 * or open breaks, and foreign fluid states are refused in hydrology-excluded columns. With no
 * frame, every check returns true.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.v4.DtcV4CityFeatures;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;
import com.ixnovik.cities.city.terrain.v4.PineGatewayExteriorSurface;
import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Confines every world write made by a single V4 configured feature.
 */
public final class DtcV4ConfiguredFeatureWriteScope {
    /**
     * Matched against the Feature registry key, not the configured entry, so every configured
     * variant of these feature types counts as environment breaking.
     */
    private static final Set<ResourceLocation> ENVIRONMENT_BREAKING_FEATURES = Set.of(
            ResourceLocation.fromNamespaceAndPath("minecraft", "spring_feature"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "lake"));
    /**
     * One id used twice: as the Feature registry id and as the configured-feature key, and both
     * must match for the city feature to be recognised.
     */
    private static final ResourceLocation V4_CITY_MATERIALIZATION_ID = ResourceLocation.fromNamespaceAndPath(
            "b7_cities",
            "v4_city_materialization");
    private static final ResourceKey<ConfiguredFeature<?, ?>> V4_CITY_MATERIALIZATION_CONFIGURED_KEY =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, V4_CITY_MATERIALIZATION_ID);
    /**
     * Top of the per-thread frame stack; each Frame links to the frame it nested in, which `close`
     * restores.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Shared across threads, so at most 60 blocked road-corridor writes are logged per JVM run.
     */
    private static final AtomicInteger ROAD_BLOCK_LOGS = new AtomicInteger();
    private static final ResourceLocation ROAD_CORRIDOR_FEATURE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_roads", "corridor_road");

    private DtcV4ConfiguredFeatureWriteScope() {
    }

    /**
     * Pushes a frame for a V4 feature and returns the Scope that pops it. A nested call must keep
     * the parent's exact region, generator and plan objects, or it throws.
     */
    public static Scope enter(
            ConfiguredFeature<?, ?> feature,
            ChunkGenerator generator,
            WorldGenLevel level) {
        Objects.requireNonNull(feature, "configured feature");
        Objects.requireNonNull(generator, "chunk generator");
        Objects.requireNonNull(level, "worldgen level");
        if (!(level instanceof WorldGenRegion region)) {
            // With an outer V4 frame active, switching to a non-region level is treated as an
            // error rather than getting an inert scope.
            if (ACTIVE.get() != null) {
                throw new IllegalStateException(
                        "Nested V4 configured feature changed its WorldGenRegion receiver");
            }
            return new Scope(null);
        }
        // Returns null for non-V4 generators and throws when a V4 generator has no bound plan yet.
        DtcV4CityTerrainPlan plan = DtcV4WorldgenReservationGuard.boundPlanOrNull(generator);
        if (plan == null) {
            if (ACTIVE.get() != null) {
                throw new IllegalStateException(
                        "Nested V4 configured feature changed to a non-V4 generator");
            }
            return new Scope(null);
        }
        Frame parent = ACTIVE.get();
        // Identity comparisons: a nested feature must run against the very same objects as its
        // parent frame.
        if (parent != null
                && (parent.region() != region
                || parent.generator() != generator
                || parent.providerPlan() != plan)) {
            throw new IllegalStateException(
                    "Nested V4 configured feature changed its bound world or terrain plan");
        }
        var featureId = BuiltInRegistries.FEATURE.getKey(feature.feature());
        // The three flags are fixed here once, so later checks never re-read the registries.
        Frame frame = new Frame(region, generator, plan,
                exactV4CityMaterializationConfigured(region, feature),
                ENVIRONMENT_BREAKING_FEATURES.contains(featureId),
                ROAD_CORRIDOR_FEATURE_ID.equals(featureId),
                parent);
        ACTIVE.set(frame);
        return new Scope(frame);
    }

    /**
     * Generic write check: passes with no frame, throws when the region is not the frame's region,
     * and otherwise defers to `allowsDestination`.
     */
    public static boolean allowsWrite(WorldGenRegion region, BlockPos pos) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(pos, "configured-feature destination");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return true;
        }
        if (frame.region() != region) {
            throw new IllegalStateException(
                    "V4 configured-feature write changed its WorldGenRegion receiver");
        }
        return allowsDestination(frame, pos);
    }

    /**
     * Preflight for a write claim. The exact city feature may claim any position in the region's
     * center chunk. Road corridor features always pass. Every other case goes through
     * `allowsDestination`. For example, block x=37 gives section 2 (37 >> 4), so it passes when
     * center.x is 2.
     */
    public static boolean allowsEnsureCanWrite(WorldGenRegion region, BlockPos pos) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(pos, "configured-feature preflight destination");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return true;
        }
        if (frame.region() != region) {
            throw new IllegalStateException(
                    "V4 configured-feature preflight changed its WorldGenRegion receiver");
        }
        // Chunk and section coordinates coincide in x and z, so comparing section coordinates with
        // the center chunk tests membership in that chunk.
        ChunkPos center = region.getCenter();
        if (allowsOwnedFeaturePreflight(
                frame.exactV4CityMaterializationConfigured(),
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()),
                center.x,
                center.z)) {
            return true;
        }
        // Road corridor features pass preflight; their individual block writes are checked later.
        if (frame.roadCorridorFeature()) {
            return true;
        }
        return allowsDestination(frame, pos);
    }

    /**
     * Checks destination first. A rejected road corridor write may still place a surface block in
     * a pine gateway exterior column, if `PineGatewayExteriorSurface` accepts the state. Accepted
     * writes then pass the fluid guard, unless they are the exact active city write.
     */
    public static boolean allowsSetBlock(WorldGenRegion region, BlockPos destination, BlockState state) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(destination, "configured-feature destination");
        Objects.requireNonNull(state, "configured-feature block state");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return true;
        }
        if (frame.region() != region) {
            throw new IllegalStateException(
                    "V4 configured-feature write changed its WorldGenRegion receiver");
        }
        if (!allowsDestination(frame, destination)) {
            int x = destination.getX();
            int z = destination.getZ();
            // This exception is tried only after `allowsDestination` has failed, so it can
            // re-allow road corridor writes but never block them.
            if (frame.roadCorridorFeature()
                    && DtcV4FeatureReservationSession.ownsPineGatewayExteriorSurface(
                    frame.generator(), x, z)) {
                return PineGatewayExteriorSurface.allowsSurface(region, destination, state);
            }
            return false;
        }
        // Any write other than the exact active city write may not place a state with a non-empty
        // fluid, such as water, in a hydrology-excluded column.
        if (!appliesForeignHydrologyGuard(
                frame.exactV4CityMaterializationConfigured(),
                exactActiveV4CityWrite(frame, destination))) {
            return true;
        }
        return allowsFluidStateAt(
                frame.providerPlan(),
                state,
                destination.getX(),
                destination.getZ());
    }

    /**
     * Uses only the destination rules; unlike the block checks, it takes no region and does no
     * region identity check.
     */
    public static boolean allowsSideEffect(BlockPos pos) {
        Objects.requireNonNull(pos, "configured-feature side-effect destination");
        Frame frame = ACTIVE.get();
        return frame == null || allowsDestination(frame, pos);
    }

    /**
     * Three stages in order: city-chunk confinement, the reserved-column check, then the
     * environment-breaking check. For example, a road corridor write to a reserved column outside
     * every gateway approach returns false and is logged.
     */
    private static boolean allowsDestination(Frame frame, BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        boolean exactActiveV4CityWrite = exactActiveV4CityWrite(frame, pos);
        // The exact city feature is refused anywhere outside its active current chunk.
        if (rejectsOwnedWriteOutsideActiveCurrentChunk(
                frame.exactV4CityMaterializationConfigured(),
                exactActiveV4CityWrite)) {
            return false;
        }
        // Past the previous step, a city-feature write is always active, so only other features
        // are tested against reserved columns here.
        if (treatsAsForeignReservationWrite(
                frame.exactV4CityMaterializationConfigured(),
                exactActiveV4CityWrite)
                && DtcV4FeatureReservationSession.blocksForeignFeatureAt(
                frame.generator(), x, z)) {
            // Road corridor features may still write inside an allowed gateway approach.
            if (!frame.roadCorridorFeature()
                    || !DtcV4FeatureReservationSession.allowsRoadCorridorWriteAt(
                    frame.generator(), x, z)) {
                // `incrementAndGet` runs only for road corridor features, so other blocked
                // features neither log nor use up the 60-entry budget.
                if (frame.roadCorridorFeature()
                        && ROAD_BLOCK_LOGS.incrementAndGet() <= 60) {
                    LogUtils.getLogger().info(
                            "DTC_CITIES_ROAD_CORRIDOR_WRITE_BLOCKED x={} y={} z={} "
                                    + "(reserved column outside every gateway approach)",
                            x, pos.getY(), z);
                }
                return false;
            }
        }
        // Non-breaking features pass; spring and lake features must avoid both hydrology-excluded
        // and open-break-excluded columns.
        return !frame.environmentBreakingFeature()
                || (!frame.providerPlan().excludesHydrology(x, z)
                && !frame.providerPlan().excludesOpenBreaks(x, z));
    }

    /**
     * An owned path may write only in its one currently generating chunk.
     */
    static boolean rejectsOwnedWriteOutsideActiveCurrentChunk(
            boolean exactV4CityFeature,
            boolean currentChunkActive) {
        // Rejects only for (true, false); a non-city feature is never rejected here.
        return exactV4CityFeature && !currentChunkActive;
    }

    /**
     * Owned-feature preflight may claim only its one current section.
     */
    static boolean allowsOwnedFeaturePreflight(
            boolean exactV4CityFeature,
            int anchorSectionX,
            int anchorSectionZ,
            int centerSectionX,
            int centerSectionZ) {
        // Only the exact city feature can take this shortcut, and only for its center section.
        return exactV4CityFeature
                && anchorSectionX == centerSectionX
                && anchorSectionZ == centerSectionZ;
    }

    /**
     * Requires the Feature to be the registered city Feature under the expected id. The configured
     * registry entry at the key must also be this exact object. Other configured features built on
     * the same Feature type are therefore treated as foreign.
     */
    private static boolean exactV4CityMaterializationConfigured(
            WorldGenRegion region,
            ConfiguredFeature<?, ?> feature) {
        if (feature.feature() != DtcV4CityFeatures.V4_CITY_MATERIALIZATION.get()
                || !V4_CITY_MATERIALIZATION_ID.equals(
                BuiltInRegistries.FEATURE.getKey(feature.feature()))) {
            return false;
        }
        var registry = region.registryAccess()
                .lookupOrThrow(Registries.CONFIGURED_FEATURE);
        return registry.get(V4_CITY_MATERIALIZATION_CONFIGURED_KEY)
                .map(reference -> reference.value() == feature)
                .orElse(false);
    }

    /**
     * True when the exact city feature writes inside its active current chunk.
     */
    private static boolean exactActiveV4CityWrite(Frame frame, BlockPos pos) {
        // Also requires the materialization session to permit this position for the region and
        // generator.
        return frame.exactV4CityMaterializationConfigured()
                && DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                frame.region(), frame.generator(), pos);
    }

    /**
     * Any write that is not an exact active city write counts as foreign.
     */
    static boolean treatsAsForeignReservationWrite(
            boolean exactV4CityFeature, boolean exactActiveCurrentChunkWrite) {
        // Returns false only for (true, true); any other combination is foreign.
        return !exactV4CityFeature || !exactActiveCurrentChunkWrite;
    }

    /**
     * The hydrology guard applies to foreign writes, not to the exact active V4 city write.
     */
    static boolean appliesForeignHydrologyGuard(
            boolean exactV4CityFeature, boolean exactActiveCurrentChunkWrite) {
        // Shares the foreign rule, so the fluid guard and the reservation check cover the same set
        // of writes.
        return treatsAsForeignReservationWrite(exactV4CityFeature, exactActiveCurrentChunkWrite);
    }

    /**
     * Rejects fluid states in columns that the plan excludes from hydrology.
     */
    static boolean allowsFluidStateAt(
            DtcV4CityTerrainPlan plan, BlockState state, int x, int z) {
        Objects.requireNonNull(plan, "V4 provider plan");
        Objects.requireNonNull(state, "configured-feature block state");
        // States with an empty fluid always pass; otherwise the column must not be
        // hydrology-excluded.
        return state.getFluidState().isEmpty() || !plan.excludesHydrology(x, z);
    }

    /**
     * Holds the frame pushed by `enter`, or null for an inert scope, whose `close` does nothing.
     */
    public static final class Scope implements AutoCloseable {
        private Frame frame;

        private Scope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            Frame entered = frame;
            if (entered == null) {
                return;
            }
            // Only the top frame may be closed; closing an outer scope before an inner one throws.
            if (ACTIVE.get() != entered) {
                throw new IllegalStateException("V4 configured-feature scopes closed out of order");
            }
            // Removes the entry when the outermost frame closes, leaving no value in the thread's
            // `ThreadLocal` slot.
            if (entered.previous() == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(entered.previous());
            }
            // Clearing the field makes a second `close` return early.
            frame = null;
        }
    }

    /**
     * One stack entry. `previous` links to the enclosing frame, and the flags are computed once by
     * `enter`.
     */
    private record Frame(
            WorldGenRegion region,
            ChunkGenerator generator,
            DtcV4CityTerrainPlan providerPlan,
            boolean exactV4CityMaterializationConfigured,
            boolean environmentBreakingFeature,
            boolean roadCorridorFeature,
            Frame previous) {
    }
}

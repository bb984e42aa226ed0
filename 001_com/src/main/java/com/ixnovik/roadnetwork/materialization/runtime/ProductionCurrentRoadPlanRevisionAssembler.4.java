/*
 * Holds the profile-station types and a chain of overloads used to set up a graded bridge over a
 * stretch of road-profile stations. HorizontalProfileStation records a station's x and z and its
 * horizontal run from the previous station, and ProfileStationKind labels each station. Each
 * overload of prepareReachableGradedBridge supplies one default and forwards everything else
 * unchanged to the next wider overload. The chain runs from the ravine entry points, through a
 * fixed RAVINE kind and a -1 station index, to a widest form that takes two further trailing
 * arguments. The parallel arrays and lists are never copied on the way down, so the final call
 * works on the caller's own objects.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import java.util.List;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * The compact constructor runs before the fields are assigned, so no station with an
     * out-of-range run can exist. For example, a run of 0 or 256 is accepted, while -1 or 257
     * throws IllegalArgumentException with the code INVALID_PROFILE_STATION_RUN.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // the horizontal run from the previous station must lie within 0..256 blocks
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * SURFACE is the only kind that is not engineered. BRIDGE_APPROACH, WATER, RAVINE and MOUNTAIN
     * all mark stations that call for built structure rather than plain ground.
     */
    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Compares against SURFACE alone, so a kind added to this enum later counts as engineered
         * unless this test is changed.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Shortest ravine entry point: it passes every argument through and adds null as the reason
     * holder, for callers that do not need a failure reason back.
     */
    private static boolean prepareReachableGradedRavineBridge(
            int index,
            List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] terrainIntegers,
            int[] decisiveXOffsets,
            int[] decisiveZOffsets,
            long[] decisiveKeys,
            int[] spannedStations,
            int[] engineeringDepths,
            int maximumEngineeringDepth,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints)
    {
        return prepareReachableGradedRavineBridge(
                index,
                stations,
                surfaces,
                kinds,
                terrainIntegers,
                decisiveXOffsets,
                decisiveZOffsets,
                decisiveKeys,
                spannedStations,
                engineeringDepths,
                maximumEngineeringDepth,
                roadClass,
                context,
                knownFootprints,
                null);
    }

    /**
     * Fixes the target kind to RAVINE, so the generic bridge path handles ravine stations. The
     * reason holder, which may be null, is forwarded as given.
     */
    private static boolean prepareReachableGradedRavineBridge(
            int index,
            List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] terrainIntegers,
            int[] decisiveXOffsets,
            int[] decisiveZOffsets,
            long[] decisiveKeys,
            int[] spannedStations,
            int[] engineeringDepths,
            int maximumEngineeringDepth,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            String[] reasonReference)
    {
        return prepareReachableGradedBridge(
                index,
                ProfileStationKind.RAVINE,
                stations,
                surfaces,
                kinds,
                terrainIntegers,
                decisiveXOffsets,
                decisiveZOffsets,
                decisiveKeys,
                spannedStations,
                engineeringDepths,
                maximumEngineeringDepth,
                roadClass,
                context,
                knownFootprints,
                reasonReference);
    }

    /**
     * Adds -1 as the target station index, a value that cannot be a valid list index. The rest of
     * the arguments pass through unchanged.
     */
    private static boolean prepareReachableGradedBridge(
            int index,
            ProfileStationKind targetKind,
            List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] terrainIntegers,
            int[] decisiveXOffsets,
            int[] decisiveZOffsets,
            long[] decisiveKeys,
            int[] spannedStations,
            int[] engineeringDepths,
            int maximumEngineeringDepth,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            String[] reasonReference)
    {
        return prepareReachableGradedBridge(
                index,
                targetKind,
                stations,
                surfaces,
                kinds,
                terrainIntegers,
                decisiveXOffsets,
                decisiveZOffsets,
                decisiveKeys,
                spannedStations,
                engineeringDepths,
                maximumEngineeringDepth,
                roadClass,
                context,
                knownFootprints,
                reasonReference,
                -1);
    }

    /**
     * Forwards to the widest overload and supplies null for its two trailing parameters. Arrays
     * are passed as references, so any writes made further down the chain are visible to the
     * caller.
     */
    private static boolean prepareReachableGradedBridge(
            int index,
            ProfileStationKind targetKind,
            List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] terrainIntegers,
            int[] decisiveXOffsets,
            int[] decisiveZOffsets,
            long[] decisiveKeys,
            int[] spannedStations,
            int[] engineeringDepths,
            int maximumEngineeringDepth,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            String[] reasonReference,
            int targetStationIndex)
    {
        return prepareReachableGradedBridge(
                index,
                targetKind,
                stations,
                surfaces,
                kinds,
                terrainIntegers,
                decisiveXOffsets,
                decisiveZOffsets,
                decisiveKeys,
                spannedStations,
                engineeringDepths,
                maximumEngineeringDepth,
                roadClass,
                context,
                knownFootprints,
                reasonReference,
                targetStationIndex,
                null,
                null);
    }

}

/*
 * Chooses the city ground level that Lost Cities should use for a chunk's BuildingInfo under the
 * DTC-owned native profile. selectedForNativeInfo returns null, meaning keep the native ground,
 * unless the chunk is in the Overworld and has a MATERIALIZE decision. Natural cities with a
 * native level other than -1 take their ground from the persisted surface. Capitals on planner
 * revision 15 or later take their persisted city ground, checked against any surface tile.
 * forNativeInfo applies that choice, and requireNativeDatum checks that an existing BuildingInfo
 * already holds it.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.Objects;
import java.util.OptionalInt;

import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

public final class DtcNativeCapitalGroundLevel {
    private DtcNativeCapitalGroundLevel() {}

    /**
     * A null selection falls back to the native ground Y that was passed in.
     */
    public static int forNativeInfo(BuildingInfo info, int nativeGroundY) {
        Integer selected = selectedForNativeInfo(info, nativeGroundY);
        return selected == null ? nativeGroundY : selected;
    }

    // Fails if a DTC-owned BuildingInfo kept a city ground level other than the selected one.
    public static void requireNativeDatum(BuildingInfo info) {
        Objects.requireNonNull(info, "native building info");
        if (!LostCitiesImcBridge.ownsNativeProfile(info)) {
            return;
        }
        // The profile's GROUNDLEVEL is passed as the fallback; the check only applies when a
        // ground level was actually selected.
        Integer selected = selectedForNativeInfo(info, info.provider.getProfile().GROUNDLEVEL);
        if (selected != null && info.getCityGroundLevel() != selected) {
            throw new IllegalStateException("Native DTC city BuildingInfo retained a stale city ground level");
        }
    }

    private static Integer selectedForNativeInfo(
        BuildingInfo info,
        int nativeGroundY
    ) {
        Objects.requireNonNull(info, "native building info");
        // The selector is only defined for the DTC-owned native profile.
        if (!LostCitiesImcBridge.ownsNativeProfile(info)) {
            return null;
        }
        // Native ground is kept outside Overworld generation.
        WorldGenLevel world = info.provider.getWorld();
        if (world == null || !Level.OVERWORLD.equals(world.getLevel().dimension())) {
            return null;
        }
        var server = world.getLevel().getServer();
        // With no decision session for the server, the native ground is kept.
        var decisions = NaturalCityMaterializationSessions.INSTANCE
            .decisions(server)
            .orElse(null);
        if (decisions == null) {
            return null;
        }
        int chunkX = info.coord.chunkX();
        int chunkZ = info.coord.chunkZ();
        var decision = decisions.decisionFor(chunkX, chunkZ);
        if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE) {
            return null;
        }
        var surface = CitySurfaceRuntime.INSTANCE.binding(server).orElseThrow(() ->
            new IllegalStateException(
                "Materialized DTC city has no persisted surface binding"));
        // A MATERIALIZE decision without an identity fails here with NoSuchElementException.
        var identity = decision.identity().orElseThrow();
        if (identity.kind() == MaterializedCityIdentity.Kind.NATURAL
            && identity.nativeCityLevel() != -1) {
            // Natural cities with a native level take their ground from the persisted surface.
            return surface.groundYFor(chunkX, chunkZ);
        }
        // A natural city whose native level is -1 falls through to here and keeps the native
        // ground, as does any other non-capital kind.
        if (identity.kind() != MaterializedCityIdentity.Kind.CAPITAL) {
            return null;
        }
        // Capitals planned before revision 15 keep the native ground.
        if (surface.requireCapitalLayout().plannerRevision() < 15) {
            return null;
        }
        int selected = selectedGroundY(
            nativeGroundY,
            surface.requireCapitalLayout(),
            decision,
            chunkX,
            chunkZ
        );
        // A chunk with no capital tile is accepted unchecked; a chunk with a tile must agree with
        // the selected ground.
        requireSurfaceTileAgreement(
            selected,
            surface.hasCapitalTile(chunkX, chunkZ)
                ? OptionalInt.of(surface.groundYFor(chunkX, chunkZ))
                : OptionalInt.empty()
        );
        return selected;
    }

    /**
     * Example: selected 80 with tile 80 passes, tile 79 throws, and an empty tile passes.
     */
    static void requireSurfaceTileAgreement(int selected,
            OptionalInt tileGroundY) {
        if (tileGroundY.isPresent() && tileGroundY.getAsInt() != selected) {
            throw new IllegalStateException(
                "Native capital ground differs from its exact surface tile");
        }
    }

    /**
     * Returns the native ground unchanged for pre-15 layouts or for decisions that are not capital
     * materializations; otherwise it returns the persisted city ground or throws.
     */
    public static int selectedGroundY(
        int nativeGroundY,
        CapitalSettlementLayout layout,
        NaturalCityChunkDecision decision,
        int chunkX,
        int chunkZ
    ) {
        Objects.requireNonNull(layout, "persisted capital layout");
        Objects.requireNonNull(decision, "native chunk decision");
        if (layout.plannerRevision() < 15
            || !isCapitalMaterialization(decision)) {
            return nativeGroundY;
        }
        var identity = decision.identity().orElseThrow();
        // Capitals on per-city ground must report native city level 0.
        if (identity.nativeCityLevel() != 0) {
            throw new IllegalStateException(
                "Per-city-ground capital has a nonzero native city level");
        }
        // Looks up the capital by ID and uses the first match in the layout.
        var city = layout.capitals().stream()
            .filter(candidate -> candidate.id().equals(identity.id()))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                "Native capital decision has no persisted city"));
        // Subtracts in long so that chunk minus centre cannot wrap before the range check.
        long localX = (long) chunkX - city.centerChunkX();
        long localZ = (long) chunkZ - city.centerChunkZ();
        if (localX < Integer.MIN_VALUE || localX > Integer.MAX_VALUE
            || localZ < Integer.MIN_VALUE || localZ > Integer.MAX_VALUE) {
            throw new IllegalStateException(
                "Native capital chunk lies outside its city coordinates");
        }
        var local = new CityChunk((int) localX, (int) localZ);
        // The accepted chunks are the footprint plus, when present, the road exit's outward chunk.
        if (!city.shape().chunks().contains(local)
            && !city.roadExit()
                .map(exit -> exit.outwardChunk().equals(local))
                .orElse(false)) {
            throw new IllegalStateException(
                "Native capital chunk is not in its persisted footprint");
        }
        // Every chunk of a capital, including its road exit, uses the city's persisted ground.
        return city.cityGroundY();
    }

    /**
     * The action is checked first, so decisions other than MATERIALIZE never reach the identity's
     * orElseThrow.
     */
    private static boolean isCapitalMaterialization(
        NaturalCityChunkDecision decision
    ) {
        return decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
            && decision.identity().orElseThrow().kind()
                == MaterializedCityIdentity.Kind.CAPITAL;
    }
}

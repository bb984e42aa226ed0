/*
 * A placement filter that lets a feature place in a chunk only when the natural-city decision
 * source marks that chunk MATERIALIZE. shouldPlace passes through a chain of gates: the level must
 * be a world-generation region of the overworld, the server must not already be marked failed, a
 * decision source must be present, and the origin must lie in the chunk being generated. A missing
 * source on an armed server, or any error while deciding, is handed to
 * NativeLostCitiesFailureState.fail and the exception it returns is thrown instead of returning
 * false.
 */
package com.ixnovik.cities.natural.materialization;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.mojang.serialization.MapCodec;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class NaturalCityMaskPlacement extends PlacementFilter {
    public static final MapCodec<NaturalCityMaskPlacement> CODEC =
            MapCodec.unit(NaturalCityMaskPlacement::new);

    /**
     * Supplies per-server decision sources; the codec always builds instances through the public
     * constructor, so decoded filters use the shared INSTANCE.
     */
    private final NaturalCityMaterializationSessions sessions;

    public NaturalCityMaskPlacement() {
        this(NaturalCityMaterializationSessions.INSTANCE);
    }

    /**
     * Package-visible so a sessions object other than the shared one can be supplied.
     */
    NaturalCityMaskPlacement(
            final NaturalCityMaterializationSessions sessions) {
        this.sessions = Objects.requireNonNull(sessions, "materialization sessions");
    }

    @Override
    protected boolean shouldPlace(
            final PlacementContext context, final RandomSource random, final BlockPos origin) {
        final PlacementContext requiredContext =
                Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        // Outside chunk generation the level is not a WorldGenRegion, and the filter places
        // nothing.
        if (!(requiredContext.getLevel() instanceof WorldGenRegion region)) {
            return false;
        }
        final ServerLevel level = region.getLevel();
        if (!Level.OVERWORLD.equals(level.dimension())) {
            return false;
        }
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(level.getServer())) {
            return false;
        }
        final NaturalCityChunkDecisionSource source =
                sessions.decisions(level.getServer()).orElse(null);
        // With no source, an armed server treats the gap as a failure, while an unarmed one just
        // skips the placement.
        if (source == null) {
            if (NativeLostCitiesFailureState.INSTANCE.isArmed(level.getServer())) {
                throw NativeLostCitiesFailureState.INSTANCE.fail(
                        level.getServer(),
                        "Armed natural-city placement session has no decision source",
                        null);
            }
            return false;
        }
        // Block-to-chunk conversion floors by 16, so x = 35 gives chunk 2 and x = -1 gives chunk
        // -1.
        final int chunkX = SectionPos.blockToSectionCoord(origin.getX());
        final int chunkZ = SectionPos.blockToSectionCoord(origin.getZ());
        final ChunkPos chunkPos = region.getCenter();
        // Only decide for the chunk this region is generating.
        if (chunkPos.x != chunkX || chunkPos.z != chunkZ) {
            return false;
        }
        // A null decision raises a NullPointerException that the catch below handles. LinkageError
        // is caught as well, so a missing class or method while deciding is reported the same way
        // as a runtime error. Any action other than MATERIALIZE yields false.
        try {
            return Objects.requireNonNull(
                            source.decisionFor(chunkX, chunkZ), "natural-city chunk decision")
                    .action()
                    == NaturalCityChunkDecision.Action.MATERIALIZE;
        } catch (final RuntimeException | LinkageError failure) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    level.getServer(),
                    "Natural-city placement decision failed at chunk "
                            + chunkX
                            + ","
                            + chunkZ,
                    failure);
        }
    }

    @Override
    public PlacementModifierType<?> type() {
        return DtcCityPlacementModifiers.NATURAL_CITY_MASK.get();
    }
}

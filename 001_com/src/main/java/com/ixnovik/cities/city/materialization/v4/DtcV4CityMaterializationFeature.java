/*
 * Hands the chunk now being generated to the V4 materialization session bound for its level and
 * generator. place returns false outside a WorldGenRegion, outside the overworld, or when the
 * generator needs no city plan. It throws when the generator is not the level's live one, when the
 * origin lies outside the centre chunk, or when no session is bound yet. Otherwise it returns the
 * binding's writeCurrentChunk result.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Delegates the current generation chunk to its bound V4 materialization session. */
public final class DtcV4CityMaterializationFeature
        extends Feature<NoneFeatureConfiguration> {
    private final DtcV4MaterializationSessions sessions;

    public DtcV4CityMaterializationFeature(
            Codec<NoneFeatureConfiguration> codec,
            DtcV4MaterializationSessions sessions) {
        super(codec);
        this.sessions = Objects.requireNonNull(sessions, "V4 materialization sessions");
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        Objects.requireNonNull(context, "feature context");
        if (!(context.level() instanceof WorldGenRegion region)) {
            return false;
        }
        ServerLevel level = region.getLevel();
        ChunkGenerator generator = context.chunkGenerator();
        if (!Level.OVERWORLD.equals(level.dimension())) {
            return false;
        }
        // Reference comparison, because findExact looks the session up by this exact level and
        // generator pair.
        if (level.getChunkSource().getGenerator() != generator) {
            throw new IllegalStateException("V4 city materialization feature received a"
                    + " non-live generator instance");
        }
        if (!DtcV4CityTerrainLifecycle.requiresCityPlan(generator)) {
            return false;
        }
        ChunkPos center = region.getCenter();
        // Converts block coordinates to chunk coordinates (floor division by 16), e.g. block x -17
        // becomes chunk -2.
        int originX = SectionPos.blockToSectionCoord(context.origin().getX());
        int originZ = SectionPos.blockToSectionCoord(context.origin().getZ());
        if (originX != center.x || originZ != center.z) {
            throw new IllegalStateException("V4 city materialization origin differs from"
                    + " the current generation chunk");
        }
        // The session must be bound before decoration reaches this chunk; placement order does not
        // create one.
        DtcV4MaterializationSessions.Binding binding = sessions
                .findExact(level, generator)
                .orElseThrow(() -> new IllegalStateException(
                        "V4 city materialization feature ran before its exact plan session"
                                + " bound"));
        return binding.writeCurrentChunk(region);
    }
}

/*
 * Supplies the natural-ground inputs for V4 city surface writes in the current chunk: road
 * corridor pieces from the level's generator, a per-column foreign-feature reservation test, and a
 * snapshot of existing surface blocks. capture collects the positions that may need natural ground
 * and passes a resolver to NaturalSurfaceSnapshot.capture. resolve reads each block and biome
 * through the CurrentChunkContext and asks DtcNaturalGroundMaterials whether the block is kept or
 * adapted. stateFor reads that snapshot afterwards, so capture has to run before adaptive writes
 * are resolved.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Natural-ground helpers for V4 city surface materialization.
 */
final class DtcV4NaturalGroundRuntime {
    private DtcV4NaturalGroundRuntime() {
    }

    /**
     * Returns an empty list when the region has no level, or when the live generator is not a
     * DtcV4ChunkGenerator with a corridor provider; callers then see no road pieces.
     */
    static List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces(
            DtcV4MaterializationSessions.CurrentChunkContext context
    ) {
        ServerLevel level = context.writeLevel().getLevel();
        if (level == null) {
            return List.of();
        }
        if (level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator
                && generator.hasRoadCorridorProvider()) {
            return generator.roadCorridorPieces(
                    context.currentChunkPos().x,
                    context.currentChunkPos().z);
        }
        return List.of();
    }

    /**
     * Returns 1 for columns reserved against foreign features, otherwise 0.
     */
    static IntBinaryOperator reservedColumns(WorldGenRegion region) {
        // The generator is read once when the operator is built, so later calls keep using it even
        // if the level's generator changes.
        ChunkGenerator generator = region.getLevel().getChunkSource().getGenerator();
        return (x, z) -> {
            try {
                return DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator, x, z)
                        ? 1
                        : 0;
            } catch (IllegalStateException orphanedWeakWorldgenState) {
                // An unresolved reservation state counts as an unreserved column.
                return 0;
            }
        };
    }

    /**
     * A write yields only when corridor pieces exist, the write has no road role, it is on the
     * SURFACE layer, and the corridor contract reports its X/Z column as paved; Y plays no part.
     */
    static boolean yieldsToRoadCorridor(
            List<DtcV4RoadCorridorContract.Piece> corridorPieces,
            V4PineCitySurfacePlan.SurfaceWrite write) {
        return !corridorPieces.isEmpty()
                && write.roadRole() == null
                && write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                && DtcV4RoadCorridorContract.pavedColumn(
                        corridorPieces,
                        write.position().x(),
                        write.position().z());
    }

    static DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot capture(
            DtcV4MaterializationSessions.CurrentChunkContext context,
            DtcV4CatalogTemplatePlan.ChunkKey key,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings
    ) {
        Objects.requireNonNull(context, "current-chunk context");
        Objects.requireNonNull(key, "current chunk");
        Objects.requireNonNull(surfaceWrites, "surface writes");
        Objects.requireNonNull(loadedBuildings, "loaded buildings");
        // LinkedHashSet drops duplicates from overlapping writes and buildings and keeps
        // first-seen order until Set.copyOf makes the sets unmodifiable.
        final LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        final LinkedHashSet<BlockPos> adaptiveSurfacePositions = new LinkedHashSet<>();
        // Only ADAPTABLE_NATURAL writes are sampled here; they join both the full set and the
        // adaptive subset, while building positions join only the full set.
        for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
            if (write.groundRole()
                    != V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL) {
                continue;
            }
            final CityBlockPoint position = write.position();
            final BlockPos naturalPosition = new BlockPos(
                    position.x(),
                    position.y(),
                    position.z());
            positions.add(naturalPosition);
            adaptiveSurfacePositions.add(naturalPosition);
        }
        for (DtcV4CatalogTemplateWriter.LoadedBuilding loadedBuilding : loadedBuildings) {
            positions.addAll(
                    Objects.requireNonNull(loadedBuilding, "loaded building")
                            .requiredNaturalSurfacePositions(key));
        }
        // Every position is resolved through the context during capture, so a position outside the
        // current chunk makes requireInside throw here.
        return DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot.capture(
                key,
                Set.copyOf(positions),
                Set.copyOf(adaptiveSurfacePositions),
                position -> resolve(context, position));
    }

    /**
     * FIXED writes return their planned state without touching the snapshot. Any other ground role
     * must have a captured sample, and that sample must be ADAPT_EXACT; a PRESERVE_EXISTING sample
     * throws.
     */
    static BlockState stateFor(
            V4PineCitySurfacePlan.SurfaceWrite write,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot snapshot) {
        Objects.requireNonNull(write, "surface write");
        Objects.requireNonNull(snapshot, "natural surface snapshot");
        if (write.groundRole() == V4PineCitySurfacePlan.GroundRole.FIXED) {
            return write.state();
        }
        final CityBlockPoint position = write.position();
        final var sample = snapshot.requireSample(
                new BlockPos(position.x(), position.y(), position.z()));
        if (sample.decision()
                != DtcV4CatalogTemplateWriter.NaturalSurfaceDecision.ADAPT_EXACT) {
            throw new IllegalStateException(
                    "Preserved natural surface reached the adaptive write path at "
                            + write.position());
        }
        return sample.state();
    }

    private static DtcV4CatalogTemplateWriter.NaturalSurfaceSample resolve(
            DtcV4MaterializationSessions.CurrentChunkContext context,
            BlockPos position) {
        // immutable() keeps a mutable BlockPos passed in from changing the stored key;
        // requireInside rejects columns outside the current chunk.
        final BlockPos surface =
                context.requireInside(Objects.requireNonNull(position, "natural surface position"))
                        .immutable();
        final BlockState existing = context.currentChunk().getBlockState(surface);
        // The biome comes from the region while the block state is read from the chunk itself; a
        // biome holder without a registry key is treated as an error.
        final Holder<Biome> biome = context.writeLevel().getBiome(surface);
        final Optional<ResourceKey<Biome>> biomeKey = biome.unwrapKey();
        if (biomeKey.isEmpty()) {
            throw new IllegalStateException(
                    "Natural city ground has an unbound public biome at " + surface);
        }
        // A null answer preserves the existing state; otherwise the surface adapts exactly.
        final BlockState preserved =
                DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(biome, existing);
        if (preserved == null) {
            return new DtcV4CatalogTemplateWriter.NaturalSurfaceSample(
                    existing,
                    Optional.of(biomeKey.orElseThrow()),
                    DtcV4CatalogTemplateWriter.NaturalSurfaceDecision.PRESERVE_EXISTING);
        }
        if (preserved != existing) {
            // The natural-ground API must retain the existing state exactly.
            throw new IllegalStateException(
                    "DTC natural-ground API replaced rather than retained state at " + surface);
        }
        // By the identity check above, the stored state is the same object as the existing block
        // state.
        return new DtcV4CatalogTemplateWriter.NaturalSurfaceSample(
                preserved,
                Optional.of(biomeKey.orElseThrow()),
                DtcV4CatalogTemplateWriter.NaturalSurfaceDecision.ADAPT_EXACT);
    }
}

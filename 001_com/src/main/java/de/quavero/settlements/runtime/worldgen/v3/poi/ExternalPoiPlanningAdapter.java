/*
 * Defines a single-method contract that returns the confirmed external structure starts for one
 * set of world-generation inputs. The nested context record bundles those inputs. Its constructor
 * requires every reference input to be present, and requires the blueprint and the structure state
 * to both report the supplied world seed, so implementations can assume one consistent seed across
 * everything they read.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Collects confirmed external structure starts from the supplied generation
 * inputs, whose seeds must all agree with the world seed.
 */
@FunctionalInterface
public interface ExternalPoiPlanningAdapter {

    /**
     * The only way to obtain a context is through the validating constructor below, so
     * implementations receive inputs that have already passed the null and seed checks.
     */
    List<ExternalPoiConnectionPlanner.ConfirmedStructureStart> collect(PlanningContext context);

    record PlanningContext(
            long worldSeed,
            ResourceKey<Level> dimension,
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            ChunkGenerator chunkGenerator,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            LevelHeightAccessor heightAccessor,
            WorldBlueprintV3 blueprint
    ) {
        public PlanningContext {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(registryAccess, "registry access");
            Objects.requireNonNull(structureState, "structure state");
            Objects.requireNonNull(chunkGenerator, "chunk generator");
            Objects.requireNonNull(randomState, "random state");
            Objects.requireNonNull(structureTemplateManager, "structure template manager");
            Objects.requireNonNull(heightAccessor, "height accessor");
            Objects.requireNonNull(blueprint, "V3 blueprint");
            // Both seed sources are compared against worldSeed separately: a blueprint for seed 42
            // paired with a structure state for seed 43 is rejected, even if worldSeed equals one
            // of them. worldSeed is a primitive, so it needs no null check.
            if (blueprint.worldSeed() != worldSeed
                    || structureState.getLevelSeed() != worldSeed) {
                throw new IllegalArgumentException("adapter context seed mismatch");
            }
        }
    }
}

/*
 * Decides by reflection whether a chunk generator or structure manager class still uses the base
 * implementations of the methods that detached terrain capture relies on. For generators, a
 * per-class cached check walks up from the concrete class and requires that the first class
 * declaring each of the five listed methods is NoiseBasedChunkGenerator itself; requireGenerator
 * applies that check and then casts. For structure managers, the public forWorldGenRegion method
 * must be declared by StructureManager. Reflection errors count as unsupported and are not passed
 * on.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Checks that the noise pipeline stage methods are declared by NoiseBasedChunkGenerator itself. */
public final class MinecraftTerrainCaptureCapability {
    /**
     * ClassValue caches one answer per class, so the reflective walk runs once per generator
     * class; a class outside the NoiseBasedChunkGenerator hierarchy yields false at once.
     */
    private static final ClassValue<Boolean> NATIVE_NOISE_PIPELINE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (!NoiseBasedChunkGenerator.class.isAssignableFrom(type)) {
                return false;
            }
            try {
                // All five lookups must pass, and each parameter list must match the declaration
                // exactly; generatorSettings is looked up with no parameters.
                return declaredByNative(type, "createBiomes", RandomState.class,
                        Blender.class, StructureManager.class, ChunkAccess.class)
                        && declaredByNative(type, "fillFromNoise", Blender.class,
                        RandomState.class, StructureManager.class, ChunkAccess.class)
                        && declaredByNative(type, "buildSurface", ChunkAccess.class,
                        WorldGenerationContext.class, RandomState.class,
                        StructureManager.class, BiomeManager.class,
                        Registry.class, Blender.class)
                        && declaredByNative(type, "applyCarvers", WorldGenRegion.class,
                        long.class, RandomState.class, BiomeManager.class,
                        StructureManager.class, ChunkAccess.class)
                        && declaredByNative(type, "generatorSettings");
            } catch (SecurityException | LinkageError exception) {
                // A class that cannot be resolved or inspected while reflecting is reported as
                // unsupported instead of failing the caller.
                return false;
            }
        }
    };

    private MinecraftTerrainCaptureCapability() {
    }

    public static boolean supportsGeneratorClass(Class<?> generatorClass) {
        Objects.requireNonNull(generatorClass, "generatorClass");
        return NATIVE_NOISE_PIPELINE.get(generatorClass);
    }

    public static NoiseBasedChunkGenerator requireGenerator(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "generator");
        if (!supportsGeneratorClass(generator.getClass())) {
            throw new IllegalArgumentException(
                    "Detached terrain capture requires unmodified Minecraft 26.1.2 NoiseBasedChunkGenerator stage methods");
        }
        // The cast cannot fail here, since a supported class is assignable to
        // NoiseBasedChunkGenerator.
        return (NoiseBasedChunkGenerator) generator;
    }

    /** Rejects a subclass that overrides the StructureManager world-gen region view. */
    public static void requireStructureManager(StructureManager manager) {
        Objects.requireNonNull(manager, "structureManager");
        if (!supportsStructureManagerClass(manager.getClass())) {
            throw new IllegalArgumentException(
                    "Detached terrain capture rejects an overridden structure manager");
        }
    }

    public static boolean supportsStructureManagerClass(Class<?> structureManagerClass) {
        Objects.requireNonNull(structureManagerClass, "structureManagerClass");
        if (!StructureManager.class.isAssignableFrom(structureManagerClass)) {
            return false;
        }
        try {
            // getMethod sees public methods, inherited ones included, so a subclass override
            // reports the subclass as declaring class and the check returns false.
            return structureManagerClass
                    .getMethod("forWorldGenRegion", WorldGenRegion.class)
                    .getDeclaringClass() == StructureManager.class;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (SecurityException | LinkageError exception) {
            return false;
        }
    }

    private static boolean declaredByNative(Class<?> type, String methodName,
                                            Class<?>... parametersTypes) {
        // Walks from the concrete class toward Object, and the first class that declares the
        // method decides the result. An override in any subclass below NoiseBasedChunkGenerator
        // therefore returns false, and so does a method found in no class.
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(methodName, parametersTypes)
                        .getDeclaringClass() == NoiseBasedChunkGenerator.class;
            } catch (NoSuchMethodException exception) {
                current = current.getSuperclass();
            }
        }
        return false;
    }
}

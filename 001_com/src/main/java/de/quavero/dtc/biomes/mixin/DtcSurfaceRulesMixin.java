/*
 * During the host's surface build of a noise chunk, the redirect swaps out the settings' surface
 * rule. For a V4 generator it creates a river surface pass for the chunk, parks it in the
 * per-thread slot and returns rules driven by that pass. For any other generator it clears the
 * slot and hands the settings' own rule to DtcSurfaceRules.forGenerator. When buildSurface
 * returns, the injected handler takes the parked pass, clears the slot and stores the pass's
 * finished river ground on the chunk. The thread-local links the two hooks, so both must run
 * within the same buildSurface call on the same thread.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.worldgen.DtcRiverSurfacePass;
import de.quavero.dtc.biomes.worldgen.DtcSurfaceRules;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.Registry;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the DTC surface rules to the host's surface pass and stores the V4 river ground on the chunk. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class DtcSurfaceRulesMixin {
    /** The V4 river pass of the chunk whose surface this thread is building. */
    @Unique
    private static final ThreadLocal<DtcRiverSurfacePass> dtcBiomes$riverPass = new ThreadLocal<>();

    /**
     * The handler takes the redirected call's receiver first, followed by the captured
     * buildSurface arguments in order.
     */
    @Redirect(method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;surfaceRule()Lnet/minecraft/world/level/levelgen/SurfaceRules$RuleSource;"))
    private SurfaceRules.RuleSource dtcBiomes$surfaceRule(NoiseGeneratorSettings settings, ChunkAccess chunk,
            WorldGenerationContext context, RandomState random, StructureManager structures, BiomeManager biomeManager,
            Registry<Biome> biomes, Blender blender) {
        // The cast through Object is needed because the mixin class is unrelated to
        // DtcV4ChunkGenerator at compile time; at runtime this is the generator instance.
        if ((Object) this instanceof DtcV4ChunkGenerator generator) {
            // The ground data builder is keyed by the chunk's x and z chunk coordinates.
            DtcRiverSurfacePass pass = new DtcRiverSurfacePass(chunk, (DtcV4BiomeSource) generator.getBiomeSource(),
                    new DtcRiverGroundData.Builder(chunk.getPos().x, chunk.getPos().z));
            // Setting the slot here replaces any pass left over from a V4 build that threw.
            dtcBiomes$riverPass.set(pass);
            return DtcSurfaceRules.forRiverSurfacePass(pass);
        }
        // A pass left by a V4 build that threw must not be stored on this chunk.
        dtcBiomes$riverPass.remove();
        return DtcSurfaceRules.forGenerator((ChunkGenerator) (Object) this, settings.surfaceRule());
    }

    @Inject(method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @At("RETURN"))
    private void dtcBiomes$storeRiverGround(ChunkAccess chunk, WorldGenerationContext context, RandomState random,
            StructureManager structures, BiomeManager biomeManager, Registry<Biome> biomes, Blender blender,
            CallbackInfo callback) {
        // An empty slot means a non-V4 generator, so nothing is stored.
        DtcRiverSurfacePass pass = dtcBiomes$riverPass.get();
        if (pass != null) {
            // The slot is cleared before finish runs, so if finish or setData throws, no stale
            // pass is left for the thread's next chunk.
            dtcBiomes$riverPass.remove();
            chunk.setData(DtcRiverGroundAttachments.GROUND.get(), pass.finish());
        }
    }
}

/*
 * Makes Sodium's LevelSlice serve as a DtcRenderBiomeView. After copyData, it gathers the
 * river-ground data of each cloned section into a 3-by-3 grid of chunk columns centred on the
 * origin and stores it as a snapshot, and reset clears that snapshot again. Biome queries read
 * Sodium's biome slice directly. Ground queries use the biome's own classification when it has
 * custom textures and otherwise fall back to the ground snapshot. Each entry point catches
 * LinkageError and RuntimeException and falls back to EMPTY, BASE or UNAVAILABLE.
 */
package de.quavero.dtc.biomes.mixin.compat;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundSnapshot;
import de.quavero.dtc.biomes.client.render.DtcVisualBiome;

import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class DtcSodiumLevelSliceMixin implements DtcRenderBiomeView {
    @Shadow @Final private LevelBiomeSlice biomeSlice;
    /**
     * Starts EMPTY so ground queries work before the first copy.
     */
    @Unique private DtcRiverGroundSnapshot dtc$ground = DtcRiverGroundSnapshot.EMPTY;

    @Inject(method = "copyData", at = @At("RETURN"))
    private void dtc$copyGround(ChunkRenderContext context, CallbackInfo ci) {
        // Cleared first so a failure partway through leaves EMPTY rather than the previous copy's
        // data.
        dtc$ground = DtcRiverGroundSnapshot.EMPTY;
        try {
            // Subtracting one puts the origin chunk at grid cell 1; for example, origin x 10 gives
            // originX 9, so a section at x 11 gets dx 2.
            int originX = context.getOrigin().x() - 1;
            int originZ = context.getOrigin().z() - 1;
            // Nine slots, one per chunk column, so sections at different heights of the same
            // column share a slot.
            DtcRiverGroundData[] ground = new DtcRiverGroundData[9];
            for (ClonedChunkSection section : context.getSections()) {
                if (!(section instanceof DtcRiverGroundCarrier carrier))
                    continue;
                DtcRiverGroundData value = carrier.dtc$riverGroundData();
                if (value == null)
                    continue;
                int dx = section.getPosition().x() - originX;
                int dz = section.getPosition().z() - originZ;
                // Sections outside the three-by-three neighbourhood are ignored.
                if (dx < 0 || dx >= 3 || dz < 0 || dz >= 3)
                    continue;
                // Row-major index: for example, dx 2 and dz 1 give slot 5.
                int index = dx + dz * 3;
                // Vertical sections of one chunk may share a slot when they are the same object or
                // have equal entries; otherwise the throw is caught below and the snapshot stays
                // EMPTY.
                if (ground[index] != null && ground[index] != value
                        && !ground[index].entries().equals(value.entries()))
                    throw new IllegalStateException("Sodium section copies disagree on ground provenance");
                ground[index] = value;
            }
            dtc$ground = new DtcRiverGroundSnapshot(originX, originZ, ground);
        } catch (LinkageError | RuntimeException e) {
            dtc$ground = DtcRiverGroundSnapshot.EMPTY;
        }
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void dtc$clearGround(CallbackInfo ci) {
        dtc$ground = DtcRiverGroundSnapshot.EMPTY;
    }

    @Override
    public final DtcVisualBiome dtc$getGroundVisualBiome(BlockPos position, BlockState state) {
        try {
            Holder<Biome> biome = dtc$publicBiome(biomeSlice, position);
            DtcVisualBiome baseline = DtcVisualBiome.fromPublicHolder(biome);
            // The ground snapshot is consulted only when the biome at the position has no custom
            // textures of its own.
            return baseline.hasCustomTextures() ? baseline : dtc$ground.resolve(biome, position, state);
        } catch (LinkageError | RuntimeException e) {
            return DtcVisualBiome.BASE;
        }
    }

    @Override
    public final boolean dtc$hasGroundData(BlockPos position) {
        return dtc$ground.hasDataAt(position);
    }

    @Override
    public final Availability dtc$getGroundAvailability(BlockPos position, BlockState state) {
        // Reports KNOWN_DTC when the ground resolves to custom textures, and otherwise uses the
        // biome availability at the position.
        return dtc$getGroundVisualBiome(position, state).hasCustomTextures()
                ? Availability.KNOWN_DTC : dtc$getBiomeAvailability(position);
    }

    @Override
    public final void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot ignored) {
        // Snapshots are not used with Sodium's slice; biomes are read from the slice directly.
    }

    @Override
    public final DtcVisualBiome dtc$getVisualBiome(BlockPos position) {
        return dtc$safeClassify(biomeSlice, position);
    }

    @Override
    public final Availability dtc$getBiomeAvailability(BlockPos position) {
        return dtc$safeAvailability(biomeSlice, position);
    }

    private static DtcVisualBiome dtc$safeClassify(LevelBiomeSlice slice, BlockPos position) {
        try {
            return dtc$classify(slice, position);
        } catch (LinkageError | RuntimeException e) {
            return DtcVisualBiome.BASE;
        }
    }

    /**
     * Failure reports UNAVAILABLE rather than guessing a native biome.
     */
    private static Availability dtc$safeAvailability(LevelBiomeSlice slice, BlockPos position) {
        try {
            return dtc$availability(slice, position);
        } catch (LinkageError | RuntimeException e) {
            return Availability.UNAVAILABLE;
        }
    }

    private static DtcVisualBiome dtc$classify(LevelBiomeSlice slice, BlockPos position) {
        Holder<Biome> biome = dtc$publicBiome(slice, position);
        return DtcVisualBiome.fromPublicHolder(biome);
    }

    private static Availability dtc$availability(LevelBiomeSlice slice, BlockPos position) {
        DtcVisualBiome biome = dtc$classify(slice, position);
        return biome.hasCustomTextures() ? Availability.KNOWN_DTC : Availability.KNOWN_NATIVE;
    }

    /** Reads the biome at the block position from Sodium's biome slice. */
    private static Holder<Biome> dtc$publicBiome(LevelBiomeSlice slice, BlockPos position) {
        return slice.getBiome(position.getX(), position.getY(), position.getZ());
    }
}

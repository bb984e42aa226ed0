/*
 * Holds river ground data for a 3x3 block of chunks starting at (minChunkX, minChunkZ), and maps a
 * block in a river or frozen river biome to the visual biome of its ground family. Slots are laid
 * out with X varying fastest: slot i covers chunk (minChunkX + i % 3, minChunkZ + i / 3). Every
 * slot of EMPTY is null, so it resolves every position to BASE.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;

public final class DtcRiverGroundSnapshot {
    public static final DtcRiverGroundSnapshot EMPTY =
            new DtcRiverGroundSnapshot(0, 0, new DtcRiverGroundData[9]);
    private final int minChunkX;
    private final int minChunkZ;
    private final DtcRiverGroundData[] chunks;

    public DtcRiverGroundSnapshot(int minChunkX, int minChunkZ, DtcRiverGroundData[] chunks) {
        if (chunks.length != 9)
            throw new IllegalArgumentException("ground snapshot must have nine chunk slots");
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        // The array is cloned, so later writes to the caller's array do not change the slots. The
        // data objects themselves are shared.
        this.chunks = chunks.clone();
        // Each non-null slot must belong to the chunk its index gives. Slot 5, for example, must
        // match (minChunkX + 2, minChunkZ + 1).
        for (int i = 0; i < this.chunks.length; i++) {
            if (this.chunks[i] != null && !this.chunks[i].matchesChunk(
                    minChunkX + i % 3, minChunkZ + i / 3)) {
                throw new IllegalArgumentException("ground provenance belongs to another chunk");
            }
        }
    }

    public DtcVisualBiome resolve(Holder<Biome> publicBiome, BlockPos position, BlockState surface) {
        Objects.requireNonNull(publicBiome, "public biome");
        // Only river and frozen river biomes consult ground data; every other biome renders as
        // BASE.
        if (!publicBiome.is(Biomes.RIVER) && !publicBiome.is(Biomes.FROZEN_RIVER))
            return DtcVisualBiome.BASE;
        // Shifting right by 4 floors to the chunk coordinate even when the coordinate is negative.
        // With minChunkX -1, block x -1 falls in chunk -1 and gives localX 0.
        int localX = (position.getX() >> 4) - minChunkX;
        int localZ = (position.getZ() >> 4) - minChunkZ;
        if (localX < 0 || localX >= 3 || localZ < 0 || localZ >= 3) return DtcVisualBiome.BASE;
        DtcRiverGroundData data = chunks[localX + localZ * 3];
        if (data == null) return DtcVisualBiome.BASE;
        DtcNaturalGroundMaterials.Family family = data.resolve(position, surface);
        // A null family means no ground override; each family maps to the visual biome of the same
        // name.
        return family == null ? DtcVisualBiome.BASE : switch (family) {
            case PINE_FOREST -> DtcVisualBiome.PINE_FOREST;
            case BURNT_FOREST -> DtcVisualBiome.BURNT_FOREST;
            case DESERT -> DtcVisualBiome.DESERT;
            case SNOW -> DtcVisualBiome.SNOW;
            case RADIOACTIVE_WASTELAND -> DtcVisualBiome.RADIOACTIVE_WASTELAND;
        };
    }

    /**
     * This also requires the slot's data to be non-empty, while resolve only needs the slot to be
     * non-null.
     */
    public boolean hasDataAt(BlockPos position) {
        int localX = (position.getX() >> 4) - minChunkX;
        int localZ = (position.getZ() >> 4) - minChunkZ;
        return localX >= 0 && localX < 3 && localZ >= 0 && localZ < 3
                && chunks[localX + localZ * 3] != null && !chunks[localX + localZ * 3].isEmpty();
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement): one start per spacing-sized cell of chunks.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Lets a chunk start a structure only when it is the one rolled chunk of its spacing-wide square
 * cell.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * Unlike Minecraft's, this codec accepts a spacing no larger than the separation.
     */
    public static final com.mojang.serialization.MapCodec<RandomSpreadStructurePlacement> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.<RandomSpreadStructurePlacement>mapCodec(instance -> placementCodec(instance).and(
                    com.mojang.serialization.codecs.RecordCodecBuilder.<RandomSpreadStructurePlacement, Spread>of(
                            placement -> new Spread(placement.spacing, placement.separation, placement.spreadType), Spread.CODEC))
                    .apply(instance, (offset, method, frequency, salt, zone, spread) -> new RandomSpreadStructurePlacement(
                            offset, method, frequency, salt, zone, spread.spacing(), spread.separation(), spread.spreadType())));
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    /** The one chunk of the cell holding (chunkX, chunkZ) that may start a structure, seeded by world seed, cell and salt. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        // The seed is an XOR mix of seed, cell and salt rather than Minecraft's large-feature
        // seeding, so the picked chunks differ from the game's.
        RandomSource random = RandomSource.create(seed ^ (cellX * 0x9E3779B97F4A7C15L) ^ (cellZ * 0xC2B2AE3D27D4EB4FL) ^ salt());
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + spreadType.evaluate(random, range), cellZ * spacing + spreadType.evaluate(random, range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos potential = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return potential.x == chunkX && potential.z == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }

    private record Spread(int spacing, int separation, RandomSpreadType spreadType) {
        static final com.mojang.serialization.MapCodec<Spread> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(instance -> instance.group(
                com.mojang.serialization.Codec.intRange(0, 4096).fieldOf("spacing").forGetter(Spread::spacing),
                com.mojang.serialization.Codec.intRange(0, 4096).fieldOf("separation").forGetter(Spread::separation),
                RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(Spread::spreadType)
        ).apply(instance, Spread::new));
    }
}

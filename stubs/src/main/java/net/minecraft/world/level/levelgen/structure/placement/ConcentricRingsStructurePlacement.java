// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement): a fixed number of starts on rings around the origin.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Matches a chunk when the generator state's ring positions for this placement contain it, and
 * matches none when that list is null; unlike Minecraft's class, it holds and decodes no preferred
 * biome set.
 */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    public static final MapCodec<ConcentricRingsStructurePlacement> CODEC = RecordCodecBuilder.<ConcentricRingsStructurePlacement>mapCodec(instance -> placementCodec(instance)
            .and(RecordCodecBuilder.<ConcentricRingsStructurePlacement, Rings>of(placement -> new Rings(placement.distance, placement.spread, placement.count), Rings.CODEC))
            .apply(instance, (offset, method, frequency, salt, zone, rings) -> new ConcentricRingsStructurePlacement(
                    offset, method, frequency, salt, zone, rings.distance(), rings.spread(), rings.count())));
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone, int distance, int spread, int count) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() {
        return distance;
    }

    public int spread() {
        return spread;
    }

    public int count() {
        return count;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        List<ChunkPos> positions = state.getRingPositionsFor(this);
        return positions != null && positions.contains(new ChunkPos(chunkX, chunkZ));
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.CONCENTRIC_RINGS;
    }

    private record Rings(int distance, int spread, int count) {
        static final MapCodec<Rings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.intRange(0, 1023).fieldOf("distance").forGetter(Rings::distance),
                Codec.intRange(0, 1023).fieldOf("spread").forGetter(Rings::spread),
                Codec.intRange(1, 4095).fieldOf("count").forGetter(Rings::count)
        ).apply(instance, Rings::new));
    }
}

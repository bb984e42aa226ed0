// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.ChunkGeneratorStructureState): the seeded structure placement state of a generator.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    /** A state with no seed bound yet and no structure sets. */
    public ChunkGeneratorStructureState() {
        this(null, 0L, List.of());
    }

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    /** The placements of the sets holding the structure; the stand-in's structure sets carry no placement. */
    public List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> getPlacementsForStructure(Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        return List.of();
    }
}

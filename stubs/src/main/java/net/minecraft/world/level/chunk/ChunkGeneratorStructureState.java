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

    private final java.util.Map<net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement, List<net.minecraft.world.level.ChunkPos>> ringPositions =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The placement's starts: {@code count} chunks on rings {@code distance * 2 * (ring + 1)} chunks out, {@code spread} on the first
     * ring and more on each wider one, turned by an angle seeded from the level seed.
     */
    public List<net.minecraft.world.level.ChunkPos> getRingPositionsFor(net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement placement) {
        return ringPositions.computeIfAbsent(placement, rings -> {
            java.util.List<net.minecraft.world.level.ChunkPos> positions = new java.util.ArrayList<>();
            java.util.Random random = new java.util.Random(levelSeed);
            double angle = random.nextDouble() * Math.PI * 2.0;
            int ring = 0;
            int onRing = Math.max(1, rings.spread());
            int placedOnRing = 0;
            for (int i = 0; i < rings.count(); i++) {
                double radius = rings.distance() * 2.0 * (ring + 1);
                positions.add(new net.minecraft.world.level.ChunkPos((int) Math.round(Math.cos(angle) * radius), (int) Math.round(Math.sin(angle) * radius)));
                angle += Math.PI * 2.0 / onRing;
                if (++placedOnRing == onRing) {
                    ring++;
                    placedOnRing = 0;
                    onRing += Math.max(1, rings.spread() / (ring + 1));
                    angle += random.nextDouble() * Math.PI * 2.0;
                }
            }
            return List.copyOf(positions);
        });
    }

    /** The placements of the sets holding the structure; the stand-in's structure sets carry no placement. */
    public List<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement> getPlacementsForStructure(Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        return List.of();
    }
}

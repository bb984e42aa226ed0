// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.StructureManager): a level's structure starts, kept on its chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public StructureManager forWorldGenRegion(net.minecraft.server.level.WorldGenRegion region) {
        return new StructureManager(region);
    }

    private ChunkAccess chunk(int x, int z) {
        if (level instanceof net.minecraft.server.level.WorldGenRegion region) return region.getChunk(x, z);
        if (level instanceof net.minecraft.server.level.ServerLevel server) return server.getChunk(x, z, net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS, true);
        // Any level other than a WorldGenRegion or ServerLevel yields no chunk here, so
        // startsForStructure returns an empty list and checkStructurePresence reports
        // CHUNK_LOAD_NEEDED, whereas Minecraft reads chunks through the level itself.
        return null;
    }

    public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }

    /** The valid starts held by the chunk at pos whose structure passes the test. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> test) {
        ChunkAccess chunk = chunk(pos.x, pos.z);
        List<StructureStart> starts = new ArrayList<>();
        if (chunk != null) chunk.getAllStarts().forEach((structure, start) -> {
            if (test.test(structure) && start.isValid()) starts.add(start);
        });
        return starts;
    }

    /** Whether the chunk holds a valid start of the structure; a chunk that cannot be had needs loading. */
    public net.minecraft.world.level.levelgen.structure.StructureCheckResult checkStructurePresence(ChunkPos pos, Structure structure,
            net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement, boolean skipKnownStructures) {
        // The placement and skipKnownStructures arguments are ignored here, whereas Minecraft
        // hands them to its structure check.
        ChunkAccess at = chunk(pos.x, pos.z);
        if (at == null) return net.minecraft.world.level.levelgen.structure.StructureCheckResult.CHUNK_LOAD_NEEDED;
        StructureStart start = at.getAllStarts().get(structure);
        return start != null && start.isValid() ? net.minecraft.world.level.levelgen.structure.StructureCheckResult.START_PRESENT
                : net.minecraft.world.level.levelgen.structure.StructureCheckResult.START_NOT_PRESENT;
    }

    public boolean structureHasPieceAt(BlockPos pos, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            if (piece.getBoundingBox().isInside(pos)) return true;
        }
        return false;
    }
}

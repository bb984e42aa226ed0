// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.status.ChunkStep): one generation step and the status it reaches.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {
    /** Only the chunk itself (radius 0) at the target status: the stand-in needs no neighbours. */
    public ChunkDependencies accumulatedDependencies() {
        return new ChunkDependencies(java.util.List.of(targetStatus));
    }

    /**
     * Per chunk distance the status a chunk must have reached before this step runs, as the host's generation pyramid
     * asks: the chunk itself at the status before, structure starts within 8 for the steps up to features, biomes of
     * the direct neighbours for noise, surface and spawn, carvers for features, initialized light for light.
     */
    public ChunkDependencies directDependencies() {
        java.util.List<ChunkStatus> all = ChunkStatus.getStatusList();
        int index = targetStatus.getIndex();
        if (index == 0) {
            return new ChunkDependencies(java.util.List.of());
        }
        ChunkStatus[] byRadius = {all.get(index - 1)};
        if (targetStatus.isOrAfter(ChunkStatus.STRUCTURE_REFERENCES) && !targetStatus.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) {
            byRadius = require(byRadius, ChunkStatus.STRUCTURE_STARTS, 8);
        }
        if (targetStatus == ChunkStatus.NOISE || targetStatus == ChunkStatus.SURFACE || targetStatus == ChunkStatus.SPAWN) {
            byRadius = require(byRadius, ChunkStatus.BIOMES, 1);
        } else if (targetStatus == ChunkStatus.FEATURES) {
            byRadius = require(byRadius, ChunkStatus.CARVERS, 1);
        } else if (targetStatus == ChunkStatus.LIGHT) {
            byRadius = require(byRadius, ChunkStatus.INITIALIZE_LIGHT, 1);
        }
        return new ChunkDependencies(java.util.List.of(byRadius));
    }

    /** How far from its chunk the step's region writes blocks: the neighbours for features, else its own chunk. */
    public int blockStateWriteRadius() {
        return targetStatus == ChunkStatus.FEATURES ? 1 : 0;
    }

    /** Each distance up to the radius needs at least the status (the later of the two). */
    private static ChunkStatus[] require(ChunkStatus[] byRadius, ChunkStatus status, int radius) {
        ChunkStatus[] result = java.util.Arrays.copyOf(byRadius, Math.max(byRadius.length, radius + 1));
        for (int distance = 0; distance <= radius; distance++) {
            ChunkStatus current = result[distance];
            result[distance] = current == null || status.isOrAfter(current) ? status : current;
        }
        return result;
    }
}

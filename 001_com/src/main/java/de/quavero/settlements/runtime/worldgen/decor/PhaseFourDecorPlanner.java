package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;

/**
 * Seeded choices of the Phase-4 decor pass: for each chunk and attempt one column inside the chunk, then one
 * palette entry by weight and one of the four horizontal facings. The same seed, chunk and attempt always give the
 * same choice.
 */
public final class PhaseFourDecorPlanner {
    private static final long POSITION_SALT = 0x5048345f504f5331L;
    private static final long ENTRY_SALT = 0x5048345f454e5452L;

    private PhaseFourDecorPlanner() {}

    public record LocalPosition(int localX, int localZ) {}

    public record Candidate(int localX, int localZ, int entryIndex, int facingIndex) {}

    public static LocalPosition localPosition(long seed, int chunkX, int chunkZ, int attempt) {
        long hash = hash(seed ^ POSITION_SALT, chunkX, chunkZ, attempt);
        return new LocalPosition((int) (hash & 15L), (int) ((hash >>> 4) & 15L));
    }

    public static Candidate candidate(long seed, int chunkX, int chunkZ, int attempt, PhaseFourDecorDocument.Palette palette) {
        LocalPosition local = localPosition(seed, chunkX, chunkZ, attempt);
        long hash = hash(seed ^ ENTRY_SALT, chunkX, chunkZ, attempt);
        long total = palette.entries().stream().mapToLong(PhaseFourDecorDocument.Entry::weight).sum();
        long roll = Math.floorMod(hash, total);
        int index = 0;
        for (long running = 0; index < palette.entries().size(); index++) {
            running += palette.entries().get(index).weight();
            if (roll < running) break;
        }
        return new Candidate(local.localX(), local.localZ(), index, (int) ((hash >>> 40) & 3L));
    }

    private static long hash(long seed, int chunkX, int chunkZ, int attempt) {
        return MacroZoneSampler.mix64(seed ^ chunkX * 0x9e3779b97f4a7c15L ^ chunkZ * 0xc2b2ae3d27d4eb4fL
                ^ (attempt + 1L) * 0x165667b19e3779f9L);
    }
}

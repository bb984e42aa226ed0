/*
 * Holds the write-protected boxes of one chunk and answers whether a block position may be
 * written. The constructor snapshots the input with a stable count and sorts it. It rejects
 * duplicates and boxes reaching outside the chunk's 16 by 16 column, then hashes the dimension,
 * the chunk and the sorted boxes into a root. forbids treats every position outside the chunk as
 * forbidden and otherwise scans the sorted boxes.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * 綁定單一 chunk 的本地寫入保護掩模。建構子僅接受落於該 chunk 內、互不重複的半開保護盒，
 * 否則拒絕而不暴露座標，並設定 4,096 盒上限。掩模以內容位址的 SHA-256 根識別。
 */
public final class LocalWriteProtectionMask {
    public static final int FORMAT_VERSION = 1;
    public static final int MAX_VOLUMES = 4_096;
    /** cell × 保護盒探測次數的上限（4096 盒 × 256 cell）。 */
    public static final long HARD_MAX_CELL_VOLUME_PROBES = 1_048_576L;

    private final String dimension;
    private final ChunkKey chunk;
    private final List<ProtectedVolume> volumes;
    /**
     * Chunk origin in block coordinates, held as long so that the +16 bound checks cannot
     * overflow.
     */
    private final long minimumBlockX;
    private final long minimumBlockZ;
    private final String rootSha256;

    public LocalWriteProtectionMask(String dimension, ChunkKey chunk, Collection<ProtectedVolume> volumes) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(volumes, "volumes");
        int expectedVolumeCount = volumes.size();
        if (expectedVolumeCount < 0 || expectedVolumeCount > MAX_VOLUMES)
            throw new IllegalArgumentException("PROTECTION_VOLUME_LIMIT");
        ArrayList<ProtectedVolume> bounded = new ArrayList<>(expectedVolumeCount);
        for (ProtectedVolume volume : volumes) {
            // Guards against a collection that yields more elements than its reported size.
            if (bounded.size() >= expectedVolumeCount)
                throw new IllegalArgumentException("UNSTABLE_PROTECTION_VOLUME_INPUT");
            if (bounded.size() >= MAX_VOLUMES)
                throw new IllegalArgumentException("PROTECTION_VOLUME_LIMIT");
            bounded.add(Objects.requireNonNull(volume, "protected volume"));
        }
        if (bounded.size() != expectedVolumeCount)
            throw new IllegalArgumentException("UNSTABLE_PROTECTION_VOLUME_INPUT");
        // Sorting makes the stored list, the duplicate check and the root independent of input
        // order, and lets forbidsCurrentChunkCell stop early.
        bounded.sort(null);
        this.volumes = List.copyOf(bounded);
        // After sorting, equal boxes sit next to each other, so comparing neighbours finds every
        // pair that compareTo reports as equal.
        for (int i = 1; i < this.volumes.size(); i++)
            if (this.volumes.get(i - 1).compareTo(this.volumes.get(i)) == 0)
                throw new IllegalArgumentException("DUPLICATE_PROTECTED_VOLUME");
        minimumBlockX = Math.multiplyExact(chunk.x(), 16L);
        minimumBlockZ = Math.multiplyExact(chunk.z(), 16L);
        // Boxes are half-open, so a box may end exactly at origin + 16: for chunk x=1, X 16..32 is
        // allowed but 16..33 is not.
        for (ProtectedVolume volume : this.volumes)
            if (volume.minimumX() < minimumBlockX
                    || volume.maximumXExclusive() > minimumBlockX + 16
                    || volume.minimumZ() < minimumBlockZ
                    || volume.maximumZExclusive() > minimumBlockZ + 16)
                throw new IllegalArgumentException("PROTECTION_VOLUME_OUTSIDE_CHUNK");
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:local-protection-mask:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(this.volumes.size());
        this.volumes.forEach(v -> sha.put(v.minimumX()).put(v.minimumY()).put(v.minimumZ())
                .put(v.maximumXExclusive()).put(v.maximumYExclusive()).put(v.maximumZExclusive()));
        rootSha256 = sha.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<ProtectedVolume> volumes() {
        return volumes;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** 兩個非負上限的乘積是否不超過 {@link #HARD_MAX_CELL_VOLUME_PROBES}（以除法避免溢位）。 */
    static boolean withinCellVolumeProbeBudget(long materialCeiling,
            long protectedVolumeCeiling) {
        // Example: 256 cells and 4096 boxes gives 1048576 / 256 = 4096, which is within budget,
        // while 4097 boxes is not; a zero material ceiling always passes.
        if (materialCeiling < 0 || protectedVolumeCeiling < 0) return false;
        return materialCeiling == 0
                || protectedVolumeCeiling <= HARD_MAX_CELL_VOLUME_PROBES / materialCeiling;
    }

    public boolean forbids(int x, int y, int z) {
        // Positions outside the bound chunk are forbidden regardless of the boxes.
        if (x < minimumBlockX || x >= minimumBlockX + 16
                || z < minimumBlockZ || z >= minimumBlockZ + 16)
            return true;
        return forbidsCurrentChunkCell(x, y, z);
    }

    /** 在呼叫者已證明 X/Z 落於此綁定的 chunk 後執行。 */
    boolean forbidsCurrentChunkCell(int x, int y, int z) {
        for (ProtectedVolume volume : volumes) {
            // Stops at the first box whose minimumX exceeds x, so the scan depends on the sorted
            // order set in the constructor.
            if (volume.minimumX() > x) break;
            if (volume.contains(x, y, z)) return true;
        }
        return false;
    }

    private static String requireDimension(String d) {
        // The dimension must be a lower-case namespaced identifier such as minecraft:overworld, at
        // most 256 characters long.
        if (d == null || d.length() > 256 || !d.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("INVALID_PROTECTION_DIMENSION");
        return d;
    }
}

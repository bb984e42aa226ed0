/*
 * Builds a LocalWriteProtectionMask for one chunk from caller-supplied junction protected volumes
 * and then rechecks it with LocalProtectionCoverageVerifier.projectExact. compile snapshots the
 * input with a fixed count, clips each volume to the chunk's 16 by 16 column, rejects boxes that
 * clip to the same result, then sorts the rest and constructs the mask. The verifier's independent
 * projection must agree and supplies the root returned with an accepted mask. Failures reuse the
 * verifier's Failure codes and report only a code and a count of examined volumes.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.JunctionProtectedVolume;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * 後端生產端的掩模編譯器。將呼叫端傳入的生產端保護 volume 投影至 chunk 內，
 * 建立 {@link LocalWriteProtectionMask}，並以
 * {@link LocalProtectionCoverageVerifier} 的精確投影覆核其內容。
 *
 * <p>拒絕結果僅透露固定原因碼與計數。</p>
 */
public final class LocalProtectionMaskProjectionCompiler {
    public record Result(LocalProtectionCoverageVerifier.Failure failure,
            Optional<LocalWriteProtectionMask> mask, String projectionRootSha256,
            int producerVolumesExamined, int projectedVolumes) {
        public Result {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(mask, "mask");
            String root = Objects.requireNonNull(projectionRootSha256, "projectionRootSha256");
            // Accepted results need a mask whose size equals projectedVolumes and a SHA-256 root;
            // rejected results need no mask and the same fixed 64-character root that rejected()
            // builds.
            if (producerVolumesExamined < 0 || projectedVolumes < 0
                    || mask.isPresent() != (failure == LocalProtectionCoverageVerifier.Failure.NONE)
                    || (mask.isPresent() && mask.orElseThrow().volumes().size() != projectedVolumes)
                    || (mask.isPresent() && !CanonicalSha256.isSha256(root))
                    || (mask.isEmpty() && !root.equals("0".repeat(64))))
                throw new IllegalArgumentException("INVALID_PROTECTION_MASK_PROJECTION_RESULT");
        }

        public boolean accepted() {
            return mask.isPresent();
        }
    }

    public Result compile(String dimension, ChunkKey chunk,
            Collection<JunctionProtectedVolume> volumes) {
        if (dimension == null || chunk == null || volumes == null)
            return rejected(LocalProtectionCoverageVerifier.Failure.INVALID_BINDING, 0);
        int count = volumes.size();
        // The limit is the mask's MAX_VOLUMES, so oversized input fails before any iteration, with
        // an examined count of zero.
        if (count < 0 || count > LocalWriteProtectionMask.MAX_VOLUMES)
            return rejected(LocalProtectionCoverageVerifier.Failure.PRODUCER_BUDGET_EXCEEDED,
                    0);
        try {
            ArrayList<JunctionProtectedVolume> bounded = new ArrayList<>(count);
            for (JunctionProtectedVolume volume : volumes) {
                // The guard against extra or null elements yields one stable snapshot that both
                // the local projection and projectExact read.
                if (bounded.size() >= count || volume == null)
                    return rejected(LocalProtectionCoverageVerifier.Failure.INVALID_BINDING,
                            bounded.size());
                bounded.add(volume);
            }
            // Catches a collection that yielded fewer elements than its size or changed size while
            // it was being copied.
            if (bounded.size() != count || volumes.size() != count)
                return rejected(LocalProtectionCoverageVerifier.Failure.INVALID_BINDING,
                        bounded.size());
            long minX = Math.multiplyExact(chunk.x(), 16L);
            long minZ = Math.multiplyExact(chunk.z(), 16L);
            long maxX = Math.addExact(minX, 16L);
            long maxZ = Math.addExact(minZ, 16L);
            ArrayList<ProtectedVolume> projected = new ArrayList<>();
            Set<ProtectedVolume> distinct = new HashSet<>();
            for (JunctionProtectedVolume volume : bounded) {
                long x0 = Math.max(minX, volume.minimumX());
                long x1 = Math.min(maxX, volume.maximumXExclusive());
                long z0 = Math.max(minZ, volume.minimumZ());
                long z1 = Math.min(maxZ, volume.maximumZExclusive());
                // Volumes wholly outside the chunk in X or Z are dropped, while Y is kept as
                // given; for chunk z=0, a volume with Z 16..20 gives z0=16 and z1=16 and is
                // skipped.
                if (x0 >= x1 || z0 >= z1) continue;
                ProtectedVolume local = new ProtectedVolume(Math.toIntExact(x0),
                        volume.minimumY(), Math.toIntExact(z0), Math.toIntExact(x1),
                        volume.maximumYExclusive(), Math.toIntExact(z1));
                // The same clipped box from two producers is rejected, just as projectExact would
                // reject it; the examined count is the full input count.
                if (!distinct.add(local))
                    return rejected(
                            LocalProtectionCoverageVerifier.Failure.DUPLICATE_PRODUCER_VOLUME,
                            count);
                projected.add(local);
            }
            projected.sort(null);
            // The mask constructor re-sorts and checks its bounds, duplicates and dimension
            // format, throwing IllegalArgumentException on failure, which the catch turns into
            // INVALID_BINDING.
            LocalWriteProtectionMask mask = new LocalWriteProtectionMask(dimension, chunk,
                    projected);
            // Recomputes the projection from the snapshot and compares it with the finished mask;
            // the resulting root is what the accepted result carries.
            LocalProtectionCoverageVerifier.Projection projection =
                    LocalProtectionCoverageVerifier.projectExact(dimension, chunk,
                            List.copyOf(bounded), mask);
            if (projection.failure() != LocalProtectionCoverageVerifier.Failure.NONE)
                return rejected(projection.failure(), count);
            return new Result(LocalProtectionCoverageVerifier.Failure.NONE,
                    Optional.of(mask), projection.rootSha256(), count, mask.volumes().size());
        } catch (ArithmeticException | IllegalArgumentException ignored) {
            // Overflow and constructor rejections report zero examined volumes, not the partial
            // count.
            return rejected(LocalProtectionCoverageVerifier.Failure.INVALID_BINDING, 0);
        }
    }

    private static Result rejected(LocalProtectionCoverageVerifier.Failure failure,
            int examined) {
        return new Result(failure, Optional.empty(), "0".repeat(64), examined, 0);
    }
}

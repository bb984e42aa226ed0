/*
 * Checks that a chunk work package's protection mask is exactly the projection of every junction
 * protected volume in a verified road plan bundle onto that package's chunk. verify first confirms
 * that the bundle, the package and the authorized work agree on dimension, chunk and the hash
 * roots that bind them. It then gathers producer volumes junction by junction, up to a 4096
 * budget, and hands them to projectExact. projectExact clips each volume to the chunk's 16 by 16
 * column, sorts the clipped boxes, compares them with the mask and hashes both inputs and output
 * into a root. Only a match yields a VerifiedLocalProtectionCoverage; every other path returns a
 * fixed failure code with counts.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionProtectedVolume;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * PCWP 保護覆蓋驗證器。將 bundle 中所有 junction 的 {@link JunctionProtectedVolume}
 * 投影至綁定的 chunk，並要求結果與 PCWP 遮罩逐一相等。
 *
 * <p>公開結果僅透露固定原因碼與計數。</p>
 */
public final class LocalProtectionCoverageVerifier {
    /**
     * Reason codes exposed in results; Result's constructor allows a coverage object only when the
     * code is NONE.
     */
    public enum Failure {
        NONE, INVALID_BINDING, PRODUCER_BUDGET_EXCEEDED,
        DUPLICATE_PRODUCER_VOLUME, MASK_COVERAGE_MISMATCH
    }

    /**
     * Token handed to VerifiedLocalProtectionCoverage; the private constructor means only this
     * class can create one, and it creates just the single VERIFIED instance.
     */
    static final class VerifiedIssue implements VerifiedLocalProtectionCoverage.IssueProof {
        private VerifiedIssue() {}
    }

    public record Result(Failure failure, Optional<VerifiedLocalProtectionCoverage> coverage,
            int producerVolumesExamined, int projectedVolumes) {
        public Result {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(coverage, "coverage");
            // Counts cannot be negative, and a coverage must be present exactly when failure is
            // NONE; left-to-right evaluation makes this compare the NONE test with coverage
            // presence.
            if (producerVolumesExamined < 0 || projectedVolumes < 0
                    || failure == Failure.NONE != coverage.isPresent())
                throw new IllegalArgumentException("INVALID_PROTECTION_COVERAGE_RESULT");
        }

        public boolean verified() {
            return failure == Failure.NONE;
        }
    }

    private static final VerifiedIssue VERIFIED = new VerifiedIssue();
    /**
     * Cap on producer volumes gathered from one bundle; it has the same value as
     * LocalWriteProtectionMask.MAX_VOLUMES.
     */
    private static final int MAX_PRODUCER_VOLUMES = 4096;

    public Result verify(VerifiedRoadPlanBundle bundle, PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work) {
        // Binding checks run before any volume is read, so an unbound request reports both counts
        // as zero.
        if (!bound(bundle, pcwp, work))
            return rejected(Failure.INVALID_BINDING, 0, 0);
        // Declared outside the try so that the catch can still report how many volumes were
        // gathered before an exception.
        List<JunctionProtectedVolume> producer = new ArrayList<>();
        try {
            String dimension = pcwp.slice().dimension();
            for (JunctionPlan plan : bundle.junctionPlanSet().plans())
                for (PlannedJunction junction : plan.junctions()) {
                    // A junction in a different dimension than the slice rejects the whole bundle
                    // rather than being skipped.
                    if (!dimension.equals(junction.dimension()))
                        return rejected(Failure.INVALID_BINDING, producer.size(), 0);
                    for (JunctionProtectedVolume volume : junction.protectedVolumes()) {
                        // Checked before adding, so at most 4096 volumes are gathered; a 4097th
                        // volume triggers the budget failure with an examined count of 4096.
                        if (producer.size() >= MAX_PRODUCER_VOLUMES)
                            return rejected(Failure.PRODUCER_BUDGET_EXCEEDED,
                                    producer.size(), 0);
                        producer.add(Objects.requireNonNull(volume, "producer volume"));
                    }
                }
            Projection projection = projectExact(dimension, pcwp.slice().chunk(),
                    producer, pcwp.protectionMask());
            // On a mask mismatch the projected count reflects the clipped boxes; other failures
            // come back with an empty list, so it is zero.
            if (projection.failure() != Failure.NONE)
                return rejected(projection.failure(), producer.size(),
                        projection.volumes().size());
            VerifiedLocalProtectionCoverage coverage = new VerifiedLocalProtectionCoverage(
                    bundle, pcwp, work, projection.rootSha256(), VERIFIED);
            return new Result(Failure.NONE, Optional.of(coverage), producer.size(),
                    projection.volumes().size());
        } catch (RuntimeException ignored) {
            // Any runtime exception, whether from an accessor or from the coverage constructor, is
            // folded into INVALID_BINDING so that no detail leaks out.
            return rejected(Failure.INVALID_BINDING, producer.size(), 0);
        }
    }

    /**
     * Package-visible so that LocalProtectionMaskProjectionCompiler can recheck a mask it built.
     * The count is captured once, and iteration must yield exactly that many non-null volumes.
     * Chunk bounds are half-open: chunk (2, -1) covers X 32..47 and Z -16..-1, so maxX is 48 and
     * maxZ is 0.
     */
    static Projection projectExact(String dimension, ChunkKey chunk,
            Collection<JunctionProtectedVolume> volumes,
            LocalWriteProtectionMask mask) {
        if (dimension == null || chunk == null || volumes == null || mask == null
                || !dimension.equals(mask.dimension()) || !chunk.equals(mask.chunk()))
            return Projection.rejected(Failure.INVALID_BINDING);
        int producerCount = volumes.size();
        if (producerCount < 0 || producerCount > MAX_PRODUCER_VOLUMES)
            return Projection.rejected(Failure.PRODUCER_BUDGET_EXCEEDED);
        long minX = Math.multiplyExact(chunk.x(), 16L), minZ = Math.multiplyExact(chunk.z(), 16L);
        long maxX = minX + 16L, maxZ = minZ + 16L;
        List<ProtectedVolume> projected = new ArrayList<>();
        Set<ProtectedVolume> distinct = new HashSet<>();
        // The root hashes the dimension, the chunk, the producer count and each producer's raw
        // box, then the canonical clipped list, so a change on either side changes it.
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:local-protection-producer-projection:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(producerCount);
        int seen = 0;
        for (JunctionProtectedVolume volume : volumes) {
            // seen is tested before it is incremented, so any element beyond the captured count
            // causes a rejection.
            if (seen++ >= producerCount || volume == null)
                return Projection.rejected(Failure.INVALID_BINDING);
            // Raw coordinates are hashed before clipping, so a volume that is later skipped for
            // lying outside the chunk still affects the root.
            sha.put(volume.minimumX()).put(volume.minimumY()).put(volume.minimumZ())
                    .put(volume.maximumXExclusive()).put(volume.maximumYExclusive())
                    .put(volume.maximumZExclusive());
            long x0 = Math.max(minX, volume.minimumX());
            long x1 = Math.min(maxX, volume.maximumXExclusive());
            long z0 = Math.max(minZ, volume.minimumZ());
            long z1 = Math.min(maxZ, volume.maximumZExclusive());
            // Example: in chunk x=2, a volume with X 40..60 clips to 40..48; one with X 48..60
            // gives x0=48 and x1=48, so it is skipped. Y is never clipped.
            if (x0 >= x1 || z0 >= z1) continue;
            // toIntExact throws ArithmeticException if a bound does not fit an int, and verify's
            // catch turns that into INVALID_BINDING.
            ProtectedVolume projection = new ProtectedVolume(Math.toIntExact(x0),
                    volume.minimumY(), Math.toIntExact(z0), Math.toIntExact(x1),
                    volume.maximumYExclusive(), Math.toIntExact(z1));
            // Two producers that differ only outside the chunk can clip to the same box; that
            // counts as a duplicate and rejects the projection.
            if (!distinct.add(projection))
                return Projection.rejected(Failure.DUPLICATE_PRODUCER_VOLUME);
            projected.add(projection);
        }
        // Rechecks both the iterated count and the current size to reject a collection that shrank
        // or grew during iteration.
        if (seen != producerCount || volumes.size() != producerCount)
            return Projection.rejected(Failure.INVALID_BINDING);
        // Sorting by ProtectedVolume's natural order gives the same canonical order that
        // LocalWriteProtectionMask produces with its own sort(null).
        projected.sort(null);
        List<ProtectedVolume> canonical = List.copyOf(projected);
        // List equality means order, count and every coordinate must match the mask's volumes.
        if (!canonical.equals(mask.volumes()))
            return new Projection(Failure.MASK_COVERAGE_MISMATCH, canonical, unavailableRoot());
        sha.put(canonical.size());
        canonical.forEach(volume -> sha.put(volume.minimumX()).put(volume.minimumY())
                .put(volume.minimumZ()).put(volume.maximumXExclusive())
                .put(volume.maximumYExclusive()).put(volume.maximumZExclusive()));
        return new Projection(Failure.NONE, canonical, sha.finish());
    }

    /**
     * Internal result of projectExact; it copies the volume list, and a SHA-256-formatted root is
     * required only when failure is NONE.
     */
    record Projection(Failure failure, List<ProtectedVolume> volumes,
            String rootSha256) {
        Projection {
            Objects.requireNonNull(failure, "failure");
            volumes = List.copyOf(volumes);
            if (failure == Failure.NONE && !CanonicalSha256.isSha256(rootSha256))
                throw new IllegalArgumentException("INVALID_PROTECTION_PROJECTION_ROOT");
        }

        private static Projection rejected(Failure failure) {
            return new Projection(failure, List.of(), unavailableRoot());
        }
    }

    /**
     * Cross-checks that the bundle, the package and the work refer to the same dimension, chunk,
     * preflight, slice, mask and junction artifact by comparing recorded roots; a runtime
     * exception while reading any of them counts as unbound.
     */
    private static boolean bound(VerifiedRoadPlanBundle bundle,
            PreparedChunkWorkPackage pcwp, AuthorizedChunkWork work) {
        try {
            return bundle != null && pcwp != null && work != null
                    && LocalProtectionProducerInventory.supports(bundle)
                    && bundle.archivePreflight().matchesSlice(pcwp.slice())
                    && bundle.manifest().dimension()
                            .equals(pcwp.slice().dimension())
                    && bundle.manifest().junctionArtifactSha256().equals(
                            bundle.junctionPlanSet().artifactSha256())
                    && bundle.manifest().junctionSetRootSha256().equals(
                            bundle.junctionPlanSet().binding().setRootSha256())
                    && pcwp.slice().protectionMaskRootSha256()
                            .equals(pcwp.protectionMask().rootSha256())
                    && work.archivePreflightRootSha256()
                            .equals(bundle.archivePreflight().rootSha256())
                    && work.sliceRootSha256().equals(pcwp.slice().rootSha256())
                    && work.dimension().equals(pcwp.slice().dimension())
                    && work.chunk().equals(pcwp.slice().chunk());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static Result rejected(Failure failure, int producer, int projected) {
        return new Result(failure, Optional.empty(), producer, projected);
    }

    /**
     * Fixed 64-character root returned with every failed projection, including a mask mismatch;
     * Projection skips its SHA-256 format check for these.
     */
    private static String unavailableRoot() {
        return "0".repeat(64);
    }
}

/*
 * Pairs a chunk slice with a protection mask that must cover the same dimension, chunk and root
 * hash.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

public record PreparedChunkWorkPackage(PreparedChunkSlice slice, LocalWriteProtectionMask protectionMask) {
    public PreparedChunkWorkPackage {
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(protectionMask, "protectionMask");
        // One differing field of these three rejects the pair with a fixed error code.
        if (!slice.dimension().equals(protectionMask.dimension())
                || !slice.chunk().equals(protectionMask.chunk())
                || !slice.protectionMaskRootSha256().equals(protectionMask.rootSha256())) {
            throw new IllegalArgumentException("WORK_PACKAGE_PROTECTION_MISMATCH");
        }
    }
}

/*
 * Identifies the inputs that physical evidence is captured from: a world seed, a source revision,
 * four source roots and a capture stage. The constructor rejects a revision below 1, malformed
 * roots and any stage other than the single detached one. rootSha256 derives a digest over all of
 * these fields.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Immutable identity of the sources that physical evidence is captured from.
 */
public record PhysicalEvidenceSourceDescriptor(long worldSeed, long sourceRevision, String terrainSourceRootSha256,
        String classifierRootSha256, String protectionSourceRootSha256, String structureSourceRootSha256,
        CaptureStage stage) {
    public static final int FORMAT_VERSION = 1;

    public PhysicalEvidenceSourceDescriptor {
        if (sourceRevision < 1) {
            throw new IllegalArgumentException("invalid physical evidence source revision");
        }
        for (String root : new String[] { terrainSourceRootSha256, classifierRootSha256,
                protectionSourceRootSha256, structureSourceRootSha256 }) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid physical evidence source root");
            }
        }
        // Null is rejected before the stage comparison. If constants are added to CaptureStage
        // later, they are still refused here until this check changes.
        stage = Objects.requireNonNull(stage, "stage");
        if (stage != CaptureStage.DETACHED_PRE_ROAD_MATERIALIZATION) {
            throw new IllegalArgumentException("unsupported physical evidence capture stage");
        }
    }

    /**
     * Recomputed on each call rather than stored. worldSeed is not range-checked, so any value,
     * including a negative one, feeds the digest, and the stage enters by its enum name.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-source:v1")
                .put(1L)
                .put(worldSeed)
                .put(sourceRevision)
                .put(terrainSourceRootSha256)
                .put(classifierRootSha256)
                .put(protectionSourceRootSha256)
                .put(structureSourceRootSha256)
                .put(stage.name())
                .finish();
    }

    /** The only supported capture stage: detached, before road materialization. */
    public enum CaptureStage {
        DETACHED_PRE_ROAD_MATERIALIZATION
    }
}

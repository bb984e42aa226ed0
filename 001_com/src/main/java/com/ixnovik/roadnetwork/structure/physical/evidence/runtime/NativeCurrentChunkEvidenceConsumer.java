package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

/** Receives callback-scoped verified native chunk evidence. */
@FunctionalInterface
public interface NativeCurrentChunkEvidenceConsumer {
    /**
     * The evidence is callback-scoped, so implementations should not keep it after returning.
     */
    void accept(ScopedVerifiedNativeChunkEvidence evidence);
}

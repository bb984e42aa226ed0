/*
 * Holds four counters tallied during one binding attempt, and is attached to both accepted and
 * rejected results.
 */
package com.ixnovik.roadnetwork.materialization;

/** Deterministic accounting for one structure-binding proof attempt. */
public record StructureWriteBindingReceipt(
    int examinedManifests,
    int expectedParts,
    int examinedWrites,
    int examinedBindings) {
    /**
     * Zero is allowed for every counter, but any negative counter throws during construction.
     */
    public StructureWriteBindingReceipt {
        if (examinedManifests < 0 || expectedParts < 0 || examinedWrites < 0
            || examinedBindings < 0) {
            throw new IllegalArgumentException("negative binding receipt counter");
        }
    }
}

package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

/** Distinguishes headroom cells above the bridge deck from underdeck cells below it. */
public enum OverpassClearanceBindingKind {
    /**
     * Underdeck lies below primaryLevelY, headroom above it. At the same position UNDERDECK sorts
     * first, so reordering these constants changes chunk order and roots.
     */
    UNDERDECK,
    HEADROOM
}

package com.ixnovik.cities.city.terrain.v2;

/**
 * The stage an exact source descriptor records for its carver source.
 */
public enum NaturalStage {
    /**
     * Fresh source with structures suppressed, configured carvers applied
     * and no blending.
     */
    FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND
}

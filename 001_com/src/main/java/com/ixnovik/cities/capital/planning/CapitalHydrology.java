package com.ixnovik.cities.capital.planning;

/** Fluid-kind policy for one DTC layout block. */
public enum CapitalHydrology {
    DRY,
    OCEAN,
    RIVER,
    BEACH,
    LAKE;

    /**
     * Every kind except DRY counts as forbidden, including any constant added later.
     */
    public boolean isForbidden() {
        return this != DRY;
    }
}

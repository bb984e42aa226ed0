/*
 * Each board purpose has a fixed reaction lead in blocks, from 96 for highway gantries down to 8
 * for trails or viewpoints.
 */
package com.ixnovik.roadnetwork.signage.placement;

/** Semantic reaction class of a physical board. */
public enum PhysicalSignPurpose {
    HIGHWAY_GANTRY(96),
    ADVANCE_DIRECTION(64),
    EXIT_DIRECTION(48),
    CONFIRMATION(32),
    RURAL_DIRECTION(32),
    CITY_ENTRANCE(16),
    CITY_EXIT(16),
    URBAN_DIRECTION_OR_STREET_NAME(12),
    TRAIL_OR_VIEWPOINT(8);

    /**
     * Some purposes share a value, such as CONFIRMATION and RURAL_DIRECTION at 32, so the lead
     * alone does not identify a purpose.
     */
    private final int reactionLeadBlocks;

    PhysicalSignPurpose(int reactionLeadBlocks) {
        this.reactionLeadBlocks = reactionLeadBlocks;
    }

    public int reactionLeadBlocks() {
        return reactionLeadBlocks;
    }
}

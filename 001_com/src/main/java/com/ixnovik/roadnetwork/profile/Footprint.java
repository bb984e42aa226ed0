/*
 * Checks a box's three extents against profile limits; horizontalArea is width times depth and
 * leaves out height.
 */
package com.ixnovik.roadnetwork.profile;

public record Footprint(int width, int height, int depth) {
    public Footprint {
        // Volume is computed in long so the product cannot overflow int; 4096×4096×4 equals the
        // cap exactly and passes.
        if (width < 1 || height < 1 || depth < 1 || width > ProfileLimits.MAX_BOUNDING_BOX_EXTENT
                || height > ProfileLimits.MAX_BOUNDING_BOX_EXTENT || depth > ProfileLimits.MAX_BOUNDING_BOX_EXTENT
                || (long) width * height * depth > ProfileLimits.MAX_BOUNDING_BOX_VOLUME)
            throw new IllegalArgumentException("invalid footprint");
    }
    public long horizontalArea() { return (long) width * depth; }
}

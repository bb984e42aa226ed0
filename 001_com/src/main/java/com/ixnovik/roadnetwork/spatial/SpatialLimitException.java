package com.ixnovik.roadnetwork.spatial;

/** Raised instead of allowing an oversized graph or query to execute. */
public final class SpatialLimitException extends RuntimeException {
    /**
     * Unchecked, so callers are not forced to catch limit violations.
     */
    public SpatialLimitException(String message) {
        super(message);
    }
}

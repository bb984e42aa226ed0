package com.ixnovik.roadnetwork.access.topology;

/** Canonical endpoint of an access path. */
public enum AccessEndpoint {

    /** Path start. */
    SOURCE,

    /** Path end. */
    DESTINATION
}

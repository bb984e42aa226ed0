package com.ixnovik.roadnetwork.persistence;

/**
 * A persistent record marks whether the authored gate connected, was
 * explicitly skipped, or was interrupted by bridge-ruin/construction structure.
 */
public enum ConnectionOutcome { CONNECTED, SKIPPED, INTERRUPTED }

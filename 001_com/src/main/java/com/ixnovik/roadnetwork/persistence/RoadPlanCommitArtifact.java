/*
 * Enumerates the fixed artifacts of an epoch commit, pairing each with the name it is stored under
 * on disk and a hard byte ceiling, both read through the two accessors.
 */
package com.ixnovik.roadnetwork.persistence;

/** Stable slots in a complete epoch commit.  Names are part of the disk ABI. */
public enum RoadPlanCommitArtifact {
    MANIFEST("manifest", 64L * 1024 * 1024),
    ENGINEERED_GRAPH("engineered-graph", 64L * 1024 * 1024),
    /**
     * Ceilings are byte counts computed as long, so 128L * 1024 * 1024 gives 134,217,728 bytes.
     */
    ENGINEERING("engineering", 128L * 1024 * 1024),
    NAMES("names", 32L * 1024 * 1024),
    SIGNS("signs", 64L * 1024 * 1024),
    STRUCTURES("structures", 128L * 1024 * 1024),
    JUNCTIONS("junctions", 128L * 1024 * 1024),
    ACCESS("access", 64L * 1024 * 1024),
    CHUNK_ARCHIVE("chunk-archive", 128L * 1024 * 1024);

    private final String persistentName;
    private final long hardMaximumBytes;

    RoadPlanCommitArtifact(String persistentName, long hardMaximumBytes) {
        this.persistentName = persistentName;
        this.hardMaximumBytes = hardMaximumBytes;
    }

    public String persistentName() { return persistentName; }

    public long hardMaximumBytes() { return hardMaximumBytes; }
}

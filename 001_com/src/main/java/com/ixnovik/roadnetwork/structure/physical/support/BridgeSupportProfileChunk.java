/*
 * Groups the column profiles of one dimension and chunk into an immutable ascending list and fixes
 * its root hash once, at construction. The package-private constructor copies and sorts the given
 * profiles by natural order. It then checks that the list is non-empty, that each profile is
 * non-null and matches this dimension and source chunk, and that no two compare equal. The hash
 * covers the dimension, chunk coordinates, profile count and each profile root in sorted order, so
 * the order of the input collection does not affect it.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Sorted, distinct column profiles of one chunk, with a canonical root hash. */
public final class BridgeSupportProfileChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<BridgeSupportColumnProfile> profiles;
    private final String rootSha256;

    BridgeSupportProfileChunk(String dimension, ChunkKey chunk,
                              Collection<BridgeSupportColumnProfile> profileValues) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(profileValues, "profiles");
        ArrayList<BridgeSupportColumnProfile> copied = new ArrayList<>(profileValues);
        // A null comparator means natural ordering; sorting first lets the loop below find
        // duplicates by comparing neighbours only.
        copied.sort(null);
        // Emptiness is checked on the copy and gets its own message, separate from the per-profile
        // failures.
        if (copied.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_BRIDGE_SUPPORT_PROFILE_CHUNK");
        }
        BridgeSupportColumnProfile previous = null;
        for (BridgeSupportColumnProfile profile : copied) {
            Objects.requireNonNull(profile, "profile");
            // After an ascending sort, compareTo can only return 0 here, so this rejects profiles
            // that compare equal, e.g. two identical profiles that end up adjacent.
            if (!dimension.equals(profile.dimension()) || !chunk.equals(profile.sourceColumn().chunk())
                    || (previous != null && previous.compareTo(profile) >= 0)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_PROFILE_CHUNK");
            }
            previous = profile;
        }
        // List.copyOf yields an unmodifiable list, so profiles() can return it without letting
        // callers change the hashed contents.
        profiles = List.copyOf(copied);
        // The count precedes the profile roots so the digest records how many entries follow.
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:bridge-support-profile-chunk:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(profiles.size());
        profiles.forEach(profile -> digest.put(profile.rootSha256()));
        rootSha256 = digest.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<BridgeSupportColumnProfile> profiles() { return profiles; }
    public String rootSha256() { return rootSha256; }
}

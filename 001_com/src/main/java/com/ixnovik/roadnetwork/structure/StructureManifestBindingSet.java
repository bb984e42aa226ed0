/*
 * Turns a collection of manifests into an order-independent snapshot: it copies the collection
 * once, checks its size against a hard cap, sorts by each manifest's root hash, rejects duplicates
 * and hashes the count followed by every root in sorted order. rootSha256 is a shortcut that
 * returns only that hash, and an empty collection is accepted and hashes a count of zero.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class StructureManifestBindingSet {
    public static final int HARD_MAX_MANIFESTS = 16384;
    private StructureManifestBindingSet() { }

    public static Snapshot snapshot(Collection<StructureManifest> manifests) {
        Objects.requireNonNull(manifests, "manifests");
        final int expected = manifests.size();
        // Sizes outside 0 to 16384 are rejected before anything is allocated.
        if (expected < 0 || expected > HARD_MAX_MANIFESTS) {
            throw new IllegalArgumentException("STRUCTURE_BINDING_MANIFEST_COUNT_LIMIT");
        }
        final ArrayList<StructureManifest> snapshot = new ArrayList<>(expected);
        for (final StructureManifest manifest : manifests) {
            // Stops a collection that yields more elements than its reported size, such as one
            // changed during the copy, before the snapshot grows past it.
            if (snapshot.size() >= expected) {
                throw new IllegalArgumentException("UNSTABLE_STRUCTURE_BINDING_MANIFEST_SET");
            }
            snapshot.add(Objects.requireNonNull(manifest, "manifest"));
        }
        // A short iteration, or a size that differs after copying, is treated as the same unstable
        // set.
        if (snapshot.size() != expected || manifests.size() != expected) {
            throw new IllegalArgumentException("UNSTABLE_STRUCTURE_BINDING_MANIFEST_SET");
        }
        // Sorting by root hash makes the result independent of input order: inputs [m2, m1] with
        // roots b and a both become [m1, m2] and the same digest.
        snapshot.sort(Comparator.comparing(StructureManifest::rootSha256));
        String previous = null;
        for (final StructureManifest manifest : snapshot) {
            // After sorting, equal roots sit next to each other, so one pass comparing neighbours
            // finds every duplicate.
            if (previous != null && previous.equals(manifest.rootSha256())) {
                throw new IllegalArgumentException("DUPLICATE_STRUCTURE_BINDING_MANIFEST");
            }
            previous = manifest.rootSha256();
        }
        final List<StructureManifest> ordered = List.copyOf(snapshot);
        final CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:structure-binding-manifest-set:v1").put(ordered.size());
        ordered.forEach(manifest -> digest.put(manifest.rootSha256()));
        return new Snapshot(ordered, digest.finish());
    }

    public static String rootSha256(Collection<StructureManifest> manifests) {
        return snapshot(manifests).rootSha256();
    }

    public static final class Snapshot {
        private final List<StructureManifest> manifests;
        private final String rootSha256;
        private Snapshot(List<StructureManifest> manifests, String rootSha256) {
            this.manifests = manifests;
            this.rootSha256 = rootSha256;
        }
        public List<StructureManifest> manifests() { return manifests; }
        public String rootSha256() { return rootSha256; }
    }
}

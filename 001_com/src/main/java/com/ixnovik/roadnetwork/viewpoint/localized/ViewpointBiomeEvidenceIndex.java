/*
 * Builds an immutable biome evidence index, sorted by viewpoint ID and bound to five root digests.
 * capture checks the roots, then snapshots a collection of any order while checking that its size
 * stays the same, and sorts the copy. The private constructor checks the roots again, rejects
 * null, duplicate or out-of-order entries, and builds a TreeMap for lookup. It then hashes a
 * header, the entry count, each entry root and the flags into rootSha256, which
 * LocalizedViewpointNameSet compares along with size.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Canonical immutable descriptive DTC-biome evidence keyed by viewpoint ID. */
public final class ViewpointBiomeEvidenceIndex {
    public static final int FORMAT_VERSION = 1;
    /**
     * Upper bound on entries, enforced in both capture and the constructor.
     */
    public static final int HARD_MAX_ENTRIES = 16_384;

    private final String graphRootSha256;
    private final String viewpointSetRootSha256;
    private final String viewpointArtifactSha256;
    private final String verifiedViewpointTopologyRootSha256;
    private final String descriptiveSourceRootSha256;
    private final List<ViewpointBiomeEvidence> entries;
    /**
     * Unmodifiable view of a TreeMap holding the same entries as the list, used for lookup by ID.
     */
    private final NavigableMap<String, ViewpointBiomeEvidence> byViewpointId;
    private final String rootSha256;

    private ViewpointBiomeEvidenceIndex(
            String graphRootSha256,
            String viewpointSetRootSha256,
            String viewpointArtifactSha256,
            String verifiedViewpointTopologyRootSha256,
            String descriptiveSourceRootSha256,
            List<ViewpointBiomeEvidence> entries
    ) {
        this.graphRootSha256 = root(graphRootSha256, "graphRootSha256");
        this.viewpointSetRootSha256 = root(viewpointSetRootSha256, "viewpointSetRootSha256");
        this.viewpointArtifactSha256 = root(viewpointArtifactSha256, "viewpointArtifactSha256");
        this.verifiedViewpointTopologyRootSha256 = root(
                verifiedViewpointTopologyRootSha256, "verifiedViewpointTopologyRootSha256");
        this.descriptiveSourceRootSha256 = root(
                descriptiveSourceRootSha256, "descriptiveSourceRootSha256");
        // Copied and unmodifiable; a null element would make List.copyOf throw before the loop's
        // own null check.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "canonicalEntries"));
        // Limits memory and hashing work before any entry is examined.
        if (this.entries.size() > HARD_MAX_ENTRIES) throw new IllegalArgumentException("VIEWPOINT_BIOME_EVIDENCE_BUDGET");
        TreeMap<String, ViewpointBiomeEvidence> index = new TreeMap<>();
        ViewpointBiomeEvidence previous = null;
        for (ViewpointBiomeEvidence evidence : this.entries) {
            Objects.requireNonNull(evidence, "entry");
            // The && binds tighter than ||: an entry fails if it is not strictly after its
            // predecessor, or if its ID is already in the map.
            if (previous != null && previous.compareTo(evidence) >= 0
                    || index.putIfAbsent(evidence.viewpointId(), evidence) != null) {
                throw new IllegalArgumentException("NON_CANONICAL_OR_DUPLICATE_VIEWPOINT_BIOME_EVIDENCE");
            }
            previous = evidence;
        }
        byViewpointId = Collections.unmodifiableNavigableMap(index);
        // The header binds the version, all five roots and the count before any entry, so the same
        // entries under different roots give different digests.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-biome-evidence-index:v1")
                .put(1L).put(this.graphRootSha256).put(this.viewpointSetRootSha256)
                .put(this.viewpointArtifactSha256).put(this.verifiedViewpointTopologyRootSha256)
                .put(this.descriptiveSourceRootSha256).put(this.entries.size());
        // Entry roots are added in sorted order, so the digest does not depend on how the caller
        // ordered the evidence.
        this.entries.forEach(entry -> sha.put(entry.rootSha256()));
        // The true and six falses follow the flag accessors, descriptiveOnly through
        // chunkLoadingAuthorized.
        rootSha256 = sha.put(true).put(false).put(false).put(false).put(false).put(false).put(false).finish();
    }

    /**
     * Defensively copies and canonicalizes evidence from any iteration order.
     */
    public static ViewpointBiomeEvidenceIndex capture(
            String graphRootSha256,
            String viewpointSetRootSha256,
            String viewpointArtifactSha256,
            String verifiedViewpointTopologyRootSha256,
            String descriptiveSourceRootSha256,
            Collection<ViewpointBiomeEvidence> supplied
    ) {
        // Roots are checked before the collection is touched, so a bad root fails with "invalid
        // <field>" without any iteration.
        root(graphRootSha256, "graphRootSha256");
        root(viewpointSetRootSha256, "viewpointSetRootSha256");
        root(viewpointArtifactSha256, "viewpointArtifactSha256");
        root(verifiedViewpointTopologyRootSha256, "verifiedViewpointTopologyRootSha256");
        root(descriptiveSourceRootSha256, "descriptiveSourceRootSha256");
        Objects.requireNonNull(supplied, "supplied");
        final int size;
        // size() is called on a caller's collection and may throw; any RuntimeException is
        // rethrown as the unstable-collection error.
        try {
            size = supplied.size();
        } catch (RuntimeException failure) {
            throw unstable(failure);
        }
        // A negative or over-limit size fails before allocation, so the ArrayList capacity is at
        // most 16,384.
        if (size < 0 || size > HARD_MAX_ENTRIES) throw new IllegalArgumentException("VIEWPOINT_BIOME_EVIDENCE_BUDGET");
        ArrayList<ViewpointBiomeEvidence> copy = new ArrayList<>(size);
        try {
            for (ViewpointBiomeEvidence evidence : supplied) {
                // Stops at a null element, or as soon as the iterator yields more items than
                // size() reported, so the copy never grows past the checked limit.
                if (evidence == null || copy.size() >= size) throw new UnstableCollection();
                copy.add(evidence);
            }
            // Checks again after iteration: too few items, or a size that changed while iterating,
            // counts as unstable.
            if (copy.size() != size || supplied.size() != size) throw new UnstableCollection();
            // The copy is sorted by viewpoint ID; duplicates end up next to each other, and the
            // constructor rejects them.
            copy.sort(ViewpointBiomeEvidence::compareTo);
        } catch (UnstableCollection failure) {
            throw unstable(failure);
        } catch (RuntimeException failure) {
            throw unstable(failure);
        }
        return new ViewpointBiomeEvidenceIndex(graphRootSha256, viewpointSetRootSha256, viewpointArtifactSha256,
                verifiedViewpointTopologyRootSha256, descriptiveSourceRootSha256, copy);
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public String graphRootSha256() { return graphRootSha256; }
    public String viewpointSetRootSha256() { return viewpointSetRootSha256; }
    public String viewpointArtifactSha256() { return viewpointArtifactSha256; }
    public String verifiedViewpointTopologyRootSha256() { return verifiedViewpointTopologyRootSha256; }
    public String descriptiveSourceRootSha256() { return descriptiveSourceRootSha256; }
    public List<ViewpointBiomeEvidence> entries() { return entries; }
    public int size() { return entries.size(); }
    /**
     * A null ID throws NullPointerException; an unknown ID gives an empty Optional.
     */
    public Optional<ViewpointBiomeEvidence> evidence(String viewpointId) {
        return Optional.ofNullable(byViewpointId.get(Objects.requireNonNull(viewpointId, "viewpointId")));
    }
    public String rootSha256() { return rootSha256; }
    public boolean descriptiveOnly() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    private static String root(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
        return value;
    }

    /**
     * Wraps the cause so callers see one error code for every failure while reading the
     * collection.
     */
    private static IllegalArgumentException unstable(Throwable cause) {
        return new IllegalArgumentException("UNSTABLE_VIEWPOINT_BIOME_EVIDENCE_COLLECTION", cause);
    }
    /**
     * Internal signal thrown inside capture and always converted by unstable before leaving it.
     */
    private static final class UnstableCollection extends RuntimeException { }
}

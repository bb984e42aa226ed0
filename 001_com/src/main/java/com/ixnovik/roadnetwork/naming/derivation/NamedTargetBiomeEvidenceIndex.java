/*
 * Holds a sorted, read-only set of biome evidence entries keyed by target id, together with four
 * SHA-256 roots of the inputs the entries describe and a digest over all of it. capture is the
 * entry point. It validates the roots, copies the caller's collection once while checking that it
 * neither changes size nor holds nulls, sorts the copy and hands it to the private constructor.
 * The constructor rechecks the size budget, insists on strictly ascending, duplicate-free entries,
 * builds the target-id map and computes rootSha256 from the roots, each entry's own root and the
 * fixed authorization flags.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Canonical, immutable, non-authoritative named-target biome evidence.
 */
public final class NamedTargetBiomeEvidenceIndex {
    /**
     * Hashed first into rootSha256, so bumping it changes every root even for identical entries.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Upper bound checked in both capture and the constructor; the lower bound is one, so an empty
     * index is rejected.
     */
    public static final int HARD_MAX_ENTRIES = 16384;

    private final String graphRootSha256;
    private final String roadFunctionPlanRootSha256;
    private final String gatewayCityIdentityIndexRootSha256;
    private final String descriptiveSourceRootSha256;
    /**
     * Kept in compareTo order; entries() returns this list directly, and List.copyOf makes it
     * unmodifiable.
     */
    private final List<NamedTargetBiomeEvidence> entries;
    /**
     * Holds the same entries as the list, keyed by targetId for evidence lookups; its key
     * uniqueness is what rejects two entries for one target.
     */
    private final NavigableMap<String, NamedTargetBiomeEvidence> byTargetId;
    private final String rootSha256;

    private NamedTargetBiomeEvidenceIndex(String graphRootSha256, String roadFunctionPlanRootSha256,
                                          String gatewayCityIdentityIndexRootSha256,
                                          String descriptiveSourceRootSha256,
                                          List<NamedTargetBiomeEvidence> canonicalEntries) {
        // Each root must pass CanonicalSha256.isSha256, and the failing parameter's name goes into
        // the message.
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.roadFunctionPlanRootSha256 = requireRoot(roadFunctionPlanRootSha256,
                "roadFunctionPlanRootSha256");
        this.gatewayCityIdentityIndexRootSha256 = requireRoot(gatewayCityIdentityIndexRootSha256,
                "gatewayCityIdentityIndexRootSha256");
        this.descriptiveSourceRootSha256 = requireRoot(descriptiveSourceRootSha256,
                "descriptiveSourceRootSha256");
        // The list is copied first so the order and duplicate checks below run against the same
        // list that is stored and hashed.
        this.entries = List.copyOf(Objects.requireNonNull(canonicalEntries, "canonicalEntries"));
        if (entries.isEmpty() || entries.size() > HARD_MAX_ENTRIES) {
            throw new IllegalArgumentException("NAMED_TARGET_BIOME_EVIDENCE_BUDGET");
        }
        TreeMap<String, NamedTargetBiomeEvidence> map = new TreeMap<>();
        NamedTargetBiomeEvidence previous = null;
        for (NamedTargetBiomeEvidence entry : entries) {
            Objects.requireNonNull(entry, "entry");
            // Each entry must compare strictly greater than the one before, and its targetId must
            // not already be in the map; for example targetIds a, b, b fail on the second b
            // through putIfAbsent even if compareTo ranked the two b entries apart.
            if ((previous != null && previous.compareTo(entry) >= 0)
                    || map.putIfAbsent(entry.targetId(), entry) != null) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_NAMED_TARGET_BIOME_EVIDENCE");
            }
            previous = entry;
        }
        this.byTargetId = Collections.unmodifiableNavigableMap(map);
        // The digest takes the domain tag, the version, the four roots and the entry count, then
        // each entry's root in list order, then the eight flags in a fixed order; reordering any
        // put changes every root.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:named-target-biome-evidence-index:v1")
                .put((long) FORMAT_VERSION).put(this.graphRootSha256).put(this.roadFunctionPlanRootSha256)
                .put(this.gatewayCityIdentityIndexRootSha256)
                .put(this.descriptiveSourceRootSha256).put(entries.size());
        entries.forEach(entry -> sha.put(entry.rootSha256()));
        this.rootSha256 = sha.put(descriptiveOnly())
                .put(sourceAuthenticated())
                .put(citiesAuthenticationRequired())
                .put(persistenceAuthorized())
                .put(publicationAuthorized())
                .put(materializationAuthorized())
                .put(worldAccessAuthorized())
                .put(chunkLoadingAuthorized())
                .finish();
    }

    /** Captures one bounded, immutable snapshot from an otherwise unauthenticated supplier. */
    public static NamedTargetBiomeEvidenceIndex capture(
            String graphRootSha256, String roadFunctionPlanRootSha256,
            String gatewayCityIdentityIndexRootSha256, String descriptiveSourceRootSha256,
            Collection<NamedTargetBiomeEvidence> supplied) {
        requireRoot(graphRootSha256, "graphRootSha256");
        requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
        requireRoot(gatewayCityIdentityIndexRootSha256, "gatewayCityIdentityIndexRootSha256");
        requireRoot(descriptiveSourceRootSha256, "descriptiveSourceRootSha256");
        Objects.requireNonNull(supplied, "supplied");
        final int size;
        try {
            // size() on a caller's collection may throw; any runtime failure here becomes the
            // UNSTABLE error rather than escaping raw.
            size = supplied.size();
        } catch (RuntimeException exception) {
            throw unstable(exception);
        }
        // The budget is checked before allocating, so an oversized collection is rejected without
        // copying; for example 16385 entries fail here.
        if (size < 1 || size > HARD_MAX_ENTRIES) {
            throw new IllegalArgumentException("NAMED_TARGET_BIOME_EVIDENCE_BUDGET");
        }
        ArrayList<NamedTargetBiomeEvidence> captured = new ArrayList<>(size);
        try {
            for (NamedTargetBiomeEvidence entry : supplied) {
                if (entry == null || captured.size() >= size) {
                    // A supplier that changes size during iteration cannot define one canonical snapshot.
                    throw new UnstableCollection();
                }
                captured.add(entry);
            }
            // After iteration, a short count or a size() that now differs means the collection
            // changed while it was being read.
            if (captured.size() != size || supplied.size() != size) {
                throw new UnstableCollection();
            }
            // Sorting here means the caller's order does not matter; two entries that compare
            // equal still fail the constructor's strict-order check.
            captured.sort(NamedTargetBiomeEvidence::compareTo);
        } catch (UnstableCollection exception) {
            throw unstable(exception);
        } catch (RuntimeException exception) {
            throw unstable(exception);
        }
        return new NamedTargetBiomeEvidenceIndex(graphRootSha256, roadFunctionPlanRootSha256,
                gatewayCityIdentityIndexRootSha256, descriptiveSourceRootSha256, captured);
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public String graphRootSha256() { return graphRootSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String gatewayCityIdentityIndexRootSha256() { return gatewayCityIdentityIndexRootSha256; }
    public String descriptiveSourceRootSha256() { return descriptiveSourceRootSha256; }
    public List<NamedTargetBiomeEvidence> entries() { return entries; }
    public int size() { return entries.size(); }
    /**
     * A null targetId throws NullPointerException; an unknown id yields empty.
     */
    public Optional<NamedTargetBiomeEvidence> evidence(String targetId) {
        return Optional.ofNullable(byTargetId.get(Objects.requireNonNull(targetId, "targetId")));
    }
    public String rootSha256() { return rootSha256; }

    /**
     * Descriptive evidence only: the source is not authenticated, cities authentication is still
     * required, and no persistence, publication, materialization or world access is authorized.
     */
    public boolean descriptiveOnly() { return true; }
    /**
     * These constant flags are part of rootSha256, and PreparedLocalizedNameRequestSet checks them
     * when it binds to this index.
     */
    public boolean sourceAuthenticated() { return false; }
    public boolean citiesAuthenticationRequired() { return true; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    /**
     * Returns the root unchanged so the constructor can assign the checked value in one step.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return root;
    }

    /**
     * Failures from reading or sorting the supplied collection all surface with this one message,
     * keeping the original exception as cause.
     */
    private static IllegalArgumentException unstable(Throwable cause) {
        return new IllegalArgumentException("UNSTABLE_NAMED_TARGET_BIOME_EVIDENCE_COLLECTION", cause);
    }

    /**
     * Private marker thrown inside capture's copy loop and turned by unstable into the public
     * IllegalArgumentException.
     */
    private static final class UnstableCollection extends RuntimeException {
    }
}

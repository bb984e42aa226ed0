/*
 * Records one viewpoint's biome ID as descriptive evidence, with both IDs checked on construction.
 * The viewpoint ID must match a namespace:path pattern, and the biome must be a key of
 * LocalizedNamePlanner.BIOME_DISPLAY_NAMES. Instances compare by viewpoint ID alone, and each one
 * hashes to a domain-separated root that ViewpointBiomeEvidenceIndex chains into its own digest.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Descriptive DTC biome for one viewpoint; not source or world authority. */
public record ViewpointBiomeEvidence(String viewpointId, String biomeId)
        implements Comparable<ViewpointBiomeEvidence> {
    public ViewpointBiomeEvidence {
        viewpointId = requireResourceId(viewpointId, "viewpointId");
        // A null biome is rejected before the map lookup, and so is any biome without a display
        // name.
        if (biomeId == null || !LocalizedNamePlanner.BIOME_DISPLAY_NAMES.containsKey(biomeId)) {
            throw new IllegalArgumentException("UNKNOWN_VIEWPOINT_DTC_BIOME");
        }
    }

    /** Domain-separated descriptive evidence digest. */
    public String rootSha256() {
        // Recomputed on each call; the trailing true and six falses follow the flag accessors in
        // order.
        return new CanonicalSha256("dtc-road-network:viewpoint-biome-evidence:v1")
                .put(viewpointId).put(biomeId).put(true)
                .put(false).put(false).put(false).put(false).put(false).put(false)
                .finish();
    }

    public boolean descriptiveOnly() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    @Override public int compareTo(ViewpointBiomeEvidence other) {
        // Ignores biomeId, so two records for one viewpoint compare as 0; the index uses this to
        // reject duplicates.
        return viewpointId.compareTo(other.viewpointId);
    }

    static String requireResourceId(String value, String name) {
        // Length is checked before the regex; demo:ridge/north passes, while Demo:x (uppercase) or
        // a value with no colon fails.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}

/*
 * Binds one released viewpoint name to the plan, selection, biome evidence and localized-name
 * entry it came from, and freezes their roots into a single digest. The package-private
 * constructor first requires the selection to carry a released, non-null requested name. It then
 * cross-checks that evidence and entry refer to the same viewpoint ID, that the entry is a
 * viewpoint entry without a city reference, and that its biome and biome display name agree with
 * the evidence and with LocalizedNamePlanner.BIOME_DISPLAY_NAMES. After construction the object
 * only returns stored values, components built from them, and fixed authorization flags. Equality
 * and hashing rest on the digest.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlanner;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Immutable presentation release for one viewpoint whose name was released.
 */
public final class LocalizedViewpointName implements Comparable<LocalizedViewpointName> {
    private final String viewpointId;
    private final String viewpointPlanRootSha256;
    private final String platformRootSha256;
    /**
     * Has no accessor and is used only as an input to rootSha256.
     */
    private final String legacyRequestedNameSha256;
    private final String biomeEvidenceRootSha256;
    private final String nameEntryRootSha256;
    private final LocalizedText displayName;
    private final String biomeId;
    private final LocalizedText biomeDisplayName;
    /**
     * Computed once in the constructor. It is the only state used by equals and hashCode.
     */
    private final String rootSha256;

    LocalizedViewpointName(ViewpointPlanner.Plan plan, ViewpointPlanner.Selection selection,
            ViewpointBiomeEvidence evidence, LocalizedNamePlanner.Entry entry) {
        Objects.requireNonNull(plan, "owningPlan");
        Objects.requireNonNull(selection, "selection");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(entry, "entry");
        ViewpointPlanner.Candidate candidate = selection.candidate();
        String requestedName = candidate.presentationRequest().requestedName();
        // Both the release flag and a non-null requested name are required. A released selection
        // with no requested name is still rejected.
        if (!selection.publicationAuthorization().nameReleased() || requestedName == null) {
            throw new IllegalArgumentException("VIEWPOINT_NAME_NOT_RELEASED");
        }
        viewpointId = candidate.id();
        // Every binding check must hold. A single mismatch, such as an entry whose biome display
        // name differs from the BIOME_DISPLAY_NAMES value for the evidence biome, rejects the
        // whole name.
        if (!viewpointId.equals(evidence.viewpointId()) || !viewpointId.equals(entry.stableId())
                || entry.kind() != LocalizedNamePlanner.Kind.VIEWPOINT
                || entry.cityReference().isPresent()
                || !entry.biomeId().equals(evidence.biomeId())
                || !entry.biomeDisplayName().equals(
                        LocalizedNamePlanner.BIOME_DISPLAY_NAMES.get(evidence.biomeId()))) {
            throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_NAME_BINDING_MISMATCH");
        }
        // Only the plan and platform roots are format-checked here. The evidence and entry roots
        // are stored as returned.
        viewpointPlanRootSha256 = requireRoot(plan.rootSha256(), "viewpointPlanRootSha256");
        platformRootSha256 = requireRoot(
                candidate.platformAuthorization().rootSha256(), "platformRootSha256");
        // Only a tagged digest of the requested name is kept, not the raw text.
        legacyRequestedNameSha256 = new CanonicalSha256(
                "dtc-road-network:legacy-viewpoint-requested-name:v1")
                .put(requestedName).finish();
        biomeEvidenceRootSha256 = evidence.rootSha256();
        nameEntryRootSha256 = entry.rootSha256();
        displayName = entry.displayName();
        biomeId = entry.biomeId();
        biomeDisplayName = entry.biomeDisplayName();
        // The nine trailing constants match, in order, the values returned by the nine flag
        // methods below. Changing a flag's return value without changing its constant here leaves
        // the digest describing the old flag.
        rootSha256 = new CanonicalSha256("dtc-road-network:localized-viewpoint-name:v1")
                .put(viewpointId)
                .put(viewpointPlanRootSha256)
                .put(platformRootSha256)
                .put(true)
                .put(legacyRequestedNameSha256)
                .put(biomeEvidenceRootSha256)
                .put(nameEntryRootSha256)
                .put(displayName.rootSha256())
                .put(biomeId)
                .put(biomeDisplayName.rootSha256())
                .put(true)
                .put(false).put(true).put(false).put(false).put(false)
                .put(false).put(false).put(false)
                .finish();
    }

    public String viewpointId() { return viewpointId; }
    public String viewpointPlanRootSha256() { return viewpointPlanRootSha256; }
    public String platformRootSha256() { return platformRootSha256; }
    public String biomeEvidenceRootSha256() { return biomeEvidenceRootSha256; }
    public String nameEntryRootSha256() { return nameEntryRootSha256; }
    public LocalizedText displayName() { return displayName; }
    public String biomeId() { return biomeId; }
    public LocalizedText biomeDisplayName() { return biomeDisplayName; }
    public Component displayComponent() {
        return displayName.component();
    }
    public Component biomeComponent() {
        // The translation key is looked up in BIOME_TRANSLATION_KEYS by the stored biome ID. The
        // constructor checked that ID only against BIOME_DISPLAY_NAMES.
        return Component.translatable(
                LocalizedNamePlanner.BIOME_TRANSLATION_KEYS.get(biomeId));
    }
    public String resolve(String locale) { return displayName.resolve(locale); }
    public String rootSha256() { return rootSha256; }

    public boolean descriptiveOnly() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean citiesAuthenticationRequired() { return true; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    @Override
    public int compareTo(LocalizedViewpointName other) {
        // Ordering uses only the viewpoint ID. A sorted set therefore treats two names for the
        // same ID as one element even when their digests differ.
        return viewpointId.compareTo(other.viewpointId);
    }

    @Override
    public boolean equals(Object object) {
        // Two instances are equal exactly when their digests match, whichever plan or entry
        // objects built them.
        return object instanceof LocalizedViewpointName other && rootSha256.equals(other.rootSha256);
    }

    @Override
    public int hashCode() { return rootSha256.hashCode(); }

    private static String requireRoot(String root, String field) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return root;
    }
}

/*
 * Joins one road-function assignment for an edge with the localized name entry it references. The
 * constructor first checks that the entry's stable id equals the assignment's designation
 * reference. It also checks that the entry's kind is the one
 * LocalizedRoadDesignationCompiler.requiredNameKind gives for the assignment's function. It then
 * copies the edge, function and name fields, checks each incoming root as a SHA-256 string, and
 * folds every stored field into its own rootSha256. Equality and hashing use only that root, while
 * ordering uses only edgeId.
 */
package com.ixnovik.roadnetwork.routing.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.routing.RoadFunctionAssignment;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * Edge-level bridge from route classification to localized identity.
 *
 * <p>A RoadFunction assignment must name a LocalizedNamePlan entry whose stable id matches its
 * designation reference and whose kind is the one required for the assignment's function.</p>
 */
public final class LocalizedRoadDesignation implements Comparable<LocalizedRoadDesignation> {
    private final String edgeId;
    private final String roadFunctionAssignmentRootSha256;
    private final RoadFunction function;
    private final String designationReference;
    private final String nameEntryRootSha256;
    private final LocalizedNamePlanner.Kind nameKind;
    private final LocalizedText displayName;
    private final String biomeId;
    private final LocalizedText biomeDisplayName;
    private final Optional<String> cityReference;
    private final String rootSha256;

    /**
     * Package-private, so only code in this package builds designations. A missing reference is
     * reported before a binding mismatch, and the root is computed only after every check has
     * passed.
     */
    LocalizedRoadDesignation(RoadFunctionAssignment assignment, LocalizedNamePlanner.Entry entry) {
        Objects.requireNonNull(assignment, "assignment");
        Objects.requireNonNull(entry, "entry");
        this.edgeId = requireRoot(assignment.edgeId(), "edgeId");
        this.roadFunctionAssignmentRootSha256 = requireRoot(
                assignment.rootSha256(), "roadFunctionAssignmentRootSha256");
        this.function = assignment.function();
        // An assignment with no designation reference cannot be bound to any name, so it fails
        // here with LOCALIZED_ROAD_DESIGNATION_MISSING.
        this.designationReference = assignment.designationReference().orElseThrow(
                () -> new IllegalArgumentException("LOCALIZED_ROAD_DESIGNATION_MISSING"));
        // Both the id match and the kind match are required. For example, a REGIONAL_MAIN
        // assignment must point at a REGIONAL_ROAD entry, and an entry of any other kind fails
        // even when its id matches.
        if (!designationReference.equals(entry.stableId())
                || entry.kind() != LocalizedRoadDesignationCompiler.requiredNameKind(function)) {
            throw new IllegalArgumentException("LOCALIZED_ROAD_DESIGNATION_BINDING_MISMATCH");
        }
        this.nameEntryRootSha256 = requireRoot(entry.rootSha256(), "nameEntryRootSha256");
        this.nameKind = entry.kind();
        this.displayName = entry.displayName();
        this.biomeId = entry.biomeId();
        this.biomeDisplayName = entry.biomeDisplayName();
        this.cityReference = entry.cityReference();
        // Display names go into the hash through their own roots rather than their text. The city
        // reference is written as a presence flag followed by its value or an empty string, so an
        // absent city and a present one hash differently.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:localized-road-designation:v1")
                .put(edgeId)
                .put(roadFunctionAssignmentRootSha256)
                .put(function.name())
                .put(designationReference)
                .put(nameEntryRootSha256)
                .put(nameKind.name())
                .put(displayName.rootSha256())
                .put(biomeId)
                .put(biomeDisplayName.rootSha256())
                .put(cityReference.isPresent())
                .put(cityReference.orElse(""))
                .finish();
    }

    public String edgeId() {
        return edgeId;
    }

    public String roadFunctionAssignmentRootSha256() {
        return roadFunctionAssignmentRootSha256;
    }

    public RoadFunction function() {
        return function;
    }

    public String designationReference() {
        return designationReference;
    }

    public String nameEntryRootSha256() {
        return nameEntryRootSha256;
    }

    public LocalizedNamePlanner.Kind nameKind() {
        return nameKind;
    }

    public LocalizedText displayName() {
        return displayName;
    }

    public String biomeId() {
        return biomeId;
    }

    public LocalizedText biomeDisplayName() {
        return biomeDisplayName;
    }

    public Optional<String> cityReference() {
        return cityReference;
    }

    public Component displayComponent() {
        return displayName.component();
    }

    /**
     * Builds the component from the planner's biome key table by biomeId, independently of the
     * stored biomeDisplayName.
     */
    public Component biomeComponent() {
        return Component.translatable(
                LocalizedNamePlanner.BIOME_TRANSLATION_KEYS.get(biomeId));
    }

    public String resolve(String languageCode) {
        return displayName.resolve(languageCode);
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Compares edgeId only, so two designations for the same edge compare as 0 even when their
     * names differ. LocalizedRoadDesignationSet sorts its list with this ordering.
     */
    @Override
    public int compareTo(LocalizedRoadDesignation other) {
        return edgeId.compareTo(other.edgeId);
    }

    /**
     * Two designations are equal exactly when their roots match. Because the root covers every
     * stored field, this acts as equality over all of them.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof LocalizedRoadDesignation other
                && rootSha256.equals(other.rootSha256);
    }

    @Override
    public int hashCode() {
        return rootSha256.hashCode();
    }

    /**
     * Returns the value unchanged once CanonicalSha256.isSha256 accepts it; any other value fails
     * with the field name in the message.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}

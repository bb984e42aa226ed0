/*
 * Holds one checked mapping from a viewpoint and its platform to a road edge and node. The mapping
 * carries a pedestrian access, an optional vehicle access, two positions, an optional name and an
 * optional pairing of roadside station and route alignment root. The compact constructor checks
 * every component, so any instance that exists already meets these rules. CANONICAL_ORDER compares
 * all sixteen components, putting nulls first for the optional ones, and compareTo uses it.
 * rootSha256 folds the same components into one tagged digest, with fixed placeholders for absent
 * optional values.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * Canonical viewpoint, platform and road mapping. The pedestrian capability
 * is always required; vehicle access is optional but must be complete when
 * present.
 */
public record ViewpointTopologyReference(
        String viewpointId,
        String platformId,
        String dimension,
        String roadId,
        RoadClass roadClass,
        String roadEdgeId,
        String roadNodeId,
        String pedestrianAccessId,
        AccessAuthorization.Mode pedestrianMode,
        String vehicleAccessId,
        AccessAuthorization.Mode vehicleMode,
        ViewpointPlatformPlanner.Position viewpointPosition,
        ViewpointPlatformPlanner.Position platformAccessEndpoint,
        String viewpointName,
        Integer roadsideStationOrdinal,
        String routeAlignmentRootSha256) implements Comparable<ViewpointTopologyReference> {
    /** Canonical ordering is independent of caller ordering. */
    public static final Comparator<ViewpointTopologyReference> CANONICAL_ORDER =
            Comparator.comparing(ViewpointTopologyReference::dimension)
                    .thenComparing(ViewpointTopologyReference::viewpointId)
                    .thenComparing(ViewpointTopologyReference::platformId)
                    .thenComparing(ViewpointTopologyReference::roadId)
                    .thenComparing(ViewpointTopologyReference::roadClass)
                    .thenComparing(ViewpointTopologyReference::roadEdgeId)
                    .thenComparing(ViewpointTopologyReference::roadNodeId)
                    .thenComparing(ViewpointTopologyReference::pedestrianAccessId)
                    .thenComparing(ViewpointTopologyReference::pedestrianMode)
                    .thenComparing(ViewpointTopologyReference::vehicleAccessId,
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ViewpointTopologyReference::vehicleMode,
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ViewpointTopologyReference::viewpointPosition)
                    .thenComparing(ViewpointTopologyReference::platformAccessEndpoint)
                    .thenComparing(ViewpointTopologyReference::viewpointName,
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ViewpointTopologyReference::roadsideStationOrdinal,
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ViewpointTopologyReference::routeAlignmentRootSha256,
                            Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * Form for references without a roadside station. Passing null for both the ordinal and the
     * alignment root satisfies the pairing rule checked in the compact constructor.
     */
    public ViewpointTopologyReference(String viewpointId, String platformId, String dimension, String roadId,
            RoadClass roadClass, String roadEdgeId, String roadNodeId, String pedestrianAccessId,
            AccessAuthorization.Mode pedestrianMode, String vehicleAccessId,
            AccessAuthorization.Mode vehicleMode, ViewpointPlatformPlanner.Position viewpointPosition,
            ViewpointPlatformPlanner.Position platformAccessEndpoint, String viewpointName) {
        this(viewpointId, platformId, dimension, roadId, roadClass, roadEdgeId, roadNodeId,
                pedestrianAccessId, pedestrianMode, vehicleAccessId, vehicleMode, viewpointPosition,
                platformAccessEndpoint, viewpointName, null, null);
    }

    /**
     * Values reassigned to parameters here become the stored components, because a compact
     * constructor assigns the fields after its body finishes.
     */
    public ViewpointTopologyReference {
        viewpointId = requireResourceId(viewpointId, "viewpointId");
        platformId = requireResourceId(platformId, "platformId");
        dimension = requireResourceId(dimension, "dimension");
        roadId = requireResourceId(roadId, "roadId");
        Objects.requireNonNull(roadClass, "roadClass");
        // A non-null roadClass is still rejected when it is NONE, so every reference names a
        // concrete road class.
        if (roadClass == RoadClass.NONE) {
            throw new IllegalArgumentException("roadClass must be materializable");
        }
        // Edge and node IDs only need bounded printable text. Unlike the other identifiers, they
        // are not held to the namespace:path resource-ID pattern.
        roadEdgeId = requireText(roadEdgeId, "roadEdgeId");
        roadNodeId = requireText(roadNodeId, "roadNodeId");
        pedestrianAccessId = requireResourceId(pedestrianAccessId, "pedestrianAccessId");
        Objects.requireNonNull(pedestrianMode, "pedestrianMode");
        Objects.requireNonNull(viewpointPosition, "viewpointPosition");
        Objects.requireNonNull(platformAccessEndpoint, "platformAccessEndpoint");
        // A null name skips all checks. A present name must pass requireText and then a tighter
        // bound: an 81-character name passes the 512 limit but fails here.
        if (viewpointName != null) {
            viewpointName = requireText(viewpointName, "viewpointName");
            if (viewpointName.length() > 80) {
                throw new IllegalArgumentException("viewpointName exceeds the planner bound");
            }
        }
        // The pedestrian mode may not be vehicle-capable, so a vehicle-capable mode can only
        // arrive through vehicleMode.
        if (pedestrianMode.vehicleCapable()) {
            throw new IllegalArgumentException("pedestrianMode must remain pedestrian-only");
        }
        // Both vehicle fields must be null or both set. For example, an ID with a null mode gives
        // false != true, which throws.
        if ((vehicleAccessId == null) != (vehicleMode == null)) {
            throw new IllegalArgumentException("vehicle access id and mode must be present together");
        }
        if (vehicleAccessId != null) {
            vehicleAccessId = requireResourceId(vehicleAccessId, "vehicleAccessId");
            // Mirrors the pedestrian rule: a present vehicle mode must be vehicle-capable.
            if (!vehicleMode.vehicleCapable()) {
                throw new IllegalArgumentException("vehicleMode must be vehicle-capable");
            }
            // Both IDs have passed the resource-ID check by now, so an exact string comparison is
            // enough to catch reuse of one access for both roles.
            if (vehicleAccessId.equals(pedestrianAccessId)) {
                throw new IllegalArgumentException("pedestrian and vehicle access IDs must differ");
            }
        }
        // Same all-or-nothing rule for the roadside station ordinal and its route alignment root.
        if ((roadsideStationOrdinal == null) != (routeAlignmentRootSha256 == null)) {
            throw new IllegalArgumentException("roadside station and route alignment root must be present together");
        }
        if (roadsideStationOrdinal != null) {
            // Zero is accepted as a station ordinal. Only negative values fail.
            if (roadsideStationOrdinal < 0) {
                throw new IllegalArgumentException("negative roadsideStationOrdinal");
            }
            // The root must pass CanonicalSha256.isSha256 before it is stored.
            if (!CanonicalSha256.isSha256(routeAlignmentRootSha256)) {
                throw new IllegalArgumentException("routeAlignmentRootSha256 must be a lowercase SHA-256 root");
            }
        }
    }

    /**
     * Absent optional values are replaced by placeholders: "" for the vehicle ID and the name,
     * "NONE" for the vehicle mode, and a false presence flag with -1 for the station. Validation
     * rejects empty IDs, blank names and negative ordinals, so the "" and -1 placeholders cannot
     * equal a real value. Changing the order or the set of put calls changes every root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-topology-reference:v2")
                .put(viewpointId).put(platformId).put(dimension).put(roadId).put(roadClass.name())
                .put(roadEdgeId).put(roadNodeId).put(pedestrianAccessId).put(pedestrianMode.name())
                .put(vehicleAccessId == null ? "" : vehicleAccessId).put(vehicleMode == null ? "NONE" : vehicleMode.name())
                .put(viewpointPosition.x()).put(viewpointPosition.y()).put(viewpointPosition.z())
                .put(platformAccessEndpoint.x()).put(platformAccessEndpoint.y()).put(platformAccessEndpoint.z())
                .put(viewpointName == null ? "" : viewpointName)
                .put(roadsideStationOrdinal != null)
                .put(roadsideStationOrdinal == null ? -1L : roadsideStationOrdinal)
                .put(routeAlignmentRootSha256 == null ? "" : routeAlignmentRootSha256)
                .finish();
    }

    @Override
    public int compareTo(ViewpointTopologyReference other) {
        // Delegates to CANONICAL_ORDER, so natural ordering and the explicit comparator always
        // agree.
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Runs the text checks first, then requires the whole string to match namespace:path. Both
     * parts allow lowercase letters, digits, underscore, dot and hyphen, and the path also allows
     * slash. "minecraft:overworld" passes, while "Overworld" fails for lacking a colon and for its
     * uppercase letter.
     */
    private static String requireResourceId(String value, String field) {
        value = requireText(value, field);
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(field + " must be a canonical resource ID");
        }
        return value;
    }

    private static String requireText(String value, String field) {
        // Rejects null, blank text, text longer than 512 UTF-16 units, and any ISO control code
        // point anywhere in the string.
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(field + " must be bounded printable text");
        }
        return value;
    }
}

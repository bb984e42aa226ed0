/*
 * Builds the canonical JSON text of a StructureConnectionProfile by plain string concatenation in
 * one fixed key order. StructureConnectionProfile stores this text and derives its digest, equals
 * and hashCode from it. No floating-point values are written.
 */
package com.ixnovik.roadnetwork.profile;

/** Stable JSON writer with fixed key order and no floating-point syntax. */
final class ProfileCanonicalJson {
    private ProfileCanonicalJson() {
    }

    /**
     * Called from the StructureConnectionProfile constructor after every field has been assigned
     * and checked, so each accessor read here returns a non-null value. The fixed key sequence is
     * part of the canonical form: reordering, renaming or adding a key changes the text and
     * therefore every digest and every equality result based on it.
     */
    static String encode(StructureConnectionProfile profile) {
        BlockBox box = profile.boundingBox();
        EntryPoint entry = profile.entry();
        Footprint footprint = profile.footprint();
        ClusterConstraints cluster = profile.cluster();
        VehicleConstraints vehicle = profile.vehicle();
        TerrainConstraints terrain = profile.terrain();
        // An absent explicit road class is written as the string AUTO rather than left out, so the
        // same set of keys appears for every profile.
        String roadClass = profile.explicitRoadClass()
                .map(Enum::name).orElse("AUTO");
        // Each nested object is followed by a comma before the next key, except terrain, whose
        // closing brace is directly followed by the brace that closes the outer object.
        return "{"
                + "\"schema\":\"" + StructureConnectionProfile.SCHEMA + "\","
                + "\"version\":" + profile.version() + ","
                + "\"structure_id\":\"" + profile.structureId() + "\","
                + "\"dimension\":\"" + profile.dimension() + "\","
                + "\"bounding_box\":{\"min_x\":" + box.minX()
                + ",\"min_y\":" + box.minY()
                + ",\"min_z\":" + box.minZ()
                + ",\"max_x\":" + box.maxX()
                + ",\"max_y\":" + box.maxY()
                + ",\"max_z\":" + box.maxZ() + "},"
                + "\"entry\":{\"x\":" + entry.x()
                + ",\"y\":" + entry.y()
                + ",\"z\":" + entry.z()
                + ",\"orientation\":\"" + entry.orientation().name() + "\""
                + ",\"width\":" + entry.width() + "},"
                + "\"road_class\":\"" + roadClass + "\","
                + "\"role\":\"" + profile.role().name() + "\","
                + "\"footprint\":{\"width\":" + footprint.width()
                + ",\"height\":" + footprint.height()
                + ",\"depth\":" + footprint.depth() + "},"
                + "\"cluster\":{\"member_count\":" + cluster.memberCount()
                + ",\"radius_blocks\":" + cluster.radiusBlocks() + "},"
                + "\"vehicle\":{\"access\":\"" + vehicle.access().name() + "\""
                + ",\"clearance_width\":" + vehicle.clearanceWidth()
                + ",\"clearance_height\":" + vehicle.clearanceHeight() + "},"
                + "\"terrain\":{\"connection_distance\":"
                + terrain.connectionDistance()
                + ",\"slope_per_mille\":" + terrain.slopePerMille()
                + ",\"safe_surface\":" + terrain.safeSurface()
                + ",\"protected_area_conflict\":"
                + terrain.protectedAreaConflict()
                + ",\"requires_large_scale_grading\":"
                + terrain.requiresLargeScaleGrading() + "}"
                + "}";
    }
}

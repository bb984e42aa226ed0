/*
 * Renders a template as one compact JSON object with a fixed key order and no whitespace, so the
 * same accessor values always yield the same text. It reads the identity, footprint, relative
 * entry, road class, role and vehicle constraints through the template's accessors and writes them
 * as nested objects.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.VehicleConstraints;

final class ReusableStructureTemplateCanonicalJson {
    private ReusableStructureTemplateCanonicalJson() {}

    static String encode(ReusableStructureConnectionTemplate template) {
        ReusableStructureTemplateIdentity identity = template.identity();
        Footprint footprint = identity.footprint();
        RelativeStructureEntry entry = template.entry();
        VehicleConstraints vehicle = template.vehicle();
        // An absent explicit road class is written as AUTO, the same text the template's root hash
        // uses.
        String roadClass = template.explicitRoadClass()
                .map(Enum::name)
                .orElse("AUTO");
        // The schema name and the VERSION constant lead the object. Enums are written by name,
        // numbers by Java's default int-to-string conversion, and identifiers through string
        // concatenation's toString.
        return "{"
                + "\"schema\":\"b7_roads:reusable_structure_connection_template\","
                + "\"version\":" + ReusableStructureConnectionTemplate.VERSION + ","
                + "\"structure_id\":\"" + identity.structureId() + "\","
                + "\"dimension\":\"" + identity.dimension() + "\","
                + "\"footprint\":{"
                + "\"width\":" + footprint.width() + ","
                + "\"height\":" + footprint.height() + ","
                + "\"depth\":" + footprint.depth() + "},"
                + "\"piece_count\":" + identity.pieceCount() + ","
                + "\"normalized_piece_geometry_sha256\":\""
                        + identity.normalizedPieceGeometryRootSha256() + "\","
                + "\"relative_entry\":{"
                + "\"x\":" + entry.x() + ","
                + "\"y\":" + entry.y() + ","
                + "\"z\":" + entry.z() + ","
                + "\"orientation\":\"" + entry.orientation().name() + "\","
                + "\"width\":" + entry.width() + "},"
                + "\"road_class\":\"" + roadClass + "\","
                + "\"role\":\"" + template.role().name() + "\","
                + "\"vehicle\":{"
                + "\"access\":\"" + vehicle.access().name() + "\","
                + "\"clearance_width\":" + vehicle.clearanceWidth() + ","
                + "\"clearance_height\":" + vehicle.clearanceHeight() + "}"
                + "}";
    }
}

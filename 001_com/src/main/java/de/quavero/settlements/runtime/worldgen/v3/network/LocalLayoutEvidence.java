/*
 * Records the inputs a sealed local place was laid out from, and writes them into a fixed
 * canonical text form. The compact constructor requires a variant, an origin offset and a positive
 * district count, and decoding through CODEC runs those same checks. The schema version is a
 * constant: it is left out of the codec but written first in the canonical form.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

/**
 * What a sealed local place was built from: layout version, seed and variant, the world-origin
 * offset from its centre, and the hashes of its plan, assets, template, road graph and envelope.
 */
public record LocalLayoutEvidence(int layoutVersion, long layoutSeed, String layoutVariant, int districtCount,
                                  RegionalSettlementPlan.Point worldOriginOffset, String settlementPlanHash,
                                  String assetCatalogHash, String templateHash, String localRoadGraphHash,
                                  String envelopeHash) {
    /**
     * The codec carries no schema field; SCHEMA_VERSION is supplied only by the class, not read
     * from the data.
     */
    public static final Codec<LocalLayoutEvidence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("layout_version").forGetter(LocalLayoutEvidence::layoutVersion),
            Codec.LONG.fieldOf("layout_seed").forGetter(LocalLayoutEvidence::layoutSeed),
            Codec.STRING.fieldOf("layout_variant").forGetter(LocalLayoutEvidence::layoutVariant),
            Codec.INT.fieldOf("district_count").forGetter(LocalLayoutEvidence::districtCount),
            RegionalSettlementPlan.Point.CODEC.fieldOf("world_origin_offset").forGetter(LocalLayoutEvidence::worldOriginOffset),
            Codec.STRING.fieldOf("settlement_plan_hash").forGetter(LocalLayoutEvidence::settlementPlanHash),
            Codec.STRING.fieldOf("asset_catalog_hash").forGetter(LocalLayoutEvidence::assetCatalogHash),
            Codec.STRING.fieldOf("template_hash").forGetter(LocalLayoutEvidence::templateHash),
            Codec.STRING.fieldOf("local_road_graph_hash").forGetter(LocalLayoutEvidence::localRoadGraphHash),
            Codec.STRING.fieldOf("envelope_hash").forGetter(LocalLayoutEvidence::envelopeHash)
    ).apply(instance, LocalLayoutEvidence::new));
    /** The version of this evidence's canonical form. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Only the variant and the offset must be non-null and districtCount must be at least 1; the
     * seed and the hash strings are not checked.
     */
    public LocalLayoutEvidence {
        Objects.requireNonNull(layoutVariant, "local layout variant");
        Objects.requireNonNull(worldOriginOffset, "local layout origin offset");
        if (districtCount <= 0) {
            throw new IllegalArgumentException("local layout needs at least one district");
        }
    }

    /**
     * Every instance returns the same class constant, whatever data it was decoded from.
     */
    public int schemaVersion() {
        return SCHEMA_VERSION;
    }

    /**
     * Writes twelve comma-separated values, schema version first. Schema 1, version 3, seed 42,
     * variant "grid", 2 districts, offset (-8,16) and hashes p,a,t,r,e give
     * "1,3,42,grid,2,-8,16,p,a,t,r,e".
     */
    public void appendCanonical(StringBuilder canonical) {
        canonical.append(SCHEMA_VERSION).append(',').append(layoutVersion).append(',').append(layoutSeed).append(',').append(layoutVariant).append(',')
                .append(districtCount).append(',').append(worldOriginOffset.x()).append(',')
                .append(worldOriginOffset.z()).append(',').append(settlementPlanHash).append(',')
                .append(assetCatalogHash).append(',').append(templateHash).append(',').append(localRoadGraphHash)
                .append(',').append(envelopeHash);
    }
}

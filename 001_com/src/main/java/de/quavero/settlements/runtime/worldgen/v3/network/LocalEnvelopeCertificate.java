/*
 * Builds and checks the certificate that seals a local place against generator-native terrain. The
 * record carries the layout hashes, the anchor, the halo width and the generator's per-category
 * checked and rejected column counts. Its compact constructor and CODEC enforce the same checks,
 * because decoding builds the record through that constructor. measureGeometry works separately
 * from any certificate: it derives per-category column counts and a deduplicated halo ring from an
 * envelope's row spans. requireFinalSuccess gates on zero rejected columns, and certificateHash
 * hashes the fixed-order text that appendCanonical writes.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Proof that a sealed local place was checked against generator-native terrain: the hashes of the
 * layout it seals, its anchor (the place centre), the halo around the envelope, and how many
 * columns of each envelope category the generator checked and rejected.
 */
public record LocalEnvelopeCertificate(String settlementPlanHash, String assetCatalogHash, String templateHash,
                                       String localRoadGraphHash, String envelopeHash,
                                       RegionalSettlementPlan.Point anchor, int haloBlocks,
                                       GeneratorNativeEvidence generatorNativeEvidence) {
    /**
     * Serialized keys are snake_case and follow the record's component order; a decoded value goes
     * through the compact constructor, so a negative halo or a missing anchor fails there.
     */
    public static final Codec<LocalEnvelopeCertificate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("settlement_plan_hash").forGetter(LocalEnvelopeCertificate::settlementPlanHash),
            Codec.STRING.fieldOf("asset_catalog_hash").forGetter(LocalEnvelopeCertificate::assetCatalogHash),
            Codec.STRING.fieldOf("template_hash").forGetter(LocalEnvelopeCertificate::templateHash),
            Codec.STRING.fieldOf("local_road_graph_hash").forGetter(LocalEnvelopeCertificate::localRoadGraphHash),
            Codec.STRING.fieldOf("envelope_hash").forGetter(LocalEnvelopeCertificate::envelopeHash),
            RegionalSettlementPlan.Point.CODEC.fieldOf("anchor").forGetter(LocalEnvelopeCertificate::anchor),
            Codec.INT.fieldOf("halo_blocks").forGetter(LocalEnvelopeCertificate::haloBlocks),
            GeneratorNativeEvidence.CODEC.fieldOf("generator_native_evidence")
                    .forGetter(LocalEnvelopeCertificate::generatorNativeEvidence)
    ).apply(instance, LocalEnvelopeCertificate::new));

    /**
     * Only the anchor and the evidence must be non-null; a null hash string is accepted and would
     * be written as "null" by appendCanonical. A halo of 0 is allowed.
     */
    public LocalEnvelopeCertificate {
        Objects.requireNonNull(anchor, "local envelope certificate anchor");
        Objects.requireNonNull(generatorNativeEvidence, "local envelope generator evidence");
        if (haloBlocks < 0) {
            throw new IllegalArgumentException("negative local envelope halo");
        }
    }

    /** Column counts of an envelope per category, plus the halo ring around it. */
    public record GeometryCounters(long envelopeColumns, long dryCoreColumns, long futureReservationDryColumns,
                                   long bridgeChannelColumns, long haloColumns) {
    }

    /** What the generator checked per category, and how many checked columns it rejected. */
    public record GeneratorNativeEvidence(long envelopeColumnsChecked, long dryCoreColumnsChecked,
                                          long futureReservationDryColumnsChecked, long bridgeChannelColumnsChecked,
                                          long haloColumnsChecked, long rejectedColumns) {
        public static final Codec<GeneratorNativeEvidence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("envelope_columns_checked").forGetter(GeneratorNativeEvidence::envelopeColumnsChecked),
                Codec.LONG.fieldOf("dry_core_columns_checked").forGetter(GeneratorNativeEvidence::dryCoreColumnsChecked),
                Codec.LONG.fieldOf("future_reservation_dry_columns_checked")
                        .forGetter(GeneratorNativeEvidence::futureReservationDryColumnsChecked),
                Codec.LONG.fieldOf("bridge_channel_columns_checked")
                        .forGetter(GeneratorNativeEvidence::bridgeChannelColumnsChecked),
                Codec.LONG.fieldOf("halo_columns_checked").forGetter(GeneratorNativeEvidence::haloColumnsChecked),
                Codec.LONG.fieldOf("rejected_columns").forGetter(GeneratorNativeEvidence::rejectedColumns)
        ).apply(instance, GeneratorNativeEvidence::new));
    }

    /** A certificate only counts when the generator rejected none of the columns it checked. */
    public void requireFinalSuccess() {
        // Any non-zero count fails, a negative one included, since the evidence counters are not
        // range-checked anywhere in this record.
        if (generatorNativeEvidence.rejectedColumns() != 0) {
            throw new IllegalArgumentException("local envelope certificate records rejected generator-native columns");
        }
    }

    /**
     * Hashes the UTF-8 bytes of the canonical text with CityWorldV3Math.sha256, so two
     * certificates with equal field values give equal hashes, and changing any single field
     * changes the text.
     */
    public String certificateHash() {
        StringBuilder canonical = new StringBuilder();
        appendCanonical(canonical);
        return CityWorldV3Math.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes fourteen comma-separated values in a fixed order: five hashes, anchor x and z, the
     * halo, then the six evidence counters. With hashes a..e, anchor (3,-4), halo 2 and counters
     * 10,6,2,1,40,0 it gives "a,b,c,d,e,3,-4,2,10,6,2,1,40,0".
     */
    public void appendCanonical(StringBuilder canonical) {
        GeneratorNativeEvidence evidence = generatorNativeEvidence;
        canonical.append(settlementPlanHash).append(',').append(assetCatalogHash).append(',').append(templateHash)
                .append(',').append(localRoadGraphHash).append(',').append(envelopeHash).append(',')
                .append(anchor.x()).append(',').append(anchor.z()).append(',').append(haloBlocks).append(',')
                .append(evidence.envelopeColumnsChecked()).append(',').append(evidence.dryCoreColumnsChecked())
                .append(',').append(evidence.futureReservationDryColumnsChecked()).append(',')
                .append(evidence.bridgeChannelColumnsChecked()).append(',').append(evidence.haloColumnsChecked())
                .append(',').append(evidence.rejectedColumns());
    }

    /**
     * Counts an envelope's columns per category and the columns within haloBlocks (Chebyshev)
     * outside it. An envelope without a built core cannot be sealed.
     */
    public static GeometryCounters measureGeometry(LocalPlaceEnvelope envelope, int haloBlocks) {
        Objects.requireNonNull(envelope, "local envelope");
        if (haloBlocks < 0) {
            throw new IllegalArgumentException("negative local envelope halo");
        }
        long columns = 0;
        long dry = 0;
        long futureDry = 0;
        long bridge = 0;
        long built = 0;
        for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
            // Spans are inclusive and the cast to long keeps the width from overflowing int; minX
            // -5 to maxX 5 gives 11 columns.
            long width = (long) row.maxX() - row.minX() + 1;
            columns += width;
            boolean dryCore = row.categories().contains(LocalPlaceEnvelope.Category.DRY_CORE);
            if (dryCore) {
                dry += width;
            }
            // A future-reservation row is counted only when it is also dry core, so futureDry
            // never exceeds dry.
            if (dryCore && row.categories().contains(LocalPlaceEnvelope.Category.FUTURE_RESERVATION)) {
                futureDry += width;
            }
            if (row.categories().contains(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL)) {
                bridge += width;
            }
            if (row.categories().contains(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                built += width;
            }
        }
        // Rejects an envelope with no rows as well as one in which no row carries BUILT_CORE.
        if (columns == 0 || built == 0) {
            throw new IllegalArgumentException("local envelope has no built core to seal");
        }
        long halo = 0;
        // A halo of 0 skips the scan and reports zero halo columns.
        if (haloBlocks > 0) {
            // Each row contributes the square of cells within haloBlocks of its span, and
            // neighbouring rows' squares overlap. The set counts each column once, keyed with x in
            // the high 32 bits and z as the unsigned low 32 bits, the same packing as
            // canonicalPointKey.
            Set<Long> ring = new HashSet<>();
            for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                for (int z = row.z() - haloBlocks; z <= row.z() + haloBlocks; z++) {
                    for (int x = row.minX() - haloBlocks; x <= row.maxX() + haloBlocks; x++) {
                        // Any column the envelope contains is excluded, including one that belongs
                        // to a different row. A lone row z=0, x 0..2 with halo 1 scans 3×5=15
                        // cells, and removing the 3 inside leaves 12.
                        if (!envelope.contains(x, z)) {
                            ring.add(((long) x << 32) ^ (z & 0xffffffffL));
                        }
                    }
                }
            }
            halo = ring.size();
        }
        return new GeometryCounters(columns, dry, futureDry, bridge, halo);
    }
}

/*
 * Decides from generator-native terrain whether a local place's envelope may stand at an anchor,
 * combining the terrain oracle, the zone layout, foreign-structure protection and the seed's
 * land/water topology held by BuildResult. The preflight reads only surface hydrology and stops at
 * the first bad column. The seal checks the layout hash and protection, then walks every envelope
 * column and a deduplicated halo ring, and issues a certificate only when nothing failed.
 * ExactLocalPlacementUnaryResult records one such check so it can be matched and re-validated
 * against a later routing view.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.poi.ForeignStructureProtectionIndex;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The regional grid read from generator-native terrain: exact column samples, the cheap surface
 * preflight of a local place's envelope at a candidate anchor, and the final seal that certifies
 * an envelope (zone, foreign structures, layout hash, fluids, ocean biome, large water, bridge
 * channels) before a place may stand there.
 */
public final class GeneratorNativeRegionalGridFactory {
    /**
     * No instances; the class only groups the nested types.
     */
    private GeneratorNativeRegionalGridFactory() {
    }

    /** The surface preflight: CLEAR, or the first surface fault an envelope column shows. */
    public enum LocalSurfacePreflight {
        CLEAR(LocalEnvelopeSealFailure.NONE),
        /**
         * Lava anywhere and water in a dry core both map to DRY_CORE_SURFACE_FLUID, the same
         * failure columnFailure reports, so a preflight fault predicts the seal's result for that
         * column. CLEAR does not predict a certified seal, because the preflight skips zone,
         * protection and topology checks.
         */
        DRY_CORE_SURFACE_WATER(LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID),
        ENVELOPE_SURFACE_LAVA(LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID),
        ENVELOPE_OCEAN_BIOME(LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO);

        private final LocalEnvelopeSealFailure sealFailure;

        LocalSurfacePreflight(LocalEnvelopeSealFailure sealFailure) {
            this.sealFailure = sealFailure;
        }

        public boolean clear() {
            return this == CLEAR;
        }

        /** The seal failure the final seal would report for the same fault. */
        public LocalEnvelopeSealFailure sealFailure() {
            return sealFailure;
        }
    }

    /**
     * NONE means certified; any other value is the first failure the seal met, with the hash and
     * protection checks ahead of the column checks.
     */
    public enum LocalEnvelopeSealFailure {
        NONE,
        OUTSIDE_REQUIRED_MACRO_ZONE,
        FOREIGN_STRUCTURE_PROTECTION,
        LAYOUT_ENVELOPE_HASH_MISMATCH,
        DRY_CORE_SURFACE_FLUID,
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO,
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO,
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL
    }

    /** A seal: certified with its certificate, or the first failure and no certificate. */
    public record LocalEnvelopeSealResult(LocalEnvelopeSealFailure failure, LocalEnvelopeCertificate certificate) {
        public LocalEnvelopeSealResult {
            Objects.requireNonNull(failure, "local-envelope seal failure");
            // Exactly one of two shapes is allowed: (NONE, certificate) or (a failure, null). For
            // example, (NONE, null) and (OCEAN_BIOME_IN_ENVELOPE_OR_HALO, certificate) both throw.
            if ((failure == LocalEnvelopeSealFailure.NONE) != (certificate != null)) {
                throw new IllegalArgumentException("a certified seal carries a certificate, a failed one none");
            }
        }

        public boolean certified() {
            return failure == LocalEnvelopeSealFailure.NONE;
        }
    }

    /**
     * The receipt of one exact placement check of a template (zone, ordinal, template hash) at an
     * anchor, made under one routing-authority revision: accepted with its gateway, samples and
     * certificate, or rejected with its stage, reason and failure text.
     */
    public record ExactLocalPlacementUnaryResult(MacroZone zone, int ordinal, String templateHash,
                                                 RegionalSettlementPlan.Point point, long routingAuthorityRevision,
                                                 DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
                                                 DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
                                                 String failure, RegionalSettlementPlan.Point gatewayPoint,
                                                 RegionalSettlementPlan.Point outwardPoint,
                                                 TerrainOracle.ColumnSample gatewaySample,
                                                 TerrainOracle.ColumnSample anchorSample,
                                                 LocalEnvelopeCertificate certificate) {
        public ExactLocalPlacementUnaryResult {
            Objects.requireNonNull(zone, "unary zone");
            Objects.requireNonNull(templateHash, "unary template hash");
            Objects.requireNonNull(point, "unary anchor");
            Objects.requireNonNull(failureStage, "unary failure stage");
            Objects.requireNonNull(failureReason, "unary failure reason");
            Objects.requireNonNull(failure, "unary failure");
            // Acceptance is decided by the stage alone; the reason must then be NONE and the
            // failure text "none" exactly when the stage is NONE. An accepted result also needs
            // all five of gateway, outward point, both samples and certificate, while a rejected
            // one may leave them null.
            boolean accepted = failureStage == DynamicRegionalPlanner.ExactPlacementFailureStage.NONE;
            if (accepted != (failureReason == DynamicRegionalPlanner.ExactPlacementFailureReason.NONE)
                    || accepted != failure.equals("none")
                    || accepted && (gatewayPoint == null || outwardPoint == null || gatewaySample == null
                    || anchorSample == null || certificate == null)) {
                throw new IllegalArgumentException("inconsistent exact unary placement result");
            }
        }

        public boolean accepted() {
            return failureStage == DynamicRegionalPlanner.ExactPlacementFailureStage.NONE;
        }

        /**
         * Zone is compared by identity, hash and point by equals; the revision is not compared, so
         * a match may come from an older routing revision.
         */
        public boolean matches(MacroZone zone, int ordinal, String templateHash, RegionalSettlementPlan.Point point) {
            return this.zone == zone && this.ordinal == ordinal && this.templateHash.equals(templateHash)
                    && this.point.equals(point);
        }

        /** Whether a view of a later revision still lets the gateway step out to its outward port. */
        public boolean gatewayStillAuthorized(RegionalGridRoutePlanner.RoutingGridView view) {
            // A rejected placement has no gateway to re-check.
            if (!accepted()) {
                return false;
            }
            // Both ends must still sample in the newer view and the single step between them must
            // still be allowed; any null sample fails the check.
            return view.sample(gatewayPoint) != null && view.sample(outwardPoint) != null
                    && view.allowsStep(gatewayPoint.x(), gatewayPoint.z(), outwardPoint.x(), outwardPoint.z());
        }
    }

    /**
     * A built regional grid: the terrain oracle of the chunk generator, the zone layout, the
     * foreign structures to keep clear of, and the land/water topology of the world seed.
     */
    public static final class BuildResult {
        private final TerrainOracle terrain;
        private final ZoneLayoutSnapshot zones;
        private final long worldSeed;
        private final ForeignStructureProtectionIndex protection;
        private final LandWaterTopology water;
        /**
         * Per-zone miss counts; an EnumMap is not synchronized, so updates go through the
         * synchronized recorder.
         */
        private final Map<MacroZone, Long> ordinaryExactPlacementCacheMisses = new EnumMap<>(MacroZone.class);

        public BuildResult(TerrainOracle terrain, ZoneLayoutSnapshot zones, long worldSeed,
                           ForeignStructureProtectionIndex protection, LandWaterTopology water) {
            this.terrain = Objects.requireNonNull(terrain, "generator-native terrain");
            this.zones = Objects.requireNonNull(zones, "zone layout");
            // Passed to MacroZoneSampler with the layout so zone checks sample the same seed.
            this.worldSeed = worldSeed;
            this.protection = Objects.requireNonNull(protection, "foreign-structure protection");
            this.water = Objects.requireNonNull(water, "land-water topology");
        }

        public TerrainOracle.ColumnSample exactLocationSample(RegionalSettlementPlan.Point point) {
            return terrain.interiorSample(point.x(), point.z());
        }

        /** Counts an ordinary exact placement that the grid had to evaluate afresh. */
        public synchronized void recordOrdinaryExactPlacementCacheMiss(MacroZone zone) {
            // The first miss for a zone stores 1; later ones add 1, and addExact throws rather
            // than wrap past Long.MAX_VALUE.
            ordinaryExactPlacementCacheMisses.merge(Objects.requireNonNull(zone, "zone"), 1L, Math::addExact);
        }

        /** The cheap surface read of every envelope column, translated to the anchor. */
        public LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(LocalPlaceEnvelope envelope,
                                                                        RegionalSettlementPlan.Point anchor) {
            // Row coordinates are local to the envelope and shifted by the anchor with addExact,
            // so an overflowing world coordinate throws. Per column, ocean biome is tested before
            // lava and lava before water, so a column with both ocean biome and lava reports
            // ENVELOPE_OCEAN_BIOME; the first faulty column ends the scan.
            for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                boolean dryCore = row.categories().contains(LocalPlaceEnvelope.Category.DRY_CORE);
                int z = Math.addExact(row.z(), anchor.z());
                for (int x = row.minX(); x <= row.maxX(); x++) {
                    TerrainOracle.SurfaceHydrologySample sample =
                            terrain.surfaceHydrologySample(Math.addExact(x, anchor.x()), z);
                    if (sample.oceanBiome()) {
                        return LocalSurfacePreflight.ENVELOPE_OCEAN_BIOME;
                    }
                    if (sample.surfaceLava()) {
                        return LocalSurfacePreflight.ENVELOPE_SURFACE_LAVA;
                    }
                    if (dryCore && sample.surfaceWater()) {
                        return LocalSurfacePreflight.DRY_CORE_SURFACE_WATER;
                    }
                }
            }
            return LocalSurfacePreflight.CLEAR;
        }

        /**
         * Seals an envelope at an anchor: every envelope and halo column is checked, the first
         * failure is reported, and a certificate is issued only when no column was rejected.
         */
        public LocalEnvelopeSealResult sealLocalEnvelope(MacroZone zone, LocalLayoutEvidence evidence,
                                                         LocalPlaceEnvelope envelope,
                                                         RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(zone, "required macro zone");
            // Compared before any terrain read, so an envelope that does not belong to the
            // evidence is rejected without sampling.
            if (!envelope.canonicalHash().equals(evidence.envelopeHash())) {
                return failed(LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH);
            }
            if (protection.blocksEnvelope(envelope, anchor)) {
                return failed(LocalEnvelopeSealFailure.FOREIGN_STRUCTURE_PROTECTION);
            }
            int halo = RegionalSettlementPlan.LOCAL_WATER_SEAL_HALO_BLOCKS;
            LocalEnvelopeSealFailure first = LocalEnvelopeSealFailure.NONE;
            long envelopeColumns = 0;
            long dryColumns = 0;
            long futureDryColumns = 0;
            long bridgeColumns = 0;
            long rejected = 0;
            // Unlike the preflight, this pass visits every column: it keeps only the first failure
            // in row order but counts all columns and all rejected ones.
            for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                boolean dry = row.categories().contains(LocalPlaceEnvelope.Category.DRY_CORE);
                // Counts only columns that are both dry core and future reservation; a
                // future-reservation row outside the dry core adds nothing.
                boolean future = dry && row.categories().contains(LocalPlaceEnvelope.Category.FUTURE_RESERVATION);
                boolean bridge = row.categories().contains(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL);
                int z = Math.addExact(row.z(), anchor.z());
                for (int localX = row.minX(); localX <= row.maxX(); localX++) {
                    int x = Math.addExact(localX, anchor.x());
                    envelopeColumns++;
                    dryColumns += dry ? 1 : 0;
                    futureDryColumns += future ? 1 : 0;
                    bridgeColumns += bridge ? 1 : 0;
                    LocalEnvelopeSealFailure failure = columnFailure(zone, x, z, dry, bridge);
                    if (failure != LocalEnvelopeSealFailure.NONE) {
                        rejected++;
                        if (first == LocalEnvelopeSealFailure.NONE) {
                            first = failure;
                        }
                    }
                }
            }
            long haloColumns = 0;
            if (halo > 0) {
                // Halo rectangles of neighbouring rows overlap, so each local cell is packed as x
                // in the high 32 bits and z's low 32 bits, which is distinct for every int pair,
                // and checked once. With halo 2 and a single row z 0, x 0..3, the rectangle covers
                // 8 by 5 = 40 cells, of which 36 lie outside the envelope.
                Set<Long> ring = new HashSet<>();
                for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                    for (int z = row.z() - halo; z <= row.z() + halo; z++) {
                        for (int x = row.minX() - halo; x <= row.maxX() + halo; x++) {
                            // contains runs first, so envelope cells are never added to the ring;
                            // the test uses local coordinates, before the anchor shift.
                            if (!envelope.contains(x, z) && ring.add(((long) x << 32) ^ (z & 0xffffffffL))) {
                                LocalEnvelopeSealFailure failure = haloFailure(
                                        Math.addExact(x, anchor.x()), Math.addExact(z, anchor.z()));
                                if (failure != LocalEnvelopeSealFailure.NONE) {
                                    rejected++;
                                    if (first == LocalEnvelopeSealFailure.NONE) {
                                        first = failure;
                                    }
                                }
                            }
                        }
                    }
                }
                // The halo count is the number of distinct ring cells, not the sum over
                // overlapping rectangles.
                haloColumns = ring.size();
            }
            // Any rejected envelope or halo column fails the whole seal, and no certificate is
            // built.
            if (first != LocalEnvelopeSealFailure.NONE) {
                return failed(first);
            }
            // The certificate binds the evidence hashes, the anchor, the halo width and the column
            // counters; rejected is zero on this path.
            LocalEnvelopeCertificate certificate = new LocalEnvelopeCertificate(evidence.settlementPlanHash(),
                    evidence.assetCatalogHash(), evidence.templateHash(), evidence.localRoadGraphHash(),
                    evidence.envelopeHash(), anchor, halo, new LocalEnvelopeCertificate.GeneratorNativeEvidence(
                    envelopeColumns, dryColumns, futureDryColumns, bridgeColumns, haloColumns, rejected));
            // The certificate's own final check runs before the certified result is returned.
            certificate.requireFinalSuccess();
            return new LocalEnvelopeSealResult(LocalEnvelopeSealFailure.NONE, certificate);
        }

        private LocalEnvelopeSealFailure columnFailure(MacroZone zone, int x, int z, boolean dryCore,
                                                       boolean bridgeChannel) {
            // A column in another zone fails before its terrain is read.
            if (MacroZoneSampler.sample(zones, worldSeed, x, z) != zone) {
                return LocalEnvelopeSealFailure.OUTSIDE_REQUIRED_MACRO_ZONE;
            }
            TerrainOracle.SurfaceHydrologySample sample = terrain.surfaceHydrologySample(x, z);
            if (sample.oceanBiome()) {
                return LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
            }
            // Lava fails in any envelope column, surface water only in dry-core rows; both report
            // the same failure.
            if (sample.surfaceLava() || dryCore && sample.surfaceWater()) {
                return LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID;
            }
            LandWaterTopology.WaterClass waterClass = LandWaterTopology.packedWaterClass(water.samplePacked(x, z));
            if (waterClass == LandWaterTopology.WaterClass.OCEAN) {
                // A local bridge may span a river or a lake, never open sea.
                return bridgeChannel ? LocalEnvelopeSealFailure.UNSUPPORTED_LOCAL_BRIDGE_CHANNEL
                        : LocalEnvelopeSealFailure.REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
            }
            // A river column passes only inside a bridge channel; any class other than ocean and
            // river passes this check.
            if (waterClass == LandWaterTopology.WaterClass.RIVER && !bridgeChannel) {
                return LocalEnvelopeSealFailure.REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
            }
            return LocalEnvelopeSealFailure.NONE;
        }

        private LocalEnvelopeSealFailure haloFailure(int x, int z) {
            // The halo tests only ocean biome and ocean water class; zone, lava, surface water and
            // rivers are not checked there, so a river column in the halo passes.
            if (terrain.surfaceHydrologySample(x, z).oceanBiome()) {
                return LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
            }
            return LandWaterTopology.packedWaterClass(water.samplePacked(x, z)) == LandWaterTopology.WaterClass.OCEAN
                    ? LocalEnvelopeSealFailure.REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO
                    : LocalEnvelopeSealFailure.NONE;
        }

        /**
         * A failed seal carries no certificate, as the result record demands.
         */
        private static LocalEnvelopeSealResult failed(LocalEnvelopeSealFailure failure) {
            return new LocalEnvelopeSealResult(failure, null);
        }
    }
}

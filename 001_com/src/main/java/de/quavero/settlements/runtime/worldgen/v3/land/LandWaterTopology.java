package de.quavero.settlements.runtime.worldgen.v3.land;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The finite land and water of a CITY-WORLD-V3 world: an open ocean far out (a noisy coast around
 * a displaced centre), rivers (meandering rings) and lakes (ellipses), plus one land certificate
 * per zone where that zone's city may be planned. A delegated topology leaves nature to the native
 * generator and only carries the planning anchors.
 */
public record LandWaterTopology(
        int recordVersion,
        int schemaVersion,
        String id,
        NatureAuthority natureAuthority,
        long worldSeed,
        int topologyAttempt,
        OceanField oceanField,
        List<RiverField> rivers,
        List<LakeField> lakes,
        List<LandComponentCertificate> certificates,
        TopologyAudit audit) {
    private static final int DEPTH_SHIFT = 3;
    private static final int SCORE_SHIFT = 32;

    public LandWaterTopology {
        Objects.requireNonNull(id, "land/water topology id");
        Objects.requireNonNull(natureAuthority, "land/water nature authority");
        Objects.requireNonNull(oceanField, "land/water ocean field");
        rivers = List.copyOf(rivers);
        lakes = List.copyOf(lakes);
        certificates = List.copyOf(certificates);
    }

    /** The synthetic topology the legacy factory path makes. */
    public LandWaterTopology(int recordVersion, int schemaVersion, String id, long worldSeed, int topologyAttempt,
                             OceanField oceanField, List<RiverField> rivers, List<LakeField> lakes,
                             List<LandComponentCertificate> certificates, TopologyAudit audit) {
        this(recordVersion, schemaVersion, id, NatureAuthority.SYNTHETIC, worldSeed, topologyAttempt, oceanField,
                rivers, lakes, certificates, audit);
    }

    public boolean delegatesNativeNature() {
        return natureAuthority == NatureAuthority.DELEGATED_NATIVE;
    }

    /** The land certificate a zone's city is planned around. */
    public Optional<LandComponentCertificate> planningAnchor(MacroZone zone) {
        return certificates.stream().filter(certificate -> certificate.zone() == zone).findFirst();
    }

    /** Water class, depth in blocks and the signed coast distance (Q12 blocks) at a column, packed. */
    public long samplePacked(int x, int z) {
        if (delegatesNativeNature()) {
            return 0L;
        }
        double signed = oceanField.signedDistance(x, z);
        WaterClass waterClass;
        int depth = 0;
        if (signed < -oceanField.coastWidthBlocks()) {
            waterClass = WaterClass.OCEAN;
            depth = (int) Math.min(255, 4 + (-signed - oceanField.coastWidthBlocks()) / 16.0d);
        } else if (signed <= oceanField.coastWidthBlocks()) {
            waterClass = WaterClass.COAST;
        } else {
            waterClass = WaterClass.LAND;
            for (RiverField river : rivers) {
                if (river.contains(x, z)) {
                    waterClass = WaterClass.RIVER;
                    depth = river.depthBlocks();
                    break;
                }
            }
            if (waterClass == WaterClass.LAND) {
                for (LakeField lake : lakes) {
                    if (lake.contains(x, z)) {
                        waterClass = WaterClass.SCENIC_WATER;
                        depth = lake.depthBlocks();
                        break;
                    }
                }
            }
        }
        long scoreQ12 = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(signed * 4096.0d)));
        return waterClass.ordinal() | ((long) depth << DEPTH_SHIFT) | (scoreQ12 << SCORE_SHIFT);
    }

    public static WaterClass packedWaterClass(long packed) {
        return WaterClass.values()[(int) (packed & 0b111L)];
    }

    public static int packedDepthBlocks(long packed) {
        return (int) ((packed >>> DEPTH_SHIFT) & 0xffL);
    }

    public static int packedScoreQ12(long packed) {
        return (int) (packed >> SCORE_SHIFT);
    }

    /** LAND must stay first: a delegated topology packs 0, which reads as dry land. */
    public enum WaterClass { LAND, COAST, OCEAN, RIVER, SCENIC_WATER }

    public enum NatureAuthority { SYNTHETIC, DELEGATED_NATIVE }

    public enum OceanMode { NOISY_OPEN_COAST, DELEGATED_NATIVE }

    /**
     * The ocean lies beyond a coast at radius + coastLevelY from a centre displaced by (ctrlX,
     * ctrlZ) from the origin; three noise octaves move the coast by up to noiseAmplitudeBlocks.
     */
    public record OceanField(OceanMode mode, long salt, int largeWavelengthBlocks, int mediumWavelengthBlocks,
                             int smallWavelengthBlocks, int archetype, int ctrlX, int ctrlZ, int coastLevelY,
                             int radiusBlocks, int coastWidthBlocks, int noiseAmplitudeBlocks, boolean enclosedOcean,
                             boolean inlandSea) {
        /** Positive on land, negative at sea, in blocks from the coast line. */
        public double signedDistance(int x, int z) {
            if (mode == OceanMode.DELEGATED_NATIVE) {
                return Double.POSITIVE_INFINITY;
            }
            double centre = Math.hypot((double) x - ctrlX, (double) z - ctrlZ);
            double noise = 0.5d * CityWorldV3Math.valueNoise2d(salt, x, z, largeWavelengthBlocks)
                    + 0.3d * CityWorldV3Math.valueNoise2d(salt ^ archetype, x, z, mediumWavelengthBlocks)
                    + 0.2d * CityWorldV3Math.valueNoise2d(salt ^ 0x5a5aL, x, z, smallWavelengthBlocks);
            return (double) radiusBlocks + coastLevelY - centre + noise * noiseAmplitudeBlocks;
        }

        /** True when no coast or ocean can lie within radius of the point, whatever the noise. */
        public boolean guaranteesLandCircle(int x, int z, int radius) {
            if (mode == OceanMode.DELEGATED_NATIVE) {
                return true;
            }
            double farthest = Math.hypot((double) x - ctrlX, (double) z - ctrlZ) + radius;
            return (double) radiusBlocks + coastLevelY - farthest - noiseAmplitudeBlocks > coastWidthBlocks;
        }
    }

    /** A meandering river ring of radiusBlocks around its centre. */
    public record RiverField(long salt, int lobe, int centerX, int centerZ, int radiusBlocks, int widthBlocks,
                             int depthBlocks, int wavelengthBlocks, int meanderBlocks) {
        private double offset(int x, int z) {
            double angle = Math.atan2((double) z - centerZ, (double) x - centerX);
            double lobes = Math.sin(angle * (2 + lobe % 4)) * 0.5d;
            return (lobes + CityWorldV3Math.valueNoise2d(salt, x, z, wavelengthBlocks)) * meanderBlocks;
        }

        public boolean contains(int x, int z) {
            double distance = Math.hypot((double) x - centerX, (double) z - centerZ);
            return Math.abs(distance - radiusBlocks - offset(x, z)) <= widthBlocks / 2.0d;
        }

        /** Whether the river can touch the inclusive box (conservative: meander at its widest). */
        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            double nearest = Math.hypot(Math.max(0, Math.max(minX - centerX, centerX - maxX)),
                    Math.max(0, Math.max(minZ - centerZ, centerZ - maxZ)));
            double farthest = Math.hypot(Math.max(Math.abs(minX - centerX), Math.abs(maxX - centerX)),
                    Math.max(Math.abs(minZ - centerZ), Math.abs(maxZ - centerZ)));
            double reach = 1.5d * meanderBlocks + widthBlocks / 2.0d;
            return nearest <= radiusBlocks + reach && farthest >= radiusBlocks - reach;
        }
    }

    /** An elliptical scenic lake with a shore band. */
    public record LakeField(long salt, int centerX, int centerZ, int halfX, int halfZ, int depthBlocks,
                            int shoreBlocks) {
        public boolean contains(int x, int z) {
            double dx = ((double) x - centerX) / halfX;
            double dz = ((double) z - centerZ) / halfZ;
            return dx * dx + dz * dz <= 1.0d;
        }

        public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            return minX <= centerX + halfX + shoreBlocks && maxX >= centerX - halfX - shoreBlocks
                    && minZ <= centerZ + halfZ + shoreBlocks && maxZ >= centerZ - halfZ - shoreBlocks;
        }
    }

    public record TopologyAudit(int gridStepBlocks, int angularSamples, int discCells, int oceanCells,
                                int riverCells, int lakeCells, double oceanFraction, int oceanComponents,
                                int closedOceanPaths, int nonZeroWindingComponents, double maximumOceanAngularShare,
                                int dryPassageCount, int certificateCount) {
    }

    /** A square of land a zone's city may use; provisional anchors prove nothing about water. */
    public record LandComponentCertificate(MacroZone zone, int centerX, int centerZ, int halfExtentBlocks,
                                           int inlandClearanceBlocks, boolean landProven, boolean riverFree,
                                           boolean lakeFree, int sector) {
        public String certificateHash() {
            String canonical = String.join("|", zone.name(), Integer.toString(centerX), Integer.toString(centerZ),
                    Integer.toString(halfExtentBlocks), Integer.toString(inlandClearanceBlocks),
                    Boolean.toString(landProven), Boolean.toString(riverFree), Boolean.toString(lakeFree),
                    Integer.toString(sector));
            return CityWorldV3Math.sha256(canonical.getBytes(StandardCharsets.UTF_8));
        }
    }
}

/*
 * Maps world block coordinates to macro zones for one seeded world. A point's distance from the
 * origin is tested against an ordered chain of radial bands whose outer radii are pushed in and
 * out by seeded value noise. Inside a band with several arcs, the point's angle, shifted by a
 * second noise warp, picks the arc. Points beyond every band fall into a jittered cell grid. The
 * compact constructors validate the configuration so that sample can rely on full-turn arcs and
 * wide enough bands. shapeAudit measures how far the noise really bends those boundaries, and the
 * canonical methods serialize through CODEC.
 */
package de.quavero.settlements.runtime.worldgen.v3.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record ZoneTopologyV4(
        int schemaVersion,
        int topologyVersion,
        long worldSeed,
        ZoneLayoutSnapshot.Origin origin,
        List<RadialBand> coreBands,
        int boundaryCellSizeBlocks,
        int boundaryAmplitudeBlocks,
        int sectorCellSizeBlocks,
        int sectorWarpUnits,
        long boundarySalt,
        long sectorSalt,
        int auditOuterRadiusBlocks,
        String progressionHash) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int TOPOLOGY_VERSION = 4;
    /**
     * One full turn is 65,536 angle units, so an angle fits in 16 bits; squareTurn relies on this
     * when it masks with 0xffff.
     */
    public static final int TURN_UNITS = 65_536;
    public static final int MAXIMUM_ZONES_PER_BAND = 3;

    /**
     * These multipliers spread grid cell coordinates and band indices before mixing, so
     * neighbouring cells and bands get unrelated hashes; OUTER_Z_GAMMA is also reused to salt the
     * sector warp per band.
     */
    private static final long OUTER_X_GAMMA = 0x9e37_79b9_7f4a_7c15L;
    private static final long OUTER_Z_GAMMA = -3335678366873096957L;
    private static final long OUTER_ZONE_GAMMA = 0xa24b_aed4_963e_e407L;
    /**
     * outerZone indexes this array by hash, so any MacroZone constant can appear outside the core,
     * not only the ones placed in bands.
     */
    private static final MacroZone[] ZONES = MacroZone.values();

    /**
     * A range whose bounds are equal accepts only the current schema and topology versions when
     * decoding; the other ranges bound cell sizes, noise strengths and radii before the
     * constructor adds its cross-field checks.
     */
    public static final Codec<ZoneTopologyV4> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).fieldOf("schema_version")
                            .forGetter(ZoneTopologyV4::schemaVersion),
                    Codec.intRange(TOPOLOGY_VERSION, TOPOLOGY_VERSION).fieldOf("topology_version")
                            .forGetter(ZoneTopologyV4::topologyVersion),
                    Codec.LONG.fieldOf("world_seed").forGetter(ZoneTopologyV4::worldSeed),
                    ZoneLayoutSnapshot.Origin.CODEC.fieldOf("origin").forGetter(ZoneTopologyV4::origin),
                    RadialBand.CODEC.listOf().fieldOf("core_bands").forGetter(ZoneTopologyV4::coreBands),
                    Codec.intRange(256, 8192).fieldOf("boundary_cell_size_blocks").forGetter(ZoneTopologyV4::boundaryCellSizeBlocks),
                    Codec.intRange(128, 1024).fieldOf("boundary_amplitude_blocks").forGetter(ZoneTopologyV4::boundaryAmplitudeBlocks),
                    Codec.intRange(256, 8192).fieldOf("sector_cell_size_blocks").forGetter(ZoneTopologyV4::sectorCellSizeBlocks),
                    Codec.intRange(64, 8192).fieldOf("sector_warp_units").forGetter(ZoneTopologyV4::sectorWarpUnits),
                    Codec.LONG.fieldOf("boundary_salt").forGetter(ZoneTopologyV4::boundarySalt),
                    Codec.LONG.fieldOf("sector_salt").forGetter(ZoneTopologyV4::sectorSalt),
                    Codec.intRange(4096, 29999984)
                            .fieldOf("audit_outer_radius_blocks").forGetter(ZoneTopologyV4::auditOuterRadiusBlocks),
                    Codec.STRING.fieldOf("progression_hash").forGetter(ZoneTopologyV4::progressionHash)
            ).apply(instance, ZoneTopologyV4::new));

    /**
     * The checks run in this order: versions first, then the band list is normalised, then the
     * hash, salts and cell sizes are checked, and finally the bands are validated against the
     * amplitude and audit radius.
     */
    public ZoneTopologyV4 {
        if (schemaVersion != CURRENT_SCHEMA_VERSION || topologyVersion != TOPOLOGY_VERSION)
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 zone topology");
        origin = Objects.requireNonNull(origin, "zone topology origin");
        // List.copyOf also rejects null elements and stores an unmodifiable list.
        coreBands = coreBands == null ? List.of() : List.copyOf(coreBands);
        // A null hash becomes empty and then fails the 64-hex-digit check, so null and malformed
        // hashes are rejected the same way; uppercase input is accepted after lowercasing.
        progressionHash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
        if (!progressionHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be SHA-256");
        }
        if (boundarySalt == 0L || sectorSalt == 0L || boundarySalt == sectorSalt) {
            throw new IllegalArgumentException("zone topology requires distinct non-zero salts");
        }
        if (boundaryCellSizeBlocks == sectorCellSizeBlocks) {
            throw new IllegalArgumentException("radial and sector fields require distinct frequencies");
        }
        validateBands(coreBands, boundaryAmplitudeBlocks, auditOuterRadiusBlocks);
    }

    /**
     * Offsets are taken in long so that subtracting the origin cannot overflow int, and the
     * squared distance is kept in double so it never needs a square root. Bands are tried from the
     * innermost out, and the first deformed boundary that contains the point wins. For example,
     * with radius 2048 and an offset of -300, the boundary is 1748, so a point 1800 blocks out
     * falls through to the next band.
     */
    public MacroZone sample(int x, int z) {
        long dx = (long) x - origin.x();
        long dz = (long) z - origin.z();
        if ((dx | dz) == 0L) return MacroZone.START_FOREST;
        double squared = (double) dx * dx + (double) dz * dz;
        for (int bandIndex = 0; bandIndex < coreBands.size(); bandIndex++) {
            RadialBand band = coreBands.get(bandIndex);
            double boundary = band.outerRadiusBlocks() + boundaryOffset(x, z, bandIndex);
            if (squared < boundary * boundary) {
                // A single-arc band covers the whole turn, so no angle lookup is needed.
                return band.arcs().size() == 1 ? band.arcs().getFirst().zone()
                        : sectorZone(band, x, z, bandIndex, dx, dz);
            }
        }
        return outerZone(x, z);
    }

    /**
     * Tests a 3×3 grid of points (the corners, the edge midpoints and the centre) and is true only
     * if all nine sample to the given zone. Points between these samples are not examined.
     */
    public boolean conservativelyContains(MacroZone zone, int minimumX, int minimumZ, int maximumX, int maximumZ) {
        if (minimumX > maximumX || minimumZ > maximumZ) {
            throw new IllegalArgumentException("rectangle minimum exceeds maximum");
        }
        // Halving the span before adding it keeps the centre between the bounds; for example, min
        // 10 and max 20 give 15.
        int centerX = minimumX + ((maximumX - minimumX) / 2);
        int centerZ = minimumZ + ((maximumZ - minimumZ) / 2);
        return sample(minimumX, minimumZ) == zone
                && sample(minimumX, centerZ) == zone
                && sample(minimumX, maximumZ) == zone
                && sample(centerX, minimumZ) == zone
                && sample(centerX, centerZ) == zone
                && sample(centerX, maximumZ) == zone
                && sample(maximumX, minimumZ) == zone
                && sample(maximumX, centerZ) == zone
                && sample(maximumX, maximumZ) == zone;
    }

    /**
     * Each band gets its own salt by multiplying its index into the seed mix, so neighbouring
     * bands deform independently. A broad noise at the cell size is blended 72/28 with a detail
     * noise at half the cell size, then scaled by the amplitude. validateBands sizes bands against
     * twice this amplitude plus 512.
     */
    public double boundaryOffset(int x, int z, int bandIndex) {
        long salt = boundarySalt ^ worldSeed ^ ((long) bandIndex * -7723592293110705685L);
        double broad = CityWorldV3Math.valueNoise2d(salt, x, z, boundaryCellSizeBlocks);
        double detail = CityWorldV3Math.valueNoise2d(
                salt ^ 0x632b_e59b_d9b4_e019L,
                x,
                z,
                boundaryCellSizeBlocks / 2);
        return ((broad * 0.72D) + (detail * 0.28D)) * boundaryAmplitudeBlocks;
    }

    /**
     * Built the same way as boundaryOffset but with a 75/25 blend. The result is rounded to angle
     * units and added to the point's angle in sectorZone, which bends the straight sector edges.
     */
    public int sectorWarpAt(int x, int z, int bandIndex) {
        long salt = sectorSalt ^ worldSeed ^ ((long) bandIndex * OUTER_Z_GAMMA);
        double broad = CityWorldV3Math.valueNoise2d(salt, x, z, sectorCellSizeBlocks);
        double detail = CityWorldV3Math.valueNoise2d(
                salt ^ 0x8cb9_2baa_3f3d_8dd7L,
                x,
                z,
                sectorCellSizeBlocks / 2);
        return (int) Math.round(((broad * 0.75D) + (detail * 0.25D)) * sectorWarpUnits);
    }

    /**
     * Per band, 128 evenly spaced angles (every 512 units) on the nominal circle give the spread
     * of rounded boundary offsets, and the smallest spread over all bands is kept. For each
     * internal arc edge, 32 radii along that edge give the spread of the warp in units. This is
     * converted to blocks at the mean radius: at radius 4096 one unit is 2π·4096/65536 ≈ 0.393
     * blocks, so a spread of 1000 units reports about 393 blocks.
     */
    public ShapeAudit shapeAudit() {
        int boundaryVariation = Integer.MAX_VALUE;
        int previousOuterRadius = 0;
        int sectorVariation = Integer.MAX_VALUE;
        int largestArcCount = 0;
        EnumSet<MacroZone> represented = EnumSet.noneOf(MacroZone.class);
        boolean equalStrips = true;
        for (int bandIndex = 0; bandIndex < coreBands.size(); bandIndex++) {
            RadialBand band = coreBands.get(bandIndex);
            largestArcCount = Math.max(largestArcCount, band.arcs().size());
            int minimum = Integer.MAX_VALUE;
            int maximum = Integer.MIN_VALUE;
            for (int sample = 0; sample < 128; sample++) {
                int angle = sample * TURN_UNITS / 128;
                Point point = pointAt(angle, band.outerRadiusBlocks());
                int offset = (int) Math.round(boundaryOffset(point.x(), point.z(), bandIndex));
                minimum = Math.min(minimum, offset);
                maximum = Math.max(maximum, offset);
            }
            boundaryVariation = Math.min(boundaryVariation, maximum - minimum);
            int elapsed = 0;
            int firstSpan = band.arcs().getFirst().spanUnits();
            for (ZoneArc arc : band.arcs()) {
                represented.add(arc.zone());
                equalStrips &= arc.spanUnits() == firstSpan;
                elapsed += arc.spanUnits();
                // The last arc ends where the first begins, so that edge is skipped to avoid
                // sampling it twice, and a single-arc band has no sector edge at all.
                if (elapsed >= TURN_UNITS || band.arcs().size() == 1) continue;
                int arcMinimum = Integer.MAX_VALUE;
                int arcMaximum = Integer.MIN_VALUE;
                // Samples stay 256 blocks inside the band's nominal inner and outer radii; for the
                // first band the inner radius starts from 0.
                int innerRadius = previousOuterRadius + 256;
                int outerRadius = band.outerRadiusBlocks() - 256;
                for (int sample = 0; sample < 32; sample++) {
                    // Integer division spreads the samples from the inner radius at sample 0 to
                    // the outer radius at sample 31.
                    int radius = innerRadius + (((outerRadius - innerRadius) * sample) / 31);
                    Point point = pointAt(band.rotationUnits() + elapsed, radius);
                    int warp = sectorWarpAt(point.x(), point.z(), bandIndex);
                    arcMinimum = Math.min(arcMinimum, warp);
                    arcMaximum = Math.max(arcMaximum, warp);
                }
                int meanRadius = (innerRadius + outerRadius) / 2;
                double blocksPerUnit = (2.0D * Math.PI * meanRadius) / TURN_UNITS;
                sectorVariation = Math.min(
                        sectorVariation,
                        (int) Math.round((arcMaximum - arcMinimum) * blocksPerUnit));
            }
            previousOuterRadius = band.outerRadiusBlocks();
        }
        // With no multi-arc band no sector edge was measured, so the variation reports 0 and
        // straightSectorBoundary becomes true.
        if (sectorVariation == Integer.MAX_VALUE) sectorVariation = 0;
        return new ShapeAudit(
                represented.size(),
                largestArcCount,
                boundaryVariation,
                sectorVariation,
                boundaryVariation == 0,
                sectorVariation == 0,
                equalStrips);
    }

    /**
     * The bytes come from encoding through CODEC, so two topologies with equal fields give equal
     * bytes and equal hashes.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    /**
     * Burnt forest, desert and snow are taken to lie between the first and second band radii, and
     * every other zone except the start forest between the second and third. These radii ignore
     * where the arcs actually place each zone.
     */
    public int nominalInnerRadius(MacroZone zone) {
        if (zone == MacroZone.START_FOREST) return 0;
        return zone == MacroZone.BURNT_FOREST || zone == MacroZone.DESERT || zone == MacroZone.SNOW
                ? coreBands.getFirst().outerRadiusBlocks() : coreBands.get(1).outerRadiusBlocks();
    }

    /**
     * With only two bands, coreBands.get(2) throws IndexOutOfBoundsException for zones outside the
     * second-band group.
     */
    public int nominalOuterRadius(MacroZone zone) {
        if (zone == MacroZone.START_FOREST) return coreBands.getFirst().outerRadiusBlocks();
        return zone == MacroZone.BURNT_FOREST || zone == MacroZone.DESERT || zone == MacroZone.SNOW
                ? coreBands.get(1).outerRadiusBlocks() : coreBands.get(2).outerRadiusBlocks();
    }

    /**
     * The diamond angle plus the warp, minus the band rotation, is wrapped into [0, 65536) and
     * then matched against cumulative arc ends. For example, with spans 20000, 20000 and 25536,
     * rotation 1000 and angle plus warp 22000, relative is 21000, which lands in the second arc
     * (20000 ≤ 21000 < 40000). The throw is unreachable because RadialBand forces the spans to sum
     * to one turn.
     */
    private MacroZone sectorZone(RadialBand band, int x, int z, int bandIndex, long dx, long dz) {
        int relative = Math.floorMod(squareTurn(dx, dz) + sectorWarpAt(x, z, bandIndex) - band.rotationUnits(),
                TURN_UNITS);
        int elapsed = 0;
        for (ZoneArc arc : band.arcs()) {
            elapsed += arc.spanUnits();
            if (relative < elapsed) return arc.zone();
        }
        throw new IllegalStateException("validated sector arcs do not cover one turn");
    }

    /**
     * Each 6144-block cell has one feature point placed in the middle half of the cell, between
     * 1536 and 4608 blocks from its corner. The nearest feature point among the 3×3 surrounding
     * cells wins, and on ties the first cell checked wins. A second hash of the winning cell picks
     * the zone, so zones form irregular patches. Cells are laid out in absolute coordinates, not
     * relative to the origin.
     */
    private MacroZone outerZone(int x, int z) {
        int size = 6144;
        int cellX = Math.floorDiv(x, size);
        int cellZ = Math.floorDiv(z, size);
        long nearest = Long.MAX_VALUE;
        int nearestCellX = 0;
        int nearestCellZ = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int candidateX = cellX + dx;
                int candidateZ = cellZ + dz;
                // The low 32 bits jitter X and the high 32 bits jitter Z, so one hash positions
                // both axes.
                long hash = CityWorldV3Math.mix64(worldSeed ^ sectorSalt
                        ^ ((long) candidateX * OUTER_X_GAMMA)
                        ^ ((long) candidateZ * OUTER_Z_GAMMA));
                long centerX = (long) candidateX * size + (size / 4)
                        + Math.floorMod((int) hash, size / 2);
                long centerZ = (long) candidateZ * size + (size / 4)
                        + Math.floorMod((int) (hash >>> 32), size / 2);
                long distanceX = x - centerX;
                long distanceZ = z - centerZ;
                long distance = (distanceX * distanceX) + (distanceZ * distanceZ);
                if (distance < nearest) {
                    nearest = distance;
                    nearestCellX = candidateX;
                    nearestCellZ = candidateZ;
                }
            }
        }
        long zoneHash = CityWorldV3Math.mix64(worldSeed ^ sectorSalt ^ OUTER_ZONE_GAMMA
                ^ ((long) nearestCellX * OUTER_X_GAMMA)
                ^ ((long) nearestCellZ * OUTER_Z_GAMMA));
        return ZONES[Math.floorMod((int) zoneHash, ZONES.length)];
    }

    /**
     * Angles wrap with floorMod, so negative units work. Unit 0 points along +x and a quarter turn
     * (16384 units) points along +z.
     */
    private Point pointAt(int angleUnits, int radius) {
        double angle = Math.floorMod(angleUnits, TURN_UNITS) * (Math.PI * 2.0D / TURN_UNITS);
        return new Point(
                origin.x() + (int) Math.round(Math.cos(angle) * radius),
                origin.z() + (int) Math.round(Math.sin(angle) * radius));
    }

    // Diamond (Manhattan) angle of the offset, scaled to turn units.
    static int squareTurn(long dx, long dz) {
        // Both at zero has no direction and maps to 0.
        if ((dx | dz) == 0L) return 0;
        // The position along the diamond edge is linear in dz/(|dx|+|dz|), not a true angle. For
        // example, (1,0) gives 0, (0,1) gives 16384, (-1,0) gives 32768 and (0,-1) gives 49152.
        // (2,1) gives 5461, where its true angle would be about 4836 units.
        double manhattan = (double) Math.abs(dx) + Math.abs(dz);
        double turn;
        if (dx >= 0L) {
            turn = dz / manhattan;
            if (turn < 0D) turn += 4D;
        } else {
            turn = 2D - (dz / manhattan);
        }
        // Values just under 4 truncate to at most 65535, and the mask folds a full turn back to 0.
        return ((int) (turn * (TURN_UNITS / 4))) & 0xffff;
    }

    /**
     * Each band must be more than twice the amplitude plus 512 blocks wider than the previous
     * outer radius, measured from 0 for the first band. This also forces the radii to increase
     * strictly; for example, with amplitude 256 each band must be wider than 1024 blocks. Every
     * MacroZone value must appear in some arc. The audit radius must exceed the last radius plus
     * the amplitude.
     */
    private static void validateBands(List<RadialBand> bands, int amplitude, int auditOuterRadius) {
        if (bands.size() < 2 || bands.size() > 5) {
            throw new IllegalArgumentException("V4 requires two to five planning bands");
        }
        int maximumInnerRadius = 0;
        EnumSet<MacroZone> represented = EnumSet.noneOf(MacroZone.class);
        for (RadialBand band : bands) {
            if (band.outerRadiusBlocks() - maximumInnerRadius <= (amplitude * 2) + 512) {
                throw new IllegalArgumentException("V4 band cannot collapse under boundary noise");
            }
            maximumInnerRadius = band.outerRadiusBlocks();
            for (ZoneArc arc : band.arcs()) represented.add(arc.zone());
        }
        if (bands.getFirst().arcs().size() != 1
                || bands.getFirst().arcs().getFirst().zone() != MacroZone.START_FOREST) {
            throw new IllegalArgumentException("V4 must begin with a pure start-forest band");
        }
        if (!represented.equals(EnumSet.allOf(MacroZone.class))) {
            throw new IllegalArgumentException("V4 core must represent all five macro zones");
        }
        if (auditOuterRadius <= maximumInnerRadius + amplitude) {
            throw new IllegalArgumentException("V4 audit radius must contain the deformed core");
        }
    }

    /**
     * rotationUnits is where the first arc starts, and arcs run in list order from there. The
     * constructor allows one to three arcs with no repeated zone, and the spans must sum to
     * exactly one turn, so a single arc must span 65,536 units. addExact makes an overflowing sum
     * throw instead of wrapping.
     */
    public record RadialBand(int outerRadiusBlocks, int rotationUnits, List<ZoneArc> arcs) {
        public static final Codec<RadialBand> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.intRange(1, 29999984)
                                .fieldOf("outer_radius_blocks").forGetter(RadialBand::outerRadiusBlocks),
                        Codec.intRange(0, TURN_UNITS - 1).fieldOf("rotation_units")
                                .forGetter(RadialBand::rotationUnits),
                        ZoneArc.CODEC.listOf().fieldOf("arcs").forGetter(RadialBand::arcs)
                ).apply(instance, RadialBand::new));

        public RadialBand {
            arcs = arcs == null ? List.of() : List.copyOf(arcs);
            if (arcs.isEmpty() || arcs.size() > MAXIMUM_ZONES_PER_BAND) {
                throw new IllegalArgumentException("V4 band requires one to three arcs");
            }
            int turn = 0;
            HashSet<MacroZone> represented = new HashSet<>();
            for (ZoneArc arc : arcs) {
                if (!represented.add(arc.zone())) {
                    throw new IllegalArgumentException("V4 band cannot repeat a zone");
                }
                turn = Math.addExact(turn, arc.spanUnits());
            }
            if (turn != TURN_UNITS) throw new IllegalArgumentException("V4 arcs must cover one full turn");
        }
    }

    public record ZoneArc(MacroZone zone, int spanUnits) {
        public static final Codec<ZoneArc> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        MacroZone.CODEC.fieldOf("zone").forGetter(ZoneArc::zone),
                        Codec.intRange(1, TURN_UNITS).fieldOf("span_units").forGetter(ZoneArc::spanUnits)
                ).apply(instance, ZoneArc::new));

        public ZoneArc {
            Objects.requireNonNull(zone, "V4 zone arc");
        }
    }

    /**
     * mandatoryZones counts the distinct zones found in the core bands. The three flags are
     * derived from zero measured variation and from whether all spans in each band equal that
     * band's first span.
     */
    public record ShapeAudit(
            int mandatoryZones,
            int maximumZonesPerBand,
            int minimumBoundaryRadialVariationBlocks,
            int minimumSectorLateralVariationBlocks,
            boolean perfectCircularBoundary,
            boolean straightSectorBoundary,
            boolean equalWidthBiomeStrips) {}

    /**
     * Integer block position, produced by rounding pointAt.
     */
    private record Point(int x, int z) {}
}

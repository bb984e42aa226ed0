/*
 * Builds ZoneLayoutSnapshot values from a world seed. create serves layout versions 1 and 2: plain
 * rings, with anchors from a TraderAnchorPlanner. createSharedRing builds version 3 with the same
 * rings plus a ZoneTopologyV3 whose bands and anchors are laid out here. Every seeded value comes
 * from MacroZoneSampler.mix64, either through salt with a distinct purpose number or directly for
 * the band rotation, so equal seeds give equal layouts.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Builds the zone layout of a world from its seed. Layout versions 1 and 2 are concentric rings around the world
 * origin; version 3 adds the shared V3 topology: a pure start-forest core, then two bands split between two zones
 * each, and the outer cell field beyond them.
 */
public final class ZoneLayoutSnapshotFactory {
    /**
     * Version that create refuses and createSharedRing stamps on its snapshot.
     */
    public static final int SHARED_RING_LAYOUT_VERSION = 3;
    /**
     * Width of each ring and each V3 band step. Ring k (from 0) ends at (k + 1) * 1536, so the
     * four rings end at 1536, 3072, 4608 and 6144.
     */
    private static final int RING_WIDTH_BLOCKS = 1536;
    /**
     * Four times 128 is 512, below the 1536 ring width, which meets ZoneLayoutValidator's
     * quarter-width rule.
     */
    private static final int NOISE_AMPLITUDE_BLOCKS = 128;
    /**
     * Each zone in a split band gets this many turn units, so its two arcs together fill one full
     * turn.
     */
    private static final int HALF_TURN = ZoneTopologyV3.TURN_UNITS / 2;

    private ZoneLayoutSnapshotFactory() {}

    public static boolean isSupportedLayoutVersion(int layoutVersion) {
        return layoutVersion >= 1 && layoutVersion <= SHARED_RING_LAYOUT_VERSION;
    }

    public static ZoneLayoutSnapshot create(long worldSeed, String progressionHash, int layoutVersion,
                                            TraderAnchorPlanner anchors) {
        // Version 3 is turned away here because its snapshot needs the topology that only
        // createSharedRing builds.
        if (!isSupportedLayoutVersion(layoutVersion) || layoutVersion == SHARED_RING_LAYOUT_VERSION) {
            throw new IllegalArgumentException("unsupported ring layout version " + layoutVersion);
        }
        ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(0, 0);
        List<ZoneLayoutSnapshot.RingBoundary> rings = rings();
        return new ZoneLayoutSnapshot(ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION, layoutVersion, origin, rings,
                salt(worldSeed, 1), NOISE_AMPLITUDE_BLOCKS, anchors.plan(origin, rings), progressionHash);
    }

    public static ZoneLayoutSnapshot createSharedRing(long worldSeed, String progressionHash) {
        ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(0, 0);
        List<ZoneLayoutSnapshot.RingBoundary> rings = rings();
        // One rotation shared by both split bands. floorMod keeps it in [0, TURN_UNITS) even when
        // the mixed seed is negative.
        int rotation = Math.floorMod(MacroZoneSampler.mix64(worldSeed ^ 0x5851f42d4c957f2dL), ZoneTopologyV3.TURN_UNITS);
        // Bands end at 1536, 3072 and 4608 blocks. The first is start forest all round; the other
        // two split into equal halves at the same rotation.
        List<ZoneTopologyV3.RadialBand> bands = List.of(
                new ZoneTopologyV3.RadialBand(RING_WIDTH_BLOCKS, 0,
                        List.of(new ZoneTopologyV3.ZoneArc(MacroZone.START_FOREST, ZoneTopologyV3.TURN_UNITS))),
                new ZoneTopologyV3.RadialBand(2 * RING_WIDTH_BLOCKS, rotation, List.of(
                        new ZoneTopologyV3.ZoneArc(MacroZone.BURNT_FOREST, HALF_TURN),
                        new ZoneTopologyV3.ZoneArc(MacroZone.DESERT, HALF_TURN))),
                new ZoneTopologyV3.RadialBand(3 * RING_WIDTH_BLOCKS, rotation, List.of(
                        new ZoneTopologyV3.ZoneArc(MacroZone.SNOW, HALF_TURN),
                        new ZoneTopologyV3.ZoneArc(MacroZone.RADIOACTIVE, HALF_TURN))));
        // Each anchor sits in the middle of its arc, half way through its band.
        int[][] placement = {{0, 0}, {1, rotation + HALF_TURN / 2}, {1, rotation + HALF_TURN + HALF_TURN / 2},
                {2, rotation + HALF_TURN / 2}, {2, rotation + HALF_TURN + HALF_TURN / 2}};
        // The anchors built here are handed both to the topology and to the snapshot, which the
        // validator needs to be equal.
        List<ZoneLayoutSnapshot.TraderAnchor> anchors = new ArrayList<>();
        for (MacroZone zone : MacroZone.progressionOrder()) {
            // placement is indexed by progressionIndex, so its rows must stay in zone order from
            // START_FOREST to RADIOACTIVE.
            int[] at = placement[zone.progressionIndex()];
            // The core anchor sits at 768 blocks, the same value the general formula gives for
            // band 0. Band 1 gives 1.5 * 1536 = 2304 and band 2 gives 2.5 * 1536 = 3840.
            double radius = at[0] == 0 ? RING_WIDTH_BLOCKS / 2.0D : (at[0] + 0.5D) * RING_WIDTH_BLOCKS;
            // rotation plus up to one and a half half-turns can pass a full turn; floorMod wraps
            // it back before conversion.
            long[] offset = diamondPoint(Math.floorMod(at[1], ZoneTopologyV3.TURN_UNITS), radius);
            anchors.add(new ZoneLayoutSnapshot.TraderAnchor(TraderAnchorPlanner.anchorId(zone), zone,
                    zone.progressionIndex(), origin.x() + (int) offset[0], origin.z() + (int) offset[1]));
        }
        // The outer field starts at 3 * 1536 = 4608, where the last band ends. Salts 1, 2 and 3
        // keep the ring noise, topology noise and outer field independent.
        ZoneTopologyV3 topology = new ZoneTopologyV3(ZoneTopologyV3.CURRENT_SCHEMA_VERSION,
                ZoneTopologyV3.TOPOLOGY_VERSION, origin, bands, NOISE_AMPLITUDE_BLOCKS, ZoneTopologyV3.TURN_UNITS / 64,
                salt(worldSeed, 2), new ZoneTopologyV3.OuterField(3 * RING_WIDTH_BLOCKS, 4096, salt(worldSeed, 3)),
                anchors, progressionHash);
        return new ZoneLayoutSnapshot(ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION, SHARED_RING_LAYOUT_VERSION, origin,
                rings, salt(worldSeed, 1), NOISE_AMPLITUDE_BLOCKS, anchors, progressionHash, Optional.of(topology));
    }

    /**
     * Only the zones before RADIOACTIVE get a ring; the sampler gives every column past the last
     * ring to RADIOACTIVE. Each ring's minimum width is 768, half its actual width.
     */
    private static List<ZoneLayoutSnapshot.RingBoundary> rings() {
        List<ZoneLayoutSnapshot.RingBoundary> rings = new ArrayList<>();
        for (MacroZone zone : MacroZone.progressionOrder()) {
            if (zone == MacroZone.RADIOACTIVE) break;
            rings.add(new ZoneLayoutSnapshot.RingBoundary(zone, (zone.progressionIndex() + 1) * RING_WIDTH_BLOCKS,
                    RING_WIDTH_BLOCKS / 2));
        }
        return List.copyOf(rings);
    }

    /** A non-zero salt per purpose. */
    private static long salt(long worldSeed, int purpose) {
        // Adding purpose times the 64-bit golden-ratio constant spreads purposes 1, 2 and 3 apart
        // before mixing.
        long salt = MacroZoneSampler.mix64(worldSeed + purpose * 0x9e3779b97f4a7c15L);
        // A mixed value of zero is replaced by 1, so a salt is never zero.
        return salt == 0L ? 1L : salt;
    }

    /** The point at the given diamond-angle turn (the V3 sampler's direction measure) and Euclidean radius. */
    private static long[] diamondPoint(int turn, double radius) {
        // Each quadrant spans 16384 turn units, so quadrantTurn runs from 0 up to 4 around the
        // diamond |x| + |z| = 1.
        double quadrantTurn = turn / 16384.0D;
        double x;
        double z;
        // The three branches trace the diamond: turn 0 gives (1, 0), 16384 gives (0, 1), 32768
        // gives (-1, 0) and 49152 gives (0, -1).
        if (quadrantTurn < 1.0D) {
            z = quadrantTurn;
            x = 1.0D - z;
        } else if (quadrantTurn < 3.0D) {
            z = 2.0D - quadrantTurn;
            x = -(1.0D - Math.abs(z));
        } else {
            z = quadrantTurn - 4.0D;
            x = 1.0D - Math.abs(z);
        }
        // Stretches the diamond point to the Euclidean radius. Turn 8192 gives (0.5, 0.5) with
        // length about 0.707, so radius 2304 maps to (1629, 1629).
        double scale = radius / Math.sqrt(x * x + z * z);
        return new long[] {Math.round(x * scale), Math.round(z * scale)};
    }
}

/*
 * Turns a ring layout into one trader anchor position per macro zone. plan walks the zones in
 * progression order, carrying each outer radius forward as the next inner radius, and turns a
 * seeded angle and the mid-ring radius into block offsets from the origin. recenter rebuilds a
 * snapshot around a new origin by planning its anchors again.
 */
package de.quavero.settlements.runtime.worldgen.anchor;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Places one trader anchor per macro zone: in the middle of the zone's ring (the outermost zone half a ring width
 * beyond the last ring), at a direction drawn from the world seed and the zone.
 */
public final class TraderAnchorPlanner {
    /**
     * Only input to the angle hash besides the zone index, so the same seed gives the same angles.
     */
    private final long worldSeed;

    public TraderAnchorPlanner(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public static String anchorId(MacroZone zone) {
        return "b7_settlements:trader/" + zone.serializedName();
    }

    public List<ZoneLayoutSnapshot.TraderAnchor> plan(ZoneLayoutSnapshot.Origin origin,
                                                      List<ZoneLayoutSnapshot.RingBoundary> rings) {
        List<ZoneLayoutSnapshot.TraderAnchor> anchors = new ArrayList<>();
        // The first zone starts at the origin, so its anchor sits halfway out to the first ring's
        // outer radius.
        int inner = 0;
        for (MacroZone zone : MacroZone.progressionOrder()) {
            int index = zone.progressionIndex();
            // Zones past the last ring get a band one minimum ring width wide; e.g. inner 600 and
            // width 200 give outer 800 and radius 700. An empty ring list makes this call get(-1)
            // and throw.
            int outer = index < rings.size() ? rings.get(index).outerRadiusBlocks()
                    : inner + rings.get(rings.size() - 1).minimumWidthBlocks();
            double radius = (inner + outer) / 2.0D;
            // The 53 high bits of the mixed hash times 2^-53 give a fraction in [0, 1), scaled to
            // a full turn; index + 1 keeps zone 0 from XOR-ing the seed with zero.
            double angle = (MacroZoneSampler.mix64(worldSeed ^ (index + 1) * 0x9e3779b97f4a7c15L) >>> 11)
                    * 0x1.0p-53 * 2.0D * Math.PI;
            // Offsets are rounded to the nearest block; e.g. radius 300 at angle 0 places the
            // anchor 300 blocks east of the origin on the same Z.
            anchors.add(new ZoneLayoutSnapshot.TraderAnchor(anchorId(zone), zone, index,
                    origin.x() + (int) Math.round(Math.cos(angle) * radius),
                    origin.z() + (int) Math.round(Math.sin(angle) * radius)));
            inner = outer;
        }
        return List.copyOf(anchors);
    }

    /** The same layout around another origin, its trader anchors planned again. */
    public static ZoneLayoutSnapshot recenter(long worldSeed, ZoneLayoutSnapshot snapshot, int originX, int originZ) {
        if (snapshot.sharedTopology().isPresent()) {
            throw new IllegalArgumentException("a shared-ring layout keeps its topology origin");
        }
        ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(originX, originZ);
        // Ring boundaries, salt, amplitude, hash and versions are reused as they are; the shared
        // topology is left empty.
        return new ZoneLayoutSnapshot(snapshot.schemaVersion(), snapshot.layoutVersion(), origin,
                snapshot.ringBoundaries(), snapshot.noiseSalt(), snapshot.noiseAmplitudeBlocks(),
                new TraderAnchorPlanner(worldSeed).plan(origin, snapshot.ringBoundaries()),
                snapshot.progressionHash(), Optional.empty());
    }
}

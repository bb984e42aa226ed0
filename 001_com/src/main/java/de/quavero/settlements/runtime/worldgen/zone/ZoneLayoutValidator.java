/*
 * Checks every part of a zone layout and throws IllegalArgumentException at the first broken rule.
 * validate unpacks a snapshot into validateComponents, which takes the same fields one by one. The
 * checks run in a fixed order: schema and layout version, origin, rings, noise, anchors, hash,
 * then agreement with the shared topology. The rings are checked before the noise because the
 * noise limit depends on the narrowest ring found.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The rules of a zone layout: four finite rings in progression order with strictly growing radii, each at least its
 * minimum width wide; boundary noise below a quarter of the narrowest ring; one trader anchor per zone in order;
 * a lowercase SHA-256 progression hash; and a shared topology, when present, on the same origin, anchors and hash.
 */
public final class ZoneLayoutValidator {
    private ZoneLayoutValidator() {}

    public static void validate(ZoneLayoutSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "zone layout");
        validateComponents(snapshot.schemaVersion(), snapshot.layoutVersion(), snapshot.origin(),
                snapshot.ringBoundaries(), snapshot.noiseSalt(), snapshot.noiseAmplitudeBlocks(),
                snapshot.traderAnchors(), snapshot.progressionHash(), snapshot.sharedTopology());
    }

    public static void validateComponents(int schemaVersion, int layoutVersion, ZoneLayoutSnapshot.Origin origin,
                                          List<ZoneLayoutSnapshot.RingBoundary> ringBoundaries, long noiseSalt,
                                          int noiseAmplitudeBlocks, List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors,
                                          String progressionHash, Optional<ZoneTopologyV3> sharedTopology) {
        if (schemaVersion != ZoneLayoutSnapshot.CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported zone layout schema " + schemaVersion);
        }
        if (!ZoneLayoutSnapshotFactory.isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("unsupported zone layout version " + layoutVersion);
        }
        Objects.requireNonNull(origin, "zone origin");
        List<MacroZone> order = MacroZone.progressionOrder();
        // Five zones need four rings; RADIOACTIVE has none because it takes everything beyond the
        // last ring.
        if (ringBoundaries.size() != order.size() - 1) {
            throw new IllegalArgumentException("a zone layout needs one ring per finite zone");
        }
        // previous starts at 0, so the first ring's width is its outer radius.
        int previous = 0;
        int narrowest = Integer.MAX_VALUE;
        for (int index = 0; index < ringBoundaries.size(); index++) {
            ZoneLayoutSnapshot.RingBoundary ring = ringBoundaries.get(index);
            if (ring.zone() != order.get(index)) {
                throw new IllegalArgumentException("ring boundaries must follow the progression order");
            }
            // For example, radii 1536 and 3072 give widths 1536 and 1536.
            int width = ring.outerRadiusBlocks() - previous;
            if (width < ring.minimumWidthBlocks()) {
                throw new IllegalArgumentException("ring " + ring.zone().serializedName() + " is narrower than its minimum width");
            }
            narrowest = Math.min(narrowest, width);
            previous = ring.outerRadiusBlocks();
        }
        // The long multiply keeps a large amplitude from overflowing int. With 128 and a narrowest
        // width of 1536, 512 < 1536 passes.
        if (noiseAmplitudeBlocks < 0 || noiseAmplitudeBlocks * 4L >= narrowest) {
            throw new IllegalArgumentException("ring noise must stay below one quarter of every ring width");
        }
        if (traderAnchors.size() != order.size()) {
            throw new IllegalArgumentException("a zone layout needs exactly one trader anchor per zone");
        }
        var ids = new HashSet<String>();
        var positions = new HashSet<Long>();
        for (int index = 0; index < traderAnchors.size(); index++) {
            ZoneLayoutSnapshot.TraderAnchor anchor = traderAnchors.get(index);
            if (anchor.zone() != order.get(index)) {
                throw new IllegalArgumentException("trader anchors must follow the progression order");
            }
            // x fills the high 32 bits and z the low 32. Masking z stops a negative z from
            // sign-extending over x, so (1, -1) packs to 0x00000001_FFFFFFFF and stays distinct
            // from (0, -1).
            if (!ids.add(anchor.anchorId()) || !positions.add(((long) anchor.x() << 32) ^ (anchor.z() & 0xFFFF_FFFFL))) {
                throw new IllegalArgumentException("duplicate trader anchor");
            }
        }
        // Exactly 64 lowercase hex digits are required; null, uppercase or any other length fails.
        if (progressionHash == null || !progressionHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
        }
        if (sharedTopology.isPresent()) {
            ZoneTopologyV3 topology = sharedTopology.orElseThrow();
            // List.equals compares in order, so the topology's anchors must match in both content
            // and order, alongside an equal origin and hash.
            if (!topology.origin().equals(origin) || !topology.progressionAnchors().equals(traderAnchors)
                    || !topology.progressionHash().equals(progressionHash)) {
                throw new IllegalArgumentException("shared topology differs from its zone layout");
            }
        }
    }
}

/*
 * Validates and holds a buried search site: a center block, between 1 and 32 target blocks, and a
 * map from soil positions to block ids. `from` builds a site from a POI record by selecting
 * mission markers by marker type and their "contract" setting, and returns null whenever the POI
 * or its markers do not fit. The compact constructor enforces the geometry, and `from` turns any
 * rejection it throws into null. Wilderness sites accept any id in a wider ground-block set, while
 * other sites accept only dirt and grass blocks.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public record BuriedSearchSite(
        BlockPos center,
        List<BlockPos> targets,
        Map<BlockPos, String> soil,
        boolean wilderness) {
    /**
     * Contract value that markers of non-wilderness sites must carry in their "contract" setting,
     * checked by marker.
     */
    public static final String CONTRACT = "dtc-buried-soil-1";
    // Ground blocks accepted as soil for wilderness sites.
    private static final Set<String> WILDERNESS_SOIL = Set.of(
            "minecraft:dirt", "minecraft:grass_block", "minecraft:coarse_dirt",
            "minecraft:rooted_dirt", "minecraft:podzol", "minecraft:mycelium",
            "minecraft:sand", "minecraft:red_sand", "minecraft:gravel",
            "minecraft:clay", "minecraft:mud", "minecraft:packed_mud", "minecraft:snow_block",
            "minecraft:stone", "minecraft:sandstone", "minecraft:red_sandstone",
            "minecraft:moss_block", "minecraft:tuff",
            "minecraft:gray_terracotta", "minecraft:brown_terracotta",
            "minecraft:orange_terracotta", "minecraft:terracotta",
            "minecraft:basalt", "minecraft:blackstone", "minecraft:deepslate",
            "minecraft:packed_ice");
    public static final String WILDERNESS_CONTRACT = "b7-wilderness-buried-soil-1";
    public static final String WILDERNESS_ID = "b7_settlements:wilderness_buried_site";

    /**
     * Copies the inputs, then requires 1 to 32 targets and 40 to 243 soil entries. Each soil entry
     * must lie from two blocks below the center up to the center's own level, and within 5.0
     * horizontally: for center (0,64,0), soil at (3,63,4) has distance exactly 5.0 and passes,
     * while (4,63,4) at about 5.66 fails.
     */
    public BuriedSearchSite {
        center = center.immutable();
        targets = List.copyOf(targets);
        soil = Map.copyOf(soil);
        if (targets.isEmpty() || targets.size() > 32 || soil.size() < 40
                || soil.size() > 243)
            throw new IllegalArgumentException("incomplete buried site");
        for (var entry : soil.entrySet()) {
            var p = entry.getKey();
            if (p.getY() < center.getY() - 2 || p.getY() > center.getY()
                    || Math.hypot(p.getX() - center.getX(),
                            p.getZ() - center.getZ()) > 5.0
                    || !(wilderness ? naturalSoilBlock(entry.getValue())
                            : soilBlock(entry.getValue())))
                throw new IllegalArgumentException("invalid soil marker");
        }
        // Each target must sit exactly two below the center, 1.0 to 3.0 blocks away horizontally,
        // and be soil with soil on the two blocks above it. For center (0,64,0), target (2,62,0)
        // needs soil at y 62, 63 and 64.
        for (var p : targets) {
            var d = Math.hypot(p.getX() - center.getX(), p.getZ() - center.getZ());
            if (p.getY() != center.getY() - 2 || d < 1.0 || d > 3.0
                    || !soil.containsKey(p)
                    || !soil.containsKey(p.above())
                    || !soil.containsKey(p.above(2)))
                throw new IllegalArgumentException("unburied target");
        }
        // List.copyOf keeps duplicates, so repeated targets are caught here by comparing the list
        // size with the size of a set built from it.
        if (new HashSet<>(targets).size() != targets.size())
            throw new IllegalArgumentException("duplicate buried target");
    }

    /**
     * Builds a non-wilderness site.
     */
    public BuriedSearchSite(BlockPos center, List<BlockPos> targets, Map<BlockPos, String> soil) {
        this(center, targets, soil, false);
    }

    public static boolean soilBlock(String id) {
        return "minecraft:dirt".equals(id) || "minecraft:grass_block".equals(id);
    }

    public static boolean naturalSoilBlock(String id) {
        return id != null && WILDERNESS_SOIL.contains(id);
    }

    public static boolean wilderness(PoiRecord poi) {
        return poi != null && WILDERNESS_ID.equals(poi.buildingId());
    }

    /**
     * Returns null unless the POI has no trader anchor, exactly one rally anchor and the
     * "investigation" capability. It must also be either a wilderness site or the one accepted
     * farmhouse building id.
     */
    public static BuriedSearchSite from(PoiRecord poi) {
        boolean wilderness = wilderness(poi);
        String contract = wilderness ? WILDERNESS_CONTRACT : CONTRACT;
        if (poi == null || poi.traderAnchor() != null
                || (!wilderness && !"b7_settlements:countryfarmhouseyard1".equals(poi.buildingId()))
                || !poi.supportsCapability("investigation")
                || poi.rallyAnchors().size() != 1) return null;
        // Exactly one investigation anchor must match, and it must lie in the POI's dimension and
        // inside its property bounds.
        var centers = poi.missionMarkers().stream().filter(m -> marker(m, "investigation_anchor", contract)).toList();
        if (centers.size() != 1) return null;
        if (!poi.dimension().equals(centers.getFirst().position().dimension())
                || !poi.propertyBounds().contains(centers.getFirst().position().blockPos())) return null;
        // A soil marker in another dimension, outside the bounds, or at an already used position
        // makes the whole POI yield null. A marker without a "block" setting stores null, which
        // Map.copyOf in the constructor rejects, so that also ends in null.
        var soil = new LinkedHashMap<BlockPos, String>();
        for (var m : poi.missionMarkers()) {
            if (!marker(m, "buried_soil", contract)) continue;
            var p = m.position().blockPos();
            if (!poi.dimension().equals(m.position().dimension()) || !poi.propertyBounds().contains(p)
                    || soil.putIfAbsent(p, m.settings().get("block")) != null)
                return null;
        }
        // Target markers from other dimensions are dropped instead of rejected. Sorting by packed
        // position gives the same target order however the markers are ordered.
        var targets = poi.missionMarkers().stream()
                .filter(m -> marker(m, "buried_target", contract))
                .filter(m -> poi.dimension().equals(m.position().dimension()))
                .map(m -> m.position().blockPos())
                .sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
        // Any rule broken in the compact constructor, including a null value, becomes a null
        // result.
        try {
            return new BuriedSearchSite(centers.getFirst().position().blockPos(), targets, soil, wilderness);
        } catch (RuntimeException rejected) {
            return null;
        }
    }

    /**
     * A marker matches only when both its type and its "contract" setting are equal to the given
     * values.
     */
    private static boolean marker(WorldMissionMarker marker, String type, String contract) {
        return type.equals(marker.markerType()) && contract.equals(marker.settings().get("contract"));
    }

}

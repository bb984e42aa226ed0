package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldMissionMarker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Terrain-clearance markers: boxes of natural terrain that must be cleared around a building,
 * carried in the marker's settings as "boxes" = "minX,minY,minZ,maxX,maxY,maxZ;..." (local
 * coordinates in the asset, world coordinates once placed).
 */
public final class TerrainClearanceMetadata {
    public static final String MARKER_TYPE = "terrain_clearance";
    public static final String BOXES_KEY = "boxes";

    private TerrainClearanceMetadata() {
    }

    public static boolean isTerrainClearance(String markerType) {
        return MARKER_TYPE.equals(markerType);
    }

    /** The boxes of a settings map; a malformed entry is an IllegalArgumentException. */
    public static List<BlockBox> parse(Map<String, String> settings) {
        String text = Objects.requireNonNull(settings, "terrain clearance settings").getOrDefault(BOXES_KEY, "");
        List<BlockBox> boxes = new ArrayList<>();
        for (String entry : text.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            String[] parts = entry.trim().split(",");
            if (parts.length != 6) {
                throw new IllegalArgumentException("terrain clearance box needs six coordinates: " + entry);
            }
            int[] values = new int[6];
            for (int index = 0; index < 6; index++) {
                values[index] = Integer.parseInt(parts[index].trim());
            }
            boxes.add(new BlockBox(values[0], values[1], values[2], values[3], values[4], values[5]));
        }
        return List.copyOf(boxes);
    }

    /** A copy of the settings with the boxes replaced. */
    public static Map<String, String> withBoxes(Map<String, String> settings, List<BlockBox> boxes) {
        StringBuilder text = new StringBuilder();
        for (BlockBox box : boxes) {
            if (!text.isEmpty()) {
                text.append(';');
            }
            text.append(box.minX()).append(',').append(box.minY()).append(',').append(box.minZ()).append(',')
                    .append(box.maxX()).append(',').append(box.maxY()).append(',').append(box.maxZ());
        }
        Map<String, String> result = new LinkedHashMap<>(settings);
        result.put(BOXES_KEY, text.toString());
        return result;
    }

    /** The world boxes a placed marker asks to clear; none for other marker types. */
    public static List<BlockBox> boxes(WorldMissionMarker marker) {
        return isTerrainClearance(marker.markerType()) ? parse(marker.settings()) : List.of();
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.status.ChunkStatus): the generation steps in order.
package net.minecraft.world.level.chunk.status;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Orders statuses by declaration index, held in a static list instead of Minecraft's status
 * registry.
 */
public final class ChunkStatus {
    private static final java.util.ArrayList<ChunkStatus> ALL = new java.util.ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = ALL.size();
        ALL.add(this);
    }

    public static List<ChunkStatus> getStatusList() {
        return List.copyOf(ALL);
    }

    /**
     * Only bare names match, so "minecraft:full" gives EMPTY here; Minecraft parses the id and
     * finds FULL.
     */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : ALL) {
            if (status.name.equals(name)) {
                return status;
            }
        }
        return EMPTY;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isAfter(ChunkStatus other) {
        return index > other.index;
    }

    public boolean isBefore(ChunkStatus other) {
        return index < other.index;
    }

    public boolean isOrBefore(ChunkStatus other) {
        return index <= other.index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return ResourceLocation.withDefaultNamespace(name).toString();
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.DataVersion): the save-format version and its series.
package net.minecraft.world.level.storage;

/**
 * A version number and series, defaulting to main.
 */
public class DataVersion {
    public static final String MAIN_SERIES = "main";
    private final int version;
    private final String series;

    public DataVersion(int version) {
        this(version, MAIN_SERIES);
    }

    public DataVersion(int version, String series) {
        this.version = version;
        this.series = series;
    }

    public int getVersion() {
        return version;
    }

    public String getSeries() {
        return series;
    }
}

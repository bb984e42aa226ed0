// Stand-in for Lost Cities (mcjty.lostcities.worldgen.highway.HighwayInfo): only the members this pack calls.
package mcjty.lostcities.worldgen.highway;

/** The highway levels crossing a chunk. */
public record HighwayInfo(int xLevel, int zLevel) {
    public static final HighwayInfo NONE = new HighwayInfo(-1, -1);
}

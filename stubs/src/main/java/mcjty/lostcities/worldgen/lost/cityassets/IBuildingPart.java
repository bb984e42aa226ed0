// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

public interface IBuildingPart {
    String getName();

    int getXSize();

    int getZSize();

    int getSliceCount();

    /** The column of palette characters at (x, z), bottom up. */
    char[] getVSlice(int x, int z);

    boolean getMetaBoolean(String key);
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.DataTools): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import net.minecraft.resources.ResourceLocation;

public final class DataTools {
    private DataTools() {
    }

    /** An asset name: a bare name is in the lostcities namespace. */
    public static ResourceLocation fromName(String name) {
        return name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath("lostcities", name);
    }
}

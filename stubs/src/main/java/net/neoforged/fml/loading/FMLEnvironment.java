// Stand-in for NeoForge 21.1 (net.neoforged.fml.loading.FMLEnvironment): the side this process runs as (set by the launcher).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;

    private FMLEnvironment() {
    }
}

// Stand-in for NeoForge 21.1 (net.neoforged.fml.loading.FMLLoader): loader-wide facts.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    public static final String MC_VERSION = "1.21.1";
    public static final String NEOFORGE_VERSION = "21.1.0";
    /**
     * These values are fixed here; NeoForge takes them from the launch arguments.
     */
    private static final VersionInfo VERSION_INFO = new VersionInfo(NEOFORGE_VERSION, "4.0.0", MC_VERSION, "20240808.144430");

    private FMLLoader() {
    }

    public static VersionInfo versionInfo() {
        return VERSION_INFO;
    }

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }
}

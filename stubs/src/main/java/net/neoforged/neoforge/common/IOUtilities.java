// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.IOUtilities): saved data is written on the calling thread here, so no IO worker is pending.
package net.neoforged.neoforge.common;

public final class IOUtilities {
    private IOUtilities() {
    }

    public static void waitUntilIOWorkerComplete() {
    }
}

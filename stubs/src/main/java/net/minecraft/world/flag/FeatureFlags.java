// Stand-in for Minecraft 1.21.1 (net.minecraft.world.flag.FeatureFlags): the default feature flags.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet(Set.of("vanilla"));

    /** Whether the set holds a flag beyond vanilla's (an experimental feature). */
    public static boolean isExperimental(FeatureFlagSet set) {
        return !DEFAULT_FLAGS.flags().containsAll(set.flags());
    }

    private FeatureFlags() {
    }
}

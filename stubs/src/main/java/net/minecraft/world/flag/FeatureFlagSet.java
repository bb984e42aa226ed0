// Stand-in for Minecraft 1.21.1 (net.minecraft.world.flag.FeatureFlagSet): a set of enabled feature flags (names).
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of() {
        return new FeatureFlagSet(Set.of());
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.damagesource.DamageSources): the level's ready-made damage sources.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource sweetBerryBush() {
        return new DamageSource(null, null);
    }
}

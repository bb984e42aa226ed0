// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.Explosion): an explosion, passed to blocks it reaches (no blast is simulated).
package net.minecraft.world.level;

public class Explosion {
}

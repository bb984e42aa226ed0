// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.ai.navigation.PathNavigation): where a mob is told to walk (no pathfinding here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 target;
    private double speedModifier;

    /** Sets the walk target; the stand-in plans no path, the target is kept for the mob. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public void stop() {
        target = null;
    }

    public Vec3 getTargetPos() {
        return target;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Camera): where the client looks from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
        this.initialized = true;
    }

    private boolean initialized;

    /** Whether the camera has been placed in a level yet. */
    public boolean isInitialized() {
        return initialized;
    }

    /** The fluid at the camera's block in the client level (water or lava), NONE outside one or before placement. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() {
        net.minecraft.world.level.Level level = Minecraft.getInstance().level;
        if (!initialized || level == null) return net.minecraft.world.level.material.FogType.NONE;
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(net.minecraft.core.BlockPos.containing(position));
        if (fluid.is(net.minecraft.tags.FluidTags.WATER)) return net.minecraft.world.level.material.FogType.WATER;
        if (fluid.is(net.minecraft.tags.FluidTags.LAVA)) return net.minecraft.world.level.material.FogType.LAVA;
        return net.minecraft.world.level.material.FogType.NONE;
    }
}

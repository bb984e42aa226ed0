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
}

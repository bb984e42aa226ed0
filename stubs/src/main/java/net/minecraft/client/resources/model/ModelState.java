// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.model.ModelState): how a model is turned when baked.
package net.minecraft.client.resources.model;

public interface ModelState {
    /** Rotation about X, then Y, in degrees (multiples of 90). */
    int xRotation();

    int yRotation();
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.model.geom.ModelPart): a model part's pose and named children; no cubes, nothing drawn.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final Map<String, ModelPart> children;
    private float initialX, initialY, initialZ, initialXRot, initialYRot, initialZRot;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** Remembers the current pose as the one resetPose returns to. */
    public void setInitialPose() {
        initialX = x; initialY = y; initialZ = z;
        initialXRot = xRot; initialYRot = yRot; initialZRot = zRot;
    }

    public void resetPose() {
        x = initialX; y = initialY; z = initialZ;
        xRot = initialXRot; yRot = initialYRot; zRot = initialZRot;
    }
}

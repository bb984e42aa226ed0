// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.event.RenderLevelStageEvent): posted on the game bus at each stage of drawing the level, with its matrices.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import org.joml.Matrix4f;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    /** The stages the stand-in names (the real list is longer). */
    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL }

    private final Stage stage;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, Camera camera) {
        this.stage = stage;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public Camera getCamera() {
        return camera;
    }
}

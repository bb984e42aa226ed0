// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.vertex.PoseStack): a stack of transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>(java.util.List.of(new Matrix4f()));

    public void pushPose() {
        poses.push(new Matrix4f(poses.peek()));
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        poses.peek().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        poses.peek().scale(x, y, z);
    }

    public void mulPose(org.joml.Quaternionf rotation) {
        poses.peek().rotate(rotation);
    }

    /** Rotates about the given point instead of the origin. */
    public void rotateAround(org.joml.Quaternionf rotation, float x, float y, float z) {
        poses.peek().rotateAround(rotation, x, y, z);
    }

    /** The current transform and its normal matrix. */
    public Pose last() {
        Matrix4f pose = poses.peek();
        return new Pose(pose, pose.normal(new org.joml.Matrix3f()));
    }

    public record Pose(Matrix4f pose, org.joml.Matrix3f normal) {
    }
}

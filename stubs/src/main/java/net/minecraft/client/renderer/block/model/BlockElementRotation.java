// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.block.model.BlockElementRotation): an element's own tilt.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}

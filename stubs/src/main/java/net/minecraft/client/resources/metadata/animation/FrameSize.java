// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.metadata.animation.FrameSize): the pixel size of one sprite frame.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}

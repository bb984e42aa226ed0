// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Screenshot): reads the frame buffer into an image (nothing is drawn here, so it is blank).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height, true);
    }
}

// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.systems.RenderSystem): render state switches (nothing drawn).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}

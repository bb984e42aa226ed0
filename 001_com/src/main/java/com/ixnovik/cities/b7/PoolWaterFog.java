/*
 * Recolours and shortens the underwater fog on the client while the camera is in water that
 * PoolWater.isPoolWater marks as pool water. Both event handlers use the same inPool check on the
 * camera's block, so natural water keeps the game's own fog.
 */
package com.ixnovik.cities.b7;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-Only: Unterwasser-Fog in erkanntem Pool-Wasser in Pool-Farbe und mit kurzer
 * Sichtweite; natuerliches Wasser behaelt seinen Standard-Fog.
 */
@EventBusSubscriber(modid = "b7_cities", value = Dist.CLIENT)
public final class PoolWaterFog {

    private PoolWaterFog() {}

    /**
     * False unless the feature is on, the camera is in water and a client level exists. Any
     * RuntimeException from the block check also gives false, so the default fog stays.
     */
    private static boolean inPool(Camera camera) {
        if (!PoolWater.ENABLED || camera == null || camera.getFluidInCamera() != FogType.WATER) return false;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        try {
            return PoolWater.isPoolWater(level, BlockPos.containing(camera.getPosition()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        if (inPool(event.getCamera())) {
            event.setRed(PoolWater.FOG_RED);
            event.setGreen(PoolWater.FOG_GREEN);
            event.setBlue(PoolWater.FOG_BLUE);
        }
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.WATER || !inPool(event.getCamera())) return;
        event.setNearPlaneDistance(-2F);
        // Min keeps a shorter existing distance: 3 stays 3, while 96 becomes 4.5. Cancelling the
        // event makes the changed planes take effect.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), PoolWater.FOG_END));
        event.setCanceled(true);
    }
}

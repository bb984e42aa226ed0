/*
 * Client-side entry point that adds a mod-bus listener, which registers the road-sign block entity
 * renderer when the renderer registration event fires.
 */
package com.ixnovik.roadnetwork;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.client.RoadSignRenderer;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only renderer registration for the road-sign block entity. */
@Mod(value = DtcRoadNetwork.MOD_ID, dist = Dist.CLIENT)
public final class DtcRoadNetworkClient {
    public DtcRoadNetworkClient(IEventBus modBus) {
        modBus.addListener(DtcRoadNetworkClient::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast lets the registered type's generic parameter line up with
        // the RoadSignRenderer constructor reference.
        event.registerBlockEntityRenderer(
                (BlockEntityType) RoadSignBlocks.ROAD_SIGN_TYPE.get(), RoadSignRenderer::new);
    }
}

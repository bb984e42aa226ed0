/*
 * Acts as a guard on the chunk path: when an exterior halo frame is active it always stops
 * worldgen by throwing the exception built by the shared failure state, and otherwise it returns
 * without effect.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Fails worldgen whenever an exterior halo frame is active, since this path
 * has no halo writer.
 */
public final class DtcFlatCapitalHaloDispatch {
    private DtcFlatCapitalHaloDispatch() {
    }

    public static void rejectIfActive(WorldGenRegion region, ChunkAccess chunk) {
        if (!DtcConfiguredFeatureWriteScopeCore.exteriorHaloFrameActive()) {
            return;
        }
        MinecraftServer server = region.getLevel().getServer();
        // The message separates a halo that claims this exact region center from one that reached
        // any other chunk; both cases throw.
        if (DtcConfiguredFeatureWriteScopeCore.exteriorHaloActive(
                region, chunk.getPos().x, chunk.getPos().z) &&
                region.getCenter().equals(chunk.getPos())) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Exterior halo has no canonical atlas readback/write capability",
                    null);
        }
        throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                "Exterior halo escaped its exact WorldGenRegion center", null);
    }
}

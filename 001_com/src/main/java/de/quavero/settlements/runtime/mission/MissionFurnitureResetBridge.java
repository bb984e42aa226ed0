package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/**
 * Pauses furniture tracking inside a POI while its property is reset and hands back the resume
 * step, told whether the reset succeeded. No furniture mod in this pack tracks placed furniture,
 * so there is nothing to pause and the resume step has nothing to do.
 */
final class MissionFurnitureResetBridge {
    private MissionFurnitureResetBridge() {}

    static Consumer<Boolean> suspend(ServerLevel level, BlockBox bounds) {
        return success -> {
        };
    }
}

/*
 * Describes one lateral slice of a gateway surface: its use, the block it occupies, and its top
 * height measured in half blocks.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.Objects;

public record GatewaySurfaceCell(int lateralIndex, GatewaySurfaceUse use,
                                 RoadPosition surfaceBlock,
                                 int topHalfY) {
    public GatewaySurfaceCell {
        if (lateralIndex < 0) {
            throw new IllegalArgumentException("negative lateral index");
        }
        Objects.requireNonNull(use, "use");
        Objects.requireNonNull(surfaceBlock, "surfaceBlock");
        // topHalfY must lie in [2y, 2y+2], so a block at y=5 allows 10 to 12; the exact-math calls
        // throw ArithmeticException on int overflow.
        if (topHalfY < Math.multiplyExact(surfaceBlock.y(), 2)
                || topHalfY > Math.addExact(
                Math.multiplyExact(surfaceBlock.y(), 2), 2)) {
            throw new IllegalArgumentException(
                    "surface height is outside its body block");
        }
    }
}

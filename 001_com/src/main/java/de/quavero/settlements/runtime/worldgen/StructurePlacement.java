package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.runtime.api.BlockBox;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * One structure template part placed for a settlement: the asset it belongs to, the template, the paste position,
 * the world box it covers, its rotation, mirror and placement seed.
 */
public record StructurePlacement(
        Kind kind,
        String logicalAssetId,
        ResourceLocation templateId,
        BlockPos origin,
        BlockBox worldBounds,
        Rotation rotation,
        Mirror mirror,
        long placementSeed) {
    public enum Kind { ROAD, BUILDING }

    public StructurePlacement {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(logicalAssetId, "asset id");
        Objects.requireNonNull(templateId, "template id");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(worldBounds, "world bounds");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(mirror, "mirror");
    }
}

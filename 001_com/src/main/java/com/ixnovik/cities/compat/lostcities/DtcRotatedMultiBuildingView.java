/*
 * Presents a catalog-pinned native multibuilding under a tile rotation. The constructor checks
 * that the source's id, name, dimensions and every tile agree with the catalog entry, then stores
 * the footprint as it lies after rotation. Tile lookups map a world tile back through the inverse
 * rotation and read the building name from the catalog entry, so the source object serves only for
 * identity comparison.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.Objects;

import mcjty.lostcities.api.ILostCityMultiBuilding;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable read-only tile transform for a rotated native multibuilding source.
 * <pre>
 * world/render tile coordinate
 *        |  rotation.inverse(world dimensions)
 *        v
 * source tile coordinate (unchanged source identity)
 * </pre>
 */
public final class DtcRotatedMultiBuildingView implements ILostCityMultiBuilding {
    /**
     * All tile names and source dimensions are read from this entry after construction.
     */
    private final NativeAssetCatalog.BoundVariantReceipt variant;
    /**
     * Never read for tiles; kept only so usesSourceIdentity can compare references.
     */
    private final ILostCityMultiBuilding sourceIdentity;
    private final ResourceLocation sourceId;
    private final TerracedNativeTilePlan.Rotation rotation;
    private final int worldWidth;
    private final int worldDepth;

    private DtcRotatedMultiBuildingView(NativeAssetCatalog.BoundVariantReceipt variant,
                                       ILostCityMultiBuilding source,
                                       TerracedNativeTilePlan.Rotation rotation) {
        this.variant = Objects.requireNonNull(variant, "catalog-bound native variant");
        this.sourceIdentity = Objects.requireNonNull(source, "original native multibuilding");
        this.rotation = Objects.requireNonNull(rotation, "native tile rotation");
        NativeAssetCatalog.Entry entry = variant.entry();
        sourceId = ResourceLocation.parse(entry.multibuildingId());
        // Only assets whose id namespace is exactly b7_cities can be wrapped.
        require("b7_cities".equals(sourceId.getNamespace()),
                "Rotated view requires a DTC-owned native asset namespace");
        require(sourceId.equals(source.getId()) && sourceId.toString().equals(source.getName()),
                "Original native multibuilding ID/name differs from the catalog pin");
        require(source.getDimX() == entry.dimX() && source.getDimZ() == entry.dimZ(),
                "Original native multibuilding dimensions differ from the catalog pin");
        // Checking every tile means later reads from the catalog entry return what the source held
        // at bind time.
        for (int x = 0; x < entry.dimX(); ++x) {
            for (int z = 0; z < entry.dimZ(); ++z) {
                require(entry.tileBuilding(x, z).equals(source.getBuilding(x, z)),
                        "Original native multibuilding source tile differs from the catalog pin");
            }
        }
        // Quarter turns swap the axes: a 3-by-5 entry under ROTATE_90 becomes 5 wide and 3 deep,
        // while any other rotation keeps 3 by 5.
        boolean swapsAxes = rotation == TerracedNativeTilePlan.Rotation.ROTATE_90
                || rotation == TerracedNativeTilePlan.Rotation.ROTATE_270;
        worldWidth = swapsAxes ? entry.dimZ() : entry.dimX();
        worldDepth = swapsAxes ? entry.dimX() : entry.dimZ();
    }

    public static DtcRotatedMultiBuildingView bind(
            NativeAssetCatalog.BoundVariantReceipt variant,
            ILostCityMultiBuilding source,
            TerracedNativeTilePlan.Rotation rotation) {
        return new DtcRotatedMultiBuildingView(variant, source, rotation);
    }

    @Override public String getName() { return sourceId.toString(); }
    @Override public ResourceLocation getId() { return sourceId; }
    /**
     * Both dimensions are the rotated world footprint, not the source's, so callers iterate world
     * tiles.
     */
    @Override public int getDimX() { return worldWidth; }
    @Override public int getDimZ() { return worldDepth; }

    @Override public String getBuilding(int worldTileX, int worldTileZ) {
        TerracedNativeTilePlan.GridPoint source = sourceTileForWorldTile(worldTileX, worldTileZ);
        return sourceBuildingAt(source.x(), source.z());
    }

    public TerracedNativeTilePlan.GridPoint sourceTileForWorldTile(int worldTileX, int worldTileZ) {
        // The input lies in the world grid, so the inverse projection is given world dimensions.
        return rotation.inverse().project(worldTileX, worldTileZ, worldWidth, worldDepth);
    }

    public TerracedNativeTilePlan.GridPoint worldTileForSourceTile(int sourceTileX, int sourceTileZ) {
        // Forward mapping takes source coordinates, so it is given source dimensions, the reverse
        // of sourceTileForWorldTile.
        return rotation.project(sourceTileX, sourceTileZ, sourceDimX(), sourceDimZ());
    }

    public String sourceBuildingAt(int sourceTileX, int sourceTileZ) {
        return variant.entry().tileBuilding(sourceTileX, sourceTileZ);
    }

    public int sourceDimX() { return variant.entry().dimX(); }
    public int sourceDimZ() { return variant.entry().dimZ(); }
    public TerracedNativeTilePlan.Rotation rotation() { return rotation; }
    public NativeAssetCatalog.BoundVariantReceipt sourceVariant() { return variant; }
    /**
     * Reference equality: a distinct but equal multibuilding object returns false.
     */
    public boolean usesSourceIdentity(Object candidate) { return sourceIdentity == candidate; }

    private static void require(boolean condition, String message) {
        // All validation failures surface as IllegalArgumentException, so bind fails before any
        // view exists.
        if (!condition) throw new IllegalArgumentException(message);
    }
}

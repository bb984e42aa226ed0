/*
 * Decides, for each chunk, whether it lies in a natural city and what is built there. The
 * constructor requires that the field and the capital layout share a seed, a catalog root and a
 * capital-anchor root, then caches the anchors as 2D points. decisionFor plans cities for only the
 * chunk's 16 by 16 block bounds and picks the single city whose radius covers the chunk centre.
 * That chunk then takes a slice of the selected multi-chunk native building, but only if the chunk
 * lies in the building's footprint and the whole footprint fits inside the city. Any other chunk
 * in the city falls on a street grid or becomes a plain city chunk with owned test assets.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalPoint;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldBindingException;
import com.ixnovik.cities.natural.planning.NaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalCityPlanner;
import com.ixnovik.cities.natural.planning.NaturalCityPlanningRequest;
import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import java.util.List;
import java.util.Objects;

public final class NaturalCityDecisionResolver
    implements NaturalCityChunkDecisionSource {
    private static final int CHUNK_SIZE = 16;
    /**
     * Horizontal block bound applied symmetrically; chunks reaching past it are never planned.
     */
    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;

    private final NaturalCityPlanner planner;
    private final NaturalCityField field;
    private final List<NaturalPoint> capitalAnchors;
    private final NaturalBiomeProbe biomeProbe;
    private final NativeAssetSelector nativeAssets;

    public NaturalCityDecisionResolver(
        NaturalCityPlanner planner,
        NaturalCityField field,
        CapitalLayout capitals,
        NaturalBiomeProbe biomeProbe,
        NativeAssetSelector nativeAssets
    ) {
        this.planner = Objects.requireNonNull(planner, "planner");
        this.field = Objects.requireNonNull(field, "field");
        Objects.requireNonNull(capitals, "capitals");
        this.biomeProbe = Objects.requireNonNull(biomeProbe, "biomeProbe");
        this.nativeAssets = Objects.requireNonNull(
            nativeAssets,
            "native assets"
        );
        // The three identity checks must all pass, or construction fails with a binding exception
        // before any anchors are cached.
        if (
            field.worldSeed() != capitals.worldSeed()
                || !field
                    .catalogRootSha256()
                    .equals(capitals.catalogRootSha256())
                || !field
                    .capitalAnchorRootSha256()
                    .equals(CapitalAnchorRoot.sha256(capitals))
        ) {
            throw new NaturalCityFieldBindingException(
                "Natural-city field and persisted capital layout do not share one identity"
            );
        }
        // Only X and Z are kept; anchor heights play no part in city decisions.
        this.capitalAnchors = capitals
            .anchors()
            .stream()
            .map(anchor -> new NaturalPoint(
                anchor.position().getX(),
                anchor.position().getZ()
            ))
            .toList();
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        // Long arithmetic: chunk -3 gives blocks -48 inclusive to -32 exclusive, with no int
        // overflow at extreme chunk indices.
        long minBlockX = Math.multiplyExact((long) chunkX, CHUNK_SIZE);
        long minBlockZ = Math.multiplyExact((long) chunkZ, CHUNK_SIZE);
        long maxBlockXExclusive = Math.addExact(minBlockX, CHUNK_SIZE);
        long maxBlockZExclusive = Math.addExact(minBlockZ, CHUNK_SIZE);
        if (
            minBlockX < -SUPPORTED_HORIZONTAL_LIMIT
                || minBlockZ < -SUPPORTED_HORIZONTAL_LIMIT
                || maxBlockXExclusive > SUPPORTED_HORIZONTAL_LIMIT
                || maxBlockZExclusive > SUPPORTED_HORIZONTAL_LIMIT
        ) {
            // Chunks reaching past the supported horizontal limit are always outside any city.
            return NaturalCityChunkDecision.outside();
        }
        // toIntExact cannot fail here, because the bounds check above keeps every value within int
        // range.
        NaturalBounds planningBounds = new NaturalBounds(
            Math.toIntExact(minBlockX),
            Math.toIntExact(minBlockZ),
            Math.toIntExact(maxBlockXExclusive),
            Math.toIntExact(maxBlockZExclusive)
        );

        // A terrain probe is supplied only when the field's planner revision requires one;
        // otherwise null is passed.
        NaturalCityPlan plan = planner.plan(
            new NaturalCityPlanningRequest(
                field.worldSeed(),
                planningBounds,
                capitalAnchors,
                biomeProbe
            ),
            field.policy(),
            field.plannerRevision(),
                NaturalCityPlan.requiresTerrainProbe(field.plannerRevision())
                    ? requireTerrainProbe()
                    : null
        );
        // The test point is the chunk centre: chunk 2 has minimum block 32, so its centre is block
        // 40.
        long pixelCenterX = minBlockX + CHUNK_SIZE / 2L;
        long pixelCenterZ = minBlockZ + CHUNK_SIZE / 2L;
        NaturalCity selected = null;
        for (NaturalCity city : plan.cities()) {
            // Squared distances avoid square roots, and the boundary counts as inside. Example:
            // anchor (40, 0), centre (40, 40) and radius 40 give 1600 <= 1600, so the chunk is in
            // the city.
            long dx = city.anchor().x() - pixelCenterX;
            long dz = city.anchor().z() - pixelCenterZ;
            long distanceSquared = Math.addExact(
                Math.multiplyExact(dx, dx),
                Math.multiplyExact(dz, dz)
            );
            long radiusSquared = Math.multiplyExact(
                (long) city.radiusBlocks(),
                city.radiusBlocks()
            );
            if (distanceSquared <= radiusSquared) {
                // Two cities covering one chunk centre is an error rather than a tie to break.
                if (selected != null) {
                    throw new IllegalStateException(
                        "Pinned natural-city policy produced overlapping chunk-center footprints"
                    );
                }
                selected = city;
            }
        }
        if (selected == null) {
            return NaturalCityChunkDecision.outside();
        }

        // floorDiv maps negative anchors correctly: block -1 lies in chunk -1, not chunk 0.
        int anchorChunkX = Math.floorDiv(selected.anchor().x(), CHUNK_SIZE);
        int anchorChunkZ = Math.floorDiv(selected.anchor().z(), CHUNK_SIZE);
        NativeAssetCatalog.Entry selectedAsset = Objects.requireNonNull(
            nativeAssets.select(
                field.worldSeed(),
                field.catalogRootSha256(),
                selected
            ),
            "selected native building"
        );
        // The building is centred on the anchor chunk. With anchor chunk 10 and dimX 3, the origin
        // is 9 and slices 0 to 2 cover chunks 9 to 11. With dimX 4, the origin is 8 and the anchor
        // falls in slice 2.
        int originChunkX = Math.subtractExact(
            anchorChunkX,
            Math.floorDiv(selectedAsset.dimX(), 2)
        );
        int originChunkZ = Math.subtractExact(
            anchorChunkZ,
            Math.floorDiv(selectedAsset.dimZ(), 2)
        );
        int xSlice = Math.subtractExact(chunkX, originChunkX);
        int zSlice = Math.subtractExact(chunkZ, originChunkZ);
        // The footprint must fit in the city as a whole. Otherwise no chunk gets a building slice,
        // and every chunk falls through to the street grid.
        if (
            footprintInsideCity(
                selected,
                originChunkX,
                originChunkZ,
                selectedAsset.dimX(),
                selectedAsset.dimZ()
            )
                && xSlice >= 0
                && zSlice >= 0
                && xSlice < selectedAsset.dimX()
                && zSlice < selectedAsset.dimZ()
        ) {
            return NaturalCityChunkDecision.cityChunk(
                selected,
                NativeAssetSelection.licensedMulti(
                    selectedAsset,
                    xSlice,
                    zSlice
                )
            );
        }

        // A chunk is a street when its offset from the anchor chunk is 2 mod 4 on either axis.
        // Example: with anchor chunk 10, chunks 8, 12 and 16 are streets, while 10 itself is not.
        boolean road = Math.floorMod(chunkX - anchorChunkX, 4) == 2
            || Math.floorMod(chunkZ - anchorChunkZ, 4) == 2;
        return road
            ? NaturalCityChunkDecision.street(selected)
            : NaturalCityChunkDecision.cityChunk(selected);
    }

    /**
     * The biome probe must also implement the terrain probe. Otherwise the binding exception is
     * thrown, and it is thrown only for revisions that need terrain.
     */
    private NaturalTerrainProbe requireTerrainProbe() {
        if (biomeProbe instanceof NaturalTerrainProbe terrain) {
            return terrain;
        }
        throw new NaturalCityFieldBindingException(
            "V2/V3 natural-city field requires detached terrain evidence"
        );
    }

    /**
     * Only the centres of the four corner chunks are tested. Because a circle is convex, every
     * chunk centre inside that rectangle then also lies within the radius.
     */
    private static boolean footprintInsideCity(
        NaturalCity city,
        int originChunkX,
        int originChunkZ,
        int dimX,
        int dimZ
    ) {
        long radiusSquared = Math.multiplyExact(
            (long) city.radiusBlocks(),
            city.radiusBlocks()
        );
        int[] xCorners = {originChunkX, Math.addExact(originChunkX, dimX - 1)};
        int[] zCorners = {originChunkZ, Math.addExact(originChunkZ, dimZ - 1)};
        for (int xChunk : xCorners) {
            for (int zChunk : zCorners) {
                long x = Math.addExact(
                    Math.multiplyExact((long) xChunk, CHUNK_SIZE),
                    CHUNK_SIZE / 2L
                );
                long z = Math.addExact(
                    Math.multiplyExact((long) zChunk, CHUNK_SIZE),
                    CHUNK_SIZE / 2L
                );
                long dx = Math.subtractExact(x, city.anchor().x());
                long dz = Math.subtractExact(z, city.anchor().z());
                if (
                    Math.addExact(
                        Math.multiplyExact(dx, dx),
                        Math.multiplyExact(dz, dz)
                    ) > radiusSquared
                ) {
                    return false;
                }
            }
        }
        return true;
    }
}

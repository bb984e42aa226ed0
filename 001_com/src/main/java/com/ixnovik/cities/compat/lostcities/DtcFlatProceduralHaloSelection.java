/*
 * Decides which capital's procedural halo, if any, owns a chunk of the bound city surface. select
 * first rejects unsupported planner revisions, then builds one Model per capital and caches the
 * list per surface binding. Each Model holds the capital's halo field, its optional persisted
 * border contract and a chunk bounding box widened by the blend reach. The scan treats the city
 * footprint as authoritative and throws when two capitals claim the same chunk. The resulting
 * Selected record is what the dispatcher reads the field, contract, capital ID and coordinates
 * from. The cache is a WeakHashMap, and every access to it is synchronized on the map.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.surface.FlatCapitalProceduralHalo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

final class DtcFlatProceduralHaloSelection {
    static final int FIRST_PLANNER_REVISION = 12;
    static final int LAST_PLANNER_REVISION = 13;
    /**
     * Fixed blend width in blocks for every supported revision except 16, which takes its width
     * from the persisted contract.
     */
    static final int RADIUS_BLOCKS = 32;
    /**
     * Keyed weakly on the binding, so a model list can be dropped once its binding is no longer
     * referenced; WeakHashMap is not thread-safe, hence the synchronized access below.
     */
    private static final WeakHashMap<CitySurfaceRuntime.Binding, List<Model>> CACHE =
        new WeakHashMap<>();

    private DtcFlatProceduralHaloSelection() {}

    static Optional<Selected> select(CitySurfaceRuntime.Binding surface,
            int chunkX, int chunkZ) {
        Objects.requireNonNull(surface, "bound capital surface");
        var layout = surface.requireCapitalLayout();
        // Example: revision 13 with ground Y 71 passes, revision 13 with ground Y 64 gets no halo,
        // revision 14 never passes, and revisions 15 and 16 pass whatever their ground Y is.
        if (!supportsPlannerRevision(layout.plannerRevision())
            || (layout.plannerRevision() < 15
                && surface.policy().groundY() != 71)) {
            // Only supported revisions, and pre-15 layouts on the flat ground, get a halo.
            return Optional.empty();
        }
        List<Model> models;
        synchronized (CACHE) {
            // Building inside the lock means concurrent first calls for one binding produce a
            // single model list.
            models = CACHE.computeIfAbsent(surface, ignored -> models(layout));
        }
        Selected owned = null;
        Model cityOwner = null;
        // Every nearby model is checked rather than only the first match, so that overlapping
        // ownership is always detected.
        for (Model model : models) {
            if (!model.near(chunkX, chunkZ)) {
                continue;
            }
            // A chunk in a city footprint is recorded as city-owned and skips the halo test for
            // that model.
            if (model.containsCityChunk(chunkX, chunkZ)) {
                if (cityOwner != null) {
                    throw overlap(chunkX, chunkZ, cityOwner, model);
                }
                cityOwner = model;
                continue;
            }
            if (!model.touchesHalo(chunkX, chunkZ)) {
                continue;
            }
            if (owned != null) {
                throw overlap(chunkX, chunkZ, owned.model(), model);
            }
            owned = new Selected(model, chunkX, chunkZ);
        }
        // The city footprint is authoritative: a chunk inside it never gets a halo.
        if (cityOwner != null) {
            if (owned != null) {
                throw overlap(chunkX, chunkZ, cityOwner, owned.model());
            }
            return Optional.empty();
        }
        // Empty when no model's halo touches the chunk.
        return Optional.ofNullable(owned);
    }

    /**
     * Only 12, 13, 15 and 16 are accepted; 14 and every other value are rejected.
     */
    static boolean supportsPlannerRevision(int revision) {
        return revision == 12
            || revision == 13
            || revision == 15
            || revision == 16;
    }

    /**
     * Builds one model per capital in layout order and returns an unmodifiable copy, which the
     * cache can share between threads.
     */
    private static List<Model> models(CapitalSettlementLayout layout) {
        List<Model> models = new ArrayList<>(layout.capitals().size());
        for (CapitalCity city : layout.capitals()) {
            Optional<FlatCapitalBorderContract> borderContract = Optional.empty();
            FlatCapitalProceduralHalo field;
            if (layout.plannerRevision() == 16) {
                // Revision 16 builds the field from the persisted border contract.
                var exact = city.borderContract().orElseThrow(() -> new IllegalStateException(
                    "Revision-16 capital lacks its persisted border contract"));
                exact.requireExactCity(city);
                field = new FlatCapitalProceduralHalo(
                    city.shape(),
                    city.centerChunkX(),
                    city.centerChunkZ(),
                    exact.maxBlendWidthBlocks(),
                    Math.addExact(city.cityGroundY(), 1),
                    layout.worldSeed(),
                    city.id()
                );
                // The rebuilt field must match the persisted contract exactly.
                requireExactContractField(exact, field);
                borderContract = Optional.of(exact);
            } else {
                // Revision 15 uses each city's own ground plus one; revisions 12 and 13 use 72,
                // one above the ground Y 71 that select requires for them.
                int firstFreeY = layout.plannerRevision() >= 15
                    ? Math.addExact(city.cityGroundY(), 1)
                    : 72;
                field = new FlatCapitalProceduralHalo(city.shape(), city.centerChunkX(),
                    city.centerChunkZ(), RADIUS_BLOCKS, firstFreeY);
            }
            // Shape chunks are relative to the city centre, as containsCityChunk shows; an empty
            // shape makes orElseThrow fail.
            int minX = city.shape().chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
            int maxX = city.shape().chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
            int minZ = city.shape().chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
            int maxZ = city.shape().chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
            // Chunk reach of the widest blend band, computed in long to avoid overflow.
            int reach = field.maximumBlendWidthBlocks() / 16 + 1;
            // The box is the footprint's extent moved to world chunks and widened by the reach on
            // every side. Its bounds are summed in long so that centre plus offset plus reach
            // cannot wrap.
            models.add(new Model(
                city,
                field,
                borderContract,
                (long) city.centerChunkX() + minX - reach,
                (long) city.centerChunkX() + maxX + reach,
                (long) city.centerChunkZ() + minZ - reach,
                (long) city.centerChunkZ() + maxZ + reach));
        }
        return List.copyOf(models);
    }

    /**
     * Only builds the exception; callers throw it.
     */
    private static IllegalStateException overlap(int chunkX, int chunkZ,
            Model first, Model second) {
        return new IllegalStateException("Capital terrain ownership overlaps at "
            + chunkX + "," + chunkZ + " between "
            + first.city().id() + " and " + second.city().id());
    }

    /**
     * Hands the field's row masks and local blend width to the contract as method references, so
     * the contract compares its persisted rows against the rebuilt field.
     */
    static void requireExactContractField(FlatCapitalBorderContract contract,
            FlatCapitalProceduralHalo field) {
        Objects.requireNonNull(contract, "persisted flat border contract")
            .requireExactProceduralField(
                Objects.requireNonNull(field, "flat exterior field")::haloRowMasks,
                field::localBlendWidthAt
            );
    }

    /**
     * Gives "unbound" when there is no contract, which is the case for every revision except 16.
     */
    static String contractRootSha256(Optional<FlatCapitalBorderContract> contract) {
        return Objects.requireNonNull(contract, "persisted flat border contract")
            .map(FlatCapitalBorderContract::rootSha256)
            .orElse("unbound");
    }

    /**
     * Holds the chunk it was selected for, which the dispatcher compares with the chunk being
     * written.
     */
    record Selected(Model model, int chunkX, int chunkZ) {
        Selected {
            Objects.requireNonNull(model, "capital halo model");
        }

        String capitalId() {
            return model.city().id();
        }

        Optional<FlatCapitalBorderContract> borderContract() {
            return model.borderContract();
        }

        String contractRootSha256() {
            return DtcFlatProceduralHaloSelection.contractRootSha256(borderContract());
        }

        FlatCapitalProceduralHalo field() {
            return model.field();
        }
    }

    record Model(
        CapitalCity city,
        FlatCapitalProceduralHalo field,
        Optional<FlatCapitalBorderContract> borderContract,
        long minimumChunkX,
        long maximumChunkX,
        long minimumChunkZ,
        long maximumChunkZ
    ) {
        Model {
            Objects.requireNonNull(city, "persisted capital");
            Objects.requireNonNull(field, "flat exterior field");
            // Reassigns the same value after the null check, so the component can never be null.
            borderContract = Objects.requireNonNull(
                borderContract,
                "persisted flat border contract"
            );
        }

        /**
         * A cheap bounding-box test, inclusive at both ends, that skips far-away capitals before
         * the costlier shape and halo checks.
         */
        boolean near(int chunkX, int chunkZ) {
            return chunkX >= minimumChunkX && chunkX <= maximumChunkX
                && chunkZ >= minimumChunkZ && chunkZ <= maximumChunkZ;
        }

        /**
         * Converts to city-local coordinates in long; an offset outside int range counts as
         * outside the city instead of being truncated by the cast.
         */
        boolean containsCityChunk(int chunkX, int chunkZ) {
            long x = (long) chunkX - city.centerChunkX();
            long z = (long) chunkZ - city.centerChunkZ();
            return x >= Integer.MIN_VALUE && x <= Integer.MAX_VALUE
                && z >= Integer.MIN_VALUE && z <= Integer.MAX_VALUE
                && city.shape().contains((int) x, (int) z);
        }

        /**
         * With a contract, the halo covers exactly the chunks that have persisted rows; without
         * one, the field decides.
         */
        boolean touchesHalo(int chunkX, int chunkZ) {
            return borderContract
                .map(contract -> contract.rowsAtChunk(chunkX, chunkZ).isPresent())
                .orElseGet(() -> field.touchesChunk(chunkX, chunkZ));
        }
    }
}

/*
 * Immutable result of deciding what a single chunk becomes. The compact constructor enforces that
 * MATERIALIZE, and only MATERIALIZE, carries a form, a city identity and native assets. It also
 * requires that an optional NaturalCity compatibility view, when present, maps to that same
 * identity. The three non-materializing actions use shared instances with all parts empty.
 * Factories taking a NaturalCity fill both the city view and its natural identity. Factories
 * taking only an identity leave the city view empty. Street, park and the one-argument cityChunk
 * default to the owned test assets; parking and plaza pick fixed public-space buildings.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.natural.model.NaturalCity;

import java.util.Objects;
import java.util.Optional;

public record NaturalCityChunkDecision(
    Action action,
    Optional<Materialization> materialization,
    Optional<NaturalCity> city,
    Optional<MaterializedCityIdentity> identity,
    Optional<NativeAssetSelection> assets
) {
    public enum Action {
        INACTIVE,
        OUTSIDE,
        RESERVED,
        MATERIALIZE;

        /**
         * True for RESERVED and MATERIALIZE; INACTIVE and OUTSIDE leave native highways allowed.
         */
        public boolean excludesNativeHighways() {
            return this == RESERVED || this == MATERIALIZE;
        }
    }

    public enum Materialization {
        CITY_CHUNK,
        STREET,
        FOOTPATH,
        PARK,
        PARKING,
        PLAZA;

        /**
         * PARK uses neither a building part nor a road part, so both predicates are false for it.
         */
        public boolean usesBuildingPart() {
            return this == CITY_CHUNK || this == PARKING || this == PLAZA;
        }

        public boolean usesRoadPart() {
            return this == STREET || this == FOOTPATH;
        }
    }

    /**
     * Sharing one instance per action is possible because these decisions carry no per-chunk data
     * and the record is immutable.
     */
    private static final NaturalCityChunkDecision INACTIVE =
        new NaturalCityChunkDecision(
            Action.INACTIVE,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );

    private static final NaturalCityChunkDecision OUTSIDE =
        new NaturalCityChunkDecision(
            Action.OUTSIDE,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );

    private static final NaturalCityChunkDecision RESERVED =
        new NaturalCityChunkDecision(
            Action.RESERVED,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );

    public NaturalCityChunkDecision {
        Objects.requireNonNull(action, "action");
        Optional<Materialization> form = Objects.requireNonNull(
            materialization,
            "materialization"
        );
        Optional<NaturalCity> legacyCity = Objects.requireNonNull(city, "city");
        Optional<MaterializedCityIdentity> cityIdentity = Objects.requireNonNull(
            identity,
            "city identity"
        );
        Optional<NativeAssetSelection> selectedAssets = Objects.requireNonNull(
            assets,
            "native assets"
        );
        // Examples: MATERIALIZE with empty assets throws; OUTSIDE with a form throws; any
        // non-materializing action carrying a city throws. MATERIALIZE with an empty city is
        // allowed.
        boolean materialized = action == Action.MATERIALIZE;
        if (
            (materialized != form.isPresent())
                || (materialized != cityIdentity.isPresent())
                || (materialized != selectedAssets.isPresent())
                || (!materialized && legacyCity.isPresent())
        ) {
            throw new IllegalArgumentException(
                "Exactly MATERIALIZE must carry form, city identity, and native assets"
            );
        }
        // orElseThrow on the identity is safe here, because a present city has already implied
        // MATERIALIZE and therefore an identity.
        if (
            legacyCity.isPresent()
                && !cityIdentity.orElseThrow().equals(
                    MaterializedCityIdentity.natural(legacyCity.orElseThrow())
                )
        ) {
            throw new IllegalArgumentException(
                "Natural-city compatibility view differs from materialization identity"
            );
        }
    }

    public static NaturalCityChunkDecision inactive() {
        return INACTIVE;
    }

    public static NaturalCityChunkDecision outside() {
        return OUTSIDE;
    }

    public static NaturalCityChunkDecision reserved() {
        return RESERVED;
    }

    /**
     * Defaults to the owned test asset selection.
     */
    public static NaturalCityChunkDecision cityChunk(NaturalCity city) {
        return cityChunk(city, NativeAssetSelection.ownedTest());
    }

    public static NaturalCityChunkDecision cityChunk(
        NaturalCity city,
        NativeAssetSelection nativeAssets
    ) {
        return new NaturalCityChunkDecision(
            Action.MATERIALIZE,
            Optional.of(Materialization.CITY_CHUNK),
            Optional.of(Objects.requireNonNull(city, "city")),
            Optional.of(MaterializedCityIdentity.natural(city)),
            Optional.of(Objects.requireNonNull(nativeAssets, "native assets"))
        );
    }

    /**
     * Identity-only variant: the NaturalCity compatibility view stays empty, so the consistency
     * check does not run.
     */
    public static NaturalCityChunkDecision cityChunk(
        MaterializedCityIdentity identity,
        NativeAssetSelection nativeAssets
    ) {
        return new NaturalCityChunkDecision(
            Action.MATERIALIZE,
            Optional.of(Materialization.CITY_CHUNK),
            Optional.empty(),
            Optional.of(Objects.requireNonNull(identity, "city identity")),
            Optional.of(Objects.requireNonNull(nativeAssets, "native assets"))
        );
    }

    public static NaturalCityChunkDecision street(NaturalCity city) {
        return street(city, NativeAssetSelection.ownedTest());
    }

    public static NaturalCityChunkDecision street(
        NaturalCity city,
        NativeAssetSelection nativeAssets
    ) {
        return new NaturalCityChunkDecision(
            Action.MATERIALIZE,
            Optional.of(Materialization.STREET),
            Optional.of(Objects.requireNonNull(city, "city")),
            Optional.of(MaterializedCityIdentity.natural(city)),
            Optional.of(Objects.requireNonNull(nativeAssets, "native assets"))
        );
    }

    /**
     * This identity-based street always uses owned test assets; there is no identity-based street
     * overload taking custom assets.
     */
    public static NaturalCityChunkDecision street(MaterializedCityIdentity identity) {
        return materialized(
            identity,
            Materialization.STREET,
            NativeAssetSelection.ownedTest()
        );
    }

    /**
     * Unlike the other identity factories, footpath takes its assets from the caller.
     */
    public static NaturalCityChunkDecision footpath(
        MaterializedCityIdentity identity,
        NativeAssetSelection nativeAssets
    ) {
        return materialized(identity, Materialization.FOOTPATH, nativeAssets);
    }

    public static NaturalCityChunkDecision park(MaterializedCityIdentity identity) {
        return materialized(
            identity,
            Materialization.PARK,
            NativeAssetSelection.ownedTest()
        );
    }

    public static NaturalCityChunkDecision parking(MaterializedCityIdentity identity) {
        // Parking chunks always select the same owned parking building id.
        return materialized(
            identity,
            Materialization.PARKING,
            NativeAssetSelection.publicSpaceBuilding(
                "b7_cities:owned_parking_building"
            )
        );
    }

    public static NaturalCityChunkDecision plaza(MaterializedCityIdentity identity) {
        return materialized(
            identity,
            Materialization.PLAZA,
            NativeAssetSelection.publicSpaceBuilding(
                "b7_cities:owned_plaza_building"
            )
        );
    }

    /**
     * Shared builder for identity-only materializations. Every decision it builds has an empty
     * city view.
     */
    private static NaturalCityChunkDecision materialized(
        MaterializedCityIdentity identity,
        Materialization materialization,
        NativeAssetSelection nativeAssets
    ) {
        return new NaturalCityChunkDecision(
            Action.MATERIALIZE,
            Optional.of(Objects.requireNonNull(materialization, "materialization")),
            Optional.empty(),
            Optional.of(Objects.requireNonNull(identity, "city identity")),
            Optional.of(Objects.requireNonNull(nativeAssets, "native assets"))
        );
    }
}

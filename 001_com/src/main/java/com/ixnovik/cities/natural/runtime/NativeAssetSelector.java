package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.natural.model.NaturalCity;

/** Selects a native catalog entry for one city and style. */
@FunctionalInterface
public interface NativeAssetSelector {
    /**
     * Picks the catalog entry for one building from its seed, city style and city.
     */
    NativeAssetCatalog.Entry select(
            long buildingSeed,
            String citystyleId,
            NaturalCity city
    );
}

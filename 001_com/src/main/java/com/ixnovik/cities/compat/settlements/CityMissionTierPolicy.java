/*
 * Decides whether a mission POI record's tier is replaced by one derived from its city's biome
 * role, based on the catalog revision the policy was built for. Records from older catalogs,
 * records with a trader anchor, records without a mission tier and records whose derived tier
 * falls outside their own minimum and maximum are returned unchanged; otherwise a copy is made
 * with only the tier replaced.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.biome.DtcBiomeRole;

import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.api.PoiRecord;

import java.util.Objects;

/** Resolves a parsed mission POI's tier from its city's biome role. */
public record CityMissionTierPolicy(int catalogRevision) {
    /**
     * Catalog revisions from this number up use city-derived tiers.
     */
    public static final int CITY_TIER_FROM_REVISION = 11;
    /**
     * Revision 0 is below the threshold, so this policy returns every record unchanged.
     */
    public static final CityMissionTierPolicy AUTHORED = new CityMissionTierPolicy(0);

    public CityMissionTierPolicy {
        if (catalogRevision < 0) {
            throw new IllegalArgumentException("Catalog revision must not be negative");
        }
    }

    /** Catalogs before the city-tier revision keep their authored mission tier. */
    public static CityMissionTierPolicy forCatalogRevision(final int catalogRevision) {
        return new CityMissionTierPolicy(catalogRevision);
    }

    /** The tier is the biome role's ordinal plus one. */
    public static int traderTier(final DtcBiomeRole role) {
        // Role ordinal 0 gives tier 1, ordinal 2 gives tier 3; a null role throws.
        return Objects.requireNonNull(role, "biome role").ordinal() + 1;
    }

    public boolean cityTiered() {
        return catalogRevision >= CITY_TIER_FROM_REVISION;
    }

    public PoiRecord apply(final PoiRecord record, final DtcBiomeRole role) {
        Objects.requireNonNull(record, "mission POI");
        // These early returns happen before the role is read, so a null role passes here without
        // error.
        if (!cityTiered() || record.traderAnchor() != null || record.missionTier() == null)
            return record;
        final int tier = traderTier(role);
        // A record allowing tiers 2 to 4 in a city whose role ordinal is 0 gets tier 1 and is left
        // unchanged.
        if (tier < record.minimumTier() || tier > record.maximumTier()) return record;
        final PoiTier cityTier = PoiTier.fromLevel(tier);
        // Keep the same instance when the tier is unchanged.
        if (record.missionTier() == cityTier) return record;
        // Every field is copied from the original except the final one, which takes the city tier.
        return new PoiRecord(
            record.poiUuid(),
            record.settlementUuid(),
            record.buildingId(),
            record.dimension(),
            record.worldBounds(),
            record.propertyBounds(),
            record.missionBounds(),
            record.entrances(),
            record.rallyAnchors(),
            record.sleeperAnchors(),
            record.rooms(),
            record.fetchCandidates(),
            record.missionCapabilities(),
            record.missionMarkers(),
            record.lootNodes(),
            record.traderAnchor(),
            record.finalLootAnchor(),
            record.quarterTurnsClockwise(),
            record.mirror(),
            record.generationSeed(),
            record.minimumTier(),
            record.maximumTier(),
            cityTier
        );
    }
}

/*
 * Holds one local place catalog per macro zone, in progression order, all sharing one world seed
 * and asset catalog hash. The constructor checks the list's size, zone order, seed and hash before
 * anything reads from it. Once those checks pass, the first catalog stands for the whole fleet's
 * seed and hash, and a zone's position in the progression order is also the index of its catalog.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

/**
 * Exact C3 asset catalog fleet authority across all five progression zones.
 */
public record C3FleetCatalogAuthority(List<C3LocalPlaceCatalog> catalogs) {

    public C3FleetCatalogAuthority {
        // A null list becomes empty, so it fails the size check below instead of failing later.
        List<C3LocalPlaceCatalog> source = catalogs == null ? List.of() : List.copyOf(catalogs);
        if (source.size() != MacroZone.values().length || source.stream().anyMatch(Objects::isNull)
                || source.stream().map(C3LocalPlaceCatalog::zone).toList()
                        .equals(MacroZone.progressionOrder()) == false) {
            throw new IllegalArgumentException("C3 fleet catalog authority requires five ordered progression zones");
        }
        // The first catalog is the reference; every other catalog must match its seed and hash
        // exactly.
        long seed = source.getFirst().worldSeed();
        String hash = source.getFirst().assetCatalogHash();
        if (source.stream().anyMatch(catalog -> catalog.worldSeed() != seed
                || catalog.assetCatalogHash().equals(hash) == false)) {
            throw new IllegalArgumentException("C3 fleet catalog authority spans multiple seeds or asset hashes");
        }
        catalogs = source;
    }

    public long worldSeed() {
        return catalogs.getFirst().worldSeed();
    }

    public String assetCatalogHash() {
        return catalogs.getFirst().assetCatalogHash();
    }

    public C3LocalPlaceCatalog catalog(MacroZone zone) {
        Objects.requireNonNull(zone, "C3 fleet catalog authority zone");
        // This lookup is correct only because the constructor requires the zone order of the list
        // to equal progressionOrder.
        int index = MacroZone.progressionOrder().indexOf(zone);
        if (index < 0) {
            throw new IllegalArgumentException("unknown C3 progression zone " + zone);
        }
        return catalogs.get(index);
    }
}

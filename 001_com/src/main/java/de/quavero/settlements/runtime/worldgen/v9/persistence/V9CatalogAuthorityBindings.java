package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;

import java.util.Objects;

/** Binds persisted V9 data to the compiled catalog and the installation it was compiled for. */
public record V9CatalogAuthorityBindings(String catalogHash, CompiledWorldgenCatalog.CatalogCompatibility compatibility) {
    public V9CatalogAuthorityBindings {
        Objects.requireNonNull(catalogHash, "catalog hash");
        Objects.requireNonNull(compatibility, "catalog compatibility");
    }

    public static V9CatalogAuthorityBindings capture(CompiledWorldgenCatalog catalog) {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        return new V9CatalogAuthorityBindings(catalog.catalogHash(), catalog.compatibility());
    }
}

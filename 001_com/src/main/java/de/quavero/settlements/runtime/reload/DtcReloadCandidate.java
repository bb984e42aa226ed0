/*
 * Gathers the four products of one reload: the compiled worldgen catalog, the catalog bundle, the
 * family sources and the authority bindings. They are kept as one record value, so they are staged
 * or promoted together.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;

import java.util.Objects;

/** One complete, validated reload: compiled worldgen catalog, catalog snapshots and sources. */
public record DtcReloadCandidate(
        CompiledWorldgenCatalog catalog,
        DtcRuntimeCatalogBundle bundle,
        DtcReloadFamilySources sources,
        V9CatalogAuthorityBindings authorityBindings) {
    /**
     * Every component is null-checked, so any candidate that exists carries all four parts and
     * later readers need no null checks.
     */
    public DtcReloadCandidate {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        Objects.requireNonNull(bundle, "runtime catalog bundle");
        Objects.requireNonNull(sources, "family sources");
        Objects.requireNonNull(authorityBindings, "catalog authority bindings");
    }
}

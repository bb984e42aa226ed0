/*
 * Holds one bound catalog per owner for the server's lifetime. bind registers an owner once,
 * requireBound fetches its catalog or throws, and stopped removes it so the same owner can bind
 * again. The IdentityHashMap compares owners by reference, not by equals, and every method
 * synchronizes on the session.
 */
package com.ixnovik.cities.catalog;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/** Server-lifetime binding table kept separate from client/global runtime state. */
final class WorldCatalogSession<K> {
  private final Map<K, WorldCatalogPinResolver.BoundCatalog> bindings =
      new IdentityHashMap<>();

  synchronized WorldCatalogPinResolver.BoundCatalog bind(
      K owner, WorldCatalogPinResolver.BoundCatalog catalog) {
    Objects.requireNonNull(owner, "owner");
    Objects.requireNonNull(catalog, "catalog");
    // putIfAbsent leaves the first binding in place, so a second bind for the same owner throws
    // without replacing it.
    if (bindings.putIfAbsent(owner, catalog) != null) {
      throw new WorldCatalogBindingException("Server already has a bound world catalog");
    }
    return catalog;
  }

  synchronized WorldCatalogPinResolver.BoundCatalog requireBound(K owner) {
    Objects.requireNonNull(owner, "owner");
    WorldCatalogPinResolver.BoundCatalog catalog = bindings.get(owner);
    if (catalog == null) {
      throw new WorldCatalogBindingException("No world catalog is bound for this server session");
    }
    return catalog;
  }

  synchronized void stopped(K owner) {
    Objects.requireNonNull(owner, "owner");
    // Removing an owner that was never bound does nothing.
    bindings.remove(owner);
  }
}

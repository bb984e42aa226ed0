/*
 * Binds a catalog generation set to each server as it starts, and returns that binding until the
 * server stops. The initial-world flag is true while the overworld data is not yet initialized.
 * The resolver combines that flag with a pin storage built for this server. The session result
 * then passes through B7Altwelt.bound before it is returned.
 */
package com.ixnovik.cities.catalog;

import com.ixnovik.cities.city.v5.runtime.B7Altwelt;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

public final class WorldCatalogBinding {
  private final WorldCatalogPinResolver resolver;
  private final WorldCatalogSession<MinecraftServer> sessions = new WorldCatalogSession<>();

  public WorldCatalogBinding() {
    this(new WorldCatalogPinResolver());
  }

  WorldCatalogBinding(WorldCatalogPinResolver resolver) {
    this.resolver = Objects.requireNonNull(resolver, "resolver");
  }

  public WorldCatalogPinResolver.BoundCatalog serverAboutToStart(
      MinecraftServer server, CatalogGenerationSet generations) {
    Objects.requireNonNull(server, "server");
    // A world whose overworld data is already initialized is treated as existing, not initial.
    boolean initialWorld = !server.getWorldData().overworldData().isInitialized();
    WorldCatalogPinResolver.BoundCatalog bound =
        resolver.bind(
            Objects.requireNonNull(generations, "generations"),
            new SavedDataWorldCatalogPinStorage(server),
            initialWorld);
    return B7Altwelt.bound(sessions.bind(server, bound));
  }

  public WorldCatalogPinResolver.BoundCatalog requireBound(MinecraftServer server) {
    return sessions.requireBound(server);
  }

  public void serverStopped(MinecraftServer server) {
    sessions.stopped(server);
  }
}

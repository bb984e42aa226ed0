/*
 * Loads the catalog generation set during a resource reload and hands it to a publisher when the
 * reload applies. prepare builds a resource access that opens only resources from the expected
 * catalog pack. That access also pins every later resource to the same pack source as the first
 * registry resource read. prepare then asks the generation repository to load through this access,
 * with a predicate that checks referenced ids against the registry lookup. apply runs afterwards
 * with prepare's result and passes it on unchanged. The pin lives inside each access, so the
 * registry id must be opened before any other id.
 */
package com.ixnovik.cities.catalog;

import de.calsator.world.port211.SrvPort;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class CatalogReloadListener extends SimplePreparableReloadListener<CatalogGenerationSet> {
  /**
   * A resource must carry this value both as its source pack id and as its known-pack id, or
   * requireCatalogPack rejects it.
   */
  static final String CATALOG_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

  /**
   * Namespace that the resource's known-pack info must carry; a resource with no known-pack info
   * is rejected.
   */
  private static final String CATALOG_PACK_NAMESPACE = "neoforge";
  private final CatalogGenerationRepository generations;
  private final CatalogPublisher publisher;

  public CatalogReloadListener(CatalogPublisher publisher) {
    this(new CatalogGenerationRepository(), publisher);
  }

  CatalogReloadListener(CatalogLoader loader, CatalogPublisher publisher) {
    this(new CatalogGenerationRepository(loader), publisher);
  }

  /**
   * Both collaborators are required non-null here, so the two shorter constructors also fail this
   * way on a null publisher.
   */
  CatalogReloadListener(CatalogGenerationRepository generations, CatalogPublisher publisher) {
    this.generations = Objects.requireNonNull(generations, "generations");
    this.publisher = Objects.requireNonNull(publisher, "publisher");
  }

  @Override
  protected CatalogGenerationSet prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
    // The predicate below captures this one provider, so every existence check in a single load
    // goes through the same registries.
    HolderLookup.Provider registries = getRegistryLookup();
    // Each prepare call builds a fresh access, so the registry pin starts empty on every reload.
    CatalogResourceAccess access =
        sourceBoundGenerationResources(resourceManager::getResource);
    // The predicate reports whether the id exists in the registry that matches the reference type.
    // The switch expression has no default, so a new type constant will not compile until a case
    // is added here.
    return generations.load(
        access,
        (type, id) ->
            switch (type) {
              case BLOCK ->
                  SrvPort.get(registries, ResourceKey.create(Registries.BLOCK, id)).isPresent();
              case BLOCK_ENTITY ->
                  SrvPort.get(registries, ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id))
                      .isPresent();
              case ENTITY ->
                  SrvPort.get(registries, ResourceKey.create(Registries.ENTITY_TYPE, id)).isPresent();
              case ITEM -> SrvPort.get(registries, ResourceKey.create(Registries.ITEM, id)).isPresent();
              case LOOT_TABLE ->
                  SrvPort.get(registries, ResourceKey.create(Registries.LOOT_TABLE, id)).isPresent();
            });
  }

  @Override
  protected void apply(
      CatalogGenerationSet generations, ResourceManager resourceManager, ProfilerFiller profiler) {
    // Only publishes the prepared set; the resource manager and profiler are not used.
    publisher.publish(generations);
  }

  /**
   * Returns a stateful access. The first open of the registry id pins that resource's pack source,
   * and every later id must come from the same source object. Example: opening a payload before
   * the registry throws; opening the registry twice from one source succeeds; opening it from a
   * second source throws a mixing failure.
   */
  static CatalogResourceAccess sourceBoundGenerationResources(
      Function<ResourceLocation, Optional<Resource>> lookup) {
    Objects.requireNonNull(lookup, "lookup");
    // Shared by every call on the returned access and never cleared, so one access serves one
    // load.
    var registrySource = new AtomicReference<PackResources>();

    return id -> {
      Optional<Resource> optionalResource = lookup.apply(id);
      // A missing resource passes through as empty before any pack check and without touching the
      // pin.
      if (optionalResource.isEmpty()) {
        return Optional.empty();
      }

      Resource resource = optionalResource.orElseThrow();
      // Pack identity is checked before pinning, so a resource from another pack can never become
      // the pin.
      requireCatalogPack(id, resource);
      PackResources source = resource.source();
      if (CatalogGenerationRepository.REGISTRY_ID.equals(id)) {
        PackResources pinned = registrySource.get();
        if (pinned == null) {
          registrySource.set(source);
        } else if (pinned != source) {
          throw mixedPackFailure(id, pinned, source);
        }
      } else {
        PackResources pinned = registrySource.get();
        if (pinned == null) {
          throw new CatalogLoadException(
              "Catalog generation resource was requested before the source-bound registry: " + id);
        }
        if (pinned != source) {
          throw mixedPackFailure(id, pinned, source);
        }
      }
      // The stream is opened only after every check passes, and the caller receives it open.
      return Optional.of(resource.open());
    };
  }

  /**
   * Uses the same pinning scheme as sourceBoundGenerationResources, keyed on the catalog index id
   * instead of the registry id; each call returns an access with its own pin.
   */
  static CatalogResourceAccess sourceBoundResources(
      Function<ResourceLocation, Optional<Resource>> lookup) {
    Objects.requireNonNull(lookup, "lookup");
    var indexSource = new AtomicReference<PackResources>();

    return id -> {
      Optional<Resource> optionalResource = lookup.apply(id);
      if (optionalResource.isEmpty()) {
        return Optional.empty();
      }

      Resource resource = optionalResource.orElseThrow();
      requireCatalogPack(id, resource);
      PackResources source = resource.source();
      if (CatalogLoader.INDEX_ID.equals(id)) {
        PackResources pinned = indexSource.get();
        if (pinned == null) {
          indexSource.set(source);
        } else if (pinned != source) {
          throw mixedPackFailure(id, pinned, source);
        }
      } else {
        PackResources pinned = indexSource.get();
        if (pinned == null) {
          throw new CatalogLoadException(
              "Catalog payload was requested before the source-bound index: " + id);
        }
        if (pinned != source) {
          throw mixedPackFailure(id, pinned, source);
        }
      }
      return Optional.of(resource.open());
    };
  }

  /**
   * Throws unless the source pack id, the known-pack namespace and the known-pack id all match.
   * The message reports expected and actual values, with none when known-pack info is absent.
   */
  private static void requireCatalogPack(ResourceLocation id, Resource resource) {
    Optional<KnownPack> knownPack = resource.knownPackInfo();
    boolean knownCatalogPack =
        knownPack
            .filter(pack -> CATALOG_PACK_NAMESPACE.equals(pack.namespace()))
            .filter(pack -> CATALOG_PACK_ID.equals(pack.id()))
            .isPresent();
    if (!CATALOG_PACK_ID.equals(resource.sourcePackId())
        || !knownCatalogPack) {
      throw new CatalogLoadException(
          "Untrusted catalog pack for "
              + id
              + "; expectedPack="
              + CATALOG_PACK_ID
              + ", expectedKnownPack="
              + CATALOG_PACK_NAMESPACE
              + ":"
              + CATALOG_PACK_ID
              + ", actualPack="
              + resource.sourcePackId()
              + ", actualKnownPack="
              + knownPack.map(KnownPack::toString).orElse("none"));
    }
  }

  /**
   * Builds, but does not throw, the exception for a resource whose source differs from the pinned
   * one; callers throw it.
   */
  private static CatalogLoadException mixedPackFailure(
      ResourceLocation id, PackResources index, PackResources payload) {
    return new CatalogLoadException(
        "Catalog index/payload pack mixing rejected for "
            + id
            + "; indexPack="
            + index.packId()
            + ", payloadPack="
            + payload.packId());
  }
}

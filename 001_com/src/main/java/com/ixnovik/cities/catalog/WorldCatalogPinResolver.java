/*
 * Chooses the catalog generation a world uses. It either loads the stored pin, or, when none
 * exists and migration is allowed, writes a pin for the current generation and confirms it through
 * a synchronous read-back. The pin's root must then name a known generation whose ID and revision
 * also match, and that generation's snapshot must load. Every failure throws
 * WorldCatalogBindingException rather than falling back to another generation.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;
import java.util.Optional;

/** Pure binding/migration policy, independent of Minecraft storage. */
public final class WorldCatalogPinResolver {
  public BoundCatalog bind(
      CatalogGenerationSet generations,
      WorldCatalogPinStorage storage,
      boolean migrationAllowed) {
    Objects.requireNonNull(generations, "generations");
    Objects.requireNonNull(storage, "storage");

    // The path state is inspected before any read, so a missing pin and an unreadable one are told
    // apart: unreadable is always fatal, while missing is migrated only when allowed.
    WorldCatalogPin pin = switch (storage.inspectPath()) {
      case REGULAR_FILE -> storage.load().orElseThrow(() -> new WorldCatalogBindingException(
          "Existing world catalog pin is unreadable or corrupt"));
      case MISSING -> {
        if (!migrationAllowed) {
          throw new WorldCatalogBindingException(
              "Existing initialized world has no catalog pin; silent migration is forbidden");
        }
        WorldCatalogPin migrated = WorldCatalogPin.from(generations.currentDescriptor());
        storage.storeAndFlush(migrated);
        // After the write, both the path state and a fresh read-back are checked, and the
        // read-back must equal the written pin in all three fields.
        if (storage.inspectPath() != WorldCatalogPinStorage.PathState.REGULAR_FILE) {
          throw new WorldCatalogBindingException(
              "New world catalog pin was not persisted as a regular file");
        }
        Optional<WorldCatalogPin> verified = storage.readBack();
        if (verified.isEmpty() || !migrated.equals(verified.orElseThrow())) {
          throw new WorldCatalogBindingException(
              "New world catalog pin failed synchronous disk read-back");
        }
        yield migrated;
      }
      case INVALID -> throw new WorldCatalogBindingException(
          "World catalog pin path is not a regular no-follow file");
      // Reached only for a PathState constant that none of the cases above handles.
      default -> throw new AssertionError("Unhandled world catalog pin path state");
    };

    // Lookup is by root digest alone, and findFirst takes the first descriptor with that root;
    // exactlyMatches then also requires the ID and revision to agree.
    CatalogGenerationDescriptor descriptor = generations.descriptors().stream()
        .filter(candidate -> candidate.rootSha256().equals(pin.rootSha256()))
        .findFirst()
        .orElseThrow(() -> new WorldCatalogBindingException(
            "Missing pinned catalog generation: " + pin.rootSha256()));
    if (!pin.exactlyMatches(descriptor)) {
      throw new WorldCatalogBindingException(
          "Persisted world catalog ID/revision/root does not match one exact generation");
    }

    CatalogSnapshot snapshot;
    // A load failure is rethrown as a binding error that keeps the original exception as its
    // cause.
    try {
      snapshot = generations.require(pin.rootSha256());
    } catch (CatalogLoadException error) {
      throw new WorldCatalogBindingException(
          "Missing pinned catalog generation: " + pin.rootSha256(), error);
    }
    return new BoundCatalog(pin, descriptor, snapshot);
  }

  public record BoundCatalog(
      WorldCatalogPin pin, CatalogGenerationDescriptor descriptor, CatalogSnapshot snapshot) {
    public BoundCatalog {
      Objects.requireNonNull(pin, "pin");
      Objects.requireNonNull(descriptor, "descriptor");
      Objects.requireNonNull(snapshot, "snapshot");
    }
  }
}

/*
 * Caches structure templates from a StructureTemplateManager in two layers: an unscoped map that
 * is emptied whenever a different manager is passed in, and a map keyed by catalog hash plus
 * template id. A catalog can be pinned once, either from the manager (MANAGER mode, where every id
 * must resolve) or from templates the caller supplies along with a content hash for each id (EXACT
 * mode). A later pin of the same catalog must match the first one exactly, or it throws.
 * findPinned and findPinnedExact only read, and they return empty unless the id is in the
 * catalog's pinned set. Session start and end wipe all state.
 */
package de.quavero.settlements.runtime.worldgen;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class StructureTemplateCache {
    private static final StructureTemplateCache INSTANCE = new StructureTemplateCache();

    /**
     * Catalog-scoped entries, filled by the three-argument find and by both pinning methods.
     * Cached misses are held as Optional.empty.
     */
    private final Map<CacheKey, Optional<StructureTemplate>> pinnedTemplates = new ConcurrentHashMap<>();
    /**
     * The presence of an entry here marks a catalog as pinned. Its id set gates findPinned.
     */
    private final Map<String, Set<ResourceLocation>> pinnedCatalogTemplateIds = new ConcurrentHashMap<>();
    private final Map<String, PinMode> pinnedCatalogModes = new ConcurrentHashMap<>();
    /**
     * Required content hash per id, stored only for EXACT pins.
     */
    private final Map<String, Map<ResourceLocation, String>> pinnedExactContentHashes = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, Optional<StructureTemplate>> unscopedTemplates = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked check in useManager sees a manager that was written under the lock.
     */
    private volatile StructureTemplateManager activeManager;

    private StructureTemplateCache() {}

    public static StructureTemplateCache get() {
        return INSTANCE;
    }

    /**
     * Unscoped lookup cached for the current manager instance; a different manager clears this cache.
     */
    public synchronized Optional<StructureTemplate> find(
            final StructureTemplateManager manager,
            final ResourceLocation id) {
        // Runs before the lookup so that switching managers empties the old entries instead of
        // serving templates from another manager.
        useManager(manager);
        // A missing template is stored as Optional.empty, so the manager is not asked again for
        // that id.
        return unscopedTemplates.computeIfAbsent(id, manager::get);
    }

    /**
     * Lookup cached under the catalog hash; misses are cached as well.
     */
    public Optional<StructureTemplate> find(
            final String catalogIdentityHash,
            final StructureTemplateManager manager,
            final ResourceLocation id) {
        // Building the key validates the hash and the id, so a malformed hash throws
        // IllegalArgumentException before any lookup.
        final CacheKey key = new CacheKey(catalogIdentityHash, id);
        // Not synchronized; computeIfAbsent on a ConcurrentHashMap runs the loader at most once
        // per key. The id is not added to the pinned id set by this call.
        return pinnedTemplates.computeIfAbsent(key, ignored -> manager.get(id));
    }

    /**
     * Read-only lookup limited to the template ids pinned for the catalog.
     */
    public Optional<StructureTemplate> findPinned(
            final String catalogIdentityHash,
            final ResourceLocation id) {
        // Because the key is built first, an invalid hash or a null id throws here rather than
        // returning empty.
        final CacheKey key = new CacheKey(catalogIdentityHash, id);
        final Set<ResourceLocation> authorized = pinnedCatalogTemplateIds.get(catalogIdentityHash);
        // An id outside the pinned set returns empty even if pinnedTemplates holds an entry for
        // it, such as one written by the three-argument find.
        if (authorized == null || !authorized.contains(id)) {
            return Optional.empty();
        }
        return pinnedTemplates.getOrDefault(key, Optional.empty());
    }

    public Optional<StructureTemplate> findPinnedExact(
            final String catalogIdentityHash,
            final ResourceLocation id,
            final String contentHash) {
        requireCatalogHash(catalogIdentityHash);
        requireCatalogHash(contentHash);
        // A null id returns empty here, whereas findPinned would throw from the CacheKey
        // constructor.
        if (id == null) {
            return Optional.empty();
        }
        final PinMode mode = pinnedCatalogModes.get(catalogIdentityHash);
        if (mode != PinMode.EXACT) {
            return Optional.empty();
        }
        final Map<ResourceLocation, String> hashes = pinnedExactContentHashes.get(catalogIdentityHash);
        // This covers an unknown id, where get returns null and never equals the given hash, and
        // also a content hash that differs.
        if (hashes == null || !contentHash.equals(hashes.get(id))) {
            return Optional.empty();
        }
        return findPinned(catalogIdentityHash, id);
    }

    public void preload(
            final StructureTemplateManager manager,
            final Collection<ResourceLocation> ids) {
        // Each id goes through the synchronized find, so a later call with another manager clears
        // these entries.
        ids.forEach(id -> find(manager, id));
    }

    /**
     * Pins every required template from the manager; fails if one is missing or the catalog was pinned differently.
     */
    public synchronized void preloadPinned(
            final String catalogIdentityHash,
            final StructureTemplateManager manager,
            final Collection<ResourceLocation> requiredIds) {
        requireCatalogHash(catalogIdentityHash);
        // Set.copyOf drops duplicates, so ids [a, a, b] pin as {a, b}.
        final Set<ResourceLocation> expectedIds = Set.copyOf(requiredIds);
        final Set<ResourceLocation> existingIds = pinnedCatalogTemplateIds.get(catalogIdentityHash);
        if (existingIds != null) {
            // A repeat call is a no-op only if the id set is the same and the first pin used
            // MANAGER mode. A catalog pinned EXACT with the same ids still throws.
            if (!existingIds.equals(expectedIds)
                    || pinnedCatalogModes.get(catalogIdentityHash) != PinMode.MANAGER) {
                throw new IllegalStateException(
                        "pinned catalog template authority changed for " + catalogIdentityHash);
            }
            return;
        }
        // Entries are collected locally and published only after every id has resolved, so a
        // missing template leaves no partial pin behind.
        final Map<CacheKey, Optional<StructureTemplate>> entries = new LinkedHashMap<>();
        for (final ResourceLocation id : expectedIds) {
            final CacheKey key = new CacheKey(catalogIdentityHash, id);
            final Optional<StructureTemplate> template = manager.get(id);
            if (template.isEmpty()) {
                throw new IllegalStateException("pinned structure template is unavailable: " + id);
            }
            entries.put(key, template);
        }
        // Templates are written before the id set and mode, so once findPinned can see the
        // catalog, its templates are present.
        pinnedTemplates.putAll(entries);
        pinnedCatalogTemplateIds.put(catalogIdentityHash, expectedIds);
        pinnedCatalogModes.put(catalogIdentityHash, PinMode.MANAGER);
    }

    public synchronized void preloadPinnedExact(
            final String catalogIdentityHash,
            final Map<ResourceLocation, StructureTemplate> loadedTemplates,
            final Map<ResourceLocation, String> requiredContentHashes) {
        requireCatalogHash(catalogIdentityHash);
        if (loadedTemplates == null || loadedTemplates.isEmpty()) {
            throw new IllegalArgumentException("exact pinned template map must not be empty");
        }
        final Map<ResourceLocation, StructureTemplate> templates = Map.copyOf(loadedTemplates);
        // Each template needs exactly one hash: templates {a, b} with hashes {a} fail here.
        if (requiredContentHashes == null
                || !templates.keySet().equals(requiredContentHashes.keySet())) {
            throw new IllegalArgumentException("exact pinned template hashes must match template identities");
        }
        // Each content hash must pass the same 64-hex check, so a single bad value rejects the
        // call before any state changes.
        final Map<ResourceLocation, String> expectedHashes = requiredContentHashes.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(
                        Map.Entry::getKey,
                        entry -> {
                            requireCatalogHash(entry.getValue());
                            return entry.getValue();
                        }));
        final Set<ResourceLocation> expectedIds = templates.keySet();
        final Set<ResourceLocation> existingIds = pinnedCatalogTemplateIds.get(catalogIdentityHash);
        if (existingIds != null) {
            // An identical repeat (same ids, EXACT mode, equal hash map) returns quietly. Any
            // difference, or an earlier MANAGER pin, throws.
            if (!existingIds.equals(expectedIds)
                    || pinnedCatalogModes.get(catalogIdentityHash) != PinMode.EXACT
                    || !expectedHashes.equals(pinnedExactContentHashes.get(catalogIdentityHash))) {
                throw new IllegalStateException(
                        "pinned catalog exact authority changed for " + catalogIdentityHash);
            }
            return;
        }
        final Map<CacheKey, Optional<StructureTemplate>> entries = new LinkedHashMap<>();
        templates.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> entries.put(
                        new CacheKey(catalogIdentityHash, entry.getKey()),
                        Optional.of(Objects.requireNonNull(entry.getValue(), "exact structure template"))));
        pinnedTemplates.putAll(entries);
        pinnedCatalogTemplateIds.put(catalogIdentityHash, Set.copyOf(expectedIds));
        pinnedExactContentHashes.put(catalogIdentityHash, expectedHashes);
        pinnedCatalogModes.put(catalogIdentityHash, PinMode.EXACT);
    }

    public int size() {
        // Counts catalog-scoped entries, including cached misses, plus unscoped ones.
        // Math.addExact throws ArithmeticException instead of wrapping on int overflow.
        return Math.addExact(pinnedTemplates.size(), unscopedTemplates.size());
    }

    public synchronized void clear() {
        pinnedTemplates.clear();
        pinnedCatalogTemplateIds.clear();
        pinnedCatalogModes.clear();
        pinnedExactContentHashes.clear();
        unscopedTemplates.clear();
        // With no active manager, the next unscoped find clears the unscoped map and adopts
        // whichever manager it is given.
        activeManager = null;
    }

    public void beginServerSession() {
        clear();
    }

    public void endServerSession() {
        clear();
    }

    private void useManager(final StructureTemplateManager manager) {
        // Managers are compared by reference. The check is repeated under the lock because another
        // thread may switch managers in between.
        if (activeManager == manager) {
            return;
        }
        synchronized (this) {
            if (activeManager != manager) {
                unscopedTemplates.clear();
                activeManager = manager;
            }
        }
    }

    private record CacheKey(String catalogIdentityHash, ResourceLocation templateId) {
        /**
         * Every lookup and write goes through this key, so all of them enforce the same hash rule.
         */
        private CacheKey {
            requireCatalogHash(catalogIdentityHash);
            if (templateId == null) {
                throw new IllegalArgumentException("missing template id");
            }
        }
    }

    private enum PinMode {
        MANAGER,
        EXACT
    }

    private static void requireCatalogHash(final String value) {
        // Accepts exactly 64 lowercase hex digits. Uppercase letters, a shorter string or null all
        // throw IllegalArgumentException.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid pinned catalog hash");
        }
    }
}

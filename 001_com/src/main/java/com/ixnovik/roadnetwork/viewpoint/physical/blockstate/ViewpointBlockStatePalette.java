/*
 * Validates and freezes a catalogue of block-state candidates, grouped by a key made of a material
 * role and a physical shape, and derives SHA-256 roots over the result. The constructor reads the
 * caller's map and collections through wrappers that turn any runtime failure into an
 * IllegalArgumentException. It bounds every read by the reported size and re-checks the sizes at
 * the end, so a map that changes while being read is rejected. Each candidate list is sorted,
 * checked for duplicates and for exactly one trailing vanilla fallback, and stored in a TreeMap.
 * Per-key roots and a catalogue root are then computed once from that sorted data, and the
 * accessors only read it.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialCell;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointGuardNeighborProfile;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Instances are read-only after construction: both maps are unmodifiable views over TreeMaps built
 * locally, and the counts and the root are computed once in the constructor.
 */
public final class ViewpointBlockStatePalette {
    /**
     * Size limits enforced while reading input: keys per palette, candidates per key, candidates
     * in total across all keys, properties per candidate, and character lengths for property keys,
     * property values, resource identifiers and provenance text.
     */
    public static final int MAX_KEYS = 64;
    public static final int MAX_CANDIDATES_PER_KEY = 16;
    public static final int MAX_CANDIDATES = 512;
    public static final int MAX_PROPERTIES = 32;
    public static final int MAX_PROPERTY_KEY_LENGTH = 64;
    public static final int MAX_PROPERTY_VALUE_LENGTH = 128;
    public static final int MAX_IDENTIFIER_LENGTH = 256;
    public static final int MAX_PROVENANCE_LENGTH = 256;

    /**
     * A resource id is a namespace and a path joined by exactly one colon, since neither character
     * class includes ':'. The provider namespace is 1 to 64 characters from the same class as the
     * id namespace, and property keys and values are lower-case tokens, with dots and hyphens
     * allowed only in values.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]{1,64}");
    private static final Pattern PROPERTY_KEY = Pattern.compile("[a-z0-9_]+");
    private static final Pattern PROPERTY_VALUE = Pattern.compile("[a-z0-9_.-]+");

    /**
     * Ordered by Key.compareTo, which compares role and shape names; each list is sorted by
     * Candidate.compareTo and ends with the vanilla fallback.
     */
    private final NavigableMap<Key, List<Candidate>> candidatesByKey;
    /**
     * Holds the same keys as candidatesByKey, each mapped to the index root of its candidate list.
     */
    private final NavigableMap<Key, String> candidateRootsByKey;
    private final int candidateCount;
    /**
     * Size of the largest single candidate list, or 0 when the palette is empty.
     */
    private final int maximumCandidatesPerKey;
    /**
     * Catalogue root over the key count, the candidate count and every key root paired with its
     * candidate root, fed in key order.
     */
    private final String rootSha256;

    /**
     * requirePolicy ties each supported shape kind to exactly one policy, and
     * requireTransformProperties limits the invariant properties a candidate may carry under that
     * policy.
     */
    public enum TransformPolicy {
        EXACT_INVARIANT,
        HORIZONTAL_STAIR,
        NEIGHBOR_DERIVED_GUARD
    }

    /**
     * Identifies one candidate list by role and shape; records give value equality, and compareTo
     * orders by names so that TreeMap iteration and the derived roots follow the names rather than
     * the enum declaration order.
     */
    public record Key(MaterialRole role, ViewpointPhysicalShapeKind shapeKind) implements Comparable<Key> {
        public Key {
            if (role == null || shapeKind == null) throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PALETTE_KEY");

            // The role/shape pair is validated by building a probe material cell for it.
            try {
                switch (shapeKind) {
                    case FULL_CUBE -> new ViewpointMaterialCell(role, shapeKind, Optional.empty(), Optional.empty());
                    case ASCENDING_STAIR -> new ViewpointMaterialCell(role, shapeKind, Optional.of(StairPlanner.Direction.NORTH), Optional.empty());
                    case GUARD_BARRIER -> new ViewpointMaterialCell(role, shapeKind, Optional.empty(), Optional.of(new ViewpointGuardNeighborProfile(0, 0, 0)));
                    default -> throw new IllegalArgumentException("unsupported material shape");
                }
            } catch (IllegalArgumentException exception) {
                // Any IllegalArgumentException from the probe cell, including the one thrown for
                // an unsupported shape in the default branch, is collapsed into this single error
                // code; other exception types propagate unchanged.
                throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PALETTE_KEY");
            }
        }

        /**
         * The role and shape come from the cell, and the Key constructor then validates the pair
         * again.
         */
        public static Key from(ViewpointMaterialCell cell) {
            Objects.requireNonNull(cell, "cell");
            return new Key(cell.role(), cell.shapeKind());
        }

        /**
         * Hashes only the enum names under a fixed domain string, so the root stays the same if
         * enum constants are reordered but changes if they are renamed.
         */
        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:viewpoint-block-state-palette-key:v1")
                    .put(role.name()).put(shapeKind.name()).finish();
        }

        /**
         * Role name first, then shape name, both compared lexicographically; this is consistent
         * with record equality, so TreeMap.putIfAbsent in the constructor treats equal keys as
         * duplicates.
         */
        @Override
        public int compareTo(Key other) {
            Objects.requireNonNull(other, "other");
            int roleOrder = role.name().compareTo(other.role.name());
            return roleOrder != 0 ? roleOrder : shapeKind.name().compareTo(other.shapeKind.name());
        }
    }

    /**
     * The compact constructor checks the fields in declaration order and stores the properties as
     * a sorted, read-only copy. The first failing check decides the error code.
     */
    public record Candidate(
            String id,
            int priority,
            String providerNamespace,
            String blockId,
            Map<String, String> invariantProperties,
            TransformPolicy transformPolicy,
            boolean vanillaFallback,
            String provenance
    ) implements Comparable<Candidate> {
        public Candidate {
            id = requireResourceId(id, "candidate id");
            // Priority must lie between 0 and 1,000,000 inclusive; lower values sort first in
            // compareTo.
            if (priority < 0 || priority > 1_000_000) throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_CANDIDATE_PRIORITY");
            providerNamespace = requireNamespace(providerNamespace);
            blockId = requireResourceId(blockId, "block id");
            // The block id's namespace must equal the provider namespace, so provider "minecraft"
            // with block id "minecraft:stone" passes, while provider "minecraft" with any other
            // namespace before the colon is rejected.
            if (!providerNamespace.equals(namespaceOf(blockId))) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROVIDER_NAMESPACE_MISMATCH");
            }
            // Replaces the caller's map with a sorted, read-only copy, so later changes to the
            // supplied map do not reach the candidate, and iteration follows key order.
            invariantProperties = canonicalProperties(invariantProperties);
            if (transformPolicy == null) throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_TRANSFORM_POLICY");
            // Runs on the canonical copy, so the property rules apply to the validated keys and
            // values.
            requireTransformProperties(transformPolicy, invariantProperties);
            // Only a "minecraft" provider may act as the fallback; the palette constructor also
            // requires exactly one fallback per key.
            if (vanillaFallback && !"minecraft".equals(providerNamespace)) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_FALLBACK_NOT_VANILLA");
            }
            // Provenance must be non-blank, at most 256 characters and free of ISO control code
            // points, which also keeps the text on a single line.
            if (provenance == null || provenance.isBlank() || provenance.length() > MAX_PROVENANCE_LENGTH
                    || provenance.codePoints().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROVENANCE");
            }
        }

        /**
         * Builds the block id plus its sorted properties in bracket form. For example, the stair
         * properties give "minecraft:oak_stairs[half=bottom,shape=straight,waterlogged=false]",
         * and an empty property map gives just the block id.
         */
        public String canonicalBaseRequest() {
            if (invariantProperties.isEmpty()) return blockId;

            StringBuilder request = new StringBuilder(blockId).append('[');
            invariantProperties.forEach((key, value) -> request.append(key).append('=').append(value).append(','));
            // Each pair is followed by a comma, so the last comma is replaced by the closing
            // bracket; this runs only when at least one property was appended.
            request.setCharAt(request.length() - 1, ']');
            return request.toString();
        }

        /**
         * Constant capability flags: descriptive() is always true and every other flag here is
         * always false, independent of the field values.
         */
        public boolean descriptive() { return true; }
        public boolean registryResolved() { return false; }
        public boolean exactBlockStateResolved() { return false; }
        public boolean exactWriteResolved() { return false; }
        public boolean vehicleDriveabilityVerified() { return false; }
        public boolean runtimeVehicleCapabilityVerified() { return false; }
        public boolean coreIntegrated() { return false; }
        public boolean vanillaStructureRegistered() { return false; }
        public boolean citiesOwnershipAuthenticated() { return false; }
        public boolean runtimeWorldIdentityVerified() { return false; }
        public boolean runtimeEligible() { return false; }
        public boolean persistenceAuthorized() { return false; }
        public boolean publicationAuthorized() { return false; }
        public boolean worldAccessAuthorized() { return false; }
        public boolean chunkLoadingAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }

        /**
         * Feeds every field in a fixed order under its own domain string. The property count goes
         * before the pairs, so the pairs are delimited unambiguously, and a constant false is
         * appended before finishing.
         */
        public String rootSha256() {
            CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:viewpoint-block-state-candidate:v1")
                    .put(id).put(priority).put(providerNamespace).put(blockId)
                    .put(invariantProperties.size());
            // The pairs are fed in sorted key order because invariantProperties is a TreeMap view,
            // so two candidates with equal properties always produce the same byte sequence.
            invariantProperties.forEach((key, value) -> hash.put(key).put(value));
            return hash.put(transformPolicy.name()).put(vanillaFallback).put(provenance)
                    .put(false).finish();
        }

        /**
         * Orders by priority, then id, base request string, policy name, fallback flag and
         * provenance, so priority controls the position of each candidate in the sorted list that
         * the constructor stores.
         */
        @Override
        public int compareTo(Candidate other) {
            Objects.requireNonNull(other, "other");
            int order = Integer.compare(priority, other.priority);
            if (order == 0) {
                order = id.compareTo(other.id);
            }
            if (order == 0) {
                order = canonicalBaseRequest().compareTo(other.canonicalBaseRequest());
            }
            if (order == 0) {
                order = transformPolicy.name().compareTo(other.transformPolicy.name());
            }
            if (order == 0) {
                order = Boolean.compare(vanillaFallback, other.vanillaFallback);
            }
            return order != 0 ? order : provenance.compareTo(other.provenance);
        }
    }

    /**
     * Equality ignores id, priority, fallback and provenance, so two candidates in the same key
     * that request the same block, properties and policy count as duplicates even if their ids
     * differ.
     */
    private record BaseRequestIdentity(String blockId, Map<String, String> invariantProperties,
                                       TransformPolicy transformPolicy) {
        private static BaseRequestIdentity from(Candidate candidate) {
            return new BaseRequestIdentity(
                    candidate.blockId(),
                    candidate.invariantProperties(),
                    candidate.transformPolicy()
            );
        }
    }

    /**
     * Accepts an empty map, which yields zero keys and zero candidates; a null map, a null key, a
     * null or empty candidate collection, or any limit breach throws IllegalArgumentException.
     */
    public ViewpointBlockStatePalette(Map<Key, ? extends Collection<Candidate>> supplied) {
        if (supplied == null) throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT");
        // The size is read once and used as the expected count for every later check, so both
        // shrinking and growing input are detected.
        int suppliedEntries = stableMapSize(supplied, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT");
        if (suppliedEntries < 0 || suppliedEntries > MAX_KEYS) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PALETTE_KEY_LIMIT");
        }

        NavigableMap<Key, List<Candidate>> canonical = new TreeMap<>();
        HashSet<String> candidateIds = new HashSet<>();
        int total = 0;
        int maximumPerKey = 0;

        Set<? extends Map.Entry<? extends Key, ? extends Collection<Candidate>>> entries;
        Iterator<? extends Map.Entry<? extends Key, ? extends Collection<Candidate>>> entryIterator;
        // entrySet() and iterator() run caller code, so their runtime failures are wrapped under
        // the same instability code.
        try {
            entries = supplied.entrySet();
            entryIterator = entries == null ? null : entries.iterator();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT", failure);
        }
        // The entry set must report the same size as the map before iteration starts.
        if (entries == null
                || stableCollectionSize(entries, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT")
                != suppliedEntries
                || entryIterator == null) {
            throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT");
        }
        int readEntries = 0;
        while (stableHasNext(entryIterator, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT")) {
            // Stops an iterator that yields more entries than the map reported, or more than
            // MAX_KEYS, before the extra entry is processed.
            if (readEntries >= suppliedEntries || readEntries >= MAX_KEYS) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT");
            }
            readEntries++;
            Map.Entry<? extends Key, ? extends Collection<Candidate>> entry = stableNext(
                    entryIterator,
                    "UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT"
            );
            if (entry == null) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT");
            }
            final Key key;
            final Collection<Candidate> values;
            try {
                key = entry.getKey();
                values = entry.getValue();
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT", failure);
            }
            // Nulls here are reported as an invalid entry rather than as unstable input.
            if (key == null || values == null) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PALETTE_ENTRY");
            }
            int valueCount = stableCollectionSize(values, "UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT");
            // Every key needs between 1 and 16 candidates; an empty collection is rejected, not
            // skipped.
            if (valueCount <= 0 || valueCount > MAX_CANDIDATES_PER_KEY) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_CANDIDATES_PER_KEY_LIMIT");
            }

            ArrayList<Candidate> resolved = new ArrayList<>(valueCount);
            // Scoped to one key, while candidateIds is shared across the whole palette.
            HashSet<BaseRequestIdentity> baseRequests = new HashSet<>();

            Iterator<Candidate> candidates;
            try {
                candidates = values.iterator();
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT", failure);
            }
            if (candidates == null) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT");
            }
            while (stableHasNext(candidates, "UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT")) {
                if (resolved.size() >= valueCount || resolved.size() >= MAX_CANDIDATES_PER_KEY) {
                    throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT");
                }
                Candidate candidate = stableNext(candidates, "UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT");
                if (candidate == null) {
                    throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_CANDIDATE");
                }
                // The policy must match the key's shape before any duplicate checks run.
                requirePolicy(key, candidate.transformPolicy());
                // Candidate ids must be unique across all keys, not just within one key.
                if (!candidateIds.add(candidate.id())) {
                    throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_BLOCK_STATE_CANDIDATE_ID");
                }
                // Within one key, the same block id, properties and policy may appear only once.
                if (!baseRequests.add(BaseRequestIdentity.from(candidate))) {
                    throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_BLOCK_STATE_BASE_REQUEST");
                }
                resolved.add(candidate);
            }
            // Rejects a collection that yielded fewer items than its reported size or changed its
            // reported size during iteration.
            if (resolved.size() != valueCount
                    || stableCollectionSize(values, "UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT")
                    != valueCount) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_CANDIDATE_INPUT");
            }

            // A null comparator sorts by Candidate.compareTo.
            resolved.sort(null);
            for (int indexInKey = 1; indexInKey < resolved.size(); indexInKey++) {
                // Adjacent candidates must compare strictly increasing; a result of zero or more
                // means two candidates have the same ordering position.
                if (resolved.get(indexInKey - 1).compareTo(resolved.get(indexInKey)) >= 0) {
                    throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_BLOCK_STATE_CANDIDATE");
                }
            }
            // Exactly one vanilla fallback, sorted last and strictly after every other priority.
            List<Candidate> fallbacks = resolved.stream().filter(Candidate::vanillaFallback).toList();
            // Example: priorities 10, 20 and a fallback at 100 pass. With two fallbacks, or with
            // the fallback at 20 next to another candidate at 20, the check throws; in the tie the
            // fallback may sort last by id but fails the strict priority test. -1 only fills the
            // value when the count is wrong, and that case throws anyway.
            int fallbackPriority = fallbacks.size() == 1 ? fallbacks.getFirst().priority() : -1;
            if (fallbacks.size() != 1
                    || resolved.getLast() != fallbacks.getFirst()
                    || resolved.stream()
                    .limit(resolved.size() - 1L)
                    .anyMatch(candidate -> candidate.priority() >= fallbackPriority)) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_VANILLA_FALLBACK");
            }

            try {
                // addExact guards against int overflow before the 512-candidate limit is applied.
                total = Math.addExact(total, resolved.size());
            } catch (ArithmeticException limit) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_CANDIDATE_LIMIT", limit);
            }
            if (total > MAX_CANDIDATES) {
                throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_CANDIDATE_LIMIT");
            }
            maximumPerKey = Math.max(maximumPerKey, resolved.size());
            // The stored list is an unmodifiable copy of the sorted list. A key equal to an
            // earlier one is rejected here, after its candidates have already been validated and
            // counted.
            if (canonical.putIfAbsent(key, List.copyOf(resolved)) != null) {
                throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_BLOCK_STATE_PALETTE_KEY");
            }
        }
        // Final consistency check: entries read, keys stored, entry-set size and map size must all
        // still match the size read at the start.
        if (readEntries != suppliedEntries
                || canonical.size() != suppliedEntries
                || stableCollectionSize(entries, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT")
                != suppliedEntries
                || stableMapSize(supplied, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT")
                != suppliedEntries) {
            throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PALETTE_INPUT");
        }

        // Read-only view over the locally built TreeMap; no other reference to that map leaves the
        // constructor.
        candidatesByKey = Collections.unmodifiableNavigableMap(canonical);
        NavigableMap<Key, String> roots = new TreeMap<>();
        // Roots are computed in key order, and the catalogue below looks each one up by the same
        // key.
        canonical.forEach((key, resolved) -> roots.put(key, calculateCandidateRoot(key, resolved)));
        candidateRootsByKey = Collections.unmodifiableNavigableMap(roots);
        candidateCount = total;
        maximumCandidatesPerKey = maximumPerKey;
        // Fed as key count, candidate count, then each key root and its candidate root, then a
        // constant false. An empty palette therefore hashes just 0, 0 and false.
        CanonicalSha256 catalog = new CanonicalSha256("dtc-road-network:viewpoint-block-state-palette:v1")
                .put(canonical.size()).put(candidateCount);
        canonical.forEach((key, resolved) -> catalog.put(key.rootSha256()).put(roots.get(key)));
        rootSha256 = catalog.put(false).finish();
    }

    /**
     * Returns a new unmodifiable list of keys in the palette's sorted order.
     */
    public List<Key> keys() { return List.copyOf(candidatesByKey.keySet()); }

    /**
     * Empty when the key is not in the palette; otherwise returns the stored sorted list, which is
     * unmodifiable and has the fallback last.
     */
    public Optional<List<Candidate>> candidates(Key key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(candidatesByKey.get(key));
    }

    /**
     * Empty for exactly the same keys that candidates(Key) reports as absent.
     */
    public Optional<String> candidateRootSha256(Key key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(candidateRootsByKey.get(key));
    }

    public int keyCount() { return candidatesByKey.size(); }
    public int candidateCount() { return candidateCount; }
    public int maximumCandidatesPerKey() { return maximumCandidatesPerKey; }
    public String rootSha256() { return rootSha256; }

    /**
     * Constant flags: descriptive() is always true and the rest are always false, whatever the
     * palette contains.
     */
    public boolean descriptive() { return true; }
    public boolean registryResolved() { return false; }
    public boolean runtimeRegistryBound() { return false; }
    public boolean exactBlockStatesResolved() { return false; }
    public boolean exactWritesResolved() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean runtimeEligible() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Maps FULL_CUBE to EXACT_INVARIANT, ASCENDING_STAIR to HORIZONTAL_STAIR and GUARD_BARRIER to
     * NEIGHBOR_DERIVED_GUARD; any other shape throws the invalid-key code, and a different policy
     * throws the mismatch code.
     */
    static void requirePolicy(Key key, TransformPolicy policy) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(policy, "policy");
        TransformPolicy expected = switch (key.shapeKind()) {
            case FULL_CUBE -> TransformPolicy.EXACT_INVARIANT;
            case ASCENDING_STAIR -> TransformPolicy.HORIZONTAL_STAIR;
            case GUARD_BARRIER -> TransformPolicy.NEIGHBOR_DERIVED_GUARD;
            default -> throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PALETTE_KEY");
        };
        if (policy != expected) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_TRANSFORM_POLICY_MISMATCH");
        }
    }

    /**
     * Hashes the key root, the list size and each candidate root in sorted order, so changing a
     * single field in any candidate, or reordering priorities, changes this root and the catalogue
     * root.
     */
    private static String calculateCandidateRoot(Key key, List<Candidate> candidates) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:viewpoint-block-state-candidate-index:v1")
                .put(key.rootSha256()).put(candidates.size());
        candidates.forEach(candidate -> hash.put(candidate.rootSha256()));
        return hash.finish();
    }

    /**
     * Copies the supplied properties into a TreeMap with the same size and stability checks the
     * constructor applies to its input map. Null keys or values, lengths over the limits, values
     * that do not match the patterns and duplicate keys all share one error code.
     */
    private static Map<String, String> canonicalProperties(Map<String, String> supplied) {
        if (supplied == null) throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT");
        int suppliedProperties = stableMapSize(supplied, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT");
        if (suppliedProperties < 0 || suppliedProperties > MAX_PROPERTIES) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_PROPERTY_LIMIT");
        }
        // TreeMap sorts the keys, which fixes the order used by canonicalBaseRequest and
        // rootSha256.
        TreeMap<String, String> properties = new TreeMap<>();
        Set<? extends Map.Entry<String, String>> entries;
        Iterator<? extends Map.Entry<String, String>> entryIterator;
        int readProperties = 0;
        try {
            entries = supplied.entrySet();
            entryIterator = entries == null ? null : entries.iterator();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT", failure);
        }
        if (entries == null
                || stableCollectionSize(entries, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT")
                != suppliedProperties
                || entryIterator == null) {
            throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT");
        }
        while (stableHasNext(entryIterator, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT")) {
            // Bounds iteration by both the reported size and MAX_PROPERTIES, so an iterator that
            // keeps yielding entries still stops.
            if (readProperties >= suppliedProperties || readProperties >= MAX_PROPERTIES) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT");
            }
            readProperties++;
            Map.Entry<String, String> entry = stableNext(
                    entryIterator,
                    "UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT"
            );
            final String key;
            final String value;
            try {
                key = entry == null ? null : entry.getKey();
                value = entry == null ? null : entry.getValue();
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT", failure);
            }
            // putIfAbsent runs last and only after the other checks pass; a non-null return means
            // the iterator produced the same key twice.
            if (key == null || value == null
                    || key.length() > MAX_PROPERTY_KEY_LENGTH
                    || value.length() > MAX_PROPERTY_VALUE_LENGTH
                    || !PROPERTY_KEY.matcher(key).matches()
                    || !PROPERTY_VALUE.matcher(value).matches()
                    || properties.putIfAbsent(key, value) != null) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROPERTY");
            }
        }
        // Catches a map whose reported size changed, or whose entries did not produce distinct
        // keys, while it was being read.
        if (readProperties != suppliedProperties
                || properties.size() != suppliedProperties
                || stableCollectionSize(entries, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT")
                != suppliedProperties
                || stableMapSize(supplied, "UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT")
                != suppliedProperties) {
            throw new IllegalArgumentException("UNSTABLE_VIEWPOINT_BLOCK_STATE_PROPERTY_INPUT");
        }
        // Returns a read-only view over the new TreeMap, not over the caller's map.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * EXACT_INVARIANT puts no limit on the properties. HORIZONTAL_STAIR needs an exact fixed set,
     * and NEIGHBOR_DERIVED_GUARD needs waterlogged=false and forbids the five direction keys.
     */
    private static void requireTransformProperties(TransformPolicy policy, Map<String, String> properties) {
        if (policy == TransformPolicy.HORIZONTAL_STAIR) {
            // The map must equal exactly {half=bottom, shape=straight, waterlogged=false}; any
            // extra key, including facing, or any other value fails.
            if (properties.containsKey("facing")
                    || !properties.equals(Map.of("half", "bottom", "shape", "straight", "waterlogged", "false"))) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_HORIZONTAL_STAIR_BASE_PROPERTIES");
            }
        } else if (policy == TransformPolicy.NEIGHBOR_DERIVED_GUARD
                && ("false".equals(properties.get("waterlogged")) && !properties.containsKey("north")
                && !properties.containsKey("east") && !properties.containsKey("south")
                && !properties.containsKey("west") && !properties.containsKey("up")) == false) {
            // Other keys are allowed for guards, so {waterlogged=false, color=red} passes, while a
            // map without waterlogged, or one containing north, east, south, west or up, fails.
            throw new IllegalArgumentException("INVALID_VIEWPOINT_NEIGHBOR_GUARD_BASE_PROPERTIES");
        }
    }

    /**
     * The error code is built from the field name: "candidate id" becomes
     * INVALID_VIEWPOINT_BLOCK_STATE_CANDIDATE_ID and "block id" becomes
     * INVALID_VIEWPOINT_BLOCK_STATE_BLOCK_ID.
     */
    private static String requireResourceId(String value, String field) {
        if (value == null || value.length() > MAX_IDENTIFIER_LENGTH
                || !RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_" + field
                    .toUpperCase().replace(' ', '_'));
        }
        return value;
    }

    /**
     * The pattern limits the namespace to between 1 and 64 characters, so no separate length check
     * is needed.
     */
    private static String requireNamespace(String value) {
        if (value == null || !NAMESPACE.matcher(value).matches()) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROVIDER_NAMESPACE");
        }
        return value;
    }

    /**
     * Called only after requireResourceId has passed, so the colon is always present and appears
     * exactly once.
     */
    private static String namespaceOf(String blockId) {
        return blockId.substring(0, blockId.indexOf(':'));
    }

    /**
     * size() on caller-supplied maps may run arbitrary code; any runtime failure is rethrown as
     * IllegalArgumentException with the given code and the original cause.
     */
    private static int stableMapSize(Map<?, ?> map, String message) {
        try {
            return map.size();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(message, failure);
        }
    }

    /**
     * Same wrapping as stableMapSize, applied to entry sets and candidate collections.
     */
    private static int stableCollectionSize(Collection<?> collection, String message) {
        try {
            return collection.size();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(message, failure);
        }
    }

    /**
     * Wraps hasNext() so that iterator failures surface under the caller's instability code.
     */
    private static boolean stableHasNext(Iterator<?> iterator, String message) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(message, failure);
        }
    }

    /**
     * Wraps next(), including a NoSuchElementException thrown after hasNext() returned true, into
     * the given code with the original cause.
     */
    private static <T> T stableNext(Iterator<? extends T> iterator, String message) {
        try {
            return iterator.next();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(message, failure);
        }
    }
}

/*
 * Caches, keyed by object identity, a value that passed a currency check, and runs that check
 * again on every lookup. A cached value that fails the check is dropped and the resolver is called
 * again; only results that are present and current are ever stored. Every method locks the
 * instance, so the resolver and the check also run under that lock.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

final class PositiveCurrentWitnessCache<K, V> {
    /**
     * Identity keys mean that equal but distinct key objects get separate entries.
     */
    private final IdentityHashMap<K, V> entries = new IdentityHashMap<>();

    synchronized Optional<V> resolve(
            K key, Function<K, Optional<V>> resolver, BiPredicate<V, K> requireCurrent) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(requireCurrent, "requireCurrent");
        V cached = entries.get(key);
        if (cached != null) {
            if (requireCurrent.test(cached, key)) return Optional.of(cached);
            // The stale entry is removed first, so a failed re-resolution leaves nothing cached.
            entries.remove(key);
        }
        Optional<V> resolved = Objects.requireNonNull(resolver.apply(key), "resolver result");
        if (resolved.isEmpty()) return Optional.empty();
        V witness = Objects.requireNonNull(resolved.orElseThrow(), "resolved witness");
        // A value resolved but not current is neither returned nor cached.
        if (!requireCurrent.test(witness, key)) return Optional.empty();
        entries.put(key, witness);
        return Optional.of(witness);
    }

    synchronized void removeIf(Predicate<K> predicate) {
        Objects.requireNonNull(predicate, "predicate");
        // The predicate is tested against keys only, never against the cached values.
        entries.keySet().removeIf(predicate);
    }

    synchronized int size() {
        return entries.size();
    }
}

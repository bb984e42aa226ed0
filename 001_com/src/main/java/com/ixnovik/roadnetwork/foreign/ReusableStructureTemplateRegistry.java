/*
 * Validates a collection of connection templates and publishes them as one immutable registry, or
 * rejects the whole collection with a single failure code. The collection is rejected if it is
 * null, holds more than 4,096 entries, contains a null entry, disagrees with its own size while
 * being iterated, or repeats an identity. Accepted templates are keyed in a sorted map by
 * identity, so the template list and the root hash follow key order rather than the order they
 * were supplied in. BuildResult carries a registry exactly when the failure is NONE.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Exact connection-template registry; selector ordering is never used for merge or winner selection. */
public final class ReusableStructureTemplateRegistry {
    /** Strict validation failure. */
    public enum BuildFailure {
        /** Build succeeded. */
        NONE,
        /** Null collection, null entry, or entry-count mismatch. */
        INVALID_INPUT,
        /** More than 4,096 templates were supplied. */
        TEMPLATE_LIMIT_EXCEEDED,
        /** Two templates used the same exact selector. */
        DUPLICATE_SELECTOR
    }

    /** Immutable registry indexed by exact identity in canonical order. */
    private final NavigableMap<ReusableStructureTemplateIdentity,
            ReusableStructureConnectionTemplate> byIdentity;
    /**
     * Values of the sorted map, so the order is fixed by identity and not by the supplied
     * collection's iteration order.
     */
    private final List<ReusableStructureConnectionTemplate> templates;
    private final String rootSha256;

    private ReusableStructureTemplateRegistry(
            final NavigableMap<ReusableStructureTemplateIdentity,
                    ReusableStructureConnectionTemplate> byIdentity) {
        // Copies into a fresh TreeMap so the published map is independent of the map the builder
        // filled.
        this.byIdentity = Collections.unmodifiableNavigableMap(new TreeMap<>(byIdentity));
        this.templates = List.copyOf(this.byIdentity.values());
        // Hashes a domain string, then the template count, then each template root in identity
        // order, so supplying the same templates in any order yields the same root.
        final CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:reusable-structure-template-registry:v1")
                .put(this.templates.size());
        for (final ReusableStructureConnectionTemplate template : this.templates) {
            sha.put(template.rootSha256());
        }
        this.rootSha256 = sha.finish();
    }

    /** Validates and publishes the complete immutable registry or explicit failure. */
    public static BuildResult build(
            final Collection<ReusableStructureConnectionTemplate> supplied) {
        if (supplied == null) {
            return BuildResult.rejected(BuildFailure.INVALID_INPUT);
        }
        // Read once and reused below; the negative check guards against a collection whose size()
        // is broken.
        final int expected = supplied.size();
        if (expected < 0 || expected > 4096) {
            return BuildResult.rejected(BuildFailure.TEMPLATE_LIMIT_EXCEEDED);
        }
        final TreeMap<ReusableStructureTemplateIdentity,
                ReusableStructureConnectionTemplate> byIdentity = new TreeMap<>();
        int observed = 0;
        for (final ReusableStructureConnectionTemplate template : supplied) {
            // The first test stops an iterator that yields more elements than size() reported; the
            // null test runs before identity() is dereferenced.
            if (observed >= expected || template == null) {
                return BuildResult.rejected(BuildFailure.INVALID_INPUT);
            }
            observed++;
            // putIfAbsent returns the earlier template when an identity repeats, and the whole
            // build fails; for example, two templates sharing one identity give
            // DUPLICATE_SELECTOR.
            if (byIdentity.putIfAbsent(template.identity(), template) != null) {
                return BuildResult.rejected(BuildFailure.DUPLICATE_SELECTOR);
            }
        }
        // Catches a collection that yielded fewer elements than it reported, or whose size changed
        // during iteration.
        if (observed != expected || supplied.size() != expected) {
            return BuildResult.rejected(BuildFailure.INVALID_INPUT);
        }
        return BuildResult.accepted(
                new ReusableStructureTemplateRegistry(byIdentity));
    }

    /** Finds one immutable template by its exact identity, or empty. */
    public Optional<ReusableStructureConnectionTemplate> lookup(
            final ReusableStructureTemplateIdentity identity) {
        // Returns empty rather than passing null to TreeMap.get, which throws for natural
        // ordering.
        if (identity == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(byIdentity.get(identity));
    }

    /** Immutable deterministic template list. */
    public List<ReusableStructureConnectionTemplate> templates() {
        return templates;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** Strict all-or-nothing registry result. */
    public record BuildResult(
            Optional<ReusableStructureTemplateRegistry> registry,
            BuildFailure failure) {
        /**
         * Enforces that a present registry and the NONE failure always occur together.
         */
        public BuildResult {
            Objects.requireNonNull(registry, "registry");
            Objects.requireNonNull(failure, "failure");
            if (registry.isPresent() != (failure == BuildFailure.NONE)) {
                throw new IllegalArgumentException(
                        "INVALID_TEMPLATE_REGISTRY_RESULT");
            }
        }

        static BuildResult accepted(
                final ReusableStructureTemplateRegistry registry) {
            return new BuildResult(Optional.of(registry), BuildFailure.NONE);
        }

        /**
         * Refuses NONE, so a rejected result always names a real failure.
         */
        static BuildResult rejected(final BuildFailure failure) {
            if (failure == BuildFailure.NONE) {
                throw new IllegalArgumentException("NONE");
            }
            return new BuildResult(Optional.empty(), failure);
        }

        /** Returns whether the complete registry was accepted. */
        public boolean accepted() {
            return registry.isPresent();
        }
    }
}

/*
 * Holds a fixed set of structure connection profiles keyed by their identity and gives it one
 * digest computed from its contents. The static build method is the only way in: it checks the
 * candidates, collects them into a sorted map and hands that map to the private constructor, which
 * freezes it and derives the ordered list and the digest. Lookup is then an exact map read, and
 * BuildResult carries either a registry or the reason none was built, never both.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable content-addressed set of accepted structure profiles.
 */
public final class StructureProfileRegistry {
    /**
     * Sorted by the natural ordering of ProfileIdentity; this order fixes both the profiles list
     * and the digest.
     */
    private final NavigableMap<ProfileIdentity, StructureConnectionProfile> byIdentity;
    private final List<StructureConnectionProfile> profiles;
    private final String digest;

    private StructureProfileRegistry(
            NavigableMap<ProfileIdentity, StructureConnectionProfile> byIdentity) {
        // Copying into a fresh TreeMap and wrapping it means the builder's map cannot change the
        // registry later.
        this.byIdentity = Collections.unmodifiableNavigableMap(new TreeMap<>(byIdentity));
        this.profiles = List.copyOf(this.byIdentity.values());
        // Hashes the profile count first, then each profile digest in identity order, so the same
        // profiles supplied in any input order give the same digest.
        CanonicalSha256 hash = new CanonicalSha256("structure-profile-registry-v1").put(profiles.size());
        profiles.forEach(profile -> hash.put(profile.digest()));
        this.digest = hash.finish();
    }

    /**
     * Builds a registry unless the profile count bound or profile identity uniqueness is violated.
     */
    public static BuildResult build(Collection<StructureConnectionProfile> candidates) {
        // A null collection, more than 4096 candidates, a null element or a repeated identity each
        // end the build at once with a skip reason; no partial registry is produced.
        if (candidates == null) return BuildResult.skip(ProfileSkipReason.INVALID_PROFILE);
        if (candidates.size() > 4096) {
            return BuildResult.skip(ProfileSkipReason.PROFILE_LIMIT_EXCEEDED);
        }
        NavigableMap<ProfileIdentity, StructureConnectionProfile> accepted = new TreeMap<>();
        for (StructureConnectionProfile profile : candidates) {
            if (profile == null) return BuildResult.skip(ProfileSkipReason.INVALID_PROFILE);
            // putIfAbsent returns the earlier profile when the identity is already present, so the
            // second of two profiles with equal identities triggers DUPLICATE_PROFILE; a null
            // identity makes the natural-ordering TreeMap throw instead.
            if (accepted.putIfAbsent(profile.identity(), profile) != null) {
                return BuildResult.skip(ProfileSkipReason.DUPLICATE_PROFILE);
            }
        }
        return BuildResult.accepted(new StructureProfileRegistry(accepted));
    }

    /** Exact identity lookup; no alternative profile is selected or substituted. */
    public ProfileLookupResult lookup(ProfileIdentity identity) {
        // A null identity is answered as unknown here rather than passed to the TreeMap, whose get
        // would throw on a null key.
        if (identity == null) return ProfileLookupResult.unknown();
        StructureConnectionProfile profile = byIdentity.get(identity);
        return profile == null ? ProfileLookupResult.unknown() : ProfileLookupResult.found(profile);
    }

    /** Profiles in canonical identity order. */
    public List<StructureConnectionProfile> profiles() {
        return profiles;
    }

    /** @return content-address of this immutable set */
    public String digest() {
        return digest;
    }

    /** Construction outcome retaining no discarded candidates. */
    public record BuildResult(
            Optional<StructureProfileRegistry> registry,
            ProfileSkipReason reason
    ) {
        public BuildResult {
            registry = Objects.requireNonNull(registry, "registry");
            Objects.requireNonNull(reason, "reason");
            // Keeps the pairing strict: a present registry needs reason NONE, and an empty one
            // needs any other reason.
            if (registry.isPresent() != (reason == ProfileSkipReason.NONE)) {
                throw new IllegalArgumentException("registry and build reason disagree");
            }
        }

        public static BuildResult accepted(StructureProfileRegistry registry) {
            return new BuildResult(Optional.of(registry), ProfileSkipReason.NONE);
        }

        public static BuildResult skip(ProfileSkipReason reason) {
            if (reason == ProfileSkipReason.NONE) {
                throw new IllegalArgumentException("SKIP requires a reason");
            }
            return new BuildResult(Optional.empty(), reason);
        }

        public boolean accepted() {
            return registry.isPresent();
        }
    }
}

/*
 * Pairs an optional profile with a skip reason and keeps the two consistent. A present profile
 * requires NONE, and an absent one requires any other reason.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;
import java.util.Optional;

/** Result of looking up a profile: either a profile or a skip reason. */
public record ProfileLookupResult(Optional<StructureConnectionProfile> profile,
                                  ProfileSkipReason reason) {
    public ProfileLookupResult {
        profile = Objects.requireNonNull(profile, "profile");
        reason = Objects.requireNonNull(reason, "reason");
        // For example, an empty profile with NONE, or a present profile with UNKNOWN_PROFILE, both
        // throw. The found and unknown factories build the two usual valid shapes.
        if (profile.isPresent() != (reason == ProfileSkipReason.NONE)) {
            throw new IllegalArgumentException("profile and lookup reason disagree");
        }
    }

    public static ProfileLookupResult found(StructureConnectionProfile profile) {
        return new ProfileLookupResult(Optional.of(profile), ProfileSkipReason.NONE);
    }

    public static ProfileLookupResult unknown() {
        return new ProfileLookupResult(Optional.empty(), ProfileSkipReason.UNKNOWN_PROFILE);
    }

    public boolean found() { return profile.isPresent(); }
}

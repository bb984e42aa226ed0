/*
 * Outcome of parsing a profile: either an accepted profile with reason NONE, or a skip carrying a
 * reason other than NONE. The compact constructor enforces this pairing, and status reports the
 * outcome as the word ACCEPTED or SKIP.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;
import java.util.Optional;

public record ProfileParseResult(Optional<StructureConnectionProfile> profile,
                                 ProfileSkipReason reason) {
    public ProfileParseResult {
        profile = Objects.requireNonNull(profile, "profile");
        reason = Objects.requireNonNull(reason, "reason");
        if (profile.isPresent() != (reason == ProfileSkipReason.NONE)) {
            throw new IllegalArgumentException("profile and reason disagree");
        }
    }

    public static ProfileParseResult accepted(StructureConnectionProfile profile) {
        return new ProfileParseResult(Optional.of(Objects.requireNonNull(profile, "profile")),
                ProfileSkipReason.NONE);
    }

    /**
     * Rejecting NONE here gives a clearer message than the constructor's general mismatch check
     * would for the same input.
     */
    public static ProfileParseResult skip(ProfileSkipReason reason) {
        if (reason == ProfileSkipReason.NONE) {
            throw new IllegalArgumentException("SKIP requires a reason");
        }
        return new ProfileParseResult(Optional.empty(), reason);
    }

    public boolean accepted() { return profile.isPresent(); }
    public String status() { return accepted() ? "ACCEPTED" : "SKIP"; }
}

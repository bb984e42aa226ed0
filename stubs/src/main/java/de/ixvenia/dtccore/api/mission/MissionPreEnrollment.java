// Stand-in for b7_core (de.ixvenia.dtccore.api.mission.MissionPreEnrollment): a mission that was already running when the player enrolled into the reward book, carried over as its first receipt.
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record MissionPreEnrollment(UUID mission, MissionRewardReceipt.Binding binding, MissionRewardLimits.Bytes migrationDigest,
        Optional<MissionRewardReceipt.Offer> offer, boolean complete) {
    public MissionPreEnrollment {
        Objects.requireNonNull(mission);
        Objects.requireNonNull(binding);
        Objects.requireNonNull(migrationDigest);
        Objects.requireNonNull(offer);
    }

    /** Throws unless the proposed book holds exactly this mission as its only, accepted receipt. */
    public void validate(PlayerMissionRewardBook book) {
        if (book.slots().size() != 1) throw new IllegalStateException("pre-enrollment book must hold one receipt");
        MissionRewardReceipt receipt = book.slots().getFirst();
        if (!receipt.key().mission().equals(mission) || !receipt.binding().equals(binding) || !receipt.offer().equals(offer)) {
            throw new IllegalStateException("pre-enrollment receipt does not match the running mission");
        }
    }

    MissionPreEnrollment completed() {
        return new MissionPreEnrollment(mission, binding, migrationDigest, offer, true);
    }
}

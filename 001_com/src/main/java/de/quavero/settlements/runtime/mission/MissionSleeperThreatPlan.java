package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.MissionSleeperProfile;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.planner.DeterministicRandom;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The sleeper threat of one started mission, fixed once from the owner's activity stage: for each sleeper anchor
 * whose entity type supports profiles, a normal or strengthened (feral) profile drawn from {@link MissionSleeperMixRules}.
 */
public record MissionSleeperThreatPlan(
        UUID missionId,
        UUID ownerId,
        UUID poiId,
        int missionRevision,
        int policyVersion,
        int stage,
        List<Selection> selections) {
    public record Selection(String anchorId, MissionSleeperProfile.Profile profile) {
        public Selection {
            Objects.requireNonNull(anchorId, "anchor id");
            Objects.requireNonNull(profile, "profile");
        }
    }

    public MissionSleeperThreatPlan {
        Objects.requireNonNull(missionId, "mission id");
        Objects.requireNonNull(ownerId, "owner id");
        Objects.requireNonNull(poiId, "POI id");
        if (policyVersion != MissionSleeperMixRules.POLICY_VERSION) {
            throw new IllegalArgumentException("Unsupported mission sleeper policy " + policyVersion);
        }
        MissionSleeperMixRules.at(stage);
        selections = List.copyOf(selections);
        if (selections.stream().map(Selection::anchorId).distinct().count() != selections.size()) {
            throw new IllegalArgumentException("Duplicate sleeper anchor in threat plan");
        }
    }

    public static MissionSleeperThreatPlan prepare(UUID missionId, UUID ownerId, PoiRecord poi, int missionRevision,
                                                   CharacterProgressionApi.ActivitySnapshot activity) {
        Objects.requireNonNull(poi, "POI");
        if (activity == null || !ownerId.equals(activity.player())) {
            throw new IllegalArgumentException("Activity snapshot does not belong to the mission owner");
        }
        MissionSleeperMixRules.Row row = MissionSleeperMixRules.at(activity.stage());
        List<Selection> selections = profiledAnchors(poi).stream().map(anchor -> {
            long seed = DeterministicRandom.derive(missionId.getMostSignificantBits() ^ missionId.getLeastSignificantBits(),
                    UUID.nameUUIDFromBytes(anchor.anchorId().getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
            boolean strengthened = row.strengthened(new DeterministicRandom(seed).nextInt(row.totalWeight()));
            return new Selection(anchor.anchorId(),
                    strengthened ? MissionSleeperProfile.Profile.FERAL : MissionSleeperProfile.Profile.NORMAL);
        }).toList();
        return new MissionSleeperThreatPlan(missionId, ownerId, poi.poiUuid(), missionRevision,
                MissionSleeperMixRules.POLICY_VERSION, activity.stage(), selections);
    }

    /** The POI is the planned one and its profiled anchors are exactly the planned anchors. */
    public boolean matchesPoi(PoiRecord poi) {
        return poi != null && poiId.equals(poi.poiUuid())
                && profiledAnchors(poi).stream().map(WorldSleeperAnchor::anchorId).toList()
                .equals(selections.stream().map(Selection::anchorId).toList());
    }

    public Optional<MissionSleeperProfile> selection(WorldSleeperAnchor anchor) {
        return selections.stream()
                .filter(selection -> selection.anchorId().equals(anchor.anchorId()))
                .findFirst()
                .map(selection -> new MissionSleeperProfile(selection.profile(), poiId, missionId, anchor.anchorId()));
    }

    private static List<WorldSleeperAnchor> profiledAnchors(PoiRecord poi) {
        return poi.sleeperAnchors().stream()
                .filter(anchor -> MissionSleeperProfile.supported(anchor.entityType()))
                .toList();
    }
}

/*
 * Checks a biome progression against structural rules, collecting every error message with a
 * JSON-style path instead of stopping at the first. The id and colour source are checked first.
 * Then each zone is checked in list order, with shared sets that catch zone ids and claim ids
 * repeated across zones. Finally the final unlock tier is compared with the last zone. An empty
 * result means the progression passed.
 */
package de.quavero.settlements.common.progression;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Structural rules of a progression; returns the errors in the order found. */
public final class BiomeProgressionValidator {
    private BiomeProgressionValidator() {
    }

    public static List<String> validate(BiomeProgressionDefinition definition) {
        List<String> errors = new ArrayList<>();
        if (definition.progressionId() == null || definition.progressionId().isBlank())
            errors.add("progression_id is required");
        if (definition.colorContract() == null || definition.colorContract().source() == null)
            errors.add("color_contract.source is required");
        // zones() is never null here because the record constructor turns null into an empty list.
        if (definition.zones().isEmpty()) errors.add("zones must not be empty");
        Set<BiomeProgressionDefinition.ZoneId> ids = EnumSet.noneOf(BiomeProgressionDefinition.ZoneId.class);
        Set<String> claims = new HashSet<>();
        for (int index = 0; index < definition.zones().size(); index++) {
            BiomeProgressionDefinition.ZoneDefinition zone = definition.zones().get(index);
            String path = "zones[" + index + "]";
            // A zone without an id gets one error and skips its other checks, which would
            // otherwise dereference it.
            if (zone == null || zone.zoneId() == null) {
                errors.add(path + ".zone_id is required");
                continue;
            }
            if (!ids.add(zone.zoneId())) errors.add(path + " repeats zone " + zone.zoneId());
            // A zone must start at tier 1 or higher and unlock a strictly higher tier. Tier 2
            // unlocking 3 passes; tier 3 unlocking 3 fails.
            if (zone.tier() < 1 || zone.unlockedTier() <= zone.tier()) errors.add(path + " has invalid tiers");
            if (zone.missionThreshold() < 1) errors.add(path + ".mission_threshold must be positive");
            // The add runs only for a present, non-blank claim, so blank claims are never recorded
            // as seen.
            if (zone.claimId() == null || zone.claimId().isBlank() || !claims.add(zone.claimId()))
                errors.add(path + ".claim_id must be present and unique");
            if (zone.marker() == null || zone.marker().symbol() == null) errors.add(path + ".marker is required");
        }
        // If the last zone unlocks tier 6, for example, finalUnlockTier must also be 6.
        if (!definition.zones().isEmpty() && definition.finalUnlockTier()
                != definition.zones().getLast().unlockedTier())
            errors.add("final_unlock_tier must equal the last zone's unlocked tier");
        return errors;
    }
}

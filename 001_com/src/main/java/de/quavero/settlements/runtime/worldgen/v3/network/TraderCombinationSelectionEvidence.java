/*
 * Immutable record of one zone's trader selection; seed, counts and fingerprint are stored
 * unchecked, while zone and diagnostics are required.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

/** The trader candidates a zone's planning selected, their fingerprint and the search that found them. */
public record TraderCombinationSelectionEvidence(long worldSeed, MacroZone zone, int placementCount, int traderCount,
                                                 List<String> selectedCandidateIds, String selectionFingerprint,
                                                 TraderCombinationSearchDiagnostics diagnostics) {
    public TraderCombinationSelectionEvidence {
        Objects.requireNonNull(zone, "trader selection zone");
        // The ids keep their given order in an unmodifiable copy; a null list or null id throws
        // before diagnostics are checked.
        selectedCandidateIds = List.copyOf(selectedCandidateIds);
        Objects.requireNonNull(diagnostics, "trader selection diagnostics");
    }
}

/*
 * Identifies a legacy part by settlement UUID and part id, with a total order for sorting.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/** One legacy structure part of one settlement that is migrated in chunk slices. */
public record LegacyPartMigrationKey(UUID settlementUuid, String partId)
        implements Comparable<LegacyPartMigrationKey> {
    /**
     * UUID order first, then part id by string order, so all parts of one settlement sort
     * together.
     */
    private static final Comparator<LegacyPartMigrationKey> ORDER = Comparator
            .comparing(LegacyPartMigrationKey::settlementUuid)
            .thenComparing(LegacyPartMigrationKey::partId);

    public LegacyPartMigrationKey {
        Objects.requireNonNull(settlementUuid, "settlement UUID");
        // Null and whitespace-only part ids are both refused.
        if (partId == null || partId.isBlank()) throw new IllegalArgumentException("legacy part id is required");
    }

    @Override
    public int compareTo(LegacyPartMigrationKey other) {
        return ORDER.compare(this, other);
    }
}

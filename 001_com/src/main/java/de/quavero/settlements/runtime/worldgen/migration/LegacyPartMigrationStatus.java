package de.quavero.settlements.runtime.worldgen.migration;

/** Progress of one legacy part migration; terminal states are never migrated again. */
public enum LegacyPartMigrationStatus {
    PENDING,
    PENDING_CONFLICT,
    MIGRATED,
    NATIVE_WORLDGEN,
    ASSET_MISMATCH;

    public boolean terminal() {
        return this == MIGRATED || this == NATIVE_WORLDGEN || this == ASSET_MISMATCH;
    }
}

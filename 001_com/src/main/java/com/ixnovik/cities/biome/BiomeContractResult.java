package com.ixnovik.cities.biome;

import java.util.List;
import java.util.Objects;

/**
 * The immutable global DTC biome decision.
 *
 * <p>{@link #activeRoles()} is authoritative: only a READY result exposes roles, and then the
 * complete ordered set. Every inactive result carries no partial role set.</p>
 */
public record BiomeContractResult(
        BiomeContractStatus status,
        String reason,
        List<DtcBiomeRole> activeRoles) {
    public BiomeContractResult {
        status = Objects.requireNonNull(status, "status");
        reason = Objects.requireNonNull(reason, "reason");
        if (reason.isBlank()) {
            throw new IllegalArgumentException("reason must not be blank");
        }
        // List.copyOf makes an immutable snapshot and rejects null elements. Later changes to the
        // caller's list cannot alter the decision.
        activeRoles = List.copyOf(Objects.requireNonNull(activeRoles, "activeRoles"));
        if (status == BiomeContractStatus.READY) {
            // This is list equality, so the same five roles in another order, or with a duplicate,
            // are rejected.
            if (!activeRoles.equals(DtcBiomeRole.ordered())) {
                throw new IllegalArgumentException(
                        "READY requires the complete ordered biome contract");
            }
        } else if (!activeRoles.isEmpty()) {
            throw new IllegalArgumentException(
                    "Inactive biome contracts cannot expose a partial role set");
        }
    }

    /** Creates an inactive result that can never expose a biome role. */
    static BiomeContractResult inactive(BiomeContractStatus status, String reason) {
        // Only non-READY statuses are allowed here. The constructor would otherwise reject the
        // empty role list for READY anyway.
        if (status == BiomeContractStatus.READY) {
            throw new IllegalArgumentException("READY is not an inactive status");
        }
        return new BiomeContractResult(status, reason, List.of());
    }

    /**
     * Creates the distinct inactive state for a world that does not offer the listed DTC
     * biomes. The list must not be empty.
     */
    public static BiomeContractResult worldWithoutDtcBiomes(List<String> missingBiomeIds) {
        // The list is copied before the emptiness check, so the check and the reason text use the
        // same snapshot.
        final List<String> missing = List.copyOf(
                Objects.requireNonNull(missingBiomeIds, "missingBiomeIds"));
        if (missing.isEmpty()) {
            throw new IllegalArgumentException(
                    "A world that offers every DTC biome is not inactive");
        }

        return new BiomeContractResult(
                BiomeContractStatus.INACTIVE_WORLD_WITHOUT_DTC_BIOMES,
                "this world's Overworld cannot generate the DTC biomes " + missing
                        + " (world preset without DTC worldgen); DTC cities stay inactive here",
                List.of());
    }

    static BiomeContractResult ready() {
        return new BiomeContractResult(
                BiomeContractStatus.READY,
                "b7_biomes provides the complete exact five-biome contract",
                DtcBiomeRole.ordered());
    }
}

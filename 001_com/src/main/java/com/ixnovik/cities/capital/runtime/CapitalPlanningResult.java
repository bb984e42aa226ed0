/*
 * Holds the outcome of one planning attempt as an immutable record. The compact constructor
 * requires non-null parts and a non-blank reason, and allows a layout if and only if the status is
 * READY. Results come only from the package-private inactive and ready factories.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.capital.model.CapitalLayout;

import java.util.Objects;
import java.util.Optional;

/** Exposes a layout only for READY results; every other status carries only its reason. */
public record CapitalPlanningResult(CapitalPlanningStatus status, String reason, Optional<CapitalLayout> layout) {
    public CapitalPlanningResult {
        status = Objects.requireNonNull(status, "status");
        reason = Objects.requireNonNull(reason, "reason");
        layout = Objects.requireNonNull(layout, "layout");
        if (reason.isBlank()) {
            throw new IllegalArgumentException("Capital planning result reason must not be blank");
        }
        // A READY status with an empty layout and a non-READY status with a layout both fail this
        // equality test.
        if ((status == CapitalPlanningStatus.READY) != layout.isPresent()) {
            throw new IllegalArgumentException("Only READY capital planning results may expose a complete layout");
        }
    }

    /**
     * The reason embeds the biome contract's status and reason; a READY contract is rejected
     * because it must lead to a layout instead.
     */
    static CapitalPlanningResult inactive(final BiomeContractResult biomeContract) {
        Objects.requireNonNull(biomeContract, "biomeContract");
        if (biomeContract.status() == BiomeContractStatus.READY) {
            throw new IllegalArgumentException("A READY biome contract is not an inactive result");
        }
        return new CapitalPlanningResult(
                CapitalPlanningStatus.INACTIVE_BIOME_CONTRACT,
                "Five-capital planning is inactive because the external biome contract is "
                        + biomeContract.status() + ": " + biomeContract.reason(),
                Optional.empty()
        );
    }

    static CapitalPlanningResult ready(final CapitalLayout layout) {
        return new CapitalPlanningResult(
                CapitalPlanningStatus.READY,
                "Exactly five persisted DTC capital anchors are bound for this server session",
                Optional.of(Objects.requireNonNull(layout, "layout"))
        );
    }

    /**
     * For non-READY results this throws IllegalStateException carrying the stored reason as its
     * message.
     */
    public CapitalLayout requireLayout() {
        return layout.orElseThrow(() -> new IllegalStateException(reason));
    }
}

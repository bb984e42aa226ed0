/*
 * Holds the result of capital planning as a record whose compact constructor rejects any mix of
 * status, layout and receipt that does not fit together. Static factories build the two inactive
 * variants and the two READY variants, each with its own fixed reason text. Callers then use
 * requireLayout and requireStructureClearance, which turn a missing part into an
 * IllegalStateException.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;

import java.util.Objects;
import java.util.Optional;

/**
 * The command-layer outcome of capital planning.  Only READY carries a layout, and only a
 * READY result may carry a structure-clearance receipt.
 */
public record CapitalSettlementPlanningResult(
        CapitalSettlementPlanningStatus status,
        String reason,
        Optional<CapitalSettlementLayout> layout,
        Optional<CapitalStructureClearanceReceipt> structureClearance
) {

    /**
     * All four components must be non-null and the reason must be non-blank. An absent layout or
     * receipt is therefore Optional.empty(), never null.
     */
    public CapitalSettlementPlanningResult {
        Objects.requireNonNull(status, "capital settlement status");
        Objects.requireNonNull(reason, "capital settlement reason");
        Objects.requireNonNull(layout, "capital settlement layout");
        Objects.requireNonNull(structureClearance, "capital structure-clearance receipt");
        if (reason.isBlank()) {
            throw new IllegalArgumentException("Capital settlement result reason must not be blank");
        }
        // Comparing the two booleans rejects both mismatches. For example, INACTIVE_LEGACY_WORLD
        // with Optional.of(layout) throws here, and so does READY with Optional.empty().
        if ((status == CapitalSettlementPlanningStatus.READY) != layout.isPresent()) {
            throw new IllegalArgumentException(
                    "Exactly READY capital settlement results expose a layout");
        }
        // This runs after the layout check, so a receipt that survives it always sits beside a
        // READY status and a present layout.
        if (status != CapitalSettlementPlanningStatus.READY && structureClearance.isPresent()) {
            throw new IllegalArgumentException(
                    "An inactive capital settlement cannot carry structure clearance");
        }
        // Because of the checks above, layout.orElseThrow() cannot fail here. The receipt's
        // requireExact check is run against the layout and that layout's structure-policy root
        // digest.
        if (structureClearance.isPresent()) {
            CapitalSettlementLayout readyLayout = layout.orElseThrow();
            structureClearance.orElseThrow().requireExact(
                    readyLayout, readyLayout.structurePolicyRootSha256());
        }
    }

    /**
     * Convenience form that leaves the structure-clearance receipt empty.
     */
    public CapitalSettlementPlanningResult(
            CapitalSettlementPlanningStatus status,
            String reason,
            Optional<CapitalSettlementLayout> layout
    ) {
        this(status, reason, layout, Optional.empty());
    }

    /**
     * The reason embeds the anchor plan's status and reason. A later requireLayout call on this
     * result throws with that text.
     */
    static CapitalSettlementPlanningResult inactiveAnchorPlan(CapitalPlanningResult result) {
        Objects.requireNonNull(result, "capital anchor result");
        return new CapitalSettlementPlanningResult(
                CapitalSettlementPlanningStatus.INACTIVE_ANCHOR_PLAN,
                "Physical capitals are inactive because the persisted capital-anchor plan is "
                        + result.status() + ": " + result.reason(),
                Optional.empty(),
                Optional.empty()
        );
    }

    static CapitalSettlementPlanningResult inactiveLegacyWorld() {
        return new CapitalSettlementPlanningResult(
                CapitalSettlementPlanningStatus.INACTIVE_LEGACY_WORLD,
                "Physical capitals remain inactive because this initialized legacy world has no "
                        + "capital-settlement plan; no plan was created or written",
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * A READY result built here has no receipt, so requireStructureClearance on it throws.
     */
    static CapitalSettlementPlanningResult ready(CapitalSettlementLayout layout) {
        return new CapitalSettlementPlanningResult(
                CapitalSettlementPlanningStatus.READY,
                "Exactly five persisted physical DTC capitals and primary-trader sites are bound",
                Optional.of(Objects.requireNonNull(layout, "capital settlement layout")),
                Optional.empty()
        );
    }

    static CapitalSettlementPlanningResult ready(
            CapitalSettlementLayout layout,
            CapitalStructureClearanceReceipt receipt
    ) {
        return new CapitalSettlementPlanningResult(
                CapitalSettlementPlanningStatus.READY,
                "Exactly five persisted physical DTC capitals and primary-trader sites are bound",
                Optional.of(Objects.requireNonNull(layout, "capital settlement layout")),
                Optional.of(Objects.requireNonNull(receipt, "capital structure-clearance receipt"))
        );
    }

    /**
     * The exception message is this result's own reason, so the caller learns why no layout
     * exists.
     */
    public CapitalSettlementLayout requireLayout() {
        return layout.orElseThrow(() -> new IllegalStateException(reason));
    }

    public CapitalStructureClearanceReceipt requireStructureClearance() {
        return structureClearance.orElseThrow(() -> new IllegalStateException(
                "Capital settlement was not validated against a prepared structure probe"));
    }
}

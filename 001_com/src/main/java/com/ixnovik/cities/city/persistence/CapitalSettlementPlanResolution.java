/*
 * Holds the result of resolving a capital settlement plan. A READY result carries a layout and,
 * optionally, a structure-clearance receipt, while INACTIVE_LEGACY_WORLD carries neither. The
 * compact constructor rejects any other pairing. When a receipt is present, it calls requireExact
 * against the layout and the layout's structure-policy root hash. Any instance that holds a
 * receipt has therefore passed that check. The factories build only valid pairings, and the
 * require accessors turn an empty optional into an IllegalStateException.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;

import java.util.Objects;
import java.util.Optional;

public record CapitalSettlementPlanResolution(
        Status status,
        Optional<CapitalSettlementLayout> layout,
        Optional<CapitalStructureClearanceReceipt> structureClearance) {
    public CapitalSettlementPlanResolution {
        status = Objects.requireNonNull(status, "capital settlement status");
        layout = Objects.requireNonNull(layout, "capital settlement layout");
        structureClearance = Objects.requireNonNull(
                structureClearance, "capital structure-clearance receipt");
        // Layout presence must match READY exactly: READY without a layout fails, and so does any
        // other status with one.
        if ((status == Status.READY) != layout.isPresent()) {
            throw new IllegalArgumentException("Exactly READY must carry a capital layout");
        }
        // A receipt is allowed only alongside READY, so a legacy-world result never carries
        // clearance.
        if (status != Status.READY && structureClearance.isPresent()) {
            throw new IllegalArgumentException(
                    "An inactive capital result cannot carry structure clearance");
        }
        if (structureClearance.isPresent()) {
            // orElseThrow cannot fail here, because the checks above make a receipt imply READY
            // and therefore a layout.
            CapitalSettlementLayout activeLayout = layout.orElseThrow();
            structureClearance.orElseThrow()
                    .requireExact(activeLayout, activeLayout.structurePolicyRootSha256());
        }
    }

    /** Creates a resolution without a structure-clearance receipt. */
    public CapitalSettlementPlanResolution(
            Status status, Optional<CapitalSettlementLayout> layout) {
        // Delegating keeps every validation rule in the compact constructor.
        this(status, layout, Optional.empty());
    }

    public static CapitalSettlementPlanResolution ready(CapitalSettlementLayout layout) {
        return new CapitalSettlementPlanResolution(
                Status.READY,
                Optional.of(Objects.requireNonNull(layout, "capital layout")),
                Optional.empty());
    }

    public static CapitalSettlementPlanResolution ready(
            CapitalSettlementLayout layout,
            CapitalStructureClearanceReceipt structureClearance) {
        return new CapitalSettlementPlanResolution(
                Status.READY,
                Optional.of(Objects.requireNonNull(layout, "capital layout")),
                Optional.of(Objects.requireNonNull(
                        structureClearance, "capital structure-clearance receipt")));
    }

    public static CapitalSettlementPlanResolution inactiveLegacyWorld() {
        return new CapitalSettlementPlanResolution(
                Status.INACTIVE_LEGACY_WORLD, Optional.empty(), Optional.empty());
    }

    /**
     * Throws for INACTIVE_LEGACY_WORLD, the only status without a layout.
     */
    public CapitalSettlementLayout requireLayout() {
        return layout.orElseThrow(() -> new IllegalStateException(
                "Legacy world has no physical capital settlement plan"));
    }

    /**
     * Also throws for a READY result built without a receipt, for example through the one-argument
     * ready factory.
     */
    public CapitalStructureClearanceReceipt requireStructureClearance() {
        return structureClearance.orElseThrow(() -> new IllegalStateException(
                "Capital settlement was not validated against a prepared structure probe"));
    }

    /**
     * The constructor treats every non-READY status as having no layout and no receipt, so any
     * added status follows those rules.
     */
    public enum Status { READY, INACTIVE_LEGACY_WORLD }
}

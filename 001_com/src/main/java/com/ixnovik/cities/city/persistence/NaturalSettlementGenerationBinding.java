package com.ixnovik.cities.city.persistence;

import java.util.Objects;

/**
 * Identity and creation permission for natural settlement generation.
 *
 * @param identity natural settlement plan identity
 * @param allowInitialPlanCreation whether a missing plan may be created
 */
public record NaturalSettlementGenerationBinding(
        NaturalSettlementPlanIdentity identity, boolean allowInitialPlanCreation) {
    /**
     * The identity is required; allowInitialPlanCreation has no constraint.
     */
    public NaturalSettlementGenerationBinding {
        identity = Objects.requireNonNull(identity, "natural settlement generation identity");
    }
}

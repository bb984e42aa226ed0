/*
 * Pairs a resolution status with an optional natural-city field, where the field is present
 * exactly when the status is BOUND; an inactive legacy world carries no field.
 */
package com.ixnovik.cities.natural.persistence;

import java.util.Objects;
import java.util.Optional;

/** Explicit outcome of resolving a world's persisted natural-city field. */
public record NaturalCityFieldResolution(Status status, Optional<NaturalCityField> field) {
    /**
     * Rejects null arguments and any mismatch between status and field, such as BOUND with an
     * empty Optional.
     */
    public NaturalCityFieldResolution {
        Status requiredStatus = Objects.requireNonNull(status, "status");
        Optional<NaturalCityField> optional = Objects.requireNonNull(field, "field");
        if ((requiredStatus == Status.BOUND) != optional.isPresent()) {
            throw new IllegalArgumentException(
                    "Exactly BOUND natural-city field resolutions expose a field");
        }
        status = requiredStatus;
        field = optional;
    }

    public static NaturalCityFieldResolution bound(NaturalCityField field) {
        return new NaturalCityFieldResolution(Status.BOUND, Optional.of(Objects.requireNonNull(field, "field")));
    }

    public static NaturalCityFieldResolution inactiveLegacyWorld() {
        return new NaturalCityFieldResolution(Status.INACTIVE_LEGACY_WORLD, Optional.empty());
    }

    /**
     * Returns the bound field, or throws IllegalStateException for an inactive legacy world.
     */
    public NaturalCityField requireField() {
        return field.orElseThrow(() -> new IllegalStateException(
                "An untouched initialized legacy world has no natural-city field"));
    }

    public enum Status {
        BOUND,
        INACTIVE_LEGACY_WORLD
    }
}

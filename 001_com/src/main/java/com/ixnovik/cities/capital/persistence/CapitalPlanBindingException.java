/*
 * Unchecked IllegalStateException subtype thrown for capital-plan storage and binding failures,
 * with an optional cause.
 */
package com.ixnovik.cities.capital.persistence;

/** A capital-plan storage or binding failure. */
public final class CapitalPlanBindingException extends IllegalStateException {
    public CapitalPlanBindingException(String message) {
        super(message);
    }

    public CapitalPlanBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}

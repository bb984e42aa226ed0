/*
 * Unchecked exception for capital planning failures, with a message and an optional cause.
 */
package com.ixnovik.cities.capital.planning;

public final class CapitalPlanningException extends RuntimeException {
    public CapitalPlanningException(final String message) {
        super(message);
    }

    public CapitalPlanningException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked binding failure; being an IllegalStateException, it is also caught by handlers for
 * that type.
 */
package com.ixnovik.cities.city.persistence;

public final class NaturalSettlementPlanBindingException extends IllegalStateException {
    public NaturalSettlementPlanBindingException(String message) {
        super(message);
    }

    public NaturalSettlementPlanBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked failure raised for capital settlement plan bindings; handlers catching
 * IllegalStateException also catch it.
 */
package com.ixnovik.cities.city.persistence;

public final class CapitalSettlementPlanBindingException extends IllegalStateException {
    public CapitalSettlementPlanBindingException(String message) {
        super(message);
    }

    public CapitalSettlementPlanBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}

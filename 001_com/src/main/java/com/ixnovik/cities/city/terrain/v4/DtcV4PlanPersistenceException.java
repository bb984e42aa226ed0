package com.ixnovik.cities.city.terrain.v4;

/** Signals a failure while persisting a V4 plan. */
public final class DtcV4PlanPersistenceException extends IllegalStateException {
    /**
     * This is unchecked, and handlers for IllegalStateException also catch it.
     */
    public DtcV4PlanPersistenceException(String message) {
        super(message);
    }

    public DtcV4PlanPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}

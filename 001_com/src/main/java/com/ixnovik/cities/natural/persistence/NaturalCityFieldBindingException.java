package com.ixnovik.cities.natural.persistence;

/** Thrown when a new world's natural-city field cannot be bound. */
public final class NaturalCityFieldBindingException extends IllegalStateException {
    /**
     * Is an IllegalStateException, so handlers for that type also catch binding failures.
     */
    public NaturalCityFieldBindingException(String message) {
        super(message);
    }

    public NaturalCityFieldBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}

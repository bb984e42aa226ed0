package com.ixnovik.cities.compat.settlements;

/**
 * Signals that the native trader provider is unavailable; an unbound plain binding may then be
 * disabled instead of failing.
 */
public final class TraderProviderUnavailableException extends IllegalStateException {
    /**
     * Only this type, as the bridge's invocation cause, permits disabling a plain binding.
     */
    public TraderProviderUnavailableException(String message) {
        super(message);
    }
}

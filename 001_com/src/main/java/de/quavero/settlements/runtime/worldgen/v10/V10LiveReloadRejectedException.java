package de.quavero.settlements.runtime.worldgen.v10;

/** A live resource reload refused on a frozen V10 world: a restart is required, or the session drifted. */
public final class V10LiveReloadRejectedException extends IllegalStateException {
    private V10LiveReloadRejectedException(String message) {
        super(message);
    }

    public static V10LiveReloadRejectedException restartRequired() {
        return new V10LiveReloadRejectedException(
                "This V10 city world froze its worldgen data at load; restart the server to apply data pack changes");
    }

    public static V10LiveReloadRejectedException sessionDrift(String detail) {
        return new V10LiveReloadRejectedException(
                "This V10 city world refused the reload because its frozen session drifted: " + detail);
    }
}

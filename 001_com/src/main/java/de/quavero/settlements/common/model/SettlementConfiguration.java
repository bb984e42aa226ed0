package de.quavero.settlements.common.model;

public final class SettlementConfiguration {
    private SettlementConfiguration() {
    }

    /** What happens to vanilla villages in a settlements world. */
    public enum VanillaVillageMode {
        KEEP, DISABLE
    }
}

// Stand-in for the furniture mod (de.ixvenia.dtcfurniture.api.power.PowerConfig): power network settings.
package de.ixvenia.dtcfurniture.api.power;

public final class PowerConfig {
    private PowerConfig() {}

    /** The longest cable between two power nodes, in blocks. */
    public static double maxLinkLength() {
        return 16.0D;
    }
}

// Stand-in for b7_core (de.ixvenia.dtccore.client.ui.DtcUiPalette): the shared UI colours; withAlpha replaces the alpha byte of an ARGB colour.
package de.ixvenia.dtccore.client.ui;

public final class DtcUiPalette {
    private DtcUiPalette() {}

    public static int withAlpha(int argb, int alpha) {
        return (Math.clamp(alpha, 0, 255) << 24) | (argb & 0x00FFFFFF);
    }
}

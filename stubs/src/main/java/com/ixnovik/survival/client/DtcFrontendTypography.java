// Stand-in for b7_survival (com.ixnovik.survival.client.DtcFrontendTypography): the survival mod's text styles; the stand-in keeps the text as it is.
package com.ixnovik.survival.client;

import net.minecraft.network.chat.Component;

public final class DtcFrontendTypography {
    private DtcFrontendTypography() {
    }

    public static Component heading(Component text) {
        return text;
    }

    public static Component body(Component text) {
        return text;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.ConfirmLinkScreen): asks before a web link is opened (nothing drawn, nothing opened).
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    public ConfirmLinkScreen(Screen lastScreen, String url) {
        // The title is always the trusted-link one here; the game titles untrusted links
        // differently.
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Screen getLastScreen() {
        return lastScreen;
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, uri.toString()));
    }
}

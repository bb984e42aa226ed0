/*
 * Times the client from a confirmed Create World click until the player can control the game,
 * keeping the matching world-loading status session open meanwhile. begin stores the click time
 * and the session; completeIfControllable finishes it once a player and level exist and the mouse
 * is grabbed, and cancel ends it early. A createClickedNanos of 0 means no timeline is running.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.worldgen.terrain.NewWorldLoadingStatus;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NewWorldCreationClientTrace {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewWorldCreationClientTrace.class);
    private static volatile long createClickedNanos;
    private static volatile long progressSession;

    private NewWorldCreationClientTrace() {
    }

    static void begin() {
        createClickedNanos = System.nanoTime();
        progressSession = NewWorldLoadingStatus.begin();
        LOGGER.info("DTC new-world client timeline started at confirmed Create World click");
    }

    static void cancel() {
        var session = progressSession;
        createClickedNanos = 0L;
        progressSession = 0L;
        NewWorldLoadingStatus.cancel(session);
    }

    static void completeIfControllable() {
        var clicked = createClickedNanos;
        if (clicked == 0L) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || !minecraft.mouseHandler.isMouseGrabbed()) {
            return;
        }

        var session = progressSession;
        // Both fields are cleared before the status is completed, so a repeated call returns at
        // the zero check instead of completing twice.
        createClickedNanos = 0L;
        progressSession = 0L;
        NewWorldLoadingStatus.complete(session);
        LOGGER.info("DTC new-world client timeline complete: clickToControllableMs={}, player={}, levelReady=true, screenClosed=true", (System.nanoTime() - clicked) / 1_000_000.0D, minecraft.player.getGameProfile().getName());
    }

    static boolean active() {
        return createClickedNanos != 0L;
    }
}

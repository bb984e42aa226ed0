/*
 * Plays two fixed quiet UI sounds: a high-pitched click on hover and a louder bundle-insert sound
 * on open. play does nothing when there is no client instance, no player or no sound manager, so
 * it can be called before a world is loaded.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Low-volume client-only UI sounds for trader controls. */
final class TraderUiSounds {
    private TraderUiSounds() {
    }

    static void playHoverTick() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.48F, 0.08F);
    }

    static void playOpenTick() {
        play(SoundEvents.BUNDLE_INSERT, 1.18F, 0.24F);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        var minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.getSoundManager() == null) {
            return;
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}

// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.OptionFlag): what applying an option needs.
package net.caffeinemc.mods.sodium.client.gui.options;

public enum OptionFlag {
    REQUIRES_GAME_RESTART
}

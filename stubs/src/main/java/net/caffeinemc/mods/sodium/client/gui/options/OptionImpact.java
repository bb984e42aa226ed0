// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.OptionImpact): the performance impact shown beside an option.
package net.caffeinemc.mods.sodium.client.gui.options;

public enum OptionImpact {
}

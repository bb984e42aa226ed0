// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage): where options keep and save their values.
package net.caffeinemc.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
    T getData();

    void save();
}

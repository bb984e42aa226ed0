// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.OptionPage): a titled page of option groups.
package net.caffeinemc.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;
import net.minecraft.network.chat.Component;

/**
 * Unlike Sodium, this page offers no getName or getOptions.
 */
public class OptionPage {
    private final Component name;
    private final ImmutableList<OptionGroup> groups;

    public OptionPage(Component name, ImmutableList<OptionGroup> groups) {
        this.name = name;
        this.groups = groups;
    }

    public ImmutableList<OptionGroup> getGroups() {
        return groups;
    }
}

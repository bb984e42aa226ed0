// Stand-in for Minecraft 1.21.1 (net.minecraft.commands.CommandBuildContext): registry lookups for command arguments.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider provider) {
        return provider::lookup;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.PackSelectionConfig): whether a pack is always on and where it goes in the stack.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.StructureSet): structures placed together; the stand-in data holds none.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;

public record StructureSet(List<Holder<Structure>> structures) {
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.Palette): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.HashMap;
import java.util.Map;
import mcjty.lostcities.api.ILostCityAsset;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Characters of building parts mapped to block states. */
public class Palette implements ILostCityAsset {
    /** Extra data of one character: a spawner mob, a loot table, a torch, a block-entity tag. */
    public record Info(String mobId, String loot, boolean isTorch, CompoundTag tag) {
    }

    /** One palette entry: the state and its extra data. */
    public record PE(BlockState state, Info info) {
    }

    private final String name;
    private final Map<Character, PE> palette = new HashMap<>();

    public Palette(String name) {
        this.name = name;
    }

    public Map<Character, PE> getPalette() {
        return palette;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("lostcities", name);
    }

    /** Resolves the palette's references in the level's registries; the stand-in's entries are resolved when made. */
    public void init(net.minecraft.world.level.CommonLevelAccessor level) {
    }
}

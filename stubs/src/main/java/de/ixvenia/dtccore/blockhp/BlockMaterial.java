// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.BlockMaterial): the material class that sets a block's hit points.
package de.ixvenia.dtccore.blockhp;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public enum BlockMaterial {
    GENERIC(100), DOOR_WOOD(300), DOOR_METAL(600), REINFORCED_WOOD(900);

    private final int maxHp;

    BlockMaterial(int maxHp) {
        this.maxHp = maxHp;
    }

    public int maxHp() {
        return maxHp;
    }

    /** Classifies a block by its registry path: boarded blocks are reinforced wood, doors wood or metal. */
    public static BlockMaterial of(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (path.contains("boarded")) {
            return REINFORCED_WOOD;
        }
        if (path.contains("door")) {
            return path.contains("metal") || path.contains("iron") ? DOOR_METAL : DOOR_WOOD;
        }
        return GENERIC;
    }
}

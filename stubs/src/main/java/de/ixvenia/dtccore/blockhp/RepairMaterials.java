// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.RepairMaterials): the item a hammer repair consumes.
package de.ixvenia.dtccore.blockhp;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class RepairMaterials {
    /** One unit of displayItem repairs repairHp points. */
    public record Repair(Item displayItem, int repairHp) {}

    private RepairMaterials() {}

    public static Repair forBlock(BlockState state, BlockHpProfile profile, int percentPerItem) {
        Item item = profile.material() == BlockMaterial.DOOR_METAL ? Items.IRON_INGOT : Items.OAK_PLANKS;
        return new Repair(item, profile.maxHp() * percentPerItem / 100);
    }
}

// Stand-in for b7_zombies (the safezone generator's block entity): a power node that runs once a player starts it with a wrench.
package de.ixvenia.dtczombie.uv;

import de.ixvenia.dtcfurniture.api.power.PowerNode;
import de.ixvenia.dtczombie.DtcZombie;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class SafezoneGeneratorBlockEntity extends BlockEntity {
    boolean running;

    public SafezoneGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(DtcZombie.GENERATOR_ENTITY.get(), pos, state);
    }

    /** The generator's node is placed with it. */
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        PowerNode.place(level, worldPosition);
    }

    /** Runs, powered, and linked to the nearest node within cable reach. */
    public void start() {
        running = true;
        PowerNode node = PowerNode.place(level, worldPosition);
        PowerNode nearest = node.nearestInReach();
        if (nearest != null) node.connectToNode(nearest);
        level.setBlock(worldPosition, getBlockState().setValue(BlockStateProperties.POWERED, true), Block.UPDATE_ALL);
    }
}

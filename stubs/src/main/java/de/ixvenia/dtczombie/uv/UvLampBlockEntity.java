// Stand-in for b7_zombies (de.ixvenia.dtczombie.uv.UvLampBlockEntity): the UV wall floodlight's block entity, a power node that confirms power
// while a running safezone generator is reachable over its links.
package de.ixvenia.dtczombie.uv;

import de.ixvenia.dtcfurniture.api.power.PowerNode;
import de.ixvenia.dtczombie.DtcZombie;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class UvLampBlockEntity extends BlockEntity {
    public UvLampBlockEntity(BlockPos pos, BlockState state) {
        super(DtcZombie.LAMP_ENTITY.get(), pos, state);
    }

    /** The lamp's node is placed with it. */
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        PowerNode.place(level, worldPosition);
    }

    public boolean hasConfirmedPower(long gameTime) {
        PowerNode node = level == null ? null : PowerNode.at(level, worldPosition);
        return node != null && node.reaches(pos -> level.getBlockEntity(pos) instanceof SafezoneGeneratorBlockEntity generator && generator.running);
    }
}

/*
 * Shows a sign at a rally anchor for one spawn and later takes it away, handing the actual block
 * swap and restore to TemporaryBlockStateService under a lease key built from the spawn id. show
 * checks four things before placing: the anchor exists, it lies in this level's dimension, its
 * chunk is loaded, and its spot is replaceable or already holds the sign's block. hide restores
 * whatever that lease recorded.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class RallySignMissionService {
    private final TemporaryBlockStateService temporaryBlocks;

    public RallySignMissionService() {
        this(new TemporaryBlockStateService());
    }

    public RallySignMissionService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    public boolean show(ServerLevel level, UUID rallyId, UUID spawnId, BlockState signState) {
        WorldRallyAnchor rally = DtcSettlementsApi.get(level.getServer()).getRallyAnchor(rallyId).orElse(null);
        if (rally == null || !rally.position().dimension().equals(level.dimension().location().toString())) return false;
        BlockPos pos = rally.position().blockPos();
        if (!level.hasChunkAt(pos)) return false;
        BlockState oriented = orient(signState, rally.signFacing());
        BlockState current = level.getBlockState(pos);
        // A solid block is still accepted when it is already the sign's block type, so a repeated
        // show is left to the lease logic rather than refused here.
        if (!current.canBeReplaced() && !current.is(oriented.getBlock())) return false;
        return temporaryBlocks.place(level, pos, oriented, leaseId(spawnId));
    }

    public boolean hide(ServerLevel level, UUID spawnId) {
        return temporaryBlocks.restore(level, leaseId(spawnId));
    }

    /**
     * show and hide both build the key here, so they must get the same spawn id to address one
     * lease, e.g. "rally:" followed by the UUID text.
     */
    public static String leaseId(UUID spawnId) {
        return "rally:" + spawnId;
    }

    /**
     * The state comes back unchanged when it has no horizontal facing, when facing is not a
     * Direction name, or when it names a vertical one. For example, "north" sets NORTH, while "up"
     * or "sideways" leave the state as given.
     */
    static BlockState orient(BlockState state, String facing) {
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state;
        try {
            Direction direction = Direction.valueOf(facing.toUpperCase(Locale.ROOT));
            return direction.getAxis().isHorizontal() ? state.setValue(BlockStateProperties.HORIZONTAL_FACING, direction) : state;
        } catch (IllegalArgumentException ignored) {
            return state;
        }
    }
}

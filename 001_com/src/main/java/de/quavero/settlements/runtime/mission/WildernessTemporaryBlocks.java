/*
 * Settles a stored block snapshot by key. No snapshot counts as done, and another dimension or an
 * unloaded chunk defers with false. Otherwise the block is restored only if the expected block is
 * still there, else the snapshot is just dropped.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Restores or drops stored wilderness block snapshots.
 */
final class WildernessTemporaryBlocks {
	private static final TemporaryBlockStateService BLOCKS = new TemporaryBlockStateService();

	private WildernessTemporaryBlocks() {}

	static boolean restore(ServerLevel level, String key, Block expected) {
		SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
		StoredBlockSnapshot snapshot = data.blockSnapshot(key).orElse(null);
		if (snapshot == null) return true;
		BlockPos pos = snapshot.position().blockPos();
		if (!snapshot.position().dimension().equals(level.dimension().location().toString())
				|| !level.hasChunkAt(pos)) return false;
		return level.getBlockState(pos).is(expected)
				? BLOCKS.restore(level, key)
				: data.removeBlockSnapshot(key);
	}
}

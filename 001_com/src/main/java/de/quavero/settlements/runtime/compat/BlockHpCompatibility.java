/*
 * Registers three door block ids with the block-HP API so that damage on these doors is shared and
 * shown correctly. For each id it registers a constant damage flag value, a master resolver that
 * maps any part of the door to its origin block, and a visual adapter that passes the damage stage
 * to the door block. The wood and metal cellar doors use the same block class. Only the adapters
 * differ between the two door types.
 */
package de.quavero.settlements.runtime.compat;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.ExteriorSidelightDoorBlock;

public final class BlockHpCompatibility {
	private BlockHpCompatibility() {}

	/**
	 * Registrations are keyed by the door ids, and no step reads another's result. Each id
	 * therefore gets a flags adapter, a master resolver and a visual adapter.
	 */
	public static void register() {
		registerStructuralDamagePresentation("cellar_bilco_door_wood");
		registerStructuralDamagePresentation("cellar_bilco_door_metal");
		registerStructuralDamagePresentation("exterior_sidelight_door");
		// When the state's block is the expected door class, the resolver returns the door's
		// origin so that every part of the door shares one HP entry. Otherwise it returns the
		// queried position unchanged.
		BlockHpApi.registerMasterResolver(DtcSettlements.id("cellar_bilco_door_wood"),
				(level, position, state) -> state.getBlock() instanceof CellarBilcoDoorBlock block
						? block.origin(position, state) : position);
		BlockHpApi.registerMasterResolver(DtcSettlements.id("cellar_bilco_door_metal"),
				(level, position, state) -> state.getBlock() instanceof CellarBilcoDoorBlock block
						? block.origin(position, state) : position);
		BlockHpApi.registerMasterResolver(DtcSettlements.id("exterior_sidelight_door"),
				(level, position, state) -> state.getBlock() instanceof ExteriorSidelightDoorBlock block
						? block.origin(position, state) : position);
		// The damage stage is applied only when the block currently at the position is the
		// matching door class. Any other block is left untouched.
		BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("cellar_bilco_door_wood"), (level, position, stage) -> {
			if (level.getBlockState(position).getBlock() instanceof CellarBilcoDoorBlock block) block.applyDamageStage(level, position, stage);
		});
		BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("cellar_bilco_door_metal"), (level, position, stage) -> {
			if (level.getBlockState(position).getBlock() instanceof CellarBilcoDoorBlock block) block.applyDamageStage(level, position, stage);
		});
		BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("exterior_sidelight_door"), (level, position, stage) -> {
			if (level.getBlockState(position).getBlock() instanceof ExteriorSidelightDoorBlock block) block.applyDamageStage(level, position, stage);
		});
	}

	/**
	 * The same constant is returned for every level, position and state of the given id.
	 */
	private static void registerStructuralDamagePresentation(String path) {
		// Damage flag bit 1 << 30
		BlockHpApi.registerDamageFlagsAdapter(DtcSettlements.id(path),
				(level, position, state) -> 1073741824);
	}
}

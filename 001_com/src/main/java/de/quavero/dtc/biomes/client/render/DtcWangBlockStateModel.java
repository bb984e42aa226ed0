package de.quavero.dtc.biomes.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jspecify.annotations.Nullable;

/**
 * Swaps every quad found in the Wang table for the tile variant chosen by the block position, which is carried
 * over in the {@link ModelData}. Every other quad passes through untouched.
 */
final class DtcWangBlockStateModel extends BakedModelWrapper<BakedModel> {
	/**
	 * Carries the block position from getModelData to getQuads; without it getQuads has nothing to
	 * pick a tile from.
	 */
	private static final ModelProperty<BlockPos> POSITION = new ModelProperty<>();

	/** Quad identity -> Wang entry; immutable once published. */
	private final Map<BakedQuad, DtcWangWalls.WangQuad> table;

	DtcWangBlockStateModel(BakedModel original, Map<BakedQuad, DtcWangWalls.WangQuad> table) {
		super(original);
		this.table = table;
	}

	/**
	 * Attaches the block position for tile selection, unless the data already belongs to a remapped DTC mesh.
	 */
	@Override
	public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
		final ModelData wrapped = super.getModelData(level, pos, state, data);
		// With no position no tile can be chosen, so every quad passes through unchanged.
		if (pos == null) {
			return wrapped;
		}
		final DtcBiomeAwareBlockStateModel.Meshed layers = wrapped.get(DtcBiomeAwareBlockStateModel.MESHED);
		// A remapped DTC mesh gets no position, so getQuads passes its quads through untouched.
		if (layers != null && layers.remapped()) {
			return wrapped;
		}
		// The position is stored as an immutable copy so it cannot change while the data is held.
		return wrapped.derive().with(POSITION, pos.immutable()).build();
	}

	@Override
	public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
			ModelData data, @Nullable RenderType type) {
		final List<BakedQuad> quads = super.getQuads(state, side, random, data, type);
		final BlockPos origin = data.get(POSITION);
		if (origin == null || quads.isEmpty()) {
			return quads;
		}
		final int ox = origin.getX();
		final int oy = origin.getY();
		final int oz = origin.getZ();
		// A single-quad list gets a prebuilt one-element list, so nothing is allocated.
		if (quads.size() == 1) { // single quad: hand out the prebuilt one-element list
			final DtcWangWalls.WangQuad only = table.get(quads.get(0));
			return only == null ? quads : only.singletons[only.index(ox, oy, oz)];
		}
		List<BakedQuad> selected = null;
		for (int i = 0; i < quads.size(); i++) {
			final BakedQuad quad = quads.get(i);
			final DtcWangWalls.WangQuad entry = table.get(quad);
			if (entry == null) {
				if (selected != null) {
					selected.add(quad);
				}
				continue;
			}
			// The copy is made only at the first Wang quad, with the earlier quads carried over in
			// order; with no Wang quad the original list is returned.
			if (selected == null) {
				selected = new ArrayList<>(quads.size());
				selected.addAll(quads.subList(0, i));
			}
			selected.add(entry.select(ox, oy, oz));
		}
		return selected == null ? quads : selected;
	}
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.model.WeightedBakedModel): one of several models, picked by one random draw (equal weights in the stand-in).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class WeightedBakedModel implements BakedModel {
    private final List<BakedModel> models;

    public WeightedBakedModel(List<BakedModel> models) {
        this.models = List.copyOf(models);
    }

    private BakedModel pick(RandomSource random) {
        // Every model has the same chance here: the draw is reduced with floorMod, so a draw of -7
        // over 3 models gives index 2. The game's WeightedBakedModel instead keeps a weight for
        // each model and picks by those weights.
        return models.get((int) Math.floorMod(random.nextLong(), (long) models.size()));
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return pick(random).getQuads(state, side, random);
    }

    @Override public boolean useAmbientOcclusion() { return models.getFirst().useAmbientOcclusion(); }
    @Override public boolean isGui3d() { return models.getFirst().isGui3d(); }
    @Override public boolean usesBlockLight() { return models.getFirst().usesBlockLight(); }
    @Override public boolean isCustomRenderer() { return models.getFirst().isCustomRenderer(); }
    @Override public TextureAtlasSprite getParticleIcon() { return models.getFirst().getParticleIcon(); }
}

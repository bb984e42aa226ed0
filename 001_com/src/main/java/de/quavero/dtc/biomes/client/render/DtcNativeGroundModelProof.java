/*
 * Checks that the baked models for sand, the snow block and all eight snow layer states have the
 * exact shape of plain cube models, and returns false at the first mismatch or on any runtime or
 * linkage failure. verify picks each model and runs it through part. part checks ambient
 * occlusion, a render type set of solid only, and a single-frame 16x16 particle sprite from the
 * block atlas. It then rebakes the expected cube element with FaceBakery and compares the model's
 * output quad by quad. ProbeRandom is passed as the random source and throws on any use other than
 * one nextLong call, or on any call at all for fixed models.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

final class DtcNativeGroundModelProof {

    private DtcNativeGroundModelProof() {
    }

    /**
     * Sand must be exactly a WeightedBakedModel, and its four selections 0 to 3 must each give a
     * Y-rotated full cube whose combined quads differ from every earlier selection. The snow block
     * and each snow layer state must be exactly SimpleBakedModel boxes that are two pixels tall
     * per layer.
     */
    static boolean verify(Map<BlockState, BakedModel> models) {
        try {
            BlockState sand = Blocks.SAND.defaultBlockState();
            BakedModel top = models.get(sand);
            if (top == null || top.getClass() != WeightedBakedModel.class) {
                return false;
            }
            List<List<BakedQuad>> seen = new ArrayList<>(4);
            for (int selection = 0; selection < 4; selection++) {
                // The loop counter is copied into an effectively final local so that the lambda
                // can capture it.
                int exact = selection;
                List<BakedQuad> combined = new ArrayList<>(6);
                // part applies this lambda to each Direction and then to null, so combined
                // collects all quads in a fixed order, and the list equality check below compares
                // like with like.
                if (!part(top, sand, side -> {
                    ProbeRandom random = new ProbeRandom(exact);
                    List<BakedQuad> quads = top.getQuads(sand, side, random, ModelData.EMPTY, null);
                    if (!random.complete()) {
                        throw new IllegalStateException("non-native model random contract");
                    }
                    combined.addAll(quads);
                    return quads;
                }, "sand", selection, 8)) {
                    return false;
                }
                // If two selection values give identical quads, the selection does not pick
                // distinct variants, and the model is rejected.
                for (List<BakedQuad> previous : seen) {
                    if (previous.equals(combined)) {
                        return false;
                    }
                }
                seen.add(combined);
            }
            BlockState snow = Blocks.SNOW_BLOCK.defaultBlockState();
            BakedModel full = singlePart(models.get(snow));
            if (full == null || !part(full, snow, side -> fixed(full, snow, side), "snow", 0, 8)) {
                return false;
            }
            // Layer 8 is full height and expects no unculled quad, like the snow block; layers 1
            // to 7 expect their top face unculled.
            for (int layer = 1; layer <= 8; layer++) {
                BlockState state = Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, layer);
                BakedModel low = singlePart(models.get(state));
                if (low == null || !part(low, state, side -> fixed(low, state, side), "snow", 0, layer)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Only the exact class passes, so subclasses and wrapping models return null and fail verify.
     */
    private static BakedModel singlePart(BakedModel model) {
        return model != null && model.getClass() == SimpleBakedModel.class ? model : null;
    }

    private static List<BakedQuad> fixed(BakedModel model, BlockState state, Direction side) {
        // Selection -1 forbids every random call, so the quads must come out without consuming
        // randomness.
        ProbeRandom random = new ProbeRandom(-1);
        List<BakedQuad> quads = model.getQuads(state, side, random, ModelData.EMPTY, null);
        if (!random.complete()) {
            throw new IllegalStateException("non-native model random contract");
        }
        return quads;
    }

    private static boolean part(BakedModel model, BlockState state,
                                Function<Direction, List<BakedQuad>> quads,
                                String material, int selection, int layers) {
        if (!model.useAmbientOcclusion()) {
            return false;
        }
        ChunkRenderTypeSet types = model.getRenderTypes(state,
                new ProbeRandom(selection < 0 ? -1 : selection), ModelData.EMPTY);
        if (types.isEmpty() || !types.asList().equals(List.of(RenderType.solid()))) {
            return false;
        }
        TextureAtlasSprite particle = model.getParticleIcon(ModelData.EMPTY);
        // The particle must be block/<material> in the blocks atlas, 16x16, with at most one
        // unique frame.
        if (!particle.atlasLocation().equals(TextureAtlas.LOCATION_BLOCKS)
                || !particle.contents().name().equals(ResourceLocation.withDefaultNamespace("block/" + material))
                || particle.contents().width() != 16 || particle.contents().height() != 16
                || particle.contents().getUniqueFrames().count() > 1L) {
            return false;
        }

        // Each side's culled quads are stored for the comparison below, and null collects the
        // quads that are never culled.
        int total = 0;
        Map<Direction, List<BakedQuad>> cullable = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            List<BakedQuad> sided = quads.apply(side);
            cullable.put(side, sided);
            total += sided.size();
        }
        List<BakedQuad> floating = quads.apply(null);
        total += floating.size();
        // A box has six faces. Layer 3, for example, must give five culled quads plus one unculled
        // top, while layer 8 must give six culled quads and no unculled one.
        if (total != 6 || floating.size() != (layers < 8 ? 1 : 0)) {
            return false;
        }
        // Rebuild the expected vanilla cube element and compare it quad by quad
        Vector3f from = new Vector3f(0F);
        // The height is two pixels per layer, so layer 3 reaches 6 and layer 8 reaches 16.
        Vector3f to = new Vector3f(16F, layers * 2F, 16F);
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            // The top face of a partial layer has no cull face; every other face culls toward its
            // own side. The tint is -1 and the UV is null, so the bakery derives UVs from the
            // element bounds.
            faces.put(side, new BlockElementFace(
                    layers < 8 && side == Direction.UP ? null : side,
                    -1, "#texture", new BlockFaceUV(null, 0)));
        }
        BlockElement element = new BlockElement(from, to, faces, null, true);
        // The Y rotation is selection * 90, so sand selections 0 to 3 give 0, 90, 180 and 270
        // degrees, and snow uses 0.
        BlockModelRotation rotation = BlockModelRotation.by(0, selection * 90);
        FaceBakery baker = new FaceBakery();
        for (Direction side : Direction.values()) {
            BlockElementFace face = element.faces.get(side);
            // The quad is baked with the model's own particle sprite so that the identity check in
            // exactQuad can match. There is no element rotation, and shading is on.
            BakedQuad baked = baker.bakeQuad(element.from, element.to, face, particle,
                    side, rotation, null, true);
            // baked.getDirection() is the side the face faces after rotation, so a rotated face is
            // looked up under the side it ends up on. UP stays UP under a Y rotation.
            List<BakedQuad> expected = layers < 8
                    && side == Direction.UP ? floating : cullable.get(baked.getDirection());
            if (expected.size() != 1 || !exactQuad(baked, expected.getFirst())) {
                return false;
            }
        }
        return true;
    }

    // Permits only a single nextLong call (returning the selection), or none for a negative selection
    private static final class ProbeRandom implements RandomSource {
        /**
         * The value that the one allowed nextLong returns; a negative value means no call is
         * allowed.
         */
        private final int selection;
        /**
         * Counts nextLong calls. The increment sits inside the check, so a second call is counted
         * and rejected.
         */
        private int calls;
        /**
         * Set by every forbidden use, so complete() stays false even if the model catches the
         * exception.
         */
        private boolean invalid;

        ProbeRandom(int selection) {
            this.selection = selection;
        }

        /**
         * Selection 2 with one nextLong call gives true, and selection -1 with no calls gives
         * true; any forbidden use gives false.
         */
        boolean complete() {
            return !this.invalid && this.calls == (this.selection < 0 ? 0 : 1);
        }

        private IllegalStateException forbidden() {
            this.invalid = true;
            return new IllegalStateException("non-native model random contract");
        }

        @Override public long nextLong() {
            // With selection 0, the first call sees calls == 0, bumps it to 1 and returns 0; a
            // second call sees 1 and throws.
            if (this.selection < 0 || this.calls++ != 0) {
                throw forbidden();
            }
            return this.selection;
        }

        @Override public int nextInt(int bound) { throw forbidden(); }
        @Override public RandomSource fork() { throw forbidden(); }
        @Override public PositionalRandomFactory forkPositional() { throw forbidden(); }
        @Override public void setSeed(long seed) { throw forbidden(); }
        @Override public int nextInt() { throw forbidden(); }
        @Override public boolean nextBoolean() { throw forbidden(); }
        @Override public float nextFloat() { throw forbidden(); }
        @Override public double nextDouble() { throw forbidden(); }
        @Override public double nextGaussian() { throw forbidden(); }
        @Override public int nextIntBetweenInclusive(int min, int max) { throw forbidden(); }
        @Override public int nextInt(int origin, int bound) { throw forbidden(); }
        @Override public void consumeCount(int count) { throw forbidden(); }
        public double triangle(double mode, double delta) { throw forbidden(); }
    }

    /**
     * The sprite is compared by identity, and vertex data element by element, so any difference in
     * position, UV, color or normal fails.
     */
    private static boolean exactQuad(BakedQuad expected, BakedQuad actual) {
        return actual.getDirection() == expected.getDirection()
                && actual.getSprite() == expected.getSprite()
                && actual.getTintIndex() == expected.getTintIndex()
                && actual.isShade() == expected.isShade()
                && actual.hasAmbientOcclusion() == expected.hasAmbientOcclusion()
                && Arrays.equals(actual.getVertices(), expected.getVertices());
    }
}

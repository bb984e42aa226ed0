package de.quavero.dtc.biomes.client.render.port211;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jspecify.annotations.Nullable;

/**
 * Adapters between {@link BlockStateModelPart} and the vanilla {@link BakedModel} quad model.
 *
 * <p>{@link SourcePart} freezes the quads of a vanilla model into a part, while
 * {@link #quads}, {@link #renderTypes} and {@link #particle} turn parts back into vanilla values.
 */
public final class VanillaParts {
    /** Vanilla directions in ordinal order, indexed by cull-face slot. */
    public static final Direction[] DIRECTIONS = Direction.values();

    /** Slot for vanilla's {@code null} cull face. */
    private static final int UNCULLED = DIRECTIONS.length;

    private VanillaParts() {
    }

    /**
     * A {@link BlockStateModelPart} frozen out of a vanilla {@link BakedModel}.
     *
     * <p>Every quad is converted to {@link BakedQuad} once, on construction, and stored in
     * immutable per-face lists.
     */
    public static final class SourcePart implements BlockStateModelPart {
        /** One list per cull-face slot, so {@link #getQuads} never re-converts. */
        private final List<BakedQuad>[] byList;

        /** {@code useAmbientOcclusion} of the model this part was built from. */
        private final boolean ambientOcclusion;

        /** The model's particle sprite. */
        private final Material.Baked particle;

        /** Material flags accumulated over all quads of {@link #byList}. */
        private final int flags;

        SourcePart(
            BakedModel model,
            List<RenderType> renderTypes,
            List<List<net.minecraft.client.renderer.block.model.BakedQuad>> quadsPerList,
            ModelData data
        ) {
            // Seven slots: one per Direction ordinal (0 to 5) plus UNCULLED (6) for vanilla's null
            // cull face.
            List<BakedQuad>[] converted = new List[UNCULLED + 1];
            int accumulated = 0;
            for (int direction = 0; direction < converted.length; direction++) {
                List<BakedQuad> quads = new ArrayList<>();
                for (int layer = 0; layer < renderTypes.size(); layer++) {
                    // quadsPerList must hold renderTypes.size() * 7 lists, ordered layer-major as
                    // collect builds them. With two layers, layer 1's unculled list sits at 1 * 7
                    // + 6 = 13.
                    for (net.minecraft.client.renderer.block.model.BakedQuad quad : quadsPerList.get(layer * converted.length + direction)) {
                        // Each converted quad keeps the render type it was fetched for, which
                        // quads and renderTypes later filter on.
                        BakedQuad mirrored = BakedQuad.fromVanilla(quad, renderTypes.get(layer));
                        accumulated |= mirrored.materialInfo().flags();
                        quads.add(mirrored);
                    }
                }
                // Empty faces share List.of(). Non-empty faces are copied into immutable lists so
                // that getQuads can hand them out directly.
                converted[direction] = quads.isEmpty() ? List.of() : List.copyOf(quads);
            }
            this.byList = converted;
            this.ambientOcclusion = model.useAmbientOcclusion();
            this.particle = particle(model.getParticleIcon(data));
            this.flags = accumulated;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // A null side reads the UNCULLED slot, matching the layout built in the constructor.
            return byList[side == null ? UNCULLED : side.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            return ambientOcclusion;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return flags;
        }
    }

    /**
     * Collects the vanilla quads of the given parts for one cull face, optionally restricted
     * to one {@link RenderType}.
     *
     * <p>A {@code null} {@code onlyType} keeps every quad.
     */
    public static List<net.minecraft.client.renderer.block.model.BakedQuad> quads(
        List<BlockStateModelPart> source,
        @Nullable Direction cullFace,
        @Nullable RenderType onlyType
    ) {
        List<net.minecraft.client.renderer.block.model.BakedQuad> result = null;
        for (BlockStateModelPart part : source) {
            for (BakedQuad quad : part.getQuads(cullFace)) {
                // Layers are compared by reference, so only the same RenderType instance matches.
                if (onlyType != null && quad.layer() != onlyType) {
                    continue;
                }
                // Allocated only on the first match, so parts contributing nothing return the
                // shared empty list.
                if (result == null) {
                    result = new ArrayList<>(4);
                }
                result.add(quad.toVanilla());
            }
        }
        return result == null ? List.of() : result;
    }

    /**
     * The {@link RenderType}s the given parts actually contribute quads to.
     *
     * @see #quads
     */
    public static ChunkRenderTypeSet renderTypes(List<BlockStateModelPart> source) {
        // Keeps first-seen order and holds no duplicates, because contains is checked before each
        // add.
        List<RenderType> seen = new ArrayList<>(3);
        for (BlockStateModelPart part : source) {
            for (int direction = 0; direction < DIRECTIONS.length + 1; direction++) {
                // The last index stands for the null cull face, so unculled quads also count.
                for (BakedQuad quad : part.getQuads(direction == UNCULLED ? null : DIRECTIONS[direction])) {
                    if (!seen.contains(quad.layer())) {
                        seen.add(quad.layer());
                    }
                }
            }
        }
        return ChunkRenderTypeSet.of(seen);
    }

    /**
     * Builds a {@link Material.Baked} for a particle sprite.
     *
     * @param sprite the model's particle sprite.
     */
    public static Material.Baked particle(TextureAtlasSprite sprite) {
        return new Material.Baked(sprite, false);
    }

    /**
     * Interns vanilla quads into {@link SourcePart}s.
     *
     * <p>Parts are keyed by the identity of the render types, particle sprite, ambient-occlusion
     * flag and quad lists returned by {@link BakedModel#getQuads}, so models returning the same
     * lists and state share one part. The
     * cache is cleared once it holds {@link #MAX_INTERNED} entries. A
     * {@link ConcurrentHashMap} allows use from several threads.
     */
    public static final class Interner {
        private final Map<ListsKey, SourcePart> parts = new ConcurrentHashMap<>();

        /**
         * Looks up, or else builds and caches, the part for this model's quads.
         *
         * @param model       the source model whose ambient-occlusion and particle state is frozen.
         * @param state       the block state the quads are fetched for.
         * @param random      supplies the random source for each quad fetch.
         * @param data        the model data the quads are fetched with.
         * @param renderTypes the layers to fetch quads for.
         */
        public SourcePart collect(
            BakedModel model,
            BlockState state, Supplier<RandomSource> random, ModelData data,
            Iterable<RenderType> renderTypes
        ) {
            List<RenderType> types = new ArrayList<>(2);
            // Room for two layers of seven lists without regrowing.
            List<List<net.minecraft.client.renderer.block.model.BakedQuad>> quads = new ArrayList<>(14);
            for (RenderType renderType : renderTypes) {
                types.add(renderType);
                for (int direction = 0; direction < DIRECTIONS.length + 1; direction++) {
                    // Calls random.get() once per fetch, so each face and layer gets the source
                    // that call returns.
                    quads.add(model.getQuads(
                        state,
                        direction == UNCULLED ? null : DIRECTIONS[direction],
                        random.get(),
                        data,
                        renderType
                    ));
                }
            }
            // Hits only when the model returns the very same list instances. Fresh lists on every
            // call never match, so each call builds a new part.
            List<Object> identity = new ArrayList<>(types);
            identity.add(model.getParticleIcon(data));
            identity.add(Boolean.valueOf(model.useAmbientOcclusion()));
            ListsKey key = new ListsKey(identity.toArray(), quads.toArray());
            SourcePart part = parts.get(key);
            if (part != null) {
                return part;
            }
            // Built outside putIfAbsent; if another thread got there first, its part wins.
            part = new SourcePart(model, types, quads, data);
            // Clearing drops every interned part. Later calls rebuild them, and parts already
            // returned stay valid.
            if (parts.size() >= MAX_INTERNED) {
                parts.clear();
            }
            // Returning the winner of a race means concurrent callers with equal keys end up
            // sharing one part.
            SourcePart raced = parts.putIfAbsent(key, part);
            return raced != null ? raced : part;
        }
    }

    /**
     * Identity key over the render types, particle sprite and ambient-occlusion flag followed by
     * the quad lists, layer-major then
     * cull-face-ordered. Slots are compared and hashed by identity.
     */
    private static final class ListsKey {
        private final Object[] refs;
        private final int hash;

        ListsKey(Object[] renderTypes, Object[] quads) {
            // Layout is n render types, the particle sprite and the ambient-occlusion flag,
            // followed by 7n quad lists, so the key length is 8n + 2.
            refs = new Object[renderTypes.length + quads.length];
            System.arraycopy(renderTypes, 0, refs, 0, renderTypes.length);
            System.arraycopy(quads, 0, refs, renderTypes.length, quads.length);
            int code = 1;
            for (Object ref : refs) {
                // Same mixing as Arrays.hashCode, but over identity hashes. It is computed once
                // because refs never changes after construction.
                code = 31 * code + System.identityHashCode(ref);
            }
            hash = code;
        }

        @Override
        public boolean equals(Object object) {
            // Unequal lengths mean a different number of layers, so the slot-by-slot check is
            // skipped.
            if (!(object instanceof ListsKey other) || other.refs.length != refs.length) {
                return false;
            }
            for (int i = 0; i < refs.length; i++) {
                // Reference inequality is intended here. Lists with equal contents but different
                // identities are different keys.
                if (refs[i] != other.refs[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /* Most interned parts held before the cache is cleared. */
    private static final int MAX_INTERNED = 4096;
}

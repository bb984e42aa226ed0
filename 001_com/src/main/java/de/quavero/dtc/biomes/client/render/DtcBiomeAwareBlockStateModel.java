/*
 * Wraps a baked block model so that blocks in custom visual biomes render with remapped terrain
 * quads, optional debris or ember parts, and a remapped particle sprite. getModelData does all the
 * work per position and stores the result as a Meshed entry in the returned ModelData;
 * getRenderTypes, getQuads and getParticleIcon only read that entry and fall back to the wrapped
 * model when it is absent. The biome, surface variant, corner mask, debris and ember choices are
 * gathered by visualSelection, mostly from seeded integer hash noise over block x/z, so a given
 * column picks the same variant on every rebuild. Remapped terrain parts are shared across
 * positions through a size-capped cache keyed on the source part and every remap input.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.Material;
import de.quavero.dtc.biomes.client.render.port211.VanillaParts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jspecify.annotations.Nullable;

/**
 * Biome-aware wrapper that remaps source model parts, with a bounded remap cache.
 */
final class DtcBiomeAwareBlockStateModel extends BakedModelWrapper<BakedModel> {

    /**
     * Upper bound on remappedParts; a miss that finds 64 entries evicts the oldest inserted keys
     * first, so after the put the map holds at most 64.
     */
    static final int MAX_CACHED_PARTS = 64;

    /**
     * Per-position result carried inside ModelData. parts is an immutable copy, remapped is true
     * only when the terrain part is a different object from the source part, renderTypes is
     * derived from the parts by VanillaParts.renderTypes, and particle is the remapped particle
     * sprite.
     */
    record Meshed(
            List<BlockStateModelPart> parts,
            boolean remapped,
            ChunkRenderTypeSet renderTypes,
            TextureAtlasSprite particle) {
    }

    /**
     * Set only by getModelData on the non-Level path when the biome has custom textures; its
     * presence is what switches the three read overrides away from the wrapped model.
     */
    static final ModelProperty<Meshed> MESHED = new ModelProperty<>();
    /**
     * Set only on the Level path, and only when the remapped particle sprite is a different object
     * from the wrapped model's sprite.
     */
    private static final ModelProperty<TextureAtlasSprite> PARTICLE = new ModelProperty<>();

    private final DtcBiomeSpriteRemapper remapper;
    private final boolean nativeModelContract;
    /**
     * Read without the lock on the fast path; every write happens under cacheMissLock together
     * with insertionOrder so both stay in step.
     */
    private final Map<PartKey, BlockStateModelPart> remappedParts = new ConcurrentHashMap<>();
    /**
     * Plain, non-concurrent deque giving FIFO eviction order; it must only be touched while
     * cacheMissLock is held.
     */
    private final ArrayDeque<PartKey> insertionOrder = new ArrayDeque<>();
    private final ReentrantLock cacheMissLock = new ReentrantLock();
    /**
     * Supplies the source part for a state; PartKey compares parts by identity, so cache hits
     * depend on collect handing back the same part instance for repeated requests.
     */
    private final VanillaParts.Interner sourceParts = new VanillaParts.Interner();

    DtcBiomeAwareBlockStateModel(BakedModel originalModel, DtcBiomeSpriteRemapper remapper) {
        // Defaults nativeModelContract to false.
        this(originalModel, remapper, false);
    }

    DtcBiomeAwareBlockStateModel(
            BakedModel originalModel,
            DtcBiomeSpriteRemapper remapper,
            boolean nativeModelContract) {
        super(originalModel);
        this.remapper = remapper;
        // Only forwarded to DtcCornerGround.capture when corner data is gathered.
        this.nativeModelContract = nativeModelContract;
    }

    @Override
    public ModelData getModelData(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            ModelData modelData) {
        // The wrapped model's data is computed first so every derived result keeps whatever it
        // already holds.
        ModelData base = originalModel.getModelData(level, pos, state, modelData);
        // Without a getter or position there is nothing to sample, so the wrapped data is returned
        // untouched.
        if (level == null || pos == null) {
            return base;
        }
        // On a full Level only the particle sprite is adjusted; no MESHED entry is stored, so
        // quads and render types still come from the wrapped model.
        if (level instanceof Level) {
            TextureAtlasSprite original = originalModel.getParticleIcon(base);
            DtcVisualBiome biome = groundVisualBiome(level, pos, state);
            TextureAtlasSprite mapped = biome.hasCustomTextures()
                    ? remapper.remapParticle(new Material.Baked(original, false), biome).sprite()
                    : original;
            // The identity check avoids building a derived ModelData when the remapper handed back
            // the same sprite.
            return mapped == original ? base : base.derive().with(PARTICLE, mapped).build();
        }

        // Non-Level getters get the full selection; biomes without custom textures leave
        // everything to the wrapped model.
        VisualSelection visual = visualSelection(level, pos, state);
        DtcVisualBiome biome = visual.biome();
        if (!biome.hasCustomTextures()) {
            return base;
        }

        // One RandomSource seeded from the position is reused: getRenderTypes consumes draws from
        // it, and the supplier below re-seeds it on every request so collect always starts from
        // the same sequence for this position.
        long seed = state.getSeed(pos);
        RandomSource neutraliser = RandomSource.create(seed);
        ChunkRenderTypeSet renderTypes = originalModel.getRenderTypes(state, neutraliser, base);
        VanillaParts.SourcePart source = sourceParts.collect(originalModel, state, () -> {
            neutraliser.setSeed(seed);
            return neutraliser;
        }, base, renderTypes);
        // Room for the terrain part plus at most one extra, since visualSelection zeroes debris
        // whenever embers are chosen.
        List<BlockStateModelPart> parts = new ArrayList<>(3);
        // The key repeats every remap input, so positions that differ in biome, variant, corner
        // mask, side exposure or edges never share a cached part.
        BlockStateModelPart terrain = cachedRemap(
                new PartKey(
                        source,
                        biome,
                        visual.surfaceVariant(),
                        visual.connectedMask(),
                        visual.baseSideExposed(),
                        visual.nativeEdges()),
                source,
                biome,
                visual.surfaceVariant(),
                visual.connectedMask(),
                visual.baseSideExposed(),
                visual.nativeEdges());
        parts.add(terrain);
        // A debris variant of 0 means no debris at this position.
        if (visual.debrisVariant() != 0) {
            parts.add(remapper.debrisPart(biome, visual.debrisVariant(), visual.detailHeight()));
        }
        if (visual.embers()) {
            parts.add(remapper.emberPart());
        }
        // The particle is derived from the source part's material rather than from the remapped
        // terrain part.
        TextureAtlasSprite particle = remapper.remapParticle(source.particleMaterial(), biome).sprite();
        // Because safelyRemap returns its input on failure, remapped false covers both a failed
        // remap and a remap that produced the same part.
        Meshed meshed = new Meshed(
                List.copyOf(parts),
                terrain != source,
                VanillaParts.renderTypes(parts),
                particle);
        return base.derive().with(MESHED, meshed).build();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(
            BlockState state,
            RandomSource random,
            ModelData data) {
        // Without a MESHED entry the wrapped model's render types apply.
        Meshed meshed = data.get(MESHED);
        return meshed != null ? meshed.renderTypes() : super.getRenderTypes(state, random, data);
    }

    @Override
    public List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            RandomSource random,
            ModelData data,
            @Nullable RenderType renderType) {
        // Quads are filtered from the stored parts by side and render type; otherwise the wrapped
        // model answers.
        Meshed meshed = data.get(MESHED);
        return meshed != null
                ? VanillaParts.quads(meshed.parts(), side, renderType)
                : super.getQuads(state, side, random, data, renderType);
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        // MESHED takes precedence over PARTICLE, which in turn takes precedence over the wrapped
        // model's sprite.
        Meshed meshed = data.get(MESHED);
        if (meshed != null) {
            return meshed.particle();
        }
        TextureAtlasSprite cached = data.get(PARTICLE);
        return cached != null ? cached : super.getParticleIcon(data);
    }

    private BlockStateModelPart safelyRemap(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int surfaceVariant,
            long connectedMask,
            boolean baseSideExposed,
            int nativeEdges) {
        // Any RuntimeException from the remapper makes the unmodified part the result; cachedRemap
        // then stores it, so a failing key is not retried until it is evicted.
        try {
            return remapper.remapPart(
                    part,
                    biome,
                    surfaceVariant,
                    connectedMask,
                    baseSideExposed,
                    nativeEdges)
                    .part();
        } catch (RuntimeException ignored) {
            return part;
        }
    }

    private BlockStateModelPart cachedRemap(
            PartKey key,
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int surfaceVariant,
            long connectedMask,
            boolean baseSideExposed,
            int nativeEdges) {
        // Lock-free fast path for keys already cached.
        BlockStateModelPart cached = remappedParts.get(key);
        if (cached != null) {
            return cached;
        }

        cacheMissLock.lock();
        try {
            // Checked again under the lock because another thread may have inserted this key
            // between the first lookup and acquiring the lock.
            cached = remappedParts.get(key);
            if (cached != null) {
                return cached;
            }
            // The remap runs while the lock is held, so concurrent misses are serialized and a key
            // is remapped at most once while it stays cached.
            BlockStateModelPart remapped = safelyRemap(
                    part,
                    biome,
                    surfaceVariant,
                    connectedMask,
                    baseSideExposed,
                    nativeEdges);
            // A loop rather than a single removal; with 64 entries one eviction leaves 63, and the
            // put brings the map back to 64.
            while (remappedParts.size() >= MAX_CACHED_PARTS) {
                PartKey oldest = insertionOrder.removeFirst();
                remappedParts.remove(oldest);
            }
            remappedParts.put(key, remapped);
            insertionOrder.addLast(key);
            return remapped;
        } finally {
            cacheMissLock.unlock();
        }
    }

    /**
     * Reads the size without the lock; once a miss has returned it is at most MAX_CACHED_PARTS.
     */
    int cachedPartCount() {
        return remappedParts.size();
    }

    private VisualSelection visualSelection(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state) {
        DtcVisualBiome biome = groundVisualBiome(level, pos, state);
        // Surface and base-side rules look at the ground state derived from the block, while
        // debris, embers and detail height look at the block state itself.
        BlockState groundState = DtcConnectedGround.groundState(state);
        int surfaceVariant = surfaceSelection(level, pos, groundState, biome);
        // Corner data is captured only when the remapper reports connections for this biome and
        // variant; otherwise the mask is -1L (all bits set) with 0 native edges.
        DtcCornerGround.Capture corners = remapper.hasConnections(biome, surfaceVariant)
                ? DtcCornerGround.capture(
                        level,
                        pos,
                        biome,
                        surfaceVariant,
                        nativeModelContract)
                : new DtcCornerGround.Capture(-1L, 0);
        long connectedMask = corners.neighborhood();
        // Embers need the burnt forest biome, an available ember part, coarse dirt, one of the
        // hashed ember positions and open sky above; the cheap checks come before the level
        // lookups.
        boolean embers = biome == DtcVisualBiome.BURNT_FOREST
                && remapper.hasEmberPart()
                && state.is(Blocks.COARSE_DIRT)
                && isEmberPosition(pos)
                && isAirExposedSurface(level, pos);
        // Embers suppress debris, so at most one extra part is added per position.
        int debrisVariant = embers ? 0 : debrisVariant(level, pos, state, biome);
        // Snow layers report their layer count, 1 to 8 in vanilla; every other block counts as the
        // full height of 8.
        int detailHeight = state.is(Blocks.SNOW)
                ? state.getValue(SnowLayerBlock.LAYERS)
                : 8;
        boolean baseSideExposed = baseSideExposed(level, pos, state, groundState, biome);
        return new VisualSelection(
                biome,
                surfaceVariant,
                connectedMask,
                debrisVariant,
                detailHeight,
                embers,
                baseSideExposed,
                corners.nativeEdges());
    }

    /**
     * Convenience overload that derives the ground state from the block state.
     */
    static boolean baseSideExposed(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            DtcVisualBiome biome) {
        return baseSideExposed(level, pos, state, DtcConnectedGround.groundState(state), biome);
    }

    static boolean baseSideExposed(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BlockState groundState,
            DtcVisualBiome biome) {
        // Only render views that carry biome data can report exposed base sides.
        if (!(level instanceof DtcRenderBiomeView view)) {
            return false;
        }
        // Restricted to biomes with base ground sides and to grass or podzol ground states.
        if (!DtcBiomeSpriteRemapper.hasBaseGroundSides(biome)
                || (!groundState.is(Blocks.GRASS_BLOCK)
                        && !groundState.is(Blocks.PODZOL))) {
            return false;
        }
        try {
            // A known biome at the position suffices; otherwise ground data must exist and its
            // availability must be KNOWN_DTC, since && binds tighter than || here.
            boolean stableBiome = view.dtc$getBiomeAvailability(pos)
                    == DtcRenderBiomeView.Availability.KNOWN_DTC;
            boolean knownPolygon = stableBiome || view.dtc$hasGroundData(pos)
                    && view.dtc$getGroundAvailability(pos, state)
                            == DtcRenderBiomeView.Availability.KNOWN_DTC;
            // A fresh mutable position is passed as scratch space for the exposure test.
            return knownPolygon
                    && DtcConnectedGround.exposed(level, pos, state, new BlockPos.MutableBlockPos());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns a surface slot where 0 means no surface variant. Biome-specific extra slots are
     * checked first and need only exposure, for example sand in the SNOW biome yields 9 when
     * exposed and 0 otherwise; other states go through the biome's own rules, each of which tests
     * exposure before picking a slot.
     */
    static int surfaceSelection(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            DtcVisualBiome biome) {
        int additionSlot = additionalGroundSlot(state, biome);
        if (additionSlot > 0) {
            return DtcConnectedGround.exposed(level, pos) ? additionSlot : 0;
        }
        return switch (biome) {
            case PINE_FOREST -> pineSurfaceSelection(level, pos, state);
            // Podzol and plain dirt are accepted here as well as the burnt surface states, and get
            // fixed slots in the verified selection.
            case BURNT_FOREST -> (isBurntSurfaceState(state)
                    || state.is(Blocks.DIRT)
                    || state.is(Blocks.PODZOL))
                    && DtcConnectedGround.exposed(level, pos)
                    ? surfaceSelectionOnVerifiedExposedState(pos, state, biome)
                    : 0;
            case RADIOACTIVE_WASTELAND -> (isWastelandSurfaceState(state)
                    || state.is(Blocks.PODZOL))
                    && DtcConnectedGround.exposed(level, pos)
                    ? surfaceSelectionOnVerifiedExposedState(pos, state, biome)
                    : 0;
            case DESERT -> isDesertSurfaceState(state) && DtcConnectedGround.exposed(level, pos)
                    ? desertSurfaceSelection(pos, state)
                    : 0;
            case SNOW -> DtcConnectedGround.exposed(level, pos) ? snowSurfaceSlot(state) : 0;
            default -> 0;
        };
    }

    /**
     * Fixed slots for sand, snow and grass that override each biome's own table. For example grass
     * in RADIOACTIVE_WASTELAND gives 9, while grass in SNOW gives 0 here and falls through to
     * snowSurfaceSlot, which gives 8.
     */
    private static int additionalGroundSlot(BlockState state, DtcVisualBiome biome) {
        if (state.is(Blocks.SAND)) {
            return switch (biome) {
                case PINE_FOREST -> 8;
                case BURNT_FOREST, RADIOACTIVE_WASTELAND -> 7;
                case SNOW -> 9;
                default -> 0;
            };
        }
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW)) {
            return switch (biome) {
                case PINE_FOREST -> 9;
                case BURNT_FOREST, RADIOACTIVE_WASTELAND -> 8;
                case DESERT -> 5;
                case SNOW -> 1;
                default -> 0;
            };
        }
        if (state.is(Blocks.GRASS_BLOCK)) {
            return switch (biome) {
                case BURNT_FOREST -> 3;
                case RADIOACTIVE_WASTELAND -> 9;
                case DESERT -> 6;
                default -> 0;
            };
        }
        return 0;
    }

    /**
     * First match wins; stone and tuff share slot 5, and any unlisted state gives 0.
     */
    private static int snowSurfaceSlot(BlockState state) {
        if (state.is(Blocks.SNOW_BLOCK)) {
            return 1;
        }
        if (state.is(Blocks.DIRT)) {
            return 2;
        }
        if (state.is(Blocks.COARSE_DIRT)) {
            return 3;
        }
        if (state.is(Blocks.GRAVEL)) {
            return 4;
        }
        if (state.is(Blocks.STONE) || state.is(Blocks.TUFF)) {
            return 5;
        }
        if (state.is(Blocks.MOSS_BLOCK)) {
            return 6;
        }
        if (state.is(Blocks.PODZOL)) {
            return 7;
        }
        if (state.is(Blocks.GRASS_BLOCK)) {
            return 8;
        }
        return 0;
    }

    /**
     * Skips the exposure test, so callers must have established exposure already. Fixed slots come
     * first, then per-biome noise variants; a state outside the biome's set gives 0.
     */
    static int surfaceSelectionOnVerifiedExposedState(
            BlockPos pos,
            BlockState state,
            DtcVisualBiome biome) {
        int additionSlot = additionalGroundSlot(state, biome);
        if (additionSlot > 0) {
            return additionSlot;
        }
        return switch (biome) {
            case PINE_FOREST -> state.is(Blocks.DIRT) ? 4
                    : state.is(Blocks.GRAVEL) ? 6
                    : state.is(Blocks.TUFF) ? 7
                    : !isPineSurfaceState(state) ? 0
                    : state.is(Blocks.STONE)
                    ? pineRockSurfaceVariant(pos.getX(), pos.getZ())
                    : pineSurfaceVariant(pos.getX(), pos.getZ());
            case BURNT_FOREST -> state.is(Blocks.DIRT) ? 4
                    : state.is(Blocks.PODZOL) ? 2
                    : isBurntSurfaceState(state)
                    ? burntSurfaceVariant(pos.getX(), pos.getZ())
                    : 0;
            case RADIOACTIVE_WASTELAND -> state.is(Blocks.PODZOL) ? 6
                    : isWastelandSurfaceState(state)
                    ? wastelandSurfaceVariant(pos.getX(), pos.getZ())
                    : 0;
            case DESERT -> desertSurfaceSelection(pos, state);
            case SNOW -> snowSurfaceSlot(state);
            default -> 0;
        };
    }

    /**
     * Dirt, gravel and tuff need exposure before taking their fixed slots; stone and coarse dirt
     * also need exposure, while grass, podzol and moss take a noise variant without any exposure
     * check.
     */
    private static int pineSurfaceSelection(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state) {
        if (state.is(Blocks.DIRT)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.TUFF)) {
            return DtcConnectedGround.exposed(level, pos)
                    ? surfaceSelectionOnVerifiedExposedState(
                            pos,
                            state,
                            DtcVisualBiome.PINE_FOREST)
                    : 0;
        }
        if (!isPineSurfaceState(state)
                || ((state.is(Blocks.STONE) || state.is(Blocks.COARSE_DIRT))
                        && !DtcConnectedGround.exposed(level, pos))) {
            return 0;
        }
        return state.is(Blocks.STONE)
                ? pineRockSurfaceVariant(pos.getX(), pos.getZ())
                : pineSurfaceVariant(pos.getX(), pos.getZ());
    }

    /**
     * Three samples at offset coordinates with different salts over 4-block cells give six
     * channels, each 0 to 65535; each channel plus its bias scores one variant and the highest
     * wins, with ties keeping the earlier variant because of the strict comparison.
     */
    static int pineSurfaceVariant(int x, int z) {
        long a = surfaceNoiseChannels(x, z, 1609587929392839161L, 2);
        long b = surfaceNoiseChannels(x + 3, z - 5, -6884282663029611473L, 2);
        long c = surfaceNoiseChannels(x - 7, z + 3, -1800455987208640293L, 2);
        int variant = 1;
        int bestScore = (int) (a >>> 32) + 9_000;
        int score = (int) a + 11_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 2;
        }
        score = (int) (b >>> 32) + 3_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 3;
        }
        score = (int) b - 9_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 4;
        }
        score = (int) (c >>> 32) - 7_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 5;
        }
        score = (int) c - 12_000;
        if (score > bestScore) {
            variant = 6;
        }
        // A separate, unsmoothed per-column hash overrides everything with variant 7 when its low
        // 16 bits are below 420, which is about 0.64 percent of columns.
        int needle = (int) (surfaceNoise(x, z, -8161530843051276573L) & 0xffffL);
        return needle < 420 ? 7 : variant;
    }

    /**
     * Both channels are centred to roughly -32768..32767 before scoring. At u = v = 0 variant 1
     * scores 4000 and variant 2 scores 4500, and no later score exceeds 4500, so the result is 2.
     */
    static int burntSurfaceVariant(int x, int z) {
        long coordinates = surfaceNoiseChannels(x, z, -3335678366873096957L, 2);
        int u = (int) (coordinates >>> 32) - 32_768;
        int v = (int) coordinates - 32_768;
        int variant = 1;
        int bestScore = u + 4_000;
        int score = v + 4_500;
        if (score > bestScore) {
            bestScore = score;
            variant = 2;
        }
        score = -u;
        if (score > bestScore) {
            bestScore = score;
            variant = 3;
        }
        score = -v - 10_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 4;
        }
        score = u + v - 10_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 5;
        }
        score = u - v - 22_000;
        return score > bestScore ? 6 : variant;
    }

    /**
     * Six directional scores on the centred channels. At u = v = 0 the first four scores are 0 and
     * u + v + 3000 scores 3000, which the last score only ties, so the result is 5.
     */
    static int wastelandSurfaceVariant(int x, int z) {
        long coordinates = surfaceNoiseChannels(x, z, -8306560040656073257L, 2);
        int u = (int) (coordinates >>> 32) - 32_768;
        int v = (int) coordinates - 32_768;
        int variant = 1;
        int bestScore = 2 * v;
        int score = 2 * u;
        if (score > bestScore) {
            bestScore = score;
            variant = 2;
        }
        score = -2 * u;
        if (score > bestScore) {
            bestScore = score;
            variant = 3;
        }
        score = -2 * v;
        if (score > bestScore) {
            bestScore = score;
            variant = 4;
        }
        score = u + v + 3_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 5;
        }
        score = -u - v + 3_000;
        return score > bestScore ? 6 : variant;
    }

    /**
     * Variant 1 is the default with a baseline score of 0; the others win only far from the
     * centre, for example variant 2 needs u + v above 23000.
     */
    static int desertSurfaceVariant(int x, int z) {
        long coordinates = surfaceNoiseChannels(x, z, -4126379630918253789L, 2);
        int u = (int) (coordinates >>> 32) - 32_768;
        int v = (int) coordinates - 32_768;
        int variant = 1;
        int bestScore = 0;
        int score = u + v - 23_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 2;
        }
        score = -u + v - 14_000;
        if (score > bestScore) {
            bestScore = score;
            variant = 3;
        }
        score = u - v - 25_000;
        return score > bestScore ? 4 : variant;
    }

    private static boolean isDesertSurfaceState(BlockState state) {
        return state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.TERRACOTTA)
                || state.is(Blocks.ORANGE_TERRACOTTA);
    }

    /**
     * Only sand and red sand use noise; the other desert states map to fixed slots, and unlisted
     * states give 0.
     */
    private static int desertSurfaceSelection(BlockPos pos, BlockState state) {
        if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)) {
            return desertSurfaceVariant(pos.getX(), pos.getZ());
        }
        if (state.is(Blocks.GRAVEL)) {
            return 2;
        }
        if (state.is(Blocks.TERRACOTTA) || state.is(Blocks.COARSE_DIRT)) {
            return 3;
        }
        if (state.is(Blocks.ORANGE_TERRACOTTA)) {
            return 4;
        }
        return 0;
    }

    /**
     * Uses the 8-block cell overload and only the high channel, then maps it into bands; for
     * example a score of 45000 falls in the band below 50500 and gives 2.
     */
    static int pineRockSurfaceVariant(int x, int z) {
        int score = (int) (surfaceNoiseChannels(x, z, -2643881736870682267L) >>> 32);
        if (score < 35_000) {
            return 7;
        }
        if (score < 44_000) return 6;
        if (score < 50_500) return 2;
        if (score < 56_500) return 3;
        return 4;
    }

    private static long surfaceNoiseChannels(int x, int z, long salt) {
        return surfaceNoiseChannels(x, z, salt, 3);
    }

    /**
     * Returns two smoothly interpolated channels packed into one long: the high 32 bits hold the
     * channel taken from noise bits 48 to 63, the low 32 bits the one from bits 16 to 31, each 0
     * to 65535. Only cellShift 2 and 3 are passed, so unitShift scales the in-cell offset to
     * eighths; for x = 5 with cellShift 2, x0 = 1 and the offset 1 becomes 2, giving weight 80 of
     * 512. The arithmetic shift floors negative coordinates, so x = -1 lands in cell -1 at offset
     * 3.
     */
    private static long surfaceNoiseChannels(int x, int z, long salt, int cellShift) {
        int x0 = x >> cellShift;
        int z0 = z >> cellShift;
        int cellSize = 1 << cellShift;
        int cellMask = cellSize - 1;
        int unitShift = 3 - cellShift;
        int tx = smoothWeight((x & cellMask) << unitShift);
        int tz = smoothWeight((z & cellMask) << unitShift);

        long topLeft = surfaceNoise(x0, z0, salt);
        long topRight = surfaceNoise(x0 + 1, z0, salt);
        long bottomLeft = surfaceNoise(x0, z0 + 1, salt);
        long bottomRight = surfaceNoise(x0 + 1, z0 + 1, salt);

        int uHigh = interpolateNoiseChannel(topLeft, topRight, bottomLeft, bottomRight, tx, tz, 48);
        int uLow = interpolateNoiseChannel(topLeft, topRight, bottomLeft, bottomRight, tx, tz, 16);
        // Masking the low channel stops sign extension from overwriting the high half.
        return (((long) uHigh) << 32) | (uLow & 0xffff_ffffL);
    }

    private static boolean isPineSurfaceState(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.STONE);
    }

    private static boolean isBurntSurfaceState(BlockState state) {
        return state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.STONE)
                || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.BASALT)
                || state.is(Blocks.GRAY_TERRACOTTA)
                || state.is(Blocks.BROWN_TERRACOTTA);
    }

    private static boolean isWastelandSurfaceState(BlockState state) {
        return state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.STONE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TERRACOTTA)
                || state.is(Blocks.GRAY_TERRACOTTA)
                || state.is(Blocks.BROWN_TERRACOTTA)
                || state.is(Blocks.ORANGE_TERRACOTTA)
                || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.RED_SAND);
    }

    /**
     * The cheap remapper and state checks run first; the level is read only at the few anchor
     * positions.
     */
    private int debrisVariant(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            DtcVisualBiome biome) {
        if (!remapper.hasDebrisParts(biome) || !isDebrisSurfaceState(state, biome)) {
            return 0;
        }
        int variant = debrisVariantAt(pos.getX(), pos.getZ(), biome);
        if (variant == 0) {
            return 0;
        }
        return isAirExposedSurface(level, pos) ? variant : 0;
    }

    /**
     * The block above must hold no fluid, be air and receive sky light above 0; any runtime
     * failure counts as not exposed.
     */
    private static boolean isAirExposedSurface(BlockAndTintGetter level, BlockPos pos) {
        try {
            BlockPos above = pos.above();
            return level.getFluidState(above).isEmpty()
                    && level.getBlockState(above).isAir()
                    && level.getBrightness(LightLayer.SKY, above) > 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Deterministic grid cells: each cell holds at most one debris position, anchored by seeded noise.
     */
    static int debrisVariantAt(int x, int z, DtcVisualBiome biome) {
        int cell = switch (biome) {
            case PINE_FOREST -> 7;
            case BURNT_FOREST -> 6;
            case RADIOACTIVE_WASTELAND -> 6;
            case DESERT -> 9;
            case SNOW -> 8;
            default -> 0;
        };
        if (cell == 0) {
            return 0;
        }
        long salt = switch (biome) {
            case PINE_FOREST -> -6884282663029611473L;
            case BURNT_FOREST -> -1800455987208640293L;
            case RADIOACTIVE_WASTELAND -> 2129725606500045391L;
            case DESERT -> -8161530843051276573L;
            case SNOW -> 6384245875588680899L;
            default -> 0L;
        };
        // floorDiv and floorMod keep cells aligned across negative coordinates; x = -1 with cell 6
        // gives cellX -1 and localX 5.
        int cellX = Math.floorDiv(x, cell);
        int cellZ = Math.floorDiv(z, cell);
        int localX = Math.floorMod(x, cell);
        int localZ = Math.floorMod(z, cell);
        long noise = surfaceNoise(cellX, cellZ, salt);
        // Anchors fall in 1..cell-2, never on a cell border; with cell 6 they lie in 1..4, so
        // anchors in neighbouring cells are at least 3 blocks apart along each axis.
        int anchorX = 1 + Math.floorMod((int) noise, cell - 2);
        int anchorZ = 1 + Math.floorMod((int) (noise >>> 32), cell - 2);
        if (localX != anchorX || localZ != anchorZ) {
            return 0;
        }
        // In pine forest one cell in four, chosen when bits 48 and 49 are zero, takes variants 9
        // to 12 from bits 52 and 53; everything else takes 1 to 8 from the top three bits.
        if (biome == DtcVisualBiome.PINE_FOREST && (((noise >>> 48) & 3L) == 0L)) {
            return 9 + (int) ((noise >>> 52) & 3L);
        }
        return 1 + (int) ((noise >>> 60) & 7L);
    }

    private static boolean isDebrisSurfaceState(BlockState state, DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> state.is(Blocks.GRASS_BLOCK)
                    || state.is(Blocks.PODZOL)
                    || state.is(Blocks.MOSS_BLOCK);
            case BURNT_FOREST -> state.is(Blocks.COARSE_DIRT)
                    || state.is(Blocks.GRAVEL);
            case RADIOACTIVE_WASTELAND -> state.is(Blocks.GRAVEL)
                    || state.is(Blocks.COARSE_DIRT);
            case DESERT -> state.is(Blocks.SAND) || state.is(Blocks.RED_SAND);
            case SNOW -> state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW);
            default -> false;
        };
    }

    /** 1 in 256 deterministic positions; stable rather than flickering. */
    static boolean isEmberPosition(BlockPos pos) {
        // Hashes the packed position including y, unlike the surface noise, which uses only x and
        // z.
        long value = pos.asLong() + -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        return (value & 0xffL) == 0L;
    }

    /**
     * Non-ground blocks and plain getters use the column biome. For ground blocks in a render view
     * the column biome wins when it has custom textures or no ground data exists; otherwise the
     * ground biome is used only when it has custom textures and the block is exposed. Failures
     * yield BASE.
     */
    private static DtcVisualBiome groundVisualBiome(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state) {
        if (!DtcConnectedGround.isGroundId(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return visualBiome(level, pos);
        }
        if (!(level instanceof DtcRenderBiomeView)) {
            return visualBiome(level, pos);
        }
        try {
            DtcRenderBiomeView view = (DtcRenderBiomeView) level;
            DtcVisualBiome column = view.dtc$getVisualBiome(pos);
            if (column.hasCustomTextures() || !view.dtc$hasGroundData(pos)) {
                return column;
            }
            DtcVisualBiome polygon = view.dtc$getGroundVisualBiome(pos, state);
            return polygon.hasCustomTextures()
                            && DtcConnectedGround.exposed(
                                    level,
                                    pos,
                                    state,
                                    new BlockPos.MutableBlockPos())
                    ? polygon
                    : column;
        } catch (RuntimeException ignored) {
            return DtcVisualBiome.BASE;
        }
    }

    /**
     * Render views and client levels each supply their own biome; any other getter, or any runtime
     * failure, yields BASE.
     */
    private static DtcVisualBiome visualBiome(BlockAndTintGetter level, BlockPos pos) {
        try {
            if (level instanceof DtcRenderBiomeView view) {
                return view.dtc$getVisualBiome(pos);
            }
            if (level instanceof ClientLevel clientLevel) {
                return DtcVisualBiome.fromPublicHolder(clientLevel.getBiomeManager().getBiome(pos));
            }
        } catch (RuntimeException ignored) {
            // Fall back to the base biome.
        }
        return DtcVisualBiome.BASE;
    }

    /**
     * 512 times the smoothstep of t/8, for t from 0 to 8; for example t = 4 gives 16 * 16 = 256,
     * exactly half of 512.
     */
    private static int smoothWeight(int t) {
        return t * t * (24 - 2 * t);
    }

    /**
     * Extracts the same 16-bit field from each corner, blends along x at the top and bottom, then
     * blends those two along z.
     */
    private static int interpolateNoiseChannel(
            long topLeft,
            long topRight,
            long bottomLeft,
            long bottomRight,
            int tx,
            int tz,
            int shift) {
        int top = interpolate(
                (int) ((topLeft >>> shift) & 0xffffL),
                (int) ((topRight >>> shift) & 0xffffL),
                tx);
        int bottom = interpolate(
                (int) ((bottomLeft >>> shift) & 0xffffL),
                (int) ((bottomRight >>> shift) & 0xffffL),
                tx);
        return interpolate(top, bottom, tz);
    }

    private static int interpolate(int a, int b, int t) {
        // Weighted average with t out of 512; a = 0, b = 1000, t = 256 gives 256000 >>> 9 = 500.
        // With 16-bit inputs the products stay within int range.
        return (a * (512 - t) + b * t) >>> 9;
    }

    private static long surfaceNoise(int x, int z, long salt) {
        // Stateless integer hash of x, z and salt; the int coordinates are widened to long and all
        // arithmetic wraps modulo 2^64.
        long value = x * -7046029288634856825L
                + z * -4417276706812531889L
                + salt;
        value = (value ^ (value >>> 29)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Bundles every per-position choice made by visualSelection for getModelData.
     */
    private record VisualSelection(
            DtcVisualBiome biome,
            int surfaceVariant,
            long connectedMask,
            int debrisVariant,
            int detailHeight,
            boolean embers,
            boolean baseSideExposed,
            int nativeEdges) {
    }

    /**
     * Cache key that compares the source part by identity and the remaining inputs by value; the
     * hash is computed once in the constructor because all fields are final.
     */
    private static final class PartKey {
        private final BlockStateModelPart part;
        private final DtcVisualBiome biome;
        private final int surfaceVariant;
        private final long connectedMask;
        private final boolean baseSideExposed;
        private final int nativeEdges;
        private final int hash;

        private PartKey(
                BlockStateModelPart part,
                DtcVisualBiome biome,
                int surfaceVariant,
                long connectedMask,
                boolean baseSideExposed,
                int nativeEdges) {
            this.part = part;
            this.biome = biome;
            this.surfaceVariant = surfaceVariant;
            this.connectedMask = connectedMask;
            this.baseSideExposed = baseSideExposed;
            this.nativeEdges = nativeEdges;
            int value = System.identityHashCode(part);
            value = 31 * value + biome.hashCode();
            value = 31 * value + surfaceVariant;
            value = 31 * value + Long.hashCode(connectedMask);
            value = 31 * value + Boolean.hashCode(baseSideExposed);
            this.hash = 31 * value + nativeEdges;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PartKey other)) {
                return false;
            }
            // The biome is compared with == because it is an enum constant.
            return part == other.part
                    && biome == other.biome
                    && surfaceVariant == other.surfaceVariant
                    && connectedMask == other.connectedMask
                    && baseSideExposed == other.baseSideExposed
                    && nativeEdges == other.nativeEdges;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}

/*
 * Generates 16x32 side sprites for a family of ground textures as a texture-atlas sprite source.
 * run resolves each material texture plus one rock texture, and skips the whole family if any
 * input is missing or animated. plan goes through every corner combination of the palette, merges
 * identical per-edge column recipes into numbered codes, and records which center slots each code
 * serves. Only codes that match centerSlots get a sprite named output/side_<code>. All sprites of
 * one run share a FamilyImages holder and a rejection flag, so inputs are checked once and a
 * single failure makes the sprites not yet built return null.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.sources.LazyLoadedImage;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * materials and rock are logical texture IDs that run turns into file paths. output is the prefix
 * of every generated sprite ID. mirroredLower flips which rock column each sprite column samples.
 * A non-empty centerSlots limits the sprites to recipes whose center mask contains one of these
 * 1-based slots.
 */
public record DtcStoneSideSource(
        List<ResourceLocation> materials, ResourceLocation rock, ResourceLocation output,
        boolean mirroredLower, List<Integer> centerSlots) implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Also serves as the stride of eight edges per tile in plan's arrays and as the upper bound of
     * a recipe slot.
     */
    private static final int MAX_MATERIAL_COUNT = 8;
    /**
     * Generated sprites are WIDTH x HEIGHT, while inputs must be 2*WIDTH x HEIGHT (32x32).
     * WIDTH*HEIGHT/32 gives the 16 columns of a recipe.
     */
    static final int WIDTH = 16;
    static final int HEIGHT = 32;
    public static final ResourceLocation TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_biomes", "stone_sides");
    /**
     * Rejects duplicates at decode time, matching the check the canonical constructor repeats for
     * direct construction.
     */
    private static final Codec<List<ResourceLocation>> MATERIALS_CODEC =
            ResourceLocation.CODEC.listOf(2, MAX_MATERIAL_COUNT).validate(materials ->
                    new HashSet<>(materials).size() == materials.size()
                            ? DataResult.success(materials)
                            : DataResult.error(() -> "Stone-side material IDs must be unique"));
    /**
     * Each slot lies in 1..8 here; the constructor then checks slots against the actual palette
     * size through centerMask.
     */
    private static final Codec<List<Integer>> CENTER_SLOTS_CODEC =
            Codec.intRange(1, MAX_MATERIAL_COUNT).listOf(1, MAX_MATERIAL_COUNT)
                    .validate(slots -> new HashSet<>(slots).size() == slots.size()
                            ? DataResult.success(slots)
                            : DataResult.error(() -> "Ground-side center slots must be unique"));
    /**
     * mirrored_lower defaults to false, and center_slots defaults to an empty list, which
     * centerMask treats as every slot.
     */
    public static final MapCodec<DtcStoneSideSource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    MATERIALS_CODEC.fieldOf("materials").forGetter(DtcStoneSideSource::materials),
                    ResourceLocation.CODEC.fieldOf("rock").forGetter(DtcStoneSideSource::rock),
                    ResourceLocation.CODEC.fieldOf("output").forGetter(DtcStoneSideSource::output),
                    Codec.BOOL.optionalFieldOf("mirrored_lower", false)
                            .forGetter(DtcStoneSideSource::mirroredLower),
                    CENTER_SLOTS_CODEC.optionalFieldOf("center_slots", List.of())
                            .forGetter(DtcStoneSideSource::centerSlots))
                    .apply(instance, DtcStoneSideSource::new));
    /**
     * Must be assigned before the atlas calls type(), which returns this field unchanged and so
     * gives null while it is unset.
     */
    public static SpriteSourceType TYPE;

    public DtcStoneSideSource(
            List<ResourceLocation> materials, ResourceLocation rock, ResourceLocation output) {
        this(materials, rock, output, false, List.of());
    }

    public DtcStoneSideSource(
            List<ResourceLocation> materials, ResourceLocation rock, ResourceLocation output,
            boolean mirroredLower) {
        this(materials, rock, output, mirroredLower, List.of());
    }

    /**
     * List.copyOf keeps later changes to the caller's lists out of the record and rejects null
     * elements.
     */
    public DtcStoneSideSource(
            final List<ResourceLocation> materials, final ResourceLocation rock,
            final ResourceLocation output, final boolean mirroredLower,
            final List<Integer> centerSlots) {
        final List<ResourceLocation> material = List.copyOf(
                Objects.requireNonNull(materials, "materials"));
        Objects.requireNonNull(rock, "rock");
        Objects.requireNonNull(output, "output");
        final List<Integer> centers = List.copyOf(
                Objects.requireNonNull(centerSlots, "centerSlots"));
        if (material.size() < 2 || material.size() > MAX_MATERIAL_COUNT
                || new HashSet<>(material).size() != material.size()) {
            throw new IllegalArgumentException(
                    "Ground-side source requires two to eight distinct materials");
        }
        // Called only to validate; the mask is discarded. For example, three materials with
        // centerSlots [4] throw here.
        centerMask(material.size(), centers);
        this.materials = material;
        this.rock = rock;
        this.output = output;
        this.mirroredLower = mirroredLower;
        this.centerSlots = centers;
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(
            final ResourceManager resourceManager, final SpriteSource.Output spriteOutput) {
        // The rock is appended last, and FamilyImages.generate relies on that order to tell the
        // rock from the materials.
        final List<ResourceLocation> required = new ArrayList<>(materials);
        required.add(rock);
        final List<ResourceLocation> imagePaths = new ArrayList<>(required.size());
        final List<Resource> resources = new ArrayList<>(required.size());
        for (final ResourceLocation logicalId : required) {
            final ResourceLocation imagePath = TEXTURE_ID_CONVERTER.idToFile(logicalId);
            final Optional<Resource> resource = resourceManager.getResource(imagePath);
            // One missing, animated or unreadable input returns before any sprite is added, so a
            // family is either registered in full or not at all.
            if (resource.isEmpty() || unsupportedMetadata(resource.get(), imagePath)) {
                LOGGER.warn(
                        "Skipping DTC stone-side family {}: unavailable/static input {}",
                        output, imagePath);
                return;
            }
            imagePaths.add(imagePath);
            resources.add(resource.get());
        }
        final Plan plan = plan(materials.size());
        final List<Integer> activeCodes = plan.activeCodes(centerSlots);
        // The sprite count becomes the reference count of each lazy image, because every
        // SideLoader releases the images once.
        final FamilyImages images = new FamilyImages(
                imagePaths, resources, activeCodes.size(), mirroredLower);
        // Shared by all loaders of this run, so that a failure in one stops the others.
        final AtomicBoolean rejected = new AtomicBoolean();
        for (final int code : activeCodes) {
            final ResourceLocation id = spriteId(output, code);
            spriteOutput.add(id, new SideLoader(id, plan.recipes().get(code), images, rejected));
        }
    }

    /**
     * For example, output ns:path with code 5 gives ns:path/side_5.
     */
    static ResourceLocation spriteId(final ResourceLocation output, final int code) {
        if (code < 0) {
            throw new IllegalArgumentException("Negative side recipe code");
        }
        return output.withSuffix("/side_" + code);
    }

    /**
     * Two passes. The first marks which (tile, edge) pairs need a side and for which center
     * values. The second builds one 16-column recipe per marked pair and deduplicates the recipes
     * into codes.
     */
    static Plan plan(final int materialCount) {
        if (materialCount < 2 || materialCount > MAX_MATERIAL_COUNT) {
            throw new IllegalArgumentException(
                    "Ground-side plan palette must contain 2..8 materials");
        }
        final int tiles = DtcGroundTransitionSource.tileCount(materialCount);
        // Holds one bitmask per tile and edge, at index tile*8+edge.
        final int[] required = new int[tiles * MAX_MATERIAL_COUNT];
        // Corner values run over 0..materialCount inclusive, so there are (n+1)^4 tuples. An edge
        // counts only when its source corner is non-zero and its destination corner is zero.
        for (int nw = 0; nw <= materialCount; nw++) {
            for (int ne = 0; ne <= materialCount; ne++) {
                for (int se = 0; se <= materialCount; se++) {
                    for (int sw = 0; sw <= materialCount; sw++) {
                        final int[] corners = {nw, ne, se, sw};
                        for (int edge = 0; edge < MAX_MATERIAL_COUNT; edge++) {
                            // Corners are ordered nw, ne, se, sw. For example, edge 0 pairs source
                            // sw (index 3) with destination ne (index 1).
                            final int source = switch (edge) {
                                case 0, 4 -> 3;
                                case 1, 6 -> 2;
                                case 2, 5 -> 1;
                                case 3, 7 -> 0;
                                default -> throw new AssertionError();
                            };
                            final int destination = switch (edge) {
                                case 0, 7 -> 1;
                                case 1, 5 -> 0;
                                case 2, 6 -> 3;
                                case 3, 4 -> 2;
                                default -> throw new AssertionError();
                            };
                            if (corners[source] != 0 && corners[destination] == 0) {
                                final int group = switch (edge) {
                                    case 0, 4 -> 0;
                                    case 1, 6 -> 1;
                                    case 2, 5 -> 3;
                                    case 3, 7 -> 2;
                                    default -> throw new AssertionError();
                                };
                                final int[] cells = switch (group) {
                                    case 0 -> new int[] {0, 1, 3, 4};
                                    case 1 -> new int[] {1, 2, 4, 5};
                                    case 2 -> new int[] {4, 5, 7, 8};
                                    case 3 -> new int[] {3, 4, 6, 7};
                                    default -> throw new AssertionError();
                                };
                                // Packs corner i into the 4-bit nibble cells[i]. For group 0, nw
                                // goes to nibble 0, ne to 1, se to 3 and sw to 4. Values up to 8
                                // fit in a nibble.
                                long field = 0;
                                for (int i = 0; i < 4; i++) {
                                    field |= ((long) corners[i]) << (cells[i] * 4);
                                }
                                final int normalized = DtcCornerGround.cornerCode(
                                        field, group, materialCount);
                                // A negative code here means this loop and cornerCode disagree, so
                                // it fails loudly instead of writing to a wrong index.
                                if (normalized < 0) {
                                    throw new IllegalStateException("Eligible raw tuple was rejected");
                                }
                                // Sets bit (source corner value), which places these masks in the
                                // same 1..n bit space that centerMask produces.
                                required[normalized * MAX_MATERIAL_COUNT + edge]
                                        |= 1 << corners[source];
                            }
                        }
                    }
                }
            }
        }

        // -1 marks a tile and edge pair with no recipe.
        final int[] bindings = new int[required.length];
        Arrays.fill(bindings, -1);
        // Insertion order numbers the codes 0, 1, 2 in tile-then-edge order, so the same palette
        // size always yields the same codes.
        final LinkedHashMap<EdgeRecipe, Integer> indexes = new LinkedHashMap<>();
        final List<Integer> centers = new ArrayList<>();
        for (int tile = 0; tile < tiles; tile++) {
            // Decodes the tile in base materialCount with corners[0] most significant. For n=3,
            // tile 5 gives corners {0,0,1,2}.
            int value = tile;
            final int[] corners = new int[4];
            for (int i = 3; i >= 0; i--) {
                corners[i] = value % materialCount;
                value /= materialCount;
            }
            for (int edge = 0; edge < MAX_MATERIAL_COUNT; edge++) {
                if (required[tile * MAX_MATERIAL_COUNT + edge] == 0) {
                    continue;
                }
                final List<Integer> slots = new ArrayList<>(WIDTH * HEIGHT / 32);
                // Each column takes the value of the corner that selectOwner picks at that
                // column's top pixel.
                for (int split = 0; split < WIDTH * HEIGHT / 32; split++) {
                    slots.add(corners[DtcGroundTransitionSource.selectOwner(
                            materialCount, corners[0], corners[1], corners[2], corners[3],
                            topX(edge, split), topY(edge, split))]);
                }
                final EdgeRecipe recipe = new EdgeRecipe(edge, slots);
                final Integer existing = indexes.get(recipe);
                // Equal recipes from different tiles share one code, and their center masks are
                // ORed together.
                final int code = existing != null ? existing : indexes.size();
                if (existing == null) {
                    indexes.put(recipe, code);
                    centers.add(0);
                }
                centers.set(code,
                        centers.get(code) | required[tile * MAX_MATERIAL_COUNT + edge]);
                bindings[tile * MAX_MATERIAL_COUNT + edge] = code;
            }
        }
        return new Plan(
                materialCount, bindings, List.copyOf(indexes.keySet()),
                centers.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Accepts palette sizes 2..9 and returns a bitmask over slots 1..n. An empty list selects
     * every slot: n=3 gives (1<<4)-2 = 0b1110. [1,3] gives 0b1010. A slot above n, a slot below 1
     * or a repeated slot throws.
     */
    static int centerMask(final int materialCount, final List<Integer> centerSlots) {
        if (materialCount < 2 || materialCount > MAX_MATERIAL_COUNT + 1) {
            throw new IllegalArgumentException("Invalid palette size");
        }
        if (centerSlots.isEmpty()) {
            return (1 << (materialCount + 1)) - 2;
        }
        int mask = 0;
        for (final int slot : centerSlots) {
            if (slot < 1 || slot > materialCount || (mask & (1 << slot)) != 0) {
                throw new IllegalArgumentException("Center slot outside palette or duplicated");
            }
            mask |= 1 << slot;
        }
        return mask;
    }

    /**
     * Value equality on edge and slots lets plan use a recipe as a map key to merge identical
     * sides.
     */
    record EdgeRecipe(int edge, List<Integer> slots) {
        EdgeRecipe(final int edge, final List<Integer> slots) {
            final List<Integer> copy = List.copyOf(slots);
            if (edge < 0 || edge >= MAX_MATERIAL_COUNT
                    || copy.size() != WIDTH * HEIGHT / 32
                    || copy.stream().anyMatch(slot -> slot < 0 || slot >= MAX_MATERIAL_COUNT)) {
                throw new IllegalArgumentException("Invalid stone half-side recipe");
            }
            this.edge = edge;
            this.slots = copy;
        }
    }

    /**
     * Immutable result of plan. bindings maps tile*8+edge to a code, and recipeCenters[code] is
     * the OR of the center masks of every pair bound to that code.
     */
    static final class Plan {
        private final int paletteSize;
        private final int[] bindings;
        private final List<EdgeRecipe> recipes;
        private final int[] recipeCenters;

        private Plan(final int paletteSize, final int[] bindings,
                final List<EdgeRecipe> recipes, final int[] recipeCenters) {
            this.paletteSize = paletteSize;
            this.bindings = bindings.clone();
            this.recipes = List.copyOf(recipes);
            this.recipeCenters = recipeCenters.clone();
        }

        int paletteSize() {
            return paletteSize;
        }

        List<EdgeRecipe> recipes() {
            return recipes;
        }

        /**
         * Returns codes in ascending order. For example, recipeCenters {2,4,6} with centerSlots
         * [2] (mask 4) gives codes 1 and 2.
         */
        List<Integer> activeCodes(final List<Integer> centerSlots) {
            final int centerMask = centerMask(paletteSize, centerSlots);
            final List<Integer> codes = new ArrayList<>();
            for (int code = 0; code < recipeCenters.length; code++) {
                if ((recipeCenters[code] & centerMask) != 0) {
                    codes.add(code);
                }
            }
            return List.copyOf(codes);
        }

        /**
         * Gives -1 for an out-of-range tile or edge, and also for an in-range pair that has no
         * recipe.
         */
        int code(final int tileIndex, final int edge) {
            return tileIndex < 0 || tileIndex >= bindings.length / MAX_MATERIAL_COUNT
                    || edge < 0 || edge >= MAX_MATERIAL_COUNT
                    ? -1
                    : bindings[tileIndex * MAX_MATERIAL_COUNT + edge];
        }
    }

    static NativeImage generate(
            final List<NativeImage> materials, final NativeImage rock,
            final EdgeRecipe recipe) {
        return generate(materials, rock, recipe, false);
    }

    /**
     * Checks the palette size, the recipe slots against the number of images supplied, and every
     * image. The caller owns and must close the returned image.
     */
    static NativeImage generate(
            final List<NativeImage> materials, final NativeImage rock,
            final EdgeRecipe recipe, final boolean mirroredLower) {
        final List<NativeImage> inputs = List.copyOf(materials);
        if (inputs.size() < 2 || inputs.size() > MAX_MATERIAL_COUNT
                || recipe.slots().stream().anyMatch(slot -> slot >= inputs.size())) {
            throw new IllegalArgumentException("Recipe material outside supplied palette");
        }
        inputs.forEach(DtcStoneSideSource::validateImage);
        validateImage(rock);
        return generateValidated(inputs, rock, recipe, mirroredLower);
    }

    // Callers must have validated the inputs; no checks are repeated here.
    private static NativeImage generateValidated(
            final List<NativeImage> materials, final NativeImage rock,
            final EdgeRecipe recipe, final boolean mirroredLower) {
        // Closed in the finally block if anything throws; on success ownership passes to the
        // caller.
        final NativeImage output = new NativeImage(NativeImage.Format.RGBA, WIDTH, HEIGHT, false);
        boolean success = false;
        try {
            for (int split = 0; split < WIDTH * HEIGHT / 32; split++) {
                final int material = recipe.slots().get(split);
                // Even edges take columns 0..15 of a 32-column run and odd edges take 16..31.
                // Example: edge 1, split 3 gives position 19, rock column 31-19 = 12 (19 if
                // mirrored), and a top start of ((3+16)&31, (16+16)&31) = (19, 0).
                final int position = split + ((recipe.edge() & 1) == 0 ? 0 : WIDTH);
                int rockMask = recipe.edge() >= 2 && recipe.edge() < 6 ? position : 31 - position;
                if (mirroredLower) {
                    rockMask = 31 - rockMask;
                }
                // Rows above the depth come from the material and the rest from the rock.
                final int depth = capDepth(position, material);
                // Adding WIDTH and masking with 31 wraps the start into the 32x32 material image.
                // + binds tighter than &.
                final int topStartX = topX(recipe.edge(), split) + WIDTH & 31;
                final int topStartY = topY(recipe.edge(), split) + WIDTH & 31;
                for (int y = 0; y < 32; y++) {
                    final int pixel;
                    if (y < depth) {
                        int x = topStartX;
                        int yy = topStartY;
                        // Edges 0-1 step down the material image, 2-3 up, 4-5 right and 6-7 left,
                        // wrapping at 32.
                        if (recipe.edge() < 2) {
                            yy += y;
                        } else if (recipe.edge() < 4) {
                            yy -= y;
                        } else if (recipe.edge() < 6) {
                            x += y;
                        } else {
                            x -= y;
                        }
                        pixel = materials.get(material).getPixelRGBA(x & 31, yy & 31);
                    } else {
                        pixel = rock.getPixelRGBA(rockMask, y);
                    }
                    final int converted = FastColor.ABGR32.fromArgb32(pixel);
                    output.setPixelRGBA(
                            split,
                            y,
                            FastColor.ABGR32.fromArgb32(converted));
                }
            }
            success = true;
            return output;
        } finally {
            if (!success) {
                output.close();
            }
        }
    }

    /**
     * Interpolates between hashed values 0..7 at every fourth position, then adds per-column
     * jitter 0..2, so depth stays in 6..15. Example: position 6 is segment 1, phase 2; with
     * first=4 and second=7, (8+14)/4 = 5, giving 11 to 13.
     */
    static int capDepth(final int position, final int material) {
        final int segment = position >> 2;
        final int phase = position & 3;
        final int first = (maskHash(segment, material) >>> 8) % 8;
        final int second = (maskHash(segment + 1, material) >>> 8) % 8;
        return 6 + (first * (4 - phase) + second * phase) / 4
                + ((maskHash(position + 113, material) >>> 8) % 3);
    }

    /**
     * Deterministic integer mixing, so the same position and material always give the same depth.
     * Multiplication overflow wraps as Java int arithmetic defines.
     */
    private static int maskHash(final int value, final int seed) {
        int hashed = value * 0x9e3779b9 ^ seed * 0x85ebca6b ^ 0x297a2d39;
        hashed = (hashed ^ (hashed >>> 16)) * 0x7feb352d;
        hashed = (hashed ^ (hashed >>> 15)) * 0x846ca68b;
        return hashed ^ (hashed >>> 16);
    }

    /**
     * x of a column's first material pixel before generateValidated adds WIDTH. Edges 4-7 fix x
     * and let y vary with split.
     */
    private static int topX(final int edge, final int split) {
        return switch (edge) {
            case 0, 2 -> WIDTH + split;
            case 1, 3 -> split;
            case 4, 5 -> WIDTH;
            case 6, 7 -> WIDTH - 1;
            default -> throw new IllegalArgumentException("edge " + edge);
        };
    }

    /**
     * y counterpart of topX. Edges 0-3 fix y and let x vary with split.
     */
    private static int topY(final int edge, final int split) {
        return switch (edge) {
            case 0, 1 -> WIDTH;
            case 2, 3 -> WIDTH - 1;
            case 4, 6 -> WIDTH + split;
            case 5, 7 -> split;
            default -> throw new IllegalArgumentException("edge " + edge);
        };
    }

    private static void validateImage(final NativeImage image) {
        if (image.format() != NativeImage.Format.RGBA || image.getWidth() != WIDTH * 2
                || image.getHeight() != HEIGHT) {
            throw new IllegalArgumentException("Stone-side input must be RGBA 32x32");
        }
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH * 2; x++) {
                // Only alpha is tested, and it stays in the top byte through the red/blue channel
                // swap.
                final int pixel = FastColor.ABGR32.fromArgb32(image.getPixelRGBA(x, y));
                if (FastColor.ARGB32.alpha(pixel) != 255) {
                    throw new IllegalArgumentException(
                            "Stone-side input must be fully opaque");
                }
            }
        }
    }

    private static boolean unsupportedMetadata(
            final Resource resource, final ResourceLocation id) {
        try {
            // An animation section or a metadata read failure both count as unsupported, so run
            // skips the family.
            return resource.metadata().getSection(AnimationMetadataSection.SERIALIZER).isPresent();
        } catch (final Exception exception) {
            LOGGER.warn("Unable to read stone-side metadata {}", id, exception);
            return true;
        }
    }

    /**
     * Holds the lazily loaded inputs of one family, materials first and rock last, shared by every
     * SideLoader of a run.
     */
    private static final class FamilyImages {
        private final LazyLoadedImage[] materials;
        private final boolean mirroredLower;
        /**
         * 0 means not yet checked, 1 validated and 2 rejected. Rejection is permanent.
         */
        private int state;

        private FamilyImages(
                final List<ResourceLocation> paths, final List<Resource> resources,
                final int activeSpriteCount, final boolean mirroredLower) {
            this.mirroredLower = mirroredLower;
            materials = new LazyLoadedImage[paths.size()];
            for (int i = 0; i < materials.length; i++) {
                materials[i] = new LazyLoadedImage(paths.get(i), resources.get(i), activeSpriteCount);
            }
        }

        /**
         * Synchronized so that the first loader validates every input, rock included, once. Later
         * loaders return at once or get the stored rejection.
         */
        private synchronized void validate() throws IOException {
            if (state == 1) {
                return;
            }
            if (state == 2) {
                throw new IOException("Stone-side family already rejected");
            }
            try {
                for (final LazyLoadedImage material : materials) {
                    validateImage(material.get());
                }
                state = 1;
            } catch (final IOException | RuntimeException exception) {
                state = 2;
                throw exception;
            }
        }

        /**
         * Skips checks because validate has already passed. The last array entry is the rock.
         */
        private NativeImage generate(final EdgeRecipe recipe) throws IOException {
            final List<NativeImage> supplied = new ArrayList<>(materials.length - 1);
            for (int i = 0; i < materials.length - 1; i++) {
                supplied.add(materials[i].get());
            }
            return generateValidated(
                    supplied, materials[materials.length - 1].get(), recipe, mirroredLower);
        }

        private void release() {
            for (final LazyLoadedImage material : materials) {
                material.release();
            }
        }
    }

    /**
     * Builds one sprite. It runs at most once, and releases its share of the family images whether
     * it builds the sprite or is discarded.
     */
    private static final class SideLoader implements SpriteSource.SpriteSupplier {
        private final ResourceLocation id;
        private final EdgeRecipe recipe;
        private final FamilyImages images;
        private final AtomicBoolean rejected;
        /**
         * Guards against a second apply or a discard after apply, so release runs at most once per
         * loader.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();

        private SideLoader(
                final ResourceLocation id, final EdgeRecipe recipe,
                final FamilyImages images, final AtomicBoolean rejected) {
            this.id = id;
            this.recipe = recipe;
            this.images = images;
            this.rejected = rejected;
        }

        @Override
        public @Nullable SpriteContents apply(final SpriteResourceLoader loader) {
            if (!consumed.compareAndSet(false, true)) {
                return null;
            }
            try {
                // Another loader of the family has already failed.
                if (rejected.get()) {
                    return null;
                }
                images.validate();
                final NativeImage generated = images.generate(recipe);
                // Rechecked after generation in case another loader failed meanwhile. The image is
                // closed because no SpriteContents takes it.
                if (rejected.get()) {
                    generated.close();
                    return null;
                }
                try {
                    // SpriteContents owns and closes the exact generated instance.
                    return new SpriteContents(
                            id, new FrameSize(WIDTH, HEIGHT), generated, ResourceMetadata.EMPTY);
                } catch (final RuntimeException exception) {
                    generated.close();
                    throw exception;
                }
            } catch (final IOException | RuntimeException exception) {
                // Only the first failure in a family is logged.
                if (rejected.compareAndSet(false, true)) {
                    LOGGER.warn("Rejecting DTC stone-side family containing {}", id, exception);
                }
                return null;
            } finally {
                // Runs on every path after consume, including the early null returns.
                images.release();
            }
        }

        @Override
        public void discard() {
            // Releases only if apply never ran, keeping the reference counts balanced.
            if (consumed.compareAndSet(false, true)) {
                images.release();
            }
        }
    }
}

/*
 * Builds a family of 32x32 ground transition sprites for the block atlas from a palette of 2 to 9
 * material textures. run decodes every material once into int pixel arrays, then registers one
 * lazy Loader per pair pattern, per material corner and per material side cap, all sharing those
 * arrays and rendering only when the atlas asks. The ids come from pairId, cornerId and capId,
 * which DtcGroundOverlays calls again to find the stitched sprites, so both sides depend on the
 * same naming and counts. A material that cannot be read skips the whole family with a warning.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;

public record DtcGroundOverlaySource(List<ResourceLocation> materials, ResourceLocation output)
        implements SpriteSource {
    public static final ResourceLocation TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_biomes", "ground_overlays");
    static final int SIZE = 32;
    private static final int PATTERNS = 14;

    /**
     * The codec applies the same palette rule as the constructor, so a bad palette fails as a
     * DataResult error during decoding instead of an exception.
     */
    public static final MapCodec<DtcGroundOverlaySource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ResourceLocation.CODEC.listOf().validate(values -> validPalette(values)
                            ? DataResult.success(List.copyOf(values))
                            : DataResult.error(() -> "Ground overlay palette requires 2..9 distinct materials"))
                            .fieldOf("materials").forGetter(DtcGroundOverlaySource::materials),
                    ResourceLocation.CODEC.fieldOf("output").forGetter(DtcGroundOverlaySource::output))
                    .apply(instance, DtcGroundOverlaySource::new));

    /**
     * Public mutable field; type() returns it as is, so it must be assigned before type() is
     * called.
     */
    public static SpriteSourceType TYPE;

    /**
     * Stores an immutable copy of materials and throws on a null list, a null output or a palette
     * that breaks the rule.
     */
    public DtcGroundOverlaySource {
        List<ResourceLocation> copy =
                List.copyOf(Objects.requireNonNull(materials, "materials"));
        Objects.requireNonNull(output, "output");
        if (!validPalette(copy)) {
            throw new IllegalArgumentException(
                    "Ground overlay palette requires 2..9 distinct materials");
        }
        materials = copy;
    }

    private static boolean validPalette(List<ResourceLocation> values) {
        // Requires 2 to 9 entries with no duplicate; 9 matches the highest index 8 the id builders
        // accept.
        return values.size() >= 2
                && values.size() <= 9
                && new HashSet<>(values).size() == values.size();
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    /**
     * Sprite count run registers for n materials: 14 patterns per unordered pair, plus 4 corners
     * and 12 caps (4 sides by 3 depths) per material. Example: n = 3 gives 14*3 + 12 + 36 = 90.
     */
    static int spriteCount(int materialCount) {
        return PATTERNS * materialCount * (materialCount - 1) / 2
                + 4 * materialCount + 12 * materialCount;
    }

    static ResourceLocation pairId(ResourceLocation output, int first, int second, int pattern) {
        // first must be strictly below second, so each unordered pair gets a single id; indices
        // run 0..8 to fit a palette of at most 9.
        if (first < 0 || second <= first || second > 8
                || pattern < 1 || pattern > PATTERNS) {
            throw new IllegalArgumentException("Invalid ground pair recipe");
        }
        return output.withSuffix("/pair_" + first + "_" + second + "_" + pattern);
    }

    static ResourceLocation cornerId(ResourceLocation output, int material, int corner) {
        if (material < 0 || material > 8 || corner < 0 || corner > 3) {
            throw new IllegalArgumentException("Invalid ground corner recipe");
        }
        return output.withSuffix("/corner_" + material + "_" + corner);
    }

    static ResourceLocation capId(ResourceLocation output, int material, int side, int depth) {
        if (material < 0 || material > 8 || side < 0 || side > 3 || depth < 1 || depth > 3) {
            throw new IllegalArgumentException("Invalid ground cap recipe");
        }
        return output.withSuffix("/cap_" + material + "_" + side + "_" + depth);
    }

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output sprites) {
        // Adds nothing unless DtcBiomesClientConfig.stitchGroundFamily(false) returns true.
        if (!DtcBiomesClientConfig.stitchGroundFamily(false)) return;
        int materialCount = materials.size();
        int[][] pixels = new int[materialCount][];
        // All materials are decoded before any sprite is added, so one failure leaves the family
        // with no sprites at all instead of a partial set.
        try {
            for (int material = 0; material < materialCount; material++) {
                // Each image is closed right after its pixels are copied out; the loaders keep
                // only the int arrays.
                try (var image = DtcGroundMaterialImages.read(resourceManager, materials.get(material))) {
                    pixels[material] = pixels(image);
                }
            }
        } catch (Exception exception) {
            LogUtils.getLogger().warn(
                    "Skipping unavailable/unsupported DTC ground overlay family {}", output, exception);
            return;
        }
        for (int first = 0; first < materialCount; first++)
            for (int second = first + 1; second < materialCount; second++)
                for (int pattern = 1; pattern <= PATTERNS; pattern++) {
                    ResourceLocation id = pairId(output, first, second, pattern);
                    // Loaders capture palette indices and the shared pixels array, not copies, so
                    // every sprite of the family reads the same decoded data.
                    sprites.add(id, new Loader(id, Kind.PAIR, first, second, pattern, pixels));
                }
        for (int material = 0; material < materialCount; material++) {
            for (int corner = 0; corner < 4; corner++) {
                ResourceLocation id = cornerId(output, material, corner);
                sprites.add(id, new Loader(id, Kind.CORNER, material, corner, 0, pixels));
            }
            for (int side = 0; side < 4; side++)
                for (int depth = 1; depth <= 3; depth++) {
                    ResourceLocation id = capId(output, material, side, depth);
                    sprites.add(id, new Loader(id, Kind.CAP, material, side, depth, pixels));
                }
        }
    }

    private static int[] pixels(NativeImage image) {
        if (image.getWidth() != SIZE || image.getHeight() != SIZE) {
            throw new IllegalArgumentException("Ground overlay material must be 32x32");
        }
        // Red and blue are swapped on read and swapped back in sprite, so the channel order
        // round-trips; alpha stays in the top byte either way, which cornerPixels and capPixels
        // rely on.
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                pixels[y * SIZE + x] =
                        FastColor.ABGR32.fromArgb32(image.getPixelRGBA(x, y));
        return pixels;
    }

    static int[] pairPixels(int[] first, int[] second, int pattern) {
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) {
                int index = y * SIZE + x;
                // DtcGroundPartition.covers decides per pixel which material shows: first fills
                // the covered region, second the rest.
                pixels[index] = DtcGroundPartition.covers(pattern, x, y)
                        ? first[index] : second[index];
            }
        return pixels;
    }

    static int[] cornerPixels(int[] material, int corner) {
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) {
                int index = y * SIZE + x;
                int color = material[index];
                // Keeps the colour everywhere but sets alpha to 255 only where
                // DtcGroundPartition.owner assigns the pixel to this corner and to 0 elsewhere,
                // giving a cutout of that corner's region.
                pixels[index] = DtcGroundPartition.owner(x, y) == corner
                        ? color | 0xff000000 : color & 0x00ffffff;
            }
        return pixels;
    }

    /**
     * Folds one edge strip of the top texture onto a side face: output column depth takes a
     * position along the edge, output row t takes the pixel t steps inward from that edge. covered
     * is a mask, 1 for edge positions owned by firstCorner(side), 2 for the others, 3 for both.
     */
    static int[] capPixels(int[] pixels, int sourceMaterial, int side, int covered) {
        int corner = DtcGroundPartition.firstCorner(side);
        int[] output = new int[SIZE * SIZE];
        for (int depth = 0; depth < SIZE; depth++) {
            // Sides 0 and 1 walk the edge in reverse, so output column 0 reads edge position 31
            // there and 0 on sides 2 and 3.
            int sourceDepth = side == 0 || side == 1 ? SIZE - 1 - depth : depth;
            // Selects mask bit 1 or 2 by which corner owns this edge position; the column is
            // opaque only if that bit is set in covered.
            boolean coveredDepth = (covered & (DtcGroundPartition.edgeOwner(
                    side, sourceDepth) == corner ? 1 : 2)) != 0;
            // capDepth limits how many rows of this column stay opaque, depending on position and
            // material.
            int capDepth = DtcStoneSideSource.capDepth(sourceDepth, sourceMaterial);
            for (int t = 0; t < SIZE; t++) {
                // Side 0 reads from row 0 downward, side 1 from the last column leftward, side 2
                // from the last row upward, side 3 from column 0 rightward. Example: side 0, depth
                // 0 reads pixels (31, t).
                int x = side == 0 || side == 2 ? sourceDepth : side == 1 ? SIZE - 1 - t : t;
                int y = side == 0 ? t : side == 2 ? SIZE - 1 - t : sourceDepth;
                int color = pixels[y * SIZE + x];
                int alpha = coveredDepth && t < capDepth ? 0xff000000 : 0;
                // Writes transposed: the edge position becomes the horizontal axis and the inward
                // distance the vertical axis of the sprite.
                output[t * SIZE + depth] = alpha | (color & 0x00ffffff);
            }
        }
        return output;
    }

    @Nullable
    static SpriteContents sprite(ResourceLocation id, int[] pixels,
            ImageAllocator allocator, SpriteFactory factory) {
        // The image is closed in finally unless factory.create returned, after which ownership
        // passes to the contents; any failure while filling or creating is logged and yields null,
        // so only that sprite is skipped.
        NativeImage image = allocator.allocate();
        boolean ownershipTransferred = false;
        try {
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++)
                    image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(pixels[y * SIZE + x]));
            SpriteContents contents = factory.create(id, image);
            ownershipTransferred = true;
            return contents;
        } catch (RuntimeException exception) {
            LogUtils.getLogger().warn("Skipping DTC ground overlay sprite {}", id, exception);
            return null;
        } finally {
            if (!ownershipTransferred) image.close();
        }
    }

    /**
     * Builds a corner loader over a single material with injectable allocator and factory; the
     * material index and corner are both fixed at 0.
     */
    static SpriteSource.SpriteSupplier cornerLoader(
            ResourceLocation id, int[] pixels, ImageAllocator allocator, SpriteFactory factory) {
        return new Loader(id, Kind.CORNER, 0, 0, 0,
                new int[][] {pixels}, allocator, factory);
    }

    @FunctionalInterface
    interface ImageAllocator {
        NativeImage allocate();
    }

    /**
     * Defaults used by run's loaders: a fresh 32x32 RGBA image and single-frame contents with
     * empty metadata.
     */
    static final ImageAllocator NATIVE_ALLOCATOR =
            () -> new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, false);
    static final SpriteFactory SPRITE_FACTORY =
            (id, image) -> new SpriteContents(id, new FrameSize(SIZE, SIZE),
                    image, ResourceMetadata.EMPTY);

    private enum Kind { PAIR, CORNER, CAP }

    /**
     * Deferred recipe for one sprite: PAIR renders with (first material, second material,
     * pattern), CORNER with (material, corner) and CAP with (material, side, covered mask).
     */
    private static final class Loader implements SpriteSource.SpriteSupplier {
        private final ResourceLocation id;
        private final Kind kind;
        private final int first;
        private final int second;
        private final int third;
        private final int[][] materials;
        private final ImageAllocator allocator;
        private final SpriteFactory factory;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Loader(ResourceLocation id, Kind kind, int first, int second, int third,
                int[][] materials) {
            this(id, kind, first, second, third, materials, NATIVE_ALLOCATOR, SPRITE_FACTORY);
        }

        private Loader(ResourceLocation id, Kind kind, int first, int second, int third,
                int[][] materials, ImageAllocator allocator, SpriteFactory factory) {
            this.id = id;
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.third = third;
            this.materials = materials;
            this.allocator = allocator;
            this.factory = factory;
        }

        @Override
        @Nullable
        public SpriteContents apply(SpriteResourceLoader loader) {
            // Renders at most once; after apply or discard, further calls return null.
            if (!consumed.compareAndSet(false, true)) return null;
            int[] rendered = switch (kind) {
                case PAIR -> pairPixels(materials[first], materials[second], third);
                case CORNER -> cornerPixels(materials[first], second);
                // first is passed both as the pixel source and as the material index that capDepth
                // reads.
                case CAP -> capPixels(materials[first], first, second, third);
            };
            return sprite(id, rendered, allocator, factory);
        }

        @Override
        public void discard() {
            consumed.set(true);
        }
    }

    @FunctionalInterface
    interface SpriteFactory {
        SpriteContents create(ResourceLocation id, NativeImage image);
    }
}

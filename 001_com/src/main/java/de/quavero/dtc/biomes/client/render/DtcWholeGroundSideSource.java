/*
 * Builds a family of 32x32 ground side sprites for a texture atlas from a palette of 2 to 9
 * material textures plus one side texture. run reads and validates every input, then generates one
 * image for each orientation (0..3), bottom slot and top slot. The images are numbered by code, so
 * sprite output/side_N matches the loop order. Each image reaches the atlas through a one-shot
 * ImageLoader that owns it until it becomes sprite contents or is discarded.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import java.io.IOException;
import java.util.ArrayList;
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

public record DtcWholeGroundSideSource(List<ResourceLocation> materials, ResourceLocation sideTexture,
        ResourceLocation output, boolean mirroredUv) implements SpriteSource {
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath(
            "b7_biomes", "whole_ground_sides");

    /**
     * Decoding rejects a palette with fewer than 2 or more than 9 entries, or with duplicates,
     * before the constructor runs; mirrored_uv may be omitted and then reads as false.
     */
    public static final MapCodec<DtcWholeGroundSideSource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    ResourceLocation.CODEC.listOf().validate(materials -> validPalette(materials)
                            ? DataResult.success(materials)
                            : DataResult.error(() -> "Whole-side palette requires 2..9 distinct materials"))
                            .fieldOf("materials").forGetter(DtcWholeGroundSideSource::materials),
                    ResourceLocation.CODEC.fieldOf("side_texture").forGetter(DtcWholeGroundSideSource::sideTexture),
                    ResourceLocation.CODEC.fieldOf("output").forGetter(DtcWholeGroundSideSource::output),
                    Codec.BOOL.optionalFieldOf("mirrored_uv", false)
                            .forGetter(DtcWholeGroundSideSource::mirroredUv))
                    .apply(instance, DtcWholeGroundSideSource::new));

    /**
     * Mutable and unset here; type() returns whatever has been assigned, so it is null until
     * something sets it.
     */
    public static SpriteSourceType TYPE;

    /**
     * List.copyOf detaches the record from the caller's list and fails on null entries; the
     * palette check runs on the copy, so later changes to the argument cannot bypass it.
     */
    public DtcWholeGroundSideSource {
        List<ResourceLocation> copy = List.copyOf(materials);
        if (!validPalette(copy)) {
            throw new IllegalArgumentException("Whole-side palette requires 2..9 distinct materials");
        }
        Objects.requireNonNull(sideTexture);
        Objects.requireNonNull(output);
        materials = copy;
    }

    public DtcWholeGroundSideSource(List<ResourceLocation> materials, ResourceLocation sideTexture,
            ResourceLocation output) {
        this(materials, sideTexture, output, false);
    }

    /**
     * Duplicates are found by comparing the list size with the size of a HashSet of it, so two
     * equal ResourceLocations make the palette invalid.
     */
    private static boolean validPalette(List<ResourceLocation> materials) {
        return materials.size() >= 2
                && materials.size() <= 9
                && new HashSet<>(materials).size() == materials.size();
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    /**
     * Mixed-radix index with orientation as the most significant digit and topSlot as the least,
     * giving values 0..4n²-1. Example: n=3, orientation 2, bottom 1, top 0 gives (2*3+1)*3+0 = 21.
     */
    static int code(int materialCount, int orientation, int bottomSlot, int topSlot) {
        if (materialCount < 2
                || materialCount > 9
                || orientation < 0
                || orientation > 3
                || bottomSlot < 0
                || bottomSlot >= materialCount
                || topSlot < 0
                || topSlot >= materialCount) {
            throw new IllegalArgumentException("Invalid whole-side recipe");
        }
        return (orientation * materialCount + bottomSlot) * materialCount + topSlot;
    }

    static ResourceLocation spriteId(ResourceLocation output, int code) {
        // 324 is 4*9*9, the count for the largest allowed palette; smaller palettes use only the
        // first 4n² codes.
        if (code < 0 || code >= 324) {
            throw new IllegalArgumentException("Invalid whole-side sprite code");
        }
        return output.withSuffix("/side_" + code);
    }

    @Override
    public void run(ResourceManager resourceManager, Output output) {
        // When the config flag is off, nothing is added to the atlas.
        if (!DtcBiomesClientConfig.stitchGroundFamily(true)) {
            return;
        }
        // Example: 3 materials give 4*3*3 = 36 sprites.
        int recipeCount = 4 * this.materials.size() * this.materials.size();
        List<NativeImage> source = new ArrayList<>(this.materials.size() + 1);
        List<NativeImage> outputs = new ArrayList<>(recipeCount);
        try {
            for (ResourceLocation material : this.materials) {
                source.add(read(resourceManager, material));
            }
            // The side texture goes last, so the first materials.size() entries line up with
            // palette slots.
            source.add(read(resourceManager, this.sideTexture));
            source.forEach(DtcBaseGroundSideSource::validate);
            List<NativeImage> materialImages = source.subList(0, this.materials.size());
            NativeImage sideImage = source.getLast();
            for (int orientation = 0; orientation < 4; orientation++) {
                for (int bottom = 0; bottom < this.materials.size(); bottom++) {
                    for (int top = 0; top < this.materials.size(); top++) {
                        // Nesting orientation, then bottom, then top appends images in the same
                        // order that code numbers them, so the list index equals the sprite code
                        // used below.
                        outputs.add(generateValidated(
                                materialImages, sideImage, orientation, bottom, top, this.mirroredUv));
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure while reading, validating or generating drops the whole family: images
            // built so far are closed and no sprite is registered.
            outputs.forEach(NativeImage::close);
            LogUtils.getLogger().warn(
                    "Skipping unavailable/unsupported DTC whole-side family {}", this.output, exception);
            return;
        } finally {
            // Source images are only read during generation, so they are closed on both the
            // success and failure paths.
            source.forEach(NativeImage::close);
        }
        // Each generated image is passed to the atlas once, wrapped in a loader that now owns it.
        for (int index = 0; index < recipeCount; index++) {
            ResourceLocation id = spriteId(this.output, index);
            output.add(id, new ImageLoader(id, outputs.get(index)));
        }
    }

    private static NativeImage read(ResourceManager resourceManager, ResourceLocation id)
            throws IOException {
        return DtcGroundMaterialImages.read(resourceManager, id);
    }

    static NativeImage generate(List<NativeImage> materials, NativeImage sideTexture,
            int orientation, int bottomSlot, int topSlot) {
        return generate(materials, sideTexture, orientation, bottomSlot, topSlot, false);
    }

    /**
     * Checks its arguments by copying the list, rejecting bad slot indices through code and
     * validating every image before delegating; run skips this because it validates the inputs
     * once for all recipes.
     */
    static NativeImage generate(List<NativeImage> materials, NativeImage sideTexture,
            int orientation, int bottomSlot, int topSlot, boolean mirrored) {
        List<NativeImage> copy = List.copyOf(materials);
        code(copy.size(), orientation, bottomSlot, topSlot);
        copy.forEach(DtcBaseGroundSideSource::validate);
        DtcBaseGroundSideSource.validate(sideTexture);
        return generateValidated(copy, sideTexture, orientation, bottomSlot, topSlot, mirrored);
    }

    private static NativeImage generateValidated(List<NativeImage> materials, NativeImage sideTexture,
            int orientation, int bottomSlot, int topSlot, boolean mirrored) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
        try {
            for (int x = 0; x < 32; x++) {
                // depthCoord reverses the column for orientations 0 and 1; mirrored flips that
                // choice, so with mirrored on, orientations 2 and 3 are reversed instead.
                int depthCoord = ((orientation == 0 || orientation == 1) ^ mirrored) ? 31 - x : x;
                // Position on the top face along the edge this side borders
                int edgeX = orientation == 1 ? 31 : orientation == 3 ? 0 : depthCoord;
                int edgeY = orientation == 0 ? 0 : orientation == 2 ? 31 : depthCoord;
                // For even orientations the second and third slot arguments are topSlot then
                // bottomSlot; for odd ones they are swapped.
                int material = DtcGroundTransitionSource.wholeMaterialAt(materials.size(),
                        bottomSlot, (orientation & 1) == 0 ? topSlot : bottomSlot,
                        (orientation & 1) == 0 ? bottomSlot : topSlot, topSlot,
                        edgeX, edgeY);
                // ownCap is how many rows from the top of this column are taken from the material;
                // the remaining rows come from the side texture.
                int ownCap = DtcStoneSideSource.capDepth(depthCoord, material);
                for (int y = 0; y < 32; y++) {
                    // Rows read along a line into the material texture: orientation 0 reads column
                    // depthCoord from the top edge down, orientation 2 from the bottom edge up,
                    // and orientations 1 and 3 read row depthCoord from the right or left edge
                    // inward.
                    int sourceX = orientation == 1 ? 31 - y : orientation == 3 ? y : depthCoord;
                    int sourceY = orientation == 0 ? y : orientation == 2 ? 31 - y : depthCoord;
                    int pixel = y < ownCap
                            ? FastColor.ABGR32.fromArgb32(materials.get(material).getPixelRGBA(sourceX, sourceY))
                            : FastColor.ABGR32.fromArgb32(sideTexture.getPixelRGBA(x, y));
                    image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(pixel));
                }
            }
            return image;
        } catch (RuntimeException exception) {
            // The half-built image is closed so its native memory is freed before the exception
            // propagates.
            image.close();
            throw exception;
        }
    }

    /**
     * The consumed flag makes apply and discard mutually exclusive: whichever wins the
     * compareAndSet takes ownership of the image, so it is either turned into sprite contents or
     * closed, and only once.
     */
    private record ImageLoader(ResourceLocation id, NativeImage image, AtomicBoolean consumed)
            implements SpriteSupplier {
        private ImageLoader(ResourceLocation id, NativeImage image) {
            this(id, image, new AtomicBoolean());
        }

        @Override
        public @Nullable SpriteContents apply(SpriteResourceLoader loader) {
            if (!this.consumed.compareAndSet(false, true)) {
                // A second call, or a call after discard, yields no sprite.
                return null;
            }
            try {
                return new SpriteContents(this.id, new FrameSize(32, 32), this.image, ResourceMetadata.EMPTY);
            } catch (RuntimeException exception) {
                // If SpriteContents construction fails, the loader still owns the image and frees
                // it.
                this.image.close();
                throw exception;
            }
        }

        @Override
        public void discard() {
            if (this.consumed.compareAndSet(false, true)) {
                this.image.close();
            }
        }
    }
}

/*
 * Loads the opaque ground textures that feed the ground overlay atlas source. A material id first
 * passes through sourceTexture, which redirects a few b7_biomes biome sand and snow ids to the
 * matching minecraft block texture. read then fetches the file, rejects animated textures, checks
 * format, size and opacity, and doubles a redirected 16x16 image to 32x32 by copying each pixel
 * into a 2x2 block. Shared wraps one resource with a reference count, so several holders decode it
 * once and the last release closes it.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;

final class DtcGroundMaterialImages {
    private DtcGroundMaterialImages() {
    }

    static ResourceLocation sourceTexture(ResourceLocation material) {
        // Only b7_biomes ids can be redirected; any other namespace comes back unchanged.
        if (!material.getNamespace().equals("b7_biomes")) return material;
        // The -1 limit keeps trailing empty segments, so a path ending in a slash has more than
        // four parts and is left alone. Example: block/biome/desert/sand becomes minecraft
        // block/sand, while block/biome/desert/grass and block/biome/swamp/sand stay as given.
        String[] parts = material.getPath().split("/", -1);
        if (parts.length != 4 || !parts[0].equals("block") || !parts[1].equals("biome"))
            return material;
        boolean vanillaFamily = switch (parts[2]) {
            case "pine_forest", "burnt_forest", "radioactive_wasteland", "desert", "snow" -> true;
            default -> false;
        };
        return vanillaFamily && (parts[3].equals("sand") || parts[3].equals("snow"))
                ? ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + parts[3])
                : material;
    }

    static ResourceLocation textureFile(ResourceLocation material) {
        // Applies the redirect before the atlas id converter turns the sprite id into a texture
        // file path, so redirected ids resolve to the minecraft file.
        return SpriteSource.TEXTURE_ID_CONVERTER.idToFile(sourceTexture(material));
    }

    static NativeImage read(ResourceManager manager, ResourceLocation material) throws IOException {
        ResourceLocation file = textureFile(material);
        // A missing file becomes an IOException naming the converted path instead of an empty
        // Optional.
        return read(manager.getResource(file).orElseThrow(
                () -> new IOException("Missing ground material " + file)), material);
    }

    private static NativeImage read(Resource resource, ResourceLocation material) throws IOException {
        // Textures with animation metadata are rejected before any pixel data is decoded.
        if (resource.metadata().getSection(AnimationMetadataSection.SERIALIZER).isPresent()) {
            throw new IOException("Animated ground material is unsupported: "
                    + textureFile(material));
        }
        NativeImage image;
        try (InputStream input = resource.open()) {
            image = NativeImage.read(input);
        }
        // Redirected ids load a 16x16 texture, while direct ids must already be SIZE (32) square.
        boolean remapped = !sourceTexture(material).equals(material);
        try {
            validate(image, remapped ? 16 : DtcGroundOverlaySource.SIZE);
        } catch (RuntimeException exception) {
            image.close();
            throw exception;
        }
        if (!remapped) return image;
        // try-with-resources closes the 16x16 source whether the upscaled copy is built or fails.
        try (image) {
            NativeImage upscaled = new NativeImage(
                    NativeImage.Format.RGBA, 32, 32, false);
            try {
                for (int y = 0; y < 32; y++)
                    for (int x = 0; x < 32; x++)
                        upscaled.setPixelRGBA(x, y, image.getPixelRGBA(x >> 1, y >> 1));
                return upscaled;
            } catch (RuntimeException exception) {
                // Only the new image is closed here; the outer try closes the source.
                upscaled.close();
                throw exception;
            }
        }
    }

    private static void validate(NativeImage image, int size) {
        if (image.format() != NativeImage.Format.RGBA || image.getWidth() != size
                || image.getHeight() != size) {
            throw new IllegalArgumentException(
                    "Ground material must be RGBA " + size + "x" + size);
        }
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (FastColor.ARGB32.alpha(FastColor.ABGR32.fromArgb32(
                        image.getPixelRGBA(x, y))) != 255) {
                    throw new IllegalArgumentException("Ground material must be fully opaque");
                }
    }

    /**
     * Decodes one resource lazily and hands the same image to a fixed number of holders; the image
     * is closed once release has been called as many times as the starting count.
     */
    static final class Shared {
        private final ResourceLocation logical;
        private final Resource resource;
        private int references;
        @Nullable private NativeImage image;

        Shared(ResourceLocation logical, Resource resource, int references) {
            this.logical = Objects.requireNonNull(logical);
            this.resource = Objects.requireNonNull(resource);
            if (references <= 0) {
                throw new IllegalArgumentException("Positive image reference count required");
            }
            this.references = references;
        }

        /**
         * Decodes on the first call and returns the same image afterwards; closing belongs to
         * release, and a call after the final release throws instead of decoding again.
         */
        synchronized NativeImage get() throws IOException {
            if (references == 0) {
                throw new IOException("Ground material was already released: " + logical);
            }
            if (image == null) image = read(resource, logical);
            return image;
        }

        synchronized void release() {
            if (references == 0) {
                throw new IllegalStateException(
                        "Ground material released too often: " + logical);
            }
            // The last release closes and drops the image; any further release throws
            // IllegalStateException.
            if (--references == 0) {
                if (image != null) image.close();
                image = null;
            }
        }
    }
}

/*
 * Implements an atlas sprite source that reads a 32x32 opaque top texture and a 32x32 opaque side
 * texture. From them it composes side sprites whose rows above a cap depth copy one border of the
 * top, turned by each of four rotations. run builds every image first and registers them only if
 * all succeed; on failure it closes what it made and logs a warning. Each registered image goes
 * through a one-shot loader. spriteId and wholeSpriteId name the outputs. topRotation maps a baked
 * top quad back to the rotation index those ids use.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.util.FastColor;

import org.jspecify.annotations.Nullable;

/**
 * Side source for blocks whose top uses the generic BASE-ground material.
 * For each of the four top rotations it generates eight 16x32 side sprites,
 * or four 32x32 whole-face sprites when {@code wholeFace} is set.
 */
public record DtcBaseGroundSideSource(ResourceLocation top, ResourceLocation side, ResourceLocation output, boolean wholeFace) implements SpriteSource {
    /**
     * Matches the codec, where an absent whole_face field also means false.
     */
    public DtcBaseGroundSideSource(ResourceLocation top, ResourceLocation side, ResourceLocation output) {
        this(top, side, output, false);
    }
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("b7_biomes", "base_ground_sides");
    /**
     * Equals 4 rotations times 8 sides. In whole-face mode only 16 images are made, so the value
     * serves just as the list's starting capacity.
     */
    static final int SPRITE_COUNT = 32;
    public static final MapCodec<DtcBaseGroundSideSource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("top").forGetter(DtcBaseGroundSideSource::top),
            ResourceLocation.CODEC.fieldOf("side").forGetter(DtcBaseGroundSideSource::side),
            ResourceLocation.CODEC.fieldOf("output").forGetter(DtcBaseGroundSideSource::output),
            Codec.BOOL.optionalFieldOf("whole_face", Boolean.FALSE).forGetter(DtcBaseGroundSideSource::wholeFace)
    ).apply(instance, DtcBaseGroundSideSource::new));
    /**
     * type() returns whatever is stored here, which is null until this field is assigned.
     */
    public static SpriteSourceType TYPE;

    @Override public SpriteSourceType type() { return TYPE; }
    /**
     * Example: output ns:grass, rot 2, side 5 gives ns:grass/rotation_2/side_5.
     */
    static ResourceLocation spriteId(ResourceLocation output, int rot, int side) {
        if (rot < 0 || rot > 3 || side < 0 || side > 7) throw new IllegalArgumentException("Invalid BASE edge");
        return output.withSuffix("/rotation_" + rot + "/side_" + side);
    }
    /**
     * Example: output ns:grass, rot 1, face 3 gives ns:grass/whole_rotation_1/side_3.
     */
    static ResourceLocation wholeSpriteId(ResourceLocation output, int rot, int face) {
        if (rot < 0 || rot > 3 || face < 0 || face > 3) throw new IllegalArgumentException("Invalid whole BASE edge");
        return output.withSuffix("/whole_rotation_" + rot + "/side_" + face);
    }

    @Override public void run(ResourceManager resources, Output output) {
        // Images are added in rotation-major order, so the second loop finds each one at rotation
        // * faces + face. Example: rotation 2, face 5, with 8 faces, is index 21.
        List<NativeImage> generated = new ArrayList<>(SPRITE_COUNT);
        int faces = wholeFace ? 4 : 8;
        try (NativeImage topImg = read(resources, top); NativeImage sideImg = read(resources, side)) {
            validate(topImg);
            validate(sideImg);
            for (int rotation = 0; rotation < 4; rotation++) {
                for (int face = 0; face < faces; face++) {
                    generated.add(wholeFace ? generateWhole(topImg, sideImg, rotation, face) : generate(topImg, sideImg, rotation, face));
                }
            }
        } catch (Exception exc) {
            // A missing file, a wrong size or format, or a translucent pixel closes every image
            // made so far. None of the family's sprites is registered, and the atlas load
            // continues.
            generated.forEach(NativeImage::close);
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC BASE-side family {}", this.output, exc);
            return;
        }
        // Registration starts only after every image exists, so a family is all-or-nothing.
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int face = 0; face < faces; face++) {
                ResourceLocation id = wholeFace ? wholeSpriteId(this.output, rotation, face) : spriteId(this.output, rotation, face);
                output.add(id, new ImageLoader(id, generated.get(rotation * faces + face)));
            }
        }
    }

    private static NativeImage read(ResourceManager resources, ResourceLocation id) throws IOException {
        return DtcGroundMaterialImages.read(resources, id);
    }
    static void validate(NativeImage image) {
        if (image.format() != NativeImage.Format.RGBA || image.getWidth() != 32 || image.getHeight() != 32)
            throw new IllegalArgumentException("BASE-side input must be RGBA 32x32");
        // getPixelRGBA yields ABGR, so it is converted to ARGB before the alpha is read. The
        // loop's swapped x/y still covers all 1024 pixels.
        for (int u = 0; u < 32; u++) for (int v = 0; v < 32; v++)
            if (FastColor.ARGB32.alpha(FastColor.ABGR32.fromArgb32(image.getPixelRGBA(v, u))) != 0xFF)
                throw new IllegalArgumentException("BASE-side input must be opaque");
    }
    /**
     * Builds one 16-wide half of a side sprite. Bit 0 of edge picks the left or right half of the
     * top border. Edges 0–1 read the top border at v=0, 2–3 the one at v=31, 4–5 the one at u=0
     * and 6–7 the one at u=31. Trace for edge 3 and u=4: texture is 20 and vertical is 20, so row
     * 0 reads top (20,31) before rotation.
     */
    static NativeImage generate(NativeImage top, NativeImage side, int rotation, int edge) {
        // Rejects out-of-range rotation/edge values.
        spriteId(TYPE_ID, rotation, edge);
        NativeImage result = new NativeImage(NativeImage.Format.RGBA, 16, 32, false);
        try {
            for (int u = 0; u < 16; u++) {
                int texture = u + (edge & 1) * 16;
                // The side column is mirrored (31 - texture) for edges 0, 1, 6 and 7.
                int vertical = edge >= 2 && edge < 6 ? texture : 31 - texture;
                int depth = DtcStoneSideSource.capDepth(texture, 0);
                for (int v = 0; v < 32; v++) {
                    int topU = edge < 4 ? texture : edge < 6 ? v : 31 - v;
                    int topV = edge < 2 ? v : edge < 4 ? 31 - v : texture;
                    int outU = rotateU(rotation, topU, topV, 31);
                    int outV = rotateV(rotation, topU, topV, 31);
                    // Rows above the depth sample the top texture; the rest sample the side
                    // texture. fromArgb32 only swaps red and blue, so applying it twice writes the
                    // sampled pixel back unchanged.
                    int color = v < depth ? FastColor.ABGR32.fromArgb32(top.getPixelRGBA(outU, outV))
                            : FastColor.ABGR32.fromArgb32(side.getPixelRGBA(vertical, v));
                    result.setPixelRGBA(u, v, FastColor.ABGR32.fromArgb32(color));
                }
            }
            return result;
        } catch (RuntimeException exc) { result.close(); throw exc; }
    }
    /**
     * Builds a full 32x32 face. Face 0 reads the top border at v=0 mirrored, 1 the one at u=31, 2
     * the one at v=31 and 3 the one at u=0. The side texture is always sampled at column u.
     */
    static NativeImage generateWhole(NativeImage top, NativeImage side, int rotation, int face) {
        // Rejects out-of-range rotation/face values.
        wholeSpriteId(TYPE_ID, rotation, face);
        validate(top);
        validate(side);
        NativeImage result = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
        try {
            for (int u = 0; u < 32; u++) {
                int vertical = face == 0 || face == 1 ? 31 - u : u;
                int depth = DtcStoneSideSource.capDepth(vertical, 0);
                for (int v = 0; v < 32; v++) {
                    int rawU = face == 0 || face == 2 ? vertical : face == 1 ? 31 - v : v;
                    int rawV = face == 0 ? v : face == 1 || face == 3 ? vertical : 31 - v;
                    int outU = rotateU(rotation, rawU, rawV, 31);
                    int outV = rotateV(rotation, rawU, rawV, 31);
                    int color = v < depth ? FastColor.ABGR32.fromArgb32(top.getPixelRGBA(outU, outV))
                            : FastColor.ABGR32.fromArgb32(side.getPixelRGBA(u, v));
                    result.setPixelRGBA(u, v, FastColor.ABGR32.fromArgb32(color));
                }
            }
            return result;
        } catch (RuntimeException exc) { result.close(); throw exc; }
    }
    /**
     * Turns (u,v) by quarter steps: rotation 1 gives (v, max-u), 2 gives (max-u, max-v), 3 gives
     * (max-v, u). Example with max 31: (0,5) under rotation 1 becomes (5,31). Callers only pass
     * rotations 0–3.
     */
    private static int rotateU(int rotation, int u, int v, int max) { return switch (rotation) {case 0 -> u;case 1 -> v;case 2 -> max - u;case 3 -> max - v;default -> throw new AssertionError();}; }
    private static int rotateV(int rotation, int u, int v, int max) { return switch (rotation) {case 0 -> v;case 1 -> max - u;case 2 -> max - v;case 3 -> u;default -> throw new AssertionError();}; }

    /** Rotation whose UV layout the unit top quad uses, or -1 if none matches. */
    static int topRotation(BakedQuad quad) {
        if (!DtcCornerQuadGeometry.supported(quad)) return -1;
        var p0 = quad.position(0); var p1 = quad.position(1); var p2 = quad.position(2);
        // Takes the x/z cross product of the first three corners. A zero or negative value means a
        // degenerate or oppositely wound quad, which is rejected.
        float area = (p1.z() - p0.z()) * (p2.x() - p0.x()) - (p1.x() - p0.x()) * (p2.z() - p0.z());
        if (area <= 0f) return -1;
        for (int index = 0; index < 4; index++) {
            var a = quad.position(index);
            // + binds tighter than &, so this is (index+1)&3, which wraps corner 3 back to 0. Each
            // edge must have a Manhattan length of exactly 1.
            var b = quad.position(index + 1 & 3);
            if (Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z()) != 1f) return -1;
        }
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        // For each rotation, corner (x,z) is turned with max 1 and compared by exact float
        // equality to the sprite's UV at that corner. Example: corner (1,0) under rotation 1
        // expects the sprite UV at (0,0). The first rotation that matches wins.
        for (int rotation = 0; rotation < 4; rotation++) {
            boolean matches = true;
            for (int index = 0; index < 4; index++) {
                var pos = quad.position(index);
                long uv = quad.packedUV(index);
                matches &= UVPair.unpackU(uv) == sprite.getU(rotateU(rotation, (int) pos.x(), (int) pos.z(), 1))
                        && UVPair.unpackV(uv) == sprite.getV(rotateV(rotation, (int) pos.x(), (int) pos.z(), 1));
            }
            if (matches) return rotation;
        }
        return -1;
    }

    /**
     * The consumed flag hands the image to exactly one owner. Either apply wraps it in
     * SpriteContents, or discard closes it; never both. A second apply returns null.
     */
    private record ImageLoader(ResourceLocation id, NativeImage image, AtomicBoolean consumed) implements SpriteSupplier {
        private ImageLoader(ResourceLocation id, NativeImage image) { this(id, image, new AtomicBoolean()); }
        @Nullable @Override public SpriteContents apply(SpriteResourceLoader loader) {
            if (!consumed.compareAndSet(false, true)) return null;
            try {
                // Frame height 32 makes a single frame of either 16x32 or 32x32. If construction
                // throws, the image is closed here. consumed is already set by then, so a later
                // discard does not close it a second time.
                return new SpriteContents(id, new FrameSize(image.getWidth(), 32), image, ResourceMetadata.EMPTY);
            } catch (RuntimeException exc) { image.close(); throw exc; }
        }
        public void discard() { if (consumed.compareAndSet(false, true)) image.close(); }
    }
}

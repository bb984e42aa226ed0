/*
 * Holds one quad as a record of four positions, four packed UVs, its face, draw settings, and
 * per-vertex normals and colours, and converts it to and from the vanilla vertex array.
 * fromVanilla slices the array in strides of eight ints, and toVanilla writes them back in the
 * same slots. Both use the per-vertex accessors. Those accessors accept only vertex indices 0 to
 * 3.
 */
package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A quad in the newer record shape: four positions, four packed UVs ({@link UVPair}), its face,
 * its material, and per-vertex normals and colours. Converts to and from the 1.21.1 vertex array
 * (8 ints a vertex: x, y, z, colour, u, v, light, normal).
 */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo,
        BakedNormals bakedNormals, BakedColors bakedColors) {
    /**
     * Vertex i starts at int i * 8, so a quad's array holds 32 ints.
     */
    private static final int STRIDE = 8;

    /**
     * Any index outside 0..3 throws IndexOutOfBoundsException rather than wrapping.
     */
    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /** The chunk layer the quad is drawn in. */
    public RenderType layer() {
        // The layer lives in the material info, so a quad has no layer of its own to keep in step.
        return materialInfo.layer();
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /** The quad of a 1.21.1 model, drawn in the given chunk layer. */
    public static BakedQuad fromVanilla(net.minecraft.client.renderer.block.model.BakedQuad quad, RenderType layer) {
        // Positions and UVs are float bits stored in the int array, so they are reinterpreted with
        // intBitsToFloat. Colour and normal ints are copied unchanged.
        int[] v = quad.getVertices();
        Vector3f[] positions = new Vector3f[4];
        long[] uvs = new long[4];
        int[] colors = new int[4];
        int[] normals = new int[4];
        for (int i = 0; i < 4; i++) {
            int o = i * STRIDE;
            positions[i] = new Vector3f(Float.intBitsToFloat(v[o]), Float.intBitsToFloat(v[o + 1]), Float.intBitsToFloat(v[o + 2]));
            colors[i] = v[o + 3];
            // The two atlas UV floats of a vertex are packed into one long by UVPair.
            uvs[i] = UVPair.pack(Float.intBitsToFloat(v[o + 4]), Float.intBitsToFloat(v[o + 5]));
            normals[i] = v[o + 7];
        }
        // Translucent layers get the translucent item sheet. Every other layer, solid or cutout,
        // falls back to the cutout block sheet.
        RenderType itemType = layer == ChunkSectionLayer.TRANSLUCENT ? Sheets.translucentItemSheet() : Sheets.cutoutBlockSheet();
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3], uvs[0], uvs[1], uvs[2], uvs[3],
                quad.getDirection(), new MaterialInfo(quad.getSprite(), layer, itemType, quad.getTintIndex(), quad.isShade(),
                quad.getLightEmission(), quad.hasAmbientOcclusion()),
                new BakedNormals(normals[0], normals[1], normals[2], normals[3]),
                new BakedColors(colors[0], colors[1], colors[2], colors[3]));
    }

    /**
     * Writes each vertex back into a fresh 32-int array at the same offsets fromVanilla read.
     * Positions use floatToRawIntBits, so their bits come back exactly as read.
     */
    public net.minecraft.client.renderer.block.model.BakedQuad toVanilla() {
        int[] v = new int[4 * STRIDE];
        for (int i = 0; i < 4; i++) {
            int o = i * STRIDE;
            Vector3fc p = position(i);
            v[o] = Float.floatToRawIntBits(p.x());
            v[o + 1] = Float.floatToRawIntBits(p.y());
            v[o + 2] = Float.floatToRawIntBits(p.z());
            v[o + 3] = bakedColors.color(i);
            v[o + 4] = Float.floatToRawIntBits(UVPair.unpackU(packedUV(i)));
            v[o + 5] = Float.floatToRawIntBits(UVPair.unpackV(packedUV(i)));
            v[o + 7] = bakedNormals.normal(i);
        }
        // Only the sprite, tint, shading, light and occlusion fields reach the vanilla quad. The
        // chunk layer and item render type are not carried over.
        return new net.minecraft.client.renderer.block.model.BakedQuad(v, materialInfo.tintIndex(), direction, materialInfo.sprite(),
                materialInfo.shade(), materialInfo.lightEmission(), materialInfo.ambientOcclusion());
    }

    /** How the quad is drawn: sprite, chunk layer, item render type, tint, shading, light and ambient occlusion. */
    public record MaterialInfo(TextureAtlasSprite sprite, RenderType layer, RenderType itemRenderType, int tintIndex, boolean shade,
            int lightEmission, boolean ambientOcclusion) {
        public static final int FLAG_TRANSLUCENT = 1;
        public static final int FLAG_TINTED = 2;

        /**
         * Bit 1 marks a translucent layer, and bit 2 marks any tint index other than -1. For
         * example, a tinted quad with tint index 0 on the translucent layer gives 1 | 2 = 3.
         */
        public int flags() {
            return (layer == ChunkSectionLayer.TRANSLUCENT ? FLAG_TRANSLUCENT : 0) | (tintIndex != -1 ? FLAG_TINTED : 0);
        }
    }

    /** Per-vertex normals packed as three signed bytes (x, y, z). */
    public record BakedNormals(int normal0, int normal1, int normal2, int normal3) {
        /**
         * Each int packs the normal's x, y and z as signed bytes, as the vanilla array's normal
         * slot expects.
         */
        public int normal(int vertex) {
            return switch (vertex) {
                case 0 -> normal0;
                case 1 -> normal1;
                case 2 -> normal2;
                case 3 -> normal3;
                default -> throw new IndexOutOfBoundsException(vertex);
            };
        }
    }

    /** Per-vertex colours (ABGR, -1 for white). */
    public record BakedColors(int color0, int color1, int color2, int color3) {
        /**
         * Each int is the vertex colour written as is into the vanilla colour slot, with -1
         * meaning untinted white.
         */
        public int color(int vertex) {
            return switch (vertex) {
                case 0 -> color0;
                case 1 -> color1;
                case 2 -> color2;
                case 3 -> color3;
                default -> throw new IndexOutOfBoundsException(vertex);
            };
        }
    }
}

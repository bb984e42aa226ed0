/*
 * Rewrites the flat top-face quads of a block model so ground textures can be applied per corner
 * or across the whole face. split cuts a full unit top face into four half-size quads, each with
 * its own corner sprite. whole and wholeOverlay re-texture a face by projecting its x and z onto a
 * sprite. supported and supportsWhole decide which quads split and whole accept; those two methods
 * hand back refused quads unchanged.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.util.List;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class DtcCornerQuadGeometry {
    /**
     * Used to recognise the tops of vanilla snow layers, which lie below y = 1.
     */
    private static final ResourceLocation NATIVE_SNOW =
        ResourceLocation.withDefaultNamespace("block/snow");

    private DtcCornerQuadGeometry() {
    }

    /**
     * Only an upward quad at y = 1 with one colour and one normal passes. Each vertex sets bit x +
     * 2z, so the four unit corners set bits 0 to 3, and a repeated corner leaves a bit unset.
     */
    static boolean supported(final BakedQuad quad) {
        if (quad.direction() != Direction.UP) {
            return false;
        }
        int quadrants = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            final Vector3fc position = quad.position(vertex);
            if (position.y() != 1f
                || position.x() != 0f && position.x() != 1f
                || position.z() != 0f && position.z() != 1f
                || quad.bakedColors().color(vertex) != quad.bakedColors().color(0)
                || quad.bakedNormals().normal(vertex) != quad.bakedNormals().normal(0)
            ) {
                return false;
            }
            quadrants |= 1 << ((int) position.x() + 2 * (int) position.z());
        }
        return quadrants == 0b1111;
    }

    /**
     * The u and v offsets make each quarter read the opposite half of its sprite. The NW quarter
     * covers 0 to 0.5 in x and z but reads 0.5 to 1, so each sprite sits centred on its block
     * corner.
     */
    static List<BakedQuad> split(
        final BakedQuad quad,
        final TextureAtlasSprite northWest,
        final TextureAtlasSprite northEast,
        final TextureAtlasSprite southEast,
        final TextureAtlasSprite southWest
    ) {
        if (!supported(quad)) {
            return List.of(quad);
        }
        return List.of(
            quarter(quad, northWest, 0f, 0f, 0.5f, 0.5f),
            quarter(quad, northEast, 0.5f, 0f, -0.5f, 0.5f),
            quarter(quad, southEast, 0.5f, 0.5f, -0.5f, -0.5f),
            quarter(quad, southWest, 0f, 0.5f, 0.5f, -0.5f)
        );
    }

    /**
     * Also accepts a vanilla snow-layer top whose y * 8 is a whole number from 1 to 7; y = 0.375
     * gives 3 layers. Either form must then pass outwardUnitBoundary.
     */
    static boolean supportsWhole(final BakedQuad quad) {
        if (!supported(quad)) {
            final TextureAtlasSprite sprite = quad.materialInfo().sprite();
            if (quad.direction() != Direction.UP
                || sprite == null
                || !NATIVE_SNOW.equals(sprite.contents().name())
            ) {
                return false;
            }
            final float y = quad.position(0).y();
            final float layers = y * 8f;
            // These negated comparisons also reject a NaN height.
            if (!(layers >= 1f)
                || !(layers < 8f)
                || layers != (int) layers
            ) {
                return false;
            }
            int quadrants = 0;
            for (int vertex = 0; vertex < 4; vertex++) {
                final Vector3fc position = quad.position(vertex);
                if (position.y() != y
                    || position.x() != 0f && position.x() != 1f
                    || position.z() != 0f && position.z() != 1f
                    || quad.bakedColors().color(vertex) != quad.bakedColors().color(0)
                    || quad.bakedNormals().normal(vertex) != quad.bakedNormals().normal(0)
                ) {
                    return false;
                }
                quadrants |= 1 << ((int) position.x() + 2 * (int) position.z());
            }
            if (quadrants != 0b1111) {
                return false;
            }
        }
        return outwardUnitBoundary(quad);
    }

    static BakedQuad whole(
        final BakedQuad quad,
        final TextureAtlasSprite sprite
    ) {
        return whole(quad, sprite, quad);
    }

    /**
     * Re-textures only when proof passes supportsWhole and quad shares its direction and its very
     * vertex objects (!= compares references). The one-argument form meets this by being its own
     * proof; otherwise the quad comes back unchanged.
     */
    static BakedQuad whole(
        final BakedQuad quad,
        final TextureAtlasSprite sprite,
        final BakedQuad proof
    ) {
        if (!supportsWhole(proof) || quad.direction() != proof.direction()) {
            return quad;
        }
        for (int vertex = 0; vertex < 4; vertex++) {
            if (quad.position(vertex) != proof.position(vertex)) {
                return quad;
            }
        }
        final BakedQuad.MaterialInfo material = quad.materialInfo();
        if (sprite == null) {
            throw new IllegalStateException("A sprite is required for whole ground UVs");
        }
        if (material.layer() == null || material.itemRenderType() == null) {
            throw new IllegalStateException("Complete ground material is required before baking");
        }
        // The material is reused when the sprite is unchanged; otherwise it is copied with only
        // the sprite swapped.
        return new BakedQuad(
            quad.position(0),
            quad.position(1),
            quad.position(2),
            quad.position(3),
            wholeUv(quad.position(0), sprite),
            wholeUv(quad.position(1), sprite),
            wholeUv(quad.position(2), sprite),
            wholeUv(quad.position(3), sprite),
            quad.direction(),
            sprite == material.sprite()
                ? material
                : new BakedQuad.MaterialInfo(
                    sprite,
                    material.layer(),
                    material.itemRenderType(),
                    material.tintIndex(),
                    material.shade(),
                    material.lightEmission(),
                    material.ambientOcclusion()
                ),
            quad.bakedNormals(),
            quad.bakedColors()
        );
    }

    /**
     * Keeps the geometry, normals, colours, tint, shade, light emission and ambient occlusion, but
     * always uses the cutout layer and the cutout block sheet; no shape check is made.
     */
    static BakedQuad wholeOverlay(final BakedQuad quad, final TextureAtlasSprite sprite) {
        if (sprite == null) {
            throw new IllegalStateException("An overlay sprite is required");
        }
        final BakedQuad.MaterialInfo material = quad.materialInfo();
        return new BakedQuad(
            quad.position(0),
            quad.position(1),
            quad.position(2),
            quad.position(3),
            wholeUv(quad.position(0), sprite),
            wholeUv(quad.position(1), sprite),
            wholeUv(quad.position(2), sprite),
            wholeUv(quad.position(3), sprite),
            quad.direction(),
            new BakedQuad.MaterialInfo(
                sprite,
                ChunkSectionLayer.CUTOUT,
                Sheets.cutoutBlockSheet(),
                material.tintIndex(),
                material.shade(),
                material.lightEmission(),
                material.ambientOcclusion()
            ),
            quad.bakedNormals(),
            quad.bakedColors()
        );
    }

    /**
     * Each edge, wrapping from the last vertex to the first, must step exactly 1 along x or z. The
     * cross product then fixes the order: (0,0), (0,1), (1,1) gives 1*1 - 0*1 = 1 > 0, while the
     * reverse order gives -1.
     */
    private static boolean outwardUnitBoundary(final BakedQuad quad) {
        for (int vertex = 0; vertex < 4; vertex++) {
            final Vector3fc start = quad.position(vertex);
            final Vector3fc end = quad.position((vertex + 1) & 3);
            if (Math.abs(start.x() - end.x()) + Math.abs(start.z() - end.z())
                != 1f) {
                return false;
            }
        }
        final Vector3fc first = quad.position(0);
        final Vector3fc second = quad.position(1);
        final Vector3fc third = quad.position(2);
        final float winding = (second.z() - first.z()) * (third.x() - first.x())
            - (second.x() - first.x()) * (third.z() - first.z());
        return winding > 0f;
    }

    /**
     * Height is ignored, so a snow-layer top at any y is textured like a full face.
     */
    private static long wholeUv(
        final Vector3fc position,
        final TextureAtlasSprite sprite
    ) {
        return UVPair.pack(
            sprite.getU(position.x()),
            sprite.getV(position.z())
        );
    }

    /**
     * Vertices follow the vanilla top-face order, and each one samples the sprite at its own x and
     * z plus (u, v).
     */
    private static BakedQuad quarter(
        final BakedQuad quad,
        final TextureAtlasSprite sprite,
        final float minX,
        final float minZ,
        final float u,
        final float v
    ) {
        final BakedQuad.MaterialInfo material = quad.materialInfo();
        if (sprite == null) {
            throw new IllegalStateException("A sprite has to be set on this quad before UVs are manipulated");
        }
        if (material.layer() == null) {
            throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad before baking");
        }
        if (material.itemRenderType() == null) {
            throw new IllegalStateException("An item RenderType has to be set on this quad before baking");
        }
        final float maxX = minX + 0.5f;
        final float maxZ = minZ + 0.5f;
        return new BakedQuad(
            position(quad, minX, minZ),
            position(quad, minX, maxZ),
            position(quad, maxX, maxZ),
            position(quad, maxX, minZ),
            UVPair.pack(
                sprite.getU(minX + u),
                sprite.getV(minZ + v)
            ),
            UVPair.pack(
                sprite.getU(minX + u),
                sprite.getV(maxZ + v)
            ),
            UVPair.pack(
                sprite.getU(maxX + u),
                sprite.getV(maxZ + v)
            ),
            UVPair.pack(
                sprite.getU(maxX + u),
                sprite.getV(minZ + v)
            ),
            Direction.UP,
            sprite == material.sprite()
                ? material
                : new BakedQuad.MaterialInfo(
                    sprite,
                    material.layer(),
                    material.itemRenderType(),
                    material.tintIndex(),
                    material.shade(),
                    material.lightEmission(),
                    material.ambientOcclusion()
                ),
            quad.bakedNormals(),
            quad.bakedColors()
        );
    }

    /**
     * Reuses the source quad's vertex object at (x, 1, z) so shared corners keep their identity;
     * midpoints such as (0.5, 1, 0) get a new vector.
     */
    private static Vector3fc position(
        final BakedQuad quad,
        final float x,
        final float z
    ) {
        final Vector3f expected = new Vector3f(x, 1f, z);
        for (int vertex = 0; vertex < 4; vertex++) {
            final Vector3fc actual = quad.position(vertex);
            if (actual.equals(expected)) {
                return actual;
            }
        }
        return expected;
    }
}

/*
 * Recognises horizontal full-block side quads and rebuilds them with other sprites. split turns
 * one side into two half-width quads: the first covers the lateral range 0 to 0.5 with the upper
 * sprite, and the second covers 0.5 to 1 with the lower one. whole retextures the side with a
 * single sprite through MutableQuad. supported gates both. lowerUvOrientation also requires the
 * standard or mirrored UV layout, and whole checks it first. Quads that fail these checks come
 * back unchanged.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class DtcStoneSideQuadGeometry {
    private DtcStoneSideQuadGeometry() {
    }

    /**
     * A quad passes only if it faces north, south, west or east and lies in the face plane. Its
     * four corners must be distinct, with lateral and y each 0 or 1, and share one color and one
     * normal. Consecutive vertices must be edge neighbours, and the winding must face outward.
     */
    static boolean supported(BakedQuad quad) {
        Direction side = quad.direction();
        if (side != Direction.NORTH && side != Direction.SOUTH
                && side != Direction.WEST && side != Direction.EAST) {
            return false;
        }
        boolean alongX = side == Direction.NORTH || side == Direction.SOUTH;
        // South and east faces lie at depth 1, north and west faces at depth 0.
        float fixed = side == Direction.SOUTH || side == Direction.EAST ? 1F : 0F;
        int cells = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            float lateral = alongX ? position.x() : position.z();
            float depth = alongX ? position.z() : position.x();
            if (depth != fixed || (lateral != 0F && lateral != 1F)
                    || (position.y() != 0F && position.y() != 1F)
                    || quad.bakedColors().color(vertex) != quad.bakedColors().color(0)
                    || quad.bakedNormals().normal(vertex) != quad.bakedNormals().normal(0)) {
                return false;
            }
            // Each corner sets one bit, lateral + 2 * y: (0,0) sets 1, (1,0) sets 2, (0,1) sets 4
            // and (1,1) sets 8. 0xF at the end means all four corners were seen.
            int cell = 1 << ((int) lateral + 2 * (int) position.y());
            if ((cells & cell) != 0) return false;
            cells |= cell;
            Vector3fc next = quad.position((vertex + 1) & 3);
            float nextLateral = alongX ? next.x() : next.z();
            // Neighbouring vertices must differ by exactly 1 in one coordinate, so the vertices go
            // around the square and never jump along a diagonal.
            if (Math.abs(nextLateral - lateral) + Math.abs(next.y() - position.y()) != 1F) return false;
        }

        Vector3fc first = quad.position(0);
        Vector3fc second = quad.position(1);
        Vector3fc third = quad.position(2);
        float widthA = alongX ? second.x() - first.x() : second.z() - first.z();
        float widthB = alongX ? third.x() - first.x() : third.z() - first.z();
        // crossY is the depth component of the cross product of edges 0→1 and 0→2. For north
        // vertices (1,1), (1,0), (0,0), widthA is 0, widthB is -1 and crossY is -1, and stepZ -1
        // makes outward 1, which passes.
        float crossY = widthA * (third.y() - first.y()) - (second.y() - first.y()) * widthB;
        float outward = alongX
                ? crossY * side.getStepZ()
                : -crossY * side.getStepX();
        return cells == 0xF && outward > 0F;
    }

    /**
     * Returns 0 when U follows the usual direction for the side, 1 when U is mirrored, and -1
     * otherwise. V must equal getV(1 - y) in every case, so that y 1 takes the sprite's top edge.
     */
    static int lowerUvOrientation(BakedQuad quad) {
        if (!supported(quad)) return -1;
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        Direction side = quad.direction();
        boolean alongX = side == Direction.NORTH || side == Direction.SOUTH;
        // North and east faces run U opposite to the lateral coordinate. A north vertex at x 1,
        // for example, expects getU(0).
        boolean depthStart = side == Direction.NORTH || side == Direction.EAST;
        boolean normal = true;
        boolean mirrored = true;
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            float lateral = alongX ? position.x() : position.z();
            float expectedLateral = depthStart ? 1F - lateral : lateral;
            long packed = quad.packedUV(vertex);
            if (UVPair.unpackV(packed) != sprite.getV(1F - position.y())) return -1;
            float u = UVPair.unpackU(packed);
            normal &= u == sprite.getU(expectedLateral);
            mirrored &= u == sprite.getU(1F - expectedLateral);
        }
        return normal ? 0 : mirrored ? 1 : -1;
    }

    static List<BakedQuad> split(BakedQuad quad, TextureAtlasSprite upper,
                                 TextureAtlasSprite lower) {
        if (!supported(quad)) return List.of(quad);
        // The first half uses the upper sprite over lateral 0 to 0.5, and the second uses the
        // lower sprite over 0.5 to 1.
        return List.of(half(quad, upper, 0F), half(quad, lower, 0.5F));
    }

    static BakedQuad whole(BakedQuad quad, TextureAtlasSprite lower) {
        // Unlike split, this also requires a recognised UV orientation; otherwise the quad is
        // returned unchanged.
        if (lowerUvOrientation(quad) < 0) return quad;
        if (lower == null) throw new IllegalStateException("A whole-side sprite is required");
        BakedQuad.MaterialInfo material = quad.materialInfo();
        if (material.layer() == null || material.itemRenderType() == null) {
            throw new IllegalStateException("A whole-side render material is required");
        }
        return new MutableQuad().setFrom(quad)
                .setSpriteAndMoveUv(lower, material.layer(), material.itemRenderType()).toBakedQuad();
    }

    /**
     * Positions are squeezed into one lateral half, but UVs are computed from the original
     * positions, so the sprite's full width stretches over the half. The MaterialInfo is reused
     * when the sprite is unchanged.
     */
    private static BakedQuad half(BakedQuad quad, TextureAtlasSprite sprite, float lowerV) {
        BakedQuad.MaterialInfo mutable = quad.materialInfo();
        if (sprite == null) {
            throw new IllegalStateException("A sprite has to be set on this quad before UVs are manipulated");
        }
        if (mutable.layer() == null) {
            throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad before baking");
        }
        if (mutable.itemRenderType() == null) {
            throw new IllegalStateException("An item RenderType has to be set on this quad before baking");
        }
        boolean alongX = quad.direction() == Direction.NORTH || quad.direction() == Direction.SOUTH;
        return new BakedQuad(
                position(quad.position(0), alongX, lowerV),
                position(quad.position(1), alongX, lowerV),
                position(quad.position(2), alongX, lowerV),
                position(quad.position(3), alongX, lowerV),
                uv(quad.position(0), sprite, alongX),
                uv(quad.position(1), sprite, alongX),
                uv(quad.position(2), sprite, alongX),
                uv(quad.position(3), sprite, alongX),
                quad.direction(),
                sprite == mutable.sprite() ? mutable : new BakedQuad.MaterialInfo(sprite, mutable.layer(),
                        mutable.itemRenderType(), mutable.tintIndex(), mutable.shade(),
                        mutable.lightEmission(), mutable.ambientOcclusion()),
                quad.bakedNormals(), quad.bakedColors());
    }

    /**
     * With lowerV 0.5, lateral 1 stays 1 and the source vector is returned, while lateral 0
     * becomes 0.5. With lowerV 0, lateral 0 stays and lateral 1 becomes 0.5.
     */
    private static Vector3fc position(Vector3fc source, boolean alongX, float lowerV) {
        float coordinate = alongX ? source.x() : source.z();
        float destination = coordinate * 0.5F + lowerV;
        if (coordinate == destination) return source;
        return alongX
                ? new Vector3f(destination, source.y(), source.z())
                : new Vector3f(source.x(), source.y(), destination);
    }

    private static long uv(Vector3fc source, TextureAtlasSprite sprite, boolean alongX) {
        float lateral = alongX ? source.x() : source.z();
        // North faces lie at z = 0 and east faces at x = 1; both run U opposite to the lateral
        // coordinate.
        boolean reversed = alongX ? source.z() == 0F : source.x() == 1F;
        // V uses 1 - y, so the top of the face maps to the sprite's top edge.
        return UVPair.pack(sprite.getU(reversed ? 1F - lateral : lateral), sprite.getV(1F - source.y()));
    }
}

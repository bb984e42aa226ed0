package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * A quad under construction. UVs are kept relative to the current sprite (0..1 across it), so
 * changing the sprite moves them onto the new one; {@link #toBakedQuad} resolves them in the atlas.
 * Faces use the block-model UV layout: up u = x, v = z; down u = x, v = 1 - z; north u = 1 - x;
 * south u = x; west u = z; east u = 1 - z; v = 1 - y on the sides.
 */
public final class MutableQuad {
    private final Vector3f[] positions = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private final float[] u = new float[4];
    private final float[] v = new float[4];
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] normals = new int[4];
    private Direction direction;
    private TextureAtlasSprite sprite;
    private RenderType layer;
    private RenderType itemRenderType;
    private int tintIndex = -1;
    private boolean shade = true;
    private int lightEmission;
    private boolean ambientOcclusion = true;

    public MutableQuad setFrom(BakedQuad quad) {
        BakedQuad.MaterialInfo material = quad.materialInfo();
        sprite = material.sprite();
        layer = material.layer();
        itemRenderType = material.itemRenderType();
        tintIndex = material.tintIndex();
        shade = material.shade();
        lightEmission = material.lightEmission();
        ambientOcclusion = material.ambientOcclusion();
        direction = quad.direction();
        for (int i = 0; i < 4; i++) {
            positions[i].set(quad.position(i));
            long uv = quad.packedUV(i);
            u[i] = fraction(UVPair.unpackU(uv), sprite.getU0(), sprite.getU1());
            v[i] = fraction(UVPair.unpackV(uv), sprite.getV0(), sprite.getV1());
            colors[i] = quad.bakedColors().color(i);
            normals[i] = quad.bakedNormals().normal(i);
        }
        return this;
    }

    private static float fraction(float value, float from, float to) {
        return to == from ? 0.0F : (value - from) / (to - from);
    }

    /** Puts the quad on another sprite, keeping where on the sprite each vertex lies. */
    public MutableQuad setSpriteAndMoveUv(TextureAtlasSprite sprite, RenderType layer, RenderType itemRenderType) {
        return setSprite(sprite, layer, itemRenderType);
    }

    public MutableQuad setSprite(TextureAtlasSprite sprite, RenderType layer, RenderType itemRenderType) {
        this.sprite = sprite;
        this.layer = layer;
        this.itemRenderType = itemRenderType;
        return this;
    }

    public MutableQuad setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
        return this;
    }

    public MutableQuad setShade(boolean shade) {
        this.shade = shade;
        return this;
    }

    public MutableQuad setLightEmission(int lightEmission) {
        this.lightEmission = lightEmission;
        return this;
    }

    public MutableQuad setAmbientOcclusion(boolean ambientOcclusion) {
        this.ambientOcclusion = ambientOcclusion;
        return this;
    }

    public MutableQuad setColor(int color) {
        java.util.Arrays.fill(colors, color);
        return this;
    }

    public MutableQuad setPosition(int vertex, float x, float y, float z) {
        positions[vertex].set(x, y, z);
        return this;
    }

    /** UV of a vertex as a fraction (0..1) across the sprite. */
    public MutableQuad setUvFromSprite(int vertex, float u, float v) {
        this.u[vertex] = u;
        this.v[vertex] = v;
        return this;
    }

    /** Sets each vertex's UV from its position on the quad's face. */
    public MutableQuad bakeUvsFromPosition() {
        Direction face = direction != null ? direction : faceOfNormal();
        for (int i = 0; i < 4; i++) {
            Vector3f p = positions[i];
            float[] uv = switch (face) {
                case UP -> new float[] {p.x(), p.z()};
                case DOWN -> new float[] {p.x(), 1.0F - p.z()};
                case NORTH -> new float[] {1.0F - p.x(), 1.0F - p.y()};
                case SOUTH -> new float[] {p.x(), 1.0F - p.y()};
                case WEST -> new float[] {p.z(), 1.0F - p.y()};
                case EAST -> new float[] {1.0F - p.z(), 1.0F - p.y()};
            };
            setUvFromSprite(i, uv[0], uv[1]);
        }
        return this;
    }

    /**
     * A face of the unit cube, moved depth inward (negative: outward), covering the sprite rectangle
     * left..right by bottom..top (y up); vertices run counter-clockwise seen from outside.
     */
    public MutableQuad setCubeFaceFromSpriteCoords(Direction face, float left, float bottom, float right, float top, float depth) {
        direction = face;
        float[][] corners = {{left, top}, {left, bottom}, {right, bottom}, {right, top}};
        for (int i = 0; i < 4; i++) {
            float a = corners[i][0];
            float b = 1.0F - corners[i][1];
            switch (face) {
                case UP -> positions[i].set(a, 1.0F - depth, b);
                case DOWN -> positions[i].set(a, depth, 1.0F - b);
                case NORTH -> positions[i].set(1.0F - a, 1.0F - b, depth);
                case SOUTH -> positions[i].set(a, 1.0F - b, 1.0F - depth);
                case WEST -> positions[i].set(depth, 1.0F - b, a);
                case EAST -> positions[i].set(1.0F - depth, 1.0F - b, 1.0F - a);
            }
            setUvFromSprite(i, a, b);
        }
        return recomputeNormals(false);
    }

    /** Sets every vertex normal to the quad's plane normal; with setDirection also the face it points to. */
    public MutableQuad recomputeNormals(boolean setDirection) {
        Vector3f normal = normal();
        int packed = (int) (normal.x() * 127.0F) & 0xFF | ((int) (normal.y() * 127.0F) & 0xFF) << 8
                | ((int) (normal.z() * 127.0F) & 0xFF) << 16;
        java.util.Arrays.fill(normals, packed);
        if (setDirection) direction = faceOfNormal();
        return this;
    }

    private Vector3f normal() {
        Vector3f a = new Vector3f(positions[2]).sub(positions[0]);
        Vector3f b = new Vector3f(positions[3]).sub(positions[1]);
        Vector3f n = a.cross(b);
        return n.lengthSquared() == 0.0F ? new Vector3f(0.0F, 1.0F, 0.0F) : n.normalize();
    }

    private Direction faceOfNormal() {
        Vector3f n = normal();
        return Direction.getNearest(n.x(), n.y(), n.z());
    }

    public BakedQuad toBakedQuad() {
        if (sprite == null) throw new IllegalStateException("A sprite has to be set on this quad before baking");
        if (layer == null) throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad before baking");
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) uvs[i] = UVPair.pack(sprite.getU(u[i]), sprite.getV(v[i]));
        return new BakedQuad(new Vector3f(positions[0]), new Vector3f(positions[1]), new Vector3f(positions[2]), new Vector3f(positions[3]),
                uvs[0], uvs[1], uvs[2], uvs[3], direction != null ? direction : faceOfNormal(),
                new BakedQuad.MaterialInfo(sprite, layer, itemRenderType, tintIndex, shade, lightEmission, ambientOcclusion),
                new BakedQuad.BakedNormals(normals[0], normals[1], normals[2], normals[3]),
                new BakedQuad.BakedColors(colors[0], colors[1], colors[2], colors[3]));
    }
}

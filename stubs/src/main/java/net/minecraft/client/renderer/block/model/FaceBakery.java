// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.block.model.FaceBakery): turns one face of a model element into a quad.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public class FaceBakery {
    /**
     * Vertices run counter-clockwise seen from outside; UVs come from the face's box (pixels) or,
     * without one, from the element's extent on that face. The model state turns the quad about the
     * block centre: X first, then Y, each clockwise seen from the positive axis.
     */
    public BakedQuad bakeQuad(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite, Direction facing,
            ModelState transform, BlockElementRotation partRotation, boolean shade) {
        float[][] corners = corners(from, to, facing);
        float[] uv = face.uv() != null && face.uv().uvs != null ? face.uv().uvs : defaultUv(from, to, facing);
        float[][] uvCorners = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int turn = face.uv() == null ? 0 : Math.floorMod(face.uv().rotation / 90, 4);
        Vector3f normal = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            Vector3f p = new Vector3f(corners[i][0], corners[i][1], corners[i][2]).div(16.0F);
            // The rotation's rescale flag is never read, so tilted elements keep their squeezed
            // size; the game stretches them back to the block's extent when rescale is set.
            if (partRotation != null) rotate(p, partRotation.axis(), partRotation.angle(), new Vector3f(partRotation.origin()).div(16.0F));
            turn(p, transform, new Vector3f(0.5F));
            // UV lock is not applied: the texture corners don't follow the model state's turn,
            // unlike the game when the state is UV-locked.
            float[] t = uvCorners[(i + turn) % 4];
            int o = i * 8;
            vertices[o] = Float.floatToRawIntBits(p.x());
            vertices[o + 1] = Float.floatToRawIntBits(p.y());
            vertices[o + 2] = Float.floatToRawIntBits(p.z());
            vertices[o + 3] = -1;
            vertices[o + 4] = Float.floatToRawIntBits(sprite.getU(t[0] / 16.0F));
            vertices[o + 5] = Float.floatToRawIntBits(sprite.getV(t[1] / 16.0F));
        }
        turn(normal, transform, new Vector3f(0.0F));
        Direction direction = Direction.getNearest(normal.x(), normal.y(), normal.z());
        int packedNormal = (direction.getStepX() * 127) & 0xFF | ((direction.getStepY() * 127) & 0xFF) << 8 | ((direction.getStepZ() * 127) & 0xFF) << 16;
        for (int i = 0; i < 4; i++) vertices[i * 8 + 7] = packedNormal;
        // Light emission is fixed at 0 and ambient occlusion at true, whereas NeoForge takes both
        // from the face's extra data.
        return new BakedQuad(vertices, face.tintIndex(), direction, sprite, shade, 0, true);
    }

    private static void turn(Vector3f p, ModelState transform, Vector3f centre) {
        if (transform == null) return;
        rotate(p, Direction.Axis.X, -transform.xRotation(), centre);
        rotate(p, Direction.Axis.Y, -transform.yRotation(), centre);
    }

    private static void rotate(Vector3f p, Direction.Axis axis, float degrees, Vector3f centre) {
        if (degrees % 360.0F == 0.0F) return;
        double r = Math.toRadians(degrees);
        float cos = (float) Math.rint(Math.cos(r) * 1.0E6) / 1.0E6F;
        float sin = (float) Math.rint(Math.sin(r) * 1.0E6) / 1.0E6F;
        p.sub(centre);
        float x = p.x(), y = p.y(), z = p.z();
        switch (axis) {
            case X -> p.set(x, y * cos - z * sin, y * sin + z * cos);
            case Y -> p.set(x * cos + z * sin, y, -x * sin + z * cos);
            case Z -> p.set(x * cos - y * sin, x * sin + y * cos, z);
        }
        p.add(centre);
    }

    /** The face's four corners (pixels), counter-clockwise seen from outside, starting top left of the texture. */
    private static float[][] corners(Vector3f f, Vector3f t, Direction facing) {
        return switch (facing) {
            case UP -> new float[][] {{f.x, t.y, f.z}, {f.x, t.y, t.z}, {t.x, t.y, t.z}, {t.x, t.y, f.z}};
            case DOWN -> new float[][] {{f.x, f.y, t.z}, {f.x, f.y, f.z}, {t.x, f.y, f.z}, {t.x, f.y, t.z}};
            case NORTH -> new float[][] {{t.x, t.y, f.z}, {t.x, f.y, f.z}, {f.x, f.y, f.z}, {f.x, t.y, f.z}};
            case SOUTH -> new float[][] {{f.x, t.y, t.z}, {f.x, f.y, t.z}, {t.x, f.y, t.z}, {t.x, t.y, t.z}};
            case WEST -> new float[][] {{f.x, t.y, f.z}, {f.x, f.y, f.z}, {f.x, f.y, t.z}, {f.x, t.y, t.z}};
            case EAST -> new float[][] {{t.x, t.y, t.z}, {t.x, f.y, t.z}, {t.x, f.y, f.z}, {t.x, t.y, f.z}};
        };
    }

    /** u0, v0, u1, v1 in pixels: the element's extent as seen on the face. */
    private static float[] defaultUv(Vector3f f, Vector3f t, Direction facing) {
        return switch (facing) {
            case UP -> new float[] {f.x, f.z, t.x, t.z};
            case DOWN -> new float[] {f.x, 16 - t.z, t.x, 16 - f.z};
            case NORTH -> new float[] {16 - t.x, 16 - t.y, 16 - f.x, 16 - f.y};
            case SOUTH -> new float[] {f.x, 16 - t.y, t.x, 16 - f.y};
            case WEST -> new float[] {f.z, 16 - t.y, t.z, 16 - f.y};
            case EAST -> new float[] {16 - t.z, 16 - t.y, 16 - f.z, 16 - f.y};
        };
    }
}

/*
 * Holds the stitched sprites of one biome's ground overlay family and turns top and side block
 * quads into layered quads that use them. bake looks up each sprite by the ids
 * DtcGroundOverlaySource registered, plus the plain material textures, and returns null if any is
 * missing, so a family is either complete or unused. top decodes a four-corner ownership value
 * into materials, asks DtcGroundOverlayPlan for a base texture and corner overlays, and stacks
 * them; side adds one or two cut-out cap quads above the source side face.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

final class DtcGroundOverlays {
    private final int size;
    private final TextureAtlasSprite[] plain;
    private final TextureAtlasSprite[] pairs;
    private final TextureAtlasSprite[] corners;
    private final TextureAtlasSprite[] caps;

    private DtcGroundOverlays(
            int size,
            TextureAtlasSprite[] plain,
            TextureAtlasSprite[] pairs,
            TextureAtlasSprite[] corners,
            TextureAtlasSprite[] caps) {
        this.size = size;
        this.plain = plain;
        this.pairs = pairs;
        this.corners = corners;
        this.caps = caps;
    }

    /**
     * bake builds every lookup id from this base, so it must equal the output given to
     * DtcGroundOverlaySource for this family.
     */
    static ResourceLocation output(DtcVisualBiome biome) {
        return ResourceLocation.fromNamespaceAndPath(
                "b7_biomes", "block/ground_overlay/" + biome.textureDirectory());
    }

    int size() {
        return size;
    }

    @Nullable
    static DtcGroundOverlays bake(
            Function<ResourceLocation, TextureAtlasSprite> sprites, DtcVisualBiome biome) {
        List<String> slots = DtcGroundPalette.slots(biome);
        // The first slot is skipped: material i reads slot i + 1, so size counts the remaining
        // slots and must fall in the palette range 2..9.
        int size = slots.size() - 1;
        if (size < 2 || size > 9) return null;
        ResourceLocation output = output(biome);
        TextureAtlasSprite[] plain = new TextureAtlasSprite[size];
        // Sized for 15 patterns per ordered pair so pairIndex can use pattern 1..14 directly;
        // entries with first >= second or pattern 0 stay null.
        TextureAtlasSprite[] pairs = new TextureAtlasSprite[size * size * 15];
        TextureAtlasSprite[] corners = new TextureAtlasSprite[size * 4];
        TextureAtlasSprite[] caps = new TextureAtlasSprite[size * 4 * 3];
        List<ResourceLocation> missing = new ArrayList<>();
        for (int material = 0; material < size; material++) {
            // Plain sprites are looked up under sourceTexture's redirect, matching the texture
            // read for that material.
            plain[material] = sprite(sprites, DtcGroundMaterialImages.sourceTexture(
                    DtcGroundPalette.texture(biome, slots.get(material + 1))), missing);
            for (int other = material + 1; other < size; other++)
                for (int pattern = 1; pattern <= 14; pattern++) {
                    pairs[pairIndex(size, material, other, pattern)] = sprite(sprites,
                            DtcGroundOverlaySource.pairId(output, material, other, pattern),
                            missing);
                }
            for (int corner = 0; corner < 4; corner++)
                corners[material * 4 + corner] = sprite(sprites,
                        DtcGroundOverlaySource.cornerId(output, material, corner), missing);
            for (int side = 0; side < 4; side++)
                for (int depth = 1; depth <= 3; depth++) {
                    caps[capIndex(material, side, depth)] = sprite(sprites,
                            DtcGroundOverlaySource.capId(output, material, side, depth),
                            missing);
                }
        }
        if (!missing.isEmpty()) {
            // When every missing id is an overlay id and all overlay sprites are missing, the
            // source added nothing for this family, so null is returned without a warning; any
            // other loss is logged.
            long overlayFailures = missing.stream().filter(
                    id -> id.getPath().startsWith("block/ground_overlay/")).count();
            if (overlayFailures == DtcGroundOverlaySource.spriteCount(size)
                    && overlayFailures == missing.size()) return null;
            LogUtils.getLogger().warn("DTC ground overlay family {} disabled: missing {} ({} sprites)",
                    biome, missing.get(0), missing.size());
            return null;
        }
        LogUtils.getLogger().info("DTC ground overlay family {}: {} sprites ready", biome,
                DtcGroundOverlaySource.spriteCount(size));
        return new DtcGroundOverlays(size, plain, pairs, corners, caps);
    }

    private static TextureAtlasSprite sprite(
            Function<ResourceLocation, TextureAtlasSprite> sprites,
            ResourceLocation id,
            List<ResourceLocation> missing) {
        TextureAtlasSprite sprite = sprites.apply(id);
        // A null result and the atlas missing-texture sprite both count as missing; the sprite is
        // still returned so the arrays stay filled.
        if (sprite == null || sprite.contents().name().equals(
                MissingTextureAtlasSprite.getLocation())) missing.add(id);
        return sprite;
    }

    private static int pairIndex(int size, int first, int second, int pattern) {
        // Example: size 3, first 1, second 2, pattern 5 gives (1*3+2)*15+5 = 80.
        return (first * size + second) * 15 + pattern;
    }

    private static int capIndex(int material, int side, int depth) {
        // depth 1..3 maps to offsets 0..2; e.g. material 2, side 1, depth 3 gives (8+1)*3+2 = 29.
        return (material * 4 + side) * 3 + depth - 1;
    }

    List<BakedQuad> top(BakedQuad source, BakedQuad original, int ownership) {
        // DtcGroundOverlayPlan picks either one plain material or one pair pattern for the whole
        // face, plus a bitmask of corners that need an overlay.
        DtcGroundOverlayPlan plan = DtcGroundOverlayPlan.of(size,
                material(ownership, 0), material(ownership, 1), material(ownership, 2),
                material(ownership, 3));
        BakedQuad plain = DtcCornerQuadGeometry.whole(source, plan.plain()
                ? this.plain[plan.plainMaterial()]
                : pairs[pairIndex(size, plan.pairFirst(), plan.pairSecond(),
                        plan.pairPattern())], original);
        // Returns the single base quad when whole hands back the source itself or when no corner
        // bit is set.
        if (plain == source || plan.overlayCorners() == 0) return List.of(plain);
        List<BakedQuad> output = new ArrayList<>(4);
        output.add(plain);
        for (int corner = 0; corner < 4; corner++)
            if ((plan.overlayCorners() >>> corner & 1) != 0) {
                // Each overlay uses the corner sprite of that corner's material at that position,
                // e.g. material 2 at corner 3 reads corners[11].
                output.add(DtcCornerQuadGeometry.wholeOverlay(plain,
                        corners[plan.material(corner) * 4 + corner]));
            }
        return List.copyOf(output);
    }

    List<BakedQuad> side(BakedQuad source, int corner, int left, int right) {
        // Equal materials get the full cap (mask 3); otherwise left gets the mask-1 cap over the
        // part owned by firstCorner(corner), and right the mask-2 cap over the rest.
        if (left == right) return List.of(source,
                capQuad(source, caps[capIndex(left, corner, 3)]));
        return List.of(source,
                capQuad(source, caps[capIndex(left, corner, 1)]),
                capQuad(source, caps[capIndex(right, corner, 2)]));
    }

    // Reads one corner's material from the ownership value, packed as four base-size digits.
    private int material(int encoded, int corner) {
        int remaining = encoded;
        // Corner 3 is the lowest digit. Example: size 3, encoded 46 (digits 1,2,0,1): corner 0
        // divides three times giving 1, corner 3 gives 46 % 3 = 1.
        for (int skip = 3; skip > corner; skip--) remaining /= size;
        return remaining % size;
    }

    /**
     * Re-maps the sprite over the face: U follows x on north and south faces and z otherwise,
     * flipped on north and east, and V is 1 - y so the block top meets the sprite's top row. The
     * copy moves to the CUTOUT layer so transparent rows drop out, while tint, shade, light and
     * ambient occlusion come from the source.
     */
    static BakedQuad capQuad(BakedQuad source, TextureAtlasSprite sprite) {
        Direction direction = source.direction();
        boolean alongX = direction == Direction.NORTH || direction == Direction.SOUTH;
        boolean flip = direction == Direction.NORTH || direction == Direction.EAST;
        long[] uv = new long[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = source.position(vertex);
            float texture = alongX ? position.x() : position.z();
            if (flip) texture = 1.0F - texture;
            uv[vertex] = UVPair.pack(sprite.getU(texture),
                    sprite.getV(1.0F - position.y()));
        }
        BakedQuad.MaterialInfo material = source.materialInfo();
        return new BakedQuad(source.position(0), source.position(1),
                source.position(2), source.position(3), uv[0], uv[1], uv[2], uv[3],
                direction, new BakedQuad.MaterialInfo(sprite,
                ChunkSectionLayer.CUTOUT, Sheets.cutoutBlockSheet(),
                material.tintIndex(), material.shade(), material.lightEmission(),
                material.ambientOcclusion()), source.bakedNormals(),
                source.bakedColors());
    }
}

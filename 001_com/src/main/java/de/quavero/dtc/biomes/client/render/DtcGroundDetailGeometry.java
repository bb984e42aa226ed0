/*
 * Builds small decorative ground-detail model parts in code from atlas sprites: low six-sided
 * rocks, bent bark-covered branches with ring-textured end caps and, for the pine variant,
 * spindle-shaped cones. Each shape comes from a fixed spec table or fixed arguments, is turned
 * into points in block units, and is emitted face by face through quad(), which gives every face
 * the same material settings. Triangles are written as quads whose last vertex is repeated. Each
 * shape becomes its own DetailPart, which hands out its quads only for the unculled null side.
 * bake checks its inputs and returns eight parts; bakePine builds a full-height bake and appends
 * four more.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.Material;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.common.util.TriState;

import org.jspecify.annotations.Nullable;

/**
 * Builds the ground detail parts at runtime: four rocks and four broken branch
 * segments, optionally followed by four pine cones, all raised by a small
 * offset above the surface they sit on.
 */
final class DtcGroundDetailGeometry {
    /**
     * Lift of 1/1024 block added to every base height, so the lowest vertices of each shape sit
     * just above the surface plane rather than on it.
     */
    private static final float EPSILON = 1.0f / 1024.0f;
    /**
     * Full turn in radians; rock outline points are spaced TWO_PI / 6 apart.
     */
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    /**
     * Shared empty list that DetailPart returns for every face direction.
     */
    private static final List<BakedQuad> NO_QUADS = List.of();

    /**
     * One entry per rock, in bake order: centre and horizontal radii in block units, peak height,
     * outline rotation in radians, and the peak's sideways shift. Rock 0, for example, reaches
     * 0.1875 either side of x = 0.37 and rises 0.125 above the surface.
     */
    private static final List<RockSpec> ROCK_SPECS = List.of(
            new RockSpec(0.37f, 0.39f, 0.1875f, 0.15625f, 0.125f, 0.1f, 0.012f, -0.008f),
            new RockSpec(0.63f, 0.37f, 0.15625f, 0.203125f, 0.171875f, 1.03f, -0.015f, 0.01f),
            new RockSpec(0.39f, 0.65f, 0.2109375f, 0.1328125f, 0.1015625f, 2.14f, 0.018f, 0.006f),
            new RockSpec(0.66f, 0.64f, 0.171875f, 0.1796875f, 0.1875f, 2.83f, -0.01f, -0.016f));

    /**
     * One entry per branch: centre, length, thickness, heading in radians, how far along the bend
     * sits, sideways kink and upward lift at the bend, then fork length and fork angle relative to
     * the heading. forkLength is zero in the first two entries, so only the last two grow a fork.
     */
    private static final List<BranchSpec> BRANCH_SPECS = List.of(
            new BranchSpec(0.42f, 0.42f, 0.5f, 0.0625f, 0.22f, 0.46f, 0.025f, 0.006f, 0.0f, 0.0f),
            new BranchSpec(0.62f, 0.4f, 0.5625f, 0.078125f, 1.17f, 0.52f, -0.032f, 0.009f, 0.0f, 0.0f),
            new BranchSpec(0.43f, 0.65f, 0.625f, 0.09375f, 2.3f, 0.43f, 0.038f, 0.004f, 0.21875f, -0.82f),
            new BranchSpec(0.6f, 0.62f, 0.671875f, 0.0703125f, -0.82f, 0.55f, -0.044f, 0.011f, 0.234375f, 0.88f));

    private DtcGroundDetailGeometry() {
    }

    /**
     * Full-block variant that places every shape on the top face at y = 1.
     */
    static List<BlockStateModelPart> bake(TextureAtlasSprite rock, TextureAtlasSprite bark,
                                          TextureAtlasSprite rings) {
        return bake(rock, bark, rings, 1.0f);
    }

    /**
     * Bakes the rocks and branches on a surface at {@code heightScale} (0..1)
     * within the block.
     */
    static List<BlockStateModelPart> bake(TextureAtlasSprite rock, TextureAtlasSprite bark,
                                          TextureAtlasSprite rings, float heightScale) {
        Objects.requireNonNull(rock, "rock");
        Objects.requireNonNull(bark, "bark");
        Objects.requireNonNull(rings, "rings");
        // NaN fails isFinite, so it is rejected along with infinities and values outside 0..1,
        // before any geometry is built.
        if (!Float.isFinite(heightScale) || heightScale < 0.0f || heightScale > 1.0f) {
            throw new IllegalArgumentException("surface height must be finite and within the block");
        }
        // Rocks go in first and branches after, so indexes 0..3 are rocks and 4..7 are branches;
        // bakePine picks parts by these indexes.
        List<BlockStateModelPart> parts = new ArrayList<>(8);
        for (RockSpec rockSpec : ROCK_SPECS) {
            parts.add(bakeRock(rock, rockSpec, heightScale));
        }
        for (BranchSpec branchSpec : BRANCH_SPECS) {
            parts.add(bakeBranch(bark, rings, branchSpec, heightScale));
        }
        // The returned list is unmodifiable.
        return List.copyOf(parts);
    }

    /**
     * Returns twelve parts in both cases: the eight full-height parts from bake plus four more.
     */
    static List<BlockStateModelPart> bakePine(TextureAtlasSprite rock, TextureAtlasSprite bark,
                                              TextureAtlasSprite rings,
                                              @Nullable TextureAtlasSprite pineCones) {
        ArrayList<BlockStateModelPart> parts = new ArrayList<>(12);
        parts.addAll(bake(rock, bark, rings));
        // Without a cone texture, rocks 0 and 2 and branches 0 and 2 (indexes 0, 2, 4, 6) are
        // appended a second time as the same part objects.
        if (pineCones == null) {
            for (int i : new int[]{0, 2, 4, 6}) {
                parts.add(parts.get(i));
            }
        } else {
            // Each cone takes the heading of the matching branch spec (0.22, 1.17, 2.3, -0.82) and
            // sits near that branch's centre, so it lies along it.
            parts.add(bakePineCone(pineCones, 0.37f, 0.41f, 0.26f, 0.0725f, 0.115f, 0.22f));
            parts.add(bakePineCone(pineCones, 0.62f, 0.4f, 0.28f, 0.08f, 0.125f, 1.17f));
            parts.add(bakePineCone(pineCones, 0.42f, 0.65f, 0.24f, 0.065f, 0.1f, 2.3f));
            parts.add(bakePineCone(pineCones, 0.64f, 0.62f, 0.27f, 0.075f, 0.12f, -0.82f));
        }
        return List.copyOf(parts);
    }

    /** A small spindle with a pointed top and tapered bottom, lying on the block top. */
    private static BlockStateModelPart bakePineCone(TextureAtlasSprite texture,
                                                    float centreX, float centreZ,
                                                    float length, float width, float height,
                                                    float rotation) {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        // Cones ignore any height scale and use the block top. The lower belt reaches down by half
        // the height, so its lowest corner lands exactly at 1 + EPSILON; for the first cone,
        // height 0.115 puts the spine at about 1.0585.
        float coneBase = 1.0f + EPSILON + height * 0.5f;
        // Tips lie on the spine, half the length behind and ahead of the centre along (cos, sin);
        // for the first cone, cos(0.22) ≈ 0.976 gives a bottom tip at x ≈ 0.37 − 0.976 × 0.13 ≈
        // 0.243.
        Point bottom = new Point(centreX - cos * length * 0.5f, coneBase,
                centreZ - sin * length * 0.5f);
        Point top = new Point(centreX + cos * length * 0.5f, coneBase, centreZ + sin * length * 0.5f);

        Point[][] belts = new Point[2][4];
        // Belt 0 sits 30% of the length behind the centre and is the fat end; belt 1 sits 28%
        // ahead with 62% of the width and 36% of the height, giving the taper toward the top tip.
        for (int belt = 0; belt < 2; belt++) {
            float x = length * (belt == 0 ? -0.30f : 0.28f);
            float centreAlongX = centreX + cos * x;
            float centreAlongZ = centreZ + sin * x;
            float radialWidth = width * (belt == 0 ? 1.00f : 0.62f);
            float radialHeight = height * (belt == 0 ? 0.50f : 0.36f);
            // Corners go round the spine in the order above, to one side along (sin, −cos), below,
            // the other side, so corner i and (i + 1) & 3 are always neighbours in every band.
            belts[belt][0] = new Point(centreAlongX, coneBase + radialHeight, centreAlongZ);
            belts[belt][1] = new Point(centreAlongX + sin * radialWidth, coneBase,
                    centreAlongZ - cos * radialWidth);
            belts[belt][2] = new Point(centreAlongX, coneBase - radialHeight, centreAlongZ);
            belts[belt][3] = new Point(centreAlongX - sin * radialWidth, coneBase,
                    centreAlongZ + cos * radialWidth);
        }
        Point[] lower = belts[0];
        Point[] upper = belts[1];
        ArrayList<BakedQuad> quads = new ArrayList<>(12);
        // Bands: bottom tip, middle, top tip
        for (int band = 0; band < 3; band++) {
            for (int side = 0; side < 4; side++) {
                // & 3 wraps side 3 back to corner 0 to close the ring.
                int next = (side + 1) & 3;
                // Each of the four sides takes a quarter of the texture width.
                float u0 = side * 0.25f;
                float u1 = (side + 1) * 0.25f;
                // Tip bands are triangles; their apex gets the middle of the side's u range at v 0
                // or 1, while the middle band spans v 0.2 to 0.78.
                if (band == 0) {
                    quads.add(quad(texture, bottom, lower[side], lower[next], lower[next],
                            new Uv((u0 + u1) * 0.5f, 0.0f), new Uv(u0, 0.2f),
                            new Uv(u1, 0.2f), new Uv(u1, 0.2f)));
                } else if (band == 1) {
                    quads.add(quad(texture, lower[side], upper[side], upper[next], lower[next],
                            new Uv(u0, 0.2f), new Uv(u0, 0.78f),
                            new Uv(u1, 0.78f), new Uv(u1, 0.2f)));
                } else {
                    quads.add(quad(texture, upper[side], top, upper[next], upper[next],
                            new Uv(u0, 0.78f), new Uv((u0 + u1) * 0.5f, 1.0f),
                            new Uv(u1, 0.78f), new Uv(u1, 0.78f)));
                }
            }
        }
        return new DetailPart(quads, texture);
    }

    private static BlockStateModelPart bakeRock(TextureAtlasSprite texture, RockSpec spec, float heightScale) {
        Point[] ring = new Point[6];
        Point[] shoulders = new Point[6];
        float[] outlineScales = {1.00f, 0.83f, 0.94f, 0.78f, 0.97f, 0.88f};
        float[] shoulderScales = {0.70f, 0.76f, 0.68f, 0.74f, 0.71f, 0.78f};
        // Six outline points at 60° steps from the spec rotation form a dented ellipse on the
        // surface. Rock 0's first point, at angle 0.1, lands near x = 0.37 + 0.1875 × 0.995 ≈
        // 0.557 and z = 0.39 + 0.156 × 0.0998 ≈ 0.406.
        for (int i = 0; i < 6; i++) {
            float angle = spec.rotation() + (TWO_PI * i / 6.0f);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float scale = outlineScales[i];
            ring[i] = new Point(spec.centreX() + spec.widthX() * scale * cos,
                    heightScale + EPSILON,
                    spec.centreZ() + spec.widthZ() * scale * sin);
            // Shoulders form an inner ring at 58% of the outline radius, moved by the peak offset
            // and raised by 68 to 78% of the height, which bevels the rock below its peak.
            shoulders[i] = new Point(
                    spec.centreX() + spec.peakOffsetX() + spec.widthX() * scale * 0.58f * cos,
                    heightScale + EPSILON + spec.height() * shoulderScales[i],
                    spec.centreZ() + spec.peakOffsetZ() + spec.widthZ() * scale * 0.58f * sin);
        }
        Point peak = new Point(spec.centreX() + spec.peakOffsetX(),
                heightScale + EPSILON + spec.height(),
                spec.centreZ() + spec.peakOffsetZ());

        ArrayList<BakedQuad> quads = new ArrayList<>(12);
        // Six side faces run from the outline up to the shoulders; no bottom face is built, so the
        // rock is open underneath.
        for (int i = 0; i < 6; i++) {
            int next = (i + 1) % 6;
            quads.add(quad(texture, ring[i], shoulders[i], shoulders[next], ring[next],
                    new Uv(0.0f, 1.0f), new Uv(0.0f, 0.0f), new Uv(1.0f, 0.0f), new Uv(1.0f, 1.0f)));
        }
        for (int i = 0; i < 6; i++) {
            int next = (i + 1) % 6;
            // Six cap triangles join the shoulder ring to the peak; each walks the shared shoulder
            // edge opposite to its side face, keeping the two faces consistently wound.
            quads.add(quad(texture, shoulders[next], shoulders[i], peak, peak,
                    new Uv(1.0f, 1.0f), new Uv(0.0f, 1.0f), new Uv(0.5f, 0.0f), new Uv(0.5f, 0.0f)));
        }
        return new DetailPart(quads, texture);
    }

    /**
     * A bent branch of two tapering segments with ring-textured end caps, plus
     * an optional fork growing from the bend.
     */
    private static BlockStateModelPart bakeBranch(TextureAtlasSprite bark, TextureAtlasSprite rings,
                                                  BranchSpec spec, float heightScale) {
        // The heading (cos, sin) runs from start to end; (−sin, cos) is its horizontal
        // perpendicular, used for the kink and for the width of every cross section.
        float forward = (float) Math.cos(spec.rotation());
        float sideways = (float) Math.sin(spec.rotation());
        float normalX = -sideways;
        float normalZ = forward;
        float halfLength = spec.length() * 0.5f;
        float startX = spec.centreX() - forward * halfLength;
        float startZ = spec.centreZ() - sideways * halfLength;
        float finalX = spec.centreX() + forward * halfLength;
        float finalZ = spec.centreZ() + sideways * halfLength;
        // The bend lies middleFraction of the way along, pushed sideways by kink. Branch 0: start
        // x ≈ 0.42 − 0.976 × 0.25 ≈ 0.176, end x ≈ 0.664, bend x ≈ 0.176 + 0.488 × 0.46 − 0.218 ×
        // 0.025 ≈ 0.395.
        float middleX = startX + (finalX - startX) * spec.middleFraction() + normalX * spec.kink();
        float middleZ = startZ + (finalZ - startZ) * spec.middleFraction() + normalZ * spec.kink();
        // Sections shrink from start to bend to end: half widths of 0.5, 0.43 and 0.325 and half
        // heights of 0.38, 0.34 and 0.27 of the thickness.
        float width = spec.thickness() * 0.5f;
        float halfHeight = spec.thickness() * 0.38f;
        float middleHalfWidth = spec.thickness() * 0.43f;
        float middleHalfHeight = spec.thickness() * 0.34f;
        float finalHalfWidth = spec.thickness() * 0.325f;
        float finalHalfHeight = spec.thickness() * 0.27f;

        // Each centre is raised by its own half height so the section's underside meets the
        // surface; the bend then adds the full lift and the end 35% of it.
        Point[] startRing = crossSection(startX, heightScale + EPSILON + halfHeight, startZ,
                normalX, normalZ, width, halfHeight);
        Point[] middleRing = crossSection(middleX, heightScale + EPSILON + middleHalfHeight + spec.lift(),
                middleZ, normalX, normalZ, middleHalfWidth, middleHalfHeight);
        Point[] finalRing = crossSection(finalX, heightScale + EPSILON + finalHalfHeight + spec.lift() * 0.35f,
                finalZ, normalX, normalZ, finalHalfWidth, finalHalfHeight);
        // Eight quads without a fork, from two segments of three faces and two caps; a fork adds
        // three faces and one cap.
        ArrayList<BakedQuad> quads = new ArrayList<>(spec.forkLength() > 0.0f ? 12 : 8);
        addBranchSegment(quads, bark, startRing, middleRing, 0.0f, 0.5f);
        addBranchSegment(quads, bark, middleRing, finalRing, 0.5f, 1.0f);
        // The start cap takes corners in order 0..3 and the end caps in reverse, so the caps face
        // away from each other.
        quads.add(quad(rings, startRing[0], startRing[1], startRing[2], startRing[3],
                new Uv(0.0f, 0.0f), new Uv(1.0f, 0.0f), new Uv(1.0f, 1.0f), new Uv(0.0f, 1.0f)));
        quads.add(quad(rings, finalRing[3], finalRing[2], finalRing[1], finalRing[0],
                new Uv(0.0f, 1.0f), new Uv(1.0f, 1.0f), new Uv(1.0f, 0.0f), new Uv(0.0f, 0.0f)));

        if (spec.forkLength() > 0.0f) {
            // The fork heads off at forkAngle from the branch heading, ends forkLength from the
            // bend, and its section is 58% of the bend's.
            float forkRotation = spec.rotation() + spec.forkAngle();
            float forkForward = (float) Math.cos(forkRotation);
            float forkSideways = (float) Math.sin(forkRotation);
            float forkNormalX = -forkSideways;
            float forkNormalZ = forkForward;
            float branchHalfWidth = middleHalfWidth * 0.58f;
            float branchHalfHeight = middleHalfHeight * 0.58f;
            Point[] branchRing = crossSection(
                    middleX + forkForward * spec.forkLength(),
                    heightScale + EPSILON + spec.lift() + branchHalfHeight,
                    middleZ + forkSideways * spec.forkLength(),
                    forkNormalX, forkNormalZ, branchHalfWidth, branchHalfHeight);
            // The fork starts from the bend's own cross section, so it joins the main branch
            // without a gap; its bark u runs from 0.5 to 0.82.
            addBranchSegment(quads, bark, middleRing, branchRing, 0.5f, 0.82f);
            quads.add(quad(rings, branchRing[3], branchRing[2], branchRing[1], branchRing[0],
                    new Uv(0.0f, 1.0f), new Uv(1.0f, 1.0f), new Uv(1.0f, 0.0f), new Uv(0.0f, 0.0f)));
        }
        return new DetailPart(quads, bark);
    }

    /**
     * One segment of a four-sided tube between two cross sections. Only the top
     * and the two lateral sides are added; the bottom side is left out.
     */
    private static void addBranchSegment(List<BakedQuad> quads, TextureAtlasSprite texture,
                                         Point[] start, Point[] end, float u0, float u1) {
        // With crossSection's corner order, rib 0 spans the two top corners and ribs 1 and 3 each
        // join a top and a bottom corner on one side; & 3 wraps rib 3 back to corner 0.
        for (int rib : new int[]{0, 1, 3}) {
            int nextRib = (rib + 1) & 3;
            quads.add(quad(texture, start[rib], end[rib], end[nextRib], start[nextRib],
                    new Uv(u0, 0.0f), new Uv(u1, 0.0f), new Uv(u1, 1.0f), new Uv(u0, 1.0f)));
        }
    }

    /**
     * Gives four corners of a rectangle standing across the heading: top on the +normal side, top
     * on the −normal side, bottom −normal, bottom +normal; halfRadius is the half width along the
     * normal.
     */
    private static Point[] crossSection(float centreX, float centreY, float centreZ,
                                        float normalX, float normalZ, float halfRadius, float halfHeight) {
        return new Point[]{
                new Point(centreX + normalX * halfRadius, centreY + halfHeight,
                        centreZ + normalZ * halfRadius),
                new Point(centreX - normalX * halfRadius, centreY + halfHeight,
                        centreZ - normalZ * halfRadius),
                new Point(centreX - normalX * halfRadius, centreY - halfHeight,
                        centreZ - normalZ * halfRadius),
                new Point(centreX + normalX * halfRadius, centreY - halfHeight,
                        centreZ + normalZ * halfRadius)
        };
    }

    private static BakedQuad quad(TextureAtlasSprite sprite,
                                  Point a, Point b, Point c, Point d,
                                  Uv ua, Uv ub, Uv uc, Uv ud) {
        // Every face gets the same settings: solid layer on the cutout block sheet, tint index −1,
        // shading and ambient occlusion on, no light emission, and colour −1 with all bits set.
        MutableQuad quad = new MutableQuad()
                .setSprite(sprite, ChunkSectionLayer.SOLID, Sheets.cutoutBlockSheet())
                .setTintIndex(-1)
                .setShade(true)
                .setLightEmission(0)
                .setAmbientOcclusion(true)
                .setColor(-1);
        // Vertices are written in argument order a, b, c, d, so the caller's ordering decides
        // which way the face points; a repeated last vertex gives a triangle.
        Point[] points = {a, b, c, d};
        Uv[] uvs = {ua, ub, uc, ud};
        for (int i = 0; i < 4; i++) {
            quad.setPosition(i, points[i].x(), points[i].y(), points[i].z());
            quad.setUvFromSprite(i, uvs[i].u(), uvs[i].v());
        }
        return quad.recomputeNormals(true).toBakedQuad();
    }

    private record RockSpec(float centreX, float centreZ, float widthX, float widthZ,
                            float height, float rotation, float peakOffsetX,
                            float peakOffsetZ) {
    }

    private record BranchSpec(float centreX, float centreZ, float length, float thickness,
                              float rotation, float middleFraction, float kink, float lift,
                              float forkLength, float forkAngle) {
    }

    private record Point(float x, float y, float z) {
    }

    private record Uv(float u, float v) {
    }

    /**
     * One rendered shape; its quads are copied at construction and its particle comes from the
     * shape's main texture.
     */
    private static final class DetailPart implements BlockStateModelPart {
        private final List<BakedQuad> quads;
        private final Material.Baked particle;

        private DetailPart(List<BakedQuad> quads, TextureAtlasSprite particle) {
            this.quads = List.copyOf(quads);
            this.particle = new Material.Baked(particle, false);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // All quads are returned only for the null side, so none of them is tied to a block
            // face direction.
            return side == null ? quads : NO_QUADS;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public TriState ambientOcclusion() {
            return TriState.TRUE;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            // Reads the flags of the first quad, so a part needs at least one quad; every shape
            // built here has eight or more, all from quad() with the same layer and sheet.
            return quads.getFirst().materialInfo().flags();
        }
    }
}

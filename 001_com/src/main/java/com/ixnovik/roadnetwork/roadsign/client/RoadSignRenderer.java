/*
 * Draws a road sign block entity each frame by first copying its facing, yaw, post drops and
 * content into a State, then turning that state into geometry under the block's pose. submit
 * places the sign at the block centre, rotates it, draws the posts and then dispatches on the
 * content's style to one panel builder. Each builder sends plates, frames and pictographs as
 * coloured quads in one custom geometry callback, then lays text over them in separate calls. All
 * quads share one cutout texture sampled at a single UV, so vertex colours give the look. Depth is
 * layered by fixed Z offsets from the plate face (THICK) through LAYER_1 and LAYER_2 to TEXT_Z.
 */
package com.ixnovik.roadnetwork.roadsign.client;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.calsator.world.port211.client.Submit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/// Draws a road sign: its posts, the panel for its style, and the lettering.
public final class RoadSignRenderer implements BlockEntityRenderer<RoadSignBlockEntity> {

    /**
     * Taken from the renderer context once; width() and text() both use it, so fitting and drawing
     * share the same metrics.
     */
    private final Font font;

    public RoadSignRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /// Everything one frame of this sign needs, copied out of the block entity.
    public static final class State {
        /**
         * Packed light passed into render; every quad and glyph of the sign uses it.
         */
        int lightCoords;
        /**
         * Defaults to NORTH, so a state that was never filled from a FACING property still gives a
         * valid rotation.
         */
        Direction facing = Direction.NORTH;
        /**
         * Extra turn in degrees, applied after the facing rotation; zero skips the call.
         */
        float yaw;
        /**
         * Downward extension of the first two posts, in blocks; posts past index 1 get no drop.
         */
        final int[] drops = new int[2];
        /**
         * Stays null when the entity yields no content, and submit then draws nothing.
         */
        @Nullable RoadSignContent content;
    }

    @Override
    public void render(RoadSignBlockEntity entity,
                       float partialTick,
                       PoseStack poses,
                       MultiBufferSource bufferSource,
                       int lightCoords,
                       int overlayCoords) {
        // A fresh State each call, so nothing is kept between frames or shared between sign
        // entities.
        var state = new State();
        state.lightCoords = lightCoords;
        // Light is set here because extractRenderState does not touch lightCoords.
        extractRenderState(entity, state);
        submit(state, poses, new Submit(bufferSource, font));
    }

    /// True when the client language's localized pair format resolves to its first
    /// argument.
    static boolean germanReader() {
        // Falls back to "%2$s" when the key is absent, so a language without the key gives false.
        // The result chooses which content the entity hands back in extractRenderState.
        return "%1$s".equals(Language.getInstance().getOrDefault("text.b7_roads.localized_pair", "%2$s"));
    }

    public void extractRenderState(RoadSignBlockEntity entity, State state) {
        // A block state lacking the FACING property leaves the sign turned as for north rather
        // than failing.
        state.facing = entity.getBlockState().hasProperty(RoadSignBlock.FACING)
            ? entity.getBlockState().getValue(RoadSignBlock.FACING) : Direction.NORTH;
        // Content is read every frame with the current client language, so a language change shows
        // on the next frame.
        state.content = entity.content(germanReader());
        state.yaw = entity.yaw();
        state.drops[0] = entity.drop(0);
        state.drops[1] = entity.drop(1);
    }

    public void submit(State state, PoseStack poses, Submit submit) {
        // No content means nothing to draw.
        RoadSignContent content = state.content;
        if (content == null) {
            return;
        }

        // Matched by popPose at the end; the early return above comes before the push, so the
        // stack stays balanced either way.
        poses.pushPose();
        // Moves to the block's centre in X and Z while keeping Y at its floor. The rotations below
        // then pivot about the block's vertical centre line, and y = 0 is ground level for every
        // shape.
        poses.translate(0.5f, 0.0f, 0.5f);
        // Turn the sign to the side stored in the blockstate.
        poses.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot()));
        // The sign's own extra turn on top of the facing.
        if (state.yaw != 0.0f) {
            // Applied after the facing turn, so yaw is measured relative to the facing rather than
            // to the world.
            poses.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        }

        // Posts and panel share the light of the sign's block.
        int light = state.lightCoords;
        // Posts are drawn before the style switch and do not depend on the style.
        posts(poses, submit, content, state.drops, light);

        // Each style has its own panel shape.
        switch (content.style()) {
            case DIRECTION, TABLE, NOTICE -> board(poses, submit, content, light);
            case PLACE -> placeSign(poses, submit, content, light);
            case TUNNEL, DEAD_END -> squareSign(poses, submit, content, light);
            case ROADWORKS -> triangleSign(poses, submit, content, light);
        }

        poses.popPose();
    }

    // =========================================================================
    // Geometry
    // =========================================================================

    /// Direction, table and notice boards: one plate, a frame, and for a table the bars
    /// between rows. Arrows and shield symbols are quads drawn here; text is glyphs.
    private void board(PoseStack poses, Submit submit, RoadSignContent content, int light) {
        // The plate runs from half a block before the centre to width - 0.5. A width of 3
        // therefore covers this block and two more along +x of the turned frame.
        final float left = -0.5f;
        final float right = content.width() - 0.5f;
        final float bottom = 0.0f;
        final float top = content.height();
        // Only direction boards are yellow; tables and notices get white.
        final int face = content.style() == RoadSignContent.Style.DIRECTION ? YELLOW : WHITE_PAINT;

        // Rows share the height left after PAD at top and bottom, and Math.max keeps an empty row
        // list from dividing by zero. Example: height 1.5 with three rows gives (1.5 - 0.14) / 3 ≈
        // 0.453.
        final float rowHeight = (top - bottom - 2 * PAD) / Math.max(1, content.rows().size());
        // Text takes 55% of a row, capped at 0.34; for the 0.453 row above that is ≈ 0.249.
        final float textSize = Math.min(0.34f, rowHeight * 0.55f);

        // Plate, frame, arrows and shield symbols in one cutout geometry stream.
        submit.submitCustomGeometry(poses, RenderType.entityCutout(WHITE), (pose, consumer) -> {
            plate(pose, consumer, left, bottom, right, top, face, light);
            // The frame is inset 0.045 from the plate edge and drawn at LAYER_1, in front of the
            // plate face at THICK.
            frame(pose, consumer, left + 0.045f, bottom + 0.045f,
                right - 0.045f, top - 0.045f, THICK, BLACK, light);

            for (int i = 0; i < content.rows().size(); i++) {
                RoadSignContent.Row row = content.rows().get(i);
                // Each row's top moves down one row height per index from the top padding. In the
                // example, row 0 tops at 1.43 and centres at ≈ 1.203.
                float rowTop = top - PAD - rowHeight * i;
                float rowCentre = rowTop - rowHeight / 2.0f;
                // Arrow size is 80% of the row, capped at 0.6; ≈ 0.363 for the example row.
                float symbol = Math.min(rowHeight * 0.8f, 0.6f);
                // Left-pointing and straight arrows sit at the left edge, right-pointing
                // ones at the right edge.
                boolean arrowLeft = row.arrow() == RoadSignContent.Arrow.LEFT
                    || row.arrow() == RoadSignContent.Arrow.HALF_LEFT
                    || row.arrow() == RoadSignContent.Arrow.STRAIGHT;
                boolean arrowRight = row.arrow() == RoadSignContent.Arrow.RIGHT
                    || row.arrow() == RoadSignContent.Arrow.HALF_RIGHT;

                if (arrowLeft) {
                    // Arrow centres sit 0.04 inside the padding and half a symbol from the edge,
                    // so the whole arrow stays on the plate.
                    float cx = left + PAD + 0.04f + symbol / 2.0f;
                    arrow(pose, consumer, cx, rowCentre, symbol, row.arrow(), BLACK, light);
                }
                if (arrowRight) {
                    float cx = right - PAD - 0.04f - symbol / 2.0f;
                    arrow(pose, consumer, cx, rowCentre, symbol, row.arrow(), BLACK, light);
                }
                // The road number in its shield.
                if (!row.shield().isEmpty()) {
                    // The text loop below calls shieldX and shieldWidth the same way. The shield
                    // drawn here and its number stay aligned only while both loops do so.
                    float shieldX = shieldX(row, left, symbol, arrowLeft);
                    float width = shieldWidth(row.shield(), textSize);
                    float height = textSize * 1.25f;
                    // A black rect with a yellow rect 0.025 smaller on each side in front of it
                    // leaves a black rim 0.025 wide.
                    rect(pose, consumer, shieldX, rowCentre - height / 2.0f,
                        shieldX + width, rowCentre + height / 2.0f, LAYER_1, BLACK, light);
                    rect(pose, consumer, shieldX + 0.025f, rowCentre - height / 2.0f + 0.025f,
                        shieldX + width - 0.025f, rowCentre + height / 2.0f - 0.025f, LAYER_2, YELLOW, light);
                }
                // Table rules separate the rows.
                if (content.style() == RoadSignContent.Style.TABLE && i + 1 < content.rows().size()) {
                    // A bar 0.016 tall, centred on the boundary below row i and inset 0.12 from
                    // both sides; the i + 1 check means the last row gets none.
                    rect(pose, consumer, left + 0.12f, rowTop - rowHeight - 0.008f,
                        right - 0.12f, rowTop - rowHeight + 0.008f, LAYER_1, BLACK, light);
                }
            }
        });

        // The text of each row.
        for (int i = 0; i < content.rows().size(); i++) {
            // Text goes through the PoseStack and submitText rather than the vertex consumer, so
            // it is drawn outside the callback. This loop repeats the row layout maths of the loop
            // above and must stay in step with it.
            RoadSignContent.Row row = content.rows().get(i);
            float rowCentre = top - PAD - rowHeight * i - rowHeight / 2.0f;
            float symbol = Math.min(rowHeight * 0.8f, 0.6f);
            boolean arrowLeft = row.arrow() == RoadSignContent.Arrow.LEFT
                || row.arrow() == RoadSignContent.Arrow.HALF_LEFT
                || row.arrow() == RoadSignContent.Arrow.STRAIGHT;
            boolean arrowRight = row.arrow() == RoadSignContent.Arrow.RIGHT
                || row.arrow() == RoadSignContent.Arrow.HALF_RIGHT;

            // Name text starts at the padding plus 0.08. With a left arrow, it also skips the
            // arrow and another 0.08 gap.
            float textLeft = left + PAD + 0.08f
                + (arrowLeft ? symbol + 0.08f : 0.0f);
            if (!row.shield().isEmpty()) {
                float shieldX = shieldX(row, left, symbol, arrowLeft);
                float width = shieldWidth(row.shield(), textSize);
                // The number is centred in its shield at 92% of the row text size, the size
                // shieldWidth measures, leaving 0.08 on either side.
                text(poses, submit, row.shield(), shieldX + width / 2.0f, rowCentre, textSize * 0.92f,
                    BLACK, light, Align.CENTRE);
                // With a shield, the name starts 0.1 after the shield instead.
                textLeft = shieldX + width + 0.1f;
            }

            // The right boundary mirrors the left: padding, 0.08, and any right arrow with its
            // gap.
            float textRight = right - PAD - 0.08f
                - (arrowRight ? symbol + 0.08f : 0.0f);
            if (!row.distance().isEmpty()) {
                // Right-aligned, so the distance ends at textRight; the room for the name then
                // shrinks by its width plus a 0.18 gap.
                text(poses, submit, row.distance(), textRight, rowCentre, textSize,
                    BLACK, light, Align.RIGHT);
                textRight -= width(row.distance(), textSize) + 0.18f;
            }

            // Shorten the name to the room left between shield and distance.
            float maxWidth = textRight - textLeft;
            // fit measures at the same textSize used to draw, so the shortened name matches what
            // appears.
            text(poses, submit, fit(row.text(), maxWidth, textSize), textLeft, rowCentre,
                textSize, BLACK, light, Align.LEFT);
        }
    }

    private float shieldX(RoadSignContent.Row row, float left, float symbol, boolean arrowLeft) {
        // Puts the shield where the name would otherwise start: after the padding and gap, and
        // past a left arrow.
        return left + PAD + 0.08f
            + (arrowLeft ? symbol + 0.08f : 0.0f);
    }

    private float shieldWidth(String shield, float size) {
        // Measured at the 0.92 size the number is drawn with, plus 0.08 of padding on each side.
        return width(shield, size * 0.92f) + 0.16f;
    }

    // =========================================================================
    // Posts
    // =========================================================================

    /// One post per column, set behind the plate; each reaches down by its own drop.
    private static void posts(PoseStack poses, Submit submit, RoadSignContent content, int[] drops, int light) {
        // Small signs get posts 1.3 tall whatever their height; others stop 0.06 below the panel
        // top.
        float top = content.small() ? 1.3f : content.height() - 0.06f;
        // The post positions come from the content.
        int[] columns = content.postColumns();

        submit.submitCustomGeometry(poses, RenderType.entityCutout(WHITE), (pose, consumer) -> {
            for (int i = 0; i < columns.length; i++) {
                // Each column value is a post's centre x in the turned frame, in the same units as
                // the plate span starting at -0.5.
                float cx = columns[i];
                // Each post extends down by its own drop.
                float extend = i < drops.length ? -drops[i] : 0.0f;
                // The post is 0.188 wide and spans z from -0.225 to -0.0375, so its front stays
                // behind the plate's back face at -THICK.
                box(pose, consumer, cx - POST_HALF, extend, POST_BACK,
                    cx + POST_HALF, top, POST_FRONT, POST, light);
            }
        });
    }

    /**
     * Post depth along z, kept behind a plate that spans -0.03 to 0.03.
     */
    static final float POST_BACK = -0.225f;
    static final float POST_FRONT = -0.0375f;
    static final float POST_HALF = 0.094f;

    static final int POST = 0xFF9EA4A9;

    /// An axis-aligned box with five faces; the bottom is left open. The sides are
    /// shaded darker than the front, back and top.
    private static void box(PoseStack.Pose pose, VertexConsumer consumer,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int color, int light) {
        // Side faces use the colour with each channel scaled to 82%.
        int side = shade(color, 0.82f);

        // Each face's corner order and normal are chosen so the face points outward; the order is
        // front, back, left, right, top.
        face(pose, consumer, new float[][]{{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}, color, light, 0, 0, 1);
        face(pose, consumer, new float[][]{{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, color, light, 0, 0, -1);
        face(pose, consumer, new float[][]{{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}, side, light, -1, 0, 0);
        face(pose, consumer, new float[][]{{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}, side, light, 1, 0, 0);
        face(pose, consumer, new float[][]{{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}}, color, light, 0, 1, 0);
    }

    private static int shade(int color, float factor) {
        // Alpha is kept while each colour channel is scaled and truncated; for example, a channel
        // of 255 becomes 209.
        int a = color & 0xFF000000;
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);
        return a | (r << 16) | (g << 8) | b;
    }

    private static void face(PoseStack.Pose pose, VertexConsumer consumer, float[][] corners, int color,
                             int light, int nx, int ny, int nz) {
        for (float[] c : corners) {
            // Every vertex sits at UV (0.5, 0.5) with no overlay, so the quad samples one point of
            // the texture and is tinted by setColor.
            consumer.addVertex(pose, c[0], c[1], c[2])
                .setColor(color)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
        }
    }

    // =========================================================================
    // Other shapes
    // =========================================================================

    /// Place name sign: a yellow plate with the name and an optional smaller second line.
    private void placeSign(PoseStack poses, Submit submit, RoadSignContent content, int light) {
        final float left = -0.5f;
        final float right = content.width() - 0.5f;
        final float top = content.height();

        // A missing first row gives an empty name, and text() then draws nothing; the second line
        // appears only with at least two rows.
        String first = content.rows().isEmpty() ? "" : content.rows().get(0).text();
        String second = content.rows().size() < 2 ? "" : content.rows().get(1).text();

        submit.submitCustomGeometry(poses, RenderType.entityCutout(WHITE),
            (pose, consumer) -> {
                plate(pose, consumer, left, 0.0f, right, top, YELLOW, light);
                frame(pose, consumer, left + 0.06f, 0.06f, right - 0.06f, top - 0.06f,
                    0.045f, BLACK, light);
            });

        // Text may use the plate width less 0.18 on each side.
        float width = (right - left) - 2 * 0.18f;
        // Name height is 30% of the plate height, capped at 0.46; for height 1.0 that is 0.30.
        float size = Math.min(0.46f, top * 0.30f);
        float cx = (left + right) / 2.0f;
        // With one line, the name is centred vertically. With two, it rises to 60% of the height,
        // e.g. 0.6 for height 1.0.
        text(poses, submit, fit(first, width, size), cx, second.isEmpty() ? top / 2.0f : top * 0.60f,
            size, BLACK, light, Align.CENTRE);
        if (!second.isEmpty()) {
            // The second line is 48% of the name size and centred at 27% of the height, e.g. 0.144
            // at 0.27 for height 1.0.
            float small = size * 0.48f;
            text(poses, submit, fit(second, width, small), cx, top * 0.27f, small,
                BLACK, light, Align.CENTRE);
        }
    }

    /// Tunnel and dead end: a blue square with a pictograph, and the text on a small
    /// white plate under it.
    private void squareSign(PoseStack poses, Submit submit, RoadSignContent content, int light) {
        // The blue square is 0.9 wide. The text plate fills y 0 to 0.36 and the square spans 0.42
        // to 1.32 above it, leaving a 0.06 gap.
        final float halfSize = 0.45f;
        final float textPlateTop = 0.36f;
        final float top = textPlateTop + 0.06f;
        final float bottom = top + 2 * halfSize;
        final boolean tunnel = content.style() == RoadSignContent.Style.TUNNEL;

        String text = content.rows().isEmpty() ? "" : content.rows().get(0).text();

        submit.submitCustomGeometry(poses, RenderType.entityCutout(WHITE),
            (pose, consumer) -> {
                // plate takes y0 and y1 as given, so the square covers top to bottom, here 0.42 to
                // 1.32.
                plate(pose, consumer, -halfSize, top, halfSize, bottom, BLUE, light);
                frame(pose, consumer, -halfSize + 0.04f, top + 0.04f,
                    halfSize - 0.04f, bottom - 0.04f, 0.025f, WHITE_PAINT, light);

                // Centre of the square, at 0.87.
                float cy = (top + bottom) / 2.0f;
                if (tunnel) {
                    // An archway: white arch, blue gap under it.
                    arch(pose, consumer, 0.0f, cy - 0.22f, 0.30f, LAYER_1, WHITE_PAINT, light);
                    // The smaller blue arch sits on LAYER_2, in front of the white one, so only a
                    // white band 0.10 wide remains. The white bar fills the 0.04 just below the
                    // arch base.
                    arch(pose, consumer, 0.0f, cy - 0.22f, 0.20f, LAYER_2, BLUE, light);
                    rect(pose, consumer, -0.30f, cy - 0.26f, 0.30f, cy - 0.22f, LAYER_1, WHITE_PAINT, light);
                } else {
                    // A post with a bar across it.
                    rect(pose, consumer, -0.07f, cy - 0.30f, 0.07f, cy + 0.12f, LAYER_1, WHITE_PAINT, light);
                    // The red bar sits on top of the white post and is 0.5 wide and 0.15 tall.
                    rect(pose, consumer, -0.25f, cy + 0.12f, 0.25f, cy + 0.27f, LAYER_1, RED, light);
                }

                // Without text, the lower white plate is left out and only the square is drawn.
                if (!text.isEmpty()) {
                    plate(pose, consumer, -halfSize, 0.0f, halfSize, textPlateTop,
                        WHITE_PAINT, light);
                    frame(pose, consumer, -halfSize + 0.03f, 0.03f,
                        halfSize - 0.03f, textPlateTop - 0.03f, 0.02f, BLACK, light);
                }
            });

        if (!text.isEmpty()) {
            // Fixed text size; the room is the square's width less 0.06 on each side.
            float size = 0.15f;
            text(poses, submit, fit(text, 2 * halfSize - 0.12f, size),
                0.0f, textPlateTop / 2.0f, size, BLACK, light, Align.CENTRE);
        }
    }

    /// Roadworks: a red-rimmed triangle with a pick-axe, and the wording on a white
    /// plate under it.
    private void triangleSign(PoseStack poses, Submit submit, RoadSignContent content, int light) {
        // Side length of the triangle. 0.866 is √3/2, so base, the apex height, comes to about
        // 0.46 + 0.823 ≈ 1.283.
        final float size = 0.95f;
        final float plateTop = 0.38f;
        final float top = plateTop + 0.08f;
        final float base = top + size * 0.866f;

        String text = content.rows().isEmpty() ? "" : content.rows().get(0).text();

        submit.submitCustomGeometry(poses, RenderType.entityCutout(WHITE),
            (pose, consumer) -> {
                // Triangle with its point upward.
                triangle(pose, consumer, -size / 2.0f, top, size / 2.0f, top,
                    0.0f, top + size * 0.866f, 0.03f, RED, light);
                // The white inner triangle keeps each edge 0.11 inside the red one. Its base rises
                // by the inset, each lower corner moves in by inset × √3, and the apex drops by
                // twice the inset, which is the inward offset of an equilateral triangle.
                float inset = 0.11f;
                triangle(pose, consumer, -size / 2.0f + inset * 1.73f, top + inset,
                    size / 2.0f - inset * 1.73f, top + inset,
                    0.0f, base - inset * 2.0f, LAYER_1, WHITE_PAINT, light);

                // The pictograph: a heap, a handle, a head and a blade.
                float cx = -0.040f;
                // The pictograph starts 0.05 above the white triangle's base, at y ≈ 0.62. All its
                // parts are on LAYER_2, in front of the white fill.
                float cy = top + inset + 0.05f;
                triangle(pose, consumer, 0.020f, cy, 0.240f, cy, 0.130f, cy + 0.100f,
                    LAYER_2, BLACK, light);
                rect(pose, consumer, cx - 0.035f, cy + 0.000f, cx + 0.035f, cy + 0.200f, LAYER_2, BLACK, light);
                rect(pose, consumer, cx - 0.040f, cy + 0.210f, cx + 0.040f, cy + 0.290f, LAYER_2, BLACK, light);
                quad(pose, consumer,
                    cx + 0.020f, cy + 0.170f, cx + 0.190f, cy + 0.040f,
                    cx + 0.200f, cy + 0.060f, cx + 0.030f, cy + 0.190f, LAYER_2, BLACK, light);

                // The plate sits outside the triangle, so the shape itself stays clean.
                plate(pose, consumer, -0.45f, 0.0f, 0.45f, plateTop, WHITE_PAINT, light);
                frame(pose, consumer, -0.42f, 0.03f, 0.42f, plateTop - 0.03f,
                    0.02f, BLACK, light);
            });

        // Fixed size, fitted to a width of 0.78 inside the 0.84-wide frame.
        float textSize = 0.15f;
        text(poses, submit, fit(text, 0.78f, textSize), 0.0f, plateTop / 2.0f, textSize,
            BLACK, light, Align.CENTRE);
    }

    // =========================================================================
    // Primitives
    // =========================================================================

    /// Front face, back face, and the four edges.
    private static void plate(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0,
                              float x1, float y1, int face, int light) {
        // The front face lies at z = THICK and the back at -THICK, so a plate is 0.06 thick and
        // centred on z = 0.
        rect(pose, consumer, x0, y0, x1, y1, THICK, face, light);
        // The back at z = -THICK.
        back(pose, consumer, x0, y0, x1, y1, -THICK, BACK, light);
        // The four edges take the EDGE colour whatever the face colour is.
        edgeX(pose, consumer, x0, y0, y1, light, -1);
        edgeX(pose, consumer, x1, y0, y1, light, 1);
        edgeY(pose, consumer, y0, x0, x1, light, -1);
        edgeY(pose, consumer, y1, x0, x1, light, 1);
    }

    /// A drawn border of four strips.
    private static void frame(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0,
                              float x1, float y1, float line, int color, int light) {
        // The strips are each line thick, sit at LAYER_1 and overlap at the corners.
        float depth = LAYER_1;
        rect(pose, consumer, x0, y0, x1, y0 + line, depth, color, light);
        rect(pose, consumer, x0, y1 - line, x1, y1, depth, color, light);
        rect(pose, consumer, x0, y0, x0 + line, y1, depth, color, light);
        rect(pose, consumer, x1 - line, y0, x1, y1, depth, color, light);
    }

    private enum Align { LEFT, CENTRE, RIGHT }

    /// A traffic arrow: a shaft and a full-width head, turned to the arrow's direction.
    private static void arrow(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cy,
                              float size, RoadSignContent.Arrow kind, int color, int light) {
        // With no turn, the arrow points up (+y), and positive angles turn it counter-clockwise.
        // LEFT gets +π/2, while STRAIGHT and any other kind fall to 0.
        double angle = switch (kind) {
            case RIGHT -> -Math.PI / 2.0;
            case LEFT -> Math.PI / 2.0;
            case HALF_RIGHT -> -Math.PI / 4.0;
            case HALF_LEFT -> Math.PI / 4.0;
            default -> 0.0;
        };
        // For size 0.6, the shaft is 0.102 wide and the head is 0.372 wide and 0.252 long.
        float shaft = size * 0.17f;
        float head = size * 0.62f;
        float headLength = size * 0.42f;

        // The shaft runs from -size/2 up to where the head begins, -0.3 to 0.048 for size 0.6; the
        // head triangle ends at size/2.
        float[][] shape = {
            {-shaft / 2, -size * 0.5f}, {shaft / 2, -size * 0.5f},
            {shaft / 2, size * 0.5f - headLength}, {-shaft / 2, size * 0.5f - headLength},
        };
        float[][] point = {
            {-head / 2, size * 0.5f - headLength}, {head / 2, size * 0.5f - headLength},
            {0.0f, size * 0.5f},
        };

        float cosine = (float) Math.cos(angle);
        float sine = (float) Math.sin(angle);

        float[][] turned = new float[4][];
        for (int i = 0; i < 4; ++i) {
            // Each corner is turned about the origin and then moved to (cx, cy).
            turned[i] = rotate(shape[i], cosine, sine, cx, cy);
        }
        quad(pose, consumer,
            turned[0][0], turned[0][1], turned[1][0], turned[1][1],
            turned[2][0], turned[2][1], turned[3][0], turned[3][1], LAYER_1, color, light);
        float[] h0 = rotate(point[0], cosine, sine, cx, cy);
        float[] h1 = rotate(point[1], cosine, sine, cx, cy);
        float[] h2 = rotate(point[2], cosine, sine, cx, cy);
        triangle(pose, consumer, h0[0], h0[1], h1[0], h1[1], h2[0], h2[1], LAYER_1, color, light);
    }

    private static float[] rotate(float[] p, float cosine, float sine, float cx, float cy) {
        // Standard 2D rotation by the angle whose cosine and sine are given, followed by a shift
        // to the centre.
        return new float[]{cx + p[0] * cosine - p[1] * sine, cy + p[0] * sine + p[1] * cosine};
    }

    private static void arch(PoseStack.Pose pose, VertexConsumer consumer, float cx, float baseY,
                             float radius, float depth, int color, int light) {
        // A fan of 16 wedges from the centre over angles 0 to π, so the half disc opens upward
        // from baseY.
        int segments = 16;
        for (int i = 0; i < segments; ++i) {
            double a0 = Math.PI * i / segments;
            double a1 = Math.PI * (i + 1) / segments;
            triangle(pose, consumer, cx, baseY,
                cx + (float) (radius * Math.cos(a0)), baseY + (float) (radius * Math.sin(a0)),
                cx + (float) (radius * Math.cos(a1)), baseY + (float) (radius * Math.sin(a1)),
                depth, color, light);
        }
    }

    static void rect(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0,
                     float x1, float y1, float z, int color, int light) {
        // For x0 < x1 and y0 < y1 the corners run counter-clockwise seen from +z, matching the +z
        // normal that quad gives.
        quad(pose, consumer, x0, y0, x1, y0, x1, y1, x0, y1, z, color, light);
    }

    private static void triangle(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0,
                                 float x1, float y1, float x2, float y2, float z, int color, int light) {
        // The consumer takes four vertices per primitive here, so the third corner is sent twice
        // and the quad collapses into a triangle.
        quad(pose, consumer, x0, y0, x1, y1, x2, y2, x2, y2, z, color, light);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer,
                             float x0, float y0, float x1, float y1,
                             float x2, float y2, float x3, float y3,
                             float z, int color, int light) {
        // All four vertices get the +z normal, so every quad drawn through here faces the viewer
        // in front of the plate.
        vertex(pose, consumer, x0, y0, z, color, light, 1);
        vertex(pose, consumer, x1, y1, z, color, light, 1);
        vertex(pose, consumer, x2, y2, z, color, light, 1);
        vertex(pose, consumer, x3, y3, z, color, light, 1);
    }

    private static void back(PoseStack.Pose pose, VertexConsumer consumer,
                             float x0, float y0, float x1, float y1, float z, int color, int light) {
        // Corners run the opposite way to rect and get a -z normal, so the back faces away from
        // the front.
        vertex(pose, consumer, x0, y0, z, color, light, -1);
        vertex(pose, consumer, x0, y1, z, color, light, -1);
        vertex(pose, consumer, x1, y1, z, color, light, -1);
        vertex(pose, consumer, x1, y0, z, color, light, -1);
    }

    private static void edgeX(PoseStack.Pose pose, VertexConsumer consumer, float x, float y0,
                              float y1, int light, int side) {
        float z0 = -THICK;
        float z1 = THICK;
        // The corner order is flipped between the two sides so each edge faces away from the
        // plate; its ±x normal comes from side.
        if (side > 0) {
            sideQuad(
                pose, consumer,
                new float[][]{{x, y0, z0}, {x, y1, z0}, {x, y1, z1}, {x, y0, z1}},
                side, 0, light
            );
        } else {
            sideQuad(
                pose, consumer,
                new float[][]{{x, y0, z0}, {x, y0, z1}, {x, y1, z1}, {x, y1, z0}},
                side, 0, light
            );
        }
    }

    private static void edgeY(PoseStack.Pose pose, VertexConsumer consumer, float y, float x0,
                              float x1, int light, int side) {
        float z0 = -THICK;
        float z1 = THICK;
        // Same scheme for the top (side > 0) and bottom edges, with a ±y normal.
        if (side > 0) {
            sideQuad(
                pose, consumer,
                new float[][]{{x0, y, z0}, {x0, y, z1}, {x1, y, z1}, {x1, y, z0}},
                0, side, light
            );
        } else {
            sideQuad(
                pose, consumer,
                new float[][]{{x0, y, z0}, {x1, y, z0}, {x1, y, z1}, {x0, y, z1}},
                0, side, light
            );
        }
    }

    private static void sideQuad(PoseStack.Pose pose, VertexConsumer consumer, float[][] corners,
                                 int nx, int ny, int light) {
        for (float[] c : corners) {
            // The normal has no z part, since edge quads stand perpendicular to the plate.
            consumer.addVertex(pose, c[0], c[1], c[2])
                .setColor(EDGE)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, 0.0f);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
                               int color, int light, int nz) {
        consumer.addVertex(pose, x, y, z)
            .setColor(color)
            .setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0f, 0.0f, nz);
    }

    // =========================================================================
    // Text
    // =========================================================================

    static final ResourceLocation WHITE =
        ResourceLocation.fromNamespaceAndPath("b7_roads", "textures/entity/road_sign/white.png");

    /**
     * ARGB colours, all with full alpha.
     */
    static final int YELLOW = 0xFFF2B300;
    static final int BLACK = 0xFF151515;
    static final int WHITE_PAINT = 0xFFF2F2EE;
    static final int RED = 0xFFC2141D;
    static final int BLUE = 0xFF1C56A3;
    static final int BACK = 0xFF8D9297;
    static final int EDGE = 0xFF6C7176;

    /**
     * Half the plate's thickness.
     */
    private static final float THICK = 0.03f;

    /// From each panel edge to its content.
    private static final float PAD = 0.07f;
    /**
     * Depths in front of the plate face at THICK (0.03). LAYER_1 holds frames and symbols and
     * LAYER_2 what must cover them; TEXT_Z, in front of both, holds text.
     */
    static final float LAYER_1 = 0.04f;
    static final float LAYER_2 = 0.049999997f;
    static final float TEXT_Z = 0.06f;

    /// Font units to world units for text of the given height.
    private static float scale(float size) {
        // Example: text 0.25 tall gets a scale of 0.03125 world units per font unit.
        return size / 8.0f;
    }

    private float width(String text, float size) {
        // Measured in font units, then scaled to world units at the given size.
        return font.width(text) * scale(size);
    }

    /// Shorten to fit and mark the cut with a dot, so the text stays inside its room.
    private String fit(String text, float maxWidth, float size) {
        // Text that already fits is returned unchanged, with no dot.
        if (width(text, size) <= maxWidth) {
            return text;
        }
        String cut = text;
        // Characters come off the end one at a time until the text plus a dot fits. The loop stops
        // at one character, so a tiny room still gets one character and the dot.
        while (cut.length() > 1 && width(cut + ".", size) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        // strip removes whitespace at both ends, such as a space left just before the dot.
        return cut.strip() + ".";
    }

    private void text(PoseStack poses, Submit submit, String text, float x, float y,
                      float size, int color, int light, Align align) {
        // Empty strings return before any measuring or pose push.
        if (text.isEmpty()) {
            return;
        }

        // Width and drawing use the same visual-order sequence, so the alignment matches what is
        // shown.
        FormattedCharSequence sequence = Component.literal(text).getVisualOrderText();
        float scale = scale(size);
        float width = font.width(sequence) * scale;
        // x is the left edge, the centre or the right edge, depending on align.
        float left = switch (align) {
            case LEFT -> x;
            case CENTRE -> x - width / 2.0f;
            case RIGHT -> x - width;
        };

        // Each call pushes its own pose, so the translate and scale do not carry over to the next
        // text.
        poses.pushPose();
        // In front of the panel and the layers drawn on it.
        poses.translate(left, y + size * 0.5f, TEXT_Z);
        // Negative Y because the font's +Y axis points down.
        poses.scale(scale, -scale, scale);
        // With Y flipped, 8 font units at this scale span from y + size/2 down to y - size/2, so a
        // full-height line is centred on y.
        submit.submitText(poses, 0.0f, 0.0f, sequence, false,
            Font.DisplayMode.POLYGON_OFFSET, light, color, 0, 0);
        poses.popPose();
    }

    /// The sign and its posts reach well beyond the block itself.
    @Override
    public boolean shouldRenderOffScreen(RoadSignBlockEntity block) {
        return true;
    }

    public int getViewDistance() {
        return 128;
    }

    /// The sign is wider than its block; the box reaches 4 blocks up and 13 down.
    @Override
    public AABB getRenderBoundingBox(RoadSignBlockEntity block) {
        // For a block at (10, 64, 10), the box runs from 3 to 18 in x and z and from 51 to 69 in
        // y. inflate widens the unit box by 7 each way in x and z, then the two expandTowards
        // calls stretch it 4 up and 13 down.
        return new AABB(block.getBlockPos())
            .inflate(7.0, 0.0, 7.0)
            .expandTowards(0.0, 4.0, 0.0)
            .expandTowards(0.0, -13.0, 0.0);
    }
}

/*
 * Caches the latest server radar snapshot in a static store and turns it into two outputs: a HUD
 * panel painted each frame by render, and a mission snapshot handed to DTC-Core's
 * MissionTrackerApi through a registered provider. render reads the store once per frame, picks
 * the target and draws a compass scale with cardinals and a smoothed target marker, a biome label,
 * and then stacks the recovery rows, an optional mission status plate and the trail layer below
 * the panel. The provider's setTracked writes hiddenMissionId, which both render and the mission
 * snapshot read to decide whether the mission is shown. The compass smoothing fields are touched
 * only by smooth and reset, and reset clears every cached piece, including the biome label cache.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.MissionTrackerApi;
import de.ixvenia.dtccore.client.ui.DtcUiPalette;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client presentation state for the tactical radar.
 *
 * <p>This class caches the latest server snapshot and paints a small overlay
 * with the shared DTC pixel language. The compass uses classic Minecraft
 * cardinals (South = +Z).</p>
 */
public final class ClientRadarState {
    /**
     * Panel size in GUI pixels; every layer below the panel is placed relative to y + HEIGHT.
     */
    static final int WIDTH = 152;
    static final int HEIGHT = 24;
    static final int JADE_VERTICAL_OFFSET = 30;
    /**
     * Upper bound on the mission plate width; drawMissionStatus shrinks it to the room left of the
     * screen's right edge minus a 4-pixel margin.
     */
    static final int MISSION_STATUS_WIDTH = 120;
    static final float JADE_SCALE = 0.7F;
    /**
     * The fills get their alpha from DtcUiPalette.withAlpha, while the border, text and accent
     * colours below are passed to fill and drawString as given.
     */
    static final int BACKGROUND = DtcUiPalette.withAlpha(-15922165, 230);
    static final int PANEL = DtcUiPalette.withAlpha(-14803685, 229);
    static final int PANEL_RAISED = DtcUiPalette.withAlpha(-13948634, 233);
    static final int PANEL_DEEP = DtcUiPalette.withAlpha(-15724786, 236);
    static final int BORDER_DARK = -15922165;
    static final int BORDER = -9672868;
    static final int EDGE_LIGHT = -6910338;
    static final int SEAM = -12435654;
    static final int CENTER_MARK = -2831690;
    static final int TICK = DtcUiPalette.withAlpha(-9343900, 140);
    static final int MAJOR_TICK = DtcUiPalette.withAlpha(-5988717, 208);
    static final int TEXT = -1514794;
    static final int MUTED = -5988717;
    static final int TRADER = -7493520;
    static final int MISSION = -2831690;
    static final int AREA_INSIDE = -7493520;
    static final int AREA_NEAR = -2831690;
    static final int AREA_FAR = -4565950;
    /**
     * Indexed by tier - 1 for tiers 1 to 6; tierColor falls back to MUTED outside that range.
     */
    private static final int[] TIER_COLORS = {-5988717, -7493520, -2831690, -4158856, -4565950, -1514794};
    /**
     * Resolved with getString at draw time, so the labels follow the client's current language.
     */
    private static final Component CARDINAL_NORTH = Component.translatable("radar.b7_settlements.cardinal.north");
    private static final Component CARDINAL_EAST = Component.translatable("radar.b7_settlements.cardinal.east");
    private static final Component CARDINAL_SOUTH = Component.translatable("radar.b7_settlements.cardinal.south");
    private static final Component CARDINAL_WEST = Component.translatable("radar.b7_settlements.cardinal.west");

    /**
     * Single shared snapshot cache: handle writes it, while render, currentTarget and the mission
     * provider read it.
     */
    private static final RadarSnapshotStore SNAPSHOTS = new RadarSnapshotStore();
    /**
     * Bearing smoothing state: identity of the target being eased towards, the current eased
     * bearing relative to the player's heading, and the nanoTime of the last eased frame (0 means
     * none yet).
     */
    private static RadarPresentationModel.Identity trackedTarget;
    private static double smoothedRelative;
    private static long lastFrameNanos;
    /**
     * Id of the mission the player untracked through the shared tracker; volatile so a write from
     * setTracked is seen by the next isMissionTracked call on any thread.
     */
    private static volatile String hiddenMissionId = "";

    /**
     * Bridge object handed to MissionTrackerApi; snapshot rebuilds from the current payload on
     * every call instead of caching.
     */
    private static final MissionTrackerApi.Provider MISSION_PROVIDER = new MissionTrackerApi.Provider() {
        @Override
        public MissionTrackerApi.Snapshot snapshot() {
            return missionSnapshot();
        }

        @Override
        public void setTracked(String id, boolean tracked) {
            RadarSnapshotPayload current = SNAPSHOTS.current();
            // Requests for any id other than the live mission are ignored, so hiding can only
            // target the mission currently present, and a later mission with a different id is
            // shown again.
            if (current == null || !current.missionPresent() || !current.missionId().equals(id)) {
                return;
            }
            // Untracking stores the id, and tracking again clears it.
            hiddenMissionId = tracked ? "" : id;
        }
    };

    private ClientRadarState() {
    }

    /** Stores the latest snapshot sent by the server. */
    public static void handle(RadarSnapshotPayload payload, IPayloadContext context) {
        SNAPSHOTS.accept(payload);
    }

    /** Subscribes B7 as a supplier for DTC-Core's shared mission display API. */
    public static void registerMissionBridge() {
        // Registers under the "b7_settlements" key; from then on the API may call
        // MISSION_PROVIDER's snapshot and setTracked.
        MissionTrackerApi.registerProvider("b7_settlements", MISSION_PROVIDER);
    }

    /** Clears all cached radar state. */
    public static void reset() {
        SNAPSHOTS.clear();
        RadarBiomeLabel.clearCache();
        // With trackedTarget null and lastFrameNanos 0, the next smooth call snaps straight to the
        // desired bearing, so smoothedRelative needs no reset here.
        trackedTarget = null;
        lastFrameNanos = 0L;
        hiddenMissionId = "";
    }

    /**
     * Uses the same mission-or-trader choice as render, so callers see the target the compass
     * shows.
     */
    static RadarPresentationModel.Target currentTarget() {
        RadarSnapshotStore.View view = SNAPSHOTS.currentView();
        return view == null ? null : effectiveTarget(view);
    }

    /** Renders the tactical radar panel plus its mission plate. */
    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn before a player exists, because the bearing, distance and biome all
        // read from the player.
        if (minecraft.player == null) {
            return;
        }
        RadarSnapshotStore.View view = SNAPSHOTS.currentView();
        RadarSnapshotPayload payload = view == null ? null : view.snapshot();
        RadarPresentationModel.Target target = view == null ? null : effectiveTarget(view);
        // Horizontally centred with panelX, fixed 4 pixels from the top.
        int x = panelX(graphics.guiWidth()), y = 4;
        drawPanel(graphics, x, y);

        int compassWidth = 0;
        // Bearing is measured to the block centre (+0.5 on x and z); without a target
        // smoothedRelative keeps its old value, but drawCompass ignores it then.
        if (target != null) {
            double desired = CompassMath.relativeDegrees(
                    minecraft.player.getX(), minecraft.player.getZ(),
                    minecraft.player.getYRot(), target.x() + 0.5D, target.z() + 0.5D);
            smooth(target.identity(), desired);
        }
        // The compass returns the distance label width, which the biome label uses to avoid
        // overlapping it.
        int compassRight = drawCompass(graphics, minecraft, x, y, minecraft.player.getYRot(),
                target, smoothedRelative);
        drawBiomeLabel(graphics, minecraft, x, y, compassWidth = compassRight);
        // rows accumulates the height used below the panel: recovery rows start 1 pixel under it,
        // later layers 2 pixels under plus rows; e.g. recovery returning 10 and a 24-pixel mission
        // plate (which returns 26) put the trail at 4 + 24 + 2 + 36 = 66.
        int rows = RecoveryRadarLayer.draw(graphics, minecraft, x,
                y + HEIGHT + 1, WIDTH);
        // The plate is skipped while DTC-Core's own HUD is visible or the player has hidden this
        // mission.
        boolean missionTracked = !MissionTrackerApi.externalHudVisible()
                && isMissionTracked(payload);
        if (missionTracked) {
            rows += drawMissionStatus(graphics, minecraft, payload, x,
                    y + HEIGHT + 2 + rows);
        }
        TrailRadarLayer.draw(graphics, minecraft, x, y + HEIGHT + 2 + rows, WIDTH);
    }

    private static RadarPresentationModel.Target effectiveTarget(
            RadarSnapshotStore.View view) {
        // A tracked mission uses the store's precomputed target; otherwise the target comes from
        // RadarPresentationModel.traderOnly, so hiding a mission re-points the compass.
        return isMissionTracked(view.snapshot())
                ? view.target()
                : RadarPresentationModel.traderOnly(view.snapshot());
    }

    private static boolean isMissionTracked(RadarSnapshotPayload payload) {
        // Null-safe: no snapshot or no mission counts as untracked, and a mission is hidden only
        // when its id equals hiddenMissionId.
        return payload != null && payload.missionPresent()
                && !payload.missionId().equals(hiddenMissionId);
    }

    private static MissionTrackerApi.Snapshot missionSnapshot() {
        RadarSnapshotPayload payload = SNAPSHOTS.current();
        if (payload == null) {
            // Without any snapshot the API gets its EMPTY snapshot rather than a null.
            return MissionTrackerApi.Snapshot.EMPTY;
        }
        Optional<MissionTrackerApi.ActiveMission> active = payload.missionPresent()
                ? Optional.of(toMission(payload))
                : Optional.empty();
        List<MissionTrackerApi.CompletedMission> completed = payload.completedMissions()
                .stream()
                .map(ClientRadarState::toCompletedMission)
                .toList();
        // The payload's revision is passed through unchanged to the API snapshot.
        return new MissionTrackerApi.Snapshot(payload.revision(), active, completed);
    }

    private static MissionTrackerApi.ActiveMission toMission(RadarSnapshotPayload payload) {
        // Trade routes use fixed keys; other types build keys from the lower-cased type and phase,
        // e.g. type "CLEAR" gives "gui.b7_settlements.trader.mission.clear".
        boolean route = payload.missionType().equals("TRADE_ROUTE");
        String type = payload.missionType().toLowerCase(Locale.ROOT);
        String phase = payload.missionPhase().toLowerCase(Locale.ROOT);
        String titleKey = route ? "gui.b7_settlements.trader.tab.route"
                : "gui.b7_settlements.trader.mission." + type;
        String descriptionKey = route
                ? "gui.b7_settlements.trader.route_active_no_limit"
                : MissionBriefingPresentation.trackerDescriptionKey(
                        payload.primaryName(), payload.missionType(),
                        payload.missionPhase());
        String phaseKey = route ? "gui.b7_settlements.trader.route_active_no_limit"
                : "gui.b7_settlements.trader.mission_phase." + phase;
        // Required bits come from the type and the current bits from the payload, so the tracker
        // gets both masks.
        int requiredMask = requiredObjectiveMask(payload.missionType());
        // The built mission goes with its payload through B7HaendlerKlient.mission, whose result
        // is what the API receives; the tracked flag mirrors isMissionTracked, so hidden missions
        // are reported as untracked.
        return B7HaendlerKlient.mission(
                new MissionTrackerApi.ActiveMission(payload.missionId(), route
                ? MissionTrackerApi.Kind.TRADE_ROUTE
                : MissionTrackerApi.Kind.MISSION, titleKey, descriptionKey, phaseKey,
                MissionBriefingPresentation.poiName(payload.primaryName()).getString(),
                payload.missionTier(), requiredMask, payload.objectiveMask(), payload.areaState(),
                payload.areaSeconds(), isMissionTracked(payload)), payload);
    }

    private static MissionTrackerApi.CompletedMission toCompletedMission(
            RadarSnapshotPayload.CompletedMissionView view) {
        String kind = view.type().toLowerCase(Locale.ROOT);
        // "UNKNOWN" history entries get the legacy title; each completed entry is reported as
        // Kind.MISSION.
        String titleKey = view.type().equals("UNKNOWN")
                ? "gui.b7_settlements.trader.mission_history.legacy"
                : "gui.b7_settlements.trader.mission." + kind;
        return new MissionTrackerApi.CompletedMission(view.id(),
                MissionTrackerApi.Kind.MISSION, titleKey,
                MissionBriefingPresentation.poiName(view.poiName()).getString(), view.tier());
    }

    /**
     * Returns the vertical space used, plate height plus a 2-pixel gap, or 0 when nothing is
     * drawn: no snapshot, no mission, a trade route, or less than 36 pixels of room.
     */
    private static int drawMissionStatus(GuiGraphics graphics, Minecraft minecraft,
            RadarSnapshotPayload payload, int x, int y) {
        if (payload == null || !payload.missionPresent()) {
            return 0;
        }
        if (payload.missionType().equals("TRADE_ROUTE")) {
            return 0;
        }
        // Room from the panel's left edge to 4 pixels short of the screen edge, clamped at 0 for
        // narrow screens.
        int available = Math.max(0, graphics.guiWidth() - x - 4);
        if (available < 36) {
            return 0;
        }
        int width = Math.min(MISSION_STATUS_WIDTH, available);
        int requiredMask = requiredObjectiveMask(payload.missionType());
        // One line each for the fetch and clear bits; the generator line counts only when neither
        // is required, e.g. GENERATOR_AND_CLEAR (0b101) gives bitCount(0b001) = 1 row and no
        // generator line.
        int rows = Integer.bitCount(requiredMask & 0b11);
        if (rows == 0 && (requiredMask & 0b100) != 0) {
            rows = 1;
        }
        // Each line is 7 pixels tall, with one more line for the abort text when areaState is 2 or
        // more; at least 24, e.g. 2 rows with areaState 3 give 3 + 14 + 7 = 24.
        int height = Math.max(24, 3 + rows * 7 + (payload.areaState() >= 2 ? 7 : 0));
        drawStatusPlate(graphics, x, y, width, height);
        // Area states 1 to 3 pick their colours; any other value falls back to MUTED and, when it
        // is 0 or less, the arrow is not drawn.
        int areaColor = switch (payload.areaState()) {
            case 1 -> AREA_INSIDE;
            case 2 -> AREA_NEAR;
            case 3 -> AREA_FAR;
            default -> MUTED;
        };
        // The arrow shows the area state in its colour.
        if (payload.areaState() > 0) {
            drawAreaArrow(graphics, x + 4, y + 5, areaColor);
        }
        // Lines run 7 pixels apart from 3 pixels below the plate top, fetch first, then clear,
        // then generator.
        int row = y + 3;
        if ((requiredMask & 0b10) != 0) {
            drawChecklistLine(graphics, minecraft, x + 9, row, width - 12,
                    "radar.b7_settlements.check.fetch", (payload.objectiveMask() & 2) == 0);
            row += 7;
        }
        if ((requiredMask & 0b01) != 0) {
            drawChecklistLine(graphics, minecraft, x + 9, row, width - 12,
                    "radar.b7_settlements.check.clear", (payload.objectiveMask() & 1) == 0);
            row += 7;
        }
        if ((requiredMask & 0b11) == 0 && (requiredMask & 0b100) != 0) {
            drawChecklistLine(graphics, minecraft, x + 9, row, width - 12,
                    "radar.b7_settlements.check.generator", (payload.objectiveMask() & 4) == 0);
            row += 7;
        }
        // The abort line shows areaSeconds in the current area colour.
        if (payload.areaState() >= 2) {
            drawScaledText(graphics, minecraft, Component.translatable(
                    "radar.b7_settlements.area_abort", payload.areaSeconds()).getString(),
                    x + 9, row, width - 12, areaColor);
        }
        return height + 2;
    }

    /**
     * Bit 1 is clear, bit 2 fetch and bit 4 generator; unlisted types, trade routes among them,
     * need none and return 0.
     */
    static int requiredObjectiveMask(String type) {
        return switch (type) {
            case "CLEAR" -> 0b001;
            case "CLEAR_AND_FETCH" -> 0b011;
            case "FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "OPEN_TRADE_ROUTE",
                    "BURIED_SUPPLIES" -> 0b010;
            case "GENERATOR_AND_CLEAR" -> 0b101;
            default -> 0;
        };
    }

    private static void drawChecklistLine(GuiGraphics graphics, Minecraft minecraft, int x, int y,
            int maxWidth, String key, boolean done) {
        // The icon sits 1 pixel lower than the text, and the text starts 7 pixels right of the
        // icon.
        drawChecklistIcon(graphics, x, y + 1, done);
        drawScaledText(graphics, minecraft, Component.translatable(key).getString(),
                x + 7, y, maxWidth - 7, done ? TRADER : TEXT);
    }

    private static void drawScaledText(GuiGraphics graphics, Minecraft minecraft,
            String text, int x, int y, int maxWidth, int color) {
        float scale = 0.65F;
        // fit measures in unscaled font pixels, so the target width is divided by the scale, e.g.
        // 100 GUI pixels allow 153 font pixels; it never drops below 12.
        String fitted = fit(minecraft.font, text, Math.max(12, (int) (maxWidth / scale)));
        // push and pop keep the translate and scale local to this string.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(minecraft.font, Component.literal(fitted), 0, 0, color, false);
        graphics.pose().popPose();
    }

    private static void drawChecklistIcon(GuiGraphics graphics, int x, int y, boolean done) {
        // Finished objectives get a check in TRADER colour, open ones a 5x5 cross in AREA_FAR.
        int color = done ? TRADER : AREA_FAR;
        if (done) {
            graphics.fill(x, y + 2, x + 1, y + 4, color);
            graphics.fill(x + 1, y + 3, x + 2, y + 5, color);
            graphics.fill(x + 2, y + 2, x + 3, y + 4, color);
            graphics.fill(x + 3, y + 1, x + 4, y + 3, color);
            graphics.fill(x + 4, y, x + 5, y + 2, color);
        } else {
            graphics.fill(x, y, x + 1, y + 1, color);
            graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
            graphics.fill(x + 2, y + 2, x + 3, y + 3, color);
            graphics.fill(x + 3, y + 3, x + 4, y + 4, color);
            graphics.fill(x + 4, y + 4, x + 5, y + 5, color);
            graphics.fill(x + 4, y, x + 5, y + 1, color);
            graphics.fill(x + 3, y + 1, x + 4, y + 2, color);
            graphics.fill(x + 1, y + 3, x + 2, y + 4, color);
            graphics.fill(x, y + 4, x + 1, y + 5, color);
        }
    }

    private static void drawAreaArrow(GuiGraphics graphics, int x, int y, int color) {
        // 5x5 right-pointing arrow: a shaft along row 2 and a head narrowing over columns 2 to 4.
        graphics.fill(x, y + 2, x + 4, y + 3, color);
        graphics.fill(x + 2, y, x + 3, y + 5, color);
        graphics.fill(x + 3, y + 1, x + 4, y + 4, color);
        graphics.fill(x + 4, y + 2, x + 5, y + 3, color);
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y) {
        // Layers in order: a dark frame 1 pixel outside, the background, a raised band over rows 1
        // to 14, a deep band from row 16, then the outline, a top highlight, the seam on row 15
        // and a dark bottom line.
        graphics.fill(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, BORDER_DARK);
        graphics.fill(x, y, x + WIDTH, y + HEIGHT, BACKGROUND);
        graphics.fill(x + 1, y + 1, x + WIDTH - 1, y + 15, PANEL_RAISED);
        graphics.fill(x + 1, y + 16, x + WIDTH - 1, y + HEIGHT - 1, PANEL_DEEP);
        graphics.renderOutline(x, y, WIDTH, HEIGHT, BORDER);
        graphics.fill(x + 2, y + 1, x + WIDTH - 2, y + 2, EDGE_LIGHT);
        graphics.fill(x + 2, y + 15, x + WIDTH - 2, y + 16, SEAM);
        graphics.fill(x + 2, y + HEIGHT - 2, x + WIDTH - 2,
                y + HEIGHT - 1, BORDER_DARK);
        drawModernEdge(graphics, x, y, WIDTH, HEIGHT);
    }

    private static void drawStatusPlate(GuiGraphics graphics, int x, int y, int width,
            int height) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, BORDER_DARK);
        graphics.fill(x, y, x + width, y + height, BACKGROUND);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL);
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3, PANEL_RAISED);
        graphics.renderOutline(x, y, width, height, BORDER);
        graphics.fill(x + 3, y + height - 2, x + width - 2, y + height - 1, BORDER_DARK);
        drawModernEdge(graphics, x, y, width, height);
    }

    private static void drawModernEdge(GuiGraphics graphics, int x, int y,
            int width, int height) {
        // Plates too small to hold both inset lines are left without them.
        if (width < 8 || height < 6) {
            return;
        }
        graphics.fill(x + 3, y + 1, x + width - 3, y + 2, EDGE_LIGHT);
        graphics.fill(x + 3, y + height - 2, x + width - 3,
                y + height - 1, BORDER_DARK);
    }

    /**
     * Draws the compact scale plus target. The target marker carries a small
     * vertical hint when the target sits far below/above the player. Returns
     * the width of the distance label, or 0 when none is drawn.
     */
    private static int drawCompass(GuiGraphics graphics, Minecraft minecraft, int x, int y,
            float playerYaw, RadarPresentationModel.Target target, double smoothed) {
        int centerX = x + WIDTH / 2;
        // Both the scale and the cardinals draw only positions within ±90° after wrapping, and all
        // of them use the same 60 as the offset range.
        int visibleDegrees = 60;
        // Ticks are placed at fixed absolute compass degrees, not measured
        // from the current target.
        drawCompassScale(graphics, x, y, playerYaw, visibleDegrees);
        drawCenterMarker(graphics, centerX, y, CENTER_MARK);
        // Minecraft yaw 0 faces +Z, so south is 0°, west 90°, north 180° and east -90°.
        drawCardinal(graphics, x, y, playerYaw, 180D, CARDINAL_NORTH.getString(), visibleDegrees);
        drawCardinal(graphics, x, y, playerYaw, -90D, CARDINAL_EAST.getString(), visibleDegrees);
        drawCardinal(graphics, x, y, playerYaw, 0D, CARDINAL_SOUTH.getString(), visibleDegrees);
        drawCardinal(graphics, x, y, playerYaw, 90D, CARDINAL_WEST.getString(), visibleDegrees);
        if (target == null) {
            return 0;
        }

        // The target marker uses the same range as the scale. The -4 shifts the 8-pixel ring
        // left by half its width so it centres on the bearing.
        int targetX = centerX + CompassMath.compassOffset(smoothed, visibleDegrees) - 4;
        // Tiers 1 to 6 choose the colour; otherwise trader targets use TRADER and all others
        // MISSION.
        int color = target.tier() >= 1 && target.tier() <= 6 ? tierColor(target.tier())
                : target.state() == RadarPresentationModel.State.TRADER ? TRADER : MISSION;
        boolean sameDimension = minecraft.player.level().dimension().location().toString()
                .equals(target.dimension());
        // The vertical hint needs the same dimension, a visible symbol (not kind 3) and at least 3
        // blocks of height difference; the 3-pixel wedge starts 2 pixels into the 8-pixel marker.
        int dy = target.y() - minecraft.player.blockPosition().getY();
        if (sameDimension && target.objectiveTargetKind() != 3 && Math.abs(dy) >= 3) {
            drawVerticalHint(graphics, targetX + 2, y + 1, dy > 0, color);
        }
        // Objective kind 3 draws no target symbol and no distance label.
        if (sameDimension && (target.objectiveTargetKind() == 1
                || target.objectiveTargetKind() == 2)) {
            drawTargetCircle(graphics, targetX, y + 5, color);
        } else if (target.objectiveTargetKind() != 3) {
            DtcPixelIcons.Icon icon = icon(target);
            // Targets in another dimension show the dimension icon instead.
            DtcPixelIcons.draw(graphics, sameDimension
                    ? icon : DtcPixelIcons.Icon.DIMENSION, targetX, y + 5, 1, color);
        }
        // Horizontal distance only, rounded to whole metres, e.g. dx 3 and dz 4 give "5m"; another
        // dimension shows "--".
        String distance;
        if (sameDimension) {
            double dx = minecraft.player.getX() - (target.x() + 0.5D);
            double dz = minecraft.player.getZ() - (target.z() + 0.5D);
            distance = Math.round(Math.sqrt(dx * dx + dz * dz)) + "m";
        } else {
            distance = "--";
        }
        if (target.objectiveTargetKind() == 3) {
            return 0;
        }
        // Right-aligned 5 pixels in from the panel edge, in MISSION colour when the target is in
        // another dimension.
        int distanceWidth = DtcTinyFont.width(distance);
        DtcTinyFont.draw(graphics, distance,
                x + WIDTH - distanceWidth - 5,
                y + 19, sameDimension ? TEXT : MISSION);
        return distanceWidth;
    }

    /** Draws the current Biome below the compass without widening the HUD. */
    private static void drawBiomeLabel(GuiGraphics graphics, Minecraft minecraft,
            int x, int y, int distanceWidth) {
        // The lookup turns the biome holder at the player's block into its key location;
        // RadarBiomeLabel's cache is cleared by reset.
        Component biome = RadarBiomeLabel.at(minecraft.player.blockPosition(),
                pos -> minecraft.player.level().getBiome(pos).unwrapKey()
                        .map(key -> key.location()));
        // With no distance label the text may use 142 pixels; otherwise it gives up the label
        // width plus 14, e.g. a 20-pixel label leaves 118.
        int maxWidth = distanceWidth == 0
                ? WIDTH - 10
                : WIDTH - distanceWidth - 14;
        drawScaledText(graphics, minecraft, biome.getString(),
                x + 5, y + 17, maxWidth, TEXT);
    }

    private static void drawCompassScale(GuiGraphics graphics, int x, int y,
            float playerYaw, int visibleDegrees) {
        // Minor ticks mark each 15°; major ticks mark every 45°.
        int firstDegree = Math.floorDiv((int) Math.floor(playerYaw), 15) * 15;
        for (int offset = -6; offset <= 6; offset++) {
            int degree = firstDegree + offset * 15;
            double desired = CompassMath.wrapDegrees(degree - playerYaw);
            if (Math.abs(desired) > 90D) {
                continue;
            }
            int tickX = x + WIDTH / 2 + compassTickOffset(desired, visibleDegrees);
            boolean quadrant = majorCompassTick(degree);
            // Multiples of 45 get a taller tick reaching y + 7 and the MAJOR_TICK colour.
            graphics.fill(tickX, y + 3, tickX + 1, y + (quadrant ? 7 : 5),
                    quadrant ? MAJOR_TICK : TICK);
        }
    }

    /** Chevron marking the player's current heading on the scale. */
    private static void drawCenterMarker(GuiGraphics graphics, int centerX, int y, int color) {
        // Rows 5, 3 and 1 pixel wide narrow into a downward point on the centre column.
        graphics.fill(centerX - 2, y + 1, centerX + 3, y + 2, color);
        graphics.fill(centerX - 1, y + 2, centerX + 2, y + 3, color);
        graphics.fill(centerX, y + 3, centerX + 1, y + 6, color);
    }

    private static void drawCardinal(GuiGraphics graphics, int x, int y,
            float playerYaw, double absoluteDegrees, String label, int visibleDegrees) {
        double desired = CompassMath.wrapDegrees(absoluteDegrees - playerYaw);
        if (Math.abs(desired) > 90D) {
            return;
        }
        int tickX = x + WIDTH / 2 + CompassMath.compassOffset(desired, visibleDegrees);
        // A cardinal within 12° of the heading is drawn in TEXT instead of MUTED, with its label
        // just below the tick.
        int color = Math.abs(desired) <= 12D ? TEXT : MUTED;
        graphics.fill(tickX, y + 3, tickX + 1, y + 7, color);
        DtcTinyFont.draw(graphics, label, tickX - 1, y + 7, color);
    }

    /** Two-pixel up/down wedge showing whether the target is above or below. */
    private static void drawVerticalHint(GuiGraphics graphics, int x, int y, boolean up, int color) {
        // up (target higher) puts the single-pixel tip on top, otherwise at the bottom.
        if (up) {
            graphics.fill(x + 1, y, x + 2, y + 1, color);
            graphics.fill(x, y + 1, x + 3, y + 2, color);
        } else {
            graphics.fill(x, y, x + 3, y + 1, color);
            graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
        }
    }

    /** Small ring marking an objective target. */
    private static void drawTargetCircle(GuiGraphics graphics, int x, int y, int color) {
        // 8x8 ring with cut corners; callers shift x by -4 so it centres on the bearing.
        graphics.fill(x + 2, y, x + 6, y + 1, color);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
        graphics.fill(x + 6, y + 1, x + 7, y + 2, color);
        graphics.fill(x, y + 2, x + 1, y + 6, color);
        graphics.fill(x + 7, y + 2, x + 8, y + 6, color);
        graphics.fill(x + 1, y + 6, x + 2, y + 7, color);
        graphics.fill(x + 6, y + 6, x + 7, y + 7, color);
        graphics.fill(x + 2, y + 7, x + 6, y + 8, color);
    }

    private static void smooth(RadarPresentationModel.Identity identity, double desired) {
        long now = System.nanoTime();
        // A new target identity or the first frame snaps to the bearing instead of easing, so
        // switching targets does not sweep the marker.
        if (identity.equals(trackedTarget) && lastFrameNanos != 0L) {
            // The frame time is capped at 0.1 s, so blend never exceeds about 0.70 after a pause;
            // at 60 fps it is 1 - e^-0.2 ≈ 0.18 per frame.
            double seconds = Math.min(0.1D, (now - lastFrameNanos) / 1_000_000_000D);
            // Frame-rate independent exponential easing towards the new bearing.
            double blend = 1D - Math.exp(-seconds * 12D);
            smoothedRelative = CompassMath.smoothDegrees(
                    smoothedRelative, desired, blend);
        } else {
            trackedTarget = identity;
            smoothedRelative = desired;
        }
        lastFrameNanos = now;
    }

    /**
     * The switch covers every State constant, so it needs no default.
     */
    private static DtcPixelIcons.Icon icon(RadarPresentationModel.State state) {
        return switch (state) {
            case TRADER -> DtcPixelIcons.Icon.TRADER;
            case MISSION_RALLY -> DtcPixelIcons.Icon.RALLY;
            case MISSION_OBJECTIVE -> DtcPixelIcons.Icon.OBJECTIVE;
            case RETURN_TO_TRADER -> DtcPixelIcons.Icon.RETURN;
        };
    }

    private static DtcPixelIcons.Icon icon(RadarPresentationModel.Target target) {
        // Trade route targets take the biome icon for their symbol, objectives an icon from their
        // mission type and target kind, and all others the state icon.
        if (target.missionType().equals("TRADE_ROUTE")) {
            return TraderScreen.biomeIcon(target.symbol());
        }
        if (target.state() == RadarPresentationModel.State.MISSION_OBJECTIVE) {
            return MissionObjectivePresentation.icon(
                    target.missionType(), target.objectiveTargetKind());
        }
        return icon(target.state());
    }

    /**
     * Shortens text to a single line of at most {@code maxWidth} pixels,
     * ending in an ellipsis when it had to be cut.
     */
    static String fit(Font font, String text, int maxWidth) {
        // Zero or negative width gives an empty string.
        if (maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        int end = text.length();
        // Drops one character at a time from the end until prefix plus ellipsis fits; if no prefix
        // fits, the result is empty rather than a lone ellipsis.
        while (end > 0 && font.width(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return end == 0 ? "" : text.substring(0, end) + ellipsis;
    }

    static int tierColor(int tier) {
        // Keeps the tier bounds tied to the table length, so tier 0, negatives and tiers past 6
        // give MUTED.
        if (tier >= 1 && tier <= TIER_COLORS.length) {
            return TIER_COLORS[tier - 1];
        }
        return MUTED;
    }

    /** The overlay is centred horizontally on the screen. */
    static int panelX(int guiWidth) {
        // Never closer than 4 pixels to the left edge, e.g. width 480 gives 164, while width 100
        // gives -26 and is clamped to 4.
        return Math.max(4, (guiWidth - WIDTH) / 2);
    }

    /**
     * Tick positions use the same offset mapping as the target marker and cardinals.
     */
    static int compassTickOffset(double relativeDegrees, int visibleDegrees) {
        return CompassMath.compassOffset(relativeDegrees, visibleDegrees);
    }

    static boolean majorCompassTick(int absoluteDegrees) {
        // floorMod keeps negative degrees correct: -45 and -90 are major, -30 is not.
        return Math.floorMod(absoluteDegrees, 45) == 0;
    }
}

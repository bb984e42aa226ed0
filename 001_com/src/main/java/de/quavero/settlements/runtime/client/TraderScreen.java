/*
 * Draws and drives a trader container screen with four tabs: buying from the trader's offer list,
 * selling inventory stacks, taking missions and claiming trade routes. It also has a full-panel
 * reward picker and an abandon-mission confirmation. On every frame renderLabels clears and
 * refills a list of Hotspot rectangles while it draws. Clicks, keyboard focus, tooltips, hover
 * sounds and narration all read that list, so input always acts on what was drawn last. Purchases
 * go to the server as a TraderBuyPayload; sales, missions, rewards, tier changes and route claims
 * go as container button ids, and containerTick watches menu.status() to clear the pending flags.
 * When the layout is scaled, mouse positions are converted into logical panel coordinates before
 * any hit test.
 */
package de.quavero.settlements.runtime.client;

import b7port.b7_world.B7AltK;

import de.calsator.world.port211.client.GuiPort;
import de.calsator.world.port211.client.KeyEvent;
import de.calsator.world.port211.client.MouseButtonEvent;
import de.ixvenia.dtccore.api.ItemSearchApi;
import de.ixvenia.dtccore.api.TierPaletteApi;
import de.quavero.settlements.runtime.economy.MissionRewardChoiceSelection;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderRouteBicycle;
import de.quavero.settlements.runtime.economy.TraderStockCadence;
import de.quavero.settlements.runtime.network.TraderBuyPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.ClientTooltipFlag;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Most state lives in plain fields because EditBox widgets are recreated on every rebuildWidgets
 * call. Text values, selections and scroll offsets are kept here so they survive a rebuild, and
 * init copies them back into the new boxes.
 */
public final class TraderScreen extends AbstractContainerScreen<TraderMenu> {
    /**
     * ARGB colours written as signed ints. PROGRESSION_RAIL and DIM share one value.
     */
    private static final int PROGRESSION_RAIL = -9343900;
    private static final int ACCENT = -2831690;
    private static final int TEXT = -1514794;
    private static final int MUTED = -5988717;
    private static final int DIM = -9343900;
    private static final int ERROR = -4565950;
    private static final int SUCCESS = -7493520;
    /**
     * NAV_GROUP_GAP is the extra space renderTabs inserts after the second tab, where it also
     * draws a divider. FILTER_GROUP_GAP is the spacing between category cells in both directions.
     */
    private static final int NAV_GROUP_GAP = 8;
    private static final int FILTER_GROUP_GAP = 3;
    /**
     * With eight categories and four columns, renderCategories lays out two rows of filter cells.
     */
    private static final int FILTER_COLUMNS = 4;
    private static final int NAV_ICON_PIXELS = 16;
    /**
     * Target scale for a hovered animated icon. drawAnimatedIcon eases toward it and caps it so
     * the icon still fits its cell.
     */
    private static final float ICON_HOVER_SCALE = 1.08F;
    /**
     * Fill drawn behind the small biome badge in drawTraderHouse.
     */
    private static final int BADGE_PLATE = -300674801;
    /**
     * The order sets both the filter-grid layout and the wrap order of cycleCategory. "all" turns
     * the category test in filteredOffers off, and every entry also forms a translation key
     * suffix.
     */
    private static final String[] CATEGORIES = {"all", "food", "drink", "medicine", "tool", "weapon", "armor", "furniture"};

    /**
     * Rebuilt from empty on each renderLabels call and stored in absolute screen coordinates
     * (leftPos and topPos added). Later entries are drawn on top of earlier ones, so hit tests
     * walk the list from the end.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Set by init from the current screen size. Every draw, hit test and coordinate conversion
     * reads it.
     */
    TraderScreenLayout.Layout layout;
    /**
     * Current animated scale per icon id, such as "main:BUY" or "category:food". It persists
     * across frames so the ease toward the hover scale is gradual.
     */
    private final Map<String, Float> iconScales = new HashMap<>();
    private Tab tab = Tab.BUY;
    private String category = "all";
    private String searchText = "";
    /**
     * Zero-based page of the current grid. Each render clamps it to currentPages - 1, and
     * category, search, tab and tier changes reset it to 0.
     */
    int page;
    /**
     * Index into menu.selectedOffers(), or -1 for no selection. selectedOfferTier stores the tier
     * that was active when the offer was picked, so a tier change makes the index stale; renderBuy
     * and buy both check for that.
     */
    private int selectedOffer = -1;
    private int selectedOfferTier = -1;
    /**
     * Inventory slot chosen for sale, plus a copy of the stack it held. containerTick and sell
     * compare the live slot against the copy and drop or refuse the sale if the slot content
     * changed.
     */
    private int selectedSellSlot = -1;
    private ItemStack selectedSellItem = ItemStack.EMPTY;
    private int selectedMissionPreview = -1;
    private EditBox search;
    private EditBox purchaseQuantity;
    private EditBox saleQuantity;
    /**
     * Kept outside the edit box so the typed sale quantity survives rebuildWidgets. The same holds
     * for purchaseQuantityText.
     */
    private String saleQuantityText = "1";
    /**
     * Holds a hotspot id ("hot:x:y:w:h"), an editor id ("search", "purchase_quantity",
     * "sale_quantity"), or "offer_detail"/"reading_detail". An empty string means no keyboard
     * focus.
     */
    private String keyboardFocus = "";
    /**
     * True after Tab or arrow-key focus moves and false after any mouse move or click. While true,
     * the focused control's tooltip replaces hover tooltips.
     */
    private boolean keyboardNavigation;
    /**
     * In the compact layout the detail panel replaces the list instead of sitting beside it. This
     * flag selects which of the two is shown.
     */
    private boolean compactDetails;
    private final TraderAbandonConfirmation abandonConfirmation = new TraderAbandonConfirmation();
    private boolean missionAbandoned;
    /**
     * Set by renderReadingArea during a frame and reset to null at the start of renderLabels. A
     * non-null value therefore means a scrollable text block is on screen now, in panel-relative
     * coordinates.
     */
    private TraderOfferDetailLayout.Rect readingArea;
    private int readingScroll;
    private int readingContentHeight;
    private String purchaseQuantityText = "1";
    private int offerDetailScroll;
    private int offerDetailContentHeight;
    private boolean offerDetailFocused;
    private boolean draggingDetailScroll;
    /**
     * Rectangle of the last drawn buy or sell grid, panel-relative. mouseScrolled uses it to turn
     * wheel input over the grid into page changes.
     */
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    int currentPages = 1;
    /**
     * pendingRewardClaim, pendingMissionSelection and pendingRouteClaim block repeat requests
     * after a button id is sent. containerTick clears them once menu.status() reports a matching
     * result.
     */
    boolean pendingRewardClaim;
    final MissionRewardChoiceSelection rewardSelection = new MissionRewardChoiceSelection();
    private boolean rewardAccepted;
    private boolean pendingMissionSelection;
    private boolean pendingRouteClaim;
    /**
     * Starts at -1 so the first containerTick always treats the current tier as new and resets
     * page and selections.
     */
    private int lastSelectedTier = -1;
    /**
     * Id of the control hovered last frame. A hover tick only plays when this changes to a
     * non-empty id.
     */
    private String lastHoveredHotspot = "";
    private Component hoveredControlNarration;
    /**
     * True only while render calls super.render inside the scaled pose. It stops renderBackground
     * from drawing the background a second time, scaled, after it was already drawn.
     */
    private boolean contentsOnly;

    public TraderScreen(TraderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // AbstractContainerScreen.init centres the panel on this 680×380 image size to compute
        // leftPos and topPos.
        this.imageWidth = 680; this.imageHeight = 380; this.inventoryLabelY = 10000; this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // The layout must exist before super.init, because super.init leads to the render and
        // widget code that reads it. In scaled mode the panel is placed by the pose translation to
        // the viewport, so leftPos and topPos are zeroed, and all panel coordinates then start at
        // the viewport origin.
        layout = TraderScreenLayout.forScreen(width, height);
        super.init();
        if (layout.scaled()) {
            leftPos = 0;
            topPos = 0;
        }
        // Widgets are recreated below, so focus and drag state that refer to the old boxes or old
        // geometry are cleared. The fields are nulled so a tab without editors leaves none behind.
        hotspots.clear();
        keyboardFocus = "";
        keyboardNavigation = false;
        offerDetailFocused = false;
        draggingDetailScroll = false;
        search = null;
        purchaseQuantity = null;
        saleQuantity = null;
        // Search and purchase-quantity boxes exist only on the buy tab, and not while the reward
        // picker or abandon dialog covers it.
        if (tab == Tab.BUY && !rewardMode() && !abandonConfirmation.visible()) {
            // The box starts 25 px into the catalog column so it sits right of the search icon
            // that renderSearchField draws at x + 7.
            search = new EditBox(font, leftPos + layout.centerX() + 25, topPos + searchY(), layout.catalogWidth() - 31, 16, MissionBriefingPresentation.text("gui.b7_settlements.trader.search"));
            search.setBordered(false); search.setTextColor(TEXT); search.setMaxLength(80);
            search.setHint(MissionBriefingPresentation.text("gui.b7_settlements.trader.search"));
            // Each edit stores the text, returns to page 0 and clears the selection, because the
            // filtered index list behind both may have changed.
            search.setValue(searchText); search.setResponder(value -> { searchText = value; page = 0; selectOffer(-1); });
            addWidget(search);
            // In the compact layout the search field is hidden while the detail view is open.
            search.visible = !layout.compact() || !compactDetails;
            var quantity = TraderOfferDetailLayout.of(layout).quantity();
            // The numeric box is inset 5 px inside the quantity slot that renderOfferDetail draws
            // from the same TraderOfferDetailLayout rectangle.
            purchaseQuantity = new NumericEditBox(font, leftPos + quantity.x() + 5, topPos + quantity.y() + 5,
                    quantity.width() - 10, quantity.height() - 7, MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"));
            purchaseQuantity.setBordered(false); purchaseQuantity.setTextColor(TEXT); purchaseQuantity.setMaxLength(3);
            purchaseQuantity.setValue(purchaseQuantityText); purchaseQuantity.setResponder(value -> purchaseQuantityText = value);
            // Visible only when an offer is selected and its detail panel is showing.
            purchaseQuantity.visible = selectedOffer >= 0 && (!layout.compact() || compactDetails); addWidget(purchaseQuantity);
        }
        // Sell-tab counterpart of the purchase box. It is shown only while an inventory slot is
        // selected.
        if (tab == Tab.SELL && !rewardMode() && !abandonConfirmation.visible()) {
            var quantity = TraderOfferDetailLayout.of(layout).quantity();
            saleQuantity = new NumericEditBox(font, leftPos + quantity.x() + 5, topPos + quantity.y() + 5,
                    quantity.width() - 10, quantity.height() - 7, MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"));
            saleQuantity.setBordered(false); saleQuantity.setTextColor(TEXT); saleQuantity.setMaxLength(3);
            saleQuantity.setValue(saleQuantityText); saleQuantity.setResponder(value -> saleQuantityText = value);
            saleQuantity.visible = selectedSellSlot >= 0 && (!layout.compact() || compactDetails); addWidget(saleQuantity);
        }
    }

    /**
     * A resize rebuilds the widgets, so init runs again and recomputes layout, leftPos/topPos and
     * the editor positions.
     */
    @Override protected void repositionElements() { rebuildWidgets(); }
    /**
     * Empty because the panel background is drawn from renderBackground instead.
     */
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Set by render while the scaled contents pass runs; the background was already drawn
        // unscaled at that point.
        if (contentsOnly) return;
        // In scaled mode the panel is drawn inside a translate-and-scale pose to the viewport.
        // try/finally keeps the pose stack balanced if drawing throws.
        super.renderBackground(graphics, mouseX, mouseY, partialTick); if (layout.scaled()) {
            graphics.pose().pushPose(); graphics.pose().translate(layout.viewportLeft(), layout.viewportTop(), 0.0F); graphics.pose().scale(layout.scale(), layout.scale(), 1.0F);
            try { drawBackground(graphics); } finally { graphics.pose().popPose(); }
        } else drawBackground(graphics);
    }

    /**
     * Panel chrome in panel coordinates: outer surface, a header (19 px tall in compact, 43
     * otherwise), the tab strip, the body and a 19 px status bar at the bottom, with dividers
     * between them.
     */
    private void drawBackground(GuiGraphics graphics) {
        TraderUiTheme.drawSurface(graphics, leftPos, topPos, layout.width(), layout.height());
        TraderUiTheme.drawHeader(graphics, leftPos + 3, topPos + 3, layout.width() - 6, layout.compact() ? 19 : 43);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + tabsY() - 1, layout.width() - 6, 23, true);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + layout.bodyY(), layout.width() - 6, layout.bodyHeight());
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + layout.height() - 22, layout.width() - 6, 19, true);

        TraderUiTheme.drawSurfaceDetail(graphics, leftPos + 3, topPos + 3, layout.width() - 6, layout.compact() ? 19 : 43);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + tabsY() - 3, layout.width() - 10);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + layout.bodyY() - 2, layout.width() - 10);
        TraderUiTheme.drawModernFrame(graphics, leftPos, topPos, layout.width(), layout.height());
    }

    /**
     * Unscaled: plain super.render. Scaled: the background is drawn first at screen size, then
     * super.render runs inside the scaled pose with logical mouse coordinates and contentsOnly
     * set. Tooltips are rendered after popPose with raw coordinates, so they are not scaled.
     */
    @Override
    public void render(GuiGraphics g, int rawMouseX, int rawMouseY, float partial) {
        GuiPort.beginFrame();
        if (!layout.scaled()) { super.render(g, rawMouseX, rawMouseY, partial); } else {
            renderBackground(g, rawMouseX, rawMouseY, partial);
            g.pose().pushPose(); g.pose().translate(layout.viewportLeft(), layout.viewportTop(), 0.0F); g.pose().scale(layout.scale(), layout.scale(), 1.0F);
            contentsOnly = true; try { super.render(g, logicalMouseX(rawMouseX), logicalMouseY(rawMouseY), partial); } finally { contentsOnly = false; g.pose().popPose(); }
        }
        renderTooltip(g, rawMouseX, rawMouseY);
        GuiPort.renderDeferredTooltip(g);
    }
    /**
     * super.render calls this with the pose already translated by leftPos/topPos, so drawing uses
     * panel-relative coordinates while mx/my stay in screen (or logical) space. The abandon dialog
     * and the reward picker each take over the whole body and return early. Focus, hover sound and
     * tooltip run last because they need the finished hotspot list.
     */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        hotspots.clear(); readingArea = null;
        if (abandonConfirmation.visible()) {
            renderAbandonConfirmation(g, mx, my);
            renderStatus(g);
            renderKeyboardFocus(g);
            updateHoverSound(mx, my);
            renderHotspotTooltip(g, mx, my);
            return;
        }
        renderHeader(g, mx, my); if (rewardMode()) {
            renderRewardCollection(g, mx, my, menu.opening().activeMission());
            renderStatus(g);
            renderKeyboardFocus(g);
            updateHoverSound(mx, my);
            renderHotspotTooltip(g, mx, my);
            return;
        }
        renderTabs(g, mx, my);
        switch (tab) { case BUY -> renderBuy(g, mx, my); case SELL -> renderSell(g, mx, my); case MISSIONS -> renderMissions(g, mx, my); case ROUTE -> renderRoute(g, mx, my); default -> {} }
        renderStatus(g);
        renderEditors(g, mx, my);
        renderKeyboardFocus(g);
        updateHoverSound(mx, my);
        renderHotspotTooltip(g, mx, my);
    }

    /**
     * EditBox positions are absolute, so the leftPos/topPos translation that renderLabels runs
     * under is undone before the boxes are drawn.
     */
    private void renderEditors(GuiGraphics graphics, int mx, int my) {
        graphics.pose().pushPose();
        graphics.pose().translate(-leftPos, -topPos, 0.0F);
        try {
            if (search != null && search.visible) search.render(graphics, mx, my, 0.0F);
            if (purchaseQuantity != null && purchaseQuantity.visible) purchaseQuantity.render(graphics, mx, my, 0.0F);
            if (saleQuantity != null && saleQuantity.visible) saleQuantity.render(graphics, mx, my, 0.0F);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Tooltip lines wrap at the smaller of 320 px and the screen width minus 16, but never below 1
     * px.
     */
    private void queueControlTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        GuiPort.setTooltipForNextFrame(font, font.split(tooltip, Math.max(1,
                Math.min(320, width - 16))), mouseX, mouseY);
    }

    /**
     * Finds the topmost enabled hotspot under the cursor. Only CONTROL hotspots give an id and a
     * narration hint; a SELECTION hotspot still stops the search, leaving both empty. The id joins
     * position and tooltip text, so moving from one control to another plays a tick, while staying
     * on the same control does not.
     */
    private void updateHoverSound(int mx, int my) {
        String id = "";
        MutableComponent blind = null;
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (!hotspot.enabled || !hotspot.contains(mx, my)) continue;
            if (hotspot.feedback == HotspotFeedback.CONTROL) {
                id = hotspot.x + ":" + hotspot.y + ":" + hotspot.tooltip.getString();
                blind = Component.translatable("gui.b7_settlements.trader.control_narration", hotspot.tooltip);
            }
            break;
        }
        if (!id.isEmpty() && !id.equals(lastHoveredHotspot)) TraderUiSounds.playHoverTick();
        lastHoveredHotspot = id;
        hoveredControlNarration = blind;
    }

    /**
     * Adds up to two HINT entries: the control under the mouse and the keyboard-focused hotspot's
     * tooltip.
     */
    @Override
    protected void updateNarrationState(NarrationElementOutput output) {
        super.updateNarrationState(output);
        if (hoveredControlNarration != null) output.add(NarratedElementType.HINT, hoveredControlNarration);
        Hotspot focused = focusedHotspot();
        if (focused != null) output.add(NarratedElementType.HINT, focused.tooltip);
    }

    /**
     * While keyboard navigation has a focused hotspot, renderKeyboardFocus shows that tooltip
     * instead. Disabled hotspots still match, so their disabled reason can appear.
     */
    private void renderHotspotTooltip(GuiGraphics g, int rawX, int rawY) {
        if (keyboardNavigation && focusedHotspot() != null) return;
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (!hotspot.contains(rawX, rawY) || hotspot.tooltip == null) continue;
            // Offer rows on the buy tab get no hover tooltip. The search continues to any hotspot
            // beneath the row.
            if (tab == Tab.BUY && hotspot.feedback == HotspotFeedback.SELECTION) continue;
            // In scaled mode the coordinates arriving here are logical, so they are mapped back to
            // screen pixels for the tooltip drawn after the pose is popped.
            queueControlTooltip(g, hotspot.tooltip, presentationMouseX(rawX), presentationMouseY(rawY));
            break;
        }
    }

    /**
     * The reward picker takes over the screen only while a reward is waiting and not yet accepted,
     * by server status or locally.
     */
    private boolean rewardMode() { return hasRewardToClaim(menu.opening().activeMission(), menu.status(), rewardAccepted); }
    private int tabsY() { return layout.compact() ? 24 : 50; }
    private int searchY() { return layout.bodyY() + (layout.compact() ? 25 : 55); }

    /**
     * Compact header: trader name, balance and tier on one line. The previous/next tier buttons
     * are enabled only between tier 1 and the highest unlocked tier.
     */
    private void renderCompactHeader(GuiGraphics g,int rawX,int rawY){
        g.drawString(font,fittedHeading(menu.opening().traderName(),layout.width()-190),8,8,TEXT,false);
        String credit=TraderCurrencyFormat.text(menu.money());String tier="T"+menu.selectedTier();
        g.drawString(font,fittedHeading(credit,95),layout.width()-178,8,ACCENT,false);g.drawString(font,MissionBriefingPresentation.stufe(tier),layout.width()-MissionBriefingPresentation.kopfStufeX(),8,tierColor(menu.selectedTier()),false);
        compactIconButton(g,rawX,rawY,layout.width()-41,5,DtcPixelIcons.Icon.LEFT,MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_tier"),this::previousTier,menu.selectedTier()>1);
        compactIconButton(g,rawX,rawY,layout.width()-23,5,DtcPixelIcons.Icon.RIGHT,MissionBriefingPresentation.text("gui.b7_settlements.trader.next_tier"),this::nextTier,menu.selectedTier()<menu.opening().highestUnlockedTier());}

    /**
     * Compact layout shows one category at a time between two arrow buttons. The category symbol
     * is drawn if available, otherwise a pixel-icon fallback.
     */
    private void renderCompactCategories(GuiGraphics g,int rawX,int rawY){int x=layout.centerX();int y=layout.bodyY()+2;int w=layout.catalogWidth();String key="gui.b7_settlements.trader.category."+category;TraderItemSymbols.Symbol symbol=TraderItemSymbols.category(category);if(!TraderItemSymbols.draw(g,symbol,x+37,y+9,16.0F))DtcPixelIcons.drawCenteredDetailed(g,symbol.fallback(),x+37,y+9,2,TEXT);g.drawString(font,fittedHeading(MissionBriefingPresentation.text(key).getString(),w-98),x+49,y+5,TEXT,false);iconButton(g,rawX,rawY,x,y,24,18,DtcPixelIcons.Icon.LEFT,MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_category"),()->cycleCategory(-1),true);iconButton(g,rawX,rawY,x+w-24,y,24,18,DtcPixelIcons.Icon.RIGHT,MissionBriefingPresentation.text("gui.b7_settlements.trader.next_category"),()->cycleCategory(1),true);}

    /**
     * Wraps with floorMod. From "all" (index 0) with delta -1: floorMod(-1, 8) = 7, giving
     * "furniture". The page and selection reset because the filtered list changes.
     */
    private void cycleCategory(int delta){int current=Arrays.asList(CATEGORIES).indexOf(category);category=CATEGORIES[Math.floorMod(current+delta,CATEGORIES.length)];page=0;selectOffer(-1);}

    /**
     * Leaves the compact detail view. A rebuild is needed so init re-applies the search and
     * quantity box visibility.
     */
    private void renderCompactBack(GuiGraphics g,int rawX,int rawY){actionButton(g,rawX,rawY,layout.width()-72,layout.bodyY()+6,57,17,MissionBriefingPresentation.text("gui.b7_settlements.trader.back_to_list"),()->{compactDetails=false;rebuildWidgets();},true);}

    /**
     * Turns an availability result into the tooltip reason shown on a disabled action. AVAILABLE
     * maps to null, which textButton treats as no reason.
     */
    private Component availabilityReason(TraderActionAvailability.Result result){return switch(result.reason()){
        case AVAILABLE->null;
        case SELECT_ITEM->MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.select_item");
        case INVALID_QUANTITY->Component.translatable("gui.b7_settlements.trader.reason.quantity",result.amount());
        case UNAVAILABLE->MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.unavailable");
        case STOCK->Component.translatable("gui.b7_settlements.trader.reason.stock",result.amount());
        case MONEY->Component.translatable("gui.b7_settlements.trader.reason.money",TraderCurrencyFormat.amount(result.amount()));
    };}

    /**
     * Collects every keyboard stop: all hotspots, visible active editors, the offer detail area
     * when shown, and the reading area. Sorting by y, then x, gives Tab its top-to-bottom,
     * left-to-right order. Detail and reading rectangles are panel-relative, so leftPos/topPos are
     * added to match the absolute hotspot coordinates.
     */
    private List<TraderFocusNavigation.Target> focusTargets(){List<TraderFocusNavigation.Target> targets=new ArrayList<>();for(Hotspot hotspot:hotspots)targets.add(new TraderFocusNavigation.Target(hotspot.id(),hotspot.x,hotspot.y,hotspot.width,hotspot.height));addEditorTarget(targets,search,"search");addEditorTarget(targets,purchaseQuantity,"purchase_quantity");addEditorTarget(targets,saleQuantity,"sale_quantity");if(!abandonConfirmation.visible()&&tab==Tab.BUY&&selectedOffer>=0&&(!layout.compact()||compactDetails)){var detail=TraderOfferDetailLayout.of(layout).content();targets.add(new TraderFocusNavigation.Target("offer_detail",leftPos+detail.x(),topPos+detail.y(),detail.width(),detail.height()));}if(readingArea!=null)targets.add(new TraderFocusNavigation.Target("reading_detail",leftPos+readingArea.x(),topPos+readingArea.y(),readingArea.width(),readingArea.height()));targets.sort(Comparator.comparingInt(TraderFocusNavigation.Target::y).thenComparingInt(TraderFocusNavigation.Target::x));return targets;}

    /**
     * Hidden or inactive boxes are left out, for example the purchase box when purchaseMaximum is
     * 0.
     */
    private void addEditorTarget(List<TraderFocusNavigation.Target> targets,EditBox box,String id){if(box!=null&&box.visible&&box.active)targets.add(new TraderFocusNavigation.Target(id,box.getX(),box.getY(),box.getWidth(),box.getHeight()));}

    /**
     * A focused edit box takes priority over the stored id, since clicking into a box does not
     * update keyboardFocus.
     */
    private String currentFocus(){if(search!=null&&search.isFocused())return"search";if(purchaseQuantity!=null&&purchaseQuantity.isFocused())return"purchase_quantity";if(saleQuantity!=null&&saleQuantity.isFocused())return"sale_quantity";return keyboardFocus;}

    /**
     * Gives real widget focus only to the three editors. For every other id setFocused(null) drops
     * any edit box focus, so typed keys stop going to it.
     */
    private void focusControl(String id){keyboardNavigation=true;offerDetailFocused=id.equals("offer_detail");keyboardFocus=id;EditBox box=switch(id){case"search"->search;case"purchase_quantity"->purchaseQuantity;case"sale_quantity"->saleQuantity;default->null;};setFocused(box);}

    private Hotspot focusedHotspot(){for(Hotspot hotspot:hotspots)if(hotspot.id().equals(keyboardFocus))return hotspot;return null;}

    /**
     * Detail and reading areas are drawn as panel-relative rectangles, while hotspots are absolute
     * and need leftPos/topPos removed. With keyboard navigation, the tooltip is placed under the
     * focused control's centre rather than at the mouse.
     */
    private void renderKeyboardFocus(GuiGraphics graphics){if(keyboardFocus.equals("offer_detail")||keyboardFocus.equals("reading_detail")){var area=keyboardFocus.equals("offer_detail")?TraderOfferDetailLayout.of(layout).content():readingArea;if(area!=null)TraderUiTheme.drawFocus(graphics,area.x(),area.y(),area.width(),area.height());return;}Hotspot hotspot=focusedHotspot();if(hotspot==null)return;TraderUiTheme.drawFocus(graphics,hotspot.x-leftPos,hotspot.y-topPos,hotspot.width,hotspot.height);if(keyboardNavigation&&hotspot.tooltip!=null)queueControlTooltip(graphics,hotspot.tooltip,presentationMouseX(hotspot.x+hotspot.width/2.0),presentationMouseY(hotspot.y+hotspot.height));}

    /**
     * Covers the panel with the question and its consequence (or a pending note) in a scrollable
     * reading area. Keep and Abandon are both disabled while the abandon request is pending.
     */
    private void renderAbandonConfirmation(GuiGraphics graphics,int mouseX,int mouseY){TraderMenuData.ActiveMissionView mission=menu.opening().activeMission();if(mission==null)return;int x=12,y=12,width=layout.width()-24,height=layout.height()-42;TraderUiTheme.drawPanel(graphics,x,y,width,height,true);MutableComponent name=MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."+mission.type().toLowerCase(Locale.ROOT)).append(" - ").append(MissionBriefingPresentation.poiName(mission.poiName()));Component body=Component.translatable("gui.b7_settlements.trader.abandon_question",name).copy().append("\n\n").append(MissionBriefingPresentation.text(abandonConfirmation.pending()?"gui.b7_settlements.trader.abandon_pending":"gui.b7_settlements.trader.abandon_consequence"));renderReadingArea(graphics,body,x+10,y+10,width-24,height-48);int buttonWidth=(width-30)/2,buttonY=y+height-30;actionButton(graphics,mouseX,mouseY,x+10,buttonY,buttonWidth,22,MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_keep"),()->{abandonConfirmation.keep();rebuildWidgets();},!abandonConfirmation.pending());
        // At this point the keep button is the only hotspot, since readingArea is not one. Without
        // other focus, Enter or Space therefore keeps the mission.
        if(keyboardFocus.isEmpty()&&!hotspots.isEmpty())keyboardFocus=hotspots.get(0).id();
        dangerButton(graphics,mouseX,mouseY,x+width-buttonWidth-10,buttonY,buttonWidth,22,MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"),this::confirmAbandonMission,!abandonConfirmation.pending());}

    /**
     * Requires phase REWARD_AVAILABLE with exactly five item choices. It is false once the server
     * reports MISSION_REWARDED or the screen has marked the reward collected.
     */
    static boolean hasRewardToClaim(TraderMenuData.ActiveMissionView mission,TraderMenu.Status status,boolean locallyCollected){return mission!=null&&mission.phase().equals("REWARD_AVAILABLE")&&mission.itemChoices().size()==5&&status!=TraderMenu.Status.MISSION_REWARDED&&!locallyCollected;}

    /**
     * Full header with fixed columns: trader name and specialization in the first 196 px, the
     * money plate from x 216 (192 wide), and the restock/tier plate from x 418 to 8 px before the
     * right edge.
     */
    private void renderHeader(GuiGraphics g, int rawX, int rawY) { if (layout.compact()) { renderCompactHeader(g,rawX,rawY); return; }
        int headerWidth = 196;
        String fittedTrader = fitPixels(menu.opening().traderName(), headerWidth);
        g.drawString(font, TraderFrontendAssets.heading(Component.literal(fittedTrader)), 8,
                7, TEXT, false);
        String specialization = MissionBriefingPresentation.text("gui.b7_settlements.trader.specialization." + menu.opening().specialization()).getString();
        g.drawString(font, TraderFrontendAssets.body(Component.literal(fitPixels(specialization, headerWidth))), 8,
                21, MUTED, false);
        int moneyLeft = 216, moneyWidth = 192;
        TraderUiTheme.drawMetricPlate(g, moneyLeft, 5, moneyWidth, 34, true);
        if (!TraderItemSymbols.draw(g, TraderItemSymbols.Symbol.MONEY, moneyLeft + 16,
                21.0F, 16.0F)) {
            DtcPixelIcons.drawDetailed(g, DtcPixelIcons.Icon.MONEY, moneyLeft + 8, 13, 2, ACCENT);
        }
        Component balance = Component.translatable("gui.b7_settlements.trader.balance", TraderCurrencyFormat.amount(menu.money()));
        g.drawString(font, TraderFrontendAssets.heading(Component.literal(fitPixels(balance.getString(), moneyWidth - 38))),
                moneyLeft + 30, 9, TEXT, false);
        var clock = Component.literal(Component.translatable("gui.b7_settlements.trader.day_short", menu.worldDay()).getString()
                + "  " + clock(menu.dayTime()));
        g.drawString(font, TraderFrontendAssets.body(clock), moneyLeft + 30, 23, MUTED, false);
        int restockLeft = 418, restockWidth = layout.width() - restockLeft - 8;
        TraderUiTheme.drawMetricPlate(g, restockLeft, 5, restockWidth, 34, false);
        // First day after the current stock period ends. For example, epoch 2 with 3 days per
        // period gives (2 + 1) * 3 + 1 = 10; countdown then measures the time left until that day
        // starts.
        int targetDay = (int) ((menu.opening().stockEpoch() + 1L) * TraderStockCadence.daysPerPeriod() + 1L);
        headerMetric(g, TraderItemSymbols.Symbol.RESTOCK,
                Component.translatable("gui.b7_settlements.trader.restock_compact", countdown(targetDay, menu.worldDay(), menu.dayTime())),
                restockLeft + 8, 9, restockWidth - 16, ACCENT);
        int tierColor = tierColor(menu.selectedTier());
        headerMetric(g, TraderItemSymbols.Symbol.TIER,
                Component.translatable("gui.b7_settlements.trader.tier_compact", menu.selectedTier()),
                restockLeft + 8, 23, restockWidth - 52, tierColor);
        // Tier arrows appear only when more than tier 1 is unlocked. They sit at the right end of
        // the restock plate, which is why the tier text width is shortened by 52 px.
        if (menu.opening().highestUnlockedTier() > 1) {int navigationLeft=restockLeft+restockWidth-34,navigationRight=restockLeft+restockWidth-17;compactIconButton(g,rawX,rawY,navigationLeft,20,DtcPixelIcons.Icon.LEFT,MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_tier"),this::previousTier,menu.selectedTier()>1);compactIconButton(g,rawX,rawY,navigationRight,20,DtcPixelIcons.Icon.RIGHT,MissionBriefingPresentation.text("gui.b7_settlements.trader.next_tier"),this::nextTier,menu.selectedTier()<menu.opening().highestUnlockedTier());}
        }
    private void headerMetric(GuiGraphics graphics, DtcPixelIcons.Icon icon, Component text, int x, int y, int width, int color) {DtcPixelIcons.draw(graphics,icon,x,y,1,color);headerMetricText(graphics,text,x,y,width,color);}

    private void headerMetric(GuiGraphics graphics, TraderItemSymbols.Symbol icon, Component text, int x, int y, int width, int color) {TraderItemSymbols.drawSmall(graphics,icon,x,y,color);headerMetricText(graphics,text,x,y,width,color);}

    /**
     * The text starts 11 px right of the small icon and is trimmed to the remaining width, but
     * never below 8 px.
     */
    private void headerMetricText(GuiGraphics graphics, Component text, int x, int y, int width, int color) {graphics.drawString(font,TraderFrontendAssets.body(Component.literal(fitPixels(text.getString(),Math.max(8,width-11)))),x+11,y,color,false);}

    /**
     * The first two tabs share 56% of the inner width and the other two share the rest. With a
     * layout width of 680: available 664, trade region 371 and section region 293. Tab widths come
     * out as 184 and 185, then the divider plus NAV_GROUP_GAP, then 145 and 146. The region
     * remainder goes to the second tab of each pair.
     */
    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
            int y = tabsY(), available = layout.width() - 8 - 8;
            int tradeWidth = available * 56 / 100, sectionWidth = available - tradeWidth, tabX = 4;
            for (int index = 0; index < Tab.values().length; index++) {
                Tab value = Tab.values()[index]; int region = index < 2 ? tradeWidth : sectionWidth;
                int half = region / 2, regionX = index % 2 == 0 ? half : region - half, tabWidth = regionX - 1;
                boolean hovered = hover(tabX, y, tabWidth, 22, mouseX, mouseY);
                TraderControlSkin.draw(graphics,tabX,y,tabWidth,22,index<2?TraderControlSkin.Role.TRADE_TAB:TraderControlSkin.Role.PROGRESSION_TAB,hovered,tab==value,true);
                String label = MissionBriefingPresentation.text(value.key).getString(); int iconGap = 5, iconSize = 16;
                // The label is trimmed so icon, gap and text fit. The group is centred, but starts
                // at least 7 px from the tab's left edge.
                Component clipped = fittedHeading(label, tabWidth - iconSize - iconGap - 14); int totalWidth = iconSize + iconGap + font.width(clipped); int contentX = tabX + Math.max(7, (tabWidth - totalWidth) / 2);
                drawAnimatedIcon(graphics,"main:"+value.name(),value.icon,value.symbol,contentX+8,y+11,2,18,18,hovered,tab!=value&&!hovered?TEXT:ACCENT);
                graphics.drawString(font,clipped,contentX+iconSize+iconGap,y+7,tab!=value&&!hovered?MUTED:TEXT,false);
                // After the second tab a 2 px divider is drawn and the extra gap added, separating
                // trade tabs from progression tabs.
                control(tabX,y,tabWidth,22,()->selectTab(value),MissionBriefingPresentation.text(value.key),true);tabX+=regionX;if(index==1){graphics.fill(tabX+1,y+4,tabX+3,y+18,DIM);tabX+=NAV_GROUP_GAP;}}
    }

    /**
     * Drops the selection when the current search/category hides it or the tier changed. Rows are
     * 25 px, so perPage = gridHeight / 25. For example, 200 px and 17 offers give 8 rows and 3
     * pages. page is clamped after currentPages is recomputed, so a shrinking list never leaves it
     * past the end.
     */
    private void renderBuy(GuiGraphics g,int mx,int my){List<Integer> offers=filteredOffers();if(!offers.contains(selectedOffer)||selectedOfferTier!=menu.selectedTier())selectOffer(-1);if(layout.compact()&&compactDetails){renderOfferDetail(g,mx,my);return;}int x=layout.centerX(),y=layout.bodyY(),w=layout.catalogWidth();if(layout.compact())renderCompactCategories(g,mx,my);else renderCategories(g,mx,my,x,y+4,w);renderSearchField(g,x,searchY(),w);gridX=x;gridY=y+(layout.compact()?46:76);gridWidth=w;gridHeight=layout.bodyHeight()-(layout.compact()?66:100);int rowHeight=25,perPage=Math.max(1,gridHeight/rowHeight);currentPages=Math.max(1,(offers.size()+perPage-1)/perPage);page=Math.min(page,currentPages-1);int first=page*perPage;for(int row=0;row<perPage&&first+row<offers.size();row++)renderOfferRow(g,mx,my,offers.get(first+row),gridX,gridY+row*rowHeight,gridWidth,rowHeight-2);if(offers.isEmpty())B7AltK.textWithWordWrap(g,font,MissionBriefingPresentation.text("gui.b7_settlements.trader.no_matching_offers"),gridX+8,gridY+10,gridWidth-16,MUTED);renderPager(g,mx,my,x,y+layout.bodyHeight()-19,w);if(!layout.compact())renderOfferDetail(g,mx,my);}

    /**
     * Splits the width into four columns after the three gaps and gives the leftover pixels to the
     * leftmost columns. For w = 300: available 291, base 72, extra 3, so the widths are 73, 73, 73
     * and 72. Each x offset adds min(column, extra) to account for those extra pixels.
     */
    private void renderCategories(GuiGraphics g,int mx,int my,int x,int y,int w){int height=22,available=w-(FILTER_COLUMNS-1)*FILTER_GROUP_GAP,base=available/FILTER_COLUMNS,extra=available%FILTER_COLUMNS;for(int index=0;index<CATEGORIES.length;index++){String key=CATEGORIES[index];int column=index%FILTER_COLUMNS,row=index/FILTER_COLUMNS,cellWidth=base+(column<extra?1:0),cellX=x+column*base+Math.min(column,extra)+column*FILTER_GROUP_GAP,cellY=y+row*(height+FILTER_GROUP_GAP);boolean hovered=hover(cellX,cellY,cellWidth,height,mx,my);TraderControlSkin.draw(g,cellX,cellY,cellWidth,height,TraderControlSkin.Role.FILTER,hovered,category.equals(key),true);String label=MissionBriefingPresentation.text("gui.b7_settlements.trader.category."+key).getString();int iconGap=5,iconSize=16;Component clipped=fittedHeading(label,cellWidth-iconSize-iconGap-12);int totalWidth=iconSize+iconGap+font.width(clipped),contentX=cellX+Math.max(6,(cellWidth-totalWidth)/2);drawAnimatedIcon(g,"category:"+key,categoryIcon(key),TraderItemSymbols.category(key),contentX+8,cellY+height/2,2,18,18,hovered,!category.equals(key)&&!hovered?TEXT:ACCENT);g.drawString(font,clipped,contentX+iconSize+iconGap,cellY+7,!category.equals(key)&&!hovered?MUTED:TEXT,false);control(cellX,cellY,cellWidth,height,()->{category=key;page=0;selectOffer(-1);},MissionBriefingPresentation.text("gui.b7_settlements.trader.category."+key),true);}}

    private void renderSearchField(GuiGraphics g,int x,int y,int w){TraderUiTheme.drawSlot(g,x,y,w,18,search!=null&&search.isFocused(),false,true);DtcPixelIcons.draw(g,DtcPixelIcons.Icon.SEARCH,x+7,y+5,1,search!=null&&search.isFocused()?ACCENT:MUTED);}

    /**
     * The left bar uses SUCCESS when the offer is in stock, has a positive one-unit quote and is
     * affordable. It uses ERROR when stock is 0, and DIM otherwise. The stock text shows
     * available/cycle quantity.
     */
    private void renderOfferRow(GuiGraphics g,int mx,int my,int index,int x,int y,int w,int h){TraderMenuData.OfferView offer=menu.selectedOffers().get(index);ItemStack stack=stack(offer.itemId());TraderUiTheme.drawSlot(g,x,y,w,h,hover(x,y,w,h,mx,my),selectedOffer==index,true);boolean affordable=menu.availableToBuy(index)>0&&menu.quoteBuy(offer,1)>0&&menu.money()>=menu.quoteBuy(offer,1);g.fill(x+1,y+2,x+4,y+h-2,affordable?SUCCESS:menu.availableToBuy(index)<=0?ERROR:DIM);if(!stack.isEmpty())g.renderFakeItem(stack,x+7,y+4);String itemName=playerFacingName(stack).getString();g.drawString(font,TraderFrontendAssets.body(Component.literal(fitPixels(itemName,w-137))),x+29,y+4,TEXT,false);String categoryName=MissionBriefingPresentation.text("gui.b7_settlements.trader.category."+offer.category()).getString();g.drawString(font,TraderFrontendAssets.body(Component.literal(fitPixels(categoryName,w-137))),x+29,y+14,MUTED,false);
        // A negative pricingRank shows a dash instead of a price.
        String price = menu.pricingRank()<0 ? "\u2014" : TraderCurrencyFormat.text(menu.quoteBuy(offer,1));
        // The click handler captures the tier at draw time and does nothing if the tier changed
        // before the click lands.
        g.drawString(font,Component.literal(price),x+w-font.width(price)-8,y+4,affordable?ACCENT:DIM,false);String stock=menu.availableToBuy(index)+"/"+offer.cycleQuantity();g.drawString(font,Component.literal(stock),x+w-font.width(stock)-8,y+14,menu.availableToBuy(index)>0?MUTED:ERROR,false);final int tier=menu.selectedTier();hot(x,y,w,h,()->{if(menu.selectedTier()==tier)selectOffer(index);},Component.translatable("gui.b7_settlements.trader.offer_tooltip",playerFacingName(stack)),true);}

    /**
     * Shows the selected offer's description, quantity editor, −/+/max buttons, total and buy
     * button. The total is computed as a long and, if it exceeds Integer.MAX_VALUE, the
     * invalid-quantity text is shown instead of a wrapped number. The buy button runs buy with the
     * box text read at click time, not the requested value from this frame. Its disabled reason
     * comes from TraderActionAvailability with a 64-item cap.
     */
    private void renderOfferDetail(GuiGraphics g,int mx,int my){var panel=TraderOfferDetailLayout.of(layout);var card=panel.card();int x=card.x(),y=card.y(),w=card.width();TraderUiTheme.drawPanel(g,x,y,w,card.height(),true);g.drawString(font,TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.details")),x+29,y+9,ACCENT,false);if(layout.compact())renderCompactBack(g,mx,my);if(purchaseQuantity!=null)purchaseQuantity.visible=selectedOffer>=0&&(!layout.compact()||compactDetails);if(selectedOffer<0||selectedOffer>=menu.selectedOffers().size()){B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.select_offer")),x+7,y+27,w-14,MUTED);return;}TraderMenuData.OfferView offer=menu.selectedOffers().get(selectedOffer);ItemStack stack=stack(offer.itemId());if(!stack.isEmpty())g.renderFakeItem(stack,x+7,y+5);renderSelectedOfferDescription(g,stack,offer,panel.content());TraderUiTheme.drawDivider(g,x+7,panel.footerY()-2,w-14);int max=purchaseMaximum(offer);int requested=TraderPurchaseMath.quantity(purchaseQuantityText);boolean valid=canBuy(offer,requested);if(!layout.compact())g.drawString(font,TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity")),x+7,panel.footerY()+2,MUTED,false);if(purchaseQuantity!=null){purchaseQuantity.active=max>0;purchaseQuantity.setTextColor(valid?TEXT:ERROR);}var quantity=panel.quantity();TraderUiTheme.drawSlot(g,quantity.x(),quantity.y(),quantity.width(),quantity.height(),purchaseQuantity!=null&&purchaseQuantity.isFocused(),false,true);quantityControl(g,mx,my,panel.minus(),Component.literal("\u2212"),()->changePurchaseQuantity(-1),max>0&&requested>1);quantityControl(g,mx,my,panel.plus(),Component.literal("+"),()->changePurchaseQuantity(1),max>0&&requested<max);quantityControl(g,mx,my,panel.maximum(),MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity_max"),this::setMaximumPurchaseQuantity,max>0);long total=TraderPurchaseMath.total(offer.unitBuyPrice(),requested,menu.buyDiscountBasisPoints());Component priceLine=total<=Integer.MAX_VALUE?Component.translatable("gui.b7_settlements.trader.total_price",TraderCurrencyFormat.amount((int)total)):MissionBriefingPresentation.text("gui.b7_settlements.trader.status.invalid_quantity");g.drawString(font,fittedHeading(priceLine.getString(),layout.compact()?w/2-14:w-14),x+7,panel.totalY(),valid?ACCENT:ERROR,false);var buy=panel.buy();int selected=selectedOffer;primaryActionButton(g,mx,my,buy.x(),buy.y(),buy.width(),buy.height(),Component.translatable("gui.b7_settlements.trader.buy_selected",requested),()->buy(selected,TraderPurchaseMath.quantity(purchaseQuantityText)),valid,availabilityReason(TraderActionAvailability.buy(true,offer.unitBuyPrice(),menu.availableToBuy(selectedOffer),menu.money(),64,requested,menu.buyDiscountBasisPoints())));}
    /**
     * Builds the item's vanilla tooltip lines, a blank line and the trader properties, then lets
     * ClientHooks turn them into tooltip components at the area's size. Total height is measured
     * first so the scroll offset can be clamped before drawing. Inside the scissor, only
     * components that overlap the visible band are drawn. The scrollbar thumb moves in proportion
     * to scroll / maxScroll.
     */
    private void renderSelectedOfferDescription(GuiGraphics g,ItemStack stack,TraderMenuData.OfferView offer,TraderOfferDetailLayout.Rect area){ClientLevel level=minecraft.level;LocalPlayer player=minecraft.player;List<Component> lines=new ArrayList<>(stack.getTooltipLines(Item.TooltipContext.of(level),minecraft.player,ClientTooltipFlag.of(TooltipFlag.Default.NORMAL)));
        lines.add(Component.empty());
        lines.add(detailProperty("unit_price",Component.literal(menu.pricingRank()<0 ? "\u2014" : TraderCurrencyFormat.text(menu.quoteBuy(offer,1)))));
        lines.add(detailProperty("available_now",Component.literal(Integer.toString(menu.availableToBuy(selectedOffer)))));lines.add(detailProperty("category_label",MissionBriefingPresentation.text("gui.b7_settlements.trader.category."+offer.category())));lines.add(detailProperty("minimum_tier",Component.translatable("gui.b7_settlements.trader.level_value",offer.minimumTier())));lines.add(detailProperty("rarity",Component.literal(localizedRarity(offer.rarity()))));if(!offer.stats().isBlank())lines.add(TraderFrontendAssets.body(Component.literal(localizedStats(offer.stats()))));Font tooltipFont=ClientHooks.getTooltipFont(stack,font);List<ClientTooltipComponent> components=ClientHooks.gatherTooltipComponents(stack,lines,stack.getTooltipImage(),0,area.width()+16,area.height(),tooltipFont);int content=0;for(ClientTooltipComponent component:components)content+=detailComponentHeight(component,tooltipFont,area.width());offerDetailContentHeight=content;offerDetailScroll=TraderOfferDetailLayout.scroll(offerDetailScroll,0,content,area.height());g.enableScissor(area.x(),area.y(),area.right(),area.bottom());try{int cursor=area.y()-offerDetailScroll;for(ClientTooltipComponent component:components){float componentScale=1.0F;int height=detailComponentHeight(component,tooltipFont,area.width());if(cursor+height>=area.y()&&cursor<area.bottom()){B7AltK.pushMatrix(g.pose());B7AltK.translate(g.pose(),area.x(),cursor);B7AltK.scale(g.pose(),componentScale,componentScale);try{B7AltK.extractText(component,g,tooltipFont,0,0);B7AltK.extractImage(component,tooltipFont,0,0,Math.max(area.width(),component.getWidth(tooltipFont)),component.getHeight(),g);}finally{B7AltK.popMatrix(g.pose());}}cursor+=height;}}finally{g.disableScissor();}int max=TraderOfferDetailLayout.maxScroll(content,area.height());if(max>0){int thumb=detailThumbHeight(area);int y=area.y()+(int)((long)offerDetailScroll*(area.height()-thumb)/max);g.fill(area.right()+4,area.y(),area.right()+7,area.bottom(),DIM);g.fill(area.right()+4,y,area.right()+7,y+thumb,ACCENT);}}

    /**
     * Each component takes its own height, rounded up and at least 1, plus 2 px of spacing.
     */
    private static int detailComponentHeight(ClientTooltipComponent component,Font font,int width){return Math.max(1,(int)Math.ceil(component.getHeight()*1.0F))+2;}
    private Component detailProperty(String key,Component value){return TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader."+key).append(": ").append(value));}
    /**
     * Chooses the disabled tooltip. On the buy tab, a maximum of 0 explains why nothing can be
     * bought (checked with quantity 1); otherwise it names the 1..max bounds. On the sell tab the
     * bound is the slot count capped at 64.
     */
    private void quantityControl(GuiGraphics g,int mx,int my,TraderOfferDetailLayout.Rect rect,Component label,Runnable action,boolean enabled){Component disabledReason=null;if(!enabled&&tab==Tab.BUY&&selectedOffer>=0&&selectedOffer<menu.selectedOffers().size()){TraderMenuData.OfferView offer=menu.selectedOffers().get(selectedOffer);int max=purchaseMaximum(offer);disabledReason=max==0?availabilityReason(TraderActionAvailability.buy(true,offer.unitBuyPrice(),menu.availableToBuy(selectedOffer),menu.money(),64,1,menu.buyDiscountBasisPoints())):Component.translatable("gui.b7_settlements.trader.reason.quantity_bounds",max);}else if(!enabled&&tab==Tab.SELL&&selectedSellSlot>=0){int max=Math.min(64,menuPlayerInventory().items.get(selectedSellSlot).getCount());disabledReason=Component.translatable("gui.b7_settlements.trader.reason.quantity_bounds",max);}textButton(g,mx,my,rect.x(),rect.y(),rect.width(),rect.height(),label,action,enabled,TraderControlSkin.Role.ACTION,disabledReason);}
    /**
     * Largest buyable count from price, stock, money, the 64 cap and the discount, all through
     * TraderPurchaseMath.
     */
    private int purchaseMaximum(TraderMenuData.OfferView offer){return TraderPurchaseMath.maximum(offer.unitBuyPrice(),menu.availableToBuy(selectedOffer),menu.money(),64,menu.buyDiscountBasisPoints());}
    private boolean canBuy(TraderMenuData.OfferView offer,int quantity){return TraderPurchaseMath.canBuy(offer.unitBuyPrice(),menu.availableToBuy(selectedOffer),menu.money(),64,quantity,menu.buyDiscountBasisPoints());}
    /**
     * Never stores less than 1. Setting the box value also runs its responder, which writes the
     * same text back.
     */
    private void setPurchaseQuantity(int quantity){purchaseQuantityText=Integer.toString(Math.max(1,quantity));if(purchaseQuantity!=null)purchaseQuantity.setValue(purchaseQuantityText);}
    /**
     * Steps the parsed quantity and clamps it to 1..max. For example, "5" with max 7 and +1 gives
     * 6; "7" with +1 stays 7. Does nothing without a valid selection or when max is 0.
     */
    private void changePurchaseQuantity(int delta){if(selectedOffer<0||selectedOffer>=menu.selectedOffers().size())return;int max=purchaseMaximum(menu.selectedOffers().get(selectedOffer));if(max<=0)return;setPurchaseQuantity(Math.max(1,Math.min(max,TraderPurchaseMath.quantity(purchaseQuantityText)+delta)));}
    /**
     * Runs only while the selected offer still belongs to the current tier, and only if at least
     * one unit can be bought.
     */
    private void setMaximumPurchaseQuantity(){if(selectedOffer>=0&&selectedOffer<menu.selectedOffers().size()&&selectedOfferTier==menu.selectedTier()){int max=purchaseMaximum(menu.selectedOffers().get(selectedOffer));if(max>0)setPurchaseQuantity(max);}}

    /**
     * Picking the same offer again in the same tier changes nothing except opening the compact
     * detail view. Any real change resets detail scroll, drag and quantity to 1. In compact mode,
     * selecting rebuilds widgets so the quantity box appears and the search box hides; deselecting
     * shows the list again.
     */
    private void selectOffer(int index){if(selectedOffer==index&&(index<0||selectedOfferTier==menu.selectedTier())){if(layout.compact()&&index>=0&&!compactDetails){compactDetails=true;rebuildWidgets();}return;}selectedOffer=index;selectedOfferTier=index<0?-1:menu.selectedTier();offerDetailScroll=0;offerDetailContentHeight=0;draggingDetailScroll=false;setPurchaseQuantity(1);if(layout.compact()&&index<0){compactDetails=false;if(search!=null)search.visible=true;}if(layout.compact()&&index>=0){compactDetails=true;rebuildWidgets();}else if(purchaseQuantity!=null)purchaseQuantity.visible=index>=0&&!layout.compact();}
    /**
     * Thumb length is the visible share of the content, between 12 px and the full area. For
     * example, a 100 px area over 400 px of content gives 25 px.
     */
    private int detailThumbHeight(TraderOfferDetailLayout.Rect area){return Math.max(12,Math.min(area.height(),area.height()*area.height()/Math.max(1,offerDetailContentHeight)));}
    /**
     * Maps the mouse so the thumb centre follows it, then clamps to 0..1 of the track. For
     * example, area 100, thumb 25 and mouse 50 px below the top give (50 - 12.5) / 75 = 0.5, so
     * scroll is half of maxScroll.
     */
    private void dragDetailScroll(double mouseY){var area=TraderOfferDetailLayout.of(layout).content();int thumb=detailThumbHeight(area);int maxScroll=TraderOfferDetailLayout.maxScroll(offerDetailContentHeight,area.height());double ratio=Math.max(0.0,Math.min(1.0,(mouseY-topPos-area.y()-thumb/2.0)/Math.max(1,area.height()-thumb)));offerDetailScroll=(int)Math.round(ratio*maxScroll);}
    /**
     * Grid of 38 px cells, at least four columns wide. Each cell shows the sale quote per package
     * size. A copy of the stack is taken at draw time so selectSellSlot can reject a click if the
     * slot changed in between. An empty result explains whether the inventory is empty or the
     * trader buys none of it.
     */
    private void renderSell(GuiGraphics g,int rawX,int rawY){if(layout.compact()&&compactDetails){renderSellDetail(g,rawX,rawY);return;}int x=6,y=layout.bodyY()+6,detailWidth=layout.detailWidth(),width=layout.compact()?layout.catalogWidth():layout.width()-detailWidth-16,cell=38;g.drawString(font,TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_inventory")),x,y,ACCENT,false);List<Integer> slots=sellableSlots();gridX=x;gridY=y+18;gridWidth=width;gridHeight=layout.bodyHeight()-43;int columns=Math.max(4,gridWidth/cell),perPage=columns*Math.max(1,gridHeight/cell);currentPages=Math.max(1,(slots.size()+perPage-1)/perPage);page=Math.min(page,currentPages-1);int first=page*perPage;for(int row=0;row<perPage&&first+row<slots.size();row++){int slot=slots.get(first+row),cellX=gridX+(row%columns)*cell,cellY=gridY+(row/columns)*cell;ItemStack stack=menuPlayerInventory().items.get(slot);boolean hover=hover(cellX,cellY,cell-3,cell-3,rawX,rawY);TraderUiTheme.drawSlot(g,cellX,cellY,cell-3,cell-3,hover,selectedSellSlot==slot,true);g.renderFakeItem(stack,cellX+9,cellY+4);g.renderItemDecorations(font,stack,cellX+9,cellY+4);String info=fitPixels(TraderCurrencyFormat.text(menu.quoteSale(stack))+" / "+menu.salePackageSize(stack),cell-7);g.drawString(font,Component.literal(info),cellX+(cell-3-font.width(info))/2,cellY+25,ACCENT,false);if(hover)GuiPort.setTooltipForNextFrame(font,stack,presentationMouseX(rawX),presentationMouseY(rawY));ItemStack reference=stack.copy();hot(cellX,cellY,cell-3,cell-3,()->selectSellSlot(slot,reference),Component.translatable("gui.b7_settlements.trader.sell_item_tooltip",stack.getHoverName()),true);}renderPager(g,rawX,rawY,x,layout.bodyY()+layout.bodyHeight()-18,width);if(slots.isEmpty()){boolean emptyInventory=menuPlayerInventory().items.stream().allMatch(ItemStack::isEmpty);B7AltK.textWithWordWrap(g,font,MissionBriefingPresentation.text(emptyInventory?"gui.b7_settlements.trader.sell_empty_inventory":"gui.b7_settlements.trader.sell_no_buyers"),gridX+8,gridY+8,gridWidth-16,MUTED);}if(!layout.compact())renderSellDetail(g,rawX,rawY);}

    /**
     * Quantities move in package steps. The first button (labelled with the package size) sets one
     * package, + adds a package capped at the maximum, and max sets the maximum. The typed amount
     * is normalised by menu.completeSaleQuantity, and that normalised count drives the quote, the
     * availability check and the button label. In compact mode only a one-line summary is shown;
     * the full layout adds a 3× item showcase and two detail lines.
     */
    private void renderSellDetail(GuiGraphics g,int rawX,int rawY){var panel=TraderOfferDetailLayout.of(layout);var card=panel.card();int x=card.x(),y=card.y(),w=card.width();TraderUiTheme.drawPanel(g,x,y,w,card.height(),true);g.drawString(font,TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_quote")),x+7,y+7,ACCENT,false);if(layout.compact())renderCompactBack(g,rawX,rawY);boolean hasSelection=selectedSellSlot>=0&&selectedSellSlot<menuPlayerInventory().items.size();if(saleQuantity!=null)saleQuantity.visible=hasSelection&&(!layout.compact()||compactDetails);if(!hasSelection){B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_help")),x+7,y+25,w-14,MUTED);return;}ItemStack stack=menuPlayerInventory().items.get(selectedSellSlot);int quote=menu.quoteSale(stack);if(stack.isEmpty()||quote<=0)return;if(layout.compact()){g.renderFakeItem(stack,x+7,y+24);g.drawString(font,fittedHeading(stack.getHoverName().getString(),w-38),x+29,y+24,TEXT,false);g.drawString(font,Component.literal(TraderCurrencyFormat.text(quote)+" / "+menu.salePackageSize(stack)),x+29,y+35,MUTED,false);}else{TraderUiTheme.drawItemShowcase(g,x+7,y+25,60,60);drawLargeItem(g,stack,x+13,y+31,3.0F);B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(stack.getHoverName()),x+74,y+29,w-81,TEXT);detailLine(g,x+7,y+94,w-14,MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_quote"),menu.salePackageSize(stack)+" \u2192 "+TraderCurrencyFormat.text(quote));detailLine(g,x+7,y+108,w-14,MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"),Integer.toString(stack.getCount()));}int package2=menu.salePackageSize(stack);int max=menu.maximumSaleQuantity(stack);int requested=TraderPurchaseMath.quantity(saleQuantityText);int completeRequest=menu.completeSaleQuantity(stack,requested);int value=menu.quoteSale(stack,completeRequest);var availability=TraderActionAvailability.sell(true,value,stack.getCount(),completeRequest,64);var quantity=panel.quantity();TraderUiTheme.drawSlot(g,quantity.x(),quantity.y(),quantity.width(),quantity.height(),saleQuantity!=null&&saleQuantity.isFocused(),false,true);if(saleQuantity!=null)saleQuantity.setTextColor(availability.allowed()?TEXT:ERROR);quantityControl(g,rawX,rawY,panel.minus(),Component.literal(Integer.toString(package2)),()->setSaleQuantity(package2),max>=package2);quantityControl(g,rawX,rawY,panel.plus(),Component.literal("+"),()->setSaleQuantity(Math.min(max,Math.max(package2,completeRequest+package2))),completeRequest<max);quantityControl(g,rawX,rawY,panel.maximum(),MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity_max"),()->setSaleQuantity(max),max>0);Component priceLine=availability.allowed()?Component.translatable("gui.b7_settlements.trader.total_proceeds",TraderCurrencyFormat.amount(value)):MissionBriefingPresentation.text("gui.b7_settlements.trader.status.invalid_quantity");g.drawString(font,fittedHeading(priceLine.getString(),layout.compact()?w/2-14:w-14),x+7,panel.totalY(),availability.allowed()?ACCENT:ERROR,false);var submit=panel.buy();int selectedStack=selectedSellSlot;primaryActionButton(g,rawX,rawY,submit.x(),submit.y(),submit.width(),submit.height(),Component.translatable("gui.b7_settlements.trader.sell_selected",completeRequest),()->sell(selectedStack,TraderPurchaseMath.quantity(saleQuantityText)),availability.allowed(),availabilityReason(availability));}
    /**
     * Ignores out-of-range slots and slots whose content no longer matches the clicked stack. The
     * quantity starts at one package.
     */
    private void selectSellSlot(int slot,ItemStack expected){if(slot<0||slot>=menuPlayerInventory().items.size())return;ItemStack current=menuPlayerInventory().items.get(slot);if(!ItemStack.isSameItemSameComponents(current,expected))return;selectedSellSlot=slot;selectedSellItem=current.copy();setSaleQuantity(menu.salePackageSize(current));if(layout.compact()){compactDetails=true;rebuildWidgets();}}
    /**
     * Same floor-of-1 rule as setPurchaseQuantity.
     */
    private void setSaleQuantity(int quantity){saleQuantityText=Integer.toString(Math.max(1,quantity));if(saleQuantity!=null)saleQuantity.setValue(saleQuantityText);}

    /**
     * Precedence: an active mission replaces the list, then the empty message, then the preview of
     * a chosen offer, then the offer list. Outside compact mode all offers go on one page, with
     * row height fitted between 31 and 47 px. For example, a 300 px body with 5 offers gives 270 /
     * 5 = 54, which is clamped to 47.
     */
    private void renderMissions(GuiGraphics g,int mx,int my){TraderMenuData.ActiveMissionView mission=menu.opening().activeMission();if(!missionAbandoned&&hasActiveMissionToDisplay(mission,menu.status(),rewardAccepted)){renderActiveMission(g,mx,my,mission);return;}List<TraderMenuData.MissionOfferView> offers=menu.selectedMissions();if(offers.isEmpty()){B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.no_missions")),14,layout.bodyY()+18,layout.width()-28,TEXT);return;}if(selectedMissionPreview>=0&&selectedMissionPreview<offers.size()){renderMissionConfirmation(g,mx,my,selectedMissionPreview,offers.get(selectedMissionPreview));return;}selectedMissionPreview=-1;g.drawString(font,TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.choose_mission")),12,layout.bodyY()+8,MUTED,false);int y=layout.bodyY()+23;int perPage=layout.compact()?Math.max(1,(layout.bodyHeight()-46)/36):offers.size();currentPages=Math.max(1,(offers.size()+perPage-1)/perPage);page=Math.min(page,currentPages-1);int first=page*perPage;int rowHeight=layout.compact()?36:Math.max(31,Math.min(47,(layout.bodyHeight()-30)/offers.size()));for(int index=first;index<Math.min(offers.size(),first+perPage);index++){int selected=index;TraderMenuData.MissionOfferView offer=offers.get(index);int rowY=y+(index-first)*rowHeight,rowWidth=layout.width()-24;boolean hover=hover(12,rowY,rowWidth,rowHeight-4,mx,my);int color=tierColor(offer.tier());TraderUiTheme.drawSlot(g,12,rowY,rowWidth,rowHeight-4,hover,false,true);g.fill(13,rowY+2,16,rowY+rowHeight-6,color);if(!TraderItemSymbols.draw(g,TraderItemSymbols.Symbol.MISSIONS,26.0F,rowY+15,16.0F))DtcPixelIcons.drawDetailed(g,DtcPixelIcons.Icon.JOBS,18,rowY+7,2,color);String type=MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."+offer.type().toLowerCase(Locale.ROOT)).getString();g.drawString(font,TraderFrontendAssets.heading(Component.literal(fitPixels(type,layout.width()/3))),40,rowY+6,TEXT,false);String level=Component.translatable("gui.b7_settlements.trader.mission_level",offer.tier()).getString();g.drawString(font,Component.literal(level+"  "+offer.distance()+" m"),40,rowY+18,color,false);String place=fitPixels(MissionBriefingPresentation.poiName(offer.poiName()).getString(),layout.width()/3);g.drawString(font,Component.literal(place),layout.width()/2-20,rowY+6,MUTED,false);String prompt=MissionBriefingPresentation.text("gui.b7_settlements.trader.select_mission").getString();g.drawString(font,Component.literal(prompt),layout.width()-font.width(prompt)-22,rowY+12,ACCENT,false);hot(12,rowY,rowWidth,rowHeight-4,()->{selectedMissionPreview=selected;readingScroll=0;keyboardFocus="";},MissionBriefingPresentation.text("gui.b7_settlements.trader.preview_mission"),true);}if(layout.compact())renderPager(g,mx,my,12,layout.bodyY()+layout.bodyHeight()-18,layout.width()-24);}
    /**
     * Hides missions that ended (REWARDED, ABANDONED) and a REWARD_AVAILABLE mission whose reward
     * was already collected by server status or locally.
     */
    static boolean hasActiveMissionToDisplay(TraderMenuData.ActiveMissionView mission,TraderMenu.Status status,boolean locallyCollected){return mission!=null&&!mission.phase().equals("REWARDED")&&!mission.phase().equals("ABANDONED")&&!(mission.phase().equals("REWARD_AVAILABLE")&&(status==TraderMenu.Status.MISSION_REWARDED||locallyCollected));}

    /**
     * Preview panel with type, level, distance, place, description and reward. Decline and confirm
     * are both disabled while an accept request is pending.
     */
    private void renderMissionConfirmation(GuiGraphics g,int rawX,int rawY,int index,TraderMenuData.MissionOfferView mission){if(layout.compact()){renderCompactMissionConfirmation(g,rawX,rawY,index,mission);return;}int x=14,y=layout.bodyY()+10,w=layout.width()-28,h=layout.bodyHeight()-20;TraderUiTheme.drawPanel(g,x,y,w,h,true);TraderUiTheme.drawFocus(g,x,y,w,h);g.drawString(font,TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_details")),x+12,y+10,ACCENT,false);String type=MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."+mission.type().toLowerCase(Locale.ROOT)).getString()+"  |  "+Component.translatable("gui.b7_settlements.trader.mission_level",mission.tier()).getString()+"  |  "+mission.distance()+" m";g.drawString(font,Component.literal(fitPixels(type,w-24)),x+12,y+26,tierColor(mission.tier()),false);g.drawString(font,Component.literal(fitPixels(MissionBriefingPresentation.poiName(mission.poiName()).getString(),w-24)),x+12,y+39,MUTED,false);B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(mission.poiName(),mission.type()))),x+12,y+56,w-24,TEXT);B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(Component.translatable("gui.b7_settlements.trader.mission_reward",TraderCurrencyFormat.amount(mission.moneyReward()))),x+12,y+h-49,w-24,MUTED);int buttonY=y+h-30,buttonWidth=Math.max(82,(w-36)/2);dangerButton(g,rawX,rawY,x+12,buttonY,buttonWidth,20,MissionBriefingPresentation.text("gui.b7_settlements.trader.decline_mission"),()->selectedMissionPreview=-1,!pendingMissionSelection);primaryActionButton(g,rawX,rawY,x+w-12-buttonWidth,buttonY-2,buttonWidth,24,MissionBriefingPresentation.text("gui.b7_settlements.trader.confirm_mission"),()->acceptMission(index),!pendingMissionSelection);}

    static String missionDescriptionKey(String missionType){return"gui.b7_settlements.trader.mission_description."+missionType.toLowerCase(Locale.ROOT);}

    /**
     * Shows the mission and, in the REWARD_AVAILABLE phase, the item choices in place of the
     * description; each choice runs claim. Cells are at least 46 px wide even if that pushes them
     * past the panel.
     */
    private void renderActiveMission(GuiGraphics g,int rawX,int rawY,TraderMenuData.ActiveMissionView mission){if(layout.compact()){renderCompactActiveMission(g,rawX,rawY,mission);return;}int x=14,y=layout.bodyY()+12,w=layout.width()-28;TraderUiTheme.drawPanel(g,x,y,w,layout.bodyHeight()-24,true);String title=MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."+mission.type().toLowerCase(Locale.ROOT)).getString()+"  "+Component.translatable("gui.b7_settlements.trader.mission_level",mission.tier()).getString();g.drawString(font,TraderFrontendAssets.heading(Component.literal(fitPixels(title,w-24))),x+12,y+10,tierColor(mission.tier()),false);g.drawString(font,Component.literal(fitPixels(MissionBriefingPresentation.poiName(mission.poiName()).getString(),w-24)),x+12,y+23,MUTED,false);g.drawString(font,MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_phase."+mission.phase().toLowerCase(Locale.ROOT)),x+12,y+38,ACCENT,false);String reward=Component.translatable("gui.b7_settlements.trader.mission_reward",TraderCurrencyFormat.amount(mission.moneyReward())).getString();g.drawString(font,Component.literal(fitPixels(reward,w-24)),x+12,y+52,TEXT,false);if(!mission.phase().equals("REWARD_AVAILABLE"))B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(mission.poiName(),mission.type()))),x+12,y+72,w-24,TEXT);if(mission.phase().equals("REWARD_AVAILABLE")){int choiceY=y+72,width=Math.max(46,(w-24)/Math.max(1,mission.itemChoices().size()));for(int index=0;index<mission.itemChoices().size();index++){int current=index;ItemStack stack=stack(mission.itemChoices().get(index));int cellX=x+12+index*width;boolean hover=hover(cellX,choiceY,width-4,48,rawX,rawY);TraderUiTheme.drawSlot(g,cellX,choiceY,width-4,48,hover,rewardSelection.first()==current,true);if(!stack.isEmpty()){g.renderFakeItem(stack,cellX+(width-20)/2,choiceY+5);if(hover)GuiPort.setTooltipForNextFrame(font,stack,presentationMouseX(rawX),presentationMouseY(rawY));}g.drawString(font,Component.literal(Integer.toString(index+1)),cellX+5,choiceY+32,ACCENT,false);hot(cellX,choiceY,width-4,48,()->claim(current),playerFacingName(stack),true);}}dangerButton(g,rawX,rawY,x+w-126,y+layout.bodyHeight()-52,112,20,MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"),this::abandonMission,true);}

    /**
     * Full-body picker: cards share the width after 12 px margins and 5 px gaps, with a 54 px
     * minimum. The last card runs to the right margin so rounding leaves no gap. Buttons turn off
     * while a claim is pending or the choice has no resolvable item.
     */
    private void renderRewardCollection(GuiGraphics g,int rawX,int rawY,TraderMenuData.ActiveMissionView mission){if(layout.compact()){renderCompactReward(g,rawX,rawY,mission);return;}int top=52;int bottom=layout.height()-22;TraderUiTheme.drawPanel(g,3,top,layout.width()-6,bottom-top);Component title=TraderFrontendAssets.heading(Component.literal(MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_heading").getString()));g.drawString(font,title,(layout.width()-font.width(title))/2,top+8,ACCENT,false);String instruction=rewardInstruction(mission).getString();g.drawString(font,Component.literal(instruction),(layout.width()-font.width(instruction))/2,top+22,TEXT,false);String reward=Component.translatable("gui.b7_settlements.trader.reward_money",TraderCurrencyFormat.amount(mission.moneyReward())).getString();g.drawString(font,Component.literal(reward),(layout.width()-font.width(reward))/2,top+35,MUTED,false);int cards=Math.max(1,mission.itemChoices().size());int spacing=5;int margin=12;int cardWidth=Math.max(54,(layout.width()-margin*2-spacing*(cards-1))/cards);int y=top+53;int height=Math.max(76,bottom-y-9);for(int index=0;index<mission.itemChoices().size();index++){int current=index;int x=margin+index*(cardWidth+spacing);int actualWidth=index==mission.itemChoices().size()-1?layout.width()-margin-x:cardWidth;ItemStack stack=stack(mission.itemChoices().get(index));boolean hover=hover(x,y,actualWidth,height,rawX,rawY);TraderUiTheme.drawSlot(g,x,y,actualWidth,height,hover,rewardSelection.first()==current,true);if(!stack.isEmpty()){g.renderFakeItem(stack,x+(actualWidth-16)/2,y+9);if(hover)GuiPort.setTooltipForNextFrame(font,stack,presentationMouseX(rawX),presentationMouseY(rawY));}String name=playerFacingName(stack).getString();B7AltK.textWithWordWrap(g,font,Component.literal(name),x+5,y+31,actualWidth-10,TEXT);primaryActionButton(g,rawX,rawY,x+5,y+height-23-3,actualWidth-10,21,MissionBriefingPresentation.text(pendingRewardClaim?"gui.b7_settlements.trader.reward_pending":rewardButtonKey(current,mission)),()->claim(current),!pendingRewardClaim&&!stack.isEmpty());}}

    /**
     * Draws a six-step tier rail, coloured up to the highest unlocked tier. Below it shows either
     * the active route target, the final-tier notice, or progression toward the next route with
     * its offer and claim button, in that order.
     */
    private void renderRoute(GuiGraphics g,int rawX,int rawY){if(layout.compact()){renderCompactRoute(g,rawX,rawY);return;}int x=18,y=layout.bodyY()+16,w=layout.width()-36,h=layout.bodyHeight()-32;TraderUiTheme.drawPanel(g,x,y,w,h,true);if(!menu.opening().progressionActive()){B7AltK.textWithWordWrap(g,font,TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.progression_inactive")),x+16,y+14,w-32,MUTED);return;}int rail=y+Math.max(48,h/2);g.fill(x+30,rail,x+w-30,rail+2,DIM);for(int step=1;step<=6;step++){int stepX=x+30+(step-1)*(w-60)/5;boolean unlocked=step<=menu.opening().highestUnlockedTier();int color=unlocked?tierColor(step):DIM;if(TraderItemSymbols.draw(g,TraderItemSymbols.Symbol.TIER,stepX,rail-14,10.0F)){if(!unlocked)g.fill(stepX-5,rail-19,stepX+5,rail-9,-1340598764);}else{DtcPixelIcons.draw(g,DtcPixelIcons.Icon.TIER,stepX-4,rail-18,1,color);}g.renderOutline(stepX-7,rail-21,14,14,color);DtcTinyFont.draw(g,"T"+step,stepX-3,rail-5,color);}TraderMenuData.ActiveRouteView route=menu.opening().activeRoute();TraderMenuData.RouteOfferView offer=menu.opening().routeOffer();if(route!=null){TraderMenuData.TraderMarkerView target=route.target();int color=tierColor(route.targetTier());drawTraderHouse(g,target.symbol(),x+14,y+13,color);g.drawString(font,Component.literal(fitPixels(target.name(),w-52)),x+36,y+13,color,false);B7AltK.textWithWordWrap(g,font,MissionBriefingPresentation.text("gui.b7_settlements.trader.route_active_no_limit"),x+36,y+27,w-52,TEXT);return;}if(menu.opening().finalTierUnlocked()){int color=tierColor(6);if(!TraderItemSymbols.draw(g,TraderItemSymbols.Symbol.TIER,x+22,y+21,16.0F))DtcPixelIcons.drawDetailed(g,DtcPixelIcons.Icon.TIER,x+14,y+13,2,color);B7AltK.textWithWordWrap(g,font,MissionBriefingPresentation.text("gui.b7_settlements.trader.tier_six_unlocked"),x+38,y+15,w-54,color);return;}int topHire=menu.opening().highestUnlockedTier();String route2=topHire==5?"gui.b7_settlements.trader.tier_six_progress":"gui.b7_settlements.trader.trade_route_progress";g.drawString(font,Component.translatable(route2,menu.opening().progressionValue(),menu.opening().progressionThreshold()),x+16,y+14,tierColor(topHire),false);if(offer==null)return;int color=tierColor(offer.unlockedTier());if(offer.target()!=null){drawTraderHouse(g,offer.target().symbol(),x+16,y+30,color);g.drawString(font,Component.literal(fitPixels(offer.target().name(),w-55)),x+39,y+32,color,false);}else{if(!TraderItemSymbols.draw(g,TraderItemSymbols.Symbol.TIER,x+24,y+38,16.0F))DtcPixelIcons.drawDetailed(g,DtcPixelIcons.Icon.TIER,x+16,y+30,2,color);g.drawString(font,MissionBriefingPresentation.text("gui.b7_settlements.trader.unlock_tier_six"),x+39,y+32,color,false);}routeClaimButtons(g,rawX,rawY,x+w-146,y+h-34,130,24,MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route"),this::claimRoute,!pendingRouteClaim);}

    /**
     * Page label is one-based. The arrows stop at the first and last page.
     */
    void renderPager(GuiGraphics g,int rawX,int rawY,int x,int y,int w){Component label=TraderFrontendAssets.body(Component.literal(Component.translatable("gui.b7_settlements.trader.page_status",page+1,currentPages).getString()));g.drawString(font,label,x+(w-font.width(label))/2,y+4,MUTED,false);iconButton(g,rawX,rawY,x,y,28,16,DtcPixelIcons.Icon.LEFT,MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_page"),()->page=Math.max(0,page-1),page>0);iconButton(g,rawX,rawY,x+w-28,y,28,16,DtcPixelIcons.Icon.RIGHT,MissionBriefingPresentation.text("gui.b7_settlements.trader.next_page"),()->page=Math.min(currentPages-1,page+1),page+1<currentPages);}
    void primaryActionButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled){textButton(g,rawX,rawY,x,y,w,h,text,action,enabled,TraderControlSkin.Role.PRIMARY_ACTION);}

    /**
     * Up/Down scroll 12 px and Page Up/Down one view height. Home and End give ±Integer.MAX_VALUE,
     * and any other key gives 0, which callers treat as unhandled.
     */
    private static int readingDelta(int key,int pageHeight){return switch(key){case GLFW.GLFW_KEY_UP->-12;case GLFW.GLFW_KEY_DOWN->12;case GLFW.GLFW_KEY_PAGE_UP->-pageHeight;case GLFW.GLFW_KEY_PAGE_DOWN->pageHeight;case GLFW.GLFW_KEY_HOME->-Integer.MAX_VALUE;case GLFW.GLFW_KEY_END->Integer.MAX_VALUE;default->0;};}

    /**
     * Records the area for focus and wheel handling, wraps the text at 11 px per line, clamps the
     * scroll to the content, and draws clipped. The scrollbar is drawn only when the content is
     * taller than the view. The area height is at least 9 px.
     */
    void renderReadingArea(GuiGraphics g,Component text,int x,int y,int w,int h){readingArea=new TraderOfferDetailLayout.Rect(x,y,w,Math.max(9,h));List<FormattedCharSequence> lines=font.split(TraderFrontendAssets.body(text),w);readingContentHeight=lines.size()*11;readingScroll=TraderOfferDetailLayout.scroll(readingScroll,0,readingContentHeight,readingArea.height());g.enableScissor(x,y,x+w,y+readingArea.height());try{int lineY=y-readingScroll;for(FormattedCharSequence line:lines){g.drawString(font,line,x,lineY,TEXT,false);lineY+=11;}}finally{g.disableScissor();}if(readingContentHeight>readingArea.height()){g.fill(x+w+2,y,x+w+4,y+readingArea.height(),DIM);int thumb=Math.max(4,readingArea.height()*readingArea.height()/readingContentHeight);int thumbY=y+(int)((long)readingScroll*(readingArea.height()-thumb)/TraderOfferDetailLayout.maxScroll(readingContentHeight,readingArea.height()));g.fill(x+w+2,thumbY,x+w+4,thumbY+thumb,ACCENT);}}

    /**
     * Compact preview puts all mission text in one scrolling reading area above decline/confirm.
     */
    private void renderCompactMissionConfirmation(GuiGraphics g,int rawX,int rawY,int index,TraderMenuData.MissionOfferView mission){int x=12,y=layout.bodyY()+3,w=layout.width()-24,h=layout.bodyHeight()-6;TraderUiTheme.drawPanel(g,x,y,w,h,true);g.drawString(font,fittedHeading(MissionBriefingPresentation.poiName(mission.poiName()).getString(),w-16),x+8,y+7,ACCENT,false);Component details=MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."+mission.type().toLowerCase(Locale.ROOT)).append("\n").append(Component.translatable("gui.b7_settlements.trader.mission_level",mission.tier())).append(" / "+mission.distance()+" m\n").append(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(mission.poiName(),mission.type()))).append("\n").append(Component.translatable("gui.b7_settlements.trader.mission_reward",TraderCurrencyFormat.amount(mission.moneyReward())));renderReadingArea(g,details,x+8,y+23,w-21,h-56);int buttonWidth=(w-24)/2;actionButton(g,rawX,rawY,x+8,y+h-25,buttonWidth,20,MissionBriefingPresentation.text("gui.b7_settlements.trader.decline_mission"),()->{selectedMissionPreview=-1;readingScroll=0;},!pendingMissionSelection);primaryActionButton(g,rawX,rawY,x+w-buttonWidth-8,y+h-25,buttonWidth,20,MissionBriefingPresentation.text("gui.b7_settlements.trader.confirm_mission"),()->acceptMission(index),!pendingMissionSelection);}

    /**
     * Compact active-mission view: phase, description and reward in a reading area, plus a
     * full-width abandon button.
     */
    private void renderCompactActiveMission(GuiGraphics g,int rawX,int rawY,TraderMenuData.ActiveMissionView mission){int x=12,y=layout.bodyY()+3,w=layout.width()-24,h=layout.bodyHeight()-6;TraderUiTheme.drawPanel(g,x,y,w,h,true);g.drawString(font,fittedHeading(MissionBriefingPresentation.poiName(mission.poiName()).getString(),w-16),x+8,y+7,ACCENT,false);Component details=MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."+mission.type().toLowerCase(Locale.ROOT)).append("\n").append(MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_phase."+mission.phase().toLowerCase(Locale.ROOT))).append("\n").append(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(mission.poiName(),mission.type()))).append("\n").append(Component.translatable("gui.b7_settlements.trader.mission_reward",TraderCurrencyFormat.amount(mission.moneyReward())));renderReadingArea(g,details,x+8,y+23,w-21,h-56);dangerButton(g,rawX,rawY,x+8,y+h-25,w-16,20,MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"),this::abandonMission,true);}

    /**
     * Picks the same message as renderRoute in the same order. The claim button, and the space
     * kept for it, appear only when progression is active, no route is running, the final tier is
     * locked and an offer exists.
     */
    private void renderCompactRoute(GuiGraphics g,int rawX,int rawY){TraderMenuData.ActiveRouteView route=menu.opening().activeRoute();TraderMenuData.RouteOfferView offer=menu.opening().routeOffer();Component text;if(!menu.opening().progressionActive())text=MissionBriefingPresentation.text("gui.b7_settlements.trader.progression_inactive");else if(route!=null)text=Component.literal(route.target().name()).append("\n").append(MissionBriefingPresentation.text("gui.b7_settlements.trader.route_active_no_limit"));else if(menu.opening().finalTierUnlocked())text=MissionBriefingPresentation.text("gui.b7_settlements.trader.tier_six_unlocked");else{text=Component.translatable(menu.opening().highestUnlockedTier()==5?"gui.b7_settlements.trader.tier_six_progress":"gui.b7_settlements.trader.trade_route_progress",menu.opening().progressionValue(),menu.opening().progressionThreshold());if(offer!=null)text=text.copy().append("\n").append(offer.target()==null?MissionBriefingPresentation.text("gui.b7_settlements.trader.unlock_tier_six"):Component.literal(offer.target().name()));}boolean claimable=menu.opening().progressionActive()&&route==null&&!menu.opening().finalTierUnlocked()&&offer!=null;renderReadingArea(g,text,16,layout.bodyY()+8,layout.width()-36,layout.bodyHeight()-(claimable?42:20));if(claimable)routeClaimButtons(g,rawX,rawY,16,layout.bodyY()+layout.bodyHeight()-27,layout.width()-32,22,MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route"),this::claimRoute,!pendingRouteClaim);}

    /**
     * Delegates the compact reward layout to B7Belohnung, passing this screen.
     */
    private void renderCompactReward(GuiGraphics g,int rawX,int rawY,TraderMenuData.ActiveMissionView mission){B7Belohnung.zeichne(this,g,rawX,rawY,mission);}

    void primaryActionButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled,Component reason){textButton(g,rawX,rawY,x,y,w,h,text,action,enabled,TraderControlSkin.Role.PRIMARY_ACTION,reason);}

    private void actionButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled){textButton(g,rawX,rawY,x,y,w,h,text,action,enabled,TraderControlSkin.Role.ACTION);}
    private void dangerButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled){textButton(g,rawX,rawY,x,y,w,h,text,action,enabled,TraderControlSkin.Role.DANGER);}
    /**
     * Supplies a default disabled reason: "pending" while any request is waiting, "limit"
     * otherwise.
     */
    private void textButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled,TraderControlSkin.Role role){textButton(g,rawX,rawY,x,y,w,h,text,action,enabled,role,enabled?null:MissionBriefingPresentation.text(pendingRewardClaim||pendingMissionSelection||pendingRouteClaim||abandonConfirmation.pending()?"gui.b7_settlements.trader.reason.pending":"gui.b7_settlements.trader.reason.limit"));}
    /**
     * Text is trimmed to the button width less 8 px and vertically centred, with at least 2 px
     * from the top. A disabled reason is appended to the tooltip on a new line.
     */
    private void textButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled,TraderControlSkin.Role role,Component disabledReason){boolean hovered=hover(x,y,w,h,rawX,rawY);TraderControlSkin.draw(g,x,y,w,h,role,hovered,false,enabled);Component fitted=TraderFrontendAssets.heading(Component.literal(fitPixels(text.getString(),w-8)));g.drawString(font,fitted,x+(w-font.width(fitted))/2,y+Math.max(2,(h-8)/2),enabled?TEXT:DIM,false);control(x,y,w,h,action,disabledReason==null?text:text.copy().append("\n").append(disabledReason),enabled);}

    /**
     * Animation id comes from the button position, so each pager button keeps its own hover scale.
     */
    private void iconButton(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,DtcPixelIcons.Icon icon,Component tooltip,Runnable action,boolean enabled){boolean hovered=hover(x,y,w,h,rawX,rawY);TraderControlSkin.draw(g,x,y,w,h,TraderControlSkin.Role.PAGER,hovered,false,enabled);drawAnimatedIcon(g,"pager:"+x+":"+y,icon,x+w/2,y+h/2,1,w-4,h-4,hovered,enabled?hovered?ACCENT:TEXT:DIM);control(x,y,w,h,action,enabled?tooltip:tooltip.copy().append("\n").append(MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.page_limit")),enabled);}

    /**
     * Fixed 14 px square used for tier stepping. The disabled tooltip names the highest unlocked
     * tier.
     */
    private void compactIconButton(GuiGraphics g,int rawX,int rawY,int x,int y,DtcPixelIcons.Icon icon,Component tooltip,Runnable action,boolean enabled){int size=14;boolean hovered=hover(x,y,size,size,rawX,rawY);TraderControlSkin.draw(g,x,y,size,size,TraderControlSkin.Role.PAGER,hovered,false,enabled);DtcPixelIcons.drawCentered(g,icon,x+size/2,y+size/2,1,enabled?ACCENT:DIM);control(x,y,size,size,action,enabled?tooltip:tooltip.copy().append("\n").append(Component.translatable("gui.b7_settlements.trader.reason.tier_limit",menu.opening().highestUnlockedTier())),enabled);}

    /**
     * The value column takes at most half the width (24 px minimum) and is right-aligned; the
     * label is trimmed to the rest.
     */
    private void detailLine(GuiGraphics g,int x,int y,int w,Component label,String value){int gap=8;value=fitPixels(value,Math.min(Math.max(24,font.width(value)),Math.max(24,w/2)));int valueWidth=font.width(value);String left=fitPixels(label.getString(),Math.max(8,w-valueWidth-gap));g.drawString(font,TraderFrontendAssets.body(Component.literal(left)),x,y,MUTED,false);g.drawString(font,TraderFrontendAssets.body(Component.literal(value)),x+w-valueWidth,y,TEXT,false);}
    /**
     * Listed success statuses are drawn in SUCCESS and all others in ERROR. The status key is
     * built from the enum name, with menu.lastAmount() as its argument.
     */
    private void renderStatus(GuiGraphics g){int color=switch(menu.status()){case PURCHASED,SOLD,PENDING_DELIVERED,READY,MISSION_ACCEPTED,MISSION_REWARDED,ROUTE_CLAIMED,ROUTE_ALREADY_CLAIMED->SUCCESS;default->ERROR;};Component status=Component.translatable("gui.b7_settlements.trader.status."+menu.status().name().toLowerCase(Locale.ROOT),TraderCurrencyFormat.amount(menu.lastAmount()));g.drawString(font,TraderFrontendAssets.body(Component.literal(fitPixels(status.getString(),layout.width()-16))),8,layout.height()-15,color,false);}

    /**
     * The vanilla mouse and key callbacks are wrapped into port event objects and handled by the
     * private overloads below.
     */
    @Override public boolean mouseClicked(double mouseX,double mouseY,int button){return mouseClicked(new MouseButtonEvent(mouseX,mouseY,button),false);}
    @Override public boolean mouseReleased(double mouseX,double mouseY,int button){return mouseReleased(new MouseButtonEvent(mouseX,mouseY,button));}
    @Override public boolean mouseDragged(double mouseX,double mouseY,int button,double deltaX,double deltaY){return mouseDragged(new MouseButtonEvent(mouseX,mouseY,button),deltaX,deltaY);}
    @Override public boolean keyPressed(int key,int scan,int modifiers){return keyPressed(new KeyEvent(key,scan,modifiers));}
    /**
     * Left click order: the reading area takes focus first; then the offer detail area, including
     * 8 px to its right where a click starts a thumb drag; then the topmost hotspot. A disabled
     * hotspot still takes focus but runs nothing. Anything else clears keyboard focus and goes to
     * super with logical coordinates.
     */
    private boolean mouseClicked(MouseButtonEvent event,boolean consumed){MouseButtonEvent source=layout.scaled()?logicalEvent(event):event;if(source.button()==0){offerDetailFocused=false;if(readingArea!=null&&readingArea.contains(source.x()-leftPos,source.y()-topPos)){focusControl("reading_detail");return true;}if(tab==Tab.BUY&&selectedOffer>=0&&!rewardMode()&&(!layout.compact()||compactDetails)){var detail=TraderOfferDetailLayout.of(layout).content();double relativeX=source.x()-leftPos;double relativeY=source.y()-topPos;if(relativeX>=detail.x()&&relativeX<detail.right()+8&&relativeY>=detail.y()&&relativeY<detail.bottom()){setFocused(null);offerDetailFocused=true;keyboardFocus="offer_detail";draggingDetailScroll=relativeX>=detail.right()&&TraderOfferDetailLayout.maxScroll(offerDetailContentHeight,detail.height())>0;if(draggingDetailScroll)dragDetailScroll(source.y());return true;}}for(int index=hotspots.size()-1;index>=0;index--){Hotspot hotspot=hotspots.get(index);if(hotspot.contains(source.x(),source.y())){focusControl(hotspot.id());keyboardNavigation=false;if(!hotspot.enabled)return true;if(hotspot.feedback==HotspotFeedback.CONTROL)TraderUiSounds.playOpenTick();else TraderUiSounds.playHoverTick();hotspot.action.run();return true;}}}keyboardFocus="";return super.mouseClicked(source.x(),source.y(),source.button());}
    /**
     * A drag ends on left release regardless of position.
     */
    private boolean mouseReleased(MouseButtonEvent event){if(draggingDetailScroll&&event.button()==0){draggingDetailScroll=false;return true;}MouseButtonEvent source=layout.scaled()?logicalEvent(event):event;return super.mouseReleased(source.x(),source.y(),source.button());}
    /**
     * While dragging the thumb, only the Y position matters. Other drags are forwarded with
     * positions and deltas divided by the scale, so widgets see logical motion.
     */
    private boolean mouseDragged(MouseButtonEvent event,double deltaX,double deltaY){if(draggingDetailScroll&&event.button()==0){dragDetailScroll(layout.scaled()?logicalMouseY(event.y()):event.y());return true;}if(!layout.scaled())return super.mouseDragged(event.x(),event.y(),event.button(),deltaX,deltaY);MouseButtonEvent source=logicalEvent(event);return super.mouseDragged(source.x(),source.y(),source.button(),deltaX/layout.scale(),deltaY/layout.scale());}

    @Override
    public void mouseMoved(double mouseX, double mouseY) {keyboardNavigation=false;if(layout.scaled())super.mouseMoved(logicalMouseX(mouseX),logicalMouseY(mouseY));else super.mouseMoved(mouseX,mouseY);}

    /**
     * Each tick reconciles screen state with server replies in menu.status(). Route claims and
     * accepted missions close the container and return early, skipping the later checks.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        boolean abandonedServer = menu.status() == TraderMenu.Status.MISSION_ABANDONED;
        boolean mutation = menu.status() == TraderMenu.Status.MISSION_UNAVAILABLE;
        // Rebuilds when the confirmation resolves for the current reply revision.
        // MISSION_ABANDONED marks the mission abandoned locally, while MISSION_UNAVAILABLE counts
        // as a failed mutation.
        if (abandonConfirmation.answer(menu.replyRevision(), abandonedServer, mutation)) {
            missionAbandoned = abandonedServer;
            rebuildWidgets();
        }
        // Drops the sell selection when the slot vanished, now holds a different item or
        // components, or the trader no longer buys it.
        if (selectedSellSlot >= 0 && (selectedSellSlot >= menuPlayerInventory().items.size()
                || !ItemStack.isSameItemSameComponents(selectedSellItem, menuPlayerInventory().items.get(selectedSellSlot))
                || menu.quoteSale(menuPlayerInventory().items.get(selectedSellSlot)) <= 0)) {
            selectedSellSlot = -1;
            selectedSellItem = ItemStack.EMPTY;
            if (saleQuantity != null) saleQuantity.visible = false;
        }
        // A tier switch invalidates the page, offer selection and mission preview, since all of
        // them refer to per-tier lists.
        if (lastSelectedTier != menu.selectedTier()) { lastSelectedTier = menu.selectedTier(); page = 0; selectOffer(-1); selectedMissionPreview = -1; }
        // Both claim outcomes close the screen. ROUTE_UNAVAILABLE only re-enables the claim
        // buttons.
        if (pendingRouteClaim) {
            if (menu.status() == TraderMenu.Status.ROUTE_CLAIMED || menu.status() == TraderMenu.Status.ROUTE_ALREADY_CLAIMED) {
                pendingRouteClaim = false; if (minecraft.player != null) minecraft.player.closeContainer(); return;
            }
            if (menu.status() == TraderMenu.Status.ROUTE_UNAVAILABLE) pendingRouteClaim = false;
        }
        if (pendingMissionSelection) {
            if (menu.status()==TraderMenu.Status.MISSION_ACCEPTED) { pendingMissionSelection=false; if(minecraft.player!=null)minecraft.player.closeContainer(); return; }
            // These statuses end the pending state without closing, so the confirm button works
            // again.
            if (menu.status()==TraderMenu.Status.MISSION_ACTIVE||menu.status()==TraderMenu.Status.MISSION_UNAVAILABLE||menu.status()==TraderMenu.Status.STOCK_CHANGED) pendingMissionSelection=false;
        }
        if (!pendingRewardClaim) return;
        // A granted reward is marked accepted locally so rewardMode turns off before the next
        // opening data arrives, and the screen returns to the buy tab.
        if (menu.status() == TraderMenu.Status.MISSION_REWARDED) { pendingRewardClaim=false; rewardAccepted=true; tab=Tab.BUY; page=0; rebuildWidgets(); }
        else if (menu.status() == TraderMenu.Status.MISSION_UNAVAILABLE) pendingRewardClaim=false;
    }

    @Override
    public boolean mouseScrolled(double mouseX,double mouseY,double scrollX,double scrollY){double rawX=layout.scaled()?logicalMouseX(mouseX):mouseX;double rawY=layout.scaled()?logicalMouseY(mouseY):mouseY;if(readingArea!=null&&readingArea.contains(rawX-leftPos,rawY-topPos)){readingScroll=TraderOfferDetailLayout.scroll(readingScroll,(int)Math.round(-scrollY*18.0),readingContentHeight,readingArea.height());return true;}if(abandonConfirmation.visible())return true;if(tab==Tab.BUY&&selectedOffer>=0&&!rewardMode()&&(!layout.compact()||compactDetails)){var detail=TraderOfferDetailLayout.of(layout).content();if(insideAbsolute(detail.x(),detail.y(),detail.width()+8,detail.height(),rawX,rawY)){offerDetailScroll=TraderOfferDetailLayout.scroll(offerDetailScroll,(int)Math.round(-scrollY*24.0),offerDetailContentHeight,detail.height());return true;}}if(insideAbsolute(gridX,gridY,gridWidth,gridHeight,rawX,rawY)&&currentPages>1&&scrollY!=0.0){page=scrollY>0.0?Math.max(0,page-1):Math.min(currentPages-1,page+1);return true;}return super.mouseScrolled(rawX,rawY,scrollX,scrollY);}

    /**
     * Tab and Shift+Tab cycle focus; Escape closes an idle abandon dialog; the reading area takes
     * scroll keys. Without an edit box or the detail area focused, arrows move focus spatially and
     * Enter/Space activate the focused hotspot. Enter in a quantity box submits sell or buy. The
     * inventory key is sent to the focused edit box and always consumed, so it cannot close the
     * screen while the player is typing.
     */
    private boolean keyPressed(KeyEvent event){if(event.key()==GLFW.GLFW_KEY_TAB){focusControl(TraderFocusNavigation.tab(focusTargets(),currentFocus(),event.hasShiftDown()));return true;}if(event.isEscape()&&abandonConfirmation.visible()&&!abandonConfirmation.pending()){abandonConfirmation.keep();rebuildWidgets();return true;}if(keyboardFocus.equals("reading_detail")&&readingArea!=null){int delta=readingDelta(event.key(),readingArea.height());if(delta!=0){readingScroll=TraderOfferDetailLayout.scroll(readingScroll,delta,readingContentHeight,readingArea.height());return true;}}if(!(getFocused() instanceof EditBox)&&!offerDetailFocused){int horizontal=event.key()==GLFW.GLFW_KEY_LEFT?-1:event.key()==GLFW.GLFW_KEY_RIGHT?1:0,vertical=event.key()==GLFW.GLFW_KEY_UP?-1:event.key()==GLFW.GLFW_KEY_DOWN?1:0;if(horizontal!=0||vertical!=0){focusControl(TraderFocusNavigation.arrow(focusTargets(),currentFocus(),horizontal,vertical));return true;}if(event.key()==GLFW.GLFW_KEY_ENTER||event.key()==GLFW.GLFW_KEY_KP_ENTER||event.key()==GLFW.GLFW_KEY_SPACE){Hotspot focused=focusedHotspot();if(focused!=null){if(focused.enabled){TraderUiSounds.playOpenTick();focused.action.run();}return true;}}}if(tab==Tab.SELL&&saleQuantity!=null&&saleQuantity.isFocused()&&(event.key()==GLFW.GLFW_KEY_ENTER||event.key()==GLFW.GLFW_KEY_KP_ENTER)){sell(selectedSellSlot,TraderPurchaseMath.quantity(saleQuantityText));return true;}if(tab==Tab.BUY&&selectedOffer>=0&&!rewardMode()&&(!layout.compact()||compactDetails)){if(purchaseQuantity!=null&&purchaseQuantity.isFocused()&&(event.key()==GLFW.GLFW_KEY_ENTER||event.key()==GLFW.GLFW_KEY_KP_ENTER)){buy(selectedOffer,TraderPurchaseMath.quantity(purchaseQuantityText));return true;}if(offerDetailFocused&&!(getFocused() instanceof EditBox)){var detail=TraderOfferDetailLayout.of(layout).content();int delta=switch(event.key()){case GLFW.GLFW_KEY_UP->-12;case GLFW.GLFW_KEY_DOWN->12;case GLFW.GLFW_KEY_PAGE_UP->-detail.height();case GLFW.GLFW_KEY_PAGE_DOWN->detail.height();case GLFW.GLFW_KEY_HOME->-Integer.MAX_VALUE;case GLFW.GLFW_KEY_END->Integer.MAX_VALUE;default->0;};if(delta!=0){offerDetailScroll=TraderOfferDetailLayout.scroll(offerDetailScroll,delta,offerDetailContentHeight,detail.height());return true;}}}if(!event.isEscape()&&minecraft.options.keyInventory.matches(event.key(),event.scancode())){if(search!=null&&search.isFocused())search.keyPressed(event.key(),event.scancode(),event.modifiers());else if(purchaseQuantity!=null&&purchaseQuantity.isFocused())purchaseQuantity.keyPressed(event.key(),event.scancode(),event.modifiers());else if(saleQuantity!=null&&saleQuantity.isFocused())saleQuantity.keyPressed(event.key(),event.scancode(),event.modifiers());return true;}return super.keyPressed(event.key(),event.scancode(),event.modifiers());}
    /**
     * Switching tabs clears all selections, previews and compact detail state, then rebuilds
     * because each tab has different editors.
     */
    private void selectTab(Tab next){if(tab==next)return;tab=next;page=0;selectOffer(-1);selectedSellSlot=-1;selectedSellItem=ItemStack.EMPTY;selectedMissionPreview=-1;compactDetails=false;readingScroll=0;rebuildWidgets();}
    /**
     * Sends only while this screen and menu are open, the buy tab is active without a reward
     * pending, the index is still the selected offer in the same tier, and the quantity passes
     * canBuy. Tier and index both go in the payload.
     */
    private void buy(int index,int quantity){if(minecraft.screen!=this||minecraft.player==null||minecraft.getConnection()==null||minecraft.player.containerMenu!=menu||tab!=Tab.BUY||rewardMode()||index!=selectedOffer||selectedOfferTier!=menu.selectedTier()||index<0||index>=menu.selectedOffers().size()||!canBuy(menu.selectedOffers().get(index),quantity))return;PacketDistributor.sendToServer(new TraderBuyPayload(menu.containerId,menu.selectedTier(),index,quantity));}
    // Sale button ids encode slot and quantity: 5000 + slot * 64 + (quantity - 1).
    private void sell(int slot,int quantity){if(minecraft.screen!=this||minecraft.player==null||minecraft.gameMode==null||minecraft.player.containerMenu!=menu||tab!=Tab.SELL||slot!=selectedSellSlot||slot<0||slot>=menuPlayerInventory().items.size()||quantity<=0||quantity>64)return;ItemStack stack=menuPlayerInventory().items.get(slot);if(!ItemStack.isSameItemSameComponents(selectedSellItem,stack))return;int requestedQuantity=menu.completeSaleQuantity(stack,quantity);var availability=TraderActionAvailability.sell(true,menu.quoteSale(stack,requestedQuantity),stack.getCount(),requestedQuantity,64);if(!availability.allowed())return;minecraft.gameMode.handleInventoryButtonClick(menu.containerId,5000+slot*64+requestedQuantity-1);}

    /**
     * Marks the selection pending before sending, so a second click during the round trip is
     * ignored. Button id is 10000 plus the offer index.
     */
    private void acceptMission(int index){if(pendingMissionSelection)return;pendingMissionSelection=true;minecraft.gameMode.handleInventoryButtonClick(menu.containerId,10000+index);}

    /**
     * For a single choice a plain instruction is shown; for pairs it asks for two, or names the
     * first pick and asks for the second.
     */
    Component rewardInstruction(TraderMenuData.ActiveMissionView mission){if(mission.rewardChoiceCount()==1)return MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_instruction");int first=rewardSelection.first();return first==-1?MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_choose_two"):Component.translatable("gui.b7_settlements.trader.reward_choose_second",playerFacingName(stack(mission.itemChoices().get(first))));}

    /**
     * Label per card: accept for single choice, unselect on the card already picked, select when
     * nothing is picked yet, otherwise accept the pair.
     */
    String rewardButtonKey(int index,TraderMenuData.ActiveMissionView mission){return mission.rewardChoiceCount()==1?"gui.b7_settlements.trader.reward_accept":rewardSelection.first()==index?"gui.b7_settlements.trader.reward_unselect":rewardSelection.first()==-1?"gui.b7_settlements.trader.reward_select":"gui.b7_settlements.trader.reward_accept_pair";}

    // Single reward: 11000 + choice; reward pair: 14000 + first * 5 + second.
    void claim(int index){TraderMenuData.ActiveMissionView mission=menu.opening().activeMission();if(pendingRewardClaim||mission==null||!mission.phase().equals("REWARD_AVAILABLE")||index<0||index>=mission.itemChoices().size()||minecraft.player==null||minecraft.gameMode==null||minecraft.player.containerMenu!=menu)return;Optional<MissionRewardChoiceSelection.Selection> selection=rewardSelection.choose(index,mission.rewardChoiceCount());if(selection.isEmpty())return;MissionRewardChoiceSelection.Selection chosen=selection.orElseThrow();pendingRewardClaim=true;int action=chosen.second()==-1?11000+chosen.first():14000+chosen.first()*5+chosen.second();minecraft.gameMode.handleInventoryButtonClick(menu.containerId,action);}

    /**
     * Opens the confirmation only; nothing is sent until confirmAbandonMission.
     */
    private void abandonMission(){TraderMenuData.ActiveMissionView mission=menu.opening().activeMission();if(mission==null||missionAbandoned||minecraft.player==null||minecraft.gameMode==null)return;abandonConfirmation.open(mission.missionUuid());rebuildWidgets();}

    /**
     * Sends button 12000 only when abandonConfirmation.send accepts this mission id at the current
     * reply revision.
     */
    private void confirmAbandonMission(){TraderMenuData.ActiveMissionView mission=menu.opening().activeMission();if(mission==null||minecraft.screen!=this||minecraft.player==null||minecraft.gameMode==null||minecraft.player.containerMenu!=menu||missionAbandoned||!abandonConfirmation.send(mission.missionUuid(),menu.replyRevision()))return;minecraft.gameMode.handleInventoryButtonClick(menu.containerId,12000);}
    /**
     * Tier steps are button ids 13000 (previous) and 13001 (next). The server reply changes
     * menu.selectedTier(), which containerTick then reacts to.
     */
    private void previousTier(){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,13000);}
    private void nextTier(){minecraft.gameMode.handleInventoryButtonClick(menu.containerId,13001);}
    /**
     * Button 13002. pendingRouteClaim is shared with the bicycle claim, so either request blocks
     * both.
     */
    private void claimRoute(){if(pendingRouteClaim)return;pendingRouteClaim=true;minecraft.gameMode.handleInventoryButtonClick(menu.containerId,13002);}

    /**
     * Returns indices into menu.selectedOffers() rather than offers, so the selection stays a
     * stable index. A match needs the category ("all" matches any) and ItemSearchApi agreeing on
     * the lower-case display name or the raw item id.
     */
    private List<Integer> filteredOffers(){String query=searchText.trim().toLowerCase(Locale.ROOT);List<Integer> result=new ArrayList<>();List<TraderMenuData.OfferView> offers=menu.selectedOffers();for(int index=0;index<offers.size();index++){TraderMenuData.OfferView offer=offers.get(index);if(!category.equals("all")&&!category.equals(offer.category()))continue;String item=playerFacingName(stack(offer.itemId())).getString().toLowerCase(Locale.ROOT);if(ItemSearchApi.matches(query,new String[]{item,offer.itemId()}))result.add(index);}return List.copyOf(result);}
    /**
     * Lists non-empty inventory slots with a positive sale quote, as unmodifiable indices.
     */
    private List<Integer> sellableSlots(){List<Integer> result=new ArrayList<>();NonNullList<ItemStack> items=menuPlayerInventory().items;for(int index=0;index<items.size();index++){ItemStack stack=items.get(index);if(!stack.isEmpty()&&menu.quoteSale(stack)>0)result.add(index);}return List.copyOf(result);}

    /**
     * Null or blank becomes "unknown"; other keys are stripped and lower-cased. For example, "
     * Rare " becomes the "rarity.rare" key.
     */
    static String localizedRarity(String key)
    {
        String normalized = key == null || key.isBlank() ? "unknown" : key.strip().toLowerCase(Locale.ROOT);
        return MissionBriefingPresentation.text("gui.b7_settlements.trader.rarity." + normalized).getString();
    }

    /**
     * Turns "CODE value" parts separated by "|" into localized labels. For example, "FOOD 6 | DMG
     * 4 | XYZ" becomes the nutrition label plus " 6", the damage label plus " 4", and "XYZ"
     * unchanged, joined by "  |  ". Unknown codes pass through as written.
     */
    static String localizedStats(String raw)
    {
        if (raw == null || raw.isBlank()) return "";
        List<String> result = new ArrayList<>();
        // The pattern also eats spaces around each pipe; empty pieces are skipped below.
        for (String part : raw.split("\\s*\\|\\s*"))
        {
            String trimmed = part.strip();
            if (trimmed.isEmpty()) continue;
            // Code is the text before the first space, and the value is the rest. A part without a
            // space is a bare code with an empty value.
            int separator = trimmed.indexOf(' ');
            String code = separator < 0 ? trimmed : trimmed.substring(0, separator);
            String value = separator < 0 ? "" : trimmed.substring(separator + 1).strip();
            String suffix = switch (code)
            {
                case "FOOD" -> "nutrition";
                case "HYD" -> "hydration";
                case "HEAL" -> "healing";
                case "DMG" -> "damage";
                case "ARM" -> "armor";
                case "DUR" -> "durability";
                case "TECH" -> "technology";
                case "PLACE" -> "placeable";
                default -> "";
            };
            if (suffix.isEmpty()) result.add(trimmed);
            else
            {
                String key = MissionBriefingPresentation.text("gui.b7_settlements.trader.stat." + suffix).getString();
                result.add(value.isEmpty() ? key : key + " " + value);
            }
        }
        return String.join("  |  ", result);
    }

    private Inventory menuPlayerInventory(){return minecraft.player.getInventory();}
    /**
     * An id that does not parse makes ResourceLocation.parse throw, which is caught; unknown items
     * also yield ItemStack.EMPTY. The stack has count 1.
     */
    static ItemStack stack(String itemId){try{Item item=BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId)).orElse(null);return item==null?ItemStack.EMPTY:new ItemStack(item);}catch(RuntimeException exception){return ItemStack.EMPTY;}}
    /**
     * Empty stacks get a fixed "unavailable item" label instead of the blank name of air.
     */
    static Component playerFacingName(ItemStack stack){return stack.isEmpty()?MissionBriefingPresentation.text("gui.b7_settlements.trader.unavailable_item"):stack.getHoverName();}
    /**
     * Item rendered at 16 px times scale from the given top-left corner.
     */
    private void drawLargeItem(GuiGraphics g,ItemStack stack,int x,int y,float scale){g.pose().pushPose();g.pose().translate(x,y,0F);g.pose().scale(scale,scale,1F);g.renderFakeItem(stack,0,0);g.pose().popPose();}
    private void drawAnimatedIcon(GuiGraphics graphics,String id,DtcPixelIcons.Icon icon,int centerX,int centerY,int pixelScale,int availableWidth,int availableHeight,boolean hovered,int color){drawAnimatedIcon(graphics,id,icon,null,centerX,centerY,pixelScale,availableWidth,availableHeight,hovered,color);}

    /**
     * Eases 38% of the way to the target each frame. From 1.0 toward 1.08: 1.0304, then about
     * 1.0492. The target is capped so the icon fits availableWidth × availableHeight. A symbol, if
     * present, is drawn at the fallback's native width; otherwise the pixel icon is drawn centred.
     */
    private void drawAnimatedIcon(GuiGraphics graphics,String id,DtcPixelIcons.Icon fallback,TraderItemSymbols.Symbol symbol,int centerX,int centerY,int pixelScale,int availableWidth,int availableHeight,boolean hovered,int color){int nativeWidth=fallback.width()*pixelScale;float current=iconScales.getOrDefault(id,1.0F),max=Math.min((float)availableWidth/nativeWidth,(float)availableHeight/(fallback.height()*pixelScale)),target=Math.min(hovered?ICON_HOVER_SCALE:1.0F,max);current+=(target-current)*0.38F;iconScales.put(id,current);graphics.pose().pushPose();graphics.pose().translate(centerX,centerY,0.0F);graphics.pose().scale(current,current,1.0F);if(symbol==null||!TraderItemSymbols.draw(graphics,symbol,0.0F,0.0F,nativeWidth))DtcPixelIcons.drawCenteredDetailed(graphics,fallback,0,0,pixelScale,color);graphics.pose().popPose();}

    /**
     * Raw screen to logical panel coordinates. For example, viewportLeft 40, scale 0.5 and raw x
     * 240 give (240 - 40) / 0.5 = 400. presentationMouseX reverses it: 40 + 400 × 0.5 = 240.
     */
    private MouseButtonEvent logicalEvent(MouseButtonEvent event){return new MouseButtonEvent((event.x()-layout.viewportLeft())/layout.scale(),(event.y()-layout.viewportTop())/layout.scale(),event.buttonInfo());}
    private int logicalMouseX(double rawX){return(int)Math.floor((rawX-layout.viewportLeft())/layout.scale());}
    private int logicalMouseY(double rawY){return(int)Math.floor((rawY-layout.viewportTop())/layout.scale());}
    int presentationMouseX(double logicalX){return layout.scaled()?(int)Math.round(layout.viewportLeft()+logicalX*layout.scale()):(int)Math.round(logicalX);}
    int presentationMouseY(double logicalY){return layout.scaled()?(int)Math.round(layout.viewportTop()+logicalY*layout.scale()):(int)Math.round(logicalY);}
    /**
     * SELECTION hotspots are items and rows: a click plays the hover tick and they give no hover
     * sound or narration. CONTROL hotspots are buttons: a click plays the open tick. Both store
     * absolute rectangles.
     */
    private void hot(int x,int y,int w,int h,Runnable action,Component tooltip,boolean enabled){hotspots.add(new Hotspot(leftPos+x,topPos+y,w,h,action,tooltip,enabled,HotspotFeedback.SELECTION));}
    private void control(int x,int y,int w,int h,Runnable action,Component tooltip,boolean enabled){hotspots.add(new Hotspot(leftPos+x,topPos+y,w,h,action,tooltip,enabled,HotspotFeedback.CONTROL));}
    /**
     * Takes a panel-relative rectangle and a mouse position in screen/logical space. The right and
     * bottom edges are exclusive.
     */
    boolean hover(int x,int y,int w,int h,double mx,double my){return insideAbsolute(x,y,w,h,mx,my);}    private boolean insideAbsolute(int x,int y,int w,int h,double mx,double my){return mx>=leftPos+x&&mx<leftPos+x+w&&my>=topPos+y&&my<topPos+y+h;}
    /**
     * Drops characters from the end until the text plus "…" fits. Returns an empty string when not
     * even one character does.
     */
    private String fitPixels(String value,int available){if(font.width(value)<=available)return value;String suffix="\u2026";int end=value.length();while(end>0&&font.width(value.substring(0,end)+suffix)>available)end--;return end==0?"":value.substring(0,end)+suffix;}

    /**
     * Same trimming as fitPixels, but measured with heading styling applied, so the bolder text
     * fits. The width is at least 1 px.
     */
    Component fittedHeading(String value,int available){available=Math.max(1,available);Component full=TraderFrontendAssets.heading(Component.literal(value));if(font.width(full)<=available)return full;String suffix="\u2026";for(int end=value.length();end>0;end--){Component candidate=TraderFrontendAssets.heading(Component.literal(value.substring(0,end)+suffix));if(font.width(candidate)<=available)return candidate;}return Component.empty();}

    private static String fit(String value,int maximum){return value.length()<=maximum?value:value.substring(0,maximum-1)+"\u2026";}
    /**
     * One in-game hour is 1000 ticks and tick 0 is 06:00, hence the 360-minute offset. For
     * example, 18000 ticks give 1080 + 360 = 1440 minutes, which wraps to 00:00.
     */
    private static String clock(int gameTime){int totalMinutes=Math.floorMod(gameTime*60/1000+360,1440);return String.format(Locale.ROOT,"%02d:%02d",totalMinutes/60,totalMinutes%60);}

    /**
     * Ticks left until targetDay starts, never negative, converted to in-game minutes. For
     * example, target 10, day 8, time 6000: 2 × 24000 - 6000 = 42000 ticks, 2520 minutes, shown as
     * "1T 18:00".
     */
    static String countdown(int targetDay,int worldDay,int dayTime){long remainingTicks=Math.max(0L,(long)(targetDay-worldDay)*24000L-Math.floorMod(dayTime,24000));long totalMinutes=remainingTicks*24L*60L/24000L;long days=totalMinutes/1440L;long hours=totalMinutes/60L%24L;long minutes=totalMinutes%60L;return String.format(Locale.ROOT,"%dT %02d:%02d",days,hours,minutes);}
    private static DtcPixelIcons.Icon categoryIcon(String category){return switch(category){case"food"->DtcPixelIcons.Icon.FOOD;case"drink"->DtcPixelIcons.Icon.DRINK;case"medicine"->DtcPixelIcons.Icon.MEDICINE;case"tool"->DtcPixelIcons.Icon.TOOL;case"weapon"->DtcPixelIcons.Icon.WEAPON;case"armor"->DtcPixelIcons.Icon.ARMOR;case"furniture"->DtcPixelIcons.Icon.FURNITURE;default->DtcPixelIcons.Icon.ALL;};}
    /**
     * A badge is drawn only for a recognised biome key; the default house icon alone stands for
     * others.
     */
    private void drawTraderHouse(GuiGraphics g,String symbolKey,int x,int y,int color){DtcPixelIcons.drawDetailed(g,DtcPixelIcons.Icon.TRADER,x,y,2,color);DtcPixelIcons.Icon symbol=biomeIcon(symbolKey);if(symbol==DtcPixelIcons.Icon.TRADER)return;g.fill(x+11,y+11,x+21,y+21,BADGE_PLATE);DtcPixelIcons.draw(g,symbol,x+12,y+12,1,color);}

    /**
     * Unknown keys map to TRADER, which drawTraderHouse reads as "no badge".
     */
    static DtcPixelIcons.Icon biomeIcon(String key){return switch(key){case"PINE_TRADER"->DtcPixelIcons.Icon.PINE;case"SMOKE_TRADER"->DtcPixelIcons.Icon.SMOKE;case"SUN_TRADER"->DtcPixelIcons.Icon.SUN;case"SNOWFLAKE_TRADER"->DtcPixelIcons.Icon.SNOWFLAKE;case"RADIATION_TRADER"->DtcPixelIcons.Icon.RADIATION;default->DtcPixelIcons.Icon.TRADER;};}

    static int tierColor(int tier){return TierPaletteApi.argbColor(tier);}

    private static void portScissor(GuiGraphics g,int left,int top,int right,int bottom){Matrix4f m=g.pose().last().pose();Vector3f a=m.transformPosition(left,top,0F,new Vector3f());Vector3f b=m.transformPosition(right,bottom,0F,new Vector3f());int x=Mth.floor(a.x);int y=Mth.floor(a.y);g.enableScissor(x,y,x+Mth.floor(b.x-a.x),y+Mth.floor(b.y-a.y));}

    /**
     * Button 13003, shown only when TraderRouteBicycle reports the offer has a bicycle option.
     */
    private void claimBikeRoute(){if(pendingRouteClaim)return;pendingRouteClaim=true;minecraft.gameMode.handleInventoryButtonClick(menu.containerId,13003);}

    // Offers a second claim button for the bicycle route when one is available.
    private void routeClaimButtons(GuiGraphics g,int rawX,int rawY,int x,int y,int w,int h,Component text,Runnable action,boolean enabled){if(!TraderRouteBicycle.visible(menu.opening().routeOffer())){primaryActionButton(g,rawX,rawY,x,y,w,h,text,action,enabled);return;}int bikeX=x-w-6;int bikeWidth=w;if(layout.compact()){bikeWidth=(w-6)/2;w=w-bikeWidth-6;bikeX=x+w+6;}primaryActionButton(g,rawX,rawY,x,y,w,h,MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route_plain"),action,enabled);primaryActionButton(g,rawX,rawY,bikeX,y,bikeWidth,h,MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route_bicycle"),this::claimBikeRoute,enabled);}

    /**
     * Declaration order is the tab order. renderTabs puts the first two in the trade region and
     * the last two in the progression region.
     */
    private enum Tab {
        BUY("gui.b7_settlements.trader.tab.buy", DtcPixelIcons.Icon.BUY, TraderItemSymbols.Symbol.BUY),
        SELL("gui.b7_settlements.trader.tab.sell", DtcPixelIcons.Icon.SELL, TraderItemSymbols.Symbol.SELL),
        MISSIONS("gui.b7_settlements.trader.tab.missions", DtcPixelIcons.Icon.JOBS, TraderItemSymbols.Symbol.MISSIONS),
        ROUTE("gui.b7_settlements.trader.tab.route", DtcPixelIcons.Icon.ROUTE, TraderItemSymbols.Symbol.ROUTE);
        private final String key; private final DtcPixelIcons.Icon icon; private final TraderItemSymbols.Symbol symbol; Tab(String key, DtcPixelIcons.Icon icon, TraderItemSymbols.Symbol symbol){this.key=key; this.icon=icon; this.symbol=symbol;}
    }

    private enum HotspotFeedback { CONTROL, SELECTION }
    /**
     * The id is built from geometry, so focus follows a control across frames as long as its
     * rectangle stays the same; moving it loses focus. Bounds are absolute with exclusive right
     * and bottom edges.
     */
    private record Hotspot(int x,int y,int width,int height,Runnable action,Component tooltip,boolean enabled,HotspotFeedback feedback){String id(){return"hot:"+x+":"+y+":"+width+":"+height;}boolean contains(double mx,double my){return mx>=x&&mx<x+width&&my>=y&&my<y+height;}}
    /**
     * setValue keeps the old text when TraderPurchaseMath.inputAllowed rejects the new one.
     * Inserted text is filtered and accepted only if every remaining character is a digit, so a
     * paste with any letter is ignored whole.
     */
    private static final class NumericEditBox extends EditBox {
        private NumericEditBox(Font font,int x,int y,int width,int height,Component hint){super(font,x,y,width,height,hint);}
        @Override public void setValue(String value){if(TraderPurchaseMath.inputAllowed(value))super.setValue(value);}
        @Override public void insertText(String value){String digits=StringUtil.filterText(value);if(digits.chars().allMatch(c->c>='0'&&c<='9'))super.insertText(digits);}
    }
}

/*
 * Draws and runs a client-side vending screen with two modes: buying listed offers and selling
 * stacks from sale slots, both paged through VendingOfferPresentation. Each page is rebuilt into
 * VendingControl buttons whose labels, enabled state and actions are lambdas read again every
 * frame, so they follow menu state without a rebuild. Page and mode changes only set a flag, and
 * render rebuilds the controls at the start of the next frame. Buying and selling send button ids
 * to the game mode. A pending sale blocks further sales and the mode toggle until the menu's reply
 * revision changes. When the layout is scaled, drawing goes through a translated, scaled pose, and
 * mouse input is mapped back to logical coordinates first.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;
import de.calsator.world.port211.client.GuiPort;
import de.calsator.world.port211.client.KeyEvent;
import de.calsator.world.port211.client.MouseButtonEvent;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class VendingScreen extends AbstractContainerScreen<VendingMenu> {
    private static final int TEXT = -1514794;
    private static final int MUTED = -5988717;
    private static final int DIM = -9343900;
    private static final int ACCENT = -2831690;
    private static final int SUCCESS = -7493520;
    private static final int ERROR = -4565950;

    /**
     * Vertical span of the offer body panel in logical pixels, relative to topPos; drawBackground
     * and the scroll hit test both use it.
     */
    private static final int BODY_Y = 44;
    private static final int BODY_BOTTOM = 276;
    private final List<VendingControl> controls = new ArrayList<>();
    /**
     * Eased icon scale for each offer or slot index, updated once per drawn frame; indexes not
     * drawn yet default to 1.0.
     */
    private final Map<Integer, Float> iconScales = new HashMap<>();
    private TraderScreenLayout.Layout layout;
    private VendingControl lastHoveredControl;
    /**
     * Zero-based page index, clamped against the current visible count on every rebuild.
     */
    private int page;
    /**
     * Set by page and mode changes and consumed by render, so the widget list is rebuilt at the
     * start of a frame rather than inside the input handler that asked for it.
     */
    private boolean rebuildPending;

    /**
     * True shows sale slots, false shows purchase offers; visibleCount, displayStack and every
     * control lambda branch on it.
     */
    private boolean selling;

    /**
     * Reply revision recorded when a sale is sent, or -1 for none; render resets it to -1 as soon
     * as menu.replyRevision() differs.
     */
    private int pendingRevision = -1;
    /**
     * True only while the scaled render path calls super.render, so the background it already drew
     * under its own pose is not drawn a second time.
     */
    private boolean contentsOnly;

    public VendingScreen(VendingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 420;
        this.imageHeight = 300;
        // Both vanilla label positions lie far outside the 300-pixel-high image, so they never
        // appear in view.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // The layout must exist before super.init, because the scaled branch below and
        // rebuildControls read it.
        layout = TraderScreenLayout.forVendingScreen(width, height);
        super.init();
        // super.init centres leftPos/topPos in the window; when scaled, the viewport translation
        // in the pose does the placing, so logical coordinates start at 0.
        if (layout.scaled()) {
            leftPos = 0;
            topPos = 0;
        }
        // The first build sets no focus; only rebuilds triggered later by render focus the first
        // control.
        rebuildControls(false);
    }

    @Override
    public boolean keyPressed(final int key, final int scanCode, final int modifiers) {
        return keyPressed(new KeyEvent(key, scanCode, modifiers));
    }

    private boolean keyPressed(final KeyEvent event) {
        // Page Up and Page Down move one page in either mode and consume the key, even when the
        // page is already at its limit.
        if (event.key() == InputConstants.KEY_PAGEUP || event.key() == InputConstants.KEY_PAGEDOWN) {
            changePage(event.key() == InputConstants.KEY_PAGEUP ? -1 : 1);
            return true;
        }
        final FocusNavigationEvent navigation = switch (event.key()) {
            case InputConstants.KEY_TAB -> new FocusNavigationEvent.TabNavigation(!event.hasShiftDown());
            case InputConstants.KEY_RIGHT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            case InputConstants.KEY_LEFT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case InputConstants.KEY_DOWN -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            case InputConstants.KEY_UP -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            default -> null;
        };
        if (navigation != null) {
            ComponentPath path = nextFocusPath(navigation);
            // When Tab finds no next element, focus is cleared and the search repeated so that it
            // wraps to the first (or last) control.
            if (path == null && navigation instanceof FocusNavigationEvent.TabNavigation) {
                clearFocus();
                path = nextFocusPath(navigation);
            }
            if (path != null) changeFocus(path);
            return true;
        }
        // Selection keys go to the focused control first, so Enter or Space presses a focused
        // VendingControl.
        if (event.isSelection() && getFocused() != null
                && getFocused().keyPressed(event.key(), event.scancode(), event.modifiers())) {
            return true;
        }
        // Consuming the inventory key keeps it from closing the container screen as the base class
        // would; Escape is left to the base handler.
        if (!event.isEscape() && minecraft.options.keyInventory.matches(event.key(), event.scancode())) {
            return true;
        }
        return super.keyPressed(event.key(), event.scancode(), event.modifiers());
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
    }

    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY,
            final float partialTick) {
        // Called again from super.render inside the scaled pose; that second call must draw
        // nothing.
        if (contentsOnly) return;
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Uses the same translate-then-scale order as render, so the surface lines up with the
        // scaled contents.
        if (layout.scaled()) {
            graphics.pose().pushPose();
            graphics.pose().translate(
                    layout.viewportLeft(),
                    layout.viewportTop(),
                    0);
            graphics.pose().scale(layout.scale(), layout.scale(), 1);
            drawBackground(graphics);
            graphics.pose().popPose();
        } else {
            drawBackground(graphics);
        }
    }

    private void drawBackground(final GuiGraphics graphics) {
        // Every position here is relative to leftPos/topPos, which are 0 when the layout is
        // scaled.
        TraderUiTheme.drawSurface(graphics, leftPos, topPos, layout.width(), layout.height());
        TraderUiTheme.drawHeader(graphics, leftPos + 3, topPos + 3, layout.width() - 6, 38);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + BODY_Y - 1, layout.width() - 6,
                BODY_BOTTOM - BODY_Y + 2);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + 279, layout.width() - 6, 18, true);
        TraderUiTheme.drawSurfaceDetail(graphics, leftPos + 3, topPos + 3, layout.width() - 6, 38);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + 42, layout.width() - 10);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + 277, layout.width() - 10);
        TraderUiTheme.drawModernFrame(graphics, leftPos, topPos, layout.width(), layout.height());
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        GuiPort.beginFrame();
        // The reply revision has moved on since the sale was sent, so the sale is no longer
        // pending and the sell and toggle buttons re-enable.
        if (pendingRevision >= 0 && menu.replyRevision() != pendingRevision) pendingRevision = -1;
        // Rebuild before drawing so the controls match the page and mode requested by the last
        // input event.
        if (rebuildPending) rebuildControls(true);
        if (!layout.scaled()) {
            super.render(graphics, mouseX, mouseY, partialTick);
        } else {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            graphics.pose().pushPose();
            graphics.pose().translate(layout.viewportLeft(), layout.viewportTop(), 0);
            graphics.pose().scale(layout.scale(), layout.scale(), 1);
            contentsOnly = true;
            try {
                // Mouse coordinates go in as logical values so that hover checks match control
                // positions in the unscaled layout.
                super.render(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY), partialTick);
            } finally {
                contentsOnly = false;
                graphics.pose().popPose();
            }
        }
        // Runs after popPose with the raw mouse position, so vanilla slot tooltips and the
        // deferred control tooltip are drawn in window coordinates.
        renderTooltip(graphics, mouseX, mouseY);
        GuiPort.renderDeferredTooltip(graphics);
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        renderHeader(graphics);
        // With zero offers this message also appears in the status bar, because renderStatus
        // checks the same condition.
        if (visibleCount() == 0) {
            graphics.drawString(font, Component.translatable("gui.b7_settlements.vending.no_offers"), 12, 60, MUTED,
                    false);
        }
        if (VendingOfferPresentation.pageCount(visibleCount()) > 1) {
            final Component page = Component.translatable(
                    "gui.b7_settlements.vending.page",
                    this.page + 1,
                    VendingOfferPresentation.pageCount(visibleCount()));
            // The indicator sits between the last row and the centred mode toggle, which would paint over it.
            graphics.drawString(font, page, (layout.width() - font.width(page)) / 2, 236, MUTED, false);
        }
        // The base class translates labels by leftPos/topPos, but controls store absolute
        // positions, so that offset is undone for them.
        graphics.pose().pushPose();
        graphics.pose().translate(-leftPos, -topPos, 0);
        try {
            for (final VendingControl control : controls) control.render(graphics, mouseX, mouseY, 0);
        } finally {
            graphics.pose().popPose();
        }
        // Status, hover sound and tooltip all run after the controls so they see this frame's
        // positions.
        renderStatus(graphics);
        updateHoverSound(mouseX, mouseY);
        renderControlTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Rebuilds one page: for each visible index a details control and a buy-or-sell control, then
     * previous/next buttons when there is more than one page, then the mode toggle. Insertion
     * order sets both Tab order and which control hoveredControl finds first.
     */
    private void rebuildControls(final boolean focusFirst) {
        clearFocus();
        clearWidgets();
        controls.clear();
        lastHoveredControl = null;
        rebuildPending = false;
        final int count = visibleCount();
        // Clamped before use, because a mode switch or a shrinking offer list can leave page past
        // the last one.
        page = VendingOfferPresentation.clampPage(page, count);
        final int first = VendingOfferPresentation.firstOffer(page, count);
        for (int offset = first; offset < VendingOfferPresentation.endOffer(page, count); offset++) {
            // Copies the loop variable into a final local so each lambda captures its own index.
            final int view = offset;
            final VendingOfferPresentation.Row row = VendingOfferPresentation.row(offset - first, layout.width());
            // The details control never acts; its tooltip is the item name, replaced in
            // renderControlTooltip by the item's own tooltip when the stack is not empty.
            addControl(new VendingControl(row.details(), view, false, () -> playerFacingName(displayStack(view)),
                    () -> true, () -> {
            }));
            // The mode is read when the lambdas run, not when the control is built; the toggle
            // sets rebuildPending, so the controls are rebuilt before the new mode shows.
            addControl(new VendingControl(row.buy(), view, true,
                    () -> selling ? saleTooltip(view) : purchaseTooltip(view),
                    () -> selling ? canSell(view) : availability(view).canBuy(),
                    () -> {
                if (selling) sell(view); else buy(view);
            }));
        }
        if (VendingOfferPresentation.pageCount(count) > 1) {
            addControl(new VendingControl(new VendingOfferPresentation.Area(8, 252, 100, 20), -1, false,
                    () -> Component.translatable("gui.b7_settlements.vending.previous_page"), () -> page > 0,
                    () -> changePage(-1)));
            addControl(new VendingControl(new VendingOfferPresentation.Area(layout.width() - 108, 252, 100, 20), -1,
                    false, () -> Component.translatable("gui.b7_settlements.vending.next_page"),
                    () -> page + 1 < VendingOfferPresentation.pageCount(count), () -> changePage(1)));
        }
        addControl(new VendingControl(new VendingOfferPresentation.Area((layout.width() - 112) / 2, 252, 112, 20), -1,
                false, () -> Component.translatable(selling
                ? "gui.b7_settlements.vending.show_buy" : "gui.b7_settlements.vending.show_sell"),
                () -> pendingRevision < 0, () -> {
            selling = !selling;
            page = 0;
            rebuildPending = true;
        }));
        // Needs Java 21 for List.getFirst; the list is never empty here, because the toggle is
        // always added.
        if (focusFirst && !controls.isEmpty()) setInitialFocus(controls.getFirst());
    }

    private void addControl(final VendingControl control) {
        // addWidget registers the control for input and focus only; drawing happens in
        // renderLabels.
        controls.add(addWidget(control));
    }

    private void changePage(final int delta) {
        // Example: on page 0, a delta of -1 clamps back to 0, so no rebuild is requested.
        final int next = VendingOfferPresentation.clampPage(page + delta, visibleCount());
        if (next == page) return;
        page = next;
        rebuildPending = true;
    }

    private int visibleCount() {
        // In sell mode the count comes from the menu's sale slots; in buy mode it is the size of
        // the opening's offer list.
        return selling ? menu.saleSlotCount() : menu.opening().offers().size();
    }

    private ItemStack displayStack(final int offer) {
        // An offer whose item id cannot be resolved yields ItemStack.EMPTY, never an exception.
        return selling ? menu.saleStack(offer) : stack(menu.opening().offers().get(offer).itemId());
    }

    private boolean canSell(final int slot) {
        // Sale blocked while one is pending, when the menu reports getOwnerCreativeForDisplay, or
        // when the slot has no quantity or no positive quote.
        return pendingRevision < 0 && !menu.getOwnerCreativeForDisplay()
                && menu.saleQuantity(slot) > 0
                && menu.quoteSale(slot) > 0;
    }

    private Component saleTooltip(final int slot) {
        return Component.translatable(
                "gui.b7_settlements.vending.sale_details",
                playerFacingName(menu.saleStack(slot)),
                menu.saleQuantity(slot),
                TraderCurrencyFormat.amount(menu.quoteSale(slot)));
    }

    private void sell(final int slot) {
        // canSell is checked again here, because onPress and this check can run in a different
        // frame from the one the button was drawn in.
        if (!canSell(slot) || minecraft.gameMode == null) return;
        final int quantity = menu.saleQuantity(slot);
        // Recorded before sending, so the next render keeps sales blocked until the revision
        // changes.
        pendingRevision = menu.replyRevision();
        // Verkaufsknopf-ID: 5000 + Slot * 64 + (Menge - 1)
        minecraft.gameMode.handleInventoryButtonClick(
                menu.containerId,
                5000 + slot * 64 + quantity - 1);
    }

    private VendingOfferPresentation.Availability availability(final int view) {
        final VendingMenuData.OfferView offer = menu.opening().offers().get(view);
        return VendingOfferPresentation.availability(
                !stack(offer.itemId()).isEmpty(), menu.remaining(view), menu.money(), menu.quoteBuy(offer),
                menu.opening().stockEpoch(), menu.worldDay());
    }

    private Component purchaseTooltip(final int view) {
        final VendingMenuData.OfferView offer = menu.opening().offers().get(view);
        final VendingOfferPresentation.Availability state = availability(view);
        // A switch expression without default, so adding a reason constant fails compilation until
        // it gets a message here.
        final Component reason = switch (state.reason()) {
            case AVAILABLE -> Component.translatable("gui.b7_settlements.vending.buy_one");
            case INSUFFICIENT_MONEY -> Component.translatable("gui.b7_settlements.vending.missing_money",
                    TraderCurrencyFormat.amount(state.missingMoney()));
            case OUT_OF_STOCK -> Component.translatable("gui.b7_settlements.vending.status.out_of_stock");
            case STOCK_CHANGED -> Component.translatable("gui.b7_settlements.vending.status.stock_changed");
            case UNAVAILABLE -> Component.translatable("gui.b7_settlements.trader.unavailable_item");
        };
        return Component.translatable("gui.b7_settlements.vending.purchase_details",
                playerFacingName(stack(offer.itemId())),
                menu.pricingRank() < 0 ? "—" : TraderCurrencyFormat.amount(menu.quoteBuy(offer)),
                menu.remaining(view), reason);
    }

    private void renderHeader(final GuiGraphics graphics) {
        // When the symbol cannot be drawn, the pixel icon is drawn instead at the same place.
        if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.DRINK, 17, 16, 16)) {
            DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.DRINK, 9, 8, 2, ACCENT);
        }
        final String title = Component.translatable("gui.b7_settlements.vending.title").getString();
        graphics.drawString(font,
                Component.literal(fitPixels(title, layout.width() - 42)), 31, 9, TEXT, false);
        TraderItemSymbols.drawSmall(graphics, TraderItemSymbols.Symbol.MONEY, 9, 26, SUCCESS);
        final String money = Component.translatable(
                "gui.b7_settlements.vending.balance", TraderCurrencyFormat.amount(menu.money())).getString();
        graphics.drawString(font,
                Component.literal(fitPixels(money, 184)), 20, 25, SUCCESS, false);
        // Liefertag der nächsten Bestandsepoche (Epochen zu je 5 Tagen).
        final int nextRestock = (int) ((menu.opening().stockEpoch() + 1) * 5L + 1L);
        final String restock = fitPixels(Component.translatable(
                "gui.b7_settlements.vending.restock", countdown(nextRestock, menu.worldDay(), menu.dayTime()))
                .getString(), 184);
        final int width = font.width(restock);
        // Right-aligned to 9 pixels from the edge, but never left of x 225 (icon 214), so a long
        // string cannot run into the balance, which is capped at 184 pixels from x 20.
        final int x = layout.width() - 9 - width;
        TraderItemSymbols.drawSmall(graphics, TraderItemSymbols.Symbol.RESTOCK, Math.max(214, x - 11), 26, MUTED);
        graphics.drawString(font, Component.literal(restock), Math.max(225, x), 25, MUTED, false);
    }

    private void drawAnimatedItem(final GuiGraphics graphics, final int view, final ItemStack item,
            final int x, final int y, final boolean hovered) {
        final float current = iconScales.getOrDefault(view, 1.0F);
        final float target = hovered ? 1.14F : 1.0F;
        // Moves 38% of the remaining gap each frame: hovering from 1.0 gives 1.0532, then about
        // 1.0862, approaching 1.14.
        final float scale = current + (target - current) * 0.38F;
        iconScales.put(view, scale);
        graphics.pose().pushPose();
        // Scales around the centre of the 16-pixel icon, so it grows in place instead of toward
        // the lower right.
        graphics.pose().translate(x + 8, y + 8, 0);
        graphics.pose().scale(scale, scale, 1);
        graphics.renderFakeItem(item, -8, -8);
        graphics.pose().popPose();
    }

    private void renderStatus(final GuiGraphics graphics) {
        if (visibleCount() == 0) {
            final Component empty = Component.translatable("gui.b7_settlements.vending.no_offers");
            graphics.drawString(font, Component.literal(fitPixels(empty.getString(), layout.width() - 16)), 8, 284, MUTED,
                    false);
            return;
        }
        final VendingMenu.Status status = menu.status();
        // READY is muted, PURCHASED and SOLD are success colour, and any other status shows in the
        // error colour.
        final int color = status == VendingMenu.Status.READY ? MUTED
                : status == VendingMenu.Status.PURCHASED || status == VendingMenu.Status.SOLD ? SUCCESS : ERROR;
        final Component message = Component.translatable(
                "gui.b7_settlements.vending.status." + status.name().toLowerCase(Locale.ROOT),
                TraderCurrencyFormat.amount(menu.lastAmount()));
        graphics.drawString(font,
                Component.literal(fitPixels(message.getString(), layout.width() - 16)), 8, 284, color, false);
    }

    private void updateHoverSound(final int mouseX, final int mouseY) {
        final VendingControl hovered = hoveredControl(mouseX, mouseY);
        // Plays only when the pointer enters a different control; staying on one, or moving onto
        // empty space, plays nothing.
        if (hovered != null && hovered != lastHoveredControl) TraderUiSounds.playHoverTick();
        lastHoveredControl = hovered;
    }

    private VendingControl hoveredControl(final int mouseX, final int mouseY) {
        for (final VendingControl control : controls) {
            if (control.isMouseOver(mouseX, mouseY)) return control;
        }
        return null;
    }

    private void renderControlTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        VendingControl control = hoveredControl(mouseX, mouseY);
        final boolean hovered = control != null;
        // With no control under the pointer, the keyboard-focused control gets the tooltip
        // instead.
        if (control == null && getFocused() instanceof final VendingControl focused) {
            control = focused;
        }
        if (control == null) return;
        // Mouse values here are logical; the tooltip is drawn after popPose, so its anchor is
        // converted back to window coordinates. A focused control is anchored below its centre.
        final int tooltipX = presentationMouseX(
                hovered ? mouseX : control.getX() + control.getWidth() / 2);
        final int tooltipY = presentationMouseY(hovered ? mouseY : control.getY() + control.getHeight());
        if (control.offerIndex >= 0 && !control.purchase) {
            final ItemStack stack = displayStack(control.offerIndex);
            if (!stack.isEmpty()) {
                GuiPort.setTooltipForNextFrame(font, stack, tooltipX, tooltipY);
                return;
            }
        }
        GuiPort.setTooltipForNextFrame(control.description.get(), tooltipX, tooltipY);
    }

    private void buy(final int view) {
        if (!availability(view).canBuy() || minecraft.gameMode == null) return;
        // Example: offer view 3 sends button id 1003; buying is re-checked against availability
        // first.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1000 + view);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, button);
        // Mapped to logical coordinates so widget hit tests match control positions in the
        // unscaled layout.
        if (layout.scaled()) event = logicalEvent(event);
        return super.mouseClicked(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX,
            final double scrollY) {
        final double x = layout.scaled() ? logicalMouseX(mouseX) : mouseX;
        final double y = layout.scaled() ? logicalMouseY(mouseY) : mouseY;
        // Only wheel movement over the body panel pages; scrolling up (positive) goes back a page.
        if (scrollY != 0 && hover(3, BODY_Y, layout.width() - 6, BODY_BOTTOM - BODY_Y, x, y)) {
            changePage(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, button);
        if (layout.scaled()) event = logicalEvent(event);
        return super.mouseReleased(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button,
            final double dragX, final double dragY) {
        if (!layout.scaled()) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        final MouseButtonEvent event = logicalEvent(new MouseButtonEvent(mouseX, mouseY, button));
        // Drag deltas are divided by the scale as well, so movement stays in logical units.
        return super.mouseDragged(event.x(), event.y(), event.button(),
                dragX / layout.scale(), dragY / layout.scale());
    }

    @Override
    public void mouseMoved(final double mouseX, final double mouseY) {
        if (layout.scaled()) super.mouseMoved(logicalMouseX(mouseX), logicalMouseY(mouseY));
        else super.mouseMoved(mouseX, mouseY);
    }

    private MouseButtonEvent logicalEvent(final MouseButtonEvent event) {
        return new MouseButtonEvent(logicalMouseX(event.x()), logicalMouseY(event.y()), event.buttonInfo());
    }

    private int logicalMouseX(final double mouseX) {
        // Example: viewport left 20, scale 0.5, mouse at 120 gives (120 - 20) / 0.5 = 200; floor
        // keeps positions left of the viewport negative.
        return (int) Math.floor((mouseX - layout.viewportLeft()) / layout.scale());
    }

    private int logicalMouseY(final double mouseY) {
        return (int) Math.floor((mouseY - layout.viewportTop()) / layout.scale());
    }

    private int presentationMouseX(final double logicalX) {
        // Inverse of logicalMouseX; rounds, because tooltip positions are whole window pixels.
        if (!layout.scaled()) return (int) Math.round(logicalX);
        return (int) Math.round(layout.viewportLeft() + logicalX * layout.scale());
    }

    private int presentationMouseY(final double logicalY) {
        if (!layout.scaled()) return (int) Math.round(logicalY);
        return (int) Math.round(layout.viewportTop() + logicalY * layout.scale());
    }

    private boolean hover(final int x, final int y, final int width, final int height, final double mouseX,
            final double mouseY) {
        // Half-open rectangle relative to leftPos/topPos; callers pass logical coordinates when
        // the layout is scaled.
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    private String fitPixels(final String text, final int width) {
        if (font.width(text) <= width) return text;
        final String ellipsis = "…";
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + ellipsis) > width) end--;
        return end == 0 ? "" : text.substring(0, end) + ellipsis;
    }

    /**
     * Restzeit bis zum Liefertag als Spielzeit («Tage T hh:mm»); ein Welttag hat 24000 Ticks.
     */
    private static String countdown(final int deliveryDay, final int worldDay, final int dayTime) {
        // Example: delivery day 11, world day 10, day time 6000 gives 24000 - 6000 = 18000 ticks,
        // 1080 game minutes, shown as 0T 18:00; a past delivery day clamps to 0T 00:00.
        final long remainingTicks = (deliveryDay - worldDay) * 24000L - Math.floorMod(dayTime, 24000);
        final long total = Math.max(0L, remainingTicks) * 24L * 60L / 24000L;
        return String.format(Locale.ROOT, "%dT %02d:%02d", total / (24 * 60), (total / 60) % 24, total % 60);
    }

    private static ItemStack stack(final String itemId) {
        try {
            // ResourceLocation.parse throws on a malformed id, caught below; an unknown id
            // resolves to null. Both give ItemStack.EMPTY.
            final Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId)).orElse(null);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static Component playerFacingName(final ItemStack stack) {
        return stack.isEmpty()
                ? Component.translatable("gui.b7_settlements.trader.unavailable_item")
                : stack.getHoverName();
    }

    /**
     * One clickable area: offer index -1 marks navigation and the mode toggle, and purchase marks
     * the buy or sell button of a row.
     */
    private final class VendingControl extends AbstractButton {
        private final int offerIndex;
        private final boolean purchase;
        private final Supplier<Component> description;
        private final BooleanSupplier enabled;
        private final Runnable action;

        private VendingControl(final VendingOfferPresentation.Area area, final int offerIndex,
                final boolean purchase, final Supplier<Component> description,
                final BooleanSupplier enabled, final Runnable action) {
            // Area coordinates are turned into absolute screen positions using leftPos/topPos at
            // construction, so controls must be rebuilt whenever those change, as init does.
            super(leftPos + area.x(), topPos + area.y(), area.width(), area.height(), description.get());
            this.offerIndex = offerIndex;
            this.purchase = purchase;
            this.description = description;
            this.enabled = enabled;
            this.action = action;
        }

        @Override
        public void onPress() {
            // enabled is checked at press time rather than through the button's active flag, so
            // disabled controls still take focus and show tooltips.
            if (enabled.getAsBoolean()) action.run();
        }

        @Override
        protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY,
                final float partialTick) {
            final boolean active = enabled.getAsBoolean();
            // The message is refreshed every frame, because descriptions depend on mode, stock and
            // money that change without a rebuild.
            setMessage(description.get());
            TraderUiTheme.drawSlot(graphics, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused(), false,
                    active);
            if (isFocused()) TraderUiTheme.drawFocus(graphics, getX(), getY(), getWidth(), getHeight());
            // Navigation and toggle buttons show only their centred label.
            if (offerIndex < 0) {
                final String text = fitPixels(getMessage().getString(), getWidth() - 10);
                graphics.drawString(font, text, getX() + (getWidth() - font.width(text)) / 2, getY() + 6,
                        active ? TEXT : DIM, false);
                return;
            }
            if (selling) {
                final ItemStack stack = menu.saleStack(offerIndex);
                if (purchase) {
                    graphics.drawString(font, fitPixels(TraderCurrencyFormat.text(menu.quoteSale(offerIndex)),
                            getWidth() - 10), getX() + 5, getY() + 3, active ? SUCCESS : DIM, false);
                    graphics.drawString(font, fitPixels(Component.translatable(
                            "gui.b7_settlements.vending.sell_quantity", menu.saleQuantity(offerIndex))
                            .getString(), getWidth() - 10), getX() + 5, getY() + 14, active ? TEXT : DIM, false);
                } else {
                    if (!stack.isEmpty()) drawAnimatedItem(graphics, offerIndex, stack, getX() + 7,
                            getY() + 4, isHoveredOrFocused());
                    graphics.drawString(font, fitPixels(playerFacingName(stack).getString(), getWidth() - 34),
                            getX() + 29, getY() + 3, TEXT, false);
                    graphics.drawString(font, Component.translatable(
                            "gui.b7_settlements.vending.inventory_slot", offerIndex + 1, stack.getCount()),
                            getX() + 29, getY() + 14, MUTED, false);
                }
                return;
            }
            final VendingMenuData.OfferView offer = menu.opening().offers().get(offerIndex);
            if (purchase) {
                final String value = fitPixels(menu.pricingRank() < 0
                        ? "—" : TraderCurrencyFormat.text(menu.quoteBuy(offer)), getWidth() - 10);
                graphics.drawString(font, value, getX() + (getWidth() - font.width(value)) / 2, getY() + 3,
                        active ? ACCENT : DIM, false);
                final String buy = fitPixels(
                        Component.translatable("gui.b7_settlements.vending.buy_one").getString(), getWidth() - 10);
                graphics.drawString(font, buy, getX() + (getWidth() - font.width(buy)) / 2, getY() + 14,
                        active ? TEXT : DIM, false);
            } else {
                final ItemStack stack = stack(offer.itemId());
                if (!stack.isEmpty()) drawAnimatedItem(graphics, offerIndex, stack, getX() + 7, getY() + 4,
                        isHoveredOrFocused());
                graphics.drawString(font, fitPixels(playerFacingName(stack).getString(), getWidth() - 34),
                        getX() + 29, getY() + 3, TEXT, false);
                final Component stock = Component.translatable("gui.b7_settlements.vending.stock",
                        menu.remaining(offerIndex), offer.cycleQuantity());
                graphics.drawString(font, fitPixels(stock.getString(), getWidth() - 34), getX() + 29, getY() + 14,
                        menu.remaining(offerIndex) > 0 ? MUTED : ERROR, false);
            }
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            // Refreshed here too, so narration does not read a label from an older frame.
            setMessage(description.get());
            defaultButtonNarrationText(output);
        }
    }
}

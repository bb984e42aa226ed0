/*
 * Draws the reward page of a trader screen for one active mission: a heading, an instruction line
 * and the money reward, then a list of item choices, each row with its icon, name and claim
 * button. It reads and writes the screen's paging fields currentPages and page, and reads
 * rewardSelection and pendingRewardClaim. Each button gets a callback that calls screen.claim with
 * that row's choice index, and rows that do not fit are split into pages with a pager at the
 * bottom.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port211.client.GuiPort;
import de.quavero.settlements.runtime.economy.TraderMenuData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class B7Belohnung {
    private static final int ZEILE = 24;

    private B7Belohnung() {
    }

    static void zeichne(TraderScreen screen, GuiGraphics grafik, int maus_x, int maus_y, TraderMenuData.ActiveMissionView mission) {
        Font schrift = Minecraft.getInstance().font;
        var breite = screen.layout.width();

        var iconAnzahl = mission.itemChoices().size();
        // With no choices the page count is forced to one and the page to zero, so the paging
        // state stays consistent, and only the empty-reward text is shown.
        if (iconAnzahl == 0) {
            screen.currentPages = 1;
            screen.page = 0;
            screen.renderReadingArea(grafik, Component.translatable("gui.b7_settlements.trader.reward_empty"), 12, 42, breite - 24, screen.layout.height() - 76);

            return;
        }

        var oberer_rand = 28;
        grafik.drawString(schrift, screen.fittedHeading(Component.translatable("gui.b7_settlements.trader.reward_heading").getString(), breite - 24), 12, oberer_rand, -2831690, false);
        oberer_rand += 23;
        grafik.drawString(schrift, screen.fittedHeading(screen.rewardInstruction(mission).getString(), breite - 24), 12, oberer_rand, -1514794, false);
        oberer_rand += 11;
        grafik.drawString(schrift, Component.translatable("gui.b7_settlements.trader.reward_money", TraderCurrencyFormat.amount(mission.moneyReward())), 12, oberer_rand, -5988717, false);

        var liste_y = oberer_rand + 13;
        var maximale_hoehe = screen.layout.height() - liste_y - 26;
        // All rows fit on one page when rows times ZEILE plus 6 padding fit; otherwise 21 plus 6
        // more are taken off before dividing. Example: maximale_hoehe 100 and 5 choices need 126,
        // so (100 - 27) / 24 = 3 rows per page and (5 + 3 - 1) / 3 = 2 pages.
        var passt_ohne_seitenzahl = iconAnzahl * ZEILE + 6 <= maximale_hoehe;
        var zeilen_pro_seite = passt_ohne_seitenzahl ? iconAnzahl : Math.max(1, (maximale_hoehe - 21 - 6) / ZEILE);
        var seitenanzahl = (iconAnzahl + zeilen_pro_seite - 1) / zeilen_pro_seite;
        screen.currentPages = seitenanzahl;
        // Clamps a stored page that is now past the end, for example page 4 with 2 pages becomes
        // page 1.
        screen.page = Math.max(0, Math.min(screen.page, seitenanzahl - 1));
        var start = screen.page * zeilen_pro_seite;
        var ende = Math.min(iconAnzahl, start + zeilen_pro_seite);

        var liste_hoehe = (ende - start) * ZEILE + 6;
        TraderUiTheme.drawPanel(grafik, 12, liste_y, breite - 24, liste_hoehe, true);

        // Button width is a quarter of the inner width, kept between 74 and 120; an inner width of
        // 376 gives 94.
        var button_breite = Math.max(74, Math.min(120, (breite - 24) / 4));
        for (var index = start; index < ende; index++) {
            // The loop variable changes on each pass, so the claim lambda below captures this
            // per-row copy.
            var auswahl = index;
            var zeile_y = liste_y + 4 + (index - start) * ZEILE;
            ItemStack item = TraderScreen.stack(mission.itemChoices().get(index));
            var button_x = breite - 17 - button_breite;
            var bereich_breite = breite - 30;
            var markiert = screen.hover(15, zeile_y, bereich_breite, 22, maus_x, maus_y);
            TraderUiTheme.drawSlot(grafik, 15, zeile_y, bereich_breite, 22, markiert, screen.rewardSelection.first() == index, true);
            if (!item.isEmpty()) {
                grafik.renderFakeItem(item, 19, zeile_y + 3);
                // The item tooltip shows only when the row is hovered outside the button area.
                if (markiert && !screen.hover(button_x, zeile_y, button_breite + 2, 22, maus_x, maus_y)) {
                    GuiPort.setTooltipForNextFrame(schrift, item, screen.presentationMouseX(maus_x), screen.presentationMouseY(maus_y));
                }
            }

            var text_breite = button_x - 41 - 6;
            var name = TraderScreen.playerFacingName(item).getString();
            grafik.drawString(schrift, screen.fittedHeading(name, text_breite), 41, zeile_y + 7, -1514794, false);
            var label = screen.pendingRewardClaim ? Component.translatable("gui.b7_settlements.trader.reward_pending") : Component.translatable(screen.rewardButtonKey(index, mission));
            // The button is disabled while a claim is pending or when the choice resolves to an
            // empty stack.
            screen.primaryActionButton(grafik, maus_x, maus_y, button_x, zeile_y + 2, button_breite, 18, label, () -> screen.claim(auswahl), !screen.pendingRewardClaim && !item.isEmpty());

        }
        if (seitenanzahl > 1) {
            screen.renderPager(grafik, maus_x, maus_y, 12, screen.layout.height() - 43, breite - 24);
        }
    }
}

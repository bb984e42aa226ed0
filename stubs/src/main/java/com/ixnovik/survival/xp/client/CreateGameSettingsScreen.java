// Stand-in for b7_survival (com.ixnovik.survival.xp.client.CreateGameSettingsScreen): the world-settings screen with its three page tabs and a settings code; Done sets the world's rules (nothing drawn).
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.xp.B7Regeln;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateGameSettingsScreen extends Screen {
    private static final int ABSTAND = 4;
    private static final int MARKE = 0xFFE0C080;
    private final Screen letzter;
    /** The rule values by key, edited in place. */
    private final Map<String, Integer> regeln;
    private int seite;
    private int breite;
    private int links;
    private int reiterY;
    private EditBox code;

    public CreateGameSettingsScreen(Screen letzter, Map<String, Integer> regeln) {
        super(Component.translatable("b7_survival.world_settings"));
        this.letzter = letzter;
        this.regeln = regeln;
    }

    /** Three tabs in one row, the code field with its button, done. */
    @Override
    protected void init() {
        breite = Math.min(width - 40, 360);
        links = (width - breite) / 2;
        reiterY = 32;
        int w = (breite - 2 * ABSTAND) / 3;
        for (int s = 0; s < 3; s++) {
            int nr = s;
            addRenderableWidget(Button.builder(Component.translatable("b7_survival.world_settings.page." + s), b -> {
                seite = nr;
                rebuildWidgets();
            }).bounds(links + s * (w + ABSTAND), reiterY, w, 20).build());
        }
        code = addRenderableWidget(new EditBox(font, links, height - 52, breite - 104, 20, Component.translatable("b7_survival.world_settings.code")));
        addRenderableWidget(Button.builder(Component.translatable("b7_survival.world_settings.apply"), b -> codeAnwenden())
                .bounds(links + breite - 100, height - 52, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> fertig()).bounds(links, height - 28, breite, 20).build());
    }

    /** The open page's tab is marked by a stroke on its left and a line along its bottom. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int w = (breite - 2 * ABSTAND) / 3;
        int x = links + seite * (w + ABSTAND);
        graphics.fill(x, reiterY, x + 3, reiterY + 20, MARKE);
        graphics.fill(x + 3, reiterY + 19, x + w, reiterY + 20, MARKE);
    }

    /** Done: the edited values become the world's rules, and the previous screen returns. */
    private void fertig() {
        B7Regeln.WERTE.clear();
        B7Regeln.WERTE.putAll(regeln);
        minecraft.setScreen(letzter);
    }

    /** A settings code is "key=value" pairs joined by ';': it replaces all rule values. */
    private void codeAnwenden() {
        regeln.clear();
        for (String paar : code.getValue().split(";")) {
            String[] teile = paar.split("=", 2);
            if (teile.length == 2) {
                regeln.put(teile[0].strip(), Integer.parseInt(teile[1].strip()));
            }
        }
    }
}

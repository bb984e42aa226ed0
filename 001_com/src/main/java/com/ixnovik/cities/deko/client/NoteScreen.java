/*
 * Shows one note variant on screen. The constructor picks the Paper layout for the variant from
 * NoteStories. init wraps the title and body into lines at the paper's text width, and render
 * draws those lines over the centred paper image. Title styling depends on the paper, and the form
 * places its title in a header field. A mouse click, the inventory key or the screen's usual keys
 * close it, and the game keeps running underneath.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.NoteStories;

import de.calsator.world.port211.client.GuiPort;
import de.calsator.world.port211.client.KeyEvent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Zeigt einen Notizzettel: Papierbild, Titel und Text der zugehoerigen Geschichte.
 * Ein Klick oder die Inventartaste schliesst ihn.
 */
@OnlyIn(Dist.CLIENT)
public final class NoteScreen extends Screen {

    /**
     * Index passed to NoteStories for the title key, body key and paper type.
     */
    private final int variant;
    private final Paper paper;
    /**
     * Both line lists stay empty until init runs, so render before init draws only the paper and
     * hint.
     */
    private List<FormattedCharSequence> titleLines = List.of();
    private List<FormattedCharSequence> bodyLines = List.of();

    /**
     * Each constant holds the texture size, the text box offset from the paper's top-left corner,
     * the wrap width, the line height, the ARGB ink colour, and whether the text is set in
     * italics.
     */
    private enum Paper {
        /**
         * Arguments are name, w, h, textX, textY, textW, lineH, ink and handwritten. Example:
         * LINED text starts 30 right of and 22 below the corner, wraps at 136 and steps 11 per
         * line.
         */
        LINED("lined", 180, 220, 30, 22, 136, 11, 0xFF1D2A5C, true),
        GRID("grid", 180, 216, 22, 24, 140, 10, 0xFF363636, true),
        ENVELOPE("envelope", 184, 214, 22, 30, 140, 10, 0xFF2A2440, true),
        STICKY("sticky", 168, 168, 16, 18, 134, 10, 0xFF151515, true),
        CHILD("child", 196, 172, 18, 20, 160, 11, 0xFFB0303A, false),
        FORM("form", 180, 224, 20, 46, 140, 10, 0xFF202020, false);

        final ResourceLocation texture;
        final int w, h, textX, textY, textW, lineH, ink;
        final boolean handwritten;

        Paper(String name, int w, int h, int textX, int textY, int textW, int lineH, int ink, boolean handwritten) {
            // The texture path is built from the constant's name, giving
            // b7_cities:textures/gui/deko/note_<name>.png.
            this.texture = ResourceLocation.fromNamespaceAndPath(
                    "b7_cities", "textures/gui/deko/note_" + name + ".png");
            this.w = w;
            this.h = h;
            this.textX = textX;
            this.textY = textY;
            this.textW = textW;
            this.lineH = lineH;
            this.ink = ink;
            this.handwritten = handwritten;
        }
    }

    public NoteScreen(int variant) {
        super(Component.translatable(NoteStories.titleKey(variant)));
        this.variant = variant;
        // Papers are matched by ordinal, so this enum and the one from NoteStories.paper must list
        // the same papers in the same order.
        this.paper = Paper.values()[NoteStories.paper(variant).ordinal()];
    }

    /** Einstieg für {@link com.ixnovik.cities.deko.block.PaperNoteBlock#clientOpener}. */
    public static void open(int variant) {
        Minecraft.getInstance().setScreen(new NoteScreen(variant));
    }

    @Override
    protected void init() {
        // Handwritten papers get italics on both title and body. The title is underlined, except
        // on FORM, where it is bold.
        Style body = Style.EMPTY.withItalic(paper.handwritten);
        Style head = paper == Paper.FORM ? body.withBold(true) : body.withUnderlined(true);
        // Beim Formular steht der Titel im Kopffeld, dessen Breite vom Papier abhaengt
        int headWidth = paper == Paper.FORM ? paper.w - 60 : paper.textW;
        // Example: FORM is 180 wide, so its title wraps at 120, while other papers wrap the title
        // at textW.
        titleLines = font.split(Component.translatable(NoteStories.titleKey(variant)).withStyle(head), headWidth);
        bodyLines = font.split(Component.translatable(NoteStories.bodyKey(variant)).withStyle(body), paper.textW);
    }

    private int left() {
        // Centres the paper horizontally. Example: a screen 480 wide with LINED (w 180) gives 150.
        return (width - paper.w) / 2;
    }

    private int top() {
        // Centres vertically, lifts the paper by 6 and never places it above 4. Example: height
        // 240 with h 220 gives 4, and height 200 would give -16 and is raised to 4.
        return Math.max(4, (height - paper.h) / 2 - 6);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The world is dimmed first, and the paper image is drawn over it at the same left() and
        // top() that render uses for the text.
        renderTransparentBackground(g);
        GuiPort.blitTextured(g, paper.texture, left(), top(), 0f, 0f, paper.w + 3, paper.h + 3, paper.w + 3, paper.h + 3, 256, 256, -1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, so the text below lands on top of the paper.
        super.render(g, mouseX, mouseY, partialTick);
        int px = left() + paper.textX;
        int y = top() + paper.textY;
        if (paper == Paper.FORM) {
            // Formular: Titel im Kopffeld, der Text beginnt unabhaengig davon
            int titleY = top() + 19;
            for (FormattedCharSequence seq : titleLines) {
                g.drawString(font, seq, left() + 40, titleY, 0xFF2F4F7A, false);
                titleY += 9;
            }
        } else {
            for (FormattedCharSequence seq : titleLines) {
                g.drawString(font, seq, px, y + 1, paper.ink, false);
                y += paper.lineH;
            }
            y += paper.lineH;      // Leerzeile zwischen Titel und Text
        }
        // The body stops 10 above the paper's bottom edge. Example: LINED at top 4 gives bottom
        // 214, so a line starting at y 207 fails 215 > 214 and it and every later line are
        // dropped.
        int bottom = top() + paper.h - 10;
        for (FormattedCharSequence seq : bodyLines) {
            if (y + 8 > bottom) {
                break;
            }
            g.drawString(font, seq, px, y + 1, paper.ink, false);
            y += paper.lineH;
        }
        MutableComponent hint = Component.translatable("gui.b7_cities.note.hint");
        // The hint sits 8 below the paper but never closer than 12 to the screen bottom.
        g.drawCenteredString(font, hint, width / 2, Math.min(height - 12, top() + paper.h + 8), 0xFFBFBFBF);
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the full body, including lines clipped from the display.
        return CommonComponents.joinLines(getTitle(), Component.translatable(NoteStories.bodyKey(variant)));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any button closes the note, and returning true consumes the click.
        onClose();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        KeyEvent ev = new KeyEvent(keyCode, scanCode, modifiers);
        // Die Inventartaste schliesst den Zettel ebenfalls
        if (minecraft.options.keyInventory.matches(ev.key(), ev.scancode())) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the note is open.
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }
}

/*
 * Adds a "Leistungsprofil" group in front of an existing Sodium option page. The group holds a
 * cycling option for Leistungswahl and a button row that opens LeistungErklaerung. Profil keeps
 * the saved value and a pending one; only applyChanges persists the choice through
 * LeistungsEinstellung, and the option is flagged as needing a restart. The last Profil built is
 * kept in a static field, so the button explains the value currently shown even before it is
 * saved. Both options share a storage object whose save does nothing.
 */
package de.calsator.leistung.client;

import com.google.common.collect.ImmutableList;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.LeistungTexte;
import de.calsator.leistung.LeistungsEinstellung;
import de.calsator.leistung.Leistungswahl;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.gui.options.OptionFlag;
import net.caffeinemc.mods.sodium.client.gui.options.OptionGroup;
import net.caffeinemc.mods.sodium.client.gui.options.OptionImpact;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.caffeinemc.mods.sodium.client.gui.options.control.Control;
import net.caffeinemc.mods.sodium.client.gui.options.control.ControlElement;
import net.caffeinemc.mods.sodium.client.gui.options.control.CyclingControl;
import net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.network.chat.Component;

/**
 * Die Seite „Leistungsprofil" unter den Sodium-Optionen: eine Gruppe mit der
 * Leistungswahl und einem Knopf, der die Erklaerung oeffnet.
 */
public final class LeistungSeite {

    private LeistungSeite() {
    }

    /**
     * Stellt der Seite die Profil-Gruppe voran; schlaegt das fehl, bleibt
     * {@code optionen} unveraendert.
     */
    public static OptionPage dazu(OptionPage optionen) {
        // A missing page passes through as null.
        if (optionen == null) {
            return null;
        }
        // Any Throwable raised while building is logged, and the page is returned unchanged.
        try {
            var profil = new Profil();
            // This is set before the group is built, so the button and angezeigt refer to this new
            // profile.
            aktuell = profil;
            // Row order in the group: profile first, then the explanation button.
            var kopf = OptionGroup.createBuilder().add(profil).add(new Erklaerung()).build();
            // Eigene Gruppe vor die vorhandenen Gruppen der Seite.
            return new OptionPage(Component.translatable("b7_leistung.profil.seite"),
                    ImmutableList.<OptionGroup>builder().add(kopf).addAll(optionen.getGroups()).build());
        } catch (Throwable t) {
            B7Leistung.LOGGER.warn("B7LEISTUNG Leistungsseite: Profil nicht eingefuegt ({})", t.toString());
            return optionen;
        }
    }

    /** Die angezeigte Wahl; ohne geoeffnete Seite gilt, was gespeichert ist. */
    static Leistungswahl angezeigt() {
        // The volatile field is read once, so the null check and the use see the same profile.
        var p = aktuell;
        // With no page built yet, the explanation falls back to the stored choice.
        return p != null ? p.getValue() : LeistungsEinstellung.gewaehlt();
    }

    /** Oeffnet die Erklaerung zur angezeigten Wahl. */
    static void oeffnen() {
        var mc = Minecraft.getInstance();
        // zurueck geht es zum gerade offenen Schirm.
        mc.setScreen(new LeistungErklaerung(mc.screen, angezeigt()));
    }

    /** Leerer Speicher; gespeichert wird in {@link Profil#applyChanges()}. */
    static final OptionStorage<Object> SPEICHER = new OptionStorage<Object>() {
        @Override
        public Object getData() {
            // The storage is its own data object, and save does nothing, because Profil persists
            // in applyChanges.
            return this;
        }

        @Override
        public void save() {
        }
    };

    /** Zuletzt fuer die Seite erzeugtes Profil. */
    private static volatile Profil aktuell;

    /** Das Leistungsprofil. */
    static final class Profil implements Option<Leistungswahl> {

        /**
         * wert is the saved value and neu the pending one. They are equal until the control
         * changes neu.
         */
        private Leistungswahl wert = LeistungsEinstellung.gewaehlt();
        private Leistungswahl neu = wert;
        private final Control<Leistungswahl> control;

        Profil() {
            var alle = Leistungswahl.values();
            var titel = new Component[alle.length];
            // Titles are filled in values() order, so each title index matches the enum ordinal
            // that CyclingControl cycles through.
            for (int i = 0; i < alle.length; i++) {
                titel[i] = LeistungTexte.wert(alle[i]);
            }
            this.control = new CyclingControl<>(this, Leistungswahl.class, titel);
        }

        @Override
        public Component getName() {
            return LeistungTexte.name();
        }

        @Override
        public Component getTooltip() {
            // The tooltip describes the pending value, not the saved one.
            return LeistungTexte.tooltip(neu, false);
        }

        @Override
        public OptionImpact getImpact() {
            return null; // keine Leistungsangabe an der Zeile
        }

        @Override
        public Control<Leistungswahl> getControl() {
            return control;
        }

        @Override
        public Leistungswahl getValue() {
            return neu;
        }

        @Override
        public void setValue(Leistungswahl wert) {
            // A null value is stored as AUTOMATISCH, so neu is never null.
            this.neu = wert != null ? wert : Leistungswahl.AUTOMATISCH;
        }

        @Override
        public void reset() {
            // Rereads the saved choice and drops any pending change.
            wert = LeistungsEinstellung.gewaehlt();
            neu = wert;
        }

        @Override
        public OptionStorage<?> getStorage() {
            return SPEICHER;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean hasChanged() {
            // Enum constants are compared by identity.
            return neu != wert;
        }

        @Override
        public void applyChanges() {
            LeistungsEinstellung.speichern(neu);
            // After saving, wert matches neu, so hasChanged turns false until the next change.
            wert = neu;
        }

        @Override
        public Collection<OptionFlag> getFlags() {
            // Die Aenderung greift erst nach einem Neustart.
            return EnumSet.of(OptionFlag.REQUIRES_GAME_RESTART);
        }
    }

    /** Zeile mit einem Knopf, der die Erklaerung oeffnet; sie hat keinen eigenen Wert. */
    static final class Erklaerung implements Option<Boolean> {

        private final Control<Boolean> control = new Control<>() {
            @Override
            public Option<Boolean> getOption() {
                return Erklaerung.this;
            }

            @Override
            public ControlElement<Boolean> createElement(Dim2i dim) {
                // Each layout gets a new Knopf element bound to this row.
                return new Knopf(Erklaerung.this, dim);
            }

            @Override
            public int getMaxWidth() {
                // Width limit the control reports for the button.
                return 60;
            }
        };

        @Override
        public Component getName() {
            return Component.translatable("b7_leistung.erklaerung.name");
        }

        @Override
        public Component getTooltip() {
            return Component.translatable("b7_leistung.erklaerung.tooltip");
        }

        @Override
        public OptionImpact getImpact() {
            return null;
        }

        @Override
        public Control<Boolean> getControl() {
            return control;
        }

        @Override
        public Boolean getValue() {
            // The row only opens a screen, so its value is always false, setValue and reset ignore
            // input, and hasChanged stays false.
            return false; // ein Knopf hat keinen Wert
        }

        @Override
        public void setValue(Boolean wert) {
        }

        @Override
        public void reset() {
        }

        @Override
        public OptionStorage<?> getStorage() {
            return SPEICHER;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean hasChanged() {
            return false; // nie geaendert
        }

        @Override
        public void applyChanges() {
        }

        @Override
        public Collection<OptionFlag> getFlags() {
            return List.of();
        }
    }

    /** Knopf-Element, das per Klick oder Auswahltaste die Erklaerung oeffnet. */
    static final class Knopf extends ControlElement<Boolean> {

        Knopf(Option<Boolean> option, Dim2i dim) {
            super(option, dim);
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float dt) {
            super.render(g, mx, my, dt);
            // The label is drawn right-aligned 6 px inside the element's right edge; the y minus 4
            // centres it vertically on the row.
            var beschriftung = Component.translatable("b7_leistung.erklaerung.knopf").getString();
            // Unter der Maus oder mit Fokus weiss, sonst gedaempft.
            boolean huebsch = hovered || isFocused();
            drawString(g, beschriftung,
                    dim.getLimitX() - font.width(beschriftung) - 6,
                    dim.getCenterY() - 4,
                    huebsch ? 0xFFFFFFFF : 0xFFD8C080);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int knopf) {
            // Only a left click inside the element's bounds opens the explanation; any other click
            // is left unhandled.
            if (knopf != 0 || !dim.containsCursor(mx, my)) {
                return false;
            }
            playClickSound();
            oeffnen();
            return true;
        }

        @Override
        public boolean keyPressed(int taste, int scan, int mods) {
            // The keyboard opens it only while the element has focus and the key counts as a
            // selection key for CommonInputs.
            if (isFocused() && CommonInputs.selected(taste)) {
                playClickSound();
                oeffnen();
                return true;
            }
            return false;
        }
    }
}

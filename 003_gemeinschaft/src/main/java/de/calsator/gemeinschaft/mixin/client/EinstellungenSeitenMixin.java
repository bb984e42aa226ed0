package de.calsator.gemeinschaft.mixin.client;

import com.ixnovik.survival.xp.B7Regeln;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Verteilt die Seitenreiter des Welt-Einstellungsbildschirms auf mehr als drei
// Seiten, verschiebt die Markierung des aktiven Reiters entsprechend und
// bewahrt die Gemeinschafts-Regeln, wenn ein Code angewendet wird.
@Mixin(targets = "com.ixnovik.survival.xp.client.CreateGameSettingsScreen")
public abstract class EinstellungenSeitenMixin extends Screen {

	/** Abstand zwischen den Reitern. */
	@Unique
	private static final int B7G_ABSTAND = 4;

	@Shadow
	private int seite;
	@Shadow
	private int breite;
	@Shadow
	private int links;
	@Shadow private int reiterY;
	@Shadow @Final private java.util.Map<String, Integer> regeln;
	@Unique private java.util.Map<String, Integer> b7g$vorher;

	protected EinstellungenSeitenMixin(Component titel) {
		super(titel);
	}

	@Unique
	private int b7g$breite(int seiten) {
		// Gesamtbreite abzueglich der Abstaende, gleichmaessig auf alle Reiter verteilt.
		return (breite - B7G_ABSTAND * (seiten - 1)) / seiten;
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void b7g$reiter(CallbackInfo ci) {
		int seiten = B7Regeln.SEITEN.size();
		// With three or fewer pages the screen keeps its own layout.
		if (seiten <= 3) {
			return;
		}
		// This local breite hides the field; this.breite is the total row width.
		int breite = b7g$breite(seiten);
		// Vorhandene Seitenknoepfe werden auf die neue Reiterbreite gesetzt; alle
		// anderen Widgets werden abgezogen und nach den neuen Reitern wieder angehaengt.
		List<GuiEventListener> fahrraeder = new ArrayList<>(List.copyOf(children()));
		List<AbstractWidget> abzug = new ArrayList<>();
		for (var fahrrad : fahrraeder) {
			if (!(fahrrad instanceof AbstractWidget that)) {
				continue;
			}
			if (that instanceof Button fahrzeug
					&& fahrzeug.getMessage().getContents() instanceof TranslatableContents denkspruch
					&& denkspruch.getKey().startsWith("b7_survival.world_settings.page.")) {
				int nr;
				try {
					nr = Integer.parseInt(denkspruch.getKey().substring(
							"b7_survival.world_settings.page.".length()));
				} catch (NumberFormatException gemeinschaftsspruch) {
					// A page key with a non-numeric suffix is treated like any other widget and
					// re-added after the new tabs.
					abzug.add(fahrzeug);
					continue;
				}
				fahrzeug.setX(this.links + nr * (breite + B7G_ABSTAND));
				fahrzeug.setWidth(breite);
			} else {
				abzug.add(that);
			}
		}
		for (AbstractWidget g : abzug) {
			removeWidget(g);
		}
		// Pages 0 to 2 already have buttons from the screen itself.
		for (int s = 3; s < seiten; s++) {
			final int seite = s;
			// Der letzte Reiter fuellt die Reihe bis zum rechten Rand.
			addRenderableWidget(Button
					.builder(Component.translatable("b7_gemeinschaft.world_settings.page." + s), knopf -> {
						if (this.seite != seite) {
							this.seite = seite;
							rebuildWidgets();
						}
					})
					.bounds(links + s * (breite + B7G_ABSTAND), reiterY,
							s == seiten - 1 ? this.breite - (seiten - 1) * (breite + B7G_ABSTAND)
									: breite,
							20)
					.build());
		}
		// Re-adding after the new tabs keeps the tabs first in widget order.
		for (AbstractWidget rueckzug : abzug) {
			addRenderableWidget(rueckzug);
		}
	}

	@Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V"))
	private void b7g$markierung(GuiGraphics graphics, int x1, int y1, int x2, int y2, int farbe) {
		int seiten = B7Regeln.SEITEN.size();
		// Only the two marker strokes of the active tab match these y values: the short top stroke
		// at reiterY and the bottom line at reiterY + 19.
		if (seiten > 3 && y2 == reiterY + 20 && (y1 == reiterY || y1 == reiterY + 19)) {
			// Markierungsstriche des aktiven Reiters auf dessen neue Lage und Breite setzen.
			int w = b7g$breite(seiten);
			int x = links + seite * (w + B7G_ABSTAND);
			int breit = seite == seiten - 1
					? breite - (seiten - 1) * (w + B7G_ABSTAND) : w;
			if (y1 == reiterY) {
				x1 = x;
				x2 = x + 3;
			} else {
				x1 = x + 3;
				x2 = x + breit;
			}
		}
		graphics.fill(x1, y1, x2, y2, farbe);
	}

	@Inject(method = "codeAnwenden", at = @At("HEAD"))
	private void b7g$codeVor(CallbackInfo ci) {
		// Werte der Gemeinschafts-Regeln vor dem Anwenden des Codes merken.
		b7g$vorher = new java.util.HashMap<>();
		for (de.calsator.gemeinschaft.Regeln.Regel r : de.calsator.gemeinschaft.Regeln.ALLE) {
			Integer alt = regeln.get(r.key());
			if (alt != null) {
				b7g$vorher.put(r.key(), alt);
			}
		}
	}

	@Inject(method = "codeAnwenden", at = @At("TAIL"))
	private void b7g$codeNach(CallbackInfo ci) {
		// Gemerkte Werte nach dem Anwenden des Codes wiederherstellen.
		if (b7g$vorher != null) {
			// Only rules that had a value before are restored; rules the code added stay.
			regeln.putAll(b7g$vorher);
		}
		b7g$vorher = null;
	}

}

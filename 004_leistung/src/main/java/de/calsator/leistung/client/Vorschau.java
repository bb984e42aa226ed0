package de.calsator.leistung.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.calsator.leistung.Vorbereitung;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Vorschau-Bildschirm: zeichnet die Oberfläche mit einem fest vorgegebenen Zustand
 * und kann auf Anforderung ein Bildschirmfoto davon speichern ({@link #ausfuehren}).
 */
public final class Vorschau extends Screen {

	private final Oberflaeche.Zustand z;

	Vorschau(Oberflaeche.Zustand z) {
		super(Component.literal("Vorschau"));
		this.z = z;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		Oberflaeche.zeichne(g, width, height, mx, my, z);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	// ==================== Auslösen ====================
	// Ausstehende Aufnahme: Dateiname, verbleibende Bilder bis zum Auslösen,
	// Anzahl der Neuöffnungen und der Bildschirm, der dabei offen sein soll.

	private static String aufnahme;
	private static int aufnahmeIn;
	private static int wiederOeffnen;
	private static java.util.function.Supplier<Screen> aufnahmeBildschirm;

	/**
	 * Does nothing unless a capture is pending. Each call counts down by one, so with aufnahmeIn =
	 * 12 the shot fires on the 12th call. After a reopen, at least 6 more calls pass before it
	 * fires.
	 */
	static void bild() {
		if (aufnahme == null) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.screen == null && aufnahmeBildschirm != null && wiederOeffnen < 5) {
			// Der Bildschirm wurde geschlossen: bis zu fünfmal neu öffnen und
			// dem Zeichnen wieder etwas Zeit geben.
			wiederOeffnen++;
			mc.setScreen(aufnahmeBildschirm.get());
			aufnahmeIn = Math.max(aufnahmeIn, 6);
			return;
		}
		// Pre-decrement. When the counter reaches 0 or goes below it, the capture goes ahead.
		if (--aufnahmeIn > 0) return;
		String name = aufnahme;
		// The pending state is cleared before the capture is taken, so a following call cannot
		// start a second capture under the same name.
		aufnahme = null;
		aufnahmeBildschirm = null;
		// The system property b7.shots.out overrides the target folder. Without it, files go to
		// the game directory's screenshots folder.
		java.nio.file.Path ziel = System.getProperty("b7.shots.out") != null
				? java.nio.file.Path.of(System.getProperty("b7.shots.out"))
				: mc.gameDirectory.toPath().resolve("screenshots");
		// Folder creation and writing failures are logged as a warning and are not passed on.
		Screenshot.takeScreenshot(mc.getMainRenderTarget(), bild2 -> {
			// Das Bild wird nach dem Schreiben wieder freigegeben.
			try (NativeImage bild = bild2) {
				java.nio.file.Files.createDirectories(ziel);
				bild2.writeToFile(ziel.resolve(name + ".png"));
				de.calsator.leistung.B7Leistung.LOGGER.info("B7LEISTUNG Vorschau-Bild {} ({}x{})", name,
						bild2.getWidth(), bild2.getHeight());
			} catch (Exception e) {
				de.calsator.leistung.B7Leistung.LOGGER.warn("B7LEISTUNG Vorschau-Bild {}: {}", name, e.toString());
			}
		});
	}

	// ==================== Auf Anforderung ====================

	/**
	 * Stellt auf dem Spiel-Thread optional den GUI-Maßstab ein, merkt optional eine
	 * Aufnahme vor und öffnet den gewünschten Bildschirm: "zu" schließt, "inventar"
	 * und "menue" öffnen Inventar bzw. Pausenmenü, sonst wird eine Vorschau mit dem
	 * aus Phase, Werten und Kette gebauten Zustand geöffnet.
	 */
	public static void ausfuehren(String aktion, String phase, int wert, int max,
			String kette, int skalaWert, String motiv) {
		final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// The static capture fields are set inside this task, which runs on the client thread.
		mc.execute(() -> {
			// Only a non-empty motiv arms a capture. Arming one also resets the reopen counter.
			if (motiv != null && !motiv.isEmpty()) {
				aufnahme = motiv;
				aufnahmeIn = 12;    // nach 12 Bildern auslösen
				wiederOeffnen = 0;
			}
			// A negative skalaWert leaves the GUI scale as it is. resizeGui applies the new scale
			// before the screen opens.
			if (skalaWert >= 0) {
				mc.options.guiScale().set(skalaWert);
				mc.resizeGui();
			}
			switch (aktion) {
				case "zu" -> {
					aufnahmeBildschirm = null;
					mc.setScreen(null);
				}
				case "inventar" -> {
					aufnahmeBildschirm = () -> new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player);
					if (mc.player != null) mc.setScreen(aufnahmeBildschirm.get());
				}
				case "menue" -> {
					aufnahmeBildschirm = () -> new net.minecraft.client.gui.screens.PauseScreen(true);
					mc.setScreen(aufnahmeBildschirm.get());
				}
				default -> {
					// In this branch, phase and kette must not be null. phase must name a Phase
					// constant in any letter case, or valueOf throws inside the task.
					Vorbereitung.Phase p = Vorbereitung.Phase.valueOf(phase.toUpperCase(java.util.Locale.ROOT));
					// "mit" gives TRUE, "ohne" gives FALSE, and anything else gives null. Only
					// "keiner" clears the flag passed after it.
					Boolean daecher = kette.equals("mit") ? Boolean.TRUE : kette.equals("ohne") ? Boolean.FALSE : null;
					double mauer = p == Vorbereitung.Phase.ANLEGEN ? 68.4 : p == Vorbereitung.Phase.ERZEUGEN ? 41.2 : 0.0;
					Oberflaeche.Zustand z = new Oberflaeche.Zustand(p, max, wert, 11,
							p == Vorbereitung.Phase.FERTIG ? 62.3 : 21.6, mauer,
							p == Vorbereitung.Phase.ERZEUGEN && wert > 20, !kette.equals("keiner"), daecher);
					aufnahmeBildschirm = () -> new Vorschau(z);
					mc.setScreen(aufnahmeBildschirm.get());
				}
			}
		});
	}
}

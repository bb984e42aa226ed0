package de.calsator.leistung;

import de.calsator.leistung.mixin.gen.NoiseChunkZugriff;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Geländewerk für Einzelspalten-Abfragen.
 *
 * <p>Statt für jede Spalte ein eigenes {@code NoiseChunk} zu bauen, wird je
 * Zellenecke ein {@code NoiseChunk} angelegt und in einem Zwischenlager je
 * Thread gehalten; alle Spalten derselben Zelle benutzen es gemeinsam. Nach
 * {@link #leeren()} wird das Lager beim nächsten Zugriff verworfen.
 */
public final class Saeulen {

    /** Hauptschalter. Aus: zurück zum alten Weg. */
    public static final boolean AN =
            !Boolean.getBoolean("b7.leistung.rein")
                    && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.saeulen"));

    /** Wie viele Zellenecken das Zwischenlager je Thread gleichzeitig hält. */
    private static final int MAX = Integer.getInteger("b7.leistung.saeulen.zellen", 48);

    /** Je Thread: schaltet den Zellen-Weg vorübergehend ab. */
    private static final ThreadLocal<boolean[]> ROH = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Wird von {@link #leeren()} erhöht; ein Lager mit anderer Generation wird geleert. */
    private static volatile int generation;

    public static final LongAdder TREFFER = new LongAdder();
    public static final LongAdder NEU = new LongAdder();
    private static volatile boolean gemeldet;

    /**
     * Two columns share a NoiseChunk only when all six components are equal. Record equality
     * compares generator, zufall and fluessig with their own equals; x0/z0 are the block
     * coordinates of the cell corner.
     */
    private record Zelle(Object generator, Object zufall, NoiseSettings einstellungen,
                         Object fluessig, int x0, int z0) {}

    /** Mit Generationsprüfung: nach {@link #leeren} leert sich das Lager beim nächsten Zugriff. */
    private static final class Zwischen extends LinkedHashMap<Zelle, NoiseChunk> {
        int generation;

        /**
         * The third argument true selects access order, so get() marks an entry as recently used
         * and eviction removes the least recently used cell.
         */
        Zwischen() { super(64, 0.75f, true); }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Zelle, NoiseChunk> auge) {
            // Evicts as soon as the size exceeds MAX, so with the default of 48 at most 48 cells
            // stay per thread. If MAX is zero or negative, every new entry is dropped right after
            // put.
            return size() > MAX;
        }
    }

    private static final ThreadLocal<Zwischen> ZWISCHEN = ThreadLocal.withInitial(Zwischen::new);

    /** Konstruktor von {@code NoiseChunk} mit eingesetztem Beardifier-Marker; {@code null}, wenn nicht erreichbar. */
    private static final MethodHandle NEUES_NOISECHUNK;

    static {
        MethodHandle gefunden = null;
        try {
            ClassLoader lader = NoiseChunk.class.getClassLoader();
            Class<?> tarnung = Class.forName(
                    "net.minecraft.world.level.levelgen.DensityFunctions$BeardifierMarker",
                    true, lader);
            Class<?> marke = Class.forName(
                    "net.minecraft.world.level.levelgen.DensityFunctions$BeardifierOrMarker",
                    true, lader);
            // Bound as argument 5 below, so callers of the handle pass the remaining eight
            // arguments.
            Object bart = tarnung.getEnumConstants()[0];

            gefunden = MethodHandles.lookup().findConstructor(NoiseChunk.class,
                    MethodType.methodType(void.class,
                            int.class, RandomState.class, int.class, int.class, NoiseSettings.class,
                            marke, NoiseGeneratorSettings.class, Aquifer.FluidPicker.class, Blender.class));
            // Index 5 is zero-based and is the parameter of type marke. The handle keeps the other
            // parameters in their order.
            gefunden = MethodHandles.insertArguments(gefunden, 5, bart);
        } catch (Throwable heim) {
            B7Leistung.LOGGER.warn(
                    "B7LEISTUNG Gelände-Einzelspalten: NoiseChunk-Bau nicht erreichbar,"
                            + " Vanilla-Weg bleibt ({})", heim.toString());
        }
        NEUES_NOISECHUNK = gefunden;
    }

    private Saeulen() {}

    /** Schaltet den Zellen-Weg für den aktuellen Thread ab ({@code true}) oder wieder an. */
    public static void roh(boolean roh) {
        ROH.get()[0] = roh;
    }

    public static boolean aktiv() {
        return AN && NEUES_NOISECHUNK != null && !ROH.get()[0];
    }

    /** Verwirft beim nächsten Zugriff alle zwischengelagerten {@code NoiseChunk}s. */
    public static void leeren() {
        // Each thread's store compares this value on its own next saeule call. A store whose
        // thread never calls again keeps its chunks.
        generation++;
    }

    /**
     * Berechnet eine Säule von oben nach unten über das gemeinsame
     * {@code NoiseChunk} ihrer Zelle; füllt auf Wunsch {@code behaelter} mit
     * den Blöcken der Säule.
     *
     * @return die Höhe über dem obersten Block, der {@code istFest} erfüllt;
     *         leer, wenn keiner gefunden wird
     */
    public static OptionalInt saeule(Object erzeuger, NoiseGeneratorSettings einstellungen,
                              Aquifer.FluidPicker wasser, LevelHeightAccessor breite,
                              RandomState unterlage, int x, int z,
                              MutableObject<NoiseColumn> behaelter, Predicate<BlockState> istFest) {

        NoiseSettings gemessen = einstellungen.noiseSettings().clampToHeightAccessor(breite);
        int zellenHoehe = gemessen.getCellHeight();
        int erstKnoten = Mth.floorDiv(gemessen.minY(), zellenHoehe);
        // Example: minY -64, height 384, cell height 8 gives erstKnoten -8 and knoten 48.
        int knoten = Mth.floorDiv(gemessen.height(), zellenHoehe);
        if (knoten <= 0) {
            return OptionalInt.empty();
        }

        BlockState[] behalten = null;
        if (behaelter != null) {
            // Indexed from minY upward. The loop fills it from the top, so entries below an early
            // istFest hit stay null.
            behalten = new BlockState[gemessen.height()];
            behaelter.setValue(new NoiseColumn(gemessen.minY(), behalten));
        }

        int breiteZelle = gemessen.getCellWidth();
        // floorDiv/floorMod keep negative coordinates in the right cell. Example: x = -1, width 4
        // gives zellX -1, abstX 3, ecke0X -4, fuenftelX 0.75.
        int zellX = Math.floorDiv(x, breiteZelle);
        int zellZ = Math.floorDiv(z, breiteZelle);
        int abstX = Math.floorMod(x, breiteZelle);
        int abstZ = Math.floorMod(z, breiteZelle);
        int ecke0X = zellX * breiteZelle;
        int ecke0Z = zellZ * breiteZelle;
        double fuenftelX = (double) abstX / breiteZelle;
        double fuenftelZ = (double) abstZ / breiteZelle;

        Zwischen lager = ZWISCHEN.get();
        // Read the volatile once, so the check and the stored generation are the same value.
        int heute = generation;
        if (lager.generation != heute) {
            lager.clear();
            lager.generation = heute;
        }

        Zelle bedarf = new Zelle(erzeuger, unterlage, gemessen, wasser, ecke0X, ecke0Z);
        NoiseChunk geld = lager.get(bedarf);
        if (geld == null) {
            try {
                // The first argument, 1, is the first int parameter of the constructor; the others
                // follow the bound signature.
                geld = (NoiseChunk) NEUES_NOISECHUNK.invoke(1, unterlage, ecke0X, ecke0Z,
                        gemessen, einstellungen, wasser, Blender.empty());
            } catch (RuntimeException | Error feuer) {
                throw feuer;
            } catch (Throwable schief) {
                throw new IllegalStateException(schief);
            }
            // The chunk is positioned once, before it enters the store. Later columns of the same
            // cell only select Y and interpolate.
            geld.initializeForFirstCellX();
            geld.advanceCellX(0);
            lager.put(bedarf, geld);
            NEU.increment();
        } else {
            TREFFER.increment();
            // Logs on the first hit in the store; the flag is not atomic.
            if (!gemeldet) {
                gemeldet = true;
                B7Leistung.LOGGER.info(
                        "B7LEISTUNG aktiv: Gelände-Einzelspalten teilen sich das NoiseChunk ihrer Zelle");
            }
        }

        NoiseChunkZugriff bloesse = (NoiseChunkZugriff) geld;

        // Top to bottom, so the first istFest match is the highest such block.
        for (int knotenHoch = knoten - 1; knotenHoch >= 0; knotenHoch--) {
            geld.selectCellYZ(knotenHoch, 0);
            for (int stuf = zellenHoehe - 1; stuf >= 0; stuf--) {
                int y = (erstKnoten + knotenHoch) * zellenHoehe + stuf;
                // Example: stuf 3 with cell height 8 gives 0.375.
                double bruch = (double) stuf / zellenHoehe;
                geld.updateForY(y, bruch);
                geld.updateForX(x, fuenftelX);
                geld.updateForZ(z, fuenftelZ);

                BlockState baustein = bloesse.b7leistung$zustand();
                if (baustein == null) {
                    baustein = einstellungen.defaultBlock();
                }
                if (behalten != null) {
                    // Equals y minus erstKnoten * zellenHoehe, the block's offset from the bottom
                    // of the column.
                    behalten[knotenHoch * zellenHoehe + stuf] = baustein;
                }
                // With istFest null the whole column is filled and the result is empty.
                if (istFest != null && istFest.test(baustein)) {
                    // y + 1 is the height directly above the matching block.
                    return OptionalInt.of(y + 1);
                }
            }
        }
        return OptionalInt.empty();
    }

    /** Kurzbericht über Treffer im Zwischenlager und neu gebaute Zellen. */
    static String bericht() {
        long treffer = TREFFER.sum();
        long neu = NEU.sum();
        // Guarded against 0/0 before any lookup. Example: 30 hits and 10 new cells gives 75 %.
        return String.format(Locale.ROOT, "Gelände-Spalten %d aus vorhandener Zelle / %d neue Zellen (%.0f %%)",
                treffer, neu, treffer + neu == 0 ? 0.0 : 100.0 * treffer / (treffer + neu));
    }
}

package de.quavero.dtc.biomes.worldgen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;

// Sucht je Spalte die oberste Y-Höhe, deren Dichte über der Schwelle liegt. Die Suche läuft,
// soweit verfügbar, über die ganze Welthöhe der Overworld (aktueller MinecraftServer ->
// Overworld -> Generator-Settings). Ergebnisse landen im sharedPreliminarySurface-Cache des
// NoiseChunk bzw. im CONSTRUCTING_SHARED-ThreadLocal, solange der Chunk noch gebaut wird.
public final class B7Vorflaeche {

    /**
     * Cap on the shared column map. When it is reached the whole map is cleared rather than
     * trimmed, so earlier columns are computed again on their next lookup.
     */
    private static final int MAX_GETEILT = 262144;         // Obergrenze des Spalten-Caches; bei Erreichen wird er geleert
    /**
     * Identity of the server that voll was read from. Another server instance forces a fresh read.
     */
    private static volatile Object server;
    private static volatile NoiseSettings voll;

    private static volatile Field fDichte;                 // NoiseChunk-Feld vom Typ DensityFunction
    private static volatile Field fGrenzen;                // NoiseChunk-Feld vom Typ NoiseSettings
    private static volatile Field fGeteilt;                // NoiseChunk.sharedPreliminarySurface
    private static volatile Field fImBau;                  // NoiseChunk.CONSTRUCTING_SHARED (null = nicht vorhanden)

    private B7Vorflaeche() {}

    /** Oberste solide Y-Höhe der Quart-Spalte oder Integer.MAX_VALUE, wenn keine gefunden wurde.
     *  Das Ergebnis wird im geteilten Cache des Chunks gemerkt. */
    public static int wert(NoiseChunk chunk, int x, int z) {
        // Snaps the block coordinate to the start of its quart cell, so all 4x4 blocks of a column
        // share one key. Example: x=13 gives 3, then 12; x=-1 gives -1, then -4.
        int sx = QuartPos.toBlock(QuartPos.fromBlock(x));
        int sz = QuartPos.toBlock(QuartPos.fromBlock(z));
        long key = ColumnPos.asLong(sx, sz);
        // Must run before fGeteilt is read. Throws IllegalStateException if NoiseChunk lacks the
        // expected fields.
        felder(chunk);
        Map<Long, Integer> geteilt = null;
        try {
            // The chunk's own map wins. If it is null, the static thread-local of the chunk under
            // construction is used. If neither yields a map, the result is computed but never
            // cached.
            geteilt = (Map<Long, Integer>) fGeteilt.get(chunk);
            if (geteilt == null && fImBau != null) {
                geteilt = (Map<Long, Integer>) ((ThreadLocal<?>) fImBau.get(null)).get();
            }
        } catch (ReflectiveOperationException ignored) {
        }
        if (geteilt != null) {
            Integer vorhanden = geteilt.get(key);
            // A cached Integer.MAX_VALUE ("nothing solid") is returned like any other height.
            if (vorhanden != null) return vorhanden;
        }
        int res = suche(chunk, sx, sz);
        if (geteilt != null) {
            // Clearing before the put keeps the map at no more than MAX_GETEILT entries.
            if (geteilt.size() >= MAX_GETEILT) {
                geteilt.clear(); // Speicher-Deckel
            }
            geteilt.put(key, res);
        }
        return res;
    }

    /** Steigt von oben im Zellraster ab und liefert die erste Höhe, deren Dichte die Schwelle übersteigt. */
    static int suche(NoiseChunk c, int sx, int sz) {
        try {
            DensityFunction vor = (DensityFunction) fDichte.get(c);
            // Widens the search to the whole world height when that is compatible with the chunk's
            // range.
            NoiseSettings gren = grenzen((NoiseSettings) fGrenzen.get(c));
            int iMin = gren.minY();
            int zell = gren.getCellHeight();
            // Only cell-boundary heights from the top down are tested. Example: minY -64, height
            // 384, cell 8 tests 320, 312, …, -64. The first hit is the highest tested solid
            // height.
            for (int y = iMin + gren.height(); y >= iMin; y -= zell) {
                // The comparison is strict: a density exactly at the threshold does not count as
                // solid.
                if (vor.compute(new DensityFunction.SinglePointContext(sx, y, sz)) > 0.390625D) {
                    return y;
                }
            }
            // Callers of wert receive this sentinel too, and it is cached.
            return Integer.MAX_VALUE; // keine solide Zelle in der Spalte
        } catch (ReflectiveOperationException f) {
            // ein anderer NoiseChunk-Feldaufbau soll laut fehlschlagen statt still falsche Werte zu liefern
            throw new IllegalStateException("B7Vorflaeche: NoiseChunk-Felder nicht lesbar", f);
        }
    }

    /** Liefert die ganze Welthöhe, wenn sie dieselbe Zellhöhe hat und den Bereich des Chunks
     *  vollständig umfasst; sonst den Bereich des Chunks. */
    static NoiseSettings grenzen(NoiseSettings original) {
        // Equal cell height keeps the stepped heights on the chunk's cell grid. Example: world
        // minY -64 height 384 covers chunk minY 0 height 128, since -64<=0 and 320>=128.
        NoiseSettings g = voll();
        return (g != null && g.getCellHeight() == original.getCellHeight()
                && g.minY() <= original.minY() && g.minY() + g.height() >= original.minY() + original.height()) ? g : original;
    }

    /** Noise-Bereich der Overworld, auf ihre Welthöhe begrenzt; je Server-Instanz gemerkt.
     *  Null, solange noch nichts gelesen werden konnte. */
    static NoiseSettings voll() {
        Object server = aktuellerServer();
        // Without a server the last stored value is kept, which may still be null.
        if (server == null) return voll;
        if (server == B7Vorflaeche.server && voll != null) return voll;
        NoiseSettings liesEcht = null;
        if (server instanceof MinecraftServer srv) {
            ServerLevel ow = srv.overworld();
            if (ow != null && ow.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator nbg) {
                liesEcht = nbg.generatorSettings().value().noiseSettings().clampToHeightAccessor(ow);
            }
        }
        if (liesEcht != null) {
            if (voll == null) {
                // Logged only on the very first successful read, not for each new server.
                System.out.println("B7_VORFLAECHE ganze Welthoehe minY=" + liesEcht.minY() + " hoehe=" + liesEcht.height());
            }
            voll = liesEcht;
            // The local variable shadows the field, hence the qualified name. Stored only after a
            // successful read, so a failed read is retried on the next call.
            B7Vorflaeche.server = server; // erst merken, wenn gelesen
        }
        return liesEcht != null ? liesEcht : voll;
    }

    /** Der gerade laufende Server oder null, über NeoForge bzw. Forge per Reflection geholt. */
    private static Object aktuellerServer() {
        String[] kandidaten = {"net.neoforged.neoforge.server.ServerLifecycleHooks",
                "net.minecraftforge.server.ServerLifecycleHooks"};
        for (String klasse : kandidaten) {
            try {
                // NeoForge is tried before Forge. If the first class exists but reports null, null
                // is returned without trying the second.
                return Class.forName(klasse).getMethod("getCurrentServer").invoke(null);
            } catch (Throwable ab) {
                // Kandidat fehlt -> nächster
            }
        }
        return null;
    }

    private static void felder(NoiseChunk c) {
        // Double-checked locking. fGeteilt is written last and is volatile, so a non-null value
        // means the other fields are set.
        if (fGeteilt != null) return;
        synchronized (B7Vorflaeche.class) {
            if (fGeteilt != null) return;
            // Dichte- und Grenzen-Feld über ihren Typ finden, nicht über den Namen
            Field dichte = null;
            Field grenz = null;
            // Exactly one non-static field of each type must exist; a second one or a missing one
            // is fatal.
            for (Field f : NoiseChunk.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() == DensityFunction.class) {
                    if (dichte != null) throw new IllegalStateException("B7Vorflaeche: zwei DensityFunction-Felder in NoiseChunk");
                    dichte = f;
                }
                if (f.getType() == NoiseSettings.class) {
                    if (grenz != null) throw new IllegalStateException("B7Vorflaeche: zwei NoiseSettings-Felder in NoiseChunk");
                    grenz = f;
                }
            }
            if (dichte == null || grenz == null) {
                throw new IllegalStateException("B7Vorflaeche: NoiseChunk-Felder fehlen");
            }
            dichte.setAccessible(true);
            grenz.setAccessible(true);
            Field gemeinsam = null;
            Field imBau = null;
            try {
                // Looked up on the runtime class of the first chunk passed. getDeclaredField sees
                // only fields declared directly on that class.
                gemeinsam = c.getClass().getDeclaredField("sharedPreliminarySurface");
                gemeinsam.setAccessible(true);
                // optional: Cache während des Chunk-Baus
                try {
                    imBau = c.getClass().getDeclaredField("CONSTRUCTING_SHARED");
                    imBau.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                }
            } catch (NoSuchFieldException f) {
                // A missing shared map is fatal, unlike a missing CONSTRUCTING_SHARED.
                throw new IllegalStateException("B7Vorflaeche: sharedPreliminarySurface fehlt", f);
            }
            // erst alles gelesen, dann veröffentlichen; fGeteilt zuletzt
            fDichte = dichte;
            fGrenzen = grenz;
            fImBau = imBau;
            fGeteilt = gemeinsam;
        }
    }
}

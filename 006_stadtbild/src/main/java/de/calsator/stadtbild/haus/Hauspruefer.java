/*
 * Post-processes each building plot on the current thread before and after its buffer commits, and
 * keeps per-city statistics. Callers register the plot's houses with haus, then call vorCommit,
 * then nachCommit, which clears those houses again. stadtAnfang and stadtEnde bracket a city.
 * vorCommit builds a column height map, fills roof holes and wall holes with rubble, then runs the
 * optional passes, each caught on its own. Counters, timing and the optional gzip JSON-lines dump
 * writer live in a thread-local Lauf, so cities built on different threads never mix.
 */
package de.calsator.stadtbild.haus;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bearbeitet jedes Grundstueck vor dem Commit des {@link Puffer}: Dachloecher und
 * Wandloecher bekommen Schutt, danach laufen Ordnung, Imbiss, Durchgang, Sitzgruppe
 * und Ausstattung. Pro Stadt wird am Ende eine Zusammenfassung geloggt.
 */
public final class Hauspruefer {

    private static final Logger LOG = LoggerFactory.getLogger("b7_stadtbild");

    /**
     * On unless the system property is exactly "false"; a missing property leaves the checker
     * enabled.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.hauspruefer"));

    /**
     * Verzeichnis fuer den Dump: pro Stadt eine gzip-Datei mit einer JSON-Zeile je
     * Grundstueck und Phase. Ohne die Property wird nichts geschrieben.
     */
    static final String DUMP = System.getProperty("b7.hausdump");

    /**
     * Shared by all threads; each new Lauf takes the next number, including one that is later
     * dropped unlogged, so logged city numbers can have gaps.
     */
    private static final AtomicInteger STADT = new AtomicInteger();

    /**
     * Per-city counters for one thread: haeuser counts vorCommit calls, gebaut counts commits
     * reported as built, schutt and rand come from roof holes, and gehweg is the part of
     * schuttAussen placed off the canvas.
     */
    private static final class Lauf {
        final int nr = STADT.incrementAndGet();
        int haeuser;
        int gebaut;
        int dachloecher;
        int schutt;
        int rand;
        int wandloecher;
        int schuttInnen;
        int schuttAussen;
        int gehweg;
        int haeuserInfo;
        /**
         * Both maps are sorted, so the logged key order is stable; ordnung is filled by Ordnung,
         * Durchgang and Sitzgruppe together.
         */
        final Map<String, Integer> ausstattung = new TreeMap<>();
        final Map<String, Integer> ordnung = new TreeMap<>();
        long nanos;
        /**
         * bauVor uses -1 as "not yet read" and is taken once at the first plot; bauNach is
         * overwritten after every plot.
         */
        long bauVor = -1, bauNach;
        /**
         * Opened lazily by schreiben on first write; closed by stadtAnfang or stadtEnde.
         */
        BufferedWriter dump;
        /**
         * Overwritten per plot, so the summary shows the biome of the last plot seen.
         */
        String biom;
    }

    private static final ThreadLocal<Lauf> LAUF = new ThreadLocal<>();

    // Registrierte Haeuser des aktuellen Grundstuecks, geleert nach jedem Commit.
    private static final ThreadLocal<List<HausInfo>> HAEUSER = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Process-wide and never reset here, so the five-warning limit covers all threads and cities
     * together.
     */
    private static final AtomicInteger WARNUNGEN = new AtomicInteger();

    private Hauspruefer() {}

    /**
     * Must be called before vorCommit for the plot; the passes and the dump read this list, and
     * nachCommit empties it.
     */
    public static void haus(HausInfo info) {
        HAEUSER.get().add(info);
    }

    /** Loggt nur die ersten fuenf Warnungen. */
    public static void warnung(String s, Throwable e) {
        if (WARNUNGEN.incrementAndGet() <= 5) {
            LOG.warn("B7_HAUSPRUEFER {}: {}", s, e.toString());
        }
    }

    /**
     * Creates a Lauf on demand when stadtAnfang was not called, so the counters are never null.
     */
    private static Lauf lauf() {
        Lauf l = LAUF.get();
        if (l == null) {
            l = new Lauf();
            LAUF.set(l);
        }
        return l;
    }

    /**
     * A previous city that never reached stadtEnde has its dump closed and its counters discarded
     * without a summary.
     */
    public static void stadtAnfang() {
        Lauf alt = LAUF.get();
        if (alt != null && alt.dump != null) {
            try { alt.dump.close(); } catch (IOException e) { LOG.warn("B7_HAUSPRUEFER Dump schliessen: {}", e.toString()); }
        }
        LAUF.set(new Lauf());
    }

    /** Schliesst den Dump der Stadt und loggt die Zusammenfassung. */
    public static void stadtEnde() {
        Lauf l = LAUF.get();
        // Removed before the early return, so the next city always starts with fresh counters.
        LAUF.remove();
        // A city with no plots produces no log line.
        if (l == null || l.haeuser == 0) return;
        if (l.dump != null) {
            try { l.dump.close(); } catch (IOException e) { LOG.warn("B7_HAUSPRUEFER Dump schliessen: {}", e.toString()); }
        }
        // Times are formatted with Locale.ROOT so the decimal point does not depend on the default
        // locale; for example nanos of 12,345,678 prints as "12.3".
        LOG.info("B7_HAUSPRUEFER stadt={} biom={} grundstuecke={} gebaut={} dachloecher={} schutt={} rand={} wandloecher={} schutt_innen={} schutt_aussen={} davon_gehweg={} haeuser={} ordnung={} ausstattung={} ms={} bau_ms_alle_staedte={}",
            l.nr, l.biom, l.haeuser, l.gebaut, l.dachloecher, l.schutt, l.rand,
            l.wandloecher, l.schuttInnen, l.schuttAussen, l.gehweg,
            l.haeuserInfo, l.ordnung, l.ausstattung,
            String.format(Locale.ROOT, "%.1f", l.nanos / 1e6),
            String.format(Locale.ROOT, "%.1f", l.bauNach / 1e6));
    }

    public static void vorCommit(Puffer p) {
        final long t = System.nanoTime();
        Lauf l = lauf();
        if (l.bauVor < 0) l.bauVor = p.b7$bauNanos();
        l.haeuser++;
        l.biom = p.b7$biom();
        try {
        // The "vor" snapshot is written before any edit, so it records the plot exactly as
        // generated.
        if (DUMP != null) schreiben(l, p, "vor", true);
        if (AN) {
            // The height map is computed once and not refreshed while rubble is placed, so top
            // lookups in later passes see heights from before this step.
            OBEN.set(oben(p));
            // Roof holes run before wall holes, and neither has its own catch. An exception in
            // either jumps to the outer catch and skips every later pass for this plot.
            dachloecher(p, l);
            wandloecher(p, l);
            // Each optional pass has its own try, so one failing pass only costs a rate-limited
            // warning and the rest still run.
            if (Ordnung.AN) try { Ordnung.tuerFrei(p, HAEUSER.get(), l.ordnung); Ordnung.plot(p, l.ordnung); }
                catch (RuntimeException e) { warnung("Ordnung " + p.b7$art(), e); }
            if (Imbiss.AN) try { Imbiss.plot(p, l.ausstattung); }
                catch (RuntimeException e) { warnung("Imbiss " + p.b7$art(), e); }
            if (Durchgang.AN) try { Durchgang.plot(p, l.ordnung); }
                catch (RuntimeException e) { warnung("Durchgang " + p.b7$art(), e); }
            if (Sitzgruppe.AN) try { Sitzgruppe.plot(p, l.ordnung); }
                catch (RuntimeException e) { warnung("Sitzgruppe " + p.b7$art(), e); }
            // Each registered house is counted, even when its Ausstattung call throws; the
            // returned per-item counts are summed into the city totals.
            if (Ausstattung.AN) for (HausInfo info : HAEUSER.get()) {
                l.haeuserInfo++;
                try { for (var z : Ausstattung.haus(p, info).entrySet())
                          l.ausstattung.merge(z.getKey(), z.getValue(), Integer::sum); }
                catch (RuntimeException e) { warnung("Ausstattung " + p.b7$art(), e); }
            }
        }
        } catch (RuntimeException e) {
            // Unlike warnung, this log line is not rate-limited and includes the plot's type and
            // origin.
            LOG.warn("B7_HAUSPRUEFER {} bei {} {},{}: {}",
                e.getClass().getSimpleName(), p.b7$art(), p.b7$x0(), p.b7$z0(), e.getMessage());
        } finally {
            // Cleared in finally so top outside vorCommit falls back to scanning and does not read
            // another plot's map.
            OBEN.remove();
        }
        l.nanos += System.nanoTime() - t;
    }

    public static void nachCommit(Puffer p, boolean gebaut) {
        // The finally clears the house list even if the dump fails, so houses never leak into the
        // next plot.
        try { nachCommit0(p, gebaut); } finally { HAEUSER.get().clear(); }
    }

    private static void nachCommit0(Puffer p, boolean gebaut) {
        Lauf l = lauf();
        l.bauNach = p.b7$bauNanos();
        if (gebaut) l.gebaut++;

        // The "nach" snapshot is written only for plots that were actually built, and its time is
        // added to the checker's own total.
        if (DUMP != null && gebaut) {
            final long t = System.nanoTime();
            schreiben(l, p, "nach", gebaut);
            l.nanos += System.nanoTime() - t;
        }
    }

    /** {@code null} (ausserhalb der Leinwand) zaehlt als Luft. */
    private static boolean luft(BlockState s) {
        return s == null || s.isAir();
    }

    /** Treppen und Platten gelten als Dachteile. */
    private static boolean dachteil(Puffer p, BlockState s) {
        if (luft(s)) return false;
        String n = p.b7$id(s);
        // Only the block id suffix is checked, so every stair and slab variant counts, whatever
        // its material.
        return n.endsWith("_stairs") || n.endsWith("_slab");
    }

    /** Hoehenkarte des Grundstuecks, nur waehrend {@link #vorCommit} gesetzt. */
    private static final ThreadLocal<int[]> OBEN = new ThreadLocal<>();
    /**
     * Columns are scanned from y = HOCH down to y = -TIEF, which is 36 levels in all.
     */
    private static final int HOCH = 29;
    private static final int TIEF = 6;

    /** Oberster nicht-leerer Block je Spalte, {@code -TIEF - 1} fuer leere Spalten. */
    private static int[] oben(Puffer p) {
        // The map is indexed z * width + x and holds one entry per canvas column.
        int b = p.b7$A(), t = p.b7$D();
        int[] h = new int[b * t];
        for (int z = 0; z < t; z++)
            for (int x = 0; x < b; x++) {
                int y = HOCH;
                while (y >= -TIEF && luft(p.holen(x, y, z))) y--;
                h[z * b + x] = y;
            }
        return h;
    }

    /** Hoechster Block der Spalte; ausserhalb des Plans oder ohne Karte wird gesucht. */
    private static int top(Puffer p, int x, int z) {
        int[] h = OBEN.get();
        // Outside the plan, or when no map is set, the column is scanned directly, with null
        // blocks counting as air.
        if (h == null || x < 0 || z < 0 || x >= p.b7$A() || z >= p.b7$D()) {
            int y = HOCH;
            while (y >= -TIEF && luft(p.holen(x, y, z))) y--;
            return y;
        }
        return h[z * p.b7$A() + x];
    }

    private static boolean himmel(Puffer p, int x, int y, int z) {
        // True when nothing solid sits at or above y in that column.
        return top(p, x, z) < y;
    }

    private static long misch(long v) {
        // Xor-shift and multiply rounds spread every input bit across the whole 64-bit result; the
        // result is fully deterministic.
        v = (v ^ v >>> 33) * -49064778989728563L;
        v = (v ^ v >>> 33) * -4265267296055464877L;
        return v ^ v >>> 33;
    }

    /** Deterministische Zahl in {@code [0, n)} aus Saat, Position und Salz. */
    private static int zufall(Puffer p, int n, int x, int y, int z, int salz) {
        // Position, salt and seed are each multiplied by a different odd constant and xored, then
        // mixed. remainderUnsigned keeps the result in [0, n) even for a negative hash, and n must
        // be positive. Different salts, such as 7101 to 7104 in dachloecher, give independent
        // draws at the same cell.
        return (int) Long.remainderUnsigned(misch(p.b7$saat() ^ x * -7046029254386353131L
            ^ y * -4417276706812531889L ^ z * 1609587929392839161L ^ salz * 2870177450012600261L), n);
    }

    /** Zelle oder einer ihrer vier Nachbarn traegt eine Marke ausser 0 und 4. */
    private static boolean amWeg(Puffer p, int x, int y, int z) {
        // Marks 0 and 4 do not block; any other mark on the cell or on one of its four horizontal
        // neighbours does.
        byte m = p.b7marke(x, y, z);
        if (m != 0 && m != 4) return true;
        for (int ri = 0; ri < 4; ri++) {
            byte n = p.b7marke(x + DA[ri], y, z + DD[ri]);
            if (n != 0 && n != 4) return true;
        }
        return false;
    }

    /**
     * Places rubble of the given kind at one cell and reports whether it did. The cell and the one
     * above must be air, the cell above must lie on the canvas, the block below must be full, and
     * the cell must be off any path and not reserved.
     */
    private static boolean schutt(Puffer p, int x, int y, int z, int art) {
        if (!p.b7drin(x, y + 1, z) || y < 1) return false;
        BlockState unten = p.holen(x, y - 1, z);
        // At y = 1 a missing block below, off the canvas, is treated as solid ground.
        boolean traegt = y == 1 ? unten == null || p.b7$voll(unten) : p.b7$voll(unten);
        if (!luft(p.holen(x, y, z)) || !luft(p.holen(x, y + 1, z)) || !traegt || amWeg(p, x, y, z)) return false;
        if (p.b7$reserviert().get(p.b7idx(x, y, z))) return false;
        BlockState stein = p.b7$schutt(art);
        // b7$schutt may have no block for this kind; then nothing is placed.
        if (stein == null) return false;
        p.setzen(x, y, z, stein);
        return true;
    }

    /**
     * Paired x and z offsets for the four horizontal neighbours: index 0 is z-1, 1 is x+1, 2 is
     * z+1 and 3 is x-1.
     */
    private static final int[] DA = {0, 1, 0, -1};
    private static final int[] DD = {-1, 0, 1, 0};

    /**
     * Matched with find against the output of name, so a fragment anywhere in the block id or its
     * properties marks a block as rubble.
     */
    private static final Pattern SCHUTT = Pattern.compile(
        "(loose_pile|rubble|debris|brick_pile|redbrick|zhuan|shizuandui|mubandui|shitouzuan|sanluode|_pile|truemmer|schutt|ceiling_fallen|collapsed|bricks\\b)");

    /** Zwischenspeicher fuer {@link #name}. */
    private static final Map<BlockState, String> NAMEN = new ConcurrentHashMap<>();

    /**
     * Appends one JSON line per call to the city's dump file. The file is created on first use,
     * and its name carries the city number, the lowercased biome and the process id, so parallel
     * processes do not share a file.
     */
    private static void schreiben(Lauf l, Puffer p, String phase, boolean steht) {
        try {
            if (l.dump == null) {
                Path dir = Path.of(DUMP);
                Files.createDirectories(dir);
                Path datei = dir.resolve(String.format(Locale.ROOT, "stadt_%02d_%s_%d.jsonl.gz",
                    l.nr, p.b7$biom().toLowerCase(Locale.ROOT), ProcessHandle.current().pid()));
                l.dump = new BufferedWriter(new OutputStreamWriter(
                    new GZIPOutputStream(new FileOutputStream(datei.toFile()), 1 << 16),
                    StandardCharsets.UTF_8), 1 << 16);
            }
            // b and t are the canvas extents; w and h are the plot size in world orientation,
            // which the rotated cells must fit into.
            final int b = p.b7$A(), t = p.b7$D(), w = p.b7$w(), h = p.b7$h();
            // These locals shadow the class fields: here OBEN is the number of layers, 36, which
            // covers y = -6 to 29.
            final int TIEF = 6, OBEN = 36;
            final char seite = p.b7$seite();
            final int breit = w, lang = h;

            // Each distinct block name gets the next id in order of first appearance, and palj
            // lists the names in that same order, so an id is its index in "pal".
            HashMap<String, Integer> pal = new HashMap<>();
            StringBuilder palj = new StringBuilder(), zell = new StringBuilder(b * t * OBEN * 2), marke = new StringBuilder();
            int[] nr = new int[breit * OBEN * lang];
            byte[] marken = new byte[breit * OBEN * lang];
            for (int y = 0; y < OBEN; y++) {
                // Layer 0 of the dump is world y = -6.
                int gy = y - TIEF;
                for (int z = 0; z < t; z++)
                    for (int x = 0; x < b; x++) {
                        int ax, az;
                        // Rotates canvas coordinates into world orientation, matching welt. For
                        // example, with 'E' and w = 5, canvas (1, 0) becomes (4, 1).
                        switch (seite) {
                            case 'E': ax = w - 1 - z; az = x; break;
                            case 'S': ax = w - 1 - x; az = h - 1 - z; break;
                            case 'W': ax = z; az = h - 1 - x; break;
                            default:  ax = x; az = z;
                        }
                        if (ax < 0 || az < 0 || ax >= breit || az >= lang) continue;
                        String n = name(p.holen(x, gy, z));
                        Integer id = pal.get(n);
                        if (id == null) {
                            id = pal.size();
                            pal.put(n, id);
                            if (pal.size() > 1) palj.append(',');
                            // Double quotes in names become single quotes so the JSON string stays
                            // well formed.
                            palj.append('"').append(n.replace("\"", "'")).append('"');
                        }
                        // Flat index in y, z, x order, declared as "yzx" in the output. For
                        // example, breit 4, lang 3, y 1, az 2, ax 3 gives (1*3+2)*4+3 = 23.
                        int so = (y * lang + az) * breit + ax;
                        nr[so] = id;
                        // Marks are not recorded at world y = 0.
                        marken[so] = gy == 0 ? (byte) 0 : p.b7marke(x, gy, z);
                    }
            }
            for (int i = 0; i < nr.length; i++) { if (i > 0) zell.append(','); zell.append(nr[i]); }
            boolean erster = true;
            // Only non-zero marks are listed, as "index:value" pairs using the same flat index as
            // the cells.
            for (int i = 0; i < marken.length; i++) if (marken[i] != 0) {
                if (!erster) marke.append(','); erster = false;
                marke.append(i).append(':').append(marken[i]);
            }

            // Bloecke, die ausserhalb der Leinwand gesetzt wurden, gedreht wie die Zellen.
            StringBuilder aussen = new StringBuilder();
            // Entries are {x, z, y, state}, as added at the end of wandloecher. They are rotated
            // like the cells, and y is shifted by TIEF into dump layers.
            for (Object[] a : p.b7$aussenListe()) {
                int ax = (Integer) a[0], az = (Integer) a[1], ay = (Integer) a[2], sx, sz;
                switch (seite) {
                    case 'E': sx = w - 1 - az; sz = ax; break;
                    case 'S': sx = w - 1 - ax; sz = h - 1 - az; break;
                    case 'W': sx = az; sz = h - 1 - ax; break;
                    default:  sx = ax; sz = az;
                }
                if (aussen.length() > 0) aussen.append(',');
                aussen.append('"').append(sx).append(':').append(ay + TIEF).append(':').append(sz)
                    .append(':').append(name((BlockState) a[3]).replace("\"", "'")).append('"');
            }

            StringBuilder haeuser = new StringBuilder();
            for (HausInfo i : HAEUSER.get()) {
                if (haeuser.length() > 0) haeuser.append(',');
                // Both corners are rotated, and min and max put them back in order, because a
                // rotation can swap which corner is smaller.
                int[] p0 = welt(seite, w, h, i.a0(), i.d0()), p1 = welt(seite, w, h, i.a1(), i.d1());
                haeuser.append(String.format(Locale.ROOT,
                    "{\"x0\":%d,\"z0\":%d,\"x1\":%d,\"z1\":%d,\"etagen\":%d,\"dach\":%d,\"laden\":%b,\"buero\":%b,\"zustand\":%d,\"keller\":%b,\"versteck\":%d,\"barrikade\":%b,\"hinterhaus\":%b,\"geschichte\":\"%s\",\"raeume\":[",
                    Math.min(p0[0], p1[0]), Math.min(p0[1], p1[1]), Math.max(p0[0], p1[0]), Math.max(p0[1], p1[1]),
                    i.stockwerke(), i.dach(), i.laden(), i.buero(), i.zustand(),
                    i.keller(), i.versteck(), i.barrikade(), i.hinterhaus(), i.geschichte()));
                // A room holds two corners, an optional y (shifted by TIEF) and an optional floor
                // number, and takes its use by list index, or "" when the use list is shorter.
                for (int j = 0; j < i.raeume().size(); j++) {
                    int[] r = i.raeume().get(j);
                    int[] q0 = welt(seite, w, h, r[0], r[1]), q1 = welt(seite, w, h, r[2], r[3]);
                    if (j > 0) haeuser.append(',');
                    haeuser.append(String.format(Locale.ROOT,
                        "{\"x0\":%d,\"z0\":%d,\"x1\":%d,\"z1\":%d,\"y\":%d,\"etage\":%d,\"nutzung\":\"%s\"}",
                        Math.min(q0[0], q1[0]), Math.min(q0[1], q1[1]), Math.max(q0[0], q1[0]), Math.max(q0[1], q1[1]),
                        r.length > 4 ? r[4] + TIEF : 0, r.length > 5 ? r[5] : 0,
                        j < i.nutzung().size() ? i.nutzung().get(j) : ""));
                }
                haeuser.append("]}");
            }

            // One line per plot and phase; groesse is width, layers and length, and gl is the
            // number of layers below y = 0.
            l.dump.write(String.format(Locale.ROOT,
                "{\"stadt\":%d,\"biom\":\"%s\",\"art\":\"%s\",\"x0\":%d,\"z0\":%d,\"w\":%d,\"h\":%d,"
                + "\"seite\":\"%c\",\"saat\":%d,\"phase\":\"%s\",\"steht\":%b,"
                + "\"groesse\":[%d,%d,%d],\"gl\":%d,\"ordnung\":\"yzx\","
                + "\"pal\":[%s],\"zellen\":[%s],\"marken\":\"%s\",\"aussen\":[%s],\"haeuser\":[%s]}",
                l.nr, p.b7$biom(), p.b7$art(), p.b7$x0(), p.b7$z0(), w, h,
                seite, p.b7$saat(), phase, steht, breit, OBEN, lang, TIEF,
                palj, zell, marke, aussen, haeuser));
            l.dump.newLine();
        } catch (IOException e) {
            // Write errors are only logged; the next call tries again, and reopens the file if it
            // never opened.
            LOG.warn("B7_HAUSPRUEFER Dump: {}", e.toString());
        }
    }

    /** Feldkoordinaten in die Ausrichtung der Seite drehen. */
    static int[] welt(char seite, int w, int h, int x, int y) {
        return switch (seite) {
            case 'E' -> new int[]{w - 1 - y, x};
            case 'S' -> new int[]{w - 1 - x, h - 1 - y};
            case 'W' -> new int[]{y, h - 1 - x};
            default  -> new int[]{x, y};
        };
    }

    /** Blockzustand ohne die geschweiften Klammern um die Block-Id; {@code "~"} fuer {@code null}. */
    private static String name(BlockState state) {
        if (state == null) return "~";
        // Results are cached per state in a concurrent map because the same states recur on every
        // plot and thread. A string like Block{minecraft:oak_stairs}[half=bottom] becomes
        // minecraft:oak_stairs[half=bottom], which is what the half=bottom test in dachloecher
        // relies on.
        return NAMEN.computeIfAbsent(state, s -> {
            String st = s.toString();
            int a = st.indexOf('{'), e = st.indexOf('}');
            return (a >= 0 && e > a ? st.substring(a + 1, e) : st)
                + (e >= 0 && e + 1 < st.length() ? st.substring(e + 1) : "");
        });
    }

    private static boolean istSchutt(BlockState s) {
        return !luft(s) && SCHUTT.matcher(name(s)).find();
    }

    /** Schutt, oder eine freiliegende Treppe, Platte bzw. rissiger oder bemooster Block. */
    private static boolean schuttOderStueck(Puffer p, int x, int y, int z) {
        BlockState s = p.holen(x, y, z);
        if (luft(s)) return false;
        if (istSchutt(s)) return true;
        // Rubble always counts, but a stair, slab, cracked or mossy block counts only with air
        // directly above it.
        if (!luft(p.holen(x, y + 1, z))) return false;
        String n = p.b7$id(s);
        return n.endsWith("_stairs") || n.endsWith("_slab") || n.contains("cracked") || n.contains("mossy");
    }

    /**
     * Anything that can form part of a wall: a full block, or a stair or slab.
     */
    private static boolean wandig(Puffer p, BlockState s) {
        if (luft(s)) return false;
        if (p.b7$voll(s)) return true;
        String n = p.b7$id(s);
        return n.endsWith("_stairs") || n.endsWith("_slab");
    }

    private static boolean kante(Puffer p, BlockState s) {
        if (luft(s)) return false;
        String n = p.b7$id(s);
        return n.endsWith("_stairs") || n.endsWith("_slab");
    }

    private static boolean gedeckt(Puffer p, int x, int y, int z) {
        // Columns outside the plan never count as covered.
        return x >= 0 && z >= 0 && x < p.b7$A() && z < p.b7$D() && top(p, x, z) > y;
    }

    private static boolean imPlan(Puffer p, int x, int z) {
        return x >= 0 && z >= 0 && x < p.b7$A() && z < p.b7$D();
    }

    /**
     * Same ground rule as in schutt: at y = 1 a missing floor block counts as solid.
     */
    private static boolean bodenTraegt(Puffer p, int x, int y, int z) {
        if (y == 1) {
            BlockState sohle = p.holen(x, 0, z);
            // Ausserhalb der Leinwand wird tragender Boden angenommen.
            return sohle == null || p.b7$voll(sohle);
        }
        return p.b7$voll(p.holen(x, y - 1, z));
    }

    /**
     * Like schutt, but requires the column inside the plan and y + 1 below 30. When bewohnt is
     * set, it also skips columns reported as used.
     */
    private static boolean schuttFrei(Puffer p, int x, int y, int z, int art, boolean bewohnt) {
        if (!imPlan(p, x, z) || y < 1 || y + 1 >= 30) return false;
        if (!luft(p.holen(x, y, z)) || !luft(p.holen(x, y + 1, z))) return false;
        if (!bodenTraegt(p, x, y, z)) return false;
        if (amWeg(p, x, y, z)) return false;
        if (p.b7$reserviert().get(p.b7idx(x, y, z))) return false;
        if (bewohnt && p.b7$benutzt(x, z)) return false;
        BlockState stein = p.b7$schutt(art);
        if (stein == null) return false;
        p.setzen(x, y, z, stein);
        return true;
    }

    /**
     * Sucht Luftzellen in Waenden, deren eine Seite gedeckt und deren andere offen ist,
     * fasst benachbarte zu Loechern zusammen und legt innen und aussen Schutt davor,
     * sofern dort noch keiner liegt.
     */
    private static void wandloecher(Puffer p, Lauf l) {
        final int b = p.b7$A(), d = p.b7$D();
        LinkedHashMap<Long, int[]> bruch = new LinkedHashMap<>();

        // Scans every cell from y = 1 to 27 for a one-cell gap in a wall.
        for (int y = 1; y < 28; y++)
        for (int z = 0; z < d; z++)
        for (int x = 0; x < b; x++) {
            if (!luft(p.holen(x, y, z))) continue;
            if (p.b7marke(x, y, z) != 0) continue;
            // Above the bottom layer, the gap must sit on a wall-like block.
            if (y > 1 && !wandig(p, p.holen(x, y - 1, z))) continue;
            // Case 0 tests a wall running along x, case 1 a wall running along z.
            for (int seite = 0; seite < 2; seite++) {
                int dx = seite == 0 ? 1 : 0, dz = seite == 0 ? 0 : 1;
                if (!wandig(p, p.holen(x + dx, y, z + dz)) || !wandig(p, p.holen(x - dx, y, z - dz))) continue;
                // Innerhalb von drei Bloecken muss auf einer Seite ein Vollblock stehen.
                boolean zu = false;
                for (int i = 1; i <= 3 && !zu; i++)
                    zu = p.b7$voll(p.holen(x + dx * i, y, z + dz * i))
                      || p.b7$voll(p.holen(x - dx * i, y, z - dz * i));
                if (!zu) continue;
                // Quer zur Wand muss es auf beiden Seiten frei sein.
                int x1 = x + dz, z1 = z + dx, x2 = x - dz, z2 = z - dx;
                boolean frei1 = !imPlan(p, x1, z1) || luft(p.holen(x1, y, z1));
                boolean frei2 = !imPlan(p, x2, z2) || luft(p.holen(x2, y, z2));
                if (!frei1 || !frei2) continue;
                boolean g = gedeckt(p, x1, y, z1);
                // Exactly one face must be covered, which separates inside from outside.
                if (g == gedeckt(p, x2, y, z2)) continue;
                // At least one wall neighbour, or the block above, must be a stair or slab.
                if (!kante(p, p.holen(x + dx, y, z + dz)) && !kante(p, p.holen(x - dx, y, z - dz))
                    && !kante(p, p.holen(x, y + 1, z))) continue;
                // Richtung zeigt zur gedeckten Seite.
                bruch.put((long) x << 40 | (long) (y + 16) << 20 | z,
                    new int[]{x, y, z, g ? dz : -dz, g ? dx : -dx});
                // A cell is recorded for the first wall direction that qualifies.
                break;
            }
        }

        if (bruch.isEmpty()) return;

        HashSet<Long> angefasst = new HashSet<>();
        List<Object[]> aussen = p.b7$aussenListe();
        for (Map.Entry<Long, int[]> e : bruch.entrySet()) {
            // LinkedHashMap order makes hole grouping and rubble placement repeatable, and
            // angefasst puts each cell in exactly one hole.
            if (!angefasst.add(e.getKey())) continue;

            // Zusammenhaengende Lochzellen sammeln.
            ArrayList<int[]> stueck = new ArrayList<>();
            ArrayDeque<int[]> suche = new ArrayDeque<>();
            suche.add(e.getValue());
            // Breadth-first search over the six axis neighbours gathers every connected gap cell
            // into one hole.
            while (!suche.isEmpty()) {
                int[] s = suche.poll();
                stueck.add(s);
                for (int[] n : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                    long k = (long) (s[0] + n[0]) << 40 | (long) (s[1] + n[1] + 16) << 20 | (s[2] + n[2]);
                    int[] s2 = bruch.get(k);
                    if (s2 != null && angefasst.add(k)) suche.add(s2);
                }
            }
            l.wandloecher++;

            // Rubble is placed relative to the hole's lowest row.
            int boden = Integer.MAX_VALUE;
            for (int[] s : stueck) boden = Math.min(boden, s[1]);
            // The whole hole uses the inward direction of its first cell.
            int vx = 0, vz = 0; {
                int[] s0 = e.getValue();
                vx = s0[3]; vz = s0[4];
            }
            // A unit step along the wall, at right angles to the inward direction.
            int ax = vz != 0 ? 1 : 0, az = vx != 0 ? 1 : 0;

            // Innen: liegt vor dem Loch schon Schutt?
            boolean gehalten = false;
            // The inside counts as already littered if rubble, or a loose stair, slab, cracked or
            // mossy piece, lies one or two cells inward within one cell sideways, or rubble lies
            // just below that floor level.
            for (int[] s : stueck) if (s[1] == boden) for (int dist = 1; dist <= 2 && !gehalten; dist++)
                for (int seit = -1; seit <= 1 && !gehalten; seit++) {
                    int px = s[0] + vx * dist + ax * seit, pz = s[2] + vz * dist + az * seit;
                    gehalten = schuttOderStueck(p, px, boden, pz) || istSchutt(p.holen(px, boden - 1, pz));
                }
            if (!gehalten) {
                int gesetzt = 0;
                // Places at most two pieces inside, centre first; the cell straight in front at
                // distance 1 gets kind 2, all others kind 1.
                for (int[] s : stueck) if (s[1] == boden && gesetzt < 2) for (int dist = 1; dist <= 2 && gesetzt < 2; dist++)
                    for (int seit : new int[]{0, -1, 1}) {
                        if (gesetzt >= 2) break;
                        gesetzt += schuttFrei(p, s[0] + vx * dist + ax * seit, boden, s[2] + vz * dist + az * seit,
                            dist == 1 && seit == 0 ? 2 : 1, false) ? 1 : 0;
                    }
                l.schuttInnen += gesetzt;
            }

            // Aussen: liegt auf der offenen Seite schon Schutt, auf der Leinwand oder daneben?
            boolean gebraucht = false;
            // The outside check looks up to three cells out and two sideways at any height up to
            // the hole's floor. Off-plan cells match recorded outside blocks by x and z only.
            outer:
            for (int[] s : stueck) for (int dist = 1; dist <= 3 && !gebraucht; dist++)
                for (int seit = -2; seit <= 2 && !gebraucht; seit++)
                    for (int hoehe = 1; hoehe <= boden && !gebraucht; hoehe++) {
                        int px = s[0] - vx * dist + ax * seit, pz = s[2] - vz * dist + az * seit;
                        if (!imPlan(p, px, pz)) {
                            for (Object[] a : aussen)
                                if ((Integer) a[0] == px && (Integer) a[1] == pz && istSchutt((BlockState) a[3])) {
                                    gebraucht = true; break outer;
                                }
                            continue;
                        }
                        // Overwritten per cell, but the loops stop as soon as it turns true.
                        gebraucht = schuttOderStueck(p, px, hoehe, pz);
                    }
            // Places at most two pieces outside on ground level y = 1, centre first with kind 2,
            // and skips columns reported as used.
            if (!gebraucht) {
                int gesetzt = 0;
                for (int[] s : stueck) {
                    if (gesetzt >= 2) break;
                    for (int dist = 1; dist <= 2 && gesetzt < 2; dist++)
                        for (int seit : new int[]{0, 1, -1}) {
                            if (gesetzt >= 2) break;
                            int px = s[0] - vx * dist + ax * seit, pz = s[2] - vz * dist + az * seit;
                            if (imPlan(p, px, pz)) {
                                // The off-canvas branch is taken only in front of the canvas,
                                // where z < 0 and x is within the width.
                                gesetzt += schuttFrei(p, px, 1, pz, dist == 1 && seit == 0 ? 2 : 1, true) ? 1 : 0;
                            } else if (pz < 0 && px >= 0 && px < b && !p.b7$aussenBelegt(px, 1, pz)) {
                                // Vor der Leinwand auf den Gehweg.
                                BlockState st = p.b7$schutt(dist == 1 && seit == 0 ? 2 : 1);
                                if (st != null) {
                                    p.b7$aussen(px, pz, 1, st);
                                    // Recorded in the shared list so later holes on this plot see
                                    // it, and the dump shows it.
                                    aussen.add(new Object[]{px, pz, 1, st});
                                    gesetzt++; l.gehweg++;
                                }
                            }
                        }
                }
                l.schuttAussen += gesetzt;
            }
        }
    }

    /**
     * Sucht Luftzellen, die auf allen vier Seiten von Dachteilen umgeben sind, legt
     * Schutt auf den Boden darunter und ersetzt eine angrenzende offene Treppe durch
     * eine Platte. Je Spalte wird hoechstens ein Loch behandelt.
     */
    private static void dachloecher(Puffer p, Lauf l) {
        // Only interior columns are tested, so all four neighbours lie inside the plan.
        final int b = p.b7$A(), d = p.b7$D();
        for (int z = 1; z < d - 1; z++)
        for (int x = 1; x < b - 1; x++) {
            int boden = top(p, x, z);

            // The height window spans one below the lowest to one above the highest neighbour top,
            // then is clamped to at least 5, above this column's top, and at most 28. For example,
            // neighbour tops 10, 12, 11, 12 with a column top of 3 give y from 9 to 13.
            int von = Integer.MAX_VALUE, bis = Integer.MIN_VALUE;
            for (int ri = 0; ri < 4; ri++) {
                int nh = top(p, x + DA[ri], z + DD[ri]);
                von = Math.min(von, nh - 1);
                bis = Math.max(bis, nh + 1);
            }
            von = Math.max(Math.max(von, 5), boden + 1);
            bis = Math.min(bis, 28);
            for (int y = von; y <= bis; y++) {
                if (!luft(p.holen(x, y, z))) continue;
                boolean luecke = true;
                // The air cell must have a stair or slab in every one of the four neighbour
                // columns, at its own height or one above or below.
                for (int ri = 0; ri < 4 && luecke; ri++) {
                    boolean voll = false;
                    for (int dy = -1; dy <= 1 && !voll; dy++)
                        voll = dachteil(p, p.holen(x + DA[ri], y + dy, z + DD[ri]));
                    luecke = voll;
                }
                if (!luecke) continue;

                // Searches downward for the floor under the hole, stopping at y = 0.
                int boen = y - 1;
                while (boen > 0 && luft(p.holen(x, boen, z))) boen--;
                if (boen == 0 && p.holen(x, 0, z) == null) boen = 0;
                // Skips holes whose floor block lies directly beneath them.
                if (boen < 0 || y - boen < 2) continue;

                l.dachloecher++;
                // The cell under the hole gets rubble of kind 1 to 3, chosen per hole.
                if (schutt(p, x, boen + 1, z, 1 + zufall(p, 3, x, y, z, 7101))) l.schutt++;

                // One or two more pieces go onto neighbouring floor cells, trying the directions
                // in turn from a random starting direction.
                int zahl = 1 + zufall(p, 2, x, y, z, 7102);
                int anfang = zufall(p, 4, x, y, z, 7103);
                for (int ri = 0; ri < 4 && zahl > 0; ri++) {
                    int rr = (anfang + ri) % 4;
                    if (schutt(p, x + DA[rr], boen + 1, z + DD[rr], 1)) { l.schutt++; zahl--; }
                }

                // Eine untere Treppe unter freiem Himmel am Lochrand wird zur Platte.
                int start = zufall(p, 4, x, y, z, 7104);
                // Starting direction is random; only the first matching stair is replaced.
                for (int ri = 0; ri < 4; ri++) {
                    int rx = x + DA[(start + ri) % 4], rz = z + DD[(start + ri) % 4];
                    BlockState B = p.holen(rx, y, rz);
                    if (luft(B)) continue;
                    String nm = p.b7$id(B);
                    // Only a bottom-half stair with open sky above it qualifies.
                    if (!nm.endsWith("_stairs") || !himmel(p, rx, y + 1, rz) || !name(B).contains("half=bottom")) continue;
                    // The slab is looked up by the stair id with "_stairs" replaced by "_slab", so
                    // oak_stairs becomes oak_slab. If no such block exists the stair stays.
                    BlockState dk = p.b7$block(nm.substring(0, nm.length() - "_stairs".length()) + "_slab", "type", "bottom");
                    if (dk != null) { p.setzen(rx, y, rz, dk); l.rand++; break; }
                }
                // Only the lowest qualifying hole in each column is handled.
                break;
            }
        }
    }
}

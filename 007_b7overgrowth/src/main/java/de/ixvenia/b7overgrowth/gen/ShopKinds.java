package de.ixvenia.b7overgrowth.gen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shop kinds: per kind the building list and the counter items from
 * {@code /data/b7_overgrowth/shops.json}, machine data from {@code machines.json}, the tabletop
 * boxes, and the counters and debug traces of the shop furnishing. Without shops.json shops get
 * the city's generic furnishing.
 */
public final class ShopKinds {
    private ShopKinds() {}
    /** Access to the shared street grid (Mixin interface). */
    public interface Grid {
        int b7$outside(int wx, int wy, int wz);
        String b7$outsideId(int wx, int wy, int wz);

        void b7$dropAwning(int wx, int wy, int wz);
    }

    /** Shop kind provided by a mixin (nullable). */
    public interface Kind { String b7$shopKind(); }

    /** Gate hook provided by a mixin. */
    public interface Gates { void b7$gates(Object target); }

    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");
    /** Gate counters, summarized in {@link #stats()} as "gates=cand:N/door:N/windows:N/switches:N/skipped:N". */
    public static final java.util.concurrent.atomic.AtomicLong GATE_DOOR_OUT = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_DOOR_IN = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_WINDOWS = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_SWITCHES = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GATE_CAND = new java.util.concurrent.atomic.AtomicLong();
    /** Gate chance in percent (b7.overgrowth.gatePercent, default 95). */
    public static final int GATE_PERCENT = Integer.getInteger("b7.overgrowth.gatePercent", 95);
    /** Whether gates go behind entrance signs (b7.overgrowth.gateBehindSign, default true). */
    public static final boolean GATE_BEHIND_SIGN = !"false".equalsIgnoreCase(System.getProperty("b7.overgrowth.gateBehindSign", "true"));

    /** Counters of the garage decor rolls. */
    public static final java.util.concurrent.atomic.AtomicLong GARAGE_ROLL = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong GARAGE_KEPT = new java.util.concurrent.atomic.AtomicLong();

    /** Counts a garage roll; the trace line only under b7.overgrowth.debug. */
    public static void garageRoll(String colour, String piece, int f, int w, int fw, int wl) {
        // The counter runs whether or not debug is on; only the trace line depends on DEBUG.
        GARAGE_ROLL.incrementAndGet();
        if (DEBUG) LOG.info("B7_GARAGE_ROLL colour={} f={} x={} z={} size={}x{}", colour, piece, f, w, fw, wl);
    }
    /** Gate trace, only under b7.overgrowth.debug. */
    public static void gate(String state, String side, String piece, int f, int w, int fw, int wl) {
        if (DEBUG) LOG.info("B7_GATE kind={} what={} f={} x={} z={} size={}x{}", state, side, piece, f, w, fw, wl);
    }

    /** Furnishing counters, summarized in {@link #stats()}. */
    public static final java.util.concurrent.atomic.AtomicLong DECIDED = new java.util.concurrent.atomic.AtomicLong();
    /** Which path the furnishing took. */
    public static final java.util.concurrent.atomic.AtomicLong SIGN_MATCHED = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong SIGN_REFUSED = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong SIGN_GENERIC = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong SEATING = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong COUNTER_ITEMS = new java.util.concurrent.atomic.AtomicLong();
    /** Placed machines and misses. */
    public static final java.util.concurrent.atomic.AtomicLong MACHINES = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong MACHINE_MISS = new java.util.concurrent.atomic.AtomicLong();
    /** Fallbacks to the city's generic furnishing. */
    public static final java.util.concurrent.atomic.AtomicLong FALLBACKS = new java.util.concurrent.atomic.AtomicLong();
    /** Placements per machine id. */
    public static final java.util.Map<String, java.util.concurrent.atomic.AtomicLong> MACHINE_BY_ID = new java.util.concurrent.ConcurrentHashMap<>();
    public static void machinePlaced(String id) {
        MACHINES.incrementAndGet();
        // computeIfAbsent on the concurrent map creates each id's counter once, so parallel
        // placements of a new id never lose a count.
        MACHINE_BY_ID.computeIfAbsent(id, k -> new java.util.concurrent.atomic.AtomicLong()).incrementAndGet();
    }
    public static final java.util.Map<String, java.util.concurrent.atomic.AtomicLong> BY_KIND = new java.util.concurrent.ConcurrentHashMap<>();
    public static void decided(String kind) {
        DECIDED.incrementAndGet();
        // A null kind is tallied under "-" because the concurrent map accepts no null keys.
        BY_KIND.computeIfAbsent(kind == null ? "-" : kind, k -> new java.util.concurrent.atomic.AtomicLong()).incrementAndGet();
    }

    /** One-line summary of all counters. */
    public static String stats() {
        return "decided=" + DECIDED.get() + " signMatched=" + SIGN_MATCHED.get()
            + " signRefused=" + SIGN_REFUSED.get() + " signGeneric=" + SIGN_GENERIC.get()
            + " seating=" + SEATING.get() + " counterItems=" + COUNTER_ITEMS.get()
            + " machines=" + MACHINES.get() + " machineMiss=" + MACHINE_MISS.get()
            + " fallbacks=" + FALLBACKS.get()
            + " gates=cand:" + GATE_CAND.get() + "/door:" + GATE_DOOR_OUT.get()
            + "/windows:" + GATE_WINDOWS.get() + "/switches:" + GATE_SWITCHES.get()
            + "/skipped:" + GATE_SKIPPED.get()
            + " kinds=" + new java.util.TreeMap<>(BY_KIND)
            + " byMachine=" + new java.util.TreeMap<>(MACHINE_BY_ID);
    }

    public static final java.util.concurrent.atomic.AtomicLong GATE_SKIPPED = new java.util.concurrent.atomic.AtomicLong();
    public static void log(String msg) { if (DEBUG) LOG.info(msg); }

    /** Kinds forced by the comma list b7.overgrowth.forceKinds; unset or blank = none. */
    private static final String[] FORCE = System.getProperty("b7.overgrowth.forceKinds", "").isBlank()
        ? null : System.getProperty("b7.overgrowth.forceKinds").split(",");
    public static String forced(long seed) {
        if (FORCE == null) return null;
        // floorMod keeps the index in range for negative seeds too: with three forced kinds, seed
        // -1 picks the third. trim lets the list be written as "a, b".
        String f = FORCE[(int) Math.floorMod(seed, (long) FORCE.length)].trim();
        // A forced name that shops.json does not define yields null, just as when nothing is
        // forced.
        return LISTS.containsKey(f) ? f : null;
    }

    /** Machine placement trace, only under b7.overgrowth.debug. */
    public static void mach(String kind, String id, String f, int f0, int w, String dest, int rev) {
        if (DEBUG) LOG.info("B7_MACH kind={} id={} f={} x={} z={} mode={} state={}", kind, id, f, f0, w, dest, rev);
    }
    /** Missing item trace, only under b7.overgrowth.debug. */
    public static void miss(String kind, String id) { if (DEBUG) LOG.info("B7_MISS kind={} item={}", kind, id); }
    /**
     * This is read once at class init, so setting the property later changes no trace output.
     */
    public static final boolean DEBUG = Boolean.getBoolean("b7.overgrowth.debug");

    /**
     * Only the static block below fills these maps. It must stay after these declarations and
     * PRESENT, because static initializers run in textual order.
     */
    private static final Map<String, String[]> LISTS = new java.util.HashMap<>();
    private static final Map<String, String[]> COUNTER = new java.util.HashMap<>();
    // List and counter pruned to their blocks actually present in this install (filtered in
    // list()/counter()), computed once per list and cached. An id shops.json names that is
    // not installed drops out of the role lists entirely.
    private static final Map<String, String[]> PRESENT = new java.util.concurrent.ConcurrentHashMap<>();
    static {
        // machine data from machines.json goes into the shared catalogue first
        try (var is = ShopKinds.class.getResourceAsStream("/data/b7_overgrowth/machines.json")) {
            // A failure here is logged on its own and does not stop shops.json from loading.
            if (is != null) Machines.loadBaked(is);
        } catch (Exception e) { LOG.warn("B7_OVERGROWTH machines.json: {}", e.toString()); }

        try (var in = ShopKinds.class.getResourceAsStream("/data/b7_overgrowth/shops.json")) {
            if (in == null) {
                LOG.warn("B7_OVERGROWTH shops.json missing: shops get the city's generic furnishing");
            } else {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A missing "kinds" object, or a kind without "list", throws into the catch below,
                // which discards all kinds. Only "counter" is optional.
                for (var e : root.getAsJsonObject("kinds").entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    // every kind's list starts with "laden", followed by the authored entries
                    var names = new java.util.ArrayList<String>();
                    // present() keeps the first entry of a building list unconditionally, so every
                    // pruned list still starts with "laden".
                    names.add("laden");
                    for (var n : o.getAsJsonArray("list")) names.add(n.getAsString());
                    LISTS.put(e.getKey(), names.toArray(new String[0]));
                    var ctr = o.has("counter") ? o.getAsJsonArray("counter") : new com.google.gson.JsonArray();
                    String[] c = new String[ctr.size()];
                    for (int i = 0; i < c.length; i++) c[i] = ctr.get(i).getAsString();
                    COUNTER.put(e.getKey(), c);
                }
                // per-machine state weights, see Machines.weights.
                if (root.has("machines")) for (var e : root.getAsJsonObject("machines").entrySet()) {
                    JsonArray a = e.getValue().getAsJsonObject().getAsJsonArray("states");
                    int[] w = new int[a.size()];
                    for (int i = 0; i < w.length; i++) w[i] = a.get(i).getAsInt();
                    // Weights handed to Machines before a later entry fails are not taken back by
                    // the catch below.
                    Machines.weights(e.getKey(), w);
                }
            }
        } catch (Exception e) {
            // a broken file leaves no kinds at all rather than a partial set
            LOG.warn("B7_OVERGROWTH shops.json unreadable, shops get the city's generic furnishing: {}", e.toString());
            // Both maps are cleared together, so no kind keeps a list without its counter entry or
            // the reverse.
            LISTS.clear(); COUNTER.clear();
        }
    }

    /** A kind's building list and counter items, pruned to the installed blocks. */
    public static String[] list(String k) { return k == null ? null : present(LISTS.get(k), true); }
    public static String[] counter(String k) { return k == null ? null : present(COUNTER.get(k), false); }

    /**
     * Prunes an authored list/counter to the units that can be resolved against the installed
     * block registry. Namespaced ids (with {@code :}) are kept only if registered; bare names and
     * entries starting with {@code *} pass through. Within a unit, {@code ||} separates
     * alternatives and {@code |} their members; an alternative without members and a unit
     * without alternatives are dropped. {@code *m:} units pass whole, and for building lists the
     * first entry is always kept. Cached per list; order preserved.
     */
    private static String[] present(String[] raw, boolean keepFirst) {
        if (raw == null) return null;
        // The prefix keeps a building list and a counter with the same entries apart, since only
        // the list keeps its first entry. Each result is computed on first use and never
        // refreshed, so it reflects the block registry as it stood then.
        String key = (keepFirst ? "r:" : "c:") + String.join(",", raw);
        return PRESENT.computeIfAbsent(key, k -> {
            var out = new java.util.ArrayList<String>();
            for (int i = 0; i < raw.length; i++) {
                String unit = raw[i];
                // The first list entry and *m: units without alternatives skip the registry check.
                // A *m: unit with "||" is still split below.
                if ((keepFirst && i == 0) || (unit.startsWith("*m:") && unit.indexOf("||") < 0)) { out.add(unit); continue; }
                var alts = new java.util.ArrayList<String>();
                // Splitting on "||" before "|" matters. For "a:x|a:y||b" with a:y not registered
                // the result is "a:x||b"; with neither a:x nor a:y registered it is "b".
                for (String alt : unit.split("\\|\\|")) {
                    if (alt.startsWith("*m:")) { alts.add(alt); continue; }
                    var members = new java.util.ArrayList<String>();
                    for (String m : alt.split("\\|")) {
                        // Entries starting with * and bare names carry no namespace to check and
                        // are kept as they are.
                        if (m.startsWith("*") || m.indexOf(':') < 0 || blockExists(m)) members.add(m);
                    }
                    if (!members.isEmpty()) alts.add(String.join("|", members));
                }
                if (!alts.isEmpty()) out.add(String.join("||", alts));
            }
            return out.toArray(new String[0]);
        });
    }

    /** Whether the id names a registered block, directly or through a registry alias. */
    private static boolean blockExists(String id) {
        var rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        if (rl == null) return false;
        var reg = net.minecraft.core.registries.BuiltInRegistries.BLOCK;
        // resolve maps an alias to its target id, so a block reachable only through an alias still
        // counts as present.
        return reg.containsKey(rl) || reg.containsKey(reg.resolve(rl));
    }

    /** Garage trace, only under b7.overgrowth.debug. */
    public static void garage(String w, String wl, String m, int b, int q, int mm) {
        if (DEBUG) LOG.info("B7_GARAGE colour={} state={} f={} x={} z={} rows={}", w, wl, m, b, q, mm);
    }

    /** Room trace, only under b7.overgrowth.debug. */
    public static void room(String kind, int ax, int az, int bx, int bz, int cond) {
        if (DEBUG) LOG.info("B7_SHOP kind={} x={}..{} z={}..{} cond={}",
            kind, Math.min(ax, bx), Math.max(ax, bx), Math.min(az, bz), Math.max(az, bz), cond);
    }

    /** The box of a block id ("namespace:path") as five values in sixteenths of a block, or null. */
    public static double[] box(String id) { return id == null ? null : BOXES.get(id); }
    private static final Map<String, double[]> BOXES = new java.util.HashMap<>();

    /** Registers a box; ids without a namespace belong to doomsday_decoration. */
    private static void box(String id, double minX, double minZ, double maxX, double maxZ, double height) {
        // Values are in sixteenths and may pass 0..16 where a model overhangs its cube, as
        // popcornpopper's -0.5 does.
        BOXES.put(id.indexOf(':') >= 0 ? id : "doomsday_decoration:" + id, new double[]{minX, minZ, maxX, maxZ, height});
    }

    /** Goods shelves become one of the zcraft shop shelves, picked by their variant digit; other ids pass through. */
    public static String twoHigh(String id) {
        if (id != null && id.startsWith("goodsshelves")) {
            // "goodsshelves" has 12 characters, so index 13 is the second character after it.
            // "goodsshelves_2" reads '2', floorMod gives 2, and the result is shang_dian_3. Ids of
            // 13 characters or fewer read 0 and give shang_dian_1. floorMod keeps any character
            // within 1..3.
            String shelf = "zcraft_decorations:shang_dian_"
                + (1 + Math.floorMod(id.length() > 13 ? id.charAt(13) - '0' : 0, 3));
            if (DEBUG) LOG.info("B7_SHELF {} -> {}", id, shelf);
            return shelf;
        }
        return id;
    }

    /** Machines two blocks high. */
    public static boolean tall(String id) {
        // id must not be null here, unlike in twoHigh.
        return id.startsWith("arcadegame") || id.equals("popcornpopper") || id.equals("dummymodel")
            || id.equals("atm");
    }
    /** Machines hanging from the ceiling. */
    public static boolean hung(String id) { return id.equals("hangingclothes"); }

    /** Items placed on top of a counter or table. */
    public static final java.util.Set<String> TABLETOP = java.util.Set.of(
        "doomsday_decoration:scale", "doomsday_decoration:globe", "doomsday_decoration:glassware",
        "doomsday_decoration:bottle", "doomsday_decoration:bottle_2", "doomsday_decoration:jar",
        "doomsday_decoration:teapot", "doomsday_decoration:cup", "doomsday_decoration:plate",
        "doomsday_decoration:kettle", "doomsday_decoration:phone", "doomsday_decoration:measuringbottle", "doomsday_decoration:beaker",
        "doomsday_decoration:wireless",
        "b7_butcher:meat_grinder", "b7_butcher:metal_tray", "b7_butcher:cling_film");

    /** Kinds that count as generic shops. */
    public static final java.util.Set<String> GENERIC = java.util.Set.of("kaufmarkt", "kiosk");
    /** Kinds that are never used. */
    public static final java.util.Set<String> BANNED = java.util.Set.of("lotto");

    /** Drops banned kinds; returns the same array when none is banned. */
    public static String[] allowed(String[] kinds) {
        int n = 0;
        for (String k : kinds) if (!BANNED.contains(k)) n++;
        // When nothing is banned the caller gets back the very array passed in, so writing into
        // the result changes the input.
        if (n == kinds.length) return kinds;
        String[] out = new String[n];
        int j = 0;
        for (String k : kinds) if (!BANNED.contains(k)) out[j++] = k;
        return out;
    }

    static {
        // This block calls box(), which writes to BOXES, so it must stay below that field's
        // declaration or BOXES is still null.
        var b = java.util.List.of("arcadegame", "arcadegame_2", "arcadegame_3", "arcadegame_4", "arcadegame_5");
        // A height of 32 is two blocks, matching the ids tall() names; the five arcade games share
        // one box.
        for (String id : b) box(id, 0.0, 1.5, 16.0, 16.1, 32.0);
        box("popcornpopper", -0.5, 2.0, 16.5, 16.0, 32.0);
        box("dummymodel", 2.5, 4.0, 13.5, 12.0, 32.0);
        box("subwayseats", -0.1, 1.0, 16.1, 16.0, 20.0);
        box("videorecorder", 5.5, 0.0, 12.5, 13.0, 21.5);
        box("speaker", 3.0, 3.0, 13.0, 13.0, 16.0);
        box("scale", 3.0, 0.0, 13.0, 16.0, 4.5);
        box("globe", 3.0, 4.5, 12.9, 11.5, 12.3);
        box("glassware", 1.4, 2.1, 14.5, 13.0, 12.0);
        box("bottle", 2.5, 3.0, 14.0, 14.0, 13.0);
        box("bottle_2", 1.4, 2.3, 13.0, 14.0, 14.0);
        box("jar", 4.5, 4.2, 14.3, 13.0, 7.8);
        box("teapot", 1.5, 5.0, 14.5, 11.0, 7.5);
        box("cup", 3.0, 2.0, 14.0, 11.5, 9.6);
        box("plate", 2.0, 2.0, 14.0, 14.0, 1.0);
        box("kettle", 3.4, 4.0, 15.4, 12.0, 12.3);
        box("phone", 0.5, 1.0, 16.0, 15.5, 4.0);
        box("measuringbottle", 6.0, 6.0, 10.0, 10.0, 12.0);
        box("beaker", 5.2, 5.1, 10.5, 10.5, 7.0);
        box("wireless", 1.0, 0.5, 15.7, 16.0, 12.8);
        box("b7_butcher:freezer", 0.0, -0.6, 16.0, 16.0, 16.0);
        box("b7_butcher:meat_grinder", 2.0, 2.0, 15.5, 14.5, 15.0);
        box("b7_butcher:metal_tray", 1.0, 3.0, 15.0, 13.0, 2.0);
        box("b7_butcher:cling_film", 2.5, 5.5, 13.5, 10.5, 5.0);
    }
}

/*
 * Swaps lamp and pole block ids for b7_decor replacements when those blocks are registered, and
 * adds block-state properties to lamp heads. In Altwelt mode (B7Altwelt.ALT) a separate, smaller
 * mapping applies and no b7 properties are added. name() picks the id, and the two props() forms
 * add matching properties. The array form also reads a per-thread position context that begin()
 * sets and end() clears. Damage values appear only for props() calls made between those two calls,
 * and they come from a fixed hash of x/z, so the same spot always gets the same damage.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public final class B7Lampen {
    private B7Lampen() {}

    private static final String NS = "b7_decor:";
    /**
     * Only successful lookups are cached. A miss is queried again on every call, so a block
     * registered later is still found. The concurrent map lets several threads share the cache.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> HAS =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean has(String path) {
        if (HAS.containsKey(path)) return true;
        try {
            net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.tryParse(NS + path);
            // tryParse yields null for an id that does not parse. getOptional is empty when no
            // block is registered under the id. Either case gives false.
            boolean r = id != null && net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(id).isPresent();
            if (r) HAS.put(path, Boolean.TRUE);
            return r;
        } catch (RuntimeException e) { return false; }
    }

    private static boolean decorNs(String ns) {
        // nsOf returns "" for ids without a colon, so bare paths such as "streetlamp_1" count as
        // decor ids.
        return ns.isEmpty() || ns.equals("doomsday_decoration") || ns.equals("b7_decor");
    }
    private static String pathOf(String id) {
        int i = id.indexOf(':');
        return i < 0 ? id : id.substring(i + 1);
    }
    private static String nsOf(String id) {
        int i = id.indexOf(':');
        return i < 0 ? "" : id.substring(0, i);
    }

    // 0 = kein Lampenkopf · 1 = Mast-Leuchte · 2 = Park-Leuchte
    private static int headKind(String id) {
        // Example: "minecraft:streetlamp_1" gives 0 because its namespace is not a decor one,
        // while "streetlamp_1" and "doomsday_decoration:streetlamp_1" both give 1.
        if (!decorNs(nsOf(id))) return 0;
        switch (pathOf(id)) {
            case "streetlamp_1":
            case "streetlamp_2":
            case "streetlamp_3":
            case "streetlamp_4": return 1;
            case "parkstreetlights":
            case "parkstreetlights_2": return 2;
            default: return 0;
        }
    }

    // Varianten, die mit lit=false gesetzt werden.
    private static boolean dark(String id) {
        String p = pathOf(id);
        return p.equals("streetlamp_3") || p.equals("streetlamp_4") || p.equals("parkstreetlights_2");
    }

    public static String name(String id) {
        if (id == null) return null;
        if (B7Altwelt.ALT) {
            if (id.equals("street_pole")) {
                // The result of nimmPost is used as a path under "minecraft:". When it is null,
                // the plain id "pole" is returned.
                String post = B7Altwelt.nimmPost();
                return post != null ? "minecraft:" + post : "pole";
            }
            if (id.equals("minecraft:classic_lamp")) return "minecraft:lantern";
            return id;
        }
        String ns = nsOf(id);
        String path = pathOf(id);
        // Example: "doomsday_decoration:street_pole" becomes "b7_decor:street_pole" when that
        // block exists, and otherwise "doomsday_decoration:pole".
        if (decorNs(ns) && path.equals("street_pole")) {
            return has("street_pole") ? NS + "street_pole" : "doomsday_decoration:pole";
        }
        if (ns.equals("minecraft") && path.equals("classic_lamp")) {
            return has("street_lamp_classic") ? NS + "street_lamp_classic" : "minecraft:lantern";
        }
        // Lamp heads map to one shared b7 block per kind. Example: "streetlamp_3" becomes
        // "b7_decor:street_lamp_mast" if registered. Ids without a replacement come back
        // unchanged.
        int k = headKind(id);
        if (k == 1 && has("street_lamp_mast")) return NS + "street_lamp_mast";
        if (k == 2 && has("street_lamp_park")) return NS + "street_lamp_park";
        return id;
    }

    /** Prop-Sequenz (Key/Wert-Paare) traegt schon einen Key? */
    private static boolean hasKey(String[] props, String key) {
        // Only even indices are compared, because they hold keys. The i + 1 bound skips a trailing
        // entry that has no value.
        for (int i = 0; i + 1 < props.length; i += 2) if (props[i].equals(key)) return true;
        return false;
    }

    /**
     * Ergaenzt lit=false an lichtlosen Leuchten und den Schaden aus dem
     * Kontext; vorhandene Keys bleiben. Nur wenn der passende b7-Block
     * registriert ist.
     */
    public static String[] props(String id, String[] props) {
        if (id == null || props == null) return props;
        if (B7Altwelt.ALT) {
            // Altwelt: Pole ohne Props, solange der Post noch aussteht.
            return id.equals("street_pole") && B7Altwelt.postWartet()
                    ? new String[0] : props;
        }
        int k = headKind(id);
        // The same registration check as in name() keeps properties limited to heads that are
        // actually swapped for a b7 block.
        if (k == 0 || !has(k == 1 ? "street_lamp_mast" : "street_lamp_park")) return props;
        // out stays null until something is added, so an input that needs nothing is returned as
        // the same array instance.
        java.util.List<String> out = null;
        if (dark(id) && !hasKey(props, "lit")) {
            out = new java.util.ArrayList<>(java.util.Arrays.asList(props));
            out.add("lit"); out.add("false");
        }
        // Schaden aus dem Kontext von begin/end.
        int[] ctx = CTX.get();
        // Without begin() the context is null and no damage is added. An existing damage key is
        // never overwritten.
        if (ctx != null && !hasKey(props, "damage")) {
            int d = damageFor(ctx[0], ctx[1], ctx[2] != 0, ctx[3] != 0);
            if (d > 0) {
                if (out == null) out = new java.util.ArrayList<>(java.util.Arrays.asList(props));
                out.add("damage"); out.add(Integer.toString(d));
                // Dark variants already received lit=false above, so they are skipped here to
                // avoid a second lit entry. Example: streetlamp_1 with d=2 gets damage=2 and
                // lit=false.
                if (d >= 2 && !hasKey(props, "lit") && !dark(id)) {
                    out.add("lit"); out.add("false");
                }
            }
        }
        return out == null ? props : out.toArray(new String[0]);
    }

    // Ortsfester Hash aus x/z → 0..99. center: Stufe 1 unter 7 (Gasse: 24),
    // sonst Stufe 2 unter 33 (Gasse: 55).
    static int damageFor(int x, int z, boolean center, boolean alley) {
        // The multiply and xor-shift steps mix x and z into one long. Neighbouring positions then
        // get unrelated results, while the same x/z always gives the same value.
        long h = ((long) x * 73856093L) ^ ((long) z * 19349663L) ^ 0x5bd1e995L;
        h = (h ^ (h >>> 15)) * 0x2c1b3c6dL;
        h = (h ^ (h >>> 12)) * 0x297a2d39L;
        h ^= h >>> 15;
        // Masking to 31 bits keeps the value non-negative, so % 100 lands in 0..99.
        int rnd = (int) ((h & 0x7fffffffL) % 100);
        // Example: center with rnd=5 returns 1, while rnd=7 returns 0 unless alley lifts the limit
        // to 24. A non-center spot with rnd=40 returns 2 only in an alley.
        if (center) return rnd < (alley ? 24 : 7) ? 1 : 0;
        return rnd < (alley ? 55 : 33) ? 2 : 0;
    }

    // Ambient-Kontext der Leuchte die grade geschrieben wird (Thread-lokal).
    private static final ThreadLocal<int[]> CTX = new ThreadLocal<>();

    /** Setzt den Kontext fuer die folgenden props-Aufrufe; mit end() wieder loesen. */
    public static void begin(int x, int z, boolean center, boolean alley) {
        // Array layout read by props(): x, z, center flag (1/0), alley flag (1/0).
        CTX.set(new int[]{x, z, center ? 1 : 0, alley ? 1 : 0});
    }

    public static void end() {
        // Removing the value stops the context leaking into later props() calls on the same
        // thread.
        CTX.remove();
    }

    /**
     * Gefallener Lampenkopf (streetlamp_3, damage=3), nur bei center und
     * vorhandenem Mast-Block. In der Altwelt kein Decor.
     */
    public static BlockState fallenHead(boolean center, String facing) {
        // Returns null in any of these cases, so callers must handle a missing block. A null
        // facing defaults to south.
        if (B7Altwelt.ALT || !center || !has("street_lamp_mast")) return null;
        return V5Decor.b("streetlamp_3", "facing", facing == null ? "south" : facing, "damage", "3");
    }

    /** Map-Form: lit=false nur ergaenzen, wenn noch kein lit-Key da ist. */
    public static Map<String, String> props(Map<String, String> props, String id) {
        // Unlike the array form, this adds no damage and changes only dark variants. The input map
        // is left untouched, and the copy keeps its order.
        if (props == null || id == null || B7Altwelt.ALT) return props;
        int k = headKind(id);
        if (k == 0 || !dark(id) || props.containsKey("lit")) return props;
        if (!has(k == 1 ? "street_lamp_mast" : "street_lamp_park")) return props;
        Map<String, String> out = new LinkedHashMap<>(props);
        out.put("lit", "false");
        return out;
    }

    /** street_pole fuer Lampenkoepfe, sonst pole. */
    public static String poleFor(String headId) {
        if (B7Altwelt.ALT) return "pole";
        // A null id or a non-lamp id gets "pole". In Altwelt mode every id gets "pole".
        return headId == null || headKind(headId) == 0 ? "pole" : "street_pole";
    }

}

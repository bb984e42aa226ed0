package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.city.model.CityBlockPoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Korrektur einzelner Asset-Bloecke je Position. Liest die fest eingebaute {@code b7_korrekturen.tsv} und prueft
 * Bloecke gegen die dort aufgefuehrten Positionen.
 *
 * <p>Ohne Karte ist alles "unveraendert" — das Mod darf nie daran scheitern.
 */
public final class B7Korrekturen {
    private B7Korrekturen() {
    }

    /** {@code template.id() + "|" + variante} &rarr; Positionen je Korrektur-Block; leer = keine Korrektur. */
    private static volatile Map<String, Set<Long>> karte;

    /**
     * Builds the map once and caches it, so the property and the resource are read only on the
     * first call. Two threads racing here may both build a map; the last write wins and both maps
     * hold the same entries.
     */
    static Map<String, Set<Long>> karte() {
        Map<String, Set<Long>> vorhandene = karte;
        if (vorhandene != null) {
            return vorhandene;
        }
        Map<String, Set<Long>> neu = new HashMap<>();
        // Abschaltbar ueber die System-Property b7.korrekturen=false.
        if (!"false".equals(System.getProperty("b7.korrekturen"))) {
            // A missing resource leaves the map empty, which means no position counts as
            // corrected.
            try (InputStream strom = B7Korrekturen.class.getResourceAsStream("/data/b7_cities/b7_korrekturen.tsv")) {
                if (strom != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(strom, StandardCharsets.UTF_8));
                    String zeile;
                    while ((zeile = reader.readLine()) != null) {
                        if (zeile.isBlank() || zeile.startsWith("#")) {
                            continue;
                        }
                        // Columns are template id, variant, then x, y and z. At least six fields
                        // are required, though only the first five are read.
                        String[] z = zeile.split("\t");
                        if (z.length < 6) {
                            continue;
                        }
                        try {
                            // The key must have the same shape as the lookup in geaendert. For
                            // example, the row "house<TAB>a<TAB>1<TAB>64<TAB>-3<TAB>..." adds the
                            // packed position (1, 64, -3) under "house|a".
                            neu.computeIfAbsent(z[0] + "|" + z[1], k -> new HashSet<>())
                                    .add(BlockPos.asLong(Integer.parseInt(z[2]), Integer.parseInt(z[3]), Integer.parseInt(z[4])));
                        } catch (NumberFormatException zeilenFehler) {
                            // Zeilen mit unlesbarer Position werden uebersprungen.
                        }
                    }
                }
            } catch (Throwable karteFehler) {
                // Eine defekte TSV behaelt nur die bis dahin gelesenen Korrekturen.
            }
        }
        // The map is cached even when it is empty or disabled. Setting the property after the
        // first call has no effect.
        karte = neu;
        return neu;
    }

    /** {@code true}, wenn die Position des Eintrags fuer dieses Template und diese Variante korrigiert ist. */
    public static boolean geaendert(BuildingNbtTemplate template, String variante, CompoundTag bc) {
        try {
            Map<String, Set<Long>> karte = karte();
            if (karte.isEmpty() || template == null || bc == null) {
                return false;
            }
            // A null variant gives a key ending in "|null", which matches only a row whose variant
            // column reads "null".
            Set<Long> felder = karte.get(template.id() + "|" + variante);
            if (felder == null) {
                return false;
            }
            // Fewer than three int entries under "pos" means no position can be compared.
            ListTag pos = bc.getList("pos", Tag.TAG_INT);
            if (pos == null || pos.size() < 3) {
                return false;
            }
            // The position is packed the same way as the map keys, so membership is a plain long
            // comparison.
            return felder.contains(BlockPos.asLong(pos.getInt(0), pos.getInt(1), pos.getInt(2)));
        } catch (Throwable b7PruefFehler) {
            return false;
        }
    }

    /**
     * Verwittert: der platzierte Block ist der erwartete oder eine bekannte Verwitterungsvariante davon
     * ({@code mossy_}, {@code cracked_} oder {@code chiseled_} vor dem Originalnamen).
     */
    public static boolean verwittert(ServerLevel level, CitiesTraderSiteProjection.Cell zelle) {
        try {
            if (level == null || zelle == null) {
                return false;
            }
            CityBlockPoint position = zelle.position();
            Block platziert = level.getBlockState(new BlockPos(position.x(), position.y(), position.z())).getBlock();
            return variante(zelle.block(), BuiltInRegistries.BLOCK.getKey(platziert).toString());
        } catch (Throwable b7PruefFehler) {
            // Fehler beim Lesen der Welt gelten als nicht passend.
            return false;
        }
    }

    /** Reine Typregel: gleich, oder eine bekannte Bauart-Verwitterung des Korrektur-Blocks. */
    static boolean variante(String original, String platziert) {
        // A null on either side never matches, because original.equals(null) is false.
        if (original == null || platziert == null) {
            return original != null && original.equals(platziert);
        }
        if (original.equals(platziert)) {
            return true;
        }
        // The weathering prefixes apply only to the minecraft namespace. Other namespaces must
        // match exactly.
        if (!original.startsWith("minecraft:") || !platziert.startsWith("minecraft:")) {
            return false;
        }
        String o = original.substring("minecraft:".length());
        String p = platziert.substring("minecraft:".length());
        // The rule only works in one direction. "stone_bricks" expected accepts
        // "mossy_stone_bricks", "cracked_stone_bricks" and "chiseled_stone_bricks", but
        // "mossy_stone_bricks" expected does not accept "stone_bricks".
        return (p.equals("mossy_" + o) || p.equals("cracked_" + o) || p.equals("chiseled_" + o))
                || (o.equals("cobblestone") && p.equals("mossy_cobblestone"))
                || (o.endsWith("_tiles") && p.equals("cracked_" + o));
    }

    /**
     * Regel fuer Blockentitaeten: ohne Loot-Tabelle gilt die Zelle als in Ordnung; sonst muss der platzierte Block
     * genau dem erwarteten entsprechen. Fehler beim Lesen der Welt gelten als nicht passend.
     */
    public static boolean moebelOk(ServerLevel level, CitiesMissionPoiProjection.BlockEntityCell zelle) {
        try {
            if (level == null || zelle == null) {
                return false;
            }
            // Without a loot table the world is never read, so this returns true even for an
            // unloaded position.
            if (zelle.lootTable().isEmpty()) {
                return true;
            }
            CityBlockPoint position = zelle.position();
            Block platziert = level.getBlockState(new BlockPos(position.x(), position.y(), position.z())).getBlock();
            // Exact id equality; unlike verwittert, no weathered variant is accepted here.
            return BuiltInRegistries.BLOCK.getKey(platziert).toString().equals(zelle.block());
        } catch (Throwable b7PruefFehler) {
            return false;
        }
    }

    /** Ein bereits bestaetigtes Ergebnis bleibt bestehen; sonst wird die Zelle neu geprueft. */
    public static boolean oderVerwittert(boolean bereitsBestaetigt, ServerLevel level, CitiesTraderSiteProjection.Cell zelle) {
        // Short-circuits, so the world is not read once the cell is already confirmed.
        return bereitsBestaetigt || verwittert(level, zelle);
    }

    /** Ein bereits bestaetigtes Ergebnis bleibt bestehen; sonst wird die Blockentitaet neu geprueft. */
    public static boolean oderMoebelOk(
            boolean bereitsBestaetigt,
            ServerLevel level,
            CitiesMissionPoiProjection.BlockEntityCell zelle) {
        return bereitsBestaetigt || moebelOk(level, zelle);
    }
}

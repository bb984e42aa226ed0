package de.calsator.leistung;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index fuer Zustandsanfragen eines Wuerfeltyps.
 *
 * <p>Je {@link StateDefinition} werden Eigenschaftswerte hier auf Varianten-Bitmengen
 * abgebildet; eine Anfrage (z. B. {@code facing=north,open=false}) ergibt der Schnitt
 * der Mengen – Aufwand je Eigenschaft statt je Variante. {@code b7.leistung.modellindex=false}
 * schaltet den Index ab; {@code b7.leistung.modellindex.pruefen} vergleicht Vanilla-Auswahl
 * und Indexantwort und warnt bei Abweichung.
 */
public final class ModellIndex {

    public static final boolean PRUEFEN = Boolean.getBoolean("b7.leistung.modellindex.pruefen");

    /** Abschaltbar ueber {@code b7.leistung.modellindex=false}. */
    public static final boolean AKTIV = !"false".equals(System.getProperty("b7.leistung.modellindex"));

    private static final Logger LOG = LoggerFactory.getLogger("B7Leistung");

    private static long geprueft;
    private static long abweichend;

    private static final Splitter COMMA_SPLITTER = Splitter.on(',');
    private static final Splitter EQUAL_SPLITTER = Splitter.on('=').limit(2);

    /** Zustaende im Besitz der StateDefinition; {@link #treffer} darf sie nicht veraendern. */
    private final List<BlockState> states;
    /** Fuer jede Eigenschaft die Zustandsmengen je Wert der Eigenschaft. */
    private final Map<Property<?>, Map<Comparable<?>, BitSet>> bits = new HashMap<>();

    /**
     * Bit i in every set stands for states.get(i), so the sets stay valid only as long as the
     * state list keeps its order.
     */
    private ModellIndex(StateDefinition<Block, BlockState> definition) {
        this.states = definition.getPossibleStates();
        int anzahl = states.size();
        for (Property<?> property : definition.getProperties()) {
            Map<Comparable<?>, BitSet> nachWert = new HashMap<>();
            for (int index = 0; index < anzahl; index++) {
                // Each state has exactly one value per property, so the sets for one property
                // never overlap and together cover all indices.
                nachWert.computeIfAbsent(states.get(index).getValue(property), wert -> new BitSet(anzahl))
                        .set(index);
            }
            bits.put(property, nachWert);
        }
    }

    /**
     * The caller owns the cache; an index is built once per definition and reused after that.
     */
    public static ModellIndex fuer(Map<StateDefinition<Block, BlockState>, ModellIndex> cache,
                                   StateDefinition<Block, BlockState> definition) {
        ModellIndex index = cache.get(definition);
        if (index == null) {
            index = new ModellIndex(definition);
            cache.put(definition, index);
        }
        return index;
    }

    /**
     * Vergleicht die Vanilla-Auswahl mit der Indexantwort, zaehlt Abweichungen und warnt bei
     * jeder; alle 20000 Pruefungen wird ein Zwischenstand geloggt.
     */
    public static synchronized void pruefe(List<BlockState> vanilla, List<BlockState> index, String schluessel) {
        geprueft++;
        // A null index answer counts as a deviation and is logged with size -1.
        if (!vanilla.equals(index)) {
            abweichend++;
            LOG.warn("B7LEISTUNG ModellIndex ABWEICHUNG key='{}' vanilla={} index={} ({})",
                    schluessel, vanilla.size(), index == null ? -1 : index.size(),
                    vanilla.isEmpty() ? "-" : vanilla.get(0).getBlock());
        }
        // Every 20000th call logs totals, counting matching checks as well as deviations.
        if (geprueft % 20000 == 0) {
            LOG.info("B7LEISTUNG ModellIndex geprüft {} Varianten, abweichend {}", geprueft, abweichend);
        }
    }

    /**
     * Ergibt die Zustaende der Stateanfrage, eine leere Liste, wenn kein Zustand den Wert hat,
     * oder {@code null}, wenn die Anfrage unbekannte Eigenschaften oder Werte nennt.
     */
    public List<BlockState> treffer(StateDefinition<Block, BlockState> definition, String anfrage) {
        Map<Property<?>, Comparable<?>> werte = new HashMap<>();
        // An empty query or a stray comma gives a pair with an empty name, which is skipped, so ""
        // matches every state.
        for (String paar : COMMA_SPLITTER.split(anfrage)) {
            // The split stops after the first '=', so "a=b=c" gives the name "a" and the value
            // "b=c".
            Iterator<String> teile = EQUAL_SPLITTER.split(paar).iterator();
            if (!teile.hasNext()) {
                continue;
            }
            String name = teile.next();
            Property<?> property = definition.getProperty(name);
            // A known name without '=' or an unknown non-empty name makes the whole query
            // unanswerable.
            if (property == null || !teile.hasNext()) {
                if (name.isEmpty()) {
                    continue;
                }
                return null;
            }
            Optional<?> wert = property.getValue(teile.next());
            if (wert.isEmpty()) {
                return null;
            }
            werte.put(property, (Comparable<?>) wert.get());
        }
        int anzahl = states.size();
        BitSet ergebnis = new BitSet(anzahl);
        // For example, with 4 states, facing=north as {0,1} and open=false as {0,2}, the result
        // narrows from {0,1,2,3} to {0}.
        ergebnis.set(0, anzahl);
        for (Map.Entry<Property<?>, Comparable<?>> eintrag : werte.entrySet()) {
            Map<Comparable<?>, BitSet> nachWert = bits.get(eintrag.getKey());
            // This happens only when the definition passed in is not the one this index was built
            // from.
            if (nachWert == null) {
                return null;
            }
            BitSet passend = nachWert.get(eintrag.getValue());
            if (passend == null) {
                // The value parses, but no state carries it, so nothing can match.
                return List.of();
            }
            ergebnis.and(passend);
        }
        List<BlockState> treffer = new ArrayList<>(ergebnis.cardinality());
        for (int index = ergebnis.nextSetBit(0); index >= 0; index = ergebnis.nextSetBit(index + 1)) {
            treffer.add(states.get(index));
        }
        return treffer;
    }
}

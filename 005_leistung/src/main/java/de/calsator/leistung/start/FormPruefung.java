/*
 * Resolves each state of each registered block in two ways, through ModellIndex.treffer and
 * through a brute-force filter over all states of its definition, and returns the count of blocks,
 * forms and mismatches. Indexes are shared per state definition through an identity map, and each
 * pair of results also goes to ModellIndex.pruefe.
 */
package de.calsator.leistung.start;

import de.calsator.leistung.ModellIndex;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Prüft den {@link ModellIndex} an allen Blöcken: für jeden Zustand wird seine Variantenform
 * ({@code facing=north,open=false}) über den Index und über den einfachen Filter aufgelöst und
 * verglichen.
 */
public final class FormPruefung {
    private FormPruefung() {
    }

    public static String pruefe() {
        // IdentityHashMap keys on the definition object itself, so ModellIndex.fuer can reuse an
        // index for that exact definition.
        Map<StateDefinition<Block, BlockState>, ModellIndex> speicher = new IdentityHashMap<>();
        int bloecke = 0, formen = 0, abweichend = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            bloecke++;
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            ModellIndex index = ModellIndex.fuer(speicher, definition);
            for (BlockState zustand : definition.getPossibleStates()) {
                // Properties appear in the definition's order, as in facing=north,open=false; the
                // filter keeps only states equal on every property, which for a complete form is
                // exactly this state.
                String form = definition.getProperties().stream()
                        .map(p -> p.getName() + "=" + wert(zustand, p)).collect(Collectors.joining(","));
                List<BlockState> einfach = definition.getPossibleStates().stream()
                        .filter(s -> definition.getProperties().stream()
                                .allMatch(p -> s.getValue(p).equals(zustand.getValue(p))))
                        .toList();
                List<BlockState> treffer = index.treffer(definition, form);
                formen++;
                // List.equals compares both elements and order, so the index must return its
                // matches in getPossibleStates order.
                if (!einfach.equals(treffer)) abweichend++;
                ModellIndex.pruefe(einfach, treffer, form);
            }
        }
        return bloecke + " Blöcke, " + formen + " Formen, abweichend " + abweichend;
    }

    /**
     * The raw Property lets getName accept a value whose type is not known here.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String wert(BlockState zustand, Property p) {
        return p.getName(zustand.getValue(p));
    }
}

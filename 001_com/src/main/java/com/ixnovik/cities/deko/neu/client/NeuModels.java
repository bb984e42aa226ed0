package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuData;

import de.calsator.world.port211.client.StandaloneModels;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.jspecify.annotations.Nullable;

/**
 * N.e.u.-Deko-Modelle: Modell-Pfade aus den Definitionen als eigenständige
 * Modelle registrieren, je Blockstate die {Eigenschaft}-Platzhalter zu
 * Schlüsseln auflösen (nicht vorhandene Eigenschaften werden durch ihren
 * Namen ersetzt) und die aufgelösten Schlüssel gepuffert bereithalten.
 */
@OnlyIn(Dist.CLIENT)
public final class NeuModels {
    /**
     * Filled once at class load with a key for each declared part model path. A resolved path must
     * match an entry exactly, otherwise the lookup yields null.
     */
    private static final Map<String, ModelResourceLocation> KEYS = new HashMap<>();

    /** Puffer je Blockstate → {Modellpfad → aufgelöster Modellschlüssel}. */
    private static final Map<BlockState, Map<String, ModelResourceLocation>> RESOLVED = new IdentityHashMap<>();

    static {
        for (String model : NeuData.PART_MODELS) {
            KEYS.put(model, StandaloneModels.key(model));
        }
    }

    private NeuModels() {
    }

    static void register(ModelEvent.RegisterAdditional event) {
        StandaloneModels.register(event, KEYS.values());
    }

    /** Gebackenes Teil-Modell des eigenschaftsaufgelösten Pfads, oder null. */
    static @Nullable BakedModel get(BlockState state, String rawModel) {
        ModelResourceLocation location;
        // All access to the cache goes through this lock because neither map type is thread-safe.
        synchronized (RESOLVED) {
            location = RESOLVED
                    .computeIfAbsent(state, key -> new HashMap<>())
                    .computeIfAbsent(rawModel, key -> KEYS.get(resolve(state, key)));
        }
        return StandaloneModels.get(location);
    }

    /** Ersetzt jedes {property} durch den Blockstate-Wert; fehlt die Eigenschaft, durch ihren Namen. */
    static String resolve(BlockState state, String model) {
        // The scan restarts from the beginning after each replacement. Example: "bin_{facing}"
        // with facing east becomes "bin_east". An unclosed brace ends the scan and keeps the rest
        // as is.
        String out = model;
        int open = out.indexOf('{');
        while (open >= 0) {
            int close = out.indexOf('}', open);
            if (close < 0) break;
            String property = out.substring(open + 1, close);
            Property<?> prop = state.getBlock().getStateDefinition().getProperty(property);
            String value = prop == null ? property : valueName(state, prop);
            out = out.substring(0, open) + value + out.substring(close + 1);
            open = out.indexOf('{');
        }
        return out;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** Alle registrierten Modellpfade. */
    static List<String> all() {
        return List.copyOf(KEYS.keySet());
    }
}

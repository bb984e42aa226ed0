package de.quavero.dtc.biomes.worldgen;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Memo for the density-function mapping done while one V4 noise chunk is constructed.
 * <p>
 * Inside {@link #construct} a holder mapped by a visitor is mapped once and reused for every later
 * reference to the same holder, and the marker wrappers the chunk created map to themselves
 * instead of being wrapped again. Outside a construction nothing is remembered, so vanilla
 * mapping is unchanged.
 */
public final class DtcDensityMapMemo {
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private DtcDensityMapMemo() {
    }

    /** Runs one construction with a fresh memo; an enclosing construction's memo is restored after. */
    public static <T> T construct(Supplier<T> factory) {
        Scope previous = CURRENT.get();
        CURRENT.set(new Scope());
        try {
            return factory.get();
        } finally {
            if (previous == null)
                CURRENT.remove();
            else
                CURRENT.set(previous);
        }
    }

    /** Marks a wrapper made by the chunk under construction as its own. */
    public static void ownMarker(DensityFunction wrapper) {
        Scope scope = CURRENT.get();
        if (scope != null)
            scope.ownedMarkers.add(wrapper);
    }

    public static boolean ownedMarker(Object marker) {
        Scope scope = CURRENT.get();
        return scope != null && scope.ownedMarkers.contains(marker);
    }

    /** The earlier mapping of this holder by this visitor, or null. */
    public static DensityFunction mappedHolder(DensityFunction.Visitor visitor, Object holder) {
        Scope scope = CURRENT.get();
        if (scope == null)
            return null;
        Map<Object, DensityFunction> mapped = scope.holders.get(visitor);
        return mapped == null ? null : mapped.get(holder);
    }

    public static void rememberHolder(DensityFunction.Visitor visitor, Object holder, DensityFunction mapped) {
        Scope scope = CURRENT.get();
        if (scope != null && mapped != null)
            scope.holders.computeIfAbsent(visitor, key -> new IdentityHashMap<>()).put(holder, mapped);
    }

    private static final class Scope {
        private final Map<DensityFunction.Visitor, Map<Object, DensityFunction>> holders = new IdentityHashMap<>();
        private final Set<Object> ownedMarkers = Collections.newSetFromMap(new IdentityHashMap<>());
    }
}

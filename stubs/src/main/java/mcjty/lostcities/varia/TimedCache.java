// Stand-in for Lost Cities (mcjty.lostcities.varia.TimedCache): only the members this pack calls.
package mcjty.lostcities.varia;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;

/** A cache of computed values; Lost Cities ages entries by the lifetime, the stand-in keeps them until cleared. */
public class TimedCache<K, V> {
    private final IntSupplier lifetime;
    private final Map<K, V> entries = new HashMap<>();

    public TimedCache(IntSupplier lifetime) {
        this.lifetime = lifetime;
    }

    public void clear() {
        entries.clear();
    }

    public V get(K key) {
        return entries.get(key);
    }

    public void put(K key, V value) {
        entries.put(key, value);
    }

    public V computeIfAbsent(K key, Function<K, V> mappingFunction) {
        return entries.computeIfAbsent(key, mappingFunction);
    }
}

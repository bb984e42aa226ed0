// Stand-in for Minecraft 1.21.1 (net.minecraft.core.IdMapper): a two-way map of values and consecutive int ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        // A repeated value keeps its old id; Minecraft assigns a new one.
        if (ids.putIfAbsent(value, values.size()) == null) values.add(value);
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

    public synchronized int size() {
        return values.size();
    }
}

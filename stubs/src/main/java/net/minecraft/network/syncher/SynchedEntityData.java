// Stand-in for Minecraft 1.21.1 (net.minecraft.network.syncher.SynchedEntityData): an entity's synced values as a real table (nothing is sent).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /** A new key for {@code owner}: ids count up along the class chain, as each class defines its keys once. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_IDS) {
            int id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer next = NEXT_IDS.get(c);
                if (next != null) {
                    id = next;
                    break;
                }
            }
            id = Math.max(id, NEXT_IDS.getOrDefault(owner, 0));
            NEXT_IDS.put(owner, id + 1);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[key.id()];
    }

    /**
     * Only stores the value, whereas Minecraft also marks it dirty and tells the entity of the
     * change.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        values[key.id()] = value;
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.putIfAbsent(key.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            }
            return this;
        }

        public SynchedEntityData build() {
            // Ids below the highest that were never defined stay null here, whereas Minecraft
            // throws for any such gap.
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(array);
        }
    }
}

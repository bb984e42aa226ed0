package de.quavero.settlements.runtime.economy;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Delivers a counted quantity of one item into a slot list: first onto matching stacks with room,
 * then into empty slots, one capacity at a time. Every write is read back; a slot that does not
 * read back what was written stops the inventory, and a stopped inventory takes no further
 * deliveries (its contents are no longer known).
 */
public final class CountedInventoryDelivery {
    private static final Map<Object, Boolean> STOPPED = Collections.synchronizedMap(new WeakHashMap<>());

    private CountedInventoryDelivery() {}

    public static boolean available(Object owner) {
        return owner != null && !STOPPED.containsKey(owner);
    }

    public static void stop(Object owner) {
        if (owner != null) STOPPED.put(owner, Boolean.TRUE);
    }

    public static <T> Result insert(Slots<T> slots, Object owner, T prototype, int requested) {
        if (requested < 0) throw new IllegalArgumentException("negative delivery request");
        if (!available(owner) || requested == 0 || slots.count(prototype) <= 0) return new Result(0, requested);
        int capacity = Math.max(0, slots.capacity(prototype));
        int remaining = requested;
        try {
            for (int slot = 0; slot < slots.size() && remaining > 0; slot++) {
                T existing = slots.get(slot);
                if (slots.count(existing) <= 0 || !slots.canMerge(existing, prototype)) continue;
                int moved = Math.min(remaining, capacity - slots.count(existing));
                if (moved <= 0) continue;
                write(slots, owner, slot, slots.withCount(existing, slots.count(existing) + moved));
                remaining -= moved;
            }
            for (int slot = 0; slot < slots.size() && remaining > 0 && capacity > 0; slot++) {
                if (slots.count(slots.get(slot)) > 0) continue;
                int moved = Math.min(remaining, capacity);
                write(slots, owner, slot, slots.withCount(prototype, moved));
                remaining -= moved;
            }
        } finally {
            if (remaining != requested) slots.changed();
        }
        return new Result(requested - remaining, remaining);
    }

    private static <T> void write(Slots<T> slots, Object owner, int slot, T value) {
        slots.set(slot, value);
        if (!slots.same(slots.get(slot), value)) {
            stop(owner);
            throw new IllegalStateException("inventory slot " + slot + " did not read back the delivered stack");
        }
    }

    /** The slot list an inventory exposes to the algorithm. */
    public interface Slots<T> {
        int size();

        T get(int slot);

        void set(int slot, T value);

        T copy(T source);

        T withCount(T source, int count);

        int count(T source);

        int capacity(T source);

        boolean canMerge(T left, T right);

        boolean same(T left, T right);

        void changed();
    }

    public record Result(int inserted, int remainder) {}
}

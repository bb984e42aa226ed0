// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component.PatchedDataComponentMap): a stack's components: the prototype defaults plus its own patch.
package net.minecraft.core.component;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import java.util.Optional;

public final class PatchedDataComponentMap {
    private final DataComponentMap prototype;
    private final Reference2ObjectMap<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new Reference2ObjectArrayMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Reference2ObjectMap<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new Reference2ObjectArrayMap<>(patch));
    }

    /** The patched value, else the prototype's. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> patched = patch.get(type);
        return patched != null ? (T) patched.orElse(null) : prototype.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component (null removes it); returns the value it had. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        if (value == null) {
            remove(type);
        } else if (java.util.Objects.equals(value, prototype.get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    /** Removes a component: a prototype default is masked by an empty patch entry. */
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.get(type) != null) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return old;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAll(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) {
            set((DataComponentType) type, map.get(type));
        }
    }

    public void applyPatch(java.util.Map<DataComponentType<?>, Optional<?>> changes) {
        patch.putAll(changes);
    }

    /** The changes against the prototype: a present value overrides, an empty one removes. */
    public java.util.Map<DataComponentType<?>, Optional<?>> asPatch() {
        return new java.util.LinkedHashMap<>(patch);
    }

    public boolean isPatchEmpty() {
        return patch.isEmpty();
    }

    /** Every component present: the prototype's not removed, plus the patched ones. */
    public java.util.Map<DataComponentType<?>, Object> values() {
        java.util.Map<DataComponentType<?>, Object> values = new java.util.LinkedHashMap<>();
        prototype.keySet().forEach(type -> values.put(type, prototype.get(type)));
        patch.forEach((type, value) -> {
            if (value.isPresent()) values.put(type, value.get());
            else values.remove(type);
        });
        return values;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PatchedDataComponentMap map && values().equals(map.values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}

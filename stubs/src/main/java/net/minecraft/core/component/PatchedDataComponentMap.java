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
}

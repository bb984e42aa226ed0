// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries.BaseMappedRegistry): the alias table of a registry.
package net.neoforged.neoforge.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class BaseMappedRegistry<T> implements Registry<T> {
    protected final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (from.equals(to)) {
            throw new IllegalArgumentException("Alias " + from + " points to itself in " + key());
        }
        aliases.put(from, to);
    }

    @Override
    public ResourceLocation resolve(ResourceLocation name) {
        ResourceLocation current = name;
        for (int hops = 0; hops <= aliases.size(); hops++) {
            ResourceLocation next = aliases.get(current);
            if (next == null) {
                return current;
            }
            current = next;
        }
        throw new IllegalStateException("Alias cycle at " + name + " in " + key());
    }

    @Override
    public ResourceKey<T> resolve(ResourceKey<T> key) {
        ResourceLocation resolved = resolve(key.location());
        return resolved.equals(key.location()) ? key : ResourceKey.create(key(), resolved);
    }

    public Map<ResourceLocation, ResourceLocation> getAliases() {
        return Map.copyOf(aliases);
    }

    /** Drops the aliases; {@code full} also drops the entries (MappedRegistry). */
    protected void clear(boolean full) {
        aliases.clear();
    }
}

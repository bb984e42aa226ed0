// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources.MultiPackResourceManager): resources of several packs, later packs on top.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // This stub applies no pack filters; in Minecraft, a filter in a higher pack can hide a
        // resource that a lower pack holds.
        for (int i = packs.size() - 1; i >= 0; i--) {
            var supplier = packs.get(i).getResource(type, location);
            if (supplier != null) {
                return Optional.of(new Resource(packs.get(i), supplier));
            }
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        packs.forEach(p -> namespaces.addAll(p.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            var supplier = pack.getResource(type, location);
            if (supplier != null) {
                stack.add(new Resource(pack, supplier));
            }
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, supplier) -> {
                    // Every matching file is listed in this stub, .mcmeta files included;
                    // Minecraft reads a resource's .mcmeta as that resource's metadata, not as an
                    // entry of its own.
                    if (filter.test(id)) {
                        result.put(id, new Resource(pack, supplier));
                    }
                });
            }
        }
        return result;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}

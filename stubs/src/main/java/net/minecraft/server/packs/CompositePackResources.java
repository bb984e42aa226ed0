// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.CompositePackResources): a pack with overlays; the later overlay wins, the primary comes last.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class CompositePackResources implements PackResources {
    private final PackResources primaryPackResources;
    /** Lookup order: the overlays from the last to the first, then the primary. */
    private final List<PackResources> packResourcesStack;

    public CompositePackResources(PackResources primaryPackResources, List<PackResources> overlays) {
        this.primaryPackResources = primaryPackResources;
        List<PackResources> stack = new ArrayList<>(overlays.reversed());
        stack.add(primaryPackResources);
        this.packResourcesStack = List.copyOf(stack);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        for (PackResources pack : packResourcesStack) {
            IoSupplier<InputStream> resource = pack.getResource(type, id);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        Map<ResourceLocation, IoSupplier<InputStream>> found = new LinkedHashMap<>();
        for (PackResources pack : packResourcesStack.reversed()) {
            pack.listResources(type, namespace, path, found::put);
        }
        found.forEach(output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        packResourcesStack.forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public String packId() {
        return primaryPackResources.packId();
    }

    @Override
    public PackLocationInfo location() {
        return primaryPackResources.location();
    }

    @Override
    public void close() {
        packResourcesStack.forEach(PackResources::close);
    }
}

// Stand-in for NeoForge 21.1 (net.neoforged.fml.ModList): the mods the launcher found.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Holds the mod files and the containers by id, in insertion order; of replaces the one shared
 * instance that get returns.
 */
public final class ModList {
    private static ModList instance;
    private final List<IModFileInfo> files;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(List<IModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    /** Null until the launcher has read the mod files, as in the host. */
    public static ModList get() {
        return instance;
    }

    public static ModList of(List<IModFileInfo> files, Map<String, ModContainer> containers) {
        ModList list = new ModList(files);
        list.containers.putAll(containers);
        instance = list;
        return list;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public IModFileInfo getModFileById(String modId) {
        return getModContainerById(modId).map(c -> c.getModInfo().getOwningFile()).orElse(null);
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }

    public List<IModInfo> getMods() {
        return containers.values().stream().map(ModContainer::getModInfo).toList();
    }

    public int size() {
        return containers.size();
    }
}

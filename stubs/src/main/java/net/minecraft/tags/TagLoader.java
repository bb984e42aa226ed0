// Stand-in for Minecraft 1.21.1 (net.minecraft.tags.TagLoader): reads a registry's tag files from a resource manager and resolves them to values.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader<T> {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(TagLoader.class);
    private final Function<ResourceLocation, Optional<? extends T>> idToValue;
    private final String directory;

    public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    /** The entries of every tag file under the directory, pack by pack; a file with replace drops the entries before it. */
    public Map<ResourceLocation, List<EntryWithSource>> load(ResourceManager resources) {
        Map<ResourceLocation, List<EntryWithSource>> result = new LinkedHashMap<>();
        for (ResourceLocation file : resources.listResources(directory, id -> id.getPath().endsWith(".json")).keySet()) {
            String path = file.getPath();
            ResourceLocation tag = file.withPath(path.substring(directory.length() + 1, path.length() - ".json".length()));
            for (Resource resource : resources.getResourceStack(file)) {
                try (Reader in = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    List<EntryWithSource> entries = result.computeIfAbsent(tag, k -> new ArrayList<>());
                    // Entries go into the tag as each value is read, so a value that throws keeps
                    // this file's replace and the values before it in effect; the game decodes the
                    // whole file first and takes nothing from a file that fails.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        boolean object = value.isJsonObject();
                        String entry = object ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        boolean required = !object || !value.getAsJsonObject().has("required")
                                || value.getAsJsonObject().get("required").getAsBoolean();
                        entries.add(new EntryWithSource(entry, required, resource.sourcePackId()));
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tag, file, resource.sourcePackId(), e);
                }
            }
        }
        return result;
    }

    /** Each tag's values, nested tags expanded; a tag with a missing required entry or in a cycle is left out. */
    public Map<ResourceLocation, Collection<T>> build(Map<ResourceLocation, List<EntryWithSource>> entries) {
        Map<ResourceLocation, Collection<T>> built = new LinkedHashMap<>();
        for (ResourceLocation tag : entries.keySet()) resolve(tag, entries, built, new LinkedHashSet<>());
        built.values().removeIf(java.util.Objects::isNull);
        return built;
    }

    private Collection<T> resolve(ResourceLocation tag, Map<ResourceLocation, List<EntryWithSource>> entries,
            Map<ResourceLocation, Collection<T>> built, Set<ResourceLocation> visiting) {
        if (built.containsKey(tag)) return built.get(tag);
        if (!entries.containsKey(tag) || !visiting.add(tag)) return null;
        Set<T> values = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (EntryWithSource entry : entries.get(tag)) {
            Collection<? extends T> found;
            if (entry.entry().startsWith("#")) {
                found = resolve(ResourceLocation.parse(entry.entry().substring(1)), entries, built, visiting);
            } else {
                found = idToValue.apply(ResourceLocation.parse(entry.entry())).<Collection<? extends T>>map(List::of).orElse(null);
            }
            if (found != null) values.addAll(found);
            else if (entry.required()) missing.add(entry.entry() + " (from " + entry.source() + ")");
        }
        visiting.remove(tag);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", tag, missing);
            built.put(tag, null);
            return null;
        }
        built.put(tag, values);
        return values;
    }

    /** One tag entry as written ("id" or "#tag"), whether it must resolve, and the pack it came from. */
    public record EntryWithSource(String entry, boolean required, String source) {
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.model.BlockStateModelLoader): matches each block's blockstate files (assets/<ns>/blockstates/<path>.json of the client resources) to its states: the models each state's variant or multipart parts name. The variant lambda is the ninth of loadBlockStateDefinitions (lambda$loadBlockStateDefinitions$8), as in the host, where b7_leistung's ModellZuordnungMixin hooks its state filter.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.Reader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import org.slf4j.Logger;

/**
 * Keeps only model ids for each state's location, whereas Minecraft builds unbaked variant and
 * multipart models from the same files.
 */
public class BlockStateModelLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final FileToIdConverter BLOCKSTATE_LISTER = FileToIdConverter.json("blockstates");
    private final ResourceManager resources;
    /** The models of each state's model location, in the order the files name them. */
    private final Map<ModelResourceLocation, List<ResourceLocation>> models = new LinkedHashMap<>();

    public BlockStateModelLoader(ResourceManager resources) {
        this.resources = resources;
    }

    /** Loads the blockstate files of every registered block. */
    public void loadAllBlockStates() {
        for (Block block : BuiltInRegistries.BLOCK) {
            loadBlockStateDefinitions(BuiltInRegistries.BLOCK.getKey(block), block.getStateDefinition());
        }
    }

    public Map<ModelResourceLocation, List<ResourceLocation>> models() {
        return models;
    }

    private void loadBlockStateDefinitions(ResourceLocation id, StateDefinition<Block, BlockState> definition) {
        List<BlockState> states = definition.getPossibleStates();
        Map<BlockState, ModelResourceLocation> locations = new IdentityHashMap<>();
        states.forEach(state -> locations.put(state, BlockModelShaper.stateToModelLocation(state)));
        ResourceLocation file = BLOCKSTATE_LISTER.idToFile(id);
        List<JsonObject> jsons = resources.getResourceStack(file).stream()
                .map(resource -> read(file, resource))
                .filter(json -> json != null && (json.has("variants") || json.has("multipart")))
                .toList();
        // A state that no file covers gets no entry in models here, whereas Minecraft gives it the
        // missing model.
        for (JsonObject json : jsons) {
            if (json.has("multipart")) {
                json.getAsJsonArray("multipart").forEach(part -> {
                    JsonObject when = part.getAsJsonObject().getAsJsonObject("when");
                    ResourceLocation model = modelOf(part.getAsJsonObject().get("apply"));
                    states.stream().filter(state -> when == null || matches(definition, when, state))
                            .forEach(state -> models.computeIfAbsent(locations.get(state), location -> new ArrayList<>()).add(model));
                });
            }
            if (json.has("variants")) {
                Map<String, ResourceLocation> variants = new LinkedHashMap<>();
                json.getAsJsonObject("variants").entrySet().forEach(entry -> variants.put(entry.getKey(), modelOf(entry.getValue())));
                variants.forEach((variantName, model) -> {
                    try {
                        states.stream().filter(predicate(definition, variantName))
                                .forEach(state -> models.put(locations.get(state), List.of(model)));
                    } catch (RuntimeException e) {
                        LOGGER.warn("Unable to load variant {} of {}: {}", variantName, id, e.getMessage());
                    }
                });
            }
        }
    }

    private static JsonObject read(ResourceLocation file, Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.warn("Failed to load blockstate definition {} from pack {}: {}", file, resource.sourcePackId(), e.toString());
            return null;
        }
    }

    /** The model a variant or part applies: {"model": id}, or the first of a weighted list. */
    private static ResourceLocation modelOf(JsonElement element) {
        // Minecraft keeps every entry of a weighted list with its weight, plus each entry's x, y
        // and uvlock, but all of those are dropped here.
        JsonObject model = element.isJsonArray() ? element.getAsJsonArray().get(0).getAsJsonObject() : element.getAsJsonObject();
        return ResourceLocation.parse(model.get("model").getAsString());
    }

    /** The states a variant such as "facing=north,lit=true" names ("" names every state). */
    private static Predicate<BlockState> predicate(StateDefinition<Block, BlockState> definition, String variant) {
        Map<Property<?>, Comparable<?>> values = new IdentityHashMap<>();
        for (String pair : variant.split(",")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            Property<?> property = definition.getProperty(parts[0]);
            Optional<?> value = property == null || parts.length < 2 ? Optional.empty() : property.getValue(parts[1]);
            if (value.isEmpty()) throw new RuntimeException("Unknown value: '" + pair + "' for blockstate: " + definition.getOwner());
            values.put(property, (Comparable<?>) value.get());
        }
        return state -> values.entrySet().stream().allMatch(e -> state.getValue(e.getKey()).equals(e.getValue()));
    }

    /** A multipart condition: {"OR": [...]}, {"AND": [...]} or property values ("a|b" any of them). */
    private static boolean matches(StateDefinition<Block, BlockState> definition, JsonObject when, BlockState state) {
        if (when.has("OR")) {
            for (JsonElement each : when.getAsJsonArray("OR")) if (matches(definition, each.getAsJsonObject(), state)) return true;
            return false;
        }
        if (when.has("AND")) {
            for (JsonElement each : when.getAsJsonArray("AND")) if (!matches(definition, each.getAsJsonObject(), state)) return false;
            return true;
        }
        // An empty condition matches every state here, whereas Minecraft rejects it as a selector
        // with no elements.
        for (Map.Entry<String, JsonElement> entry : when.entrySet()) {
            Property<?> property = definition.getProperty(entry.getKey());
            // Values are compared as written, whereas Minecraft also reads a leading ! as negation
            // and throws on an unknown property, which here only fails the condition.
            if (property == null || !List.of(entry.getValue().getAsString().split("\\|")).contains(valueName(state, property))) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}

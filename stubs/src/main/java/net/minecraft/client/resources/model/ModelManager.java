// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.model.ModelManager): the baked models by id (the stand-in bakes none; mods' results can be put in).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    /** The baked model, or null when none was baked under the id. */
    public BakedModel getModel(ModelResourceLocation id) {
        return models.get(id);
    }

    public Map<ModelResourceLocation, BakedModel> models() {
        return models;
    }
}

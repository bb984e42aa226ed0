// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.block.BlockModelShaper): the model id of each block state.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockModelShaper {
    private BlockModelShaper() {
    }

    /** The block's id with the state's properties as the variant, sorted by name ("axis=y,lit=false"). */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        Map<String, String> values = new TreeMap<>();
        for (Property<?> property : state.getProperties()) values.put(property.getName(), name(state, property));
        StringBuilder variant = new StringBuilder();
        values.forEach((k, v) -> variant.append(variant.length() == 0 ? "" : ",").append(k).append('=').append(v));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant.toString());
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}

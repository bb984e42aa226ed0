// Stand-in for Lost Cities (mcjty.lostcities.varia.Tools): only the members this pack calls.
package mcjty.lostcities.varia;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class Tools {
    private Tools() {
    }

    /** A block state written as {@code id[prop=value,...]}. */
    public static BlockState stringToState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                for (Property<?> property : state.getProperties()) {
                    if (property.getName().equals(kv[0])) {
                        state = with(state, property, kv[1]);
                    }
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    public static boolean hasTag(Block block, TagKey<Block> tag) {
        return block.defaultBlockState().is(tag);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.commands.arguments.blocks.BlockStateParser): parses and writes "ns:block[prop=value,...]".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** The block and the properties the text names; NBT ("{...}") is refused unless {@code allowNbt}, and the stand-in never reads it. */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        int brace = text.indexOf('{');
        int idEnd = bracket >= 0 ? bracket : brace >= 0 ? brace : text.length();
        ResourceLocation id = ResourceLocation.tryParse(text.substring(0, idEnd));
        if (id == null) throw error("Invalid block id: " + text);
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> error("Unknown block id: " + id)).value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        int rest = idEnd;
        if (bracket >= 0 && bracket == idEnd) {
            int close = text.indexOf(']', bracket);
            if (close < 0) throw error("Unclosed block properties: " + text);
            String inner = text.substring(bracket + 1, close).trim();
            for (String pair : inner.isEmpty() ? new String[0] : inner.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw error("Expected property=value: " + pair);
                Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
                if (property == null) throw error("Unknown property " + kv[0] + " of " + id);
                if (properties.containsKey(property)) throw error("Duplicate property " + kv[0] + " of " + id);
                state = with(state, property, kv[1].trim(), properties);
            }
            rest = close + 1;
        }
        String tail = text.substring(rest).trim();
        // With allowNbt, nothing from '{' onward is checked, so malformed NBT passes here, while
        // the game's parser reads the compound and fails on bad input.
        if (!tail.isEmpty() && !(allowNbt && tail.startsWith("{"))) throw error("Unexpected trailing input: " + tail);
        return new BlockResult(state, Map.copyOf(properties), null);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
            Map<Property<?>, Comparable<?>> properties) throws CommandSyntaxException {
        T parsed = property.getValue(value).orElse(null);
        if (parsed == null) throw error("Invalid value " + value + " for property " + property.getName());
        properties.put(property, parsed);
        return state.setValue(property, parsed);
    }

    /** The block id, then every property of the state as "[name=value,...]" in the state's own order. */
    public static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getProperties().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Property<?> property : state.getProperties()) {
                if (!first) out.append(',');
                first = false;
                out.append(property.getName()).append('=').append(name(state, property));
            }
            out.append(']');
        }
        return out.toString();
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static CommandSyntaxException error(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).create();
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}

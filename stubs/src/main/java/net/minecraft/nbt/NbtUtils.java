// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt.NbtUtils): block states and data versions in NBT.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** {"Name": id, "Properties": {name: value}}; an unknown block reads as air, an unknown property value is skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        var holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            for (String name : properties.getAllKeys()) {
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property != null) state = with(state, property, properties.getString(name));
            }
        }
        return state;
    }

    /** {"Name": id, "Properties": {name: value}} (Properties only when the block has any). */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.contains("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : fallback;
    }

    /** The tag as SNBT text (typed suffixes b, s, L, f, d; arrays [B;..], [I;..], [L;..]). */
    public static String structureToSnbt(CompoundTag tag) {
        // Writes everything on one line, with keys in getAllKeys order and each key quoted, where
        // Minecraft first packs a structure template's palette and block data and then prints
        // indented text with sorted keys.
        StringBuilder out = new StringBuilder();
        writeSnbt(out, tag);
        return out.toString();
    }

    /** Reads SNBT text written by {@link #structureToSnbt}. */
    public static CompoundTag snbtToStructure(String snbt) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The parsed compound is returned as read, where Minecraft also unpacks the structure
        // template data that its structureToSnbt packs.
        int[] at = {0};
        try {
            Tag tag = readSnbt(snbt, at);
            skipSpace(snbt, at);
            if (!(tag instanceof CompoundTag compound) || at[0] != snbt.length()) throw new IllegalArgumentException("trailing data");
            return compound;
        } catch (RuntimeException invalid) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage(
                    "Invalid SNBT at " + at[0] + ": " + invalid.getMessage())).create();
        }
    }

    private static void writeSnbt(StringBuilder out, Tag tag) {
        switch (tag) {
            case CompoundTag compound -> {
                out.append('{');
                boolean first = true;
                for (String key : compound.getAllKeys()) {
                    if (!first) out.append(',');
                    first = false;
                    quote(out, key);
                    out.append(':');
                    writeSnbt(out, compound.get(key));
                }
                out.append('}');
            }
            case ListTag list -> {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    writeSnbt(out, list.get(i));
                }
                out.append(']');
            }
            case StringTag string -> quote(out, string.getAsString());
            case ByteTag number -> out.append(number.getAsByte()).append('b');
            case ShortTag number -> out.append(number.getAsShort()).append('s');
            case IntTag number -> out.append(number.getAsInt());
            case LongTag number -> out.append(number.getAsLong()).append('L');
            case FloatTag number -> out.append(number.getAsFloat()).append('f');
            case DoubleTag number -> out.append(number.getAsDouble()).append('d');
            case ByteArrayTag array -> {
                out.append("[B;");
                byte[] data = array.getAsByteArray();
                for (int i = 0; i < data.length; i++) out.append(i > 0 ? "," : "").append(data[i]).append('b');
                out.append(']');
            }
            case IntArrayTag array -> {
                out.append("[I;");
                int[] data = array.getAsIntArray();
                for (int i = 0; i < data.length; i++) out.append(i > 0 ? "," : "").append(data[i]);
                out.append(']');
            }
            case LongArrayTag array -> {
                out.append("[L;");
                long[] data = array.getAsLongArray();
                for (int i = 0; i < data.length; i++) out.append(i > 0 ? "," : "").append(data[i]).append('L');
                out.append(']');
            }
            default -> throw new IllegalArgumentException("unsupported tag " + tag.getClass().getSimpleName());
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"').append(text.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }

    private static Tag readSnbt(String s, int[] at) {
        skipSpace(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            at[0]++;
            CompoundTag compound = new CompoundTag();
            skipSpace(s, at);
            if (s.charAt(at[0]) == '}') { at[0]++; return compound; }
            while (true) {
                skipSpace(s, at);
                String key = s.charAt(at[0]) == '"' ? readQuoted(s, at) : readBare(s, at);
                skipSpace(s, at);
                expect(s, at, ':');
                compound.put(key, readSnbt(s, at));
                skipSpace(s, at);
                if (s.charAt(at[0]) == ',') { at[0]++; continue; }
                expect(s, at, '}');
                return compound;
            }
        }
        if (c == '[') {
            at[0]++;
            if (at[0] + 1 < s.length() && s.charAt(at[0] + 1) == ';') {
                char kind = s.charAt(at[0]);
                at[0] += 2;
                java.util.List<Long> values = new java.util.ArrayList<>();
                skipSpace(s, at);
                while (s.charAt(at[0]) != ']') {
                    String number = readBare(s, at);
                    values.add(Long.parseLong(number.replaceAll("[bBlL]$", "")));
                    skipSpace(s, at);
                    if (s.charAt(at[0]) == ',') at[0]++;
                    skipSpace(s, at);
                }
                at[0]++;
                return switch (kind) {
                    case 'B' -> new ByteArrayTag(values.stream().map(Long::byteValue).toList());
                    case 'I' -> new IntArrayTag(values.stream().map(Long::intValue).toList());
                    case 'L' -> new LongArrayTag(values);
                    default -> throw new IllegalArgumentException("unknown array type " + kind);
                };
            }
            ListTag list = new ListTag();
            skipSpace(s, at);
            if (s.charAt(at[0]) == ']') { at[0]++; return list; }
            while (true) {
                list.add(readSnbt(s, at));
                skipSpace(s, at);
                if (s.charAt(at[0]) == ',') { at[0]++; continue; }
                expect(s, at, ']');
                return list;
            }
        }
        if (c == '"') return StringTag.valueOf(readQuoted(s, at));
        String bare = readBare(s, at);
        char suffix = Character.toLowerCase(bare.charAt(bare.length() - 1));
        String digits = bare.substring(0, bare.length() - 1);
        return switch (suffix) {
            case 'b' -> ByteTag.valueOf(Byte.parseByte(digits));
            case 's' -> ShortTag.valueOf(Short.parseShort(digits));
            case 'l' -> LongTag.valueOf(Long.parseLong(digits));
            case 'f' -> FloatTag.valueOf(Float.parseFloat(digits));
            case 'd' -> DoubleTag.valueOf(Double.parseDouble(digits));
            // Any other bare word has to be a number, so an unquoted string or true and false
            // fails here, where Minecraft's TagParser reads them as a string and as byte 1 or 0.
            default -> bare.contains(".") ? DoubleTag.valueOf(Double.parseDouble(bare)) : IntTag.valueOf(Integer.parseInt(bare));
        };
    }

    private static String readQuoted(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder out = new StringBuilder();
        while (s.charAt(at[0]) != '"') {
            char c = s.charAt(at[0]++);
            out.append(c == '\\' ? s.charAt(at[0]++) : c);
        }
        at[0]++;
        return out.toString();
    }

    private static String readBare(String s, int[] at) {
        int start = at[0];
        while (at[0] < s.length() && (Character.isLetterOrDigit(s.charAt(at[0])) || "-_.+".indexOf(s.charAt(at[0])) >= 0)) at[0]++;
        if (start == at[0]) throw new IllegalArgumentException("expected a value");
        return s.substring(start, at[0]);
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static void expect(String s, int[] at, char wanted) {
        if (s.charAt(at[0]) != wanted) throw new IllegalArgumentException("expected '" + wanted + "'");
        at[0]++;
    }
}

/*
 * Rewrites NBT from newer game data down to the 1.21.1 data version. Block, item, entity and
 * block-entity ids are looked up in Catalog211RemapTable, block state properties are filtered
 * against the running block registry, and text values are turned into JSON strings.
 * convertStructure is the main entry: it checks and restamps DataVersion, remaps every palette,
 * then converts block-entity nbt in blocks and entity nbt in entities, reaching nested item stacks
 * through walkItems and convertComponents. The palette pass must run before the blocks pass,
 * because it records, by index in the first palette, the new names and shelf states that the
 * blocks pass reads.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** NBT transformation of data newer than 1.21.1 down to the 1.21.1 data version. */
public final class Catalog211Remap {
    /**
     * Version written onto converted roots; any DataVersion strictly above it counts as newer and
     * triggers conversion.
     */
    public static final int DATA_VERSION = 3955;
    private static final String CHISELED_BOOKSHELF = "minecraft:chiseled_bookshelf";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * In text compounds these style keys become JSON booleans when stored as integer tags; float
     * and double values fall through to plain numbers.
     */
    private static final Set<String> BOOL_KEYS = Set.of("bold", "italic", "underlined", "strikethrough", "obfuscated", "interpret");
    /**
     * Components whose whole value is a text tree that gets flattened into one JSON string.
     */
    private static final Set<String> FLAT_TEXT = Set.of("minecraft:custom_name", "minecraft:item_name");
    /**
     * Each pair is newer furnace key, then older key; the value is moved from the first to the
     * second as a short.
     */
    private static final String[][] FURNACE_KEYS = {{"lit_time_remaining", "BurnTime"}, {"cooking_time_spent", "CookTime"}, {"cooking_total_time", "CookTimeTotal"}};

    private Catalog211Remap() {}

    /**
     * Adds the minecraft namespace only for lookups, e.g. "stone" becomes "minecraft:stone" while
     * "mod:x" stays; the public helpers below still return an unmapped id exactly as it was given,
     * without the namespace.
     */
    private static String full(String id) { return id.indexOf(':') < 0 ? "minecraft:" + id : id; }
    public static String blockId(String id) { String out = Catalog211RemapTable.BLOCKS.get(full(id)); return out == null ? id : out; }
    public static String itemId(String id) { String out = Catalog211RemapTable.ITEMS.get(full(id)); return out == null ? id : out; }
    public static String entityId(String id) { String out = Catalog211RemapTable.ENTITIES.get(full(id)); return out == null ? id : out; }

    /**
     * BLOCK_ENTITY has no helper of its own, so its lookup is inline; any other kind is returned
     * unchanged.
     */
    public static String registryId(CatalogRegistryType kind, String id) {
        return switch (kind) {
            case BLOCK -> blockId(id);
            case ITEM -> itemId(id);
            case ENTITY -> entityId(id);
            case BLOCK_ENTITY -> { String out = Catalog211RemapTable.BLOCK_ENTITIES.get(full(id)); yield out == null ? id : out; }
            default -> id;
        };
    }

    /**
     * False when DataVersion is missing or not numeric, so untagged data is treated as not newer
     * and left alone.
     */
    public static boolean isNewerThan1211(CompoundTag root) {
        return root.get("DataVersion") instanceof NumericTag n && n.getAsInt() > DATA_VERSION;
    }

    /**
     * Map one block to the 1.21.1 id & the properties that still exist on it.
     */
    private static Map.Entry<String, Map<String, String>> state(String oldId,
            Map<String, String> properties) {
        // A null result means the block is not in the table; callers then leave that entry
        // untouched.
        String id = Catalog211RemapTable.BLOCKS.get(full(oldId));
        if (id == null) return null;
        Map<String, String> kept = new LinkedHashMap<>();
        // A property survives only if the target block in the running registry defines a property
        // of that name and accepts the value; an unparseable id or air keeps no properties at all.
        ResourceLocation location = ResourceLocation.tryParse(id);
        Block block = location == null ? null : BuiltInRegistries.BLOCK.get(location);
        if (block != null && !"minecraft:air".equals(id)) {
            for (var entry : properties.entrySet()) {
                Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
                if (property != null && property.getValue(entry.getValue()).isPresent()) {
                    kept.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The chiseled bookshelf keeps only facing, because its slot occupancy is rebuilt in
        // convertStructure from the stored items.
        if (CHISELED_BOOKSHELF.equals(id)) kept.keySet().retainAll(Set.of("facing"));
        return Map.entry(id, kept);
    }

    /**
     * String tags give their text; any other tag is stored in its toString form. A missing
     * Properties compound gives an empty map.
     */
    private static Map<String, String> properties(CompoundTag entry) {
        Map<String, String> result = new LinkedHashMap<>();
        if (entry.get("Properties") instanceof CompoundTag props) {
            for (String key : props.getAllKeys()) {
                Tag value = props.get(key);
                result.put(key, value instanceof StringTag s ? s.getAsString() : String.valueOf(value));
            }
        }
        return result;
    }

    /**
     * Parses "id[props]{nbt}"; null and tag references starting with # are returned as they are.
     * For example, "a[facing=north,bogus=1]{x:1}", with a mapped to a block b that has facing,
     * becomes "b[facing=north]{x:1}".
     */
    public static String blockStateString(String input) {
        if (input == null || input.startsWith("#")) return input;
        int attrs = input.indexOf('['), nbt = input.indexOf('{');
        // A [ that appears after { belongs to the nbt part, so it is not treated as the property
        // list.
        if (nbt >= 0 && attrs > nbt) attrs = -1;
        int end = attrs >= 0 ? attrs : nbt >= 0 ? nbt : input.length();
        String id = input.substring(0, end);
        // Unmapped ids return the input untouched, spacing included.
        if (!Catalog211RemapTable.BLOCKS.containsKey(full(id))) return input;
        Map<String, String> props = new LinkedHashMap<>();
        String suffix = "";
        boolean hadAttrs = false;
        if (attrs >= 0) {
            int close = input.indexOf(']', attrs);
            // An unclosed property list makes the whole string unchanged.
            if (close < 0) return input;
            hadAttrs = true;
            for (String part : input.substring(attrs + 1, close).split(",")) {
                int eq = part.indexOf('=');
                // Parts without = or starting with = are skipped; keys and values are trimmed.
                if (eq > 0) props.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            // Everything after ], including any nbt, is carried over as it is.
            suffix = input.substring(close + 1);
        } else if (nbt >= 0) suffix = input.substring(nbt);
        var converted = state(id, props);
        StringBuilder out = new StringBuilder(converted.getKey());
        // Brackets are written when the input had them even if every property was dropped, so
        // "a[]" becomes "b[]"; no brackets are added otherwise.
        if (!converted.getValue().isEmpty() || hadAttrs) {
            out.append('[');
            boolean first = true;
            for (var entry : converted.getValue().entrySet()) {
                if (!first) out.append(',');
                out.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
            out.append(']');
        }
        return out.append(suffix).toString();
    }

    /**
     * Converts a structure newer than 1.21.1 in place; other tags are returned unchanged.
     */
    public static CompoundTag convertStructure(CompoundTag root) {
        // The root is converted in place; null or not-newer roots come back unchanged.
        if (root == null || !isNewerThan1211(root)) return root;
        root.putInt("DataVersion", DATA_VERSION);
        // "palette" is added first, so index 0 is that list when present, otherwise the first list
        // inside "palettes".
        List<ListTag> palettes = new ArrayList<>();
        if (root.get("palette") instanceof ListTag palette) palettes.add(palette);
        if (root.get("palettes") instanceof ListTag all) for (Tag tag : all)
            if (tag instanceof ListTag palette) palettes.add(palette);

        // Both maps are keyed by index in the first palette only: oldShelf holds kept properties
        // of old *_shelf entries now mapped to the chiseled bookshelf, and oldName holds the new
        // id of each converted entry.
        Map<Integer, Map<String, String>> oldShelf = new HashMap<>();
        Map<Integer, String> oldName = new HashMap<>();
        for (int p = 0; p < palettes.size(); p++) {
            ListTag palette = palettes.get(p);
            for (int i = 0; i < palette.size(); i++) {
                // Non-compound entries and entries without a string Name are skipped; unmapped
                // names keep their Name and Properties and get no oldName entry.
                if (!(palette.get(i) instanceof CompoundTag entry)) continue;
                if (!(entry.get("Name") instanceof StringTag nameTag)) continue;
                String oldId = nameTag.getAsString();
                var converted = state(oldId, properties(entry));
                if (converted == null) continue;
                String id = converted.getKey();
                if (p == 0 && path(oldId).endsWith("_shelf") && CHISELED_BOOKSHELF.equals(id)) {
                    oldShelf.put(i, converted.getValue());
                }
                entry.putString("Name", id);
                // When no property survives, Properties is removed rather than left as an empty
                // compound.
                if (!converted.getValue().isEmpty()) {
                    CompoundTag props = new CompoundTag();
                    converted.getValue().forEach(props::putString);
                    entry.put("Properties", props);
                } else entry.remove("Properties");
                if (p == 0) oldName.put(i, id);
            }
        }

        if (root.get("blocks") instanceof ListTag blocks) {
            ListTag shelfPalette = palettes.isEmpty() ? null : palettes.get(0);
            Map<String, Integer> stateIds = new HashMap<>();
            for (Tag tag : blocks) {
                if (!(tag instanceof CompoundTag block)) continue;
                // A missing state gives -1, which matches no palette index, so oldName yields null
                // and no shelf handling happens.
                int source = block.get("state") instanceof NumericTag n ? n.getAsInt() : -1;
                // convertBlockEntity returns false when the block-entity type cannot be mapped;
                // the nbt is then removed so the block carries no block entity.
                if (block.get("nbt") instanceof CompoundTag nbt
                        && !convertBlockEntity(nbt, oldName.get(source))) block.remove("nbt");
                // Shelves become chiseled bookshelves whose slot states follow the stored items.
                if (oldShelf.containsKey(source) && shelfPalette != null) {
                    // Slots are read after the nbt was converted above, from the Slot number of
                    // each stored item.
                    Set<Integer> slots = new HashSet<>();
                    if (block.get("nbt") instanceof CompoundTag nbt && nbt.get("Items") instanceof ListTag items)
                        for (Tag item : items)
                            if (item instanceof CompoundTag it && it.get("Slot") instanceof NumericTag slot)
                                slots.add(slot.getAsInt());
                    // TreeMap sorts keys so the signature string is stable, letting identical
                    // shelf states share one new palette entry. E.g. facing=east with items in
                    // slots 0 and 3 gives slot_0 and slot_3 true and the other four false.
                    TreeMap<String, String> properties = new TreeMap<>(oldShelf.get(source));
                    properties.putIfAbsent("facing", "north");
                    // Only slots 0 to 5 are written; other Slot numbers have no effect.
                    for (int slot = 0; slot < 6; slot++)
                        properties.put("slot_" + slot + "_occupied", slots.contains(slot) ? "true" : "false");
                    String signature = properties.toString();
                    Integer id = stateIds.get(signature);
                    if (id == null) {
                        CompoundTag entry = new CompoundTag();
                        entry.putString("Name", CHISELED_BOOKSHELF);
                        CompoundTag props = new CompoundTag();
                        properties.forEach(props::putString);
                        entry.put("Properties", props);
                        // The new entry is appended to every palette; the first palette gets the
                        // original and the others get copies, so no two lists hold the same tag
                        // object.
                        for (ListTag other : palettes) other.add(other == shelfPalette ? entry : entry.copy());
                        id = shelfPalette.size() - 1;
                        stateIds.put(signature, id);
                    }
                    // The block now points at the new entry; the old shelf entry stays in the
                    // palette.
                    block.putInt("state", id);
                }
            }
        }
        if (root.get("entities") instanceof ListTag entities) {
            // Iterating backward keeps removals from shifting entries not yet visited.
            for (int i = entities.size() - 1; i >= 0; i--) {
                if (!(entities.get(i) instanceof CompoundTag entity)
                        || !(entity.get("nbt") instanceof CompoundTag nbt)) continue;
                // Entities whose id is in the minecraft namespace but unknown to the running
                // registry are dropped; other namespaces and entities without an nbt compound are
                // kept.
                if (nbt.get("id") instanceof StringTag id
                        && isUnknownMinecraft(BuiltInRegistries.ENTITY_TYPE, id.getAsString()))
                    entities.remove(i);
                else {
                    // A string name is also re-encoded, so "Bob" becomes the JSON string
                    // "\"Bob\"".
                    if (nbt.get("CustomName") instanceof Tag name && isTextLike(name))
                        nbt.putString("CustomName", jsonText(name));
                    walkItems(nbt);
                }
            }
        }
        return root;
    }

    private static String path(String id) {
        int index = id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }

    /**
     * True only for parseable ids in the minecraft namespace that the registry lacks; unparseable
     * ids give false and are kept.
     */
    private static boolean isUnknownMinecraft(Registry<?> registry, String id) {
        ResourceLocation key = ResourceLocation.tryParse(full(id));
        return key != null && "minecraft".equals(key.getNamespace()) && !registry.containsKey(key);
    }

    private static boolean isTextLike(Tag tag) {
        return tag instanceof CompoundTag || tag instanceof ListTag || tag instanceof StringTag;
    }

    /**
     * Returns false only when an unknown minecraft block-entity type has no replacement; blockId
     * is the converted palette name at the block's position and may be null.
     */
    private static boolean convertBlockEntity(CompoundTag entity, String blockId) {
        String id = entity.get("id") instanceof StringTag s ? full(s.getAsString()) : "";
        String path = path(id);
        if (!id.isEmpty() && id.startsWith("minecraft:")
                && isUnknownMinecraft(BuiltInRegistries.BLOCK_ENTITY_TYPE, id)) {
            String replacement = Catalog211RemapTable.BLOCK_ENTITIES.get(id);
            // With no table entry, a type not listed as dropped falls back to chest when the block
            // itself is now a chest.
            if (replacement == null && !Catalog211RemapTable.DROPPED_BLOCK_ENTITIES.contains(id)
                    && "minecraft:chest".equals(blockId))
                replacement = "minecraft:chest";
            if (replacement == null) return false;
            entity.putString("id", replacement);
            // The check uses the old path, so these edits apply only to block entities that were
            // shelves.
            if ("shelf".equals(path)) {
                entity.remove("align_items_to_bottom");
                entity.putInt("last_interacted_slot", -1);
            }
            // Later checks use the replacement's path, so a type remapped to a sign or furnace
            // still gets that handling.
            path = path(replacement);
        }
        // Every line of messages and filtered_messages on both sides becomes a JSON string.
        if (path.equals("sign") || path.equals("hanging_sign")) {
            for (String side : new String[]{"front_text", "back_text"}) {
                if (!(entity.get(side) instanceof CompoundTag text)) continue;
                for (String key : new String[]{"messages", "filtered_messages"}) {
                    if (!(text.get(key) instanceof ListTag messages)) continue;
                    ListTag converted = new ListTag();
                    for (Tag line : messages) converted.add(StringTag.valueOf(jsonText(line)));
                    text.put(key, converted);
                }
            }
        }
        // Each numeric newer key is moved to its older name as a clamped short, e.g. 40000 becomes
        // 32767; a non-numeric newer key is just removed, and lit_total_time is removed without a
        // counterpart.
        if (path.equals("furnace") || path.equals("blast_furnace") || path.equals("smoker")) {
            for (String[] keys : FURNACE_KEYS) {
                if (entity.get(keys[0]) instanceof NumericTag n) {
                    entity.remove(keys[0]);
                    entity.putShort(keys[1], (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, n.getAsInt())));
                } else entity.remove(keys[0]);
            }
            entity.remove("lit_total_time");
        }
        // Both spellings end up in CustomName; custom_name is handled second, so it overwrites
        // CustomName when both exist.
        for (String key : new String[]{"CustomName", "custom_name"}) {
            if (entity.get(key) instanceof Tag tag && isTextLike(tag)) {
                entity.putString("CustomName", jsonText(tag));
                if (!key.equals("CustomName")) entity.remove(key);
            }
        }
        if (entity.get("components") instanceof CompoundTag components) {
            convertComponents(components);
        }
        // components is skipped here because it was already converted above.
        for (String key : new ArrayList<>(entity.getAllKeys())) {
            if (!key.equals("components")) walkItems(entity.get(key));
        }
        return true;
    }

    /**
     * A compound with a string id and any of count, Count or components is treated as an item
     * stack; recursion then goes into every child except components, which convertItem already
     * handled.
     */
    private static void walkItems(Tag tag) {
        if (tag instanceof CompoundTag c) {
            if (c.get("id") instanceof StringTag && (c.contains("count") || c.contains("Count") || c.contains("components"))) {
                convertItem(c);
            }
            for (String key : new ArrayList<>(c.getAllKeys())) if (!key.equals("components")) walkItems(c.get(key));
        } else if (tag instanceof ListTag list) for (Tag child : list) if (child instanceof CompoundTag || child instanceof ListTag) walkItems(child);
    }

    /**
     * Only ids found in the table are rewritten; unknown ids stay.
     */
    private static void convertItem(CompoundTag item) {
        if (item.get("id") instanceof StringTag id) {
            String mapped = Catalog211RemapTable.ITEMS.get(full(id.getAsString()));
            if (mapped != null) item.putString("id", mapped);
        }
        if (item.get("components") instanceof CompoundTag components) convertComponents(components);
    }

    /**
     * The loop runs over a snapshot of the keys because entries are removed and replaced inside
     * it; a hide_tooltip key added here is not visited.
     */
    private static void convertComponents(CompoundTag components) {
        for (String key : new ArrayList<>(components.getAllKeys())) {
            Tag value = components.get(key);
            // A leading ! marks a removal entry; the lookup strips it, but any rewritten value
            // keeps the original key.
            String id = full(key.startsWith("!") ? key.substring(1) : key);
            // Unknown minecraft components are dropped; a tooltip_display with a nonzero
            // hide_tooltip flag leaves an empty hide_tooltip marker behind.
            if (isUnknownMinecraft(BuiltInRegistries.DATA_COMPONENT_TYPE, id)) {
                if (id.equals("minecraft:tooltip_display") && value instanceof CompoundTag display
                        && display.get("hide_tooltip") instanceof NumericTag flag && flag.getAsInt() != 0) {
                    components.put("minecraft:hide_tooltip", new CompoundTag());
                }
                components.remove(key);
                continue;
            }
            if (FLAT_TEXT.contains(id) && isTextLike(value)) components.putString(key, jsonText(value));
            else if (id.equals("minecraft:lore") && value instanceof ListTag lore) {
                ListTag out = new ListTag();
                for (Tag line : lore) out.add(StringTag.valueOf(jsonText(line)));
                components.put(key, out);
            } else if (id.equals("minecraft:written_book_content") && value instanceof CompoundTag book && book.get("pages") instanceof ListTag pages) {
                List<Tag> converted = new ArrayList<>();
                boolean hadFiltered = false;
                for (Tag page : pages) {
                    Tag unwrapped = unwrap(page);
                    if (unwrapped instanceof CompoundTag filtered && filtered.contains("raw")) {
                        CompoundTag out = new CompoundTag();
                        out.putString("raw", jsonText(filtered.get("raw")));
                        if (filtered.contains("filtered")) out.putString("filtered", jsonText(filtered.get("filtered")));
                        converted.add(out);
                        hadFiltered = true;
                    } else converted.add(StringTag.valueOf(jsonText(unwrapped)));
                }
                ListTag pageList = new ListTag();
                for (Tag page : converted) {
                    if (hadFiltered && page instanceof StringTag s) {
                        CompoundTag wrapped = new CompoundTag();
                        wrapped.put("raw", s);
                        pageList.add(wrapped);
                    } else pageList.add(page);
                }
                book.put("pages", pageList);
            } else if (id.equals("minecraft:custom_model_data") && value instanceof CompoundTag model) {
                // Kept only as a single whole-number float, turned into an int: floats [3.0]
                // becomes 3, while [3.5] or two values remove the component.
                if (model.get("floats") instanceof ListTag floats && floats.size() == 1
                        && floats.get(0) instanceof NumericTag n && n.getAsDouble() == Math.rint(n.getAsDouble()))
                    components.putInt(key, (int) n.getAsDouble());
                else components.remove(key);
            } else if (id.equals("minecraft:attribute_modifiers") && value instanceof ListTag modifiers) {
                // display is removed from each modifier, and the same list is then wrapped under
                // "modifiers".
                for (Tag modifier : modifiers) if (modifier instanceof CompoundTag c) c.remove("display");
                CompoundTag out = new CompoundTag();
                out.put("modifiers", modifiers);
                components.put(key, out);
            } else if ((id.equals("minecraft:enchantments") || id.equals("minecraft:stored_enchantments")) && value instanceof CompoundTag enchantments && !enchantments.contains("levels")) {
                CompoundTag out = new CompoundTag();
                out.put("levels", enchantments);
                components.put(key, out);
            }
        }
    }

    public static String jsonText(Tag tag) {
        return GSON.toJson(text(tag));
    }

    /**
     * Compounds whose only key is the empty string collapse to their value, repeatedly.
     */
    private static Tag unwrap(Tag tag) {
        while (tag instanceof CompoundTag c && c.size() == 1 && c.contains("")) tag = c.get("");
        return tag;
    }

    /**
     * Strings become JSON strings, numbers become their string form rather than JSON numbers,
     * lists become arrays, and compounds become objects with style keys and event keys rewritten;
     * a null tag gives JSON null.
     */
    private static JsonElement text(Tag input) {
        Tag tag = unwrap(input);
        if (tag == null) return JsonNull.INSTANCE;
        if (tag instanceof StringTag s) return new JsonPrimitive(s.getAsString());
        if (tag instanceof NumericTag n) return new JsonPrimitive(numberString(n));
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            for (Tag value : list) array.add(text(value));
            return array;
        }
        if (tag instanceof CompoundTag c) {
            JsonObject object = new JsonObject();
            for (String key : c.getAllKeys()) {
                Tag value = c.get(key);
                // E.g. bold:1b becomes "bold": true.
                if (BOOL_KEYS.contains(key) && value instanceof NumericTag n && !(value instanceof FloatTag) && !(value instanceof DoubleTag)) object.addProperty(key, n.getAsLong() != 0L);
                else if (key.equals("extra") || key.equals("with")) {
                    JsonArray array = new JsonArray();
                    if (value instanceof ListTag list) for (Tag child : list) array.add(text(child));
                    else array.add(text(value));
                    object.add(key, array);
                } else if (key.equals("separator")) object.add(key, text(value));
                else if (key.equals("shadow_color")) continue;
                else if (key.equals("click_event") && value instanceof CompoundTag event) {
                    JsonObject out = new JsonObject();
                    out.add("action", plain(event.get("action")));
                    Tag selected = first(event, "url", "command", "page", "path", "value");
                    out.addProperty("value", selected == null ? "" : pythonStr(selected));
                    object.add("clickEvent", out);
                } else if (key.equals("hover_event") && value instanceof CompoundTag event) {
                    JsonObject out = new JsonObject();
                    String action = event.get("action") instanceof StringTag a ? a.getAsString() : null;
                    out.add("action", plain(event.get("action")));
                    if ("show_text".equals(action)) {
                        Tag contents = first(event, "value", "contents");
                        out.add("contents", contents == null ? new JsonPrimitive("") : text(contents));
                    } else if ("show_item".equals(action)) {
                        JsonObject contents = new JsonObject();
                        for (String itemKey : event.getAllKeys()) {
                            if (itemKey.equals("id") || itemKey.equals("count") || itemKey.equals("components")) {
                                contents.add(itemKey, plain(event.get(itemKey)));
                            }
                        }
                        out.add("contents", contents);
                    } else if ("show_entity".equals(action)) {
                        JsonObject contents = new JsonObject();
                        contents.add("type", plain(event.get("id")));
                        contents.add("id", uuid(event.get("uuid")));
                        if (event.contains("name")) contents.add("name", text(event.get("name")));
                        out.add("contents", contents);
                    }
                    object.add("hoverEvent", out);
                } else object.add(key, plain(value));
            }
            return object;
        }
        return new JsonPrimitive(tag.getAsString());
    }

    /**
     * Keys are tried in the given order, so earlier keys win.
     */
    private static Tag first(CompoundTag tag, String... keys) {
        for (String key : keys) if (tag.contains(key)) return tag.get(key);
        return null;
    }

    /**
     * Strings come out raw, numbers through numberString, and anything else as compact JSON.
     */
    private static String pythonStr(Tag tag) {
        if (tag instanceof StringTag s) return s.getAsString();
        if (tag instanceof NumericTag n) return numberString(n);
        return GSON.toJson(plain(tag));
    }

    /**
     * Whole floats and doubles get ".0", e.g. 2.0f gives "2.0" and 2.5 gives "2.5"; NaN and
     * infinities go through Double.toString; integer tags print as plain longs.
     */
    private static String numberString(NumericTag value) {
        if (value instanceof FloatTag || value instanceof DoubleTag) {
            double number = value.getAsDouble();
            return number == Math.rint(number) && !Double.isInfinite(number)
                    ? ((long) number + ".0") : Double.toString(number);
        }
        return Long.toString(value.getAsLong());
    }

    /**
     * Each of the four ints prints as eight hex digits, with negatives in two's complement, and
     * the result is split 8-4-4-4-12; e.g. [0,0,0,1] gives "00000000-0000-0000-0000-000000000001".
     * Other shapes go through plain.
     */
    private static JsonElement uuid(Tag tag) {
        if (tag instanceof IntArrayTag ints && ints.getAsIntArray().length == 4) {
            int[] words = ints.getAsIntArray();
            StringBuilder hex = new StringBuilder();
            for (int word : words) hex.append(String.format("%08x", word));
            return new JsonPrimitive(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20));
        }
        return plain(tag);
    }

    /**
     * A direct mapping with no text rules: floats and doubles become JSON doubles, other numbers
     * become longs, and arrays, lists and compounds become JSON arrays and objects.
     */
    private static JsonElement plain(Tag tag) {
        if (tag == null) return JsonNull.INSTANCE;
        if (tag instanceof StringTag s) return new JsonPrimitive(s.getAsString());
        if (tag instanceof FloatTag || tag instanceof DoubleTag) return new JsonPrimitive(((NumericTag) tag).getAsDouble());
        if (tag instanceof NumericTag n) return new JsonPrimitive(n.getAsLong());
        if (tag instanceof ByteArrayTag array) { JsonArray out = new JsonArray(); for (byte value : array.getAsByteArray()) out.add(value); return out; }
        if (tag instanceof IntArrayTag array) { JsonArray out = new JsonArray(); for (int value : array.getAsIntArray()) out.add(value); return out; }
        if (tag instanceof LongArrayTag array) { JsonArray out = new JsonArray(); for (long value : array.getAsLongArray()) out.add(value); return out; }
        if (tag instanceof ListTag list) { JsonArray out = new JsonArray(); for (Tag value : list) out.add(plain(value)); return out; }
        if (tag instanceof CompoundTag c) { JsonObject out = new JsonObject(); for (String key : c.getAllKeys()) out.add(key, plain(c.get(key))); return out; }
        return new JsonPrimitive(tag.getAsString());
    }

    /**
     * The Optional is empty when there is nothing to convert; when present, it holds the same root
     * object, now changed in place.
     */
    public static Optional<CompoundTag> convertIfNewer(CompoundTag root) {
        return root != null && isNewerThan1211(root) ? Optional.of(convertStructure(root)) : Optional.empty();
    }
}

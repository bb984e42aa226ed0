/*
 * Reads the JSON file bundled at /assets/<modId>/b7port/item_properties.json on the class path.
 * For each predicate it finds, it registers one client item property function. The expected shape
 * is an items object mapping item ids to objects that map predicate ids to configs with a type
 * field. register defers the work through the setup event; registerNow parses the file and skips
 * unknown items and unsupported types with a warning. function turns each config into a function
 * that reads the stack at call time, using cmdList and indexMap as shared helpers.
 */
package com.ixnovik.cities.deko.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Registriert Item-Property-Pr&auml;dikate aus der mitgelieferten Datei
 * {@code assets/<modid>/b7port/item_properties.json}.
 */
public final class B7PortItemProperties {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Schl&uuml;ssel im Custom-Data-Compound f&uuml;r die cmd_*-Pr&auml;dikate. */
    public static final String CMD_KEY = "b7port_cmd";

    /**
     * Holds static helpers only and is never instantiated.
     */
    private B7PortItemProperties() { }

    /** Reiht die eigentliche Registrierung &uuml;ber {@code enqueueWork} auf den Hauptthread ein. */
    public static void register(FMLClientSetupEvent event, String modId) {
        event.enqueueWork(() -> registerNow(modId));
    }

    /** @return Zahl der registrierten Prädikate. */
    public static int registerNow(String modId) {
        // The leading slash makes getResourceAsStream resolve from the class path root instead of
        // this class's package.
        String resource = "/assets/" + modId + "/b7port/item_properties.json";
        // Declared outside the try so the catch can report how many predicates were registered
        // before a failure; those registrations stay in place.
        int registered = 0;
        try (InputStream in = B7PortItemProperties.class.getResourceAsStream(resource)) {
            if (in == null) {
                LOGGER.warn("B7Port item properties: {} not found", resource);
                return 0;
            }
            // A root that is not a JSON object makes getAsJsonObject throw, which ends in the
            // catch below.
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without items registers nothing and logs a count of 0.
            JsonObject items = root.has("items")
                    ? root.getAsJsonObject("items") : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                // An id that ResourceLocation.parse rejects throws and ends the whole load through
                // the catch, not just this entry.
                ResourceLocation itemId = ResourceLocation.parse(entry.getKey());
                if (!BuiltInRegistries.ITEM.containsKey(itemId)) {
                    LOGGER.warn("B7Port item properties: unknown item {}", itemId);
                    continue;
                }
                var item = BuiltInRegistries.ITEM.get(itemId);
                for (Map.Entry<String, JsonElement> predicate
                        : entry.getValue().getAsJsonObject().entrySet()) {
                    // A null result means function did not recognise the type string.
                    var fn = function(predicate.getValue().getAsJsonObject());
                    if (fn == null) {
                        LOGGER.warn("B7Port item properties: {} on {} has an unsupported type",
                                predicate.getKey(), itemId);
                        continue;
                    }
                    // The predicate key becomes the property name that item model overrides refer
                    // to.
                    ItemProperties.register(item,
                            ResourceLocation.parse(predicate.getKey()), fn);
                    registered++;
                }
            }
            LOGGER.info("B7Port item properties: registered {} predicates for {}", registered, modId);
            return registered;
        } catch (Exception e) {
            LOGGER.error("B7Port item properties: could not read {}", resource, e);
            return registered;
        }
    }

    /**
     * Switches on the type string, reads every config value once, and captures it in the returned
     * function, so the JSON is not consulted while rendering. Unknown types return null. A missing
     * type field throws instead. The lambda cases implement only unclampedCall, so the interface's
     * default call clamps their results to 0..1. The anonymous classes override call to skip that
     * clamp.
     */
    static ClampedItemPropertyFunction function(JsonObject cfg) {
        return switch (cfg.get("type").getAsString()) {
            // Maps a block-state property value on the stack to a number. Example: with property
            // facing and values {"north":0,"east":2}, a stack whose BLOCK_STATE has facing=east
            // yields 2.0. A missing component, property or unmapped value yields 0.
            case "block_state" -> {
                String property = cfg.get("property").getAsString();
                Map<String, Float> values = indexMap(cfg.getAsJsonObject("values"));
                yield new ClampedItemPropertyFunction() {
                    @Override
                    public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                        BlockItemStateProperties state = stack.get(DataComponents.BLOCK_STATE);
                        if (state == null) {
                            return 0f;
                        }
                        String value = state.properties().get(property);
                        Float index = value == null ? null : values.get(value);
                        return index == null ? 0f : index;
                    }

                    // Indices above 1 select their own overrides, so the number is not clamped.
                    @Override
                    public float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                        return unclampedCall(stack, level, entity, seed);
                    }
                };
            }
            case "has_component" -> {
                // The id is parsed once at load, but the component type is looked up on every
                // call, so an id that is not registered simply yields 0.
                ResourceLocation id = ResourceLocation.parse(cfg.get("component").getAsString());
                yield (stack, level, entity, seed) -> {
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    return type != null && stack.has(type) ? 1f : 0f;
                };
            }
            case "cmd_flag" -> {
                // Reads a byte from the flags list under CMD_KEY. Example: flags [0,1] with index
                // 1 yields 1.0, while index 5 is past the end and yields 0.
                int i = cfg.get("index").getAsInt();
                yield (stack, level, entity, seed) -> {
                    // getList returns only lists of the requested element type, so a flags list
                    // stored with another tag type reads as empty.
                    ListTag flags = cmdList(stack, "flags", Tag.TAG_BYTE);
                    return i < flags.size() && ((NumericTag) flags.get(i)).getAsByte() != 0
                            ? 1f : 0f;
                };
            }
            case "cmd_float" -> {
                // Returns the stored float at the index. Being a lambda, its result is clamped to
                // 0..1.
                int i = cfg.get("index").getAsInt();
                yield (stack, level, entity, seed) -> {
                    ListTag floats = cmdList(stack, "floats", Tag.TAG_FLOAT);
                    return i < floats.size() ? floats.getFloat(i) : 0f;
                };
            }
            case "cmd_string" -> {
                // Looks up the string at the index in values. Example: strings ["red","blue"],
                // index 1 and values {"blue":2} yield 2.0; an unknown string or a short list
                // yields 0.
                int i = cfg.get("index").getAsInt();
                Map<String, Float> values = indexMap(cfg.getAsJsonObject("values"));
                yield new ClampedItemPropertyFunction() {
                    @Override
                    public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                        ListTag strings = cmdList(stack, "strings", Tag.TAG_STRING);
                        Float index = i < strings.size() ? values.get(strings.getString(i)) : null;
                        return index == null ? 0f : index;
                    }

                    // As for block_state, indices above 1 are not clamped.
                    @Override
                    public float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                        return unclampedCall(stack, level, entity, seed);
                    }
                };
            }
            // Yields 1 only while this exact stack instance is the holder's item in use.
            case "using_item" -> (stack, level, entity, seed) ->
                    isUsing(stack, entity) ? 1f : 0f;
            case "use_ticks" -> {
                // Bisherige Benutzungsdauer in Ticks, geteilt durch den optionalen Divisor
                float divisor = cfg.has("divisor") ? cfg.get("divisor").getAsFloat() : 1f;
                yield (stack, level, entity, seed) -> isUsing(stack, entity)
                        ? (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / divisor
                        : 0f;
            }
            case "use_remaining" -> {
                // Remaining use ticks divided by the divisor, which defaults to 1.
                float divisor = cfg.has("divisor") ? cfg.get("divisor").getAsFloat() : 1f;
                yield (stack, level, entity, seed) -> isUsing(stack, entity)
                        ? entity.getUseItemRemainingTicks() / divisor : 0f;
            }
            case "crossbow_pull" -> (stack, level, entity, seed) -> {
                // No holder, an already loaded crossbow, or a different stack in use all yield 0.
                if (entity == null || CrossbowItem.isCharged(stack)
                        || entity.getUseItem() != stack) {
                    return 0f;
                }
                // Pull progress is elapsed ticks over the charge duration. Example: 10 of 25 ticks
                // gives 0.4.
                return (float) (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks())
                        / CrossbowItem.getChargeDuration(stack, entity);
            };
            case "crossbow_charged" -> (stack, level, entity, seed) ->
                    CrossbowItem.isCharged(stack) ? 1f : 0f;
            // Yields 1 when the loaded projectiles include a firework rocket.
            case "crossbow_firework" -> (stack, level, entity, seed) -> {
                ChargedProjectiles projectiles =
                        stack.get(DataComponents.CHARGED_PROJECTILES);
                return projectiles != null && projectiles.contains(Items.FIREWORK_ROCKET)
                        ? 1f : 0f;
            };
            // The raw damage value, unclamped. Example: a stack with 37 damage yields 37.0, not a
            // fraction of its durability.
            case "damage_raw" -> new ClampedItemPropertyFunction() {
                @Override
                public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    return stack.getDamageValue();
                }

                @Override
                public float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    return unclampedCall(stack, level, entity, seed);
                }
            };
            // The caller logs a warning and skips the predicate.
            default -> null;
        };
    }

    private static boolean isUsing(ItemStack stack, LivingEntity entity) {
        // The stack is compared by identity, so an equal copy of the stack in use does not count.
        return entity != null && entity.isUsingItem() && entity.getUseItem() == stack;
    }

    private static ListTag cmdList(ItemStack stack, String key, int type) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // With no custom data or no CMD_KEY compound, a fresh empty list is returned, so callers
        // only need their size check.
        if (data == null || !data.contains(CMD_KEY)) {
            return new ListTag();
        }
        return data.getUnsafe().getCompound(CMD_KEY).getList(key, type);
    }

    /**
     * A null object, such as an absent values field, gives an empty map, so every lookup yields 0.
     * A non-numeric value throws during registration.
     */
    private static Map<String, Float> indexMap(JsonObject json) {
        Map<String, Float> map = new HashMap<>();
        if (json != null) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getAsFloat());
            }
        }
        return map;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.LootTable): a loot table read from a data pack's
// loot_table/ JSON and rolled: weighted item entries in pools, the conditions survives_explosion, block_state_property and
// random_chance, the functions set_count and explosion_decay (only the parts the pack's tables use).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    /** A condition, seen with the roll's parameters and random. */
    private interface Condition extends BiPredicate<LootParams, RandomSource> {
    }

    private record CountFunction(int min, int max, List<Condition> conditions) {
    }

    private record Entry(ResourceLocation item, int weight, List<Condition> conditions, List<CountFunction> functions) {
    }

    private record Pool(int minRolls, int maxRolls, List<Entry> entries, List<Condition> conditions, List<CountFunction> functions) {
    }

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** The table of a data pack's JSON; an unknown entry, condition or function type is refused, as the host refuses the table. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement element : array(json, "pools")) {
            JsonObject pool = element.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : array(pool, "entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.get("type").getAsString();
                if (!type.equals("minecraft:item") && !type.equals("minecraft:empty")) throw new IllegalArgumentException("Unknown entry type " + type);
                entries.add(new Entry(type.equals("minecraft:item") ? ResourceLocation.parse(entry.get("name").getAsString()) : null,
                        entry.has("weight") ? entry.get("weight").getAsInt() : 1, conditions(entry), functions(entry)));
            }
            int[] rolls = range(pool.get("rolls"));
            pools.add(new Pool(rolls[0], rolls[1], entries, conditions(pool), functions(pool)));
        }
        return new LootTable(pools);
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    /** A constant number or a uniform {min, max}. */
    private static int[] range(JsonElement value) {
        if (value.isJsonPrimitive()) return new int[] {value.getAsInt(), value.getAsInt()};
        JsonObject uniform = value.getAsJsonObject();
        return new int[] {uniform.get("min").getAsInt(), uniform.get("max").getAsInt()};
    }

    private static List<Condition> conditions(JsonObject json) {
        List<Condition> conditions = new ArrayList<>();
        for (JsonElement element : array(json, "conditions")) {
            JsonObject condition = element.getAsJsonObject();
            String type = condition.get("condition").getAsString();
            conditions.add(switch (type) {
                // Without an explosion everything survives; in one, a drop survives with chance 1/radius.
                case "minecraft:survives_explosion" -> (params, random) -> {
                    Float radius = params.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                    return radius == null || random.nextFloat() <= 1.0F / radius;
                };
                case "minecraft:random_chance" -> {
                    float chance = condition.get("chance").getAsFloat();
                    yield (params, random) -> random.nextFloat() < chance;
                }
                case "minecraft:block_state_property" -> {
                    ResourceLocation block = ResourceLocation.parse(condition.get("block").getAsString());
                    JsonObject properties = condition.has("properties") ? condition.getAsJsonObject("properties") : new JsonObject();
                    yield (params, random) -> {
                        BlockState state = params.getParamOrNull(LootContextParams.BLOCK_STATE);
                        if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(block)) return false;
                        for (String name : properties.keySet()) {
                            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
                            if (property == null || !valueName(state, property).equals(properties.get(name).getAsString())) return false;
                        }
                        return true;
                    };
                }
                default -> throw new IllegalArgumentException("Unknown loot condition " + type);
            });
        }
        return conditions;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static List<CountFunction> functions(JsonObject json) {
        List<CountFunction> functions = new ArrayList<>();
        for (JsonElement element : array(json, "functions")) {
            JsonObject function = element.getAsJsonObject();
            String type = function.get("function").getAsString();
            // explosion_decay is accepted but never applied, even when an explosion radius is
            // given; in the game it keeps each item of the stack with chance 1/radius.
            if (type.equals("minecraft:set_count")) {
                int[] count = range(function.get("count"));
                functions.add(new CountFunction(count[0], count[1], conditions(function)));
            } else if (!type.equals("minecraft:explosion_decay")) {
                // Explosion decay only matters in an explosion, which the stand-in does not simulate.
                throw new IllegalArgumentException("Unknown loot function " + type);
            }
        }
        return functions;
    }

    private static boolean all(List<Condition> conditions, LootParams params, RandomSource random) {
        return conditions.stream().allMatch(c -> c.test(params, random));
    }

    private static ItemStack apply(ItemStack stack, List<CountFunction> functions, LootParams params, RandomSource random) {
        for (CountFunction f : functions) {
            // Always sets the count; set_count's add flag, which makes the game add to the current
            // count, is not read.
            if (all(f.conditions(), params, random)) stack.setCount(f.min() + random.nextInt(f.max() - f.min() + 1));
        }
        return stack;
    }

    /** The rolled stacks: each pool whose conditions hold rolls its count of times, picking one passing entry by weight. */
    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        RandomSource random = seed == 0L ? RandomSource.create() : RandomSource.create(seed);
        List<ItemStack> stacks = new ArrayList<>();
        for (Pool pool : pools) {
            if (!all(pool.conditions(), params, random)) continue;
            // bonus_rolls is not read: the game adds floor(bonus_rolls × luck) to the rolled
            // count.
            int rolls = pool.minRolls() + random.nextInt(pool.maxRolls() - pool.minRolls() + 1);
            for (int roll = 0; roll < rolls; roll++) {
                List<Entry> passing = pool.entries().stream().filter(e -> all(e.conditions(), params, random)).toList();
                // Weights leave out quality and luck; the game weighs each entry as
                // max(floor(weight + quality × luck), 0).
                int total = passing.stream().mapToInt(Entry::weight).sum();
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (Entry entry : passing) {
                    if ((pick -= entry.weight()) >= 0) continue;
                    if (entry.item() != null) {
                        ItemStack stack = apply(new ItemStack(BuiltInRegistries.ITEM.get(entry.item())), entry.functions(), params, random);
                        stack = apply(stack, pool.functions(), params, random);
                        // Stacks above their maximum size are kept whole, where the game splits
                        // them into full stacks.
                        if (!stack.isEmpty()) stacks.add(stack);
                    }
                    break;
                }
            }
        }
        return stacks;
    }

    /** Puts the rolled stacks into free slots of the container. */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        java.util.Iterator<ItemStack> rolled = getRandomItems(params, seed).iterator();
        // Fills the first empty slots in order and drops what does not fit; the game shuffles the
        // stacks into randomly chosen empty slots.
        for (int slot = 0; slot < container.getContainerSize() && rolled.hasNext(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                container.setItem(slot, rolled.next());
            }
        }
    }
}

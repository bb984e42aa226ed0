/*
 * Fills an old wardrobe's container with loot and chooses its open and close sounds. fill rolls
 * the wardrobe's own table and, when b7_loot is loaded, a tiered furniture table as well, all from
 * a seed built from the world seed, the position and the content. place and assign then spread the
 * stacks over random free slots, and applyQuality hands the filled contents to an external
 * progression API. resolve finds that API once by reflection and caches two Method fields that
 * start as null. Any call that fails clears its method, after which the fixed fallbacks are used.
 */
package com.ixnovik.cities.deko.block;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Wardrobe loot from the own tables, with optional tiering through the DTC Settlements loot progression API. */
public final class WardrobeLoot {
    private static final Logger LOGGER = LogUtils.getLogger();
    static final String IMMERSIVE = "b7_loot";
    private static final String PROGRESSION_API =
            "de.quavero.settlements.runtime.api.LootProgressionApi";
    /**
     * Set inside a finally block, so resolve makes only one lookup attempt, whether or not it
     * succeeds.
     */
    private static volatile boolean resolved;
    /**
     * Stays null when the API class is absent or incompatible, or after a call through it has
     * thrown. Callers then use tier 2 and skip applying quality.
     */
    private static volatile @Nullable Method rollTier;
    private static volatile @Nullable Method applyTiers;

    private WardrobeLoot() {}

    static ResourceKey<LootTable> ownTable(WardrobeContent content) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation
                .fromNamespaceAndPath("b7_cities", content.ownTable()));
    }

    /**
     * A "travel" profile at tier 3, for example, gives b7_loot:furniture/travel_tier_3.
     */
    static ResourceKey<LootTable> furnitureTable(WardrobeContent content, int tier) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation
                .fromNamespaceAndPath(IMMERSIVE, "furniture/" + content.profile() + "_tier_" + tier));
    }

    /**
     * The "travel" profile allows tiers up to 6, and every other profile stops at 5.
     */
    static int maximumTier(WardrobeContent content) { return "travel".equals(content.profile()) ? 6 : 5; }

    /**
     * Rolls the wardrobe's own table and, when b7_loot is loaded, a tiered furniture table, places the
     * stacks into free slots and then lets the progression API apply item quality.
     */
    static void fill(OldWardrobeBlockEntity wardrobe, ServerLevel level, ServerPlayer player, WardrobeContent content) {
        BlockPos pos = wardrobe.getBlockPos();
        // The world seed, position and content together fix the seed, so the same wardrobe always
        // rolls the same loot.
        long seed = level.getSeed() ^ pos.asLong() * -7046029254386353131L ^ content.getSerializedName().hashCode();
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withLuck(player.getLuck()).withParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.CHEST);
        // Copied into an ArrayList so that the furniture stacks can be added to it.
        List<ItemStack> stacks = new ArrayList<>(level.getServer().reloadableRegistries()
                .getLootTable(ownTable(content)).getRandomItems(params, seed));
        String host = "b7_cities/wardrobe/" + content.getSerializedName() + "/" + content.profile();
        if (ModList.get().isLoaded(IMMERSIVE)) {
            int tier = tier(player, pos, content, host);
            stacks.addAll(level.getServer().reloadableRegistries()
                    .getLootTable(furnitureTable(content, tier)).getRandomItems(params, seed * 31L + tier));
        }
        // The slot choice is also derived from the seed, so where the stacks land can be repeated
        // too.
        int dropped = place(stacks, wardrobe, RandomSource.create(seed ^ 0x5deece66dL));
        if (dropped > 0) LOGGER.debug("DTC old wardrobe {} at {}: {} rolled stacks did not fit the row",
                content.getSerializedName(), pos, dropped);
        // Runs after placement and reads the container itself, so items that were already in the
        // wardrobe are passed to the API as well.
        applyQuality(player, pos, wardrobe, content, host);
    }

    /** Puts non-empty stacks into random free slots, leaving occupied slots untouched; returns how many did not fit. */
    static int place(List<ItemStack> rolled, Container container, RandomSource random) {
        // Slots that already hold items are marked occupied and never overwritten. Empty rolled
        // stacks are dropped before any slot is assigned.
        boolean[] occupied = new boolean[container.getContainerSize()];
        for (int slot = 0; slot < occupied.length; slot++) occupied[slot] = !container.getItem(slot).isEmpty();
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : rolled) if (!stack.isEmpty()) stacks.add(stack);
        int[] assigned = assign(occupied, stacks.size(), random);
        int dropped = 0;
        for (int item = 0; item < assigned.length; item++) {
            // A slot of -1 from assign means the stack had nowhere to go; it is counted and then
            // discarded.
            if (assigned[item] < 0) dropped++;
            else container.setItem(assigned[item], stacks.get(item).copy());
        }
        return dropped;
    }

    /**
     * Each item takes a random slot from the free list, and that slot is removed so no two items
     * share it. With 3 free slots and 5 items, the last two get -1. free.remove is given an int,
     * so it removes by index and returns the slot number.
     */
    static int[] assign(boolean[] occupied, int rolled, RandomSource random) {
        List<Integer> free = new ArrayList<>();
        for (int slot = 0; slot < occupied.length; slot++) if (!occupied[slot]) free.add(slot);
        int[] assigned = new int[rolled];
        for (int item = 0; item < rolled; item++)
            assigned[item] = free.isEmpty() ? -1 : free.remove(random.nextInt(free.size()));
        return assigned;
    }

    /**
     * The API receives the ceiling and the host string. Its result is clamped to the range 1 to
     * ceiling, so a returned 9 for a non-travel profile becomes 5.
     */
    private static int tier(ServerPlayer player, BlockPos pos, WardrobeContent content, String host) {
        int ceiling = maximumTier(content);
        resolve();
        Method method = rollTier;
        if (method == null) return 2;
        try {
            Object value = method.invoke(null, player, pos, ceiling, 1, host);
            return Math.max(1, Math.min(ceiling, (int) value));
        } catch (RuntimeException | ReflectiveOperationException error) {
            LOGGER.error("DTC old wardrobe: DTC Settlements loot tier roll failed at {}", pos, error);
            rollTier = null;
            return 2;
        }
    }

    /**
     * Does nothing when the API method is unavailable or when the wardrobe is empty. A failed call
     * clears the method for later calls.
     */
    private static void applyQuality(ServerPlayer player, BlockPos pos, OldWardrobeBlockEntity wardrobe,
            WardrobeContent content, String host) {
        resolve();
        Method method = applyTiers;
        if (method == null) return;
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < wardrobe.getContainerSize(); slot++) {
            ItemStack stack = wardrobe.getItem(slot);
            if (!stack.isEmpty()) stacks.add(stack);
        }
        if (stacks.isEmpty()) return;
        try {
            method.invoke(null, player, pos, maximumTier(content), host + "/quality", stacks);
        } catch (RuntimeException | ReflectiveOperationException error) {
            LOGGER.error("DTC old wardrobe: DTC Settlements loot quality failed at {}", pos, error);
            applyTiers = null;
        }
    }

    private static void resolve() {
        if (resolved) return;
        // Double-checked locking: the second check inside the lock stops a second thread from
        // repeating the lookup after the first thread has finished it.
        synchronized (WardrobeLoot.class) {
            if (resolved) return;
            try {
                Class<?> api = Class.forName(PROGRESSION_API);
                rollTier = api.getMethod("rollTier", ServerPlayer.class, BlockPos.class,
                        int.class, int.class, String.class);
                applyTiers = api.getMethod("applyFurnitureTiers", ServerPlayer.class, BlockPos.class,
                        int.class, String.class, List.class);
            } catch (ClassNotFoundException absent) {
                // A missing class is treated as an optional dependency that is not installed and
                // is logged at info level. A class that is present but has other signatures is
                // logged as an error.
                LOGGER.info("DTC old wardrobe: DTC Settlements absent, suitcases and boxes use loot tier 2");
            } catch (LinkageError | ReflectiveOperationException incompatible) {
                LOGGER.error("DTC old wardrobe: incompatible DTC Settlements loot progression API", incompatible);
            } finally {
                resolved = true;
            }
        }
    }

    /**
     * When b7_loot is loaded, the sound is b7_loot:<sound>_open or _close. If that id is not
     * registered, a variable-range event is created for it. Without the mod, suitcases use the
     * iron trapdoor sounds and every other content uses the barrel sounds.
     */
    static SoundEvent sound(WardrobeContent content, boolean open) {
        String name = content.sound() + (open ? "_open" : "_close");
        if (ModList.get().isLoaded(IMMERSIVE)) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(IMMERSIVE, name);
            return BuiltInRegistries.SOUND_EVENT.getOptional(id)
                    .orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
        }
        return content == WardrobeContent.SUITCASE
                ? (open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE)
                : (open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE);
    }
}

/*
 * Fills furniture containers with loot and picks their open and close sounds. fillNatural rolls
 * the block's own loot table with a seed built from the world seed, the position and the block
 * name. When b7_loot is loaded, it also rolls that mod's furniture tier table, and for a
 * server-player opener it passes the filled stacks to an optional progression API. That API's
 * methods are looked up by reflection once in resolve and held in two volatile fields. Each field
 * is cleared after a failed call, so later calls skip it or use fixed per-grade tiers. Sounds are
 * cached per set and direction.
 */
package com.ixnovik.cities.deko.neu;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Container loot and sounds, with DTC progression looked up reflectively instead of as a hard Settlements dependency. */
public final class NeuLoot {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Mod id checked through ModList and also used as the namespace for its tier tables and
	 * sounds.
	 */
	private static final String IMMERSIVE = "b7_loot";
	/**
	 * Fully qualified class name loaded with Class.forName in resolve.
	 */
	private static final String PROGRESSION_API =
			"de.quavero.settlements.runtime.api.LootProgressionApi";
	/**
	 * Set once the reflective lookup has run, whether it found the API or not, so the lookup is
	 * never retried.
	 */
	private static volatile boolean resolved;
	private static volatile @Nullable Method rollTier;
	private static volatile @Nullable Method applyTiers;
	/**
	 * Plain HashMap, so every access synchronizes on the map itself.
	 */
	private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

	private NeuLoot() {}

	/** Reads the loot grade from the block's {@code loot} property. */
	static int grade(BlockState state) {
		var property = state.getBlock().getStateDefinition().getProperty("loot");
		if (property == null) return 0;
		// Any other value, such as an unrecognised one, counts as grade 0.
		return switch (NeuShapes.value(state, property)) {
			case "military" -> 1;
			case "high_security" -> 2;
			default -> 0;
		};
	}

	/**
	 * Inverse of grade, with every other number mapped to "normal".
	 */
	static String gradeName(int grade) {
		return switch (grade) {
			case 1 -> "military";
			case 2 -> "high_security";
			default -> "normal";
		};
	}

	/**
	 * Builds b7_cities:neudeko/<name>[_<variant>]_<grade>. Example: def name "desk", variant
	 * "oak", grade 1 gives neudeko/desk_oak_military; with no lootVariant it is
	 * neudeko/desk_military.
	 */
	public static ResourceKey<LootTable> ownTable(NeuDef definition, BlockState state) {
		var path = new StringBuilder("neudeko/").append(definition.name);
		var variant = variant(definition, state);
		if (variant != null) path.append('_').append(variant);
		path.append('_').append(gradeName(grade(state)));
		return ResourceKey.create(Registries.LOOT_TABLE,
				ResourceLocation.fromNamespaceAndPath("b7_cities", path.toString()));
	}

	private static @Nullable String variant(NeuDef definition, BlockState state) {
		if (definition.lootVariant == null) return null;
		var property = state.getBlock().getStateDefinition().getProperty(definition.lootVariant);
		return property == null ? null : NeuShapes.value(state, property);
	}

	/**
	 * A per-variant profile from definition.profiles wins; otherwise the def's single profile is
	 * used.
	 */
	static String profile(NeuDef definition, BlockState state) {
		var variant = variant(definition, state);
		return variant != null && definition.profiles.containsKey(variant)
				? definition.profiles.get(variant) : definition.profile;
	}

	/**
	 * Returns without filling when the container has no def.
	 */
	static void fillNatural(NeuContainerBlockEntity container, ServerLevel level,
			@Nullable Player opener) {
		var definition = container.def();
		if (definition == null) return;
		var state = container.getBlockState();
		var position = container.getBlockPos();
		// Multiplication binds before XOR, so the position is scaled before mixing. The same
		// world, position and block name always give the same seed and therefore the same roll.
		var seed = level.getSeed() ^ position.asLong() * 0x9E3779B97F4A7C15L
				^ definition.name.hashCode();
		var explicitLoot = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(position));
		if (opener != null) {
			// Luck and THIS_ENTITY are only set when someone opened the container; world-driven
			// fills roll without them.
			explicitLoot.withLuck(opener.getLuck()).withParameter(LootContextParams.THIS_ENTITY, opener);
		}
		var params = explicitLoot.create(LootContextParamSets.CHEST);
		level.getServer().reloadableRegistries().getLootTable(ownTable(definition, state))
				.fill(container, params, seed);
		// With the immersive loot mod installed, its furniture tier table is rolled on top.
		var grade = grade(state);
		var profile = profile(definition, state);
		var quality = "b7_cities/neudeko/" + definition.name + "/" + profile + "/" + gradeName(grade);
		if (ModList.get().isLoaded(IMMERSIVE)) {
			int tier = tier(opener, position, profile, grade, quality);
			var rows = ResourceKey.create(Registries.LOOT_TABLE,
					ResourceLocation.fromNamespaceAndPath(IMMERSIVE, "furniture/" + profile + "_tier_" + tier));
			level.getServer().reloadableRegistries().getLootTable(rows)
					.fill(container, params, seed * 31L + tier);
		}
		// Runs whether or not b7_loot is loaded, after all fills, so the API sees every filled
		// stack.
		if (opener instanceof ServerPlayer server) applyQuality(server, position, container, profile, grade, quality);
	}

	/**
	 * Highest tier each profile may reach; unlisted profiles cap at 4.
	 */
	static int maximumTier(String profile) {
		return switch (profile) {
			case "trash", "toilet", "recycling" -> 2;
			case "supplies", "tools" -> 5;
			case "pistol_accessories", "rifle_accessories", "ammunition", "secure_safe", "military",
					"weapons", "law_enforcement", "travel" -> 6;
			default -> 4;
		};
	}

	/** Maps the loot grade to the local difficulty passed to the progression API. */
	static int localDifficulty(int grade) {
		return grade == 2 ? 5 : grade == 1 ? 3 : 1;
	}

	private static int tier(@Nullable Player opener, BlockPos position, String profile,
			int grade, String quality) {
		int maximum = maximumTier(profile);
		// Used when the API is missing, failed, or there is no server-player opener. Example:
		// profile "trash" (maximum 2) at grade 2 gives min(2, 5) = 2; "weapons" (maximum 6) at
		// grade 1 gives 4.
		int fallback = Math.min(maximum, grade == 2 ? 5 : grade == 1 ? 4 : 2);
		resolve();
		var method = rollTier;
		if (method == null || !(opener instanceof ServerPlayer server)) return fallback;
		try {
			// The API result is clamped to 1..maximum, so a value of 9 for "tools" becomes 5.
			return Math.max(1, Math.min(maximum, (int) method.invoke(
					null, server, position, maximum, localDifficulty(grade), quality)));
		} catch (RuntimeException | ReflectiveOperationException failure) {
			LOGGER.error("Neudeko: DTC Settlements loot tier roll failed at {}", position, failure);
			rollTier = null; // Later calls use the fallback tier.
			return fallback;
		}
	}

	private static void applyQuality(ServerPlayer player, BlockPos position,
			NeuContainerBlockEntity container, String profile, int grade, String quality) {
		resolve();
		var method = applyTiers;
		if (method == null) return;
		List<ItemStack> stacks = new ArrayList<>();
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			var stack = container.getItem(slot);
			if (!stack.isEmpty()) stacks.add(stack);
		}
		if (stacks.isEmpty()) return;
		try {
			// Only non-empty slots are passed, and an empty container skips the call entirely.
			method.invoke(null, player, position, maximumTier(profile), quality + "/quality", stacks);
		} catch (RuntimeException | ReflectiveOperationException failure) {
			LOGGER.error("Neudeko: DTC Settlements loot quality failed at {}", position, failure);
			// Clearing the field makes later calls return early instead of failing again.
			applyTiers = null;
		}
	}

	/**
	 * Double-checked: the volatile flag keeps the common path lock-free, and the second check
	 * inside the lock stops two threads from both looking up.
	 */
	private static void resolve() {
		if (resolved) return;
		synchronized (NeuLoot.class) {
			if (resolved) return;
			try {
				var api = Class.forName(PROGRESSION_API);
				rollTier = api.getMethod("rollTier", ServerPlayer.class, BlockPos.class,
						int.class, int.class, String.class);
				// If this lookup fails after rollTier was found, rollTier stays set and only
				// applyTiers remains null.
				applyTiers = api.getMethod("applyFurnitureTiers", ServerPlayer.class,
						BlockPos.class, int.class, String.class, List.class);
			} catch (ClassNotFoundException absent) {
				LOGGER.info("Neudeko: DTC Settlements absent, containers use fixed loot tiers per grade");
			} catch (LinkageError | ReflectiveOperationException failure) {
				LOGGER.error("Neudeko: incompatible DTC Settlements loot progression API", failure);
			} finally {
				// In finally, so even a failed lookup marks the work done.
				resolved = true;
			}
		}
	}

	/**
	 * Example key: set "fridge" with open true gives "fridge_open". The first result for a key is
	 * cached, so later calls skip the ModList check.
	 */
	static SoundEvent sound(String set, boolean open) {
		var suffix = open ? "_open" : "_close";
		var key = set + suffix;
		synchronized (SOUNDS) {
			return SOUNDS.computeIfAbsent(key, ignored -> {
				if (ModList.get().isLoaded(IMMERSIVE)) {
					var id = ResourceLocation.fromNamespaceAndPath(IMMERSIVE, key);
					// Uses the sound registered under b7_loot's id. If none is registered, a
					// variable-range event with that id is built instead.
					return BuiltInRegistries.SOUND_EVENT.getOptional(id)
							.orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
				}
				return switch (set) {
					case "rummage", "cardboard", "fabric" -> open
							? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE;
					case "metal_lid", "suitcase" -> open
							? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE;
					case "metal_door", "fridge" -> open
							? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE;
					case "wood_door" -> open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE;
					default -> open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE;
				};
			});
		}
	}
}

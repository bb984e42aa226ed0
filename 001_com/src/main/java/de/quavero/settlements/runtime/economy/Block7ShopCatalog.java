/*
 * Extends a merchant's catalog snapshot with bundled supply entries, which are read and checked
 * once from block7_supplies.json. Each supply is added only if its item resolves in the registry
 * and is not already in the catalog. A molotov entry that exactly matches given prices gets a
 * replacement resale setup. The last input snapshot and its result are memoized, so repeated calls
 * with the same snapshot return the same derived object.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/** Adds bundled Block 7 supplies to merchant stock. */
final class Block7ShopCatalog {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * The input snapshot is held weakly and compared by identity, so a new snapshot always
	 * triggers a rebuild. Access to both fields is guarded by the synchronized method.
	 */
	private static WeakReference<TraderCatalog.Snapshot> previous = new WeakReference<>(null);
	private static TraderCatalog.Snapshot derived;

	private Block7ShopCatalog() {
	}

	static synchronized TraderCatalog.Snapshot forMerchant(TraderCatalog.Snapshot current) {
		if (!current.tradingEnabled()) return current;
		// A hit returns the cached result without rebuilding it.
		if (previous.get() == current) return derived;
		Map<String, TraderCatalogEntry> entries = new LinkedHashMap<>(current.entriesById());
		// The set is identity-based on Item objects, so a supply whose item is already sold under
		// any catalog id is not added again.
		Set<Item> online = Collections.newSetFromMap(new IdentityHashMap<>());
		for (String id : current.entriesById().keySet()) {
			BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).ifPresent(online::add);
		}
		for (TraderCatalogEntry supply : Supplies.ENTRIES) {
			ResourceLocation id = ResourceLocation.parse(supply.item());
			Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
			// The supply is added only when its id resolves to an item, that item's registry key
			// equals the id, and the item was not already present.
			if (item != null && id.equals(BuiltInRegistries.ITEM.getKey(item)) && online.add(item)) {
				entries.putIfAbsent(supply.item(), supply);
			}
		}
		TraderCatalogEntry molotov = entries.get("b7_gear:molotov");
		TraderCatalogEntry priceCorrection = correctedMolotovResale(molotov);
		// When no molotov entry exists, the helper returns null, which equals molotov, so nothing
		// is replaced.
		if (priceCorrection != molotov) entries.put(molotov.item(), priceCorrection);
		// If nothing was added or corrected, the input snapshot itself is returned. Otherwise a
		// new snapshot keeps all of the input's metadata and generation.
		derived = entries.size() == current.entriesById().size() && priceCorrection == molotov ? current
				: TraderCatalog.Snapshot.create(entries, current.skippedEntries(), current.currencyId(),
				current.tradingEnabled(), current.minimumNamespacesPerStock(), current.maximumNamespaceShare(),
				current.generation());
		previous = new WeakReference<>(current);
		LOGGER.debug("Added {} Block 7 offers to merchant stock for pinned catalog generation {}",
				entries.size() - current.entriesById().size(), current.generation());
		return derived;
	}

	private static TraderCatalogEntry correctedMolotovResale(TraderCatalogEntry current) {
		// Any mismatch, including a null or inactive entry, returns the entry unchanged. That lets
		// the caller detect a correction by reference.
		if (current == null || !current.active() || current.buyBasePrice() != 240
				|| current.sellMultiplier() != 0.20D || current.sellPackageSize() != null
				|| current.sellPackagePrice() != null) return current;
		return new TraderCatalogEntry(current.item(), current.modId(), current.displayName(),
				current.category(), current.minTraderTier(), current.maxTraderTier(), current.weight(),
				current.buyBasePrice(), 0.0D, current.minQuantity(), current.maxQuantity(),
				current.guaranteed(), current.rotating(), current.rarity(), current.specializations(),
				current.componentRules(), current.active(), current.analysis(), 1, 5);
	}

	private static final class Supplies {
		/**
		 * As a nested holder, the file is read on first use of ENTRIES. A missing file or an
		 * invalid entry makes that class initialization fail.
		 */
		private static final List<TraderCatalogEntry> ENTRIES = read();

		private static List<TraderCatalogEntry> read() {
			try (InputStream input = Objects.requireNonNull(
					Block7ShopCatalog.class.getResourceAsStream("block7_supplies.json"),
					"Missing bundled Block 7 shop catalog");
					InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
				TraderCatalogDocument document = TraderCatalogJson.read(reader);
				// The whole file is rejected unless it is schema 1, exclusively priced in
				// b7_core:dollars, and has no currency fallback.
				if (document.schemaVersion() != 1 || !document.currencyExclusive()
						|| !"b7_core:dollars".equals(document.currency()) || document.currencyFallback() != null) {
					throw new IllegalArgumentException("Invalid bundled Block 7 shop catalog");
				}
				HashSet<String> ids = new HashSet<>();
				List<TraderCatalogEntry> result = new ArrayList<>();
				for (TraderCatalogEntry source : document.entries()) {
					ResourceLocation itemId = ResourceLocation.parse(source.item());
					// The result is discarded, but an exception here aborts the read.
					source.parsedCategory();
					// Entries must be unique and active, belong to their item's namespace, not be
					// trade-blocked, and not be the currency itself. Tiers must lie within 1..6
					// with min ≤ max, and exactly one of guaranteed or rotating must be set.
					// Weight must be at least 1, and quantities must lie within 1..64 with min ≤
					// max.
					if (!ids.add(source.item()) || !source.active() || !source.modId().equals(itemId.getNamespace())
							|| SurvivalInstinctContentPolicy.isTradeBlocked(source.item())
							|| "b7_core:dollars".equals(source.item())
							|| source.minTraderTier() < 1 || source.minTraderTier() > source.maxTraderTier()
							|| source.maxTraderTier() > 6 || source.guaranteed() == source.rotating()
							|| source.weight() < 1 || source.minQuantity() < 1
							|| source.minQuantity() > source.maxQuantity() || source.maxQuantity() > 64) {
						throw new IllegalArgumentException("Invalid bundled Block 7 shop entry " + source.item());
					}
					// List values in the rules are replaced by immutable copies before the map
					// itself is copied.
					LinkedHashMap<String, Object> rules = new LinkedHashMap<>(source.componentRules());
					rules.replaceAll((key, value) -> value instanceof List<?> values ? List.copyOf(values) : value);
					result.add(new TraderCatalogEntry(source.item(), source.modId(), source.displayName(),
							source.category(), source.minTraderTier(), source.maxTraderTier(), source.weight(),
							source.buyBasePrice(), source.sellMultiplier(), source.minQuantity(), source.maxQuantity(),
							source.guaranteed(), source.rotating(), source.rarity(),
							List.copyOf(source.specializations()), Map.copyOf(rules), source.active(),
							Map.copyOf(source.analysis()), source.sellPackageSize(), source.sellPackagePrice()));
				}
				return List.copyOf(result);
			} catch (IOException exception) {
				throw new UncheckedIOException("Cannot read bundled Block 7 shop catalog", exception);
			}
		}
	}
}

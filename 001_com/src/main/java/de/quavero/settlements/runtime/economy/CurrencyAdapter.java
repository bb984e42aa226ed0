/*
 * Treats b7_core:dollars items in the player's inventory as a currency. It provides a balance
 * count, all-or-nothing withdrawal, deposit through InventoryDelivery, and snapshot and restore of
 * the main slots plus the offhand. Trading is available only when the currency item is registered
 * and the chosen catalog snapshot enables trading. A restore that cannot be verified stops counted
 * delivery for that inventory and throws.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Inventory-backed adapter for {@code b7_core:dollars}. */
public final class CurrencyAdapter {
	public static final ResourceLocation MONEY_ID = ResourceLocation.parse("b7_core:dollars");

	public Optional<Item> resolveCurrency() {
		return BuiltInRegistries.ITEM.getOptional(MONEY_ID);
	}

	public boolean available() {
		// This overload checks the global TraderCatalog. The player overload checks the catalog
		// from the runtime context of the player's level.
		return resolveCurrency().isPresent() && TraderCatalog.get().snapshot().tradingEnabled();
	}

	public boolean available(Player player) {
		return available(RuntimeCatalogContexts.get().require(player.level()).traderCatalog());
	}

	public boolean available(TraderCatalog.Snapshot catalog) {
		return resolveCurrency().isPresent() && catalog.tradingEnabled();
	}

	public long count(Player player) {
		Item money = resolveCurrency().orElse(null);
		if (money == null) return 0L;
		long sum = 0L;
		// Only main slots are summed, so dollars in the offhand are neither counted nor withdrawn.
		for (ItemStack stack : player.getInventory().items) if (stack.is(money)) sum += stack.getCount();
		return sum;
	}

	public boolean withdraw(Player player, int amount) {
		if (amount < 0) throw new IllegalArgumentException("negative withdrawal");
		if (amount == 0) return true;
		Item money = resolveCurrency().orElse(null);
		// The balance is checked first, so an amount above the total removes nothing. For example,
		// with stacks of 30 and 50 and an amount of 40, the first stack is emptied and the second
		// shrinks to 40.
		if (money == null || count(player) < amount) return false;
		int remaining = amount;
		for (ItemStack stack : player.getInventory().items) {
			if (!stack.is(money)) continue;
			int removed = Math.min(remaining, stack.getCount());
			stack.shrink(removed);
			remaining -= removed;
			if (remaining == 0) break;
		}
		player.getInventory().setChanged();
		return remaining == 0;
	}

	public DepositResult deposit(Player player, int amount) {
		if (amount < 0) throw new IllegalArgumentException("negative deposit");
		// Deposits are refused with an exception whenever InventoryDelivery reports the inventory
		// as unavailable.
		if (!InventoryDelivery.available(player.getInventory())) {
			throw new IllegalStateException("inventory delivery stopped after unconfirmed restoration");
		}
		Item money = resolveCurrency().orElse(null);
		// With no currency item registered, the full amount is reported as pending and
		// currencyAvailable is false.
		if (money == null) return new DepositResult(0, amount, false);
		InventoryDelivery.Result delivered =
				InventoryDelivery.insert(player.getInventory(), new ItemStack(money), amount);
		return new DepositResult(delivered.inserted(), delivered.remainder(), true);
	}

	public InventorySnapshot snapshot(Player player) {
		Inventory inventory = player.getInventory();
		ArrayList<ItemStack> items = new ArrayList<>();
		inventory.items.forEach(stack -> items.add(stack.copy()));
		return new InventorySnapshot(List.copyOf(items), inventory.getItem(Inventory.SLOT_OFFHAND).copy());
	}

	public void restore(Player player, InventorySnapshot snapshot) {
		Inventory inventory = player.getInventory();
		try {
			restoreChecked(inventory, snapshot);
		} catch (RuntimeException exception) {
			// Any failure during the checked restore stops counted delivery for this inventory
			// before an exception wrapping the cause is thrown.
			CountedInventoryDelivery.stop(inventory);
			throw new IllegalStateException("inventory restoration UNCONFIRMED; further delivery stopped", exception);
		}
	}

	/**
	 * Each slot is written with a copy and read back at once. After setChanged, a second pass
	 * checks that every slot and the offhand still match the snapshot.
	 */
	private void restoreChecked(Inventory inventory, InventorySnapshot snapshot) {
		var slots = inventory.items;
		// A slot count that differs from the snapshot is rejected before any slot is written.
		if (slots.size() != snapshot.items().size()) {
			throw new IllegalStateException("inventory layout changed during restoration");
		}
		for (int slot = 0; slot < slots.size(); slot++) {
			ItemStack saved = snapshot.items().get(slot);
			inventory.setItem(slot, saved.copy());
			if (!ItemStack.matches(inventory.getItem(slot), saved)) {
				throw new IllegalStateException("inventory restore readback mismatch: " + slot);
			}
		}
		inventory.setItem(Inventory.SLOT_OFFHAND, snapshot.offhand().copy());
		if (!ItemStack.matches(inventory.getItem(Inventory.SLOT_OFFHAND), snapshot.offhand())) {
			throw new IllegalStateException("offhand restore readback mismatch");
		}
		inventory.setChanged();
		for (int slot = 0; slot < slots.size(); slot++) {
			if (!ItemStack.matches(inventory.getItem(slot), snapshot.items().get(slot))) {
				throw new IllegalStateException("inventory restore final readback mismatch: " + slot);
			}
		}
		if (!ItemStack.matches(inventory.getItem(Inventory.SLOT_OFFHAND), snapshot.offhand())) {
			throw new IllegalStateException("offhand restore final readback mismatch");
		}
	}

	public record InventorySnapshot(List<ItemStack> items, ItemStack offhand) {
	}

	public record DepositResult(int inserted, int pending, boolean currencyAvailable) {
		public boolean complete() {
			// A deposit of 0 still counts as incomplete when the currency is missing.
			return currencyAvailable && pending == 0;
		}
	}
}

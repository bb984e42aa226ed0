/*
 * Confirms an inventory insertion only when the inventory grew by exactly the delivered amount of
 * the expected item. capture copies the main slots and slot 40 (offhand) before delivery.
 * afterCommit compares them with the live inventory after the delivery is committed, and reports a
 * confirmed receipt when the counts match. Any failure in either step is swallowed, leaving no
 * snapshot or no receipt.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ConfirmedInventoryGain {
	private ConfirmedInventoryGain() {
	}

	public static Snapshot capture(Player player) {
		try {
			Inventory inventory = player.getInventory();
			ArrayList<ItemStack> items = new ArrayList<>();
			inventory.items.forEach(stack -> items.add(stack.copy()));
			// Stacks are copied so that later changes to the live inventory do not alter the
			// snapshot.
			return new Snapshot(inventory, List.copyOf(items), inventory.getItem(40).copy());
		} catch (RuntimeException | LinkageError ignored) {
			return null;
		}
	}

	public static void afterCommit(Player player, Snapshot snapshot, ItemStack inserted, int quantity) {
		if (!(player instanceof ServerPlayer serverPlayer)
				|| snapshot == null || inserted == null || inserted.isEmpty() || quantity <= 0) return;
		try {
			Inventory inventory = player.getInventory();
			// A different Inventory object means the snapshot no longer describes this inventory,
			// so nothing is confirmed.
			if (inventory != snapshot.inventory()) return;
			int gained = exactGrowth(snapshot.items(), snapshot.offhand(), inventory.items,
					inventory.getItem(40), inserted, quantity);
			if (gained == quantity) {
				ConfirmedItemReceipt.confirmedInventoryInsert(serverPlayer, inserted.copyWithCount(1), gained);
			}
		} catch (RuntimeException | LinkageError ignored) {
			// Confirmation is best-effort and never affects the delivery.
		}
	}

	/**
	 * Every slot must be unchanged or have grown with the expected item, and the growth must sum
	 * to exactly maximum. For example, slot 3 going from 10 to 15 and an empty slot 7 filling to 5
	 * gives 10, which is confirmed for a quantity of 10 but not for 12. A long total avoids int
	 * overflow.
	 */
	static int exactGrowth(List<ItemStack> before, ItemStack oldOffhand,
			List<ItemStack> after, ItemStack newOffhand, ItemStack expected, int maximum) {
		if (maximum <= 0 || expected == null || expected.isEmpty() || before.size() != after.size()) return 0;
		long total = 0L;
		for (int slot = 0; slot < before.size(); slot++) {
			int delta = slotGrowth(before.get(slot), after.get(slot), expected);
			if (delta < 0) return 0;
			total += delta;
		}
		int offhandDelta = slotGrowth(oldOffhand, newOffhand, expected);
		if (offhandDelta < 0) return 0;
		total += offhandDelta;
		return total == maximum ? maximum : 0;
	}

	private static int slotGrowth(ItemStack before, ItemStack after, ItemStack expected) {
		// An unchanged slot counts 0. A newly filled empty slot counts its full stack. A slot
		// holding the expected item that grew counts its growth. Any other change, including
		// shrinking or a different item, returns -1, which voids the whole check.
		if (ItemStack.matches(before, after)) return 0;
		if (!ItemStack.isSameItemSameComponents(after, expected)) return -1;
		if (before.isEmpty()) return after.getCount();
		if (!ItemStack.isSameItemSameComponents(before, expected)) return -1;
		int delta = after.getCount() - before.getCount();
		return delta > 0 ? delta : -1;
	}

	public record Snapshot(Inventory inventory, List<ItemStack> items, ItemStack offhand) {
	}
}

/*
 * Serves a menu of nine take-only loot slots above the player's main inventory and hotbar. Clicks
 * and three menu buttons move loot into the player's inventory. For inputs that the acquisition
 * proof treats as receipts, the menu captures the loot container, inventory and carried stack
 * before the action and again after it. It then reports each confirmed gain. Sorting works only
 * with containers that implement ReorderableLoot, and the container is opened in the constructor
 * and closed in removed.
 */
package de.quavero.settlements.runtime.loot;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.quavero.settlements.runtime.registry.RuntimeMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class WithdrawalChestMenu extends AbstractContainerMenu {
	static final int LOOT_SLOTS = 9;
	/**
	 * Player slots are added right after the loot slots, so menu indices 9 to 35 are the main
	 * inventory and 36 to 44 are the hotbar.
	 */
	private static final int PLAYER_SLOT_START = LOOT_SLOTS;

	private final Container container;

	@SuppressWarnings("unused")
	public WithdrawalChestMenu(int containerId, Inventory playerInventory) {
		this(containerId, playerInventory, new SimpleContainer(LOOT_SLOTS));
	}

	WithdrawalChestMenu(int containerId, Inventory playerInventory, Container container) {
		super((MenuType<?>) RuntimeMenus.WITHDRAWAL_LOOT.get(), containerId);
		// Throws if the container has fewer than nine slots.
		checkContainerSize(container, LOOT_SLOTS);
		this.container = container;
		container.startOpen(playerInventory.player);
		for (int slot = 0; slot < LOOT_SLOTS; slot++) {
			addSlot(new WithdrawalSlot(container, slot, 8 + slot * 18, 18));
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// The offset of 9 skips hotbar indices 0 to 8; for example, row 1 column 2 maps to
				// inventory index 20, drawn at x 44, y 67.
				addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 49 + row * 18));
			}
		}
		for (int slot = 0; slot < 9; slot++) {
			addSlot(new Slot(playerInventory, slot, 8 + slot * 18, 107));
		}
	}

	@Override
	public boolean stillValid(Player player) {
		return container.stillValid(player);
	}

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// The snapshot is taken before super.clicked so the later comparison sees the state before
		// the move; a null snapshot means no receipt is emitted.
		WithdrawalAcquisitionProof.Snapshot snapshot = WithdrawalAcquisitionProof.isReceiptInput(clickType, slotId)
				? receiptSnapshot(player) : null;
		super.clicked(slotId, button, clickType, player);
		emitConfirmedWithdrawal(player, snapshot);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		// Shift-clicking a player slot does nothing, so items only flow out of the loot.
		if (index >= PLAYER_SLOT_START) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack backing = slot.getItem();
		ItemStack original = backing.copy();
		// With the reverse flag set, the stack goes into the player slots starting from the last
		// index, which is the hotbar end. The move shrinks backing in place.
		if (!moveItemStackTo(backing, PLAYER_SLOT_START, slots.size(), true)) {
			return ItemStack.EMPTY;
		}
		// A fully moved stack clears the slot; a partial move only marks it changed.
		if (backing.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return original;
	}

	/**
	 * Button 0 sorts the loot, button 1 withdraws loot matching items the player
	 * already carries, button 2 withdraws all loot.
	 */
	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		// Buttons work only on the server, for the menu the player has open, and while nothing is
		// held on the cursor.
		if (!(player instanceof ServerPlayer) || player.containerMenu != this || !stillValid(player)
				|| !getCarried().isEmpty()) return false;
		if (buttonId < 0 || buttonId > 2) return false;
		WithdrawalAcquisitionProof.Snapshot snapshot = WithdrawalAcquisitionProof.isReceiptButton(buttonId)
				? receiptSnapshot(player) : null;
		if (buttonId == 0) {
			if (!(container instanceof ReorderableLoot reorderable)) return false;
			List<ItemStack> sorted = new ArrayList<>();
			for (int slot = 0; slot < LOOT_SLOTS; slot++) sorted.add(container.getItem(slot).copy());
			// Empty stacks sort last because false orders before true. Stacks are then ordered by
			// registry id text, and finally by a hash of item and components, so identical stacks
			// end up side by side.
			sorted.sort(Comparator.comparing(ItemStack::isEmpty)
					.thenComparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
					.thenComparingInt(ItemStack::hashItemAndComponents));
			reorderable.reorder(sorted);
		} else {
			// Player stacks are copied before any loot moves, so button 1 matches against the
			// inventory as it was when pressed.
			List<ItemStack> players = new ArrayList<>();
			for (int index = PLAYER_SLOT_START; index < slots.size(); index++) {
				if (slots.get(index).hasItem()) players.add(slots.get(index).getItem().copy());
			}
			// Validity is checked again before each slot, so the loop stops if the container stops
			// being valid midway.
			for (int slot = 0; slot < LOOT_SLOTS && stillValid(player); slot++) {
				ItemStack loot = slots.get(slot).getItem();
				if (buttonId == 2 || players.stream().anyMatch(candidate ->
						ItemStack.isSameItemSameComponents(candidate, loot))) {
					quickMoveStack(player, slot);
				}
			}
		}
		// Both the chest menu and the player's inventory menu are resent in full, so the client
		// matches the server after the bulk moves.
		broadcastFullState();
		player.inventoryMenu.broadcastFullState();
		emitConfirmedWithdrawal(player, snapshot);
		return true;
	}

	private WithdrawalAcquisitionProof.Snapshot receiptSnapshot(Player player) {
		// Returning null turns off receipts for this action.
		if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.containerMenu != this) return null;
		try {
			if (!stillValid(serverPlayer)) return null;
			return WithdrawalAcquisitionProof.capture(container, serverPlayer.getInventory(), getCarried());
		} catch (RuntimeException | LinkageError exception) {
			return null;
		}
	}

	private void emitConfirmedWithdrawal(Player player, WithdrawalAcquisitionProof.Snapshot snapshot) {
		if (snapshot == null || !(player instanceof ServerPlayer serverPlayer)
				|| serverPlayer.containerMenu != this) return;
		try {
			for (WithdrawalAcquisitionProof.Gain gain : WithdrawalAcquisitionProof.confirmed(snapshot,
					WithdrawalAcquisitionProof.capture(container, serverPlayer.getInventory(), getCarried()))) {
				ConfirmedItemReceipt.confirmedPlayerAcquisition(serverPlayer, gain.prototype(), gain.count());
			}
		} catch (RuntimeException | LinkageError exception) {
			// Receipt emission must never affect the withdrawal itself.
		}
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Pairs with the startOpen call in the constructor.
		container.stopOpen(player);
	}

	/**
	 * Implemented by loot containers whose contents can be reordered in place.
	 */
	interface ReorderableLoot {
		void reorder(List<ItemStack> orderedItems);
	}

	private static final class WithdrawalSlot extends Slot {
		private WithdrawalSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return false;
		}
	}
}

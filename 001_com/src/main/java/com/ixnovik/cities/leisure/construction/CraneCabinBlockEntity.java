/*
 * Keeps the nine items of a crane cab and decides, through CraneCabinLootState, whether the
 * natural loot table is rolled when the box is first unpacked. A player-placed flag set from the
 * block, a rolled flag held by the loot state, and any pending loot table are saved with the items
 * and read back on load. unpackLootTable passes these, together with the box check and the player
 * check, to the loot state and acts on its verdict before the parent fills the slots.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.KranBlocks;

import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/**
 * Nine-slot container of the crane cab's front lower part. Cabs that were not placed by a
 * player roll {@code b7_cities:construction/crane_cabin} loot when first unpacked.
 */
public class CraneCabinBlockEntity extends RandomizableContainerBlockEntity {
    public static final ResourceKey<LootTable> LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("b7_cities", "construction/crane_cabin"));

    private static final String TAG_NATURAL = "dtc_kran_natural";
    private static final String TAG_ROLLED = "dtc_kran_rolled";

    /**
     * The size must stay equal to getContainerSize and to the one-row menu: nine slots.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    // cleared once a player places the cab
    private boolean natural = true;
    /**
     * Holds whether the natural roll already happened. Its rolled value is saved under TAG_ROLLED
     * and restored on load.
     */
    private final CraneCabinLootState lootState = new CraneCabinLootState();

    public CraneCabinBlockEntity(BlockPos pos, BlockState state) {
        super(KranBlocks.CRANE_CABIN_BOX.get(), pos, state);
    }

    /** Called when a player places the cab; such cabs roll no natural loot. */
    void markPlayerPlaced() {
        natural = false;
        // setChanged makes the cleared flag part of the next save.
        setChanged();
    }

    @Override
    public int getContainerSize() {
        return 9;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.b7_cities.crane_cabin");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // One row of nine slots backed by this entity, matching getContainerSize.
        return new ChestMenu(MenuType.GENERIC_9x1, containerId, inventory, this, 1);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ValueOutput out = ValueOutput.of(tag, registries);
        super.saveAdditional(out.tag(), out.lookup());
        // While a loot table is still pending, trySaveLootTable writes it and returns true, so the
        // items are skipped; they only exist once the table has been unpacked.
        if (!this.trySaveLootTable(out.tag())) {
            ContainerHelper.saveAllItems(out.tag(), this.items, out.lookup());
        }
        out.putBoolean(TAG_NATURAL, this.natural);
        out.putBoolean(TAG_ROLLED, this.lootState.rolled());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ValueInput in = ValueInput.of(tag, registries);
        super.loadAdditional(in.tag(), in.lookup());
        // The list is replaced with nine empty slots before reading. Slots absent from the tag, or
        // all of them when a loot table is pending, therefore end up empty instead of keeping old
        // stacks.
        this.items = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
        if (!this.tryLoadLootTable(in.tag())) {
            ContainerHelper.loadAllItems(in.tag(), this.items, in.lookup());
        }
        // Missing tags default to natural and not yet rolled, so a box saved without these flags
        // is treated as never placed by a player.
        this.natural = in.getBooleanOr(TAG_NATURAL, true);
        this.lootState.restore(in.getBooleanOr(TAG_ROLLED, false));
    }

    @Override
    public void unpackLootTable(@Nullable Player player) {
        if (level instanceof ServerLevel) {
            // Only the server asks for a verdict. It rests on four inputs: a pending loot table,
            // the natural flag, whether this entity is the front lower box, and whether the player
            // counts as looting.
            switch (lootState.onUnpack(this.lootTable != null, this.natural, isOwnBox(), isLootingPlayer(player))) {
                case ROLL_NATURAL -> {
                    // loot seed derived from the block position
                    this.setLootTable(LOOT, worldPosition.asLong() * 25214903917L + 192693L);
                    this.setChanged();
                }
                // Only marks the entity changed so it is saved again; the loot table already set
                // stays as it is.
                case CLAIM_EXPLICIT -> this.setChanged();
                default -> {
                }
            }
        }
        // The parent call runs after the switch in every case, and it is what fills the slots from
        // a set loot table.
        super.unpackLootTable(player);
    }

    /** Whether the player counts as looting for the loot state. */
    static boolean isLootingPlayer(@Nullable Player player) {
        // A null player, or one that is not a ServerPlayer, never counts. Otherwise its spectator
        // and fake-player checks are passed on to CraneCabinLootState.lootingPlayer.
        return player instanceof ServerPlayer server
                && CraneCabinLootState.lootingPlayer(true, server.isSpectator(), server.isFakePlayer());
    }

    /** True when this box sits in the cab's front lower part. */
    private boolean isOwnBox() {
        BlockState state = this.getBlockState();
        // hasProperty guards getValue, which throws when the state belongs to a block without
        // CABIN_PART. Entities in the other three cab parts return false.
        return state.hasProperty(KranProperties.CABIN_PART)
                && state.getValue(KranProperties.CABIN_PART) == KranProperties.CabinPart.FRONT_LOWER;
    }
}

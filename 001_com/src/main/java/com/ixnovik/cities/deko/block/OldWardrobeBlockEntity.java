/*
 * Block entity behind the wardrobe: a nine-slot container that can only be used while the lower
 * half's CONTENT state holds a container, plus client-side animation clocks for the door and the
 * suitcase lid. Items and the natural and generated flags persist through saveAdditional and
 * loadAdditional, and a vanilla loot table reference is saved instead of the item list when
 * present. On the server, unpackLootTable rolls custom loot once through WardrobeLoot.fill,
 * guarded by generated and unpacking. The openers counter plays sounds and sends block event 1
 * with the open count, which triggerEvent turns into lid motion on the client, while door motion
 * follows the OPEN block state in setBlockState.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoWardrobe;

import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class OldWardrobeBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Nine slots match the single row of the GENERIC_9x1 menu built in createMenu.
     */
    static final int SIZE = 9;

    static final String TAG_NATURAL = "dtc_wardrobe_natural";
    static final String TAG_GENERATED = "dtc_wardrobe_generated";

    /**
     * The whole list is replaced by setItems and by loadAdditional, so code must not keep a
     * reference to an old list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Cleared only by markPlayerPlaced; a saved wardrobe without the tag loads as natural because
     * loadAdditional defaults it to true.
     */
    private boolean natural = true;
    /**
     * Set once either the vanilla loot table or the custom roll has run, and saved, so loot is not
     * rolled again after a reload.
     */
    private boolean generated;
    /**
     * True only while WardrobeLoot.fill runs, so a nested unpackLootTable call cannot roll a
     * second time; it is never saved.
     */
    private boolean unpacking;
    /**
     * Door and lid fields are only written on the client. doorKnown stays false until doorOpenness
     * or a door change first seeds the clock.
     */
    private boolean doorKnown;
    private boolean doorOpen;
    private long doorChangedAt;
    private float doorFrom;
    private boolean lidOpen;
    private long lidChangedAt;
    private float lidFrom;

    private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
        @Override
        protected void onOpen(final Level level, final BlockPos blockPos, final BlockState blockState) {
            playSound(true);
        }

        @Override
        protected void onClose(final Level level, final BlockPos blockPos, final BlockState blockState) {
            playSound(false);
        }

        @Override
        protected void openerCountChanged(
            final Level level,
            final BlockPos blockPos,
            final BlockState blockState,
            final int count,
            final int openCount
        ) {
            // Event id 1 carries the current opener count; triggerEvent treats any count above
            // zero as an open lid.
            level.blockEvent(blockPos, blockState.getBlock(), 1, openCount);
        }

        @Override
        public boolean isOwnContainer(final Player player) {
            final var menu = player.containerMenu;
            // A player counts as an opener only while their open menu is a ChestMenu backed by
            // this exact entity, which is what recheckOpeners checks against.
            return menu instanceof ChestMenu chest && chest.getContainer() == OldWardrobeBlockEntity.this;
        }
    };

    public OldWardrobeBlockEntity(final BlockPos pos, final BlockState state) {
        super(DekoWardrobe.BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Only the lower half of an OldWardrobeBlock reports its CONTENT. An upper half or any other
     * block yields EMPTY, so holdsContainer is false there.
     */
    WardrobeContent content() {
        final var state = getBlockState();
        return state.getBlock() instanceof OldWardrobeBlock && OldWardrobeBlock.lower(state)
            ? state.getValue(OldWardrobeBlock.CONTENT)
            : WardrobeContent.EMPTY;
    }

    boolean holdsContainer() {
        return content().container();
    }

    void markPlayerPlaced() {
        // Once natural is false, rollsNatural can never pass. setChanged makes sure the flag is
        // saved.
        natural = false;
        setChanged();
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(final NonNullList<ItemStack> newItems) {
        items = newItems;
    }

    @Override
    protected Component getDefaultName() {
        // Only BOX gets the box name; every other content, EMPTY included, uses the suitcase key.
        return Component.translatable(
            content() == WardrobeContent.BOX
                ? "container.b7_cities.wardrobe_box"
                : "container.b7_cities.wardrobe_suitcase"
        );
    }

    @Override
    protected AbstractContainerMenu createMenu(final int id, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, this, 1);
    }

    @Override
    public boolean canOpen(final Player player) {
        // A wardrobe whose content holds no container refuses to open, whatever the parent check
        // says.
        return holdsContainer() && super.canOpen(player);
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        // The slot and stack are ignored: insertion and extraction depend only on whether the
        // content holds a container.
        return holdsContainer();
    }

    @Override
    public boolean canTakeItem(final Container target, final int slot, final ItemStack stack) {
        return holdsContainer();
    }

    @Override
    protected void saveAdditional(final CompoundTag nbt, final HolderLookup.Provider registries) {
        final var output = ValueOutput.of(nbt, registries);
        super.saveAdditional(output.tag(), output.lookup());
        // Either the loot table reference or the item list is written, never both; the two flags
        // are always written.
        if (!trySaveLootTable(output.tag())) {
            ContainerHelper.saveAllItems(output.tag(), items, output.lookup());
        }
        output.putBoolean(TAG_NATURAL, natural);
        output.putBoolean(TAG_GENERATED, generated);
    }

    @Override
    protected void loadAdditional(final CompoundTag nbt, final HolderLookup.Provider registries) {
        final var input = ValueInput.of(nbt, registries);
        super.loadAdditional(input.tag(), input.lookup());
        // The list is reset before loading so stale stacks cannot survive when the tag holds a
        // loot table or lacks some slots.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        if (!tryLoadLootTable(input.tag())) {
            ContainerHelper.loadAllItems(input.tag(), items, input.lookup());
        }
        natural = input.getBooleanOr(TAG_NATURAL, true);
        generated = input.getBooleanOr(TAG_GENERATED, false);
    }

    // Loot is rolled once, on the first open by a player, only for a wardrobe that was not player-placed
    // and holds a container.
    static boolean rollsNatural(
        final boolean natural,
        final boolean holdsContainer,
        final boolean generated,
        final boolean unpacking,
        final boolean hasPlayer
    ) {
        // Example: a player-placed wardrobe (natural false) returns false even on its first open;
        // a natural one with a container, not yet generated, opened by a real player returns true.
        return natural && holdsContainer && !generated && !unpacking && hasPlayer;
    }

    @Override
    public void unpackLootTable(@Nullable final Player player) {
        // On the client, none of the flag logic runs and only the parent method is called.
        if (level instanceof ServerLevel server) {
            if (lootTable != null) {
                // A vanilla loot table also marks the wardrobe as generated, so the custom roll
                // never follows it.
                if (!generated && !unpacking) {
                    generated = true;
                    setChanged();
                }
            } else {
                // Spectators and non-server players map to null, which fails rollsNatural, so loot
                // waits for a real player to open it.
                final var server_player = player instanceof ServerPlayer candidate && !candidate.isSpectator()
                    ? candidate
                    : null;
                final var content = content();
                if (rollsNatural(natural, content.container(), generated, unpacking, server_player != null)) {
                    generated = true;
                    unpacking = true;
                    try {
                        WardrobeLoot.fill(this, server, server_player, content);
                    } finally {
                        unpacking = false;
                    }
                    setChanged();
                }
            }
        }
        super.unpackLootTable(player);
    }

    @Override
    public void startOpen(final Player player) {
        // Removed entities and spectators never change the opener count.
        if (!remove && !player.isSpectator()) {
            openers.incrementOpeners(player, getLevel(), getBlockPos(), getBlockState());
        }
    }

    @Override
    public void stopOpen(final Player player) {
        if (!remove && !player.isSpectator()) {
            openers.decrementOpeners(player, getLevel(), getBlockPos(), getBlockState());
        }
    }

    void recheckOpen() {
        if (!remove) {
            openers.recheckOpeners(getLevel(), getBlockPos(), getBlockState());
        }
    }

    private static boolean open(final BlockState state) {
        // Any other block reads as closed, so replacing the block with a different one counts as a
        // door change only if the old state was open.
        return state.getBlock() instanceof OldWardrobeBlock && state.getValue(OldWardrobeBlock.OPEN);
    }

    @Override
    @Deprecated
    public void setBlockState(final BlockState state) {
        // The old door state must be read before the parent replaces the stored state.
        final var old = open(getBlockState());

        super.setBlockState(state);

        final var door = open(state);
        // Only a real change on the client restarts the door animation; the server and unchanged
        // states return here.
        if (door == old || level == null || !level.isClientSide()) {
            return;
        }
        final var tick = level.getGameTime();
        // Mid-swing reversals start from the current animated value. The first change with no
        // clock starts from the end position, for example 1.0 when the door was open.
        final var from = doorKnown ? doorOpenness(tick, 0.0F) : (old ? 1.0F : 0.0F);
        doorKnown = true;
        doorFrom = from;
        doorOpen = door;
        doorChangedAt = tick;
    }

    @Override
    public boolean triggerEvent(final int id, final int type) {
        // Event 1 is consumed on both sides by returning true; every other id goes to the parent.
        if (id == 1) {
            if (level != null && level.isClientSide()) {
                final var tick = level.getGameTime();
                final var next = type > 0;
                if (next != lidOpen) {
                    // The lid's starting value is taken before lidOpen flips so that the motion
                    // continues from where the lid is.
                    lidFrom = lidOpenness(tick, 0.0F);
                    lidOpen = next;
                    lidChangedAt = tick;
                }
            }
            return true;
        }
        return super.triggerEvent(id, type);
    }

    /** Door openness at a fractional game tick. */
    public float doorOpenness(final long tick, final float partialTick) {
        // The first query snaps to the current block state with no animation, starting the clock
        // at this tick.
        if (!doorKnown) {
            doorKnown = true;
            doorOpen = open(getBlockState());
            doorFrom = doorOpen ? 1.0F : 0.0F;
            doorChangedAt = tick;
        }
        // Elapsed time is whole ticks plus the partial tick; for example, a change at tick 100
        // queried at tick 103 with partial 0.5 gives 3.5.
        return WardrobeMotion.openness(doorOpen, doorFrom, tick - doorChangedAt + partialTick, 10, 9);
    }

    /** Suitcase-lid openness at a fractional game tick. */
    public float lidOpenness(final long tick, final float partialTick) {
        // Same calculation as the door, using the lid's own clock and constants.
        return WardrobeMotion.openness(lidOpen, lidFrom, tick - lidChangedAt + partialTick, 8, 7);
    }

    private void playSound(final boolean opening) {
        final var content = content();
        // With no level or no container content, opening and closing stay silent.
        if (level == null || !content.container()) {
            return;
        }
        // The sound plays at the block centre, 0.4 above its base, and the pitch varies randomly
        // between 0.95 and 1.05.
        level.playSound(
            null,
            worldPosition.getX() + 0.5,
            worldPosition.getY() + 0.4,
            worldPosition.getZ() + 0.5,
            WardrobeLoot.sound(content, opening),
            SoundSource.BLOCKS,
            0.6F,
            0.95F + level.getRandom().nextFloat() * 0.1F
        );
    }
}

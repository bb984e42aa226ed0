/*
 * Gives a chest-style block entity an inventory sized by the block's definition, 9 slots per row
 * with the row count clamped to 1..6 and 3 rows when the block is not a NeuContainerBlock. It
 * saves and loads the items, the natural flag and the generated flag. Unpacking either leaves the
 * contents to an explicit loot table or fills natural loot at most once, and then always calls the
 * vanilla unpack. The opener counter plays sounds and sends block event 1 with the new count. On
 * the client, triggerEvent stores the lid's current openness, direction and game time, and
 * openness() works forward from that stored point.
 */
package com.ixnovik.cities.deko.neu;

import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A neudeko container: nine slots per row, loot tables (explicit + natural)
 * and a lid-open counter. A block event carries the opener count to clients,
 * where {@link #openness(long, float)} tweens the lid over the definition's
 * tick counts.
 */
public class NeuContainerBlockEntity extends RandomizableContainerBlockEntity {

    public NeuContainerBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) DekoNeu.CONTAINER.get(), pos, state);
        // The item list is sized from the constructor's state. A def with rows 0 gives 1 row (9
        // slots), and a different block gives 3 rows (27 slots).
        this.items = NonNullList.withSize(rows(state) * 9, ItemStack.EMPTY);
    }

    /**
     * Starts true, so a loaded save without the tag, or a container not marked by the placement
     * hook, can still receive natural loot.
     */
    private boolean natural = true;
    private final NeuNaturalLootState lootState = new NeuNaturalLootState();
    private NonNullList<ItemStack> items;

    @Nullable
    public NeuDef def() {
        // Null when the current block is not a NeuContainerBlock, so callers must handle a missing
        // def.
        return getBlockState().getBlock() instanceof NeuContainerBlock block
                ? block.def() : null;
    }

    private static int rows(BlockState state) {
        // Example: rows 8 clamps to 6, and the unset default of 0 clamps to 1.
        return state.getBlock() instanceof NeuContainerBlock block
                ? Mth.clamp(block.def().rows, 1, 6) : 3;
    }

    /** Flipped by the placement hook: a player built it, so it gets no natural loot. */
    void markPlayerPlaced() {
        this.natural = false;
        this.setChanged();
    }

    @Override
    public int getContainerSize() {
        // Recomputed from the current state on every call instead of read from items.size().
        return rows(getBlockState()) * 9;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return this.items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        NeuDef def = def();
        // Builds the key "container.b7_cities." plus the def name, or "neudeko" when there is no
        // def.
        return Component.translatable("container.b7_cities." + (def == null ? "neudeko" : def.name));
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        int rows = rows(getBlockState());
        // rows() already clamps to 1..6, so case 3 falls to the default branch with the other
        // values.
        MenuType<?> type = switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            case 6 -> MenuType.GENERIC_9x6;
            default -> MenuType.GENERIC_9x3;
        };
        return new ChestMenu(type, containerId, inventory, this, rows);
    }

    static final String TAG_NATURAL = "dtc_neudeko_natural";
    static final String TAG_GENERATED = "dtc_neudeko_generated";

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ValueOutput output = ValueOutput.of(tag, registries);
        super.saveAdditional(output.tag(), output.lookup());
        // While a loot table reference is pending, only the reference is saved and the slots are
        // not written.
        if (!this.trySaveLootTable(output.tag())) {
            ContainerHelper.saveAllItems(output.tag(), this.items, output.lookup());
        }
        // Both flags are written on every save, whichever branch ran above.
        output.putBoolean(TAG_NATURAL, this.natural);
        output.putBoolean(TAG_GENERATED, this.lootState.generated());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ValueInput input = ValueInput.of(tag, registries);
        super.loadAdditional(input.tag(), input.lookup());
        // Reallocated before loading so that slots from earlier contents do not survive a load
        // that carries only a loot table reference.
        this.items = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
        if (!this.tryLoadLootTable(input.tag())) {
            ContainerHelper.loadAllItems(input.tag(), this.items, input.lookup());
        }
        // Old saves without these tags load as natural and not yet generated.
        this.natural = input.getBooleanOr(TAG_NATURAL, true);
        this.lootState.restoreGenerated(input.getBooleanOr(TAG_GENERATED, false));
    }

    // -- natural loot: the vanilla unpackLootTable override point ---------------

    @Override
    public void unpackLootTable(@Nullable Player player) {
        // Both branches run only on the server; the client goes straight to the super call.
        if (this.level instanceof ServerLevel serverLevel) {
            if (this.lootTable != null) {
                // An explicit loot table owns the contents.
                if (this.lootState.markExplicit()) {
                    this.setChanged();
                }
            } else {
                // Spectators and non-server players count as no player, and fillOnce is told
                // whether a real player is present.
                ServerPlayer genPlayer = player instanceof ServerPlayer sp
                        && !sp.isSpectator() ? sp : null;
                if (this.lootState.fillOnce(this.natural, genPlayer != null,
                        () -> NeuLoot.fillNatural(this, serverLevel, genPlayer))) {
                    this.setChanged();
                }
            }
        }
        // Runs on both sides after any natural fill.
        super.unpackLootTable(player);
    }

    // -- lid + sound ------------------------------------------------------------

    private boolean lidOpen;
    private long lidChangedAt;
    private float lidFrom;

    private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
        @Override
        protected void onOpen(Level level, BlockPos pos, BlockState state) {
            NeuContainerBlockEntity.this.playSound(state, true);
        }

        @Override
        protected void onClose(Level level, BlockPos pos, BlockState state) {
            NeuContainerBlockEntity.this.playSound(state, false);
        }

        @Override
        protected void openerCountChanged(Level level, BlockPos pos, BlockState state,
                                          int oldCount, int newCount) {
            // Id 1 carries the new opener count to triggerEvent on clients.
            level.blockEvent(pos, state.getBlock(), 1, newCount);
        }

        @Override
        public boolean isOwnContainer(Player player) {
            // A player counts as an opener only while their open menu is a ChestMenu over this
            // exact entity. The counter's recheck relies on this test.
            return player.containerMenu instanceof ChestMenu menu
                    && menu.getContainer() == NeuContainerBlockEntity.this;
        }
    };

    @Override
    public void startOpen(Player player) {
        // Removed entities and spectators never change the count, so they neither move the lid nor
        // play sounds.
        if (!this.remove && !player.isSpectator()) {
            this.openers.incrementOpeners(player, this.getLevel(),
                    this.getBlockPos(), this.getBlockState());
        }
    }

    @Override
    public void stopOpen(Player player) {
        if (!this.remove && !player.isSpectator()) {
            this.openers.decrementOpeners(player, this.getLevel(),
                    this.getBlockPos(), this.getBlockState());
        }
    }

    /** Recount openers. */
    void recheckOpen() {
        // Resyncs the count with the players who actually have the menu open, which catches closes
        // that never reached stopOpen.
        if (!this.remove) {
            this.openers.recheckOpeners(this.getLevel(), this.getBlockPos(), this.getBlockState());
        }
    }

    private void playSound(BlockState state, boolean open) {
        NeuDef def = def();
        if (def == null || this.level == null) return;
        SoundEvent event = NeuLoot.sound(def.sound, open);
        // Tall containers sound at the top of the block, others at mid-height.
        double y = this.worldPosition.getY() + (def.tall ? 1.0D : 0.5D);
        // Example: def pitch 1.0 gives a random pitch between 0.95 and 1.05.
        this.level.playSound(null,
                this.worldPosition.getX() + 0.5D, y, this.worldPosition.getZ() + 0.5D,
                event, SoundSource.BLOCKS, 0.6F,
                def.pitch * (0.95F + this.level.getRandom().nextFloat() * 0.1F));
    }

    @Override
    public boolean triggerEvent(int id, int value) {
        // Event 1 is consumed on both sides, but only the client moves the lid.
        if (id == 1) {
            // Counter changed: value is the new opener count, which drives the
            // client-side lid tween.
            if (this.level != null && this.level.isClientSide()) {
                setLid(value > 0, this.level.getGameTime());
            }
            return true;
        }
        return super.triggerEvent(id, value);
    }

    private void setLid(boolean open, long gameTime) {
        // A count change that keeps the lid in the same direction, such as 2 to 3, does not
        // restart the tween.
        if (open == this.lidOpen) return;
        // Starts the new tween from where the lid is now. Example: with openTicks 10, opening at
        // tick 0 and closing at tick 4 gives lidFrom 0.4, which reaches 0 after 3.6 ticks when
        // closeTicks is 9.
        this.lidFrom = openness(gameTime, 0F);
        this.lidOpen = open;
        this.lidChangedAt = gameTime;
    }

    /** 0..1 lid openness for the renderer. */
    public float openness(long gameTime, float partialTick) {
        NeuDef def = def();
        // partialTick smooths between ticks; lidChangedAt is 0 until the first event arrives.
        float elapsed = (gameTime - this.lidChangedAt) + partialTick;
        if (this.lidOpen) {
            // Math.max(1, …) keeps a zero or negative tick count from dividing by zero, and a
            // missing def falls back to 10 ticks.
            float rate = 1F / Math.max(1, def == null ? 10 : def.openTicks());
            return Math.min(1F, this.lidFrom + elapsed * rate);
        }
        float rate = 1F / Math.max(1, def == null ? 10 : def.closeTicks());
        return Math.max(0F, this.lidFrom - elapsed * rate);
    }

    public List<Player> getEntitiesWithContainerOpen() {
        // The opener list is taken from B7NeuOeffner.offen rather than from the counter.
        return B7NeuOeffner.offen(this);
    }
}

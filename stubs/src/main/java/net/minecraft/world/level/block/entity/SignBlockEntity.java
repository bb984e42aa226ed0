// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity.SignBlockEntity): a sign's two faces and wax flag, saved as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.SIGN, pos, state);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public SignText getBackText() {
        return backText;
    }

    public boolean isWaxed() {
        return isWaxed;
    }

    /**
     * Here and in saveAdditional the registries argument is ignored and plain NbtOps is used,
     * unlike the game, which builds registry-aware ops from it and logs a face that fails to
     * convert.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("front_text")) frontText = SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, tag.get("front_text")).result().orElse(frontText);
        if (tag.contains("back_text")) backText = SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, tag.get("back_text")).result().orElse(backText);
        isWaxed = tag.getBoolean("is_waxed");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, frontText).result().ifPresent(t -> tag.put("front_text", t));
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, backText).result().ifPresent(t -> tag.put("back_text", t));
        tag.putBoolean("is_waxed", isWaxed);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket): a block entity's update tag.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        // With no level this stub sends an empty tag, whereas Minecraft reads the level's
        // registries unchecked and throws a NullPointerException.
        CompoundTag tag = entity.getLevel() == null ? new CompoundTag()
                : entity.getUpdateTag(entity.getLevel().registryAccess());
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(), tag);
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public CompoundTag getTag() {
        return tag;
    }
}

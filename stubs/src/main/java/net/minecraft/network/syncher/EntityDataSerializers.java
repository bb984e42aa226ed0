// Stand-in for Minecraft 1.21.1 (net.minecraft.network.syncher.EntityDataSerializers): only the members this pack calls.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;

public final class EntityDataSerializers {
    /**
     * These serializers write and read nothing, unlike Minecraft's.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}

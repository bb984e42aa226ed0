// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType): how a spread picks the chunk inside its cell.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum RandomSpreadType implements StringRepresentable {
    LINEAR("linear"),
    TRIANGULAR("triangular");

    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.comapFlatMap(name -> {
        for (RandomSpreadType type : values()) {
            if (type.name.equals(name)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown spread type: " + name);
    }, RandomSpreadType::getSerializedName);

    private final String name;

    RandomSpreadType(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** An offset in [0, limit): uniform for LINEAR, leaning to the middle for TRIANGULAR. */
    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}

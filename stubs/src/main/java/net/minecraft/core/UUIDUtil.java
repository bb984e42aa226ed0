// Stand-in for Minecraft 1.21.1 (net.minecraft.core.UUIDUtil): UUID codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;

public final class UUIDUtil {
    /** A UUID as its dashed string form. */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException invalid) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + invalid.getMessage());
        }
    }, UUID::toString);

    private UUIDUtil() {}
}

/*
 * Holds one boolean decision as codec-backed saved data. Decoding accepts only a compound with
 * exactly the keys schema and enabled, as string and byte tags, and with the current schema
 * string. Encoding writes those same two keys. The saved type's factory throws, so the flag exists
 * only once of() has created it explicitly.
 */
package com.ixnovik.cities.city.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * The world's explicit trader-safezone decision, persisted as saved data.
 * There is no default: the saved type's factory refuses to create one.
 */
public final class TraderSafezoneWorldFlag extends Port211.CodecSavedData {
    public static final String SCHEMA = "dtc-cities-trader-safezone-world-flag-v1";
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "trader_safezone_world_flag");
    /**
     * decode compares the whole key set, so an extra key fails as surely as a missing one.
     */
    private static final Set<String> FIELDS = Set.of("schema", "enabled");

    public static final Codec<TraderSafezoneWorldFlag> CODEC =
            CompoundTag.CODEC.flatXmap(TraderSafezoneWorldFlag::decode,
                    TraderSafezoneWorldFlag::encode);
    public static final Port211.SavedType<TraderSafezoneWorldFlag> TYPE =
            new Port211.SavedType<>(ID, () -> {
                throw new IllegalStateException("The trader safezone world flag needs an explicit decision");
            }, CODEC);

    private final boolean enabled;

    private TraderSafezoneWorldFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public static TraderSafezoneWorldFlag of(boolean enabled) {
        return new TraderSafezoneWorldFlag(enabled);
    }

    public boolean enabled() {
        return enabled;
    }

    private static DataResult<TraderSafezoneWorldFlag> decode(CompoundTag tag) {
        // Tag kinds are checked before any read, so the getString and getBooleanOr fallbacks below
        // only see well-formed tags.
        if (!tag.getAllKeys().equals(FIELDS)
                || !(tag.get("schema") instanceof StringTag)
                || !(tag.get("enabled") instanceof ByteTag)) {
            return DataResult.error(() -> "Trader safezone world flag fields differ: "
                    + tag.getAllKeys());
        }
        String schema = Port211.getString(tag, "schema").orElse("");
        // Any other schema string, older or newer, is rejected rather than read.
        if (!SCHEMA.equals(schema)) {
            return DataResult.error(() -> "Unsupported trader safezone world flag schema " + schema);
        }
        return DataResult.success(new TraderSafezoneWorldFlag(
                Port211.getBooleanOr(tag, "enabled", false)));
    }

    private static DataResult<CompoundTag> encode(TraderSafezoneWorldFlag flag) {
        CompoundTag tag = new CompoundTag();
        tag.putString("schema", SCHEMA);
        // putBoolean stores a ByteTag, which is the tag kind decode requires for enabled.
        tag.putBoolean("enabled", flag.enabled);
        return DataResult.success(tag);
    }
}

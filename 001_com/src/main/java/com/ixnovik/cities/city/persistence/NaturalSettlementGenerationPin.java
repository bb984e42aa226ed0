/*
 * Holds one validated plan identity and converts it to and from a CompoundTag through a Codec
 * built with flatXmap, so either direction can fail with a DataResult error instead of throwing.
 * Decoding accepts only a tag whose key set is exactly the nine FIELDS, whose schema and
 * world_seed entries are a string and a long, whose seven root entries are strings, and whose
 * schema value equals SCHEMA. Encoding writes those same nine keys from the identity. Equality and
 * hash code come from the identity alone, which the resolver's read-back comparison relies on.
 */
package com.ixnovik.cities.city.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/** Persisted pin of a natural settlement plan identity. */
public final class NaturalSettlementGenerationPin extends Port211.CodecSavedData {
    /**
     * Written by encode and required verbatim by decode, so a tag carrying any other schema string
     * is rejected rather than read.
     */
    public static final String SCHEMA = "dtc-cities-natural-settlement-generation-pin-v1";
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "natural_settlement_generation_pin");
    /**
     * Compared with equals against the tag's whole key set, so key order does not matter but one
     * missing or one extra key rejects the tag.
     */
    private static final Set<String> FIELDS = Set.of(
            "schema", "world_seed", "catalog_root_sha256", "capital_anchor_root_sha256",
            "biome_worldgen_root_sha256", "city_policy_root_sha256", "native_asset_root_sha256",
            "structure_policy_root_sha256", "materialization_root_sha256");
    /**
     * Both directions return DataResult, so a malformed tag becomes an error result and is never
     * partly decoded.
     */
    public static final Codec<NaturalSettlementGenerationPin> CODEC =
            CompoundTag.CODEC.flatXmap(NaturalSettlementGenerationPin::decode, NaturalSettlementGenerationPin::encode);
    public static final Port211.SavedType<NaturalSettlementGenerationPin> TYPE = new Port211.SavedType<>(
            ID,
            () -> {
                // Calling this supplier always throws, so a pin can only come from decode or from
                // an identity passed to from().
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement generation pins require a validated identity");
            }, CODEC);

    private final NaturalSettlementPlanIdentity identity;

    private NaturalSettlementGenerationPin(NaturalSettlementPlanIdentity identity) {
        // A pin never holds a null identity, so equals and hashCode can dereference it without
        // checks.
        this.identity = Objects.requireNonNull(identity, "natural settlement generation identity");
    }

    public static NaturalSettlementGenerationPin from(NaturalSettlementPlanIdentity identity) {
        return new NaturalSettlementGenerationPin(identity);
    }

    public NaturalSettlementPlanIdentity identity() {
        return identity;
    }

    private static DataResult<NaturalSettlementGenerationPin> decode(CompoundTag tag) {
        // Example: a tag lacking materialization_root_sha256, or carrying one unknown key, fails
        // here before any type is checked.
        if (!tag.getAllKeys().equals(FIELDS)) {
            return DataResult.error(() -> "Natural settlement generation pin fields differ; expected="
                    + FIELDS + ", actual=" + tag.getAllKeys());
        }
        // instanceof is false for an absent entry as well as a wrongly typed one, so both cases
        // give the same error.
        if (!(tag.get("schema") instanceof StringTag) || !(tag.get("world_seed") instanceof LongTag)) {
            return DataResult.error(() ->
                    "Natural settlement generation pin uses incorrect root NBT types");
        }
        // Skips the two root-level fields checked above and requires the other seven entries to be
        // StringTag.
        for (String field : FIELDS) {
            if (!field.equals("schema") && !field.equals("world_seed")
                    && !(tag.get(field) instanceof StringTag)) {
                return DataResult.error(() -> "Natural settlement generation root is not a StringTag: " + field);
            }
        }
        String schema = Port211.getString(tag, "schema").orElse("");
        // Only the exact SCHEMA string passes.
        if (!SCHEMA.equals(schema)) {
            return DataResult.error(() -> "Unsupported natural settlement generation pin schema " + schema);
        }
        // The identity constructor throws for a root that is not 64 lowercase hex characters, for
        // example one holding an uppercase A; the catch turns that into an error result.
        try {
            return DataResult.success(from(new NaturalSettlementPlanIdentity(
                    Port211.getLong(tag, "world_seed").orElseThrow(),
                    Port211.getString(tag, "catalog_root_sha256").orElseThrow(),
                    Port211.getString(tag, "capital_anchor_root_sha256").orElseThrow(),
                    Port211.getString(tag, "biome_worldgen_root_sha256").orElseThrow(),
                    Port211.getString(tag, "city_policy_root_sha256").orElseThrow(),
                    Port211.getString(tag, "native_asset_root_sha256").orElseThrow(),
                    Port211.getString(tag, "structure_policy_root_sha256").orElseThrow(),
                    Port211.getString(tag, "materialization_root_sha256").orElseThrow())));
        } catch (RuntimeException exception) {
            // Falls back to a fixed message when the exception carries none.
            return DataResult.error(() -> Objects.toString(exception.getMessage(), "Invalid natural settlement generation pin"));
        }
    }

    /**
     * Every root was already validated by the identity, so a tag built here passes each check in
     * decode.
     */
    private static DataResult<CompoundTag> encode(NaturalSettlementGenerationPin pin) {
        CompoundTag tag = new CompoundTag();
        NaturalSettlementPlanIdentity identity = pin.identity;
        tag.putString("schema", SCHEMA);
        tag.putLong("world_seed", identity.worldSeed());
        tag.putString("catalog_root_sha256", identity.catalogRootSha256());
        tag.putString("capital_anchor_root_sha256", identity.capitalAnchorRootSha256());
        tag.putString("biome_worldgen_root_sha256", identity.biomeWorldgenRootSha256());
        tag.putString("city_policy_root_sha256", identity.cityPolicyRootSha256());
        tag.putString("native_asset_root_sha256", identity.nativeAssetRootSha256());
        tag.putString("structure_policy_root_sha256", identity.structurePolicyRootSha256());
        tag.putString("materialization_root_sha256", identity.materializationRootSha256());
        return DataResult.success(tag);
    }

    @Override
    public boolean equals(Object object) {
        // Two pins are equal exactly when their identities are equal as records.
        return object instanceof NaturalSettlementGenerationPin pin && identity.equals(pin.identity);
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }
}

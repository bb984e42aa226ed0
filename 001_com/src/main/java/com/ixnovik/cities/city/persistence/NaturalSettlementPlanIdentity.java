/*
 * Carries a world seed and seven SHA-256 root strings. The compact constructor checks each root,
 * throwing NullPointerException for null and IllegalArgumentException for anything other than 64
 * lowercase hex characters, so any instance holds only well-formed roots; the seed may be any
 * long. The factory takes the seed and four roots from a NaturalCityField and the remaining three
 * from its arguments.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.natural.persistence.NaturalCityField;

import java.util.Objects;

/** World seed and validated SHA-256 roots of a natural settlement plan. */
public record NaturalSettlementPlanIdentity(
        long worldSeed,
        String catalogRootSha256,
        String capitalAnchorRootSha256,
        String biomeWorldgenRootSha256,
        String cityPolicyRootSha256,
        String nativeAssetRootSha256,
        String structurePolicyRootSha256,
        String materializationRootSha256) {
    /**
     * Reassigning the parameters stores the checked values; roots are checked in declared order,
     * so only the first bad root is reported.
     */
    public NaturalSettlementPlanIdentity {
        catalogRootSha256 = sha256(catalogRootSha256, "catalog");
        capitalAnchorRootSha256 = sha256(capitalAnchorRootSha256, "capital anchor");
        biomeWorldgenRootSha256 = sha256(biomeWorldgenRootSha256, "biome worldgen");
        cityPolicyRootSha256 = sha256(cityPolicyRootSha256, "city policy");
        nativeAssetRootSha256 = sha256(nativeAssetRootSha256, "native asset");
        structurePolicyRootSha256 = sha256(structurePolicyRootSha256, "structure policy");
        materializationRootSha256 = sha256(materializationRootSha256, "materialization contract");
    }

    public static NaturalSettlementPlanIdentity from(
            NaturalCityField field,
            String cityPolicyRootSha256,
            String nativeAssetRootSha256,
            String materializationRootSha256) {
        // Only the field is checked here; the three string arguments are checked by the
        // constructor.
        Objects.requireNonNull(field, "natural city field");
        return new NaturalSettlementPlanIdentity(
                field.worldSeed(),
                field.catalogRootSha256(),
                field.capitalAnchorRootSha256(),
                field.biomeWorldgenRootSha256(),
                cityPolicyRootSha256,
                nativeAssetRootSha256,
                field.structurePolicyRootSha256(),
                materializationRootSha256);
    }

    private static String sha256(String value, String label) {
        value = Objects.requireNonNull(value, label + " root");
        // matches needs the whole string to fit, so 63 characters, 65 characters or an uppercase F
        // all fail.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " root is not SHA-256");
        }
        return value;
    }
}

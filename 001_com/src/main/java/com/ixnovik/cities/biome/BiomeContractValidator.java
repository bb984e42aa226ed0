/*
 * Decides whether the DTC biome contract is ready by checking three things in order: whether the
 * provider mod is loaded, whether every role's biome key is in the registry, and whether each
 * role's tag holds exactly that one biome. The first failure returns an inactive result at once.
 * Only a full pass returns the READY result.
 */
package com.ixnovik.cities.biome;

import java.util.Objects;
import java.util.Set;

/**
 * Pure registry-only evaluator. Every hard result is only a presence decision; no biome is
 * sampled or selected here.
 */
public final class BiomeContractValidator {
    public static final String PROVIDER_MOD_ID = "b7_biomes";
    public static final String PROVIDER_CONTRACT_SCHEMA = "dtc-cities-dtc-biomes-contract-v1";
    public static final String PROVIDER_CONTRACT_VERSION = "0.1.0-split";
    public static final int PROVIDER_WORLDGEN_REVISION = 1;

    /**
     * Evaluates the optional provider, five registry identities and their singleton tag roles.
     * Every provider, registry, and tag failure leaves DTC inactive; an unexpected runtime
     * exception is also converted into {@code INACTIVE_CONTRACT_INVALID}.
     */
    public BiomeContractResult evaluate(BiomeProviderProbe provider, BiomeRegistryView registry) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(registry, "registry");
        try {
            // An absent provider gets its own status, INACTIVE_PROVIDER_ABSENT. It is not reported
            // as an invalid contract.
            if (!provider.isLoaded(PROVIDER_MOD_ID)) {
                return BiomeContractResult.inactive(
                        BiomeContractStatus.INACTIVE_PROVIDER_ABSENT,
                        "Optional provider " + PROVIDER_MOD_ID + " is not loaded");
            }

            // All registry keys are checked before any tag. A world missing pine_forest therefore
            // reports the missing key, even if tags are also wrong.
            for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
                if (!registry.contains(role.registryKey())) {
                    return invalid("Missing biome registry key " + role.identifier());
                }
            }

            // A role fails if its tag is absent, and it also fails if the tag holds anything other
            // than its own biome. For example, a pine_forest tag holding pine_forest and desert is
            // reported with the sorted list [b7_biomes:desert, b7_biomes:pine_forest].
            for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
                final var members = registry.tagMembers(role.tagKey());
                if (members.isEmpty()) {
                    return invalid("Missing biome tag #" + role.identifier());
                }

                // A null member set makes requireNonNull throw, and that exception is caught below
                // and reported as an invalid contract.
                final var actual = Set.copyOf(Objects.requireNonNull(members.orElseThrow(), "tag members"));
                if (!actual.equals(Set.of(role.registryKey()))) {
                    return invalid("Biome tag #" + role.identifier()
                            + " must contain exactly " + role.identifier()
                            + " but contains "
                            + actual.stream().map(key -> key.location().toString()).sorted().toList());
                }
            }

            return BiomeContractResult.ready();
        } catch (RuntimeException exception) {
            return invalid("Biome provider contract inspection failed: "
                    + exception.getClass().getSimpleName()
                    + (exception.getMessage() == null ? "" : ": " + exception.getMessage()));
        }
    }

    private static BiomeContractResult invalid(String reason) {
        return BiomeContractResult.inactive(BiomeContractStatus.INACTIVE_CONTRACT_INVALID, reason);
    }
}

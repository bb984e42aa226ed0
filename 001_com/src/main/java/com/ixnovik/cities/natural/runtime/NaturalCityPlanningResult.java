/*
 * Represents one natural-city planning outcome: a status, a non-blank reason, and a persisted
 * field with a chunk decision source that are present exactly when the status is READY. The
 * compact constructor enforces that pairing. The package-private factories are the one place each
 * status's reason text is built, so the inactive cases stay consistent with empty optionals.
 * Callers read the READY payload through requireField and requireDecisions, which turn a non-READY
 * result into an IllegalStateException carrying the stored reason.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.natural.persistence.NaturalCityField;

import java.util.Objects;
import java.util.Optional;

public record NaturalCityPlanningResult(
        NaturalCityPlanningStatus status,
        String reason,
        Optional<NaturalCityField> field,
        Optional<NaturalCityChunkDecisionSource> decisions) {
    public NaturalCityPlanningResult {
        status = Objects.requireNonNull(status, "status");
        reason = Objects.requireNonNull(reason, "reason");
        field = Objects.requireNonNull(field, "field");
        decisions = Objects.requireNonNull(decisions, "decisions");
        if (reason.isBlank()) {
            throw new IllegalArgumentException("Natural-city result reason must not be blank");
        }
        // Both optionals must match readiness: READY with an empty field throws, and so does
        // INACTIVE_LEGACY_WORLD with a decision source present.
        boolean ready = status == NaturalCityPlanningStatus.READY;
        if (ready != field.isPresent() || ready != decisions.isPresent()) {
            throw new IllegalArgumentException(
                    "Exactly READY natural-city results expose a field and decision source");
        }
    }

    /**
     * The reason embeds the biome contract's own status and reason, so the inactive explanation
     * shows the upstream cause.
     */
    static NaturalCityPlanningResult inactive(BiomeContractResult biomeContract) {
        Objects.requireNonNull(biomeContract, "biomeContract");
        return new NaturalCityPlanningResult(
                NaturalCityPlanningStatus.INACTIVE_BIOME_CONTRACT,
                "Natural cities are inactive because the external biome contract is "
                        + biomeContract.status() + ": " + biomeContract.reason(),
                Optional.empty(),
                Optional.empty());
    }

    static NaturalCityPlanningResult inactiveLegacyWorld() {
        return new NaturalCityPlanningResult(
                NaturalCityPlanningStatus.INACTIVE_LEGACY_WORLD,
                "Natural cities remain inactive because this initialized legacy world has no natural-city field; "
                        + "no field was created or written",
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Both roots are only null-checked here, not format-checked; they appear verbatim in the
     * reason so a drift report shows the two differing values side by side.
     */
    static NaturalCityPlanningResult inactiveWorldgenDrift(
            String expectedRootSha256,
            String observedRoot) {
        Objects.requireNonNull(expectedRootSha256, "expectedRootSha256");
        Objects.requireNonNull(observedRoot, "observedRoot");
        return new NaturalCityPlanningResult(
                NaturalCityPlanningStatus.INACTIVE_WORLDGEN_DRIFT,
                "Natural cities remain inactive for this server session because the active biome-worldgen root "
                        + "differs from the persisted SHA-256 root: expected " + expectedRootSha256
                        + ", observed " + observedRoot,
                Optional.empty(),
                Optional.empty());
    }

    /**
     * A null field or decision source throws NullPointerException before the record is built, so a
     * READY result never reaches the constructor with an empty optional.
     */
    static NaturalCityPlanningResult ready(
            NaturalCityField field,
            NaturalCityChunkDecisionSource decisions) {
        return new NaturalCityPlanningResult(
                NaturalCityPlanningStatus.READY,
                "One persisted natural-city field is bound to a deterministic chunk decision field",
                Optional.of(Objects.requireNonNull(field, "field")),
                Optional.of(Objects.requireNonNull(decisions, "decisions")));
    }

    /**
     * On any non-READY result this throws IllegalStateException whose message is the reason, e.g.
     * the legacy-world text, so the caller sees why no field exists.
     */
    public NaturalCityField requireField() {
        return field.orElseThrow(() -> new IllegalStateException(reason));
    }

    public NaturalCityChunkDecisionSource requireDecisions() {
        return decisions.orElseThrow(() -> new IllegalStateException(reason));
    }
}

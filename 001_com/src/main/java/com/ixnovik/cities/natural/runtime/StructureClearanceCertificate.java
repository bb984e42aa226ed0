/*
 * A certificate can only be created through issue, whose parameter type limits it to certified
 * decision sources, though the source is stored as the plain interface. requireExact compares the
 * stored source by identity and the root by string equality. Callers therefore need the very same
 * instance, not an equal one.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Objects;

/**
 * Binds one exact decision source to the structure-policy root and validation
 * mode it was certified under.
 */
final class StructureClearanceCertificate {
    /**
     * Compared by reference in requireExact, so a different source object with the same behaviour
     * does not match.
     */
    private final NaturalCityChunkDecisionSource source;
    private final String structurePolicyRootSha256;
    private final String validationMode;

    private StructureClearanceCertificate(
            NaturalCityChunkDecisionSource source,
            String structurePolicyRootSha256,
            String validationMode) {
        this.source = Objects.requireNonNull(source, "certified decision source");
        // Rejected unless it is exactly 64 lowercase hex characters.
        this.structurePolicyRootSha256 = requireSha256(
                structurePolicyRootSha256, "structure-policy root");
        this.validationMode = Objects.requireNonNull(validationMode, "validation mode");
        // A blank mode is refused, so each certificate names the path that certified it.
        if (validationMode.isBlank()) {
            throw new IllegalArgumentException("Structure-clearance validation mode is blank");
        }
    }

    /**
     * Takes the concrete certified source type, so only a
     * StructureClearanceCertifiedDecisionSource can be bound; it is called from that class's
     * constructor with itself.
     */
    static StructureClearanceCertificate issue(
            StructureClearanceCertifiedDecisionSource source,
            String structurePolicyRootSha256,
            String validationMode) {
        return new StructureClearanceCertificate(
                source, structurePolicyRootSha256, validationMode);
    }

    String structurePolicyRootSha256() {
        return structurePolicyRootSha256;
    }

    String validationMode() {
        return validationMode;
    }

    /**
     * The expected root is format-checked before comparison, so a malformed root throws the format
     * error rather than the mismatch error; a null source throws NullPointerException.
     */
    void requireExact(NaturalCityChunkDecisionSource expectedSource, String expectedRoot) {
        if (source != Objects.requireNonNull(expectedSource, "expected decision source")
                || !structurePolicyRootSha256.equals(
                        requireSha256(expectedRoot, "expected structure-policy root"))) {
            throw new IllegalArgumentException(
                    "Structure-clearance certificate differs from its exact source/root");
        }
    }

    private static String requireSha256(String value, String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not lowercase SHA-256 hex");
        }
        return value;
    }
}

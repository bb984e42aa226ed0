/*
 * Validates strings bound for signs: identifiers must be non-blank, at most 256 chars and free of
 * control characters, while display text is stripped, NFKC-normalized, capped at MAX_CODE_POINTS
 * and checked for raw registry ids.
 */
package com.ixnovik.roadnetwork.signage;

import java.text.Normalizer;
import java.util.Objects;
import java.util.regex.Pattern;

final class SignText {
    static final int MAX_CODE_POINTS = 96;
    /**
     * Matches a lowercase "namespace:path" token that is not embedded in a longer token, so
     * "minecraft:stone" is rejected but "Exit 4: North" is not.
     */
    private static final Pattern RAW_RESOURCE_ID = Pattern.compile(
            "(?<![A-Za-z0-9_.-])[a-z0-9_.-]+:[a-z0-9_./-]+(?![A-Za-z0-9_./-])"
    );

    private SignText() {
    }

    static String requireIdentifier(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > 256 || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " must be a non-blank bounded identifier");
        }
        return value;
    }

    static String requireDisplayText(String value, String name) {
        Objects.requireNonNull(value, name);
        // Normalizing before the length and pattern checks means compatibility forms, such as
        // fullwidth letters, are measured and matched as their plain equivalents.
        String normalized = Normalizer.normalize(value.strip(), Normalizer.Form.NFKC);
        if (normalized.isBlank() || normalized.codePointCount(0, normalized.length()) > MAX_CODE_POINTS) {
            throw new IllegalArgumentException(name + " must be non-blank and at most " + MAX_CODE_POINTS + " code points");
        }
        if (normalized.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " contains a control character");
        }
        if (RAW_RESOURCE_ID.matcher(normalized).find()) {
            throw new IllegalArgumentException(name + " must not expose a raw registry id");
        }
        return normalized;
    }
}

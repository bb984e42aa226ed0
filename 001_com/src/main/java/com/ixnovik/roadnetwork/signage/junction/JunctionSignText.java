/*
 * Argument validators for junction-sign text. Each one throws IllegalArgumentException naming the
 * field, or returns the value to store. Site ids and dimensions are returned unchanged, while
 * display text is returned in stripped NFKC form.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.text.Normalizer;
import java.util.Objects;
import java.util.regex.Pattern;

final class JunctionSignText {
    private static final int MAX_CODE_POINTS = 96;
    /**
     * Matches a namespace:path token that is not part of a longer word: "Road ab:cd" is found, but
     * "Road Ab:cd" is not, because an uppercase letter may not come before the token.
     */
    private static final Pattern RAW_RESOURCE_ID = Pattern.compile(
            "(?<![A-Za-z0-9_.-])[a-z0-9_.-]+:[a-z0-9_./-]+"
                    + "(?![A-Za-z0-9_./-])");

    private JunctionSignText() {
    }

    static String requireSiteId(String site_id) {
        Objects.requireNonNull(site_id, "siteId");
        // The 256 limit counts UTF-16 chars, not code points, and the id is not normalized.
        if (site_id.isBlank()
                || site_id.length() > 256
                || site_id.codePoints().anyMatch(
                Character::isISOControl)) {
            throw new IllegalArgumentException("invalid siteId");
        }
        return site_id;
    }

    static String requireDisplayText(String value, String field_name) {
        Objects.requireNonNull(value, field_name);
        // Every check runs on the stripped, NFKC form, which is what the caller gets back; the 96
        // limit counts code points.
        String normalized = Normalizer.normalize(
                value.strip(), Normalizer.Form.NFKC);
        if (normalized.isBlank()
                || normalized.codePointCount(0, normalized.length())
                > MAX_CODE_POINTS
                || normalized.codePoints().anyMatch(
                Character::isISOControl)
                || RAW_RESOURCE_ID.matcher(normalized).find()) {
            throw new IllegalArgumentException("invalid " + field_name);
        }
        return normalized;
    }

    static String requireRoot(String value, String field_name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + field_name);
        }
        return value;
    }

    static String requireDimension(String dimension_id) {
        // String.matches anchors the whole string, so "a:b/c" passes while "A:b" or a value with a
        // space fails.
        if (dimension_id == null
                || dimension_id.length() > 512
                || !dimension_id.matches(
                "[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid dimension");
        }
        return dimension_id;
    }

}

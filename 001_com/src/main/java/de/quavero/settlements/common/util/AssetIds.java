/*
 * Parses and validates asset ids of the form namespace:path, filling in the default namespace when
 * there is no colon. isValid runs parse and reports only whether it threw.
 */
package de.quavero.settlements.common.util;

import java.util.Locale;
import java.util.regex.Pattern;

/** Namespaced asset ids; an id without a namespace belongs to b7_settlements. */
public final class AssetIds {
    public static final String DEFAULT_NAMESPACE = "b7_settlements";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[A-Za-z0-9_./-]+");

    private AssetIds() {
    }

    public static ParsedAssetId parse(String id) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("asset id is required");
        String trimmed = id.trim();
        int colon = trimmed.indexOf(':');
        // Only the first colon splits the id. The namespace is lower-cased but the path keeps its
        // case, so " Foo:Bar/baz " parses to foo and Bar/baz.
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : trimmed.substring(0, colon).toLowerCase(Locale.ROOT);
        String path = colon < 0 ? trimmed : trimmed.substring(colon + 1);
        // A second colon or an empty side fails here, since neither pattern allows ':' and both
        // need at least one character.
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches())
            throw new IllegalArgumentException("invalid asset id " + id);
        return new ParsedAssetId(namespace, path);
    }

    public static boolean isValid(String id) {
        try {
            parse(id);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    public record ParsedAssetId(String namespace, String path) {
        public String canonical() {
            return namespace + ":" + path;
        }
    }
}

/*
 * Produces a lowercase hex SHA-256 string over a capital layout's planner revision, seed, catalog
 * root and, for each anchor, its id, role, dimension and block position. Each field becomes a
 * length-prefixed key=value line in a fixed order, so changing the field order, a key name or the
 * schema string changes the root.
 */
package com.ixnovik.cities.natural.persistence;

import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** SHA-256 root over a length-prefixed canonical encoding of a capital layout's anchors. */
public final class CapitalAnchorRoot {

    /**
     * Hashed as the first entry, so changing this string yields a different root for the same
     * layout.
     */
    public static final String SCHEMA = "dtc-cities-capital-anchor-root-v1";

    private CapitalAnchorRoot() {
    }

    public static String sha256(CapitalLayout layout) {
        Objects.requireNonNull(layout, "layout");
        var value = new StringBuilder(768);
        append(value, "schema", SCHEMA);
        append(value, "planner_revision", layout.plannerRevision());
        append(value, "world_seed", layout.worldSeed());
        append(value, "catalog_root_sha256", layout.catalogRootSha256());
        append(value, "anchor_count", layout.anchors().size());
        // Anchors are encoded in list order with their index in the key, so reordering the same
        // anchors changes the digest.
        for (int index = 0; index < layout.anchors().size(); index++) {
            CapitalAnchor anchor = layout.anchors().get(index);
            var prefix = "anchor_" + index + '_';
            append(value, prefix + "id", anchor.id());
            append(value, prefix + "role", anchor.role().identifier());
            append(value, prefix + "dimension", anchor.dimension().location());
            append(value, prefix + "x", anchor.position().getX());
            append(value, prefix + "y", anchor.position().getY());
            append(value, prefix + "z", anchor.position().getZ());
        }
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", error);
        }
    }

    /**
     * Writes the key and the value, each preceded by its char length, so key "x" with value 12
     * becomes "1:x=2:12" plus a newline. The prefixes keep entry boundaries unambiguous even when
     * values contain '=' or newlines, and a null value is written as the text null.
     */
    private static void append(StringBuilder target, String key, Object value) {
        var text = Objects.toString(value);
        target.append(key.length()).append(':').append(key)
                .append('=')
                .append(text.length()).append(':').append(text)
                .append('\n');
    }
}

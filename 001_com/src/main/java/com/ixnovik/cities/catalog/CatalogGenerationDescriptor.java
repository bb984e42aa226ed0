/*
 * Describes one generation of the catalog and checks it on construction. An instance exists only
 * if it names the fixed catalog id, has a positive revision, has lowercase hex SHA-256 root and
 * metadata digests, and has a parent root exactly when it is not the first revision.
 */
package com.ixnovik.cities.catalog;

import java.util.Objects;
import java.util.regex.Pattern;

public record CatalogGenerationDescriptor(
        String catalogId,
        int revision,
        String rootSha256,
        String parentRootSha256,
        String generationMetadataSha256
) {
    public static final String CATALOG_ID = "b7_cities:catalog";
    /**
     * Matches exactly 64 lowercase hex characters, so uppercase or shorter digests are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public CatalogGenerationDescriptor {
        Objects.requireNonNull(catalogId, "catalogId");
        Objects.requireNonNull(rootSha256, "rootSha256");
        Objects.requireNonNull(generationMetadataSha256, "generationMetadataSha256");
        if (!CATALOG_ID.equals(catalogId)) {
            throw new IllegalArgumentException("Catalog generation catalogId must be " + CATALOG_ID);
        }
        if (revision <= 0) {
            throw new IllegalArgumentException("Catalog generation revision must be positive");
        }
        if (!SHA256.matcher(rootSha256).matches()
                || !SHA256.matcher(generationMetadataSha256).matches()) {
            throw new IllegalArgumentException("Catalog generation digests must be lowercase SHA-256");
        }
        // The parent digest may be null, but when present it must have the same format.
        if (parentRootSha256 != null && !SHA256.matcher(parentRootSha256).matches()) {
            throw new IllegalArgumentException("Catalog generation parent digest must be lowercase SHA-256");
        }
        // Revision 1 needs a null parent and every later revision needs one, so revision 3 with no
        // parent fails, as does revision 1 with a parent.
        if (revision == 1 != (parentRootSha256 == null)) {
            throw new IllegalArgumentException("Catalog generation parent root does not match its revision");
        }
    }
}

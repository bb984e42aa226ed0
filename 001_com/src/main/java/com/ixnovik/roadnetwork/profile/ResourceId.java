package com.ixnovik.roadnetwork.profile;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Validated "namespace:path" identifier, ordered by its string form. A lowercase namespace, one
 * colon, then a path that may hold slashes, at most 256 characters.
 */
public final class ResourceId implements Comparable<ResourceId> {
    private static final Pattern FORM = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private final String value;

    private ResourceId(String value) {
        this.value = value;
    }

    /** A null value throws NullPointerException; any other malformed value IllegalArgumentException. */
    public static ResourceId of(String value) {
        Objects.requireNonNull(value, "resource id");
        if (value.length() > 256 || !FORM.matcher(value).matches()) {
            throw new IllegalArgumentException("invalid resource id");
        }
        return new ResourceId(value);
    }

    @Override
    public int compareTo(ResourceId other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ResourceId other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}

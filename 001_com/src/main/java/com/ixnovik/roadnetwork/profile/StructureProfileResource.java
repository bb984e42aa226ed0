/*
 * Holds one captured byte array under a resource id, together with its SHA-256 and its length. The
 * constructor caps the capture size, copies the bytes and hashes the copy, and the getter hands
 * out another copy, so the stored bytes and their hash cannot drift apart. CANONICAL_ORDER sorts
 * resources by id, then content hash, then length.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Immutable resource candidate after the caller has completed one bounded capture.
 */
public final class StructureProfileResource {
    /** Largest accepted capture, in bytes. */
    public static final int HARD_MAX_CAPTURE_BYTES = 32769;

    static final Comparator<StructureProfileResource> CANONICAL_ORDER = Comparator
            .comparing(StructureProfileResource::resourceId)
            .thenComparing(StructureProfileResource::contentSha256)
            .thenComparingInt(StructureProfileResource::byteLength);

    private final ResourceId resourceId;
    private final byte[] utf8;
    private final String contentSha256;

    public StructureProfileResource(ResourceId resourceId, byte[] utf8) {
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        Objects.requireNonNull(utf8, "utf8");
        if (utf8.length > HARD_MAX_CAPTURE_BYTES) {
            throw new IllegalArgumentException("STRUCTURE_PROFILE_RESOURCE_CAPTURE_TOO_LARGE");
        }
        // Hashing the private copy, not the caller's array, keeps contentSha256 matching the
        // stored bytes even if the caller later edits its own array.
        this.utf8 = Arrays.copyOf(utf8, utf8.length);
        this.contentSha256 = CanonicalSha256.bytes(this.utf8);
    }

    public StructureProfileResource(String resourceId, byte[] utf8) {
        this(ResourceId.of(resourceId), utf8);
    }

    public ResourceId resourceId() {
        return resourceId;
    }

    public int byteLength() {
        return utf8.length;
    }

    public String contentSha256() {
        return contentSha256;
    }

    /** @return a defensive copy of the captured bytes */
    public byte[] utf8() {
        return Arrays.copyOf(utf8, utf8.length);
    }
}

/*
 * Describes one numbered structure part by its bundle path and SHA-256 digest, with a codec
 * mapping the fields to snake_case keys.
 */
package com.ixnovik.cities.catalog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record StructurePartDescriptor(int index, String bundlePath, String sha256) {
    /**
     * Each fieldOf key is required, so decoding fails when any is absent.
     */
    static final Codec<StructurePartDescriptor> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            Codec.INT.fieldOf("index").forGetter(StructurePartDescriptor::index),
                            Codec.STRING.fieldOf("bundle_path").forGetter(StructurePartDescriptor::bundlePath),
                            Codec.STRING.fieldOf("sha256").forGetter(StructurePartDescriptor::sha256)
                    )
                    .apply(instance, StructurePartDescriptor::new));

    /**
     * A null path or digest throws NullPointerException naming that field; index is unchecked.
     */
    public StructurePartDescriptor {
        Objects.requireNonNull(bundlePath, "bundlePath");
        Objects.requireNonNull(sha256, "sha256");
    }
}

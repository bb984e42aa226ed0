/*
 * Wraps the connection profiles read from one data file, which are decoded from a profiles list
 * through the profile codec.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/** One data file of external POI connection profiles. */
public record ExternalPoiConnectionDocument(List<ExternalPoiConnectionProfile> profiles) {
    public static final Codec<ExternalPoiConnectionDocument> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExternalPoiConnectionProfile.CODEC.listOf().fieldOf("profiles").forGetter(ExternalPoiConnectionDocument::profiles)
    ).apply(instance, ExternalPoiConnectionDocument::new));

    public ExternalPoiConnectionDocument {
        // Makes the list unmodifiable; List.copyOf throws on a null list or a null profile.
        profiles = List.copyOf(profiles);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.sounds.SoundEvent): a named sound (nothing is played).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * DIRECT_CODEC reads "range" with optionalFieldOf, so in this stub a malformed range fails
 * decoding; Minecraft uses lenientOptionalFieldOf, which treats it as absent.
 */
public class SoundEvent {
    /** {"sound_id": id, "range": fixed range (absent for a variable range)}. */
    public static final com.mojang.serialization.Codec<SoundEvent> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("sound_id").forGetter(SoundEvent::getLocation),
            com.mojang.serialization.Codec.FLOAT.optionalFieldOf("range").forGetter(SoundEvent::fixedRange))
            .apply(i, SoundEvent::new));

    private final ResourceLocation location;
    private final java.util.Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location) {
        this(location, java.util.Optional.empty());
    }

    private SoundEvent(ResourceLocation location, java.util.Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, java.util.Optional.of(range));
    }

    private java.util.Optional<Float> fixedRange() {
        return fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }
}

/*
 * Decodes ground decor palettes with Mojang codecs: the role as a lowercase string, each entry's
 * fields, then the whole palette through check after the record is built. Direct construction
 * copies the entries but runs no check.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * A ground decor palette: weighted blocks, each either plain scenery or a loot object. At least one entry, ids
 * unique, weights positive.
 */
public record DecorPalette(String paletteId, List<Entry> entries) {
    public enum Role { SCENERY, LOOT }

    /**
     * Decoding matches the lowercase enum name exactly, so "Loot" fails with an error; encoding
     * always writes the lowercase name.
     */
    private static final Codec<Role> ROLE_CODEC = Codec.STRING.comapFlatMap(name -> {
        for (Role role : Role.values()) {
            if (role.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(role);
        }
        return DataResult.error(() -> "unknown decor role " + name);
    }, role -> role.name().toLowerCase(Locale.ROOT));

    public record Entry(String id, Role role, ResourceLocation blockId, int weight) {
        /**
         * A weight outside 1 to 10000 fails decoding of the entry, which keeps every decoded
         * weight positive.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                ROLE_CODEC.fieldOf("role").forGetter(Entry::role),
                ResourceLocation.CODEC.fieldOf("block_id").forGetter(Entry::blockId),
                Codec.intRange(1, 10_000).fieldOf("weight").forGetter(Entry::weight)
        ).apply(instance, Entry::new));
    }

    /**
     * validate turns a blank id, an empty list or duplicate ids into a DataResult error rather
     * than an exception.
     */
    public static final Codec<DecorPalette> CODEC = RecordCodecBuilder.<DecorPalette>create(instance -> instance.group(
            Codec.STRING.fieldOf("palette_id").forGetter(DecorPalette::paletteId),
            Entry.CODEC.listOf().fieldOf("entries").forGetter(DecorPalette::entries)
    ).apply(instance, DecorPalette::new)).validate(DecorPalette::check);

    public DecorPalette {
        // List.copyOf throws on a null list or null entry and yields an unmodifiable list.
        entries = List.copyOf(entries);
    }

    private static DataResult<DecorPalette> check(DecorPalette palette) {
        if (palette.paletteId().isBlank() || palette.entries().isEmpty()) {
            return DataResult.error(() -> "a decor palette needs an id and at least one entry");
        }
        // Ids a, b, a give two distinct ids against three entries, so the palette is refused.
        if (palette.entries().stream().map(Entry::id).distinct().count() != palette.entries().size()) {
            return DataResult.error(() -> "duplicate decor entry id in " + palette.paletteId());
        }
        return DataResult.success(palette);
    }
}

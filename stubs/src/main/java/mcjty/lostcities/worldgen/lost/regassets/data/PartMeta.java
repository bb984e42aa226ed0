// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.PartMeta): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** One metadata entry of a building part: a key with a character, a float, or a boolean value. */
public record PartMeta(String key, String chr, Float f, Integer i, Boolean bool, String str) {
    public static final Codec<PartMeta> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("key").forGetter(PartMeta::key),
            Codec.STRING.optionalFieldOf("chr").forGetter(m -> java.util.Optional.ofNullable(m.chr())),
            Codec.FLOAT.optionalFieldOf("f").forGetter(m -> java.util.Optional.ofNullable(m.f())),
            Codec.INT.optionalFieldOf("i").forGetter(m -> java.util.Optional.ofNullable(m.i())),
            Codec.BOOL.optionalFieldOf("bool").forGetter(m -> java.util.Optional.ofNullable(m.bool())),
            Codec.STRING.optionalFieldOf("str").forGetter(m -> java.util.Optional.ofNullable(m.str()))
    ).apply(i, (key, chr, f, in, bool, str) -> new PartMeta(key, chr.orElse(null), f.orElse(null), in.orElse(null),
            bool.orElse(null), str.orElse(null))));
}

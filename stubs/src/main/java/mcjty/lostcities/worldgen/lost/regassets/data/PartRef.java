// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.PartRef): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A part a building stacks. */
public class PartRef {
    public static final Codec<PartRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("part").forGetter(PartRef::getPart)
    ).apply(i, PartRef::new));

    private final String part;

    public PartRef(String part) {
        this.part = part;
    }

    public String getPart() {
        return part;
    }
}

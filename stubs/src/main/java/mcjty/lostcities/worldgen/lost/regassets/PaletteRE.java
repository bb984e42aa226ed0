// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.PaletteRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteEntry;

/** A palette as the data pack defines it. */
public class PaletteRE {
    public static final Codec<PaletteRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            PaletteEntry.CODEC.listOf().fieldOf("palette").forGetter(r -> r.paletteEntries)
    ).apply(i, PaletteRE::new));

    private ResourceLocation registryName;
    private final List<PaletteEntry> paletteEntries;

    public PaletteRE(List<PaletteEntry> paletteEntries) {
        this.paletteEntries = paletteEntries;
    }

    public List<PaletteEntry> getPaletteEntries() {
        return paletteEntries;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public void setRegistryName(ResourceLocation registryName) {
        this.registryName = registryName;
    }
}

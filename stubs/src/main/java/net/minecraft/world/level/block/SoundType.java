// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.SoundType): named sound sets (no sound is played).
package net.minecraft.world.level.block;

/**
 * Holds only a name; Minecraft's SoundType carries volume, pitch and the break, step, place, hit
 * and fall sounds, which this stub lacks.
 */
public class SoundType {
    public static final SoundType EMPTY = new SoundType("empty");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType BAMBOO = new SoundType("bamboo");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType SCAFFOLDING = new SoundType("scaffolding");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

/** The palettes of a building merged into one lookup. */
public class CompiledPalette {
    private final Map<Character, BlockState> states = new HashMap<>();
    private final Map<Character, Palette.Info> information = new HashMap<>();

    public CompiledPalette(Palette... palettes) {
        for (Palette palette : palettes) {
            palette.getPalette().forEach((character, entry) -> {
                states.put(character, entry.state());
                if (entry.info() != null) {
                    information.put(character, entry.info());
                }
            });
        }
    }

    public Set<Character> getCharacters() {
        return states.keySet();
    }

    /**
     * The random argument is ignored and each character maps to exactly one state, unlike Lost
     * Cities, where a palette character can stand for weighted variants chosen among.
     */
    public BlockState get(char character, Random random) {
        return states.get(character);
    }

    public BlockState get(Character character, Random random) {
        return states.get(character);
    }

    public Palette.Info getInfo(char character) {
        return information.get(character);
    }

    public Palette.Info getInfo(Character character) {
        return information.get(character);
    }
}

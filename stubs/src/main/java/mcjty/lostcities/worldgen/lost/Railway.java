// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.Railway): only the members this pack calls.
package mcjty.lostcities.worldgen.lost;

/** Railway layout decisions. */
public class Railway {
    /** The railway piece of one chunk. */
    public record RailChunkInfo(String type, int level) {
    }
}

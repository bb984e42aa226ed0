// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.StructureAvoidance): only the members this pack calls.
package mcjty.lostcities.worldgen.lost;

/** Whether a chunk's city parts must give way to a structure. */
public class StructureAvoidance {
    public enum Result {
        NONE,
        AVOID,
        AVOID_ADJACENT
    }
}

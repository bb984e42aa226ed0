// Stand-in for Lost Cities (mcjty.lostcities.api.MultiPos): only the members this pack calls.
package mcjty.lostcities.api;

/** The tile (x, z) of a w x h multi-building; SINGLE for a chunk that is no part of one. */
public record MultiPos(int x, int z, int w, int h) {
    public static final MultiPos SINGLE = new MultiPos(0, 0, 0, 0);

    public boolean isMulti() {
        return w > 0 && h > 0;
    }
}

package com.ixnovik.cities.signs;

/**
 * The shape family of a sign: which boxes in {@link SignShapes} model it, how its
 * parts are laid out and whether it is mounted on a wall.
 */
public enum SignKind {
    /**
     * Fascia and neon have 0 columns, so columns × rows is 0 for them. partsOf still gives those
     * kinds one part.
     */
    FASCIA_BOX(0, 1, true),        // plastic box fascia
    FASCIA_MARQUEE(0, 1, true),    // marquee fascia
    FASCIA_BOARD(0, 1, true),      // painted board
    FASCIA_METALBOARD(0, 1, true), // metal plate
    FASCIA_LETTERS(0, 1, true),    // single letters
    NOSE(1, 1, true),              // hanging nose sign
    BILLBOARD(6, 3, false),        // free-standing billboard, 18 parts
    BILLBOARD_WALL(6, 2, true),    // wall billboard, 12 parts
    NEON(0, 1, true),              // neon sign
    FUEL(2, 3, false),             // fuel totem, 6 parts
    BUS(1, 2, false);              // bus shelter case, 2 parts

    /** Parts side by side, across the facing. */
    public final int columns;
    /** Parts stacked upward. */
    public final int rows;
    /** Mounts on a wall; false = free-standing. */
    public final boolean wallMounted;

    SignKind(int columns, int rows, boolean wallMounted) {
        this.columns = columns;
        this.rows = rows;
        this.wallMounted = wallMounted;
    }
}

package com.ixnovik.cities.signs;

/**
 * Everything placeable, as pure data: the shop signs, the nose-sign motifs, the
 * neon signs and the motif counts of billboards and bus shelters.
 */
public final class SignCatalog {

    /**
     * Only static data, never instantiated. Shop widths run 3 to 5 and neon widths 2 to 3. These
     * match the 5 fascia parts and 3 neon parts that SignGeometry dumps, so a wider entry here
     * would go past the dumped shapes. Every shop uses a fascia kind, so each shop sign is a plate
     * flat on the wall. The listed counts (33 shops, 13 nose motifs, 6 neon signs) are only in
     * comments, and nothing in this class checks them against the array lengths.
     */
    private SignCatalog() {}

    /**
     * A shop sign. {@code id} is its name, {@code width} its fascia width in blocks,
     * {@code kind} the shape family.
     */
    public record Shop(String id, int width, SignKind kind) {}

    /** A neon sign: {@code id} is its name, {@code width} how far it spans along the face. */
    public record Neon(String id, int width) {}

    /** The 33 shops. */
    public static final Shop[] SHOPS = {
        new Shop("baeckerei", 5, SignKind.FASCIA_BOARD),
        new Shop("apotheke", 5, SignKind.FASCIA_BOX),
        new Shop("fleischerei", 5, SignKind.FASCIA_BOARD),
        new Shop("kaufmarkt", 5, SignKind.FASCIA_BOX),
        new Shop("kiosk", 3, SignKind.FASCIA_BOX),
        new Shop("doener", 4, SignKind.FASCIA_BOX),
        new Shop("pizzeria", 4, SignKind.FASCIA_BOARD),
        new Shop("friseur", 4, SignKind.FASCIA_LETTERS),
        new Shop("elektro", 4, SignKind.FASCIA_BOX),
        new Shop("kfz", 5, SignKind.FASCIA_METALBOARD),
        new Shop("tankstelle", 5, SignKind.FASCIA_BOX),
        new Shop("stadtbank", 5, SignKind.FASCIA_LETTERS),
        new Shop("post", 4, SignKind.FASCIA_BOX),
        new Shop("cafe", 4, SignKind.FASCIA_BOARD),
        new Shop("gasthaus", 5, SignKind.FASCIA_BOARD),
        new Shop("blumen", 4, SignKind.FASCIA_BOARD),
        new Shop("buchhandlung", 5, SignKind.FASCIA_BOARD),
        new Shop("arztpraxis", 3, SignKind.FASCIA_METALBOARD),
        new Shop("polizei", 4, SignKind.FASCIA_BOX),
        new Shop("hotel", 5, SignKind.FASCIA_LETTERS),
        new Shop("optik", 4, SignKind.FASCIA_BOX),
        new Shop("schuhhaus", 4, SignKind.FASCIA_LETTERS),
        new Shop("modehaus", 5, SignKind.FASCIA_LETTERS),
        new Shop("handyladen", 4, SignKind.FASCIA_BOX),
        new Shop("spielhalle", 4, SignKind.FASCIA_MARQUEE),
        new Shop("lotto", 3, SignKind.FASCIA_BOX),
        new Shop("waschsalon", 4, SignKind.FASCIA_BOX),
        new Shop("drogerie", 4, SignKind.FASCIA_BOX),
        new Shop("getraenkemarkt", 5, SignKind.FASCIA_BOX),
        new Shop("baumarkt", 5, SignKind.FASCIA_BOX),
        new Shop("tierarzt", 4, SignKind.FASCIA_METALBOARD),
        new Shop("kino", 5, SignKind.FASCIA_MARQUEE),
        new Shop("imbiss", 3, SignKind.FASCIA_BOX),
    };

    /** The 13 nose-sign motifs. */
    public static final String[] NOSE = {
        "pretzel", "apothecary", "beer", "scissors", "key", "coffee", "wrench", "boot", "tooth",
        "glasses", "horseshoe", "pharmacy_cross", "pill",
    };

    /** The 6 neon signs. */
    public static final Neon[] NEON = {
        new Neon("open", 2),
        new Neon("bar", 2),
        new Neon("hotel", 3),
        new Neon("kino", 2),
        new Neon("doener", 3),
        new Neon("24h", 2),
    };

    /** 13 billboard motifs. */
    public static final int BILLBOARD_MOTIFS = 13;
    /** 6 bus motifs. */
    public static final int BUS_MOTIFS = 6;
}

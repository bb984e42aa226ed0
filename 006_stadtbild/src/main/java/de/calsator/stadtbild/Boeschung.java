package de.calsator.stadtbild;

/** Boeschung an Strassenkorridoren (ein Block Anhebung): {@code -Db7.boeschung=false} schaltet sie ab. */
public final class Boeschung {
    private Boeschung() {}

    private static final boolean AN = !"false".equals(System.getProperty("b7.boeschung"));

    public static boolean an() {
        return AN && Welt.AN;
    }
}

package de.calsator.stadtbild;

/** Hauptschalter fuer die Weltanteile des Stadtbilds: {@code -Db7.stadtbild=false} schaltet sie ab. */
public final class Welt {
    private Welt() {}

    public static final boolean AN = !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild"));
}

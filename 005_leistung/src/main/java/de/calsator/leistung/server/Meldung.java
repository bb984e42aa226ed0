package de.calsator.leistung.server;

import de.calsator.leistung.B7Leistung;

import java.util.concurrent.atomic.AtomicBoolean;

/** Eine Meldung „B7LEISTUNG aktiv: …“, die je Lauf nur einmal ins Protokoll geht. */
public final class Meldung {
    private final String text;
    private final AtomicBoolean gemeldet = new AtomicBoolean();

    public Meldung(String text) {
        this.text = text;
    }

    public void einmal() {
        if (!gemeldet.getAndSet(true)) B7Leistung.LOGGER.info("B7LEISTUNG aktiv: {}", text);
    }
}

package de.calsator.leistung;

/** Vom Spieler gewähltes Leistungsprofil; {@link #AUTOMATISCH} richtet sich nach dem Rechner. */
public enum Leistungswahl {
    AUTOMATISCH, SCHWACH, MITTEL, STARK
}

package com.ixnovik.cities.city.v5.runtime;

/**
 * Kandidat für die Badeinrichtung: Badewanne, Toilette, Waschbecken und Bewertung.
 */
record BathCandidate(V6Moebel.Cell bath, V6Moebel.Cell toilet, V6Moebel.Cell basin, int score) {}

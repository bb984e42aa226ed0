package com.ixnovik.cities.city.v5.runtime;

import java.util.List;

/** Ein Kandidat: Position, Stühle und Bewertung. */
record ChairCandidate(int[] t, List<int[]> chairs, double score) {}

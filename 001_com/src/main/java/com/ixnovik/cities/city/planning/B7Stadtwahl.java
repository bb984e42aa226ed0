package com.ixnovik.cities.city.planning;

/** Deterministic building classes from the lot size. */
public final class B7Stadtwahl {
    private B7Stadtwahl() { }

    /** Class 0/1/2/3 by a stable lot-area interval. */
    public static int klasse(CityBuildingCandidate candidate) {
        // multiplyExact throws ArithmeticException on int overflow instead of wrapping to a small
        // area.
        int area = Math.multiplyExact(candidate.widthChunks(), candidate.depthChunks());
        // For example, a 3 x 4 lot has area 12, which is class 1.
        if (area <= 6) return 0;
        if (area <= 12) return 1;
        if (area <= 20) return 2;
        return 3;
    }
}

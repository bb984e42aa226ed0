/*
 * Holds one terrain variant's cost parts, all non-negative, and combines them into a single
 * weighted score.
 */
package com.ixnovik.cities.city.terrain;

/** Non-negative cost components of one terrain variant. */
public record TerrainVariantCosts(
        long cut,
        long fill,
        long grossForm,
        long wallArea,
        long wallLength,
        int maximumWallHeight,
        long unusableRemainder) {
    public TerrainVariantCosts {
        if (cut < 0 || fill < 0 || grossForm < 0 || wallArea < 0
                || wallLength < 0 || maximumWallHeight < 0 || unusableRemainder < 0) {
            throw new IllegalArgumentException("Negative terrain cost");
        }
    }

    /**
     * Absolute difference of cut and fill; the subtraction cannot overflow because both are
     * non-negative. Example: cut 10 and fill 4 give 6.
     */
    public long balance() {
        return Math.abs(Math.subtractExact(cut, fill));
    }

    /**
     * Sums weighted earthwork (cut + fill), balance, gross form, wall area, wall length and
     * unusable remainder; maximumWallHeight does not enter the score, and any overflow throws
     * ArithmeticException. Example: cut 10, fill 4, earthwork weight 2, balance weight 3 and other
     * parts 0 give 28 + 18 = 46.
     */
    public long score(TerrainOptimizationPolicy.Weights weights) {
        long total = Math.addExact(cut, fill);
        long earthwork = Math.multiplyExact(total, weights.earthwork());
        long balanceCost = Math.multiplyExact(balance(), weights.balance());
        long formCost = Math.multiplyExact(grossForm, weights.grossForm());
        long areaCost = Math.multiplyExact(wallArea, weights.wallArea());
        long wallCost = Math.multiplyExact(wallLength, weights.wallLength());
        long remainderCost = Math.multiplyExact(unusableRemainder, weights.unusableRemainder());
        return Math.addExact(
                Math.addExact(
                        Math.addExact(Math.addExact(Math.addExact(earthwork, balanceCost), formCost), areaCost),
                        wallCost),
                remainderCost);
    }
}

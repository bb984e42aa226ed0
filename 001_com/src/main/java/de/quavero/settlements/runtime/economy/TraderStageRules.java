package de.quavero.settlements.runtime.economy;

import java.util.Locale;

/**
 * Contract-stage promotion of rotating stock: from stage 2 on, each stage gives 10 percentage points of chance that
 * an offer is replaced by a rarer one of its category. Rarities rank common, uncommon, rare, epic, legendary.
 */
public final class TraderStageRules {
    public static final int MAX_STAGE = 6;

    private TraderStageRules() {}

    public static int points(int stage) {
        if (stage < 0 || stage > MAX_STAGE) throw new IllegalArgumentException("contract stage " + stage);
        return Math.max(0, stage - 1) * 10;
    }

    /** A roll of 0..99 promotes below the stage's points. */
    public static boolean promotes(int stage, int roll) {
        if (roll < 0 || roll > 99) throw new IllegalArgumentException("roll " + roll);
        return roll < points(stage);
    }

    /** The rank of a rarity; -1 for an unknown one, which is never promoted. */
    public static int rarity(String rarity) {
        return switch (rarity == null ? "" : rarity.toLowerCase(Locale.ROOT)) {
            case "common" -> 0;
            case "uncommon" -> 1;
            case "rare" -> 2;
            case "epic" -> 3;
            case "legendary" -> 4;
            default -> -1;
        };
    }
}

package de.quavero.settlements.runtime.client.egress;

/**
 * The ladder pose of a trader villager leaving the safezone hatch: arms reach up and the legs step
 * in turn while it moves up or down a climbable block. Pure functions of the values the model sees.
 */
public final class TraderClimbPose {
    /** The custom-name key every trader villager carries. */
    public static final String TRADER_NAME_KEY = "entity.b7_settlements.trader";
    /** Vertical movement per frame below this counts as standing still on the ladder. */
    private static final double MIN_VERTICAL_STEP = 1.0E-3D;

    private TraderClimbPose() {}

    /** Traders are AI-less villagers named with the trader key. */
    public static boolean isTrader(boolean noAi, String nameKey) {
        return noAi && TRADER_NAME_KEY.equals(nameKey);
    }

    public static boolean isClimbing(boolean noAi, String nameKey, boolean onClimbable, double verticalStep) {
        return isTrader(noAi, nameKey) && onClimbable && Math.abs(verticalStep) >= MIN_VERTICAL_STEP;
    }

    /** The climbing cycle, -1..1, at the walk-cycle speed of a villager. */
    public static float swing(float ageInTicks) {
        return (float) Math.sin(ageInTicks * 0.6662F);
    }

    /** Arms raised towards the rungs, reaching a little further on each stroke. */
    public static float armPitch(float swing) {
        return -2.4F + 0.3F * swing;
    }

    public static float legPitch(float swing) {
        return 0.6F * swing;
    }
}

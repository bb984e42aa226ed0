package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

/** Keeps monsters inside a property's horizontal bounds. */
final class MissionPropertyGuard {
    /**
     * Returns how many monsters were pulled back inside. A monster already inside adds 0, so the
     * total only counts moved ones.
     */
    int contain(MissionObjectiveSnapshot snapshot, BlockBox box) {
        return snapshot.sumLivingInProperty(monster -> {
            // Already inside the property horizontally; leave it alone.
            if (containsHorizontal(box, monster.getX(), monster.getZ())) {
                return 0;
            }
            // Clamps to block centres. With minX 10 and maxX 12, a monster at x 20 lands at 12.5,
            // which still passes containsHorizontal (x < 13).
            double x = clamp(monster.getX(), box.minX() + 0.5D, box.maxX() + 0.5D);
            double z = clamp(monster.getZ(), box.minZ() + 0.5D, box.maxZ() + 0.5D);
            monster.getNavigation().stop();
            // Only horizontal speed is cleared. Vertical speed and Y position stay, so falling and
            // jumping continue.
            monster.setDeltaMovement(0.0D, monster.getDeltaMovement().y, 0.0D);
            monster.absMoveTo(x, monster.getY(), z, monster.getYRot(), monster.getXRot());
            return 1;
        });
    }

    static boolean containsHorizontal(BlockBox box, double x, double z) {
        // A property block includes the whole horizontal unit square at each boundary.
        return x >= box.minX()
                && x < box.maxX() + 1.0D
                && z >= box.minZ()
                && z < box.maxZ() + 1.0D;
    }

    static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}

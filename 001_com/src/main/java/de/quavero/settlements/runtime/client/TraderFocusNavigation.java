package de.quavero.settlements.runtime.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keyboard focus among the trader screen's controls: Tab in reading order, arrows to the nearest control that way. */
final class TraderFocusNavigation {
    record Target(String id, int x, int y, int width, int height) {
        double centerX() {
            return x + width / 2.0D;
        }

        double centerY() {
            return y + height / 2.0D;
        }
    }

    private TraderFocusNavigation() {
    }

    /** The next target top to bottom, then left to right (backwards with Shift), wrapping; "" without targets. */
    static String tab(List<Target> targets, String current, boolean backward) {
        List<Target> ordered = ordered(targets);
        if (ordered.isEmpty()) {
            return "";
        }
        int index = indexOf(ordered, current);
        if (index < 0) {
            return ordered.get(backward ? ordered.size() - 1 : 0).id();
        }
        int next = Math.floorMod(index + (backward ? -1 : 1), ordered.size());
        return ordered.get(next).id();
    }

    /** The nearest target whose centre lies in the arrow's direction; the current one if none. */
    static String arrow(List<Target> targets, String current, int horizontal, int vertical) {
        List<Target> ordered = ordered(targets);
        if (ordered.isEmpty()) {
            return "";
        }
        int index = indexOf(ordered, current);
        if (index < 0) {
            return ordered.getFirst().id();
        }
        Target from = ordered.get(index);
        Target best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Target target : ordered) {
            double dx = target.centerX() - from.centerX();
            double dy = target.centerY() - from.centerY();
            boolean ahead = horizontal != 0 ? Math.signum(dx) == horizontal : Math.signum(dy) == vertical;
            if (target == from || !ahead) {
                continue;
            }
            // Movement off the arrow's axis counts double, so a control straight ahead wins.
            double distance = horizontal != 0 ? Math.abs(dx) + 2.0D * Math.abs(dy) : Math.abs(dy) + 2.0D * Math.abs(dx);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best == null ? from.id() : best.id();
    }

    private static List<Target> ordered(List<Target> targets) {
        Map<String, Target> unique = new LinkedHashMap<>();
        for (Target target : targets) {
            unique.putIfAbsent(target.id(), target);
        }
        List<Target> ordered = new ArrayList<>(unique.values());
        ordered.sort(Comparator.comparingInt(Target::y).thenComparingInt(Target::x));
        return ordered;
    }

    private static int indexOf(List<Target> ordered, String id) {
        for (int index = 0; index < ordered.size(); index++) {
            if (ordered.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }
}

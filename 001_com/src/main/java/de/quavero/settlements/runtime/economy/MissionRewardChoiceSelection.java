package de.quavero.settlements.runtime.economy;

import java.util.Optional;

/**
 * The reward choice on the trader's reward page. With one choice allowed, a click claims that
 * item; with two, the first click marks an item (a second click on it clears the mark) and a
 * click on another item claims the pair.
 */
public final class MissionRewardChoiceSelection {
    /** The claimed items; {@code second} is -1 when one item is claimed. */
    public record Selection(int first, int second) {
    }

    private int first = -1;

    /** The marked item, or -1. */
    public int first() {
        return first;
    }

    public Optional<Selection> choose(int index, int choiceCount) {
        if (index < 0) {
            return Optional.empty();
        }
        if (choiceCount <= 1) {
            first = -1;
            return Optional.of(new Selection(index, -1));
        }
        if (first == -1) {
            first = index;
            return Optional.empty();
        }
        if (first == index) {
            first = -1;
            return Optional.empty();
        }
        Selection pair = new Selection(first, index);
        first = -1;
        return Optional.of(pair);
    }
}

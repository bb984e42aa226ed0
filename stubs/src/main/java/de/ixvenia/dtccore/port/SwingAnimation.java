// Stand-in for b7_core (de.ixvenia.dtccore.port.SwingAnimation): an item's swing animation and its duration in ticks.
package de.ixvenia.dtccore.port;

public record SwingAnimation(SwingAnimationType type, int durationTicks) {}

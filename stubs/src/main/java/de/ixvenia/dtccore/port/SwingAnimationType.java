// Stand-in for b7_core (de.ixvenia.dtccore.port.SwingAnimationType): how an item swings.
package de.ixvenia.dtccore.port;

public enum SwingAnimationType {
    NONE, WHACK, STAB
}

// Stand-in for b7_core (de.ixvenia.dtccore.client.GroundPackageControls): the core claims a key press while its ground-package prompt is open; the stand-in core opens no prompt.
package de.ixvenia.dtccore.client;

public final class GroundPackageControls {
    public record KeyInput(int key, int scanCode, int modifiers) {
    }

    /** The key the open prompt listens to, or null while no prompt is open. */
    private static volatile KeyInput promptKey;

    private GroundPackageControls() {}

    public static boolean blocksKeyboardDispatch(KeyInput input) {
        KeyInput claimed = promptKey;
        return claimed != null && input != null && claimed.key() == input.key();
    }
}

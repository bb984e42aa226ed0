// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.RegisterGameTestsEvent): mods name their game-test holder classes; posted only when game tests are enabled.
package net.neoforged.neoforge.event;

import java.util.Set;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Class<?>> gameTestHolders;

    public RegisterGameTestsEvent(Set<Class<?>> gameTestHolders) {
        this.gameTestHolders = gameTestHolders;
    }

    public void register(Class<?> testClass) {
        gameTestHolders.add(testClass);
    }
}

/*
 * Holds a reusable game-test body that marks the test successful at once.
 */
package de.calsator.world.port211.gametest;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;

public final class BuiltinTestFunctions {
    public static final Consumer<GameTestHelper> ALWAYS_PASS = GameTestHelper::succeed;

    private BuiltinTestFunctions() {}
}

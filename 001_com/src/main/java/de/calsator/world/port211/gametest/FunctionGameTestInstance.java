package de.calsator.world.port211.gametest;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * A game test whose body is a function of the helper; subclasses may override {@link #run}.
 */
public class FunctionGameTestInstance {
    private final Consumer<GameTestHelper> function;
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    public FunctionGameTestInstance(Consumer<GameTestHelper> function,
            TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.function = function;
        this.info = info;
    }

    public void run(GameTestHelper helper) {
        function.accept(helper);
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }
}

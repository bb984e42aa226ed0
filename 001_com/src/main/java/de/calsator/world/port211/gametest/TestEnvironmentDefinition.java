package de.calsator.world.port211.gametest;

/**
 * An environment that game tests share; tests registered against the same environment holder run
 * in one batch (see {@link GameTestRegistrar}).
 */
public interface TestEnvironmentDefinition<T> {
}

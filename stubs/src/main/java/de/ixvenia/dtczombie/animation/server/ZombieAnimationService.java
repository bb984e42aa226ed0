// Stand-in for b7_zombies (de.ixvenia.dtczombie.animation.server.ZombieAnimationService): named by b7_leistung's mixin only; its members are named by string.
package de.ixvenia.dtczombie.animation.server;

public final class ZombieAnimationService {
}

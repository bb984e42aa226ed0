// Stand-in for b7_zombies (de.ixvenia.dtczombie.progression.BloodmoonZombieProfileState): named by b7_leistung's mixins only; its members are named by string.
package de.ixvenia.dtczombie.progression;

public final class BloodmoonZombieProfileState {
}

// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.DamageStage): the five visible damage stages of a block.
package de.ixvenia.dtccore.blockhp;

public enum DamageStage { INTACT, LIGHT, MEDIUM, HEAVY, DESTROYED }

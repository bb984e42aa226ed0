// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.HeldBlockSkill): the attacker's skill with the held tool.
package de.ixvenia.dtccore.blockhp;

public record HeldBlockSkill(int rank) {}

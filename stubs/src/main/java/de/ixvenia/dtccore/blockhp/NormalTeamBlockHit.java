// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.NormalTeamBlockHit): a hit shared by a team.
package de.ixvenia.dtccore.blockhp;

public record NormalTeamBlockHit(int members) {}

// Stand-in for b7_core (de.ixvenia.dtccore.api.ProtectionType): the environmental protections a player can hold.
package de.ixvenia.dtccore.api;

public enum ProtectionType { SMOKE_FILTER, HEAT_PROTECTION, COLD_PROTECTION, RADIATION_PROTECTION }

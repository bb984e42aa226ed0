// Stand-in for b7_core (de.ixvenia.dtccore.api.DamageAssemblyDefinition): a block group that takes damage together.
package de.ixvenia.dtccore.api;

public record DamageAssemblyDefinition(String id) {}

// Stand-in for b7_core (de.ixvenia.dtccore.api.DamageAssemblyResolver): finds the block group a damaged block belongs to; named only as the value type of DamageAssemblies' table.
package de.ixvenia.dtccore.api;

public interface DamageAssemblyResolver {
}

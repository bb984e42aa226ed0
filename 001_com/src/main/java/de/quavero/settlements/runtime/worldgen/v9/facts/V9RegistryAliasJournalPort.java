package de.quavero.settlements.runtime.worldgen.v9.facts;

/** A registry that journals its aliases; the alias-journal mixin adds it to NeoForge's mapped registries. */
public interface V9RegistryAliasJournalPort {
    V9RegistryAliasJournalHooks.Snapshot dtcSettlements$v9AliasJournalSnapshot();
}

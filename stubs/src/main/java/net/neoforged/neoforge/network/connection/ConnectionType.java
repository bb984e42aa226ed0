// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.network.connection.ConnectionType): whether the other end runs NeoForge.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType { OTHER, NEOFORGE }

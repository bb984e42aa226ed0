// Stand-in for Minecraft 1.21.1 (net.minecraft.client.multiplayer.ClientPacketListener): the client's side of a server connection (nothing is sent).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

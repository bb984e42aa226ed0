// Stand-in for Minecraft 1.21.1 (net.minecraft.server.commands.ReloadCommand): the /reload command's class; the stand-in server registers no /reload.
package net.minecraft.server.commands;

public class ReloadCommand {
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.commands.CommandSourceStack): who runs a command (the console here), where, and with which permission.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, int permissionLevel, String textName, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, this.level, level, textName, output).withPosition(position);
    }

    private net.minecraft.world.phys.Vec3 position;

    /** Where the command runs; the console stands at the level's spawn. */
    public net.minecraft.world.phys.Vec3 getPosition() {
        if (position != null) return position;
        net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
        return new net.minecraft.world.phys.Vec3(spawn.getX(), spawn.getY(), spawn.getZ());
    }

    public CommandSourceStack withPosition(net.minecraft.world.phys.Vec3 position) {
        CommandSourceStack moved = new CommandSourceStack(server, level, permissionLevel, textName, output);
        moved.position = position;
        return moved;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }

    public void sendSystemMessage(Component message) {
        output.accept(message.getString());
    }
}

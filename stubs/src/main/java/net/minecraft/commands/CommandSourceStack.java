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

    /** The same source (entity, level, position, output) with another permission level. */
    public CommandSourceStack withPermission(int level) {
        CommandSourceStack raised = new CommandSourceStack(server, this.level, level, textName, output);
        raised.position = position;
        raised.entity = entity;
        return raised;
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
        moved.entity = entity;
        return moved;
    }

    private net.minecraft.world.entity.Entity entity;

    /** The same source run by an entity (a player running a command), in that entity's level. */
    public CommandSourceStack withEntity(net.minecraft.world.entity.Entity entity) {
        ServerLevel where = entity.level() instanceof ServerLevel l ? l : level;
        // Unlike the game's withEntity, which changes only the entity and its names, this one also
        // moves the source into the entity's level and to its position, and sends a player's
        // output to that player.
        Consumer<String> to = entity instanceof net.minecraft.server.level.ServerPlayer p ? line -> p.sendSystemMessage(Component.literal(line)) : output;
        CommandSourceStack as = new CommandSourceStack(server, where, permissionLevel, entity.getName().getString(), to).withPosition(entity.position());
        as.entity = entity;
        return as;
    }

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }

    public boolean isPlayer() {
        return entity instanceof net.minecraft.server.level.ServerPlayer;
    }

    /** The player running the command, or null for the console and other entities. */
    public net.minecraft.server.level.ServerPlayer getPlayer() {
        return entity instanceof net.minecraft.server.level.ServerPlayer player ? player : null;
    }

    public net.minecraft.server.level.ServerPlayer getPlayerOrException() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
            return player;
        }
        throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("A player is required to run this command here")).create();
    }

    /**
     * broadcastToAdmins is ignored here and the text always reaches the output, while the game's
     * source sends it only when it accepts success output and may also tell operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        // Only the plain string goes out, so any styling is lost, where the game shows a failure
        // in red.
        output.accept(message.getString());
    }

    public void sendSystemMessage(Component message) {
        output.accept(message.getString());
    }
}

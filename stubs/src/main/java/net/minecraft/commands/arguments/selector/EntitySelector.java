// Stand-in for Minecraft 1.21.1 (net.minecraft.commands.arguments.selector.EntitySelector): a parsed player argument (a name here; no @-selectors).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private final String playerName;

    public EntitySelector(String playerName) {
        this.playerName = playerName;
    }

    /** The online player of that name, or the "No player was found" error. */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (player == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return player;
    }
}

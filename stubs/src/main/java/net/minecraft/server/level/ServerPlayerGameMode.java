// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ServerPlayerGameMode): a server player's game mode.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    private net.minecraft.world.level.GameType gameType = net.minecraft.world.level.GameType.SURVIVAL;

    public net.minecraft.world.level.GameType getGameModeForPlayer() {
        return gameType;
    }

    public void changeGameModeForPlayer(net.minecraft.world.level.GameType gameType) {
        this.gameType = gameType;
    }
}

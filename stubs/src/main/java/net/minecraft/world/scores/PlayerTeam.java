// Stand-in for Minecraft 1.21.1 (net.minecraft.world.scores.PlayerTeam): a named scoreboard team.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

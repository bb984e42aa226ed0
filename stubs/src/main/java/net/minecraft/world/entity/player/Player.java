// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.player.Player): a player (the stand-in server logs them in by name).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(name);
    }

    public boolean isCreative() {
        return false;
    }
}

/*
 * Finds nearby players whose open chest menu is backed by this furniture's block entity.
 */
package com.ixnovik.cities.deko.neu;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Scannt Spieler in der Naehe, die den Container des Moebels geoeffnet
 * haben. */
public final class B7NeuOeffner {
    private B7NeuOeffner() {}

    public static List<Player> offen(NeuContainerBlockEntity deko) {
        Level level = deko.getLevel();
        // With no level there is nothing to scan, so the result is an empty list.
        if (level == null) return List.of();
        // The search box is the block cell grown by 5 on every side, which is 11 by 11 by 11. A
        // player matches only if the menu's container is this very block entity instance.
        return level.getEntitiesOfClass(Player.class, new AABB(deko.getBlockPos()).inflate(5.0), p ->
                p.containerMenu instanceof ChestMenu menu && menu.getContainer() == deko);
    }
}

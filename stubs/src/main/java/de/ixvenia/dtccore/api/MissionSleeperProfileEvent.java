// Stand-in for b7_core (de.ixvenia.dtccore.api.MissionSleeperProfileEvent): posted before a profiled sleeper enters the level; b7_core's listener applies the profile and confirms it.
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public class MissionSleeperProfileEvent extends net.neoforged.bus.api.Event {
    private final ServerLevel level;
    private final Mob mob;
    private final MissionSleeperProfile profile;
    private boolean confirmed;

    public MissionSleeperProfileEvent(ServerLevel level, Mob mob, MissionSleeperProfile profile) {
        this.level = level;
        this.mob = mob;
        this.profile = profile;
        // b7_core applies the profile itself: the marker is its confirmation.
        profile.mark(mob);
        this.confirmed = profile.matches(mob);
    }

    public ServerLevel level() { return level; }
    public Mob mob() { return mob; }
    public MissionSleeperProfile profile() { return profile; }
    public boolean confirmed() { return confirmed; }
}

// Stand-in for b7_zombies (de.ixvenia.dtczombie.config.DtcRuntimeRules): the zombie layer's spawn admission, which
// b7_settlements' TraderSafezoneWaves asks by reflection before it spawns yard zombies. The layer is on, admits zombies
// and blocks no EVENT spawn.
package de.ixvenia.dtczombie.config;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;

public final class DtcRuntimeRules {
    private DtcRuntimeRules() {
    }

    public static boolean isEnabled(Mob mob) {
        return true;
    }

    public static boolean isAllowedZombie(Mob mob) {
        return mob instanceof Zombie;
    }

    public static boolean shouldBlock(Mob mob, MobSpawnType type) {
        return type != MobSpawnType.EVENT;
    }
}

// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.EventHooks): only the members this pack calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts FinalizeSpawnEvent; unless a listener cancels, the mob sets itself up for its spawn. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), spawnType));
        if (event.isCanceled()) {
            mob.setSpawnCancelled(event.isSpawnCancelled());
            return null;
        }
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.monster.Zombie): a zombie (no AI here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    @Override
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
            net.minecraft.world.entity.MobSpawnType spawnType, SpawnGroupData groupData) {
        // Unlike Minecraft, null group data stays null here, and only the baby flag is copied; no
        // random baby chance, jockey or equipment is applied.
        if (groupData instanceof ZombieGroupData zombieData) {
            setBaby(zombieData.isBaby);
        }
        return groupData;
    }

    /** Whether a spawning group of zombies is made of babies, and whether they may ride chickens. */
    public static class ZombieGroupData implements SpawnGroupData {
        public final boolean isBaby;
        public final boolean canSpawnJockey;

        public ZombieGroupData(boolean isBaby, boolean canSpawnJockey) {
            this.isBaby = isBaby;
            this.canSpawnJockey = canSpawnJockey;
        }
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.Mob): a living entity with its own mind (no AI here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(Level level) {
        super(level);
    }

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The experience it drops when a player kills it. */
    protected int xpReward;

    @Override
    protected int getBaseExperienceReward() {
        return xpReward;
    }

    private boolean noAi;
    private boolean persistenceRequired;

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    private LivingEntity target;
    private boolean spawnCancelled;

    private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation();

    public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** NeoForge: set when a spawn event cancelled this mob's spawn. */
    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    public void setSpawnCancelled(boolean spawnCancelled) {
        this.spawnCancelled = spawnCancelled;
    }

    /** Sets the mob up for its first spawn; returns the group data its group shares. */
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData groupData) {
        return groupData;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.npc.VillagerData): a villager's profession and level.
package net.minecraft.world.entity.npc;

/**
 * Unlike Minecraft's, this record holds no villager type, only profession and level.
 */
public record VillagerData(VillagerProfession profession, int level) {
    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData setLevel(int level) {
        return new VillagerData(profession, level);
    }
}

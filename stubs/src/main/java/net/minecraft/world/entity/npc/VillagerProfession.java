// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.npc.VillagerProfession): a villager's job.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession TOOLSMITH = new VillagerProfession("toolsmith");
}

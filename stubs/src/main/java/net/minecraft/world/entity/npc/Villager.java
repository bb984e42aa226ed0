// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.npc.Villager): a villager with profession data and an empty offer list (no AI, no trading here).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends net.minecraft.world.entity.Mob {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private final net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        villagerData = data;
    }

    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        return offers;
    }
}

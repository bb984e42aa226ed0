// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.npc.Villager): a villager with profession data and trades (no AI, no trading here).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends net.minecraft.world.entity.Mob {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private net.minecraft.world.item.trading.MerchantOffers offers;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        villagerData = data;
    }

    /** As the host, made on first request from the profession's trades at its level (one entry standing for them; none without a profession). */
    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        if (offers == null) {
            offers = new net.minecraft.world.item.trading.MerchantOffers();
            if (!VillagerProfession.NONE.equals(villagerData.getProfession())) {
                offers.add(villagerData);
            }
        }
        return offers;
    }
}

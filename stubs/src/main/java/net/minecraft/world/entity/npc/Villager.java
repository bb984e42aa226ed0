// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.npc.Villager): a villager with profession data and an offer list (no AI, no trading here).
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

    /** Made on first request; the stand-in has no trade tables, so the list stays empty. */
    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        if (offers == null) {
            offers = new net.minecraft.world.item.trading.MerchantOffers();
        }
        return offers;
    }
}

// Stand-in for b7_core (de.ixvenia.dtccore.item.TieredBrawlingItem): a melee item whose swing speed follows its tool tier.
package de.ixvenia.dtccore.item;

public class TieredBrawlingItem extends net.minecraft.world.item.Item {
    public TieredBrawlingItem(Properties properties) {
        super(properties);
    }
}

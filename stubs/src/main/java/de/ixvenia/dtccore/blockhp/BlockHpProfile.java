// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.BlockHpProfile): a block's hit points.
package de.ixvenia.dtccore.blockhp;

public record BlockHpProfile(int maxHp, BlockMaterial material) {
    public BlockHpProfile(int maxHp) {
        this(maxHp, BlockMaterial.GENERIC);
    }
}

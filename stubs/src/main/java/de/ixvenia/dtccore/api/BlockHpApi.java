// Stand-in for b7_core (de.ixvenia.dtccore.api.BlockHpApi): kinds and results of block damage.
package de.ixvenia.dtccore.api;

public final class BlockHpApi {
    public enum DamageKind { MELEE, ZOMBIE }

    /** Damage taken by this hit, hit points left, and whether the block broke. */
    public record DamageResult(int damage, int hpLeft, boolean destroyed) {}

    private BlockHpApi() {}
}

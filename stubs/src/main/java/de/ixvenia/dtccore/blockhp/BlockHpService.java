// Stand-in for b7_core (de.ixvenia.dtccore.blockhp.BlockHpService): block hit points kept per level and position.
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockHpService {
    private record Ort(ServerLevel level, BlockPos pos) {}

    private static final Map<Ort, Integer> SCHADEN = new ConcurrentHashMap<>();

    private BlockHpService() {}

    /** One hit: armour takes off whole points first, the rest is added to the block's damage. */
    public static BlockHpApi.DamageResult apply(ServerLevel level, BlockPos pos, DamageAssemblyDefinition assembly,
            BlockState state, BlockHpProfile profile, int damage, double armour, BlockHpApi.DamageKind kind,
            ServerPlayer attacker, Entity sourceEntity, boolean lethal, HeldBlockSkill skill, NormalTeamBlockHit hit) {
        damage = Math.max(0, damage - (int) armour);
        Ort ort = new Ort(level, pos.immutable());
        int gesamt = SCHADEN.merge(ort, damage, Integer::sum);
        int uebrig = lethal ? 0 : Math.max(0, profile.maxHp() - gesamt);
        if (uebrig == 0) {
            SCHADEN.remove(ort);
        }
        return new BlockHpApi.DamageResult(damage, uebrig, uebrig == 0);
    }
}

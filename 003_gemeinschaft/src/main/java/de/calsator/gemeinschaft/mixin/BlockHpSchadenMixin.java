/*
 * Reduces the block damage that players deal inside another player's active protection zone by
 * hooking BlockHpService.apply. The HEAD hook stores level, position and attacking player in a
 * thread-local. The variable hook then reads and clears that value, looks up a foreign claim at
 * the position through Schutz.fremderAnspruch, and divides the damage by Schutz.haerte. Both hooks
 * run on the same thread within one apply call, which is what lets the thread-local carry data
 * from the first to the second.
 */
package de.calsator.gemeinschaft.mixin;

import de.calsator.gemeinschaft.Daten;
import de.calsator.gemeinschaft.Mc;
import de.calsator.gemeinschaft.Schutz;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.HeldBlockSkill;
import de.ixvenia.dtccore.blockhp.NormalTeamBlockHit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Teilt den Schaden, den Spieler an Blöcken in fremden Schutzzonen anrichten,
 * durch die Härte des Anspruchs.
 */
@Mixin(targets = "de.ixvenia.dtccore.blockhp.BlockHpService", remap = false)
public abstract class BlockHpSchadenMixin {

    /**
     * Per-thread hand-over from b7g$merke to b7g$haerte; null means the damage stays unchanged.
     */
    @Unique
    private static final ThreadLocal<Object[]> b7g$ort = new ThreadLocal<>();

    @Inject(method = "apply(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lde/ixvenia/dtccore/api/DamageAssemblyDefinition;Lnet/minecraft/world/level/block/state/BlockState;Lde/ixvenia/dtccore/blockhp/BlockHpProfile;IDLde/ixvenia/dtccore/api/BlockHpApi$DamageKind;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/Entity;ZLde/ixvenia/dtccore/blockhp/HeldBlockSkill;Lde/ixvenia/dtccore/blockhp/NormalTeamBlockHit;)Lde/ixvenia/dtccore/api/BlockHpApi$DamageResult;", at = @At("HEAD"))
    private static void b7g$merke(ServerLevel level, BlockPos pos, DamageAssemblyDefinition assembly,
            BlockState state, BlockHpProfile profile, int gameTime, double armour,
            BlockHpApi.DamageKind kind, ServerPlayer attacker, Entity sourceEntity, boolean lethal,
            HeldBlockSkill skill, NormalTeamBlockHit hit,
            CallbackInfoReturnable<BlockHpApi.DamageResult> info) {
        // The attacker is used first, then a player source entity; damage with neither yields
        // null.
        ServerPlayer spieler = attacker != null ? attacker
                : sourceEntity instanceof ServerPlayer gemerkt ? gemerkt : null;
        // Nur Spielerschaden zählt; Zombieschaden bleibt unverändert.
        b7g$ort.set(spieler == null || kind == BlockHpApi.DamageKind.ZOMBIE
                ? null : new Object[]{level, pos, spieler});
    }

    @ModifyVariable(method = "apply(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lde/ixvenia/dtccore/api/DamageAssemblyDefinition;Lnet/minecraft/world/level/block/state/BlockState;Lde/ixvenia/dtccore/blockhp/BlockHpProfile;IDLde/ixvenia/dtccore/api/BlockHpApi$DamageKind;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/Entity;ZLde/ixvenia/dtccore/blockhp/HeldBlockSkill;Lde/ixvenia/dtccore/blockhp/NormalTeamBlockHit;)Lde/ixvenia/dtccore/api/BlockHpApi$DamageResult;", at = @At(value = "STORE", ordinal = 0), argsOnly = true)
    private static int b7g$haerte(int schaden) {
        Object[] ort = b7g$ort.get();
        // Cleared at once, so a later apply call on this thread that stores null or never reaches
        // HEAD cannot reuse these values.
        b7g$ort.remove();
        // Zero or negative damage passes through unchanged.
        if (ort == null || schaden <= 0) {
            return schaden;
        }
        ServerLevel level = (ServerLevel) ort[0];
        BlockPos pos = (BlockPos) ort[1];
        ServerPlayer spieler = (ServerPlayer) ort[2];
        // Creative players keep their full damage.
        if (spieler.isCreative()) {
            return schaden;
        }
        // Passing the player's UUID skips zones whose owner lets them build, so the owner, friends
        // and group members deal full damage.
        Daten.Anspruch anspruch = Schutz.fremderAnspruch(level.getServer(), Mc.dim(level),
                pos.getX(), pos.getZ(), spieler.getStringUUID());
        if (anspruch == null) {
            return schaden;
        }
        double haerte = Schutz.haerte(level.getServer(), anspruch);
        // A modifier of 0 gives infinite hardness, which blocks all damage.
        if (haerte == Schutz.UNZERSTOERBAR) {
            return 0;
        }
        // Hardness 1.0 means no protection. Otherwise the damage is divided and rounded, with at
        // least 1 left: 7 damage at hardness 2.0 gives round(3.5) = 4, and 1 damage at hardness
        // 3.0 gives round(0.33) = 0, raised to 1.
        if (haerte <= 1.0) {
            return schaden;
        }
        // Mindestens 1 Schaden bleibt.
        return (int) Math.max(1, Math.round(schaden / haerte));
    }
}

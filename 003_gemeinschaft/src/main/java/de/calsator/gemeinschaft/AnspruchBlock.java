package de.calsator.gemeinschaft;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Der Anspruchblock: Ein Rechtsklick auf einen Block ohne eingetragenen
 * Anspruch trägt einen neuen Anspruch ein, sofern die Platzierung erlaubt ist.
 * Der Besitzer kann den Block per Shift-Rechtsklick mit leerer Hand wieder
 * aufnehmen; sonst werden die Infos zum Anspruch angezeigt.
 */
public final class AnspruchBlock extends Block {

    public AnspruchBlock(Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player who, BlockHitResult hit) {
        // Only the server changes claim data; the client just reports success so the hand swing
        // plays.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (who instanceof ServerPlayer player) {
            klick(player, level, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Behandelt den Klick auf den Block: Anspruch eintragen, aufnehmen oder
     * seine Infos zeigen.
     */
    static void klick(ServerPlayer player, Level level, BlockPos pos) {
        String dim = Mc.dim(level);
        Daten.Anspruch anspruch = Schutz.anspruchAn(dim, pos.getX(), pos.getY(), pos.getZ());
        // With no claim here, a blocked placement ends the click without a message. A claim
        // registered just now still goes through the pick-up check below.
        if (anspruch == null) {
            Object[] sperre = Schutz.platzierung(Mc.server(player), dim, pos.getX(), pos.getZ(), player.getStringUUID());
            if (sperre != null) {
                return;
            }
            anspruch = Ereignisse.eintragen(player, dim, pos);
        }
        // Only the owner can pick up, and only while sneaking with an empty main hand.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()
                && anspruch.besitzer.equals(player.getStringUUID())) {
            level.removeBlock(pos, false);
            Daten.inhalt().ansprueche.remove(anspruch);
            // The data is marked as changed only after the claim has been removed.
            Daten.geaendert();
            ItemStack blockItem = new ItemStack(Gemeinschaft.ANSPRUCH_ITEM.get());
            // With a full inventory the item is dropped at the player instead of being lost.
            if (!player.getInventory().add(blockItem)) {
                player.spawnAtLocation(blockItem);
            }
            Mc.leiste(player, Component.translatable("b7_gemeinschaft.claim.picked_up"));
            return;
        }
        Anzeige.info(player, anspruch);
    }
}

/*
 * Decides whether a block state can be used, and on the server turns a player's use of a block
 * into a ride start, a slide ride or a seat. activate first checks the player's own state, then
 * that the position is loaded. It then tries the block kinds in a fixed order: ride blocks, then
 * slide chutes, then sittables. A full ride, a closed seat and a taken seat each show an
 * action-bar message, while the other refusals return false silently.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.RideBlock;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatEntity;
import com.ixnovik.cities.leisure.seat.Sittables;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The shared "use this" dispatch for every leisure block type: rides, slide chutes and the
 * sittable blocks resolved by {@link Sittables}.
 */
public final class LeisureActions {

    private LeisureActions() {}

    /** True when this state is something the player can start a ride with. */
    public static boolean usable(BlockState state) {
        // Tests the same three kinds that activate branches on. A state that passes here can still
        // fail in activate, for example on a full ride or when no seat is free.
        return state.getBlock() instanceof RideBlock
                || state.getBlock() instanceof SlideChuteBlock
                || Sittables.isSittable(state);
    }

    /** Starts the ride/seat for {@code player} on {@code pos}; false when nothing happened. */
    public static boolean activate(ServerPlayer player, BlockPos pos, Vec3 hit) {
        // Refuses spectators, dead or sleeping players, and anyone already riding something. The
        // isPassenger check keeps a mounted player from starting a second ride or seat.
        if (player.isSpectator() || !player.isAlive() || player.isSleeping()
                || player.isPassenger()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        // The position must be loaded before its block state is read.
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof RideBlock ride) {
            boolean started = ride.startRide(level, pos, state, player, hit);
            if (!started) {
                // The true flag shows the message on the action bar rather than in chat.
                player.displayClientMessage(
                        Component.translatable("message.b7_cities.ride_full"), true);
            }
            return started;
        }
        if (state.getBlock() instanceof SlideChuteBlock) {
            // Slide chutes return the start result directly and show no message when it fails.
            return SlideRideEntity.start(level, pos, state, player);
        }
        if (!Sittables.isSittable(state)) {
            return false;
        }
        // Only LeisureSeat blocks can refuse a player here. Other sittable blocks skip this check.
        if (state.getBlock() instanceof LeisureSeat seat && !seat.canSitDown(state, pos, player)) {
            player.displayClientMessage(
                    Component.translatable("message.b7_cities.seat_closed"), true);
            return false;
        }
        // The hit vector is passed along to pick which seat of the block to use. An empty result
        // means every seat there is taken.
        Optional<Sittables.Seat> seat = Sittables.freeSeat(level, pos, state, hit);
        if (seat.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.b7_cities.seat_taken"), true);
            return false;
        }
        return SeatEntity.sit(level, player, seat.get());
    }
}

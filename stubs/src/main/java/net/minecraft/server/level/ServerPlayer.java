// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ServerPlayer): a player logged in to the server.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    /** A player with the account of the profile; the client's settings are not kept. */
    public ServerPlayer(net.minecraft.server.MinecraftServer server, ServerLevel level, com.mojang.authlib.GameProfile profile,
            ClientInformation information) {
        super(level, profile.getName());
        setUUID(profile.getId());
    }

    /** The open menu closes: it is told so, PlayerContainerEvent.Close is posted, and the inventory is the open menu again. */
    @Override
    public void doCloseContainer() {
        containerMenu.removed(this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, containerMenu));
        super.doCloseContainer();
    }

    /** Vanilla hooks the inventory menu up to the client's sync here; the stand-in has no client to sync. */
    public void initInventoryMenu() {
    }

    /** Creative and spectator are the player's game mode. */
    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** A player that logged out is removed from its level. */
    public boolean hasDisconnected() {
        return isRemoved();
    }

    /** Opens the menu; the extra opening data would go to the client, which the stand-in does not have. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    /** The provider's menu becomes the open menu and PlayerContainerEvent.Open is posted. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, containerMenu));
        return id;
    }

    /** Custom payloads the server sent to this player's client, in order. */
    public final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> receivedPayloads = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Chat and action-bar lines this player was sent, in order. */
    public final java.util.List<net.minecraft.network.chat.Component> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        received.add(message);
    }

    /** A chat line, or an action-bar line when {@code overlay}. */
    public void sendSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        received.add(message);
    }

    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        received.add(message);
    }

    /** A player that no client drives (NeoForge's fake players); the stand-in's players are real. */
    public boolean isFakePlayer() {
        return false;
    }
}

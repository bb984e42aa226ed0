/*
 * Connects server, player, block, damage, spawn and command events to the mod's data and
 * protection logic. An registers each handler on the NeoForge game bus, some with explicit
 * priorities so they run before or after other listeners. The start handler stores the server and
 * loads data from the world folder. The stop handler stamps every online player, closes the data
 * and clears the stored server, so server() returns null outside a running server. The tick
 * handler drives periodic work on fixed tick intervals, while the remaining handlers update player
 * and claim entries or cancel events that the protection rules forbid.
 */
package de.calsator.gemeinschaft;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Verdrahtet die Spielereignisse mit {@link Daten} und {@link Schutz}.
 */
public final class Ereignisse {

    /**
     * Set on server start and cleared on stop, so it is null before the first start and after
     * stopping.
     */
    private static MinecraftServer server;

    private Ereignisse() {}

    static void an() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(Ereignisse::start);
        bus.addListener(Ereignisse::stop);
        bus.addListener(Ereignisse::tick);
        bus.addListener(Ereignisse::anmelden);
        bus.addListener(Ereignisse::abmelden);
        bus.addListener(Ereignisse::wiederbelebt);
        bus.addListener(Ereignisse::bett);
        // Lowest priority lets every other placement listener decide first, so a claim is only
        // recorded for a placement that nobody else cancelled.
        bus.addListener(EventPriority.LOWEST, Ereignisse::gesetzt);
        bus.addListener(Ereignisse::abbautempo);
        // The PvP check runs at high priority, ahead of listeners at default priority that react
        // to the same damage.
        bus.addListener(EventPriority.HIGH, Ereignisse::pvp);
        bus.addListener(EventPriority.LOW, Ereignisse::spawn);
        bus.addListener(Ereignisse::befehle);
        // Highest priority means the claim block's click is intercepted before other right-click
        // handlers see it.
        bus.addListener(EventPriority.HIGHEST, Ereignisse::rechtsklick);
    }

    static MinecraftServer server() {
        return server;
    }

    private static void start(ServerStartedEvent event) {
        server = event.getServer();
        // Data is loaded from the world's root folder only once the server has fully started.
        Daten.laden(server.getWorldPath(LevelResource.ROOT));
    }

    private static void stop(ServerStoppingEvent event) {
        for (ServerPlayer spieler : event.getServer().getPlayerList().getPlayers()) {
            // Each online player is stamped before Daten.schliessen, while their entries can still
            // be updated.
            gesehen(spieler);
        }
        Daten.schliessen();
        server = null;
    }

    /** Schreibt fest, wann jemand zuletzt da war. */
    static void gesehen(ServerPlayer spieler) {
        // Fetches the player's entry through Daten.spielerAnlegen with UUID and current name,
        // stamps it with Schutz.jetzt and reports the change to Daten.
        Daten.Spieler eintrag = Daten.spielerAnlegen(spieler.getStringUUID(), spieler.getName().getString());
        eintrag.zuletzt = Schutz.jetzt();
        Daten.geaendert();
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Intervals are taken from the server's tick counter, while jetzt is overworld game time
        // and is passed to the display and to the newcomer cleanup.
        int runde = server.getTickCount();
        long jetzt = Mc.tick(server);

        // Intervals overlap. At tick 1200 all four blocks run in order: display, claim cleanup,
        // last-seen update, then newcomer cleanup and Daten.speichernWennNoetig. That means the
        // minute's last-seen stamps come before that call.
        if (runde % 10 == 0) {
            Anzeige.tick(server, jetzt);
        }
        if (runde % 40 == 0) {
            aufraeumen(server);
        }
        if (runde % 1200 == 0) {
            // Minutentakt: die Aktiven werden frisch mitgezaehlt
            for (ServerPlayer spieler : server.getPlayerList().getPlayers()) {
                gesehen(spieler);
            }
        }
        if (runde % 200 == 0) {
            Schutz.neulingeAufraeumen(jetzt);
            Daten.speichernWennNoetig();
        }
    }

    /** Zerstoerte Bloecke loesen ihren Anspruch auf; Geladenes wird nicht erzwungen. */
    private static void aufraeumen(MinecraftServer server) {
        boolean geaendert = false;
        // An explicit iterator lets entries be removed while looping without a
        // ConcurrentModificationException.
        Iterator<Daten.Anspruch> liste = Daten.inhalt().ansprueche.iterator();
        while (liste.hasNext()) {
            Daten.Anspruch a = liste.next();
            ServerLevel welt = level(server, a.dim);
            // Claims in a dimension that matches no level stay untouched.
            if (welt == null) {
                continue;
            }
            BlockPos pos = new BlockPos(a.x, a.y, a.z);
            // Unloaded positions are skipped rather than read, so the check never forces a chunk
            // to load; such claims are checked again once their chunk is loaded.
            if (!welt.isLoaded(pos)) {
                continue;
            }
            if (!welt.getBlockState(pos).is(Gemeinschaft.ANSPRUCH.get())) {
                liste.remove();
                geaendert = true;
                // besitzer must be a UUID string because UUID.fromString parses it; the owner is
                // only told when online.
                ServerPlayer besitzer = server.getPlayerList().getPlayer(UUID.fromString(a.besitzer));
                if (besitzer != null) {
                    Mc.chat(besitzer, Component.translatable("b7_gemeinschaft.claim.lost", a.x, a.y, a.z)
                            .withStyle(ChatFormatting.RED));
                }
            }
        }
        // The change is reported once per pass, not once per removed claim.
        if (geaendert) {
            Daten.geaendert();
        }
    }

    /**
     * Searches all levels linearly, comparing the resource string from Mc.dim, and returns null
     * when none matches.
     */
    static ServerLevel level(MinecraftServer server, String dim) {
        for (ServerLevel welt : server.getAllLevels()) {
            if (Mc.dim(welt).equals(dim)) {
                return welt;
            }
        }
        return null;
    }

    private static void anmelden(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. Order of steps: last-seen stamp, newcomer zone,
        // rules display, pending invitation.
        if (!(event.getEntity() instanceof ServerPlayer spieler)) {
            return;
        }
        gesehen(spieler);
        neuling(spieler);
        // Rules are only shown on a dedicated server or a LAN-opened world, not in plain
        // singleplayer.
        if (Mc.mehrspieler(Mc.server(spieler))) {
            Anzeige.regeln(spieler, false);
        }
        // A non-null invitation code for this player is shown again at login.
        String code = Gruppen.offeneEinladungVon(spieler.getStringUUID());
        if (code != null) {
            Befehle.einladungZeigen(spieler, code);
        }
    }

    private static void abmelden(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer spieler) {
            gesehen(spieler);
        }
    }

    private static void wiederbelebt(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after leaving the End through its exit portal are skipped, so only ordinary
        // respawns create a newcomer zone.
        if (event.getEntity() instanceof ServerPlayer spieler && !event.isEndConquered()) {
            neuling(spieler);
        }
    }

    /** Spieler bis zur Stufe {@code playerSafeZoneLevel} bekommen eine Schutzzone an ihrem Standort. */
    private static void neuling(ServerPlayer spieler) {
        MinecraftServer server = Mc.server(spieler);
        // A cap of zero or less turns newcomer zones off.
        int kappe = Regeln.wert(server, "playerSafeZoneLevel");
        if (kappe <= 0) {
            return;
        }
        int stufe = Schutz.stufeVon(spieler.getUUID());
        // A negative level counts as unknown and gets no zone, and levels above the cap count as
        // no longer new. For example, cap 5 gives zones for levels 0 to 5.
        if (stufe < 0 || stufe > kappe) {
            return;
        }
        // The end tick is current overworld game time plus the configured hours times
        // Schutz.stundenTicks; with 2 hours and T ticks per hour the zone lasts until now plus 2T.
        long bis = Mc.tick(server) + Regeln.wert(server, "playerSafeZoneHours") * Schutz.stundenTicks(server);
        // The zone is centered on the player's exact current position in their current dimension.
        Schutz.neulingZone(Mc.dim(Mc.level(spieler)), spieler.getX(), spieler.getY(), spieler.getZ(), bis);
    }

    private static void bett(PlayerSetSpawnEvent event) {
        // Forced spawn changes are ignored, so only ordinary spawn sets update the stored bed.
        if (!(event.getEntity() instanceof ServerPlayer spieler) || event.isForced()) {
            return;
        }
        Daten.Spieler eintrag = Daten.spielerAnlegen(spieler.getStringUUID(), spieler.getName().getString());
        BlockPos ort = event.getNewSpawn();
        // A null new spawn clears the bed flag; the old dimension and coordinates stay stored but
        // are no longer flagged.
        if (ort == null) {
            eintrag.bett = false;
        } else {
            eintrag.bett = true;
            // The dimension is stored in the same resource-string form that Mc.dim produces.
            eintrag.bettDim = event.getSpawnLevel().location().toString();
            eintrag.bx = ort.getX();
            eintrag.by = ort.getY();
            eintrag.bz = ort.getZ();
        }
        Daten.geaendert();
    }

    /**
     * Traegt einen Anspruchblock mit Besitzer und Zeit in die Daten ein.
     */
    static Daten.Anspruch eintragen(ServerPlayer spieler, String dim, BlockPos pos) {
        Daten.Anspruch eintrag = new Daten.Anspruch();
        eintrag.dim = dim;
        eintrag.x = pos.getX();
        eintrag.y = pos.getY();
        eintrag.z = pos.getZ();
        eintrag.besitzer = spieler.getStringUUID();
        eintrag.gesetzt = Schutz.jetzt();
        // The owner's player entry is fetched with the current name before the claim is appended.
        Daten.spielerAnlegen(eintrag.besitzer, spieler.getName().getString());
        Daten.inhalt().ansprueche.add(eintrag);
        Daten.geaendert();
        return eintrag;
    }

    private static void gesetzt(BlockEvent.EntityPlaceEvent event) {
        // Returns early for cancelled placements and for any block other than the claim block.
        if (event.isCanceled() || !event.getPlacedBlock().is(Gemeinschaft.ANSPRUCH.get())) {
            return;
        }
        // Claims are only recorded on the server side of a real level.
        if (!(event.getLevel() instanceof Level welt) || welt.isClientSide) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer spieler)) {
            return;
        }
        MinecraftServer server = Mc.server(spieler);
        String dim = Mc.dim(welt);
        BlockPos pos = event.getPos();

        // Schutz.platzierung returns null when the spot is allowed. Otherwise, as the casts below
        // read it, it returns an array holding a translation key first and the conflicting claim
        // second.
        Object[] fremd = Schutz.platzierung(server, dim, pos.getX(), pos.getZ(), spieler.getStringUUID());
        if (fremd != null) {
            // zu nah bei einem fremden Anspruch: das Setzen wird abgebrochen
            event.setCanceled(true);
            Daten.Anspruch von = (Daten.Anspruch) fremd[1];
            Mc.chat(spieler, Component.translatable((String) fremd[0],
                            Anzeige.name(von.besitzer), Anzeige.abstand(server))
                    .withStyle(ChatFormatting.RED));
            // Outlines the conflicting claim in orange for this player.
            Anzeige.rand(spieler, von, 0xFFC040, 6);
            return;
        }

        Daten.Anspruch dieser = eintragen(spieler, dim, pos);
        int halbe = Schutz.halbe(server);
        // The size comes from the half width: with halbe 16 the message reports 33 by 33.
        Mc.chat(spieler, Component.translatable("b7_gemeinschaft.claim.placed",
                        2 * halbe + 1, 2 * halbe + 1, Regeln.wert(server, "landClaimExpiryTime"))
                .withStyle(ChatFormatting.GREEN));

        // Counts every claim of this owner, including the one just added.
        int zaehler = 0;
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            if (a.besitzer.equals(dieser.besitzer)) {
                zaehler++;
            }
        }
        // Above the limit a claim is only named to the player; nothing is removed here. For
        // example, with landClaimCount 3 the fourth claim makes zaehler 4 and triggers the lookup.
        Daten.Anspruch aufgegeben = zaehler > Regeln.wert(server, "landClaimCount")
                ? juengsterInaktiver(server, dieser.besitzer) : null;
        if (aufgegeben != null) {
            Mc.chat(spieler, Component.translatable("b7_gemeinschaft.claim.oldest_inactive",
                            Regeln.wert(server, "landClaimCount"), aufgegeben.x, aufgegeben.y, aufgegeben.z)
                    .withStyle(ChatFormatting.GOLD));
        }
        // The new claim's border is shown in green.
        Anzeige.rand(spieler, dieser, 0x55FF55, 10);
    }

    /** Juengster Anspruch des Spielers, den {@link Schutz#uebrigAusAnzahl} meldet; sonst null. */
    private static Daten.Anspruch juengsterInaktiver(MinecraftServer server, String besitzer) {
        Daten.Anspruch aelterster = null;
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            if (!a.besitzer.equals(besitzer) || !Schutz.uebrigAusAnzahl(server, a)) {
                continue;
            }
            // Keeps the claim with the largest gesetzt time; on a tie, the first one in the list
            // stays.
            if (aelterster == null || a.gesetzt > aelterster.gesetzt) {
                aelterster = a;
            }
        }
        return aelterster;
    }

    private static void abbautempo(PlayerEvent.BreakSpeed event) {
        // Creative players and breaks without a position keep their normal speed.
        if (!(event.getEntity() instanceof ServerPlayer spieler) || spieler.isCreative()) {
            return;
        }
        if (event.getPosition().isEmpty()) {
            return;
        }
        BlockPos pos = event.getPosition().get();
        MinecraftServer server = Mc.server(spieler);
        Daten.Anspruch von = Schutz.fremderAnspruch(server, Mc.dim(Mc.level(spieler)),
                pos.getX(), pos.getZ(), spieler.getStringUUID());
        if (von == null) {
            return;
        }
        // Schutz.haerte gives a divisor. Infinity stops breaking entirely, and a value above 1
        // slows it: 4.0 turns speed 2.0 into 0.5. A value of 1.0 or less leaves the speed
        // unchanged.
        double teiler = Schutz.haerte(server, von);
        if (teiler == Double.POSITIVE_INFINITY) {
            event.setCanceled(true);
        } else if (teiler > 1.0) {
            event.setNewSpeed((float) (event.getNewSpeed() / teiler));
        }
    }

    private static void pvp(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer opfer)) {
            return;
        }
        // Only damage caused by another server player counts; self-inflicted damage passes.
        if (!(event.getSource().getEntity() instanceof ServerPlayer taeter) || taeter == opfer) {
            return;
        }
        MinecraftServer server = Mc.server(opfer);
        int modus = Regeln.wert(server, "playerKillingMode");
        // Mode 3 allows all player damage.
        if (modus == 3) {
            return;
        }
        boolean verbuendet = Schutz.verbuendet(taeter.getStringUUID(), opfer.getStringUUID());
        // Mode 0 blocks all player damage, mode 1 lets only allies hurt each other, and mode 2
        // protects allies from each other; any other value allows damage.
        boolean verboten = modus == 0
                || (modus == 1 && !verbuendet)
                || (modus == 2 && verbuendet);
        if (verboten) {
            event.setCanceled(true);
        }
    }

    private static void spawn(FinalizeSpawnEvent event) {
        // Only hostile mobs are checked, and only while the spawn is not already cancelled.
        if (event.isSpawnCancelled() || !(event.getEntity() instanceof Enemy)) {
            return;
        }
        // Nur natuerliche Spawnarten: Eier, Spawner und Befehle bleiben unberuehrt.
        MobSpawnType typ = event.getSpawnType();
        if (typ != MobSpawnType.NATURAL && typ != MobSpawnType.EVENT
                && typ != MobSpawnType.CHUNK_GENERATION && typ != MobSpawnType.PATROL
                && typ != MobSpawnType.REINFORCEMENT) {
            return;
        }
        // getLevel on the event's level resolves the ServerLevel; a null result ends the check.
        ServerLevel welt = event.getLevel().getLevel();
        if (welt == null) {
            return;
        }
        MinecraftServer server = welt.getServer();
        // Schutz.spawnVerboten receives the exact spawn position and the current overworld tick.
        if (Schutz.spawnVerboten(server, Mc.dim(welt), event.getX(), event.getY(), event.getZ(), Mc.tick(server))) {
            event.setSpawnCancelled(true);
        }
    }

    /** Rechtsklick auf den Anspruchblock geht an {@link AnspruchBlock#klick}; Schleichen mit Gegenstand bleibt normal. */
    private static void rechtsklick(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once per hand; handling only the main hand keeps one click from being
        // processed twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!event.getLevel().getBlockState(event.getPos()).is(Gemeinschaft.ANSPRUCH.get())) {
            return;
        }
        Player entity = event.getEntity();
        // Sneaking with an item lets normal use go through, for example placing a block against
        // the claim block.
        if (entity.isShiftKeyDown() && !entity.getMainHandItem().isEmpty()) {
            return;
        }
        // Cancelled with SUCCESS on both client and server, so no further block or item use runs
        // and the click counts as handled; only the server side calls AnspruchBlock.klick.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer spieler && !event.getLevel().isClientSide) {
            AnspruchBlock.klick(spieler, event.getLevel(), event.getPos());
        }
    }

    private static void befehle(RegisterCommandsEvent event) {
        // Commands are registered by Befehle on each command registration event.
        Befehle.an(event.getDispatcher());
    }
}

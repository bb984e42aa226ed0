/*
 * Wires the mod's game rules into NeoForge server events: claim blocks placed by players are
 * checked and recorded, claims whose block has vanished are dropped, new players get a timed safe
 * zone, and damage, spawning and block breaking are limited near claims. Player state, claims and
 * saving go through Daten, while Schutz, Regeln and Anzeige supply the checks, rule values and
 * messages. The static server reference exists only between the started and stopping events. The
 * tick handler drives the periodic work: display updates, claim cleanup, refreshing the last-seen
 * times of online players, and saving.
 */
package de.calsator.gemeinschaft;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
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

/** Spiellogik per NeoForge-Events: Anspruch setzen/brechen, Neulingsschutz, PvP- und Spawnregeln. */
public final class Ereignisse {

    /**
     * Set in start and cleared in stop, so it is null before the server has started and after it
     * begins stopping.
     */
    private static MinecraftServer server;

    private Ereignisse() {}

    /**
     * Listeners go on the game event bus, not the mod bus. The placement check runs at LOWEST
     * priority so it sees cancellations by other listeners. The claim right-click runs at HIGHEST
     * so it can take over the interaction first.
     */
    static void an() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(Ereignisse::start);
        bus.addListener(Ereignisse::stop);
        bus.addListener(Ereignisse::tick);
        bus.addListener(Ereignisse::anmelden);
        bus.addListener(Ereignisse::abmelden);
        bus.addListener(Ereignisse::wiederbelebt);
        bus.addListener(Ereignisse::bett);
        bus.addListener(EventPriority.LOWEST, Ereignisse::gesetzt);
        bus.addListener(Ereignisse::abbautempo);
        bus.addListener(EventPriority.HIGH, Ereignisse::pvp);
        bus.addListener(EventPriority.LOW, Ereignisse::spawn);
        bus.addListener(Ereignisse::befehle);
        bus.addListener(EventPriority.HIGHEST, Ereignisse::rechtsklick);
    }

    /** Der laufende Server (für Kommandos außerhalb der Events). */
    static MinecraftServer server() {
        return server;
    }

    private static void start(ServerStartedEvent evt) {
        server = evt.getServer();
        // Data is loaded from the world root as soon as the server has started, before any player
        // can trigger an event that reads it.
        Daten.laden(server.getWorldPath(LevelResource.ROOT));
    }

    private static void stop(ServerStoppingEvent evt) {
        // Each online player's time is recorded before the data is closed. Doing it afterwards
        // would write into data that has already been shut down.
        for (ServerPlayer p : evt.getServer().getPlayerList().getPlayers()) {
            gesehen(p); // Abmeldezeit festhalten
        }
        Daten.schliessen();
        server = null;
    }

    /** Merkt sich, dass ein Spieler gerade da war (Anzeigename + letzte Abmeldezeit). */
    static void gesehen(ServerPlayer p) {
        // The player entry is created or fetched, the current display name is kept, and the time
        // is stamped. Marking the data as changed lets the periodic save pick it up.
        Daten.spielerAnlegen(p.getStringUUID(), p.getName().getString()).zuletzt = Schutz.jetzt();
        Daten.geaendert();
    }

    private static void tick(ServerTickEvent.Post evt) {
        MinecraftServer srv = evt.getServer();
        int t = srv.getTickCount();
        long tick = Mc.tick(srv);
        // The intervals overlap. At tick 1200 all four branches run in this order, so the
        // refreshed last-seen times are saved in the same tick, because 1200 is a multiple of 200.
        if (t % 10 == 0) {
            Anzeige.tick(srv, tick);
        }
        if (t % 40 == 0) {
            aufraeumen(srv);
        }
        if (t % 1200 == 0) { // ~1 min: Abmeldezeiten der Eingeloggten auffrischen
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                gesehen(p);
            }
        }
        if (t % 200 == 0) {
            Schutz.neulingeAufraeumen(tick);
            Daten.speichernWennNoetig();
        }
    }

    /** Entfernt Einträge, deren Block in einem geladenen Chunk verschwunden ist, und
     * benachrichtigt den Besitzer, falls er online ist. */
    private static void aufraeumen(MinecraftServer srv) {
        boolean geaendert = false;
        var iter = Daten.inhalt().ansprueche.iterator();
        while (iter.hasNext()) {
            var a = iter.next();
            ServerLevel level = level(srv, a.dim);
            // Claims in a dimension that is not currently loaded are kept untouched.
            if (level == null) continue;
            var pos = new BlockPos(a.x, a.y, a.z);
            // A claim is only dropped if its chunk is loaded and the block there is no longer a
            // claim block. An unloaded chunk never counts as lost.
            if (level.isLoaded(pos) && !level.getBlockState(pos).is(Gemeinschaft.ANSPRUCH.get())) {
                // Removing through the iterator lets the loop shrink the list while it walks over
                // it.
                iter.remove();
                geaendert = true;
                // Wer verloren hat, hört Bescheid (falls online).
                ServerPlayer besitzer = srv.getPlayerList().getPlayer(UUID.fromString(a.besitzer));
                if (besitzer != null) {
                    Mc.chat(besitzer, Component.translatable(
                                    "b7_gemeinschaft.claim.lost", a.x, a.y, a.z)
                            .withStyle(ChatFormatting.RED));
                }
            }
        }
        // Marks the data dirty only once per pass, and only if something was actually removed.
        if (geaendert) {
            Daten.geaendert();
        }
    }

    /** Welt zur Schlüsselzeichenkette finden (null, wenn diese Welt gerade nicht geladen ist). */
    static ServerLevel level(MinecraftServer srv, String dim) {
        // A linear search over all loaded levels, matched by the same key string that claims store
        // in dim.
        for (ServerLevel l : srv.getAllLevels()) {
            if (Mc.dim(l).equals(dim)) {
                return l;
            }
        }
        return null;
    }

    private static void anmelden(PlayerEvent.PlayerLoggedInEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer p) {
            // The last-seen time is written before the newcomer check, so the player entry already
            // exists for it.
            gesehen(p);
            neuling(p);
            // Nur auf Mehrspielerservern.
            if (Mc.mehrspieler(Mc.server(p))) {
                Anzeige.regeln(p, false);
            }
            // Offene Gruppeneinladung beim Login nachreichen.
            String einlader = Gruppen.offeneEinladungVon(p.getStringUUID());
            if (einlader != null) {
                Befehle.einladungZeigen(p, einlader);
            }
        }
    }

    private static void abmelden(PlayerEvent.PlayerLoggedOutEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer p) {
            gesehen(p);
        }
    }

    private static void wiederbelebt(PlayerEvent.PlayerRespawnEvent evt) {
        // Leaving the End after its exit does not count as a respawn that grants a new safe zone.
        if (evt.getEntity() instanceof ServerPlayer p && !evt.isEndConquered()) {
            neuling(p);
        }
    }

    /** Neulingsschutz: Spieler bis zur eingestellten Stufe bekommen an ihrer Position eine
     * Schutzzone für die eingestellte Zahl an Stunden. */
    private static void neuling(ServerPlayer p) {
        var srv = Mc.server(p);
        int regel = Regeln.wert(srv, "playerSafeZoneLevel");
        // A rule value of 0 or less turns the feature off.
        if (regel <= 0) return; // Regel aus
        int stufe = Schutz.stufeVon(p.getUUID());
        // A negative level from Schutz is treated as not a newcomer. For example, with a rule
        // value of 5, levels 0 to 5 get a zone and level 6 does not.
        if (stufe < 0 || stufe > regel) return; // nur wirkliche Neulinge
        // The end point is the current value of Mc.tick plus the hours rule times
        // Schutz.stundenTicks. With 3 hours, the zone lasts three times that amount past now.
        long bis = Mc.tick(srv) + Regeln.wert(srv, "playerSafeZoneHours") * Schutz.stundenTicks(srv);
        Schutz.neulingZone(Mc.dim(Mc.level(p)), p.getX(), p.getY(), p.getZ(), bis);
    }

    /** Merkt das feste Bett (keine erzwungenen Spawns). */
    private static void bett(PlayerSetSpawnEvent evt) {
        // Forced spawn changes are ignored, so only spawn points the player set on their own are
        // stored.
        if (evt.getEntity() instanceof ServerPlayer p && !evt.isForced()) {
            var a = Daten.spielerAnlegen(p.getStringUUID(), p.getName().getString());
            var pos = evt.getNewSpawn();
            // A null new spawn means the spawn point was cleared, so only the flag is reset and
            // the old coordinates stay in place.
            if (pos == null) {
                a.bett = false;
            } else {
                a.bett = true;
                a.bettDim = evt.getSpawnLevel().identifier().toString();
                a.bx = pos.getX();
                a.by = pos.getY();
                a.bz = pos.getZ();
            }
            Daten.geaendert();
        }
    }

    /** Trägt einen Anspruch des Spielers an einer Position ein. */
    static Daten.Anspruch eintragen(ServerPlayer p, String dim, BlockPos pos) {
        var a = new Daten.Anspruch();
        a.dim = dim;
        a.x = pos.getX();
        a.y = pos.getY();
        a.z = pos.getZ();
        a.besitzer = p.getStringUUID();
        a.gesetzt = Schutz.jetzt();
        // The player entry is made to exist with the current name, so the claim's owner can be
        // looked up later.
        Daten.spielerAnlegen(a.besitzer, p.getName().getString());
        Daten.inhalt().ansprueche.add(a);
        Daten.geaendert();
        return a;
    }

    private static void gesetzt(BlockEvent.EntityPlaceEvent evt) {
        // Placements that an earlier listener already cancelled, and blocks other than claim
        // blocks, are left alone.
        if (evt.isCanceled() || !evt.getPlacedBlock().is(Gemeinschaft.ANSPRUCH.get())) {
            return;
        }
        if (!(evt.getLevel() instanceof Level lvl) || lvl.isClientSide()
                || !(evt.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        var srv = Mc.server(p);
        String dim = Mc.dim(lvl);
        BlockPos pos = evt.getPos();
        // A non-null result rejects the placement. Element 0 is the message key and element 1 is
        // the claim that conflicts with it.
        Object[] abgelehnt = Schutz.platzierung(srv, dim, pos.getX(), pos.getZ(), p.getStringUUID());
        if (abgelehnt != null) {
            evt.setCanceled(true); // der Block soll nicht liegen bleiben
            var fremd = (Daten.Anspruch) abgelehnt[1];
            Mc.chat(p, Component.translatable((String) abgelehnt[0],
                    Anzeige.name(fremd.besitzer), Anzeige.abstand(srv)).withStyle(ChatFormatting.RED));
            // Den Anspruch zeigen, der im Weg ist.
            Anzeige.rand(p, fremd, 0xFFD040, 6);
            return;
        }
        Daten.Anspruch a = eintragen(p, dim, pos);
        // The area side length is 2 * halbe + 1. For example, halbe 16 gives 33 by 33 blocks in
        // the message.
        int s = Schutz.halbe(srv);
        Mc.chat(p, Component.translatable("b7_gemeinschaft.claim.placed",
                        2 * s + 1, 2 * s + 1, Regeln.wert(srv, "landClaimExpiryTime"))
                .withStyle(ChatFormatting.GREEN));
        // Überzählige werden zunächst NICHT verdrängt, sondern nur gemeldet.
        int eigene = 0;
        for (var q : Daten.inhalt().ansprueche) {
            if (q.besitzer.equals(a.besitzer)) eigene++;
        }
        var aeltester = eigene > Regeln.wert(srv, "landClaimCount")
                ? juengsterInaktiver(srv, a.besitzer) : null;
        if (aeltester != null) {
            Mc.chat(p, Component.translatable("b7_gemeinschaft.claim.oldest_inactive",
                            (int) Regeln.wert(srv, "landClaimCount"), aeltester.x, aeltester.y, aeltester.z)
                    .withStyle(ChatFormatting.GOLD));
        }
        // Der gerade gesetzte Anspruch zeichnet sich grün ein.
        Anzeige.rand(p, a, 0x55FF55, 10);
    }

    /** Der Anspruch, der zuletzt gesetzt wurde und gerade nicht aktiv ist. */
    private static Daten.Anspruch juengsterInaktiver(MinecraftServer srv, String besitzer) {
        Daten.Anspruch aeltester = null;
        // Picks the claim with the largest gesetzt time among the owner's claims for which
        // Schutz.uebrigAusAnzahl holds. The result is null if none qualify.
        for (var q : Daten.inhalt().ansprueche) {
            if (q.besitzer.equals(besitzer) && Schutz.uebrigAusAnzahl(srv, q)
                    && (aeltester == null || q.gesetzt > aeltester.gesetzt)) {
                aeltester = q;
            }
        }
        return aeltester;
    }

    /** In fremden Ansprüchen wird der Abbau je nach Härte verlangsamt oder ganz verhindert
     * (nicht im Kreativmodus). */
    private static void abbautempo(PlayerEvent.BreakSpeed evt) {
        if (!(evt.getEntity() instanceof ServerPlayer p) || p.isCreative()
                || evt.getPosition().isEmpty()) {
            return;
        }
        BlockPos pos = evt.getPosition().get();
        var srv = Mc.server(p);
        var a = Schutz.fremderAnspruch(srv, Mc.dim(Mc.level(p)), pos.getX(), pos.getZ(),
                p.getStringUUID());
        if (a == null) return;
        double haerte = Schutz.haerte(srv, a);
        // Infinite hardness cancels breaking outright. A value above 1 divides the speed, so 4
        // makes breaking four times slower, and values of 1 or below leave it unchanged.
        if (haerte == Double.POSITIVE_INFINITY) {
            evt.setCanceled(true); // Abbau ganz verhindern
        } else if (haerte > 1.0) {
            evt.setNewSpeed((float) (evt.getNewSpeed() / haerte));
        }
    }

    /** Schaden zwischen Spielern je nach Regel playerKillingMode unterbinden. */
    private static void pvp(LivingIncomingDamageEvent evt) {
        if (!(evt.getEntity() instanceof ServerPlayer opfer)) return;
        if (!(evt.getSource().getEntity() instanceof ServerPlayer angreifer) || angreifer == opfer) {
            return; // nur Spieler gegen andere Spieler
        }
        int modus = Regeln.wert(Mc.server(opfer), "playerKillingMode");
        // Modes: 0 blocks all player-versus-player damage, 1 allows it only between allies, 2
        // protects allies from each other, and 3 allows everything. Any other value falls through
        // to allowed, because none of the conditions match.
        if (modus == 3) return; // keine Einschränkung
        boolean verbuendet = Schutz.verbuendet(angreifer.getStringUUID(), opfer.getStringUUID());
        boolean verboten = modus == 0
                || modus == 1 && !verbuendet
                || modus == 2 && verbuendet;
        if (verboten) {
            evt.setCanceled(true);
        }
    }

    /** Natürliches Spawnen von Monstern in geschützten Bereichen verhindern; kontrollierte
     * Gründe (Spawnei, Befehl o.ä.) bleiben unberührt. */
    private static void spawn(FinalizeSpawnEvent evt) {
        // A spawn that is already cancelled is skipped, and only entities implementing Enemy are
        // checked.
        if (evt.isSpawnCancelled() || !(evt.getEntity() instanceof Enemy)) {
            return; // nur Monster sind betroffen
        }
        EntitySpawnReason grund = evt.getSpawnType();
        // Only these reasons count as natural. Spawn eggs, commands, spawners and other reasons
        // are never blocked here.
        boolean natuerlich = grund == EntitySpawnReason.NATURAL
                || grund == EntitySpawnReason.EVENT
                || grund == EntitySpawnReason.CHUNK_GENERATION
                || grund == EntitySpawnReason.PATROL
                || grund == EntitySpawnReason.REINFORCEMENT;
        if (!natuerlich) {
            return;
        }
        ServerLevel lvl = evt.getLevel().getLevel();
        if (lvl == null) return;
        MinecraftServer srv = lvl.getServer();
        if (Schutz.spawnVerboten(srv, Mc.dim(lvl),
                evt.getX(), evt.getY(), evt.getZ(), Mc.tick(srv))) {
            evt.setSpawnCancelled(true);
        }
    }

    private static void rechtsklick(PlayerInteractEvent.RightClickBlock evt) {
        // Only the main-hand event is handled, so a single click is not processed twice.
        if (evt.getHand() != InteractionHand.MAIN_HAND
                || !evt.getLevel().getBlockState(evt.getPos()).is(Gemeinschaft.ANSPRUCH.get())) {
            return;
        }
        Player p = evt.getEntity();
        // Schleichend mit etwas in der Hand: normale Benutzung, der Anspruch reagiert nicht.
        if (p.isShiftKeyDown() && !p.getMainHandItem().isEmpty()) {
            return;
        }
        // The event is cancelled on both client and server with SUCCESS, so the normal block use
        // does not happen. Only the server side runs the claim action.
        evt.setCanceled(true);
        evt.setCancellationResult(InteractionResult.SUCCESS);
        if (p instanceof ServerPlayer sp && !evt.getLevel().isClientSide()) {
            AnspruchBlock.klick(sp, evt.getLevel(), evt.getPos());
        }
    }

    private static void befehle(RegisterCommandsEvent evt) {
        Befehle.an(evt.getDispatcher());
    }
}

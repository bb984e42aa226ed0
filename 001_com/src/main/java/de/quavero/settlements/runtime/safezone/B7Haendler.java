/*
 * Tracks each player's progress through a trader-yard event, shows it on the radar, and runs the
 * one-time setup of each yard. serverTick runs every server tick: it registers the cash-register
 * and gift listeners once and expires stale player states. tick runs per yard: it wires the lamps
 * and moves the wrench loot, then every 10 ticks reads the saved phase, opens the gate, counts the
 * yard and stores a Stand per player, marking them in SENDEN. radar and statuszeile later read
 * STAND and ANGEZEIGT when the radar payload and status lines are built. All static state is keyed
 * by site or player UUID, and frisch wipes it when a different server instance is seen.
 */
package de.quavero.settlements.runtime.safezone;

import b7port.b7_world.B7Alt;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderTransactionService;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * Haendlerhof-Ereignis: zeigt Spielern im Hof den offenen Schritt (Tor, Strom,
 * Zombies) im Radar an, verkabelt die Hoflampen, verlegt den Schluessel und
 * oeffnet das Tor, solange der Hof ungesichert ist.
 */
public final class B7Haendler {
    private static final Logger LOG = LogUtils.getLogger();

    /** Missionstyp der Hof-Einblendung. */
    public static final String TYP = "B7_SAFEZONE";

    /** Takte, nach denen ein nicht erneuerter Stand verfaellt. */
    private static final int STANDZEIT = 40;
    /** Takte zwischen zwei Versuchen beim Verkabeln und Verteilen. */
    private static final int VERSUCHSZEIT = 100;
    /** Mindestzahl Lampen fuer eine Verkabelung. */
    private static final int MINDEST_LAMPEN = 2;

    /** Letzter berechneter Stand je Spieler. */
    private static final Map<UUID, Stand> STAND = new HashMap<>();
    /** Spieler, fuer die eine Radar-Aktualisierung angestossen wurde. */
    private static final Set<UUID> SENDEN = new HashSet<>();
    /** Spieler, deren Radar derzeit die Hof-Einblendung zeigt. */
    private static final Set<UUID> ANGEZEIGT = new HashSet<>();
    /** Standorte, deren Lampen bereits verkabelt wurden. */
    private static final Set<UUID> VERKABELT = new HashSet<>();
    /** Takt des letzten Verkabelungsversuchs je Standort. */
    private static final Map<UUID, Integer> VERSUCH = new HashMap<>();
    /** Bereits ausgesprochene Ankuendigungen als {@code Standort|Spieler}. */
    private static final Set<String> ANGEKUENDIGT = new HashSet<>();
    /** Standorte, deren Schluesselverteilung erledigt ist. */
    private static final Set<UUID> VERTEILT = new HashSet<>();
    /** Takt des letzten Verteilungsversuchs je Standort. */
    private static final Map<UUID, Integer> VERTEIL_VERSUCH = new HashMap<>();
    /** Loot-Tabellen der Werkzeugtruhe und der Werkstatt im Bunkerhof. */
    static final ResourceKey<LootTable> WERKZEUG =
            ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.fromNamespaceAndPath("b7_cities", "chests/trader_bunker_tools"));
    /**
     * Loot table put on the tool chest when its tool loot is moved into a furniture container, so
     * the tool loot still exists only once in the yard.
     */
    static final ResourceKey<LootTable> WERKSTATT =
            ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.fromNamespaceAndPath("b7_cities", "chests/trader_bunker_workshop"));

    /** Aufgeloester {@code hasConfirmedPower}-Zugriff je BlockEntity-Klasse. */
    private static final Map<Class<?>, Optional<Method>> STROM = new HashMap<>();
    /** Ob bereits ein Fehler gemeldet wurde. */
    private static boolean fehlerGemeldet;

    /** Meldet jede Sekunde abgelaufene Staende ab und meldet die Listener einmalig an. */
    public static void serverTick(MinecraftServer server) {
        // Every Throwable goes to fehler, so a failure never leaves the server tick, and only the
        // first one is logged.
        try {
            // Runs first so that state from an earlier server instance is dropped before anything
            // reads it.
            frisch(server);
            // Listeners are registered on the first server tick and only once; frisch does not
            // reset this flag, so a new server instance does not register them again.
            if (!KASSE_ANGEMELDET) {
                KASSE_ANGEMELDET = true;
                // HIGHEST priority lets kasse cancel the click before normal listeners see it;
                // passing false means events that are already canceled are not delivered.
                NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                        PlayerInteractEvent.RightClickBlock.class, B7Haendler::kasse);
                NeoForge.EVENT_BUS.addListener(B7Haendler::geschenk);
            }
            if (STAND.isEmpty()) {
                return;
            }
            int jetzt = server.getTickCount();
            // Expiry runs only on every 20th tick, i.e. once a second at the normal tick rate.
            if (jetzt % 20 != 0) {
                return;
            }
            // Removal goes through the iterator to avoid a ConcurrentModificationException;
            // players are collected and notified after the loop, so senden never runs while the
            // map is being iterated.
            Iterator<Map.Entry<UUID, Stand>> it = STAND.entrySet().iterator();
            List<UUID> ablaeufer = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry<UUID, Stand> eintrag = it.next();
                // An entry expires when it is more than STANDZEIT ticks old or stamped in the
                // future, for example after the tick counter restarted. Example: zeit 100, jetzt
                // 160 gives 60 > 40, so it is removed; at jetzt 140 the age of 40 is not greater
                // than 40, so it is kept.
                if (jetzt - eintrag.getValue().zeit() > STANDZEIT || jetzt < eintrag.getValue().zeit()) {
                    it.remove();
                    ablaeufer.add(eintrag.getKey());
                }
            }
            for (UUID spieler : ablaeufer) {
                // Players who went offline are skipped; their entry is still removed.
                ServerPlayer player = server.getPlayerList().getPlayer(spieler);
                if (player != null) {
                    senden(player);
                }
            }
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    /**
     * Takt eines Haendlerhofs; der Stand der Spieler wird nur alle 10 Takte
     * neu berechnet.
     */
    public static void tick(ServerLevel level, UUID standort, TraderSafezoneGeometry geometrie,
                            List<ServerPlayer> coDimSpieler) {
        try {
            frisch(level.getServer());
            int jetzt = level.getServer().getTickCount();
            // Records the yard for imHaendlerhof, which kasse uses. Only the area seen on the
            // first tick for a site is stored.
            if (!HOEFE.containsKey(standort)) {
                HOEFE.put(standort, new Hof(level.dimension(), geometrie.area()));
            }
            // Both setup steps run on every tick but throttle themselves with VERSUCHSZEIT, and
            // stop for good once their done-set contains the site.
            verkabeln(level, standort, geometrie, jetzt);
            schluesselVerteilen(level, standort, geometrie, jetzt);
            // Phase, gate and player work runs only on every 10th tick; because each run refreshes
            // the Stand timestamp, the 40-tick expiry never fires for a player who is still being
            // evaluated.
            if (jetzt % 10 != 0) {
                return;
            }
            TraderSafezoneSavedData daten = TraderSafezoneSavedData.find(level.getServer());
            if (daten == null) {
                return;
            }
            Optional<TraderSafezoneSavedData.View> view = daten.state(standort);
            if (view.isEmpty()) {
                return;
            }
            // Acts only in the UNSECURED phase, and gets the phase before any counting is done.
            torOeffnen(level, standort, geometrie, view.get().phase());
            TraderSafezoneWaves.yardZombies(level, daten, view.get());
            TraderSafezonePhase phase = view.get().phase();
            Zaehlung zaehlung = null;
            for (ServerPlayer player : coDimSpieler) {
                boolean imHof = imHof(geometrie.area(), player.position());
                Stand alt = STAND.get(player.getUUID());
                // In the SECURING phase a player is tracked while inside the yard, or while they
                // already hold a Stand for this site, so stepping out of the yard keeps the
                // display.
                boolean imErmittlungshof = phase == TraderSafezonePhase.SECURING
                        && (imHof
                        || (alt != null && standort.equals(alt.site())));
                if (!imErmittlungshof) {
                    // Only a Stand that belongs to this site is dropped; a Stand for another yard
                    // is left alone. The radar push makes the overlay disappear.
                    if (alt != null && standort.equals(alt.site())) {
                        STAND.remove(player.getUUID());
                        senden(player);
                    }
                    continue;
                }
                // Counted lazily, once per call, and only if at least one player needs it; every
                // player in this call shares the same result.
                if (zaehlung == null) {
                    zaehlung = zaehlen(level, geometrie);
                }
                boolean schluessel = hatSchluessel(player);
                // The step is chosen as follows. Gate not closed gives GATE. Otherwise, if fewer
                // lamps are lit than exist, the step is POWER when the player has a wrench or a
                // lamp is already lit, and WRENCH otherwise. With all lamps lit it is CLEAR while
                // zombies remain, else HOLD. Example: gate closed, 0 of 8 lit, no wrench gives
                // WRENCH; 3 of 8 lit gives POWER; with 0 lamps the lamp check is skipped.
                Stand neu = new Stand(standort,
                        !zaehlung.tor() ? "B7_SZ_GATE"
                                : zaehlung.an() < zaehlung.gesamt()
                                        ? (schluessel || zaehlung.an() > 0 ? "B7_SZ_POWER" : "B7_SZ_WRENCH")
                                        : zaehlung.zombies() > 0 ? "B7_SZ_CLEAR" : "B7_SZ_HOLD",
                        zaehlung.an(), zaehlung.gesamt(), zaehlung.zombies(), zaehlung.tor(),
                        schluessel, level.dimension().location().toString(),
                        switch (!zaehlung.tor() ? "B7_SZ_GATE"
                                : zaehlung.an() < zaehlung.gesamt()
                                        ? ((schluessel || zaehlung.an() > 0) ? "B7_SZ_POWER" : "B7_SZ_WRENCH")
                                        : zaehlung.zombies() > 0
                                                ? "B7_SZ_CLEAR"
                                                : "B7_SZ_HOLD") {
                            // The switch repeats the same step expression to pick the radar
                            // target: the gate master block for GATE, the generator for WRENCH and
                            // POWER, and the bunker hatch for CLEAR and HOLD.
                            case "B7_SZ_GATE" -> geometrie.gateMaster();
                            case "B7_SZ_WRENCH", "B7_SZ_POWER" -> geometrie.generator();
                            default -> geometrie.bunkerHatch();
                        },
                        jetzt);
                // Stored on every evaluation so the timestamp stays fresh, even when nothing shown
                // has changed.
                STAND.put(player.getUUID(), neu);
                // gleich ignores dimension, target and timestamp, so a radar push happens only
                // when a displayed value changes.
                if (!neu.gleich(alt)) {
                    senden(player);
                }
                // The key is site|player, and Set.add returns false after the first time, so each
                // player hears the announcement once per yard per server instance, and only while
                // actually inside.
                if (imHof && ANGEKUENDIGT.add(standort + "|" + player.getUUID())) {
                    ankuendigen(player);
                }
            }
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    /** Zaehlt Torzustand, bestromte Lampen und Zombies im Hof. */
    static Zaehlung zaehlen(ServerLevel level, TraderSafezoneGeometry geometrie) {
        // tor is true when the gate is closed.
        boolean tor = TraderSafezoneConditions.sample(level, geometrie).gateClosed();
        int an = 0;

        // The current game time is passed to each lamp's hasConfirmedPower check.
        long zeit = level.getGameTime();
        for (BlockPos lampe : geometrie.lamps()) {
            // Unloaded lamps and lamps without a block entity count as unlit but still count
            // toward the total, which is always lamps().size().
            if (!level.isLoaded(lampe)) {
                continue;
            }
            BlockEntity entity = level.getBlockEntity(lampe);
            if (entity == null) {
                continue;
            }
            // The reflective lookup is cached per block-entity class; a class without the method
            // is cached as empty and its lamps never count as lit.
            Optional<Method> abfrage = STROM.computeIfAbsent(entity.getClass(), typ -> {
                try {
                    return Optional.of(typ.getMethod("hasConfirmedPower", long.class));
                } catch (ReflectiveOperationException e) {
                    return Optional.empty();
                }
            });
            try {
                // Only an actual Boolean.TRUE counts; null or any other result counts as unlit.
                if (abfrage.isPresent() && Boolean.TRUE.equals(abfrage.get().invoke(entity, zeit))) {
                    an++;
                }
            } catch (ReflectiveOperationException | RuntimeException ignoriert) {
                // Eine Lampe ohne lesbaren Stromzustand zaehlt nicht.
            }
        }
        AABB hof = TraderSafezoneConditions.yard(geometrie);
        // A mob counts when it is alive, is an Enemy, passes the zombie name test and passes the
        // inYard check inside the yard box.
        int zombies = level.getEntitiesOfClass(LivingEntity.class, hof,
                monster -> monster.isAlive() && monster instanceof Enemy && zombie(monster)
                        && TraderSafezoneConditions.inYard(hof, monster)).size();
        return new Zaehlung(tor, an, geometrie.lamps().size(), zombies);
    }

    /** Erkennt zombieartige Gegner am Registrierungspfad. */
    static boolean zombie(LivingEntity monster) {
        // Only the registry path is checked and the namespace is ignored, so any entity whose path
        // contains "zombie" counts, as do husk and drowned.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType()).getPath();
        return path.contains("zombie") || path.equals("husk") || path.equals("drowned");
    }

    /** Meldet, ob der Spieler einen Schraubenschluessel dabeihat. */
    static boolean hatSchluessel(ServerPlayer spieler) {
        net.minecraft.world.entity.player.Inventory inv = spieler.getInventory();
        // Scans every container slot of the inventory and matches the full namespaced item id
        // exactly.
        for (int index = 0; index < inv.getContainerSize(); index++) {
            net.minecraft.world.item.ItemStack stack = inv.getItem(index);
            if (!stack.isEmpty() && "b7_furniture:wrench".equals(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
                            .toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verbindet benachbarte Lampen der Umrandung zu einem Ring; die Strecke,
     * die dem Tor am naechsten liegt, bleibt offen.
     */
    static void verkabeln(ServerLevel level, UUID standort, TraderSafezoneGeometry geometrie,
                          int jetzt) {
        // Wiring happens at most once per site per server instance.
        if (VERKABELT.contains(standort)) {
            return;
        }
        Integer letzter = VERSUCH.get(standort);
        // Skips when the last attempt was fewer than 100 ticks ago. A tick counter that went
        // backwards lets a retry through at once. Example: last 200, now 250 skips; now 300
        // retries.
        if (letzter != null && jetzt >= letzter && jetzt - letzter < VERSUCHSZEIT) {
            return;
        }
        // Stamped before the attempt, so the early return for unloaded lamps waits another 100
        // ticks.
        VERSUCH.put(standort, jetzt);

        List<BlockPos> lampen = new ArrayList<>(geometrie.lamps());
        // With fewer than two lamps no ring can form, so the site is marked done without wiring.
        if (lampen.size() < MINDEST_LAMPEN) {
            VERKABELT.add(standort);
            return;
        }
        // Every lamp must be loaded, otherwise the site stays unmarked and is retried later.
        for (BlockPos lampe : lampen) {
            if (!level.isLoaded(lampe)) {
                return;
            }
        }
        double zx = 0;
        double zz = 0;
        for (BlockPos lampe : lampen) {
            zx += lampe.getX();
            zz += lampe.getZ();
        }
        double mx = zx / lampen.size();
        double mz = zz / lampen.size();
        // Sorting by angle around the lamps' centroid orders them around the perimeter; pairing
        // each lamp with the next, and the last with the first, forms a closed ring.
        lampen.sort(java.util.Comparator.comparingDouble(
                lampe -> Math.atan2(lampe.getZ() - mz, lampe.getX() - mx)));

        double maxLink = de.ixvenia.dtcfurniture.api.power.PowerConfig.maxLinkLength();
        double txx = 0;
        double tzz = 0;
        for (BlockPos tor : geometrie.gateCells()) {
            txx += tor.getX() + 0.5D;
            tzz += tor.getZ() + 0.5D;
        }
        // The max with 1 avoids dividing by zero when there are no gate cells; the gate centre is
        // the mean of the gate cell centres.
        int tore = Math.max(1, geometrie.gateCells().size());
        double torx = txx / tore;
        double torz = tzz / tore;
        int offen = -1;
        double distanz = Double.MAX_VALUE;
        // Finds the ring segment closest to the gate centre; its index, offen, marks the gap that
        // is left unwired.
        for (int i = 0; i < lampen.size(); i++) {
            BlockPos a = lampen.get(i);
            BlockPos b = lampen.get((i + 1) % lampen.size());
            double d = abstandZurStrecke(torx, torz, a.getX() + 0.5D, a.getZ() + 0.5D,
                    b.getX() + 0.5D, b.getZ() + 0.5D);
            if (d < distanz) {
                distanz = d;
                offen = i;
            }
        }

        int neu = 0;
        int fehlend = 0;
        int entfernt = 0;
        // For each segment, a missing node is counted. On the gap segment any existing link is
        // removed. Any other segment is linked only if it is not yet linked and within maxLink,
        // compared squared. Example: maxLink 16 gives a limit of 256; nodes 10 apart in X and 12
        // in Z have distSqr 244 and are linked.
        for (int i = 0; i < lampen.size(); i++) {
            de.ixvenia.dtcfurniture.api.power.PowerNode eins =
                    de.ixvenia.dtcfurniture.api.power.PowerNode.at(level, lampen.get(i));
            de.ixvenia.dtcfurniture.api.power.PowerNode zwei =
                    de.ixvenia.dtcfurniture.api.power.PowerNode.at(level, lampen.get((i + 1) % lampen.size()));
            if (eins == null || zwei == null) {
                fehlend++;
            } else if (i == offen) {
                if (eins.isConnectedToNode(zwei)) {
                    eins.removeNodeConnection(de.ixvenia.dtcfurniture.api.power.PowerLink.of(
                            eins.getNodePosition(), zwei.getNodePosition()));
                    entfernt++;
                }
            } else if (!eins.isConnectedToNode(zwei)
                    && eins.getNodePosition().distSqr(zwei.getNodePosition()) <= maxLink * maxLink
                    && eins.connectToNode(zwei)) {
                neu++;
            }
        }
        // Marked done even when nodes were missing or links failed; it is not retried after that.
        VERKABELT.add(standort);
        LOG.info("B7_HAENDLER_LAMPEN_VERBUNDEN site={} neu={} fehlend={} offen_am_tor={} entfernt={}",
                standort, neu, fehlend, offen, entfernt);
    }

    /**
     * Verlegt die Werkzeugbeute der einzigen Werkzeugtruhe im Hof in ein
     * zufaelliges Moebelstueck oder laesst sie in der Truhe.
     */
    static void schluesselVerteilen(ServerLevel level, UUID standort,
                                    TraderSafezoneGeometry geometrie, int jetzt) {
        if (VERTEILT.contains(standort)) {
            return;
        }
        // Same 100-tick throttle as the lamp wiring, with its own timestamps.
        Integer letzter = VERTEIL_VERSUCH.get(standort);
        if (letzter != null && jetzt >= letzter && jetzt - letzter < VERSUCHSZEIT) {
            return;
        }
        VERTEIL_VERSUCH.put(standort, jetzt);

        AABB flaeche = geometrie.area();
        // Turns the block range into chunk coordinates. The max edge is treated as exclusive,
        // hence the minus 1. Example: minX 0 and maxX 32 scan chunks 0 to 1, since 31 >> 4 is 1;
        // the arithmetic shift also floors negative coordinates correctly.
        int ox0 = (int) Math.floor(flaeche.minX) >> 4;
        int ox1 = (int) Math.floor(flaeche.maxX - 1D) >> 4;
        int oz0 = (int) Math.floor(flaeche.minZ) >> 4;
        int oz1 = (int) Math.floor(flaeche.maxZ - 1D) >> 4;

        List<RandomizableContainerBlockEntity> truhe = new ArrayList<>();
        List<RandomizableContainerBlockEntity> bewahrer = new ArrayList<>();
        for (int cx = ox0; cx <= ox1; cx++) {
            for (int cz = oz0; cz <= oz1; cz++) {
                // getChunkNow does not load chunks; if any chunk in the area is not loaded, the
                // scan stops and is retried after 100 ticks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    return;
                }
                for (BlockEntity e : chunk.getBlockEntities().values()) {
                    if (!(e instanceof RandomizableContainerBlockEntity kiste)) {
                        continue;
                    }
                    BlockPos pos = e.getBlockPos();
                    // Containers are considered only if they are inside the area and outside the
                    // bunker interior.
                    if (!TraderSafezoneGeometry.containsCell(flaeche, pos)
                            || TraderSafezoneGeometry.containsCell(geometrie.bunkerInterior(), pos)) {
                        continue;
                    }
                    String block = BuiltInRegistries.BLOCK.getKey(e.getBlockState().getBlock()).toString();
                    // The tool chest is found by its still-set loot table. A tool-loot container
                    // that is not a plain chest or barrel ends the distribution for this site with
                    // nothing moved.
                    if (WERKZEUG.equals(kiste.getLootTable())) {
                        if (block.equals("minecraft:chest") || block.equals("minecraft:barrel")) {
                            truhe.add(kiste);
                        } else {
                            VERTEILT.add(standort);
                            return;
                        }
                    } else if (block.matches(".*(drawer|cabinet|crate|kommode|schrank|desk|locker|dresser|cupboard).*")
                            && (kiste.getLootTable() != null || kiste.isEmpty())) {
                        bewahrer.add(kiste);
                    }
                }
            }
        }
        // Marked done after a full scan, whatever the outcome.
        VERTEILT.add(standort);
        // Loot moves only when there is exactly one tool chest and at least one furniture
        // container.
        if (truhe.size() != 1 || bewahrer.isEmpty()) {
            return;
        }

        // Sorting by packed position removes the dependence on map order; together with a seed
        // built from the site UUID, every site makes the same choice each time.
        bewahrer.sort(java.util.Comparator.comparingLong(be -> be.getBlockPos().asLong()));
        var zufall = new java.util.Random(standort.getMostSignificantBits()
                ^ standort.getLeastSignificantBits() ^ 0x5ca1ab1eL);
        // The two extra values leave the tool loot in place. Example: three containers give values
        // 0 to 4; 0 to 2 pick a container, and 3 or 4 keep the chest.
        int slot = zufall.nextInt(bewahrer.size() + 2);
        if (slot >= bewahrer.size()) {
            LOG.info("B7_HAENDLER_SCHLUESSEL site={} bleibt in {}", standort,
                    truhe.get(0).getBlockPos().toShortString());
            return;
        }
        RandomizableContainerBlockEntity bewahrt = bewahrer.get(slot);
        RandomizableContainerBlockEntity werkstatt = truhe.get(0);
        // The chosen container gets the tool loot and the chest gets the workshop loot, each with
        // a fresh seed; setChanged marks both for saving.
        bewahrt.setLootTable(WERKZEUG, zufall.nextLong());
        bewahrt.setChanged();
        werkstatt.setLootTable(WERKSTATT, zufall.nextLong());
        werkstatt.setChanged();
        LOG.info("B7_HAENDLER_SCHLUESSEL site={} von {} nach {} {}", standort,
                werkstatt.getBlockPos().toShortString(),
                BuiltInRegistries.BLOCK.getKey(bewahrt.getBlockState().getBlock()),
                bewahrt.getBlockPos().toShortString());
    }

    /** Abstand eines Punktes zur Strecke von a nach b in der XZ-Ebene. */
    static double abstandZurStrecke(double px, double pz, double ax, double az, double bx,
                                    double bz) {
        // Projects the point onto the line through a and b, and clamps t to 0..1 so the nearest
        // point stays on the segment; a zero-length segment uses a. Example: a(0,0), b(10,0),
        // p(5,3) gives t 0.5 and distance 3; p(-4,3) clamps t to 0 and gives distance 5.
        double dx = bx - ax;
        double dz = bz - az;
        double hoch = dx * dx + dz * dz;
        double t = hoch <= 0 ? 0 : Math.max(0, Math.min(1,
                ((px - ax) * dx + (pz - az) * dz) / hoch));
        double rx = ax + t * dx - px;
        double rz = az + t * dz - pz;
        return Math.sqrt(rx * rx + rz * rz);
    }

    /** Kuendigt das Hof-Ereignis mit Titel, Glocke und Chatzeile an. */
    static void ankuendigen(ServerPlayer spieler) {
        // Without a connection nothing is sent, not even the chat line.
        if (spieler.connection == null) {
            return;
        }
        // Timing is 10 ticks fade-in, 70 ticks on screen and 20 ticks fade-out. It is sent before
        // the texts, and the subtitle before the title, so both are set when the title appears.
        spieler.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        spieler.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("message.b7_settlements.b7_sz.event_subtitle")));
        spieler.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("message.b7_settlements.b7_sz.event_title")
                        .withStyle(ChatFormatting.GOLD)));
        // Bell sound at the player's position with volume 0.7 and pitch 0.8, seeded with the game
        // time.
        spieler.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(
                SoundEvents.BELL_BLOCK), SoundSource.MASTER, spieler.getX(), spieler.getY(),
                spieler.getZ(), 0.7F, 0.8F, spieler.level().getGameTime()));
        spieler.sendSystemMessage(Component.translatable("message.b7_settlements.b7_sz.event_chat")
                .withStyle(ChatFormatting.GOLD));
    }

    /** Zeigt den Hinweis zur Bunkerluke in der Aktionsleiste. */
    public static void luke(ServerPlayer spieler) {
        try {
            // The true flag shows the message in the action bar instead of the chat.
            spieler.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.b7_sz.hatch").withStyle(ChatFormatting.GOLD), true);
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    /** Meldet und loescht, ob fuer den Spieler eine Radar-Aktualisierung aussteht. */
    public static boolean radarErneuern(ServerPlayer spieler) {
        if (spieler == null) {
            return false;
        }
        frisch(spieler.serverLevel().getServer());
        // Set.remove returns true only once per mark, so the caller both reads the flag and clears
        // it.
        return SENDEN.remove(spieler.getUUID());
    }

    /**
     * Ersetzt das Radarziel durch den aktuellen Hofschritt, solange fuer den
     * Spieler ein Stand besteht und keine andere Mission laeuft.
     */
    public static RadarSnapshotPayload radar(RadarSnapshotPayload payload, ServerPlayer spieler) {
        try {
            if (payload == null || spieler == null) {
                return payload;
            }
            frisch(spieler.serverLevel().getServer());
            Stand stand = STAND.get(spieler.getUUID());
            // A running trade-route mission does not block the overlay; any other mission takes
            // precedence, and the overlay is marked hidden.
            boolean hatAufgabe = payload.missionPresent()
                    && "TRADE_ROUTE".equals(payload.missionType());
            if (stand == null || (payload.missionPresent() && !hatAufgabe)) {
                ANGEZEIGT.remove(spieler.getUUID());
                return payload;
            }
            // Records that the overlay is shown; statuszeile reads this flag.
            ANGEZEIGT.add(spieler.getUUID());

            // Uses the trader tier when it is positive, else the mission tier, but at least 1.
            int stufe = payload.traderTier() > 0 ? payload.traderTier()
                    : Math.max(1, payload.missionTier());
            // Packs the counts into a pipe-separated state. Example: 3 of 8 lamps lit, 2 zombies,
            // gate closed, wrench held gives B7SZ|3|8|2|1|1.
            String zustand = "B7SZ|" + stand.an() + "|" + stand.gesamt() + "|"
                    + stand.zombies() + "|" + (stand.tor() ? 1 : 0) + "|"
                    + (stand.schluessel() ? 1 : 0);
            // Keeps the payload's revision, trader fields and completed missions, and replaces the
            // mission fields with the yard step. The mission key includes the step, so it changes
            // whenever the step changes.
            return new RadarSnapshotPayload(payload.revision(), payload.traderTargetKey(),
                    payload.traderName(), payload.traderSymbol(), payload.traderTier(),
                    payload.traderDimension(), payload.traderX(), payload.traderY(),
                    payload.traderZ(), true, "b7_safezone:" + stand.site(),
                    "B7_SAFEZONE", stufe, stand.schritt(), 0, 0, 0, 0,
                    "b7_safezone:" + stand.site() + ":" + stand.schritt(), zustand,
                    "OBJECTIVE", stufe, stand.dim(), stand.ziel().getX(),
                    stand.ziel().getY(), stand.ziel().getZ(),
                    payload.completedMissions());
        } catch (Throwable fehler) {
            fehler(fehler);
            // On any failure the unchanged payload goes out.
            return payload;
        }
    }

    /** Unterdrueckt die Statuszeile, solange die Hof-Einblendung angezeigt wird. */
    public static void statuszeile(ServerPlayer spieler, Component botschaft, boolean ueberlagerung) {
        try {
            // A status line is suppressed only while the player both has a Stand and is shown the
            // overlay; otherwise it is sent normally, outside the try.
            if (spieler != null && STAND.containsKey(spieler.getUUID())
                    && ANGEZEIGT.contains(spieler.getUUID())) {
                return;
            }
        } catch (Throwable fehler) {
            fehler(fehler);
        }
        spieler.sendSystemMessage(botschaft, ueberlagerung);
    }

    /** Markiert den Spieler und schickt ihm ein neues Radarbild. */
    static void senden(ServerPlayer spieler) {
        // The flag is set before the send, so radarErneuern already reports true while the radar
        // is being built.
        SENDEN.add(spieler.getUUID());
        try {
            DtcSettlements.radar().send(spieler, false);
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    /** Meldet den ersten Fehler einmalig, ohne den Spieltakt zu stoeren. */
    static void fehler(Throwable fehler) {
        // Only the first Throwable is logged; frisch does not reset this flag, so it holds for the
        // lifetime of the loaded class.
        if (!fehlerGemeldet) {
            fehlerGemeldet = true;
            LOG.warn("B7_HAENDLER Ereignis-Einblendung fehlgeschlagen (nur einmal gemeldet)", fehler);
        }
    }

    /** Mitte der Ereignisflaeche. */
    static Vec3 mitte(TraderSafezoneGeometry geometrie) {
        return geometrie.area().getCenter();
    }

    /**
     * Raeumt alle Zwischenstaende ab, sobald eine andere Serverinstanz
     * auftaucht, damit nichts ueber Servergrenzen hinweg erhalten bleibt.
     */
    private static void frisch(MinecraftServer server) {
        // A weak reference lets an old server be collected; once it is gone, get() returns null,
        // which never equals the current server, so the state is cleared.
        if (server == null || LETZTER_SERVER != null && LETZTER_SERVER.get() == server) {
            return;
        }
        LETZTER_SERVER = new WeakReference<>(server);
        // Clears all per-site and per-player collections. The reflection cache, the listener flag
        // and the error flag are kept.
        STAND.clear();
        SENDEN.clear();
        ANGEZEIGT.clear();
        VERKABELT.clear();
        VERSUCH.clear();
        ANGEKUENDIGT.clear();
        VERTEILT.clear();
        VERTEIL_VERSUCH.clear();
        TOR_GEOEFFNET.clear();
        HOEFE.clear();
    }

    /** Schwache Referenz auf den zuletzt gesehenen Server. */
    private static WeakReference<MinecraftServer> LETZTER_SERVER;

    /** Oeffnet das Bunkertor einmalig, solange der Hof ungesichert ist. */
    static void torOeffnen(ServerLevel level, UUID standort, TraderSafezoneGeometry geometrie,
                           TraderSafezonePhase phase) {
        // Acts only while the yard is UNSECURED, and only until the site is marked in
        // TOR_GEOEFFNET.
        if (phase != TraderSafezonePhase.UNSECURED || TOR_GEOEFFNET.contains(standort)) {
            return;
        }
        try {
            // Das Tor wird nur einmal geoeffnet; schliesst ein Spieler es danach,
            // bleibt es geschlossen.
            BlockPos tor = geometrie.gateMaster();
            // The gate's chunk must already be loaded; getChunkNow does not load it, so the check
            // repeats every 10 ticks.
            if (level.getChunkSource().getChunkNow(tor.getX() >> 4, tor.getZ() >> 4) == null) {
                return;
            }
            BlockEntity entity = level.getBlockEntity(tor);
            // Anything other than that exact block-entity class is skipped without marking, so it
            // is checked again later.
            if (entity == null || !entity.getClass().getName()
                    .equals("de.calsator.deko.bunker.BunkerDoorBlockEntity")) {
                return;
            }
            // Zugriff auf die Tor-BlockEntity per Reflexion.
            Class<?> klasse = entity.getClass();
            // A gate that is already open counts as done.
            if (Boolean.TRUE.equals(klasse.getMethod("isOpen").invoke(entity))) {
                TOR_GEOEFFNET.add(standort);
                return;
            }
            // While the gate is moving, the toggle waits for a later tick.
            if (Boolean.TRUE.equals(klasse.getMethod("moving").invoke(entity))) {
                return;
            }
            // Toggles with a null player; the site is marked only when the call returns TRUE,
            // otherwise it tries again in 10 ticks.
            Object wirkung = klasse.getMethod("keyToggle", Player.class).invoke(entity, (Player) null);
            if (Boolean.TRUE.equals(wirkung)) {
                TOR_GEOEFFNET.add(standort);
                LOG.info("B7_HAENDLER_TOR_OFFEN site={} tor={}", standort, tor.toShortString());
            }
        } catch (Throwable fehler) {
            // On any reflective failure the site is marked, so it is not retried every 10 ticks;
            // the error is logged once.
            TOR_GEOEFFNET.add(standort);
            fehler(fehler);
        }
    }

    /** Ob die Listener fuer Kasse und Geschenk bereits angemeldet sind. */
    private static boolean KASSE_ANGEMELDET;

    /** Bekannte Haendlerhoefe je Standort. */
    private static final Map<UUID, Hof> HOEFE = new ConcurrentHashMap<>();

    /** Dimension und Flaeche eines bekannten Haendlerhofs. */
    record Hof(ResourceKey<Level> welt, AABB flaeche) {
    }

    /** Prueft, ob eine Blockposition in einem bekannten Haendlerhof liegt. */
    static boolean imHaendlerhof(Level level, BlockPos block) {
        for (Hof hof : HOEFE.values()) {
            // Yards in other dimensions are skipped; dimension keys are compared by reference.
            if (hof.welt() != level.dimension()) {
                continue;
            }
            if (TraderSafezoneGeometry.containsCell(hof.flaeche(), block)) {
                return true;
            }
        }
        return false;
    }

    /** Sperrt Registrierkassen im Haendlerhof gegen Benutzung. */
    public static void kasse(PlayerInteractEvent.RightClickBlock ereignis) {
        try {
            // Nothing is done if another handler has already canceled the click.
            if (ereignis.isCanceled()) {
                return;
            }
            // Only server-side players are handled.
            if (!(ereignis.getEntity() instanceof ServerPlayer spieler)) {
                return;
            }
            BlockPos pos = ereignis.getPos();
            Level level = ereignis.getLevel();
            // Only the registry path is compared, so both spellings match in any namespace.
            String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath();
            if (!id.equals("cashregister") && !id.equals("cash_register")) {
                return;
            }
            if (!imHaendlerhof(level, pos)) {
                return;
            }
            // Cancels the interaction with a FAIL result and shows the reason in the action bar.
            ereignis.setCanceled(true);
            ereignis.setCancellationResult(InteractionResult.FAIL);
            spieler.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.trader_register"), true);
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    /** NBT-Schluessel fuer die bereits verschenkte Schaufel. */
    private static final String SCHAUFEL = "b7_haendler_schaufel";

    /** Schenkt dem Spieler beim ersten Oeffnen eines Haendlermenues eine Steinschaufel. */
    public static void geschenk(PlayerContainerEvent.Open ereignis) {
        try {
            if (!(ereignis.getEntity() instanceof ServerPlayer spieler)) {
                return;
            }
            if (!(ereignis.getContainer() instanceof TraderMenu)) {
                return;
            }
            net.minecraft.nbt.CompoundTag daten = spieler.getPersistentData();
            // The flag lives in the PlayerPersisted sub-compound. getCompound yields a new empty
            // compound when it is missing, which is why the tag is stored back at 699.
            net.minecraft.nbt.CompoundTag aufbewahrt = daten.getCompound("PlayerPersisted");
            if (B7Alt.getBooleanOr(aufbewahrt, SCHAUFEL, false)) {
                return;
            }
            // The flag is set before the item is given, so a failure after this point does not
            // lead to a second gift.
            aufbewahrt.putBoolean(SCHAUFEL, true);
            daten.put("PlayerPersisted", aufbewahrt);
            // If the inventory is full, placeItemBackInInventory drops the shovel near the player.
            spieler.getInventory().placeItemBackInInventory(
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE_SHOVEL));
            spieler.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "message.b7_settlements.trader_gift_shovel"));
            LOG.info("B7_HAENDLER_GESCHENK spieler={} schaufel", spieler
                    .getScoreboardName());
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    /** Prueft, ob eine Position im Hof liegt, mit einem Block Randabstand in X und Z. */
    public static boolean imHof(AABB flaeche, Vec3 block) {
        if (flaeche == null || block == null) {
            return false;
        }
        // Areas two blocks wide or narrower use a plain contains. Otherwise X and Z shrink by one
        // block on each side and Y is unchanged. Example: minX 0 and maxX 20 accept x from 1
        // inclusive to 19 exclusive.
        double breite = flaeche.maxX - flaeche.minX;
        double tiefe = flaeche.maxZ - flaeche.minZ;
        if (breite <= 2D || tiefe <= 2D) {
            return flaeche.contains(block);
        }
        return block.x >= flaeche.minX + 1D && block.x < flaeche.maxX - 1D
                && block.y >= flaeche.minY && block.y < flaeche.maxY
                && block.z >= flaeche.minZ + 1D && block.z < flaeche.maxZ - 1D;
    }

    /** Vergibt nach einem Verkauf Erfahrung in Hoehe des Erloeses. */
    public static TraderTransactionService.TransactionResult verkauft(
            TraderTransactionService.TransactionResult ergebnis, Player spieler) {
        try {
            // XP is awarded only for successful sales with positive money, by server players who
            // are not in creative mode.
            if (ergebnis != null && ergebnis.success() && ergebnis.money() > 0
                    && spieler instanceof ServerPlayer serverSpieler && !serverSpieler.isCreative()) {
                UUID id = serverSpieler.getUUID();
                // Without a progression snapshot, no XP is awarded.
                CharacterProgressionApi.Snapshot fortschritt = CharacterProgressionApi.snapshot(id)
                        .orElse(null);
                if (fortschritt != null) {
                    // Awards XP equal to the money earned, under a random request id and the
                    // snapshot's revision.
                    CharacterProgressionApi.AwardResult vergabe = CharacterProgressionApi.award(id,
                            new CharacterProgressionApi.AwardRequest(
                                    CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED,
                                    UUID.randomUUID(), ergebnis.money(), fortschritt.revision()));
                    // The action-bar message appears only when XP was accepted; the sale is logged
                    // either way.
                    if (vergabe.acceptedXp() > 0L) {
                        serverSpieler.sendSystemMessage(Component.translatable(
                                "message.b7_settlements.sale_xp", vergabe.acceptedXp()), true);
                    }
                    LOG.info("B7_HAENDLER_VERKAUF spieler={} dollar={} ep={} code={}",
                            serverSpieler.getGameProfile().getName(), ergebnis.money(),
                            vergabe.acceptedXp(), vergabe.code());
                }
            }
        } catch (Throwable fehler) {
            fehler(fehler);
        }
        // The transaction result is always returned unchanged, even when the award fails.
        return ergebnis;
    }

    /** Zuletzt berechneter Hofschritt eines Spielers. */
    record Stand(UUID site, String schritt, int an, int gesamt, int zombies, boolean tor,
                 boolean schluessel, String dim, BlockPos ziel, int zeit) {
        /**
         * Compares only site, step and the displayed counts and flags; dimension, target and
         * timestamp are left out, so a refresh alone does not trigger a radar push.
         */
        boolean gleich(Stand andere) {
            return andere != null && site.equals(andere.site)
                    && schritt.equals(andere.schritt) && an == andere.an
                    && gesamt == andere.gesamt && zombies == andere.zombies
                    && tor == andere.tor && schluessel == andere.schluessel;
        }
    }

    /** Torzustand, bestromte und gesamte Lampen sowie Zombies im Hof. */
    record Zaehlung(boolean tor, int an, int gesamt, int zombies) {
    }

    /**
     * Only static members; the class is not instantiated.
     */
    private B7Haendler() {
    }

    /**
     * Sites whose gate has been opened, found open, or failed to open; frisch clears it.
     */
    private static final Set<UUID> TOR_GEOEFFNET = new HashSet<>();

}

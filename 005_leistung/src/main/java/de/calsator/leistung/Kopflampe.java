package de.calsator.leistung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kopflampe: eine Taschenlampe, die per Umschalt + Rechtsklick an den Helm
 * gesteckt wird. Solange sie eingeschaltet ist, setzt der Takt unsichtbare
 * Lichtblöcke in Blickrichtung des Trägers und entfernt sie wieder, sobald
 * sie nicht mehr gebraucht werden. Gesetzte Lichtblöcke werden in einer
 * Datei im Weltordner geführt, damit übrig gebliebene nach einem Neustart
 * entfernt werden können.
 */
public final class Kopflampe {

    /**
     * Holds static state and helpers only and is never instantiated.
     */
    private Kopflampe() {}

    // Registrierungsname der Taschenlampe und Reichweite des Blickstrahls in Blöcken.
    private static final String LAMPE = "b7_behelf:taschenlampe";
    private static final double WEIT = 14.0D;

    /**
     * Caches per item type whether it is the flashlight, so the registry key is looked up once per
     * item rather than on every click or tooltip.
     */
    private static final java.util.Map<Item, Boolean> IST_LAMPE = new ConcurrentHashMap<>();

    private static boolean taschenlampe(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        Boolean bekannt = IST_LAMPE.get(item);
        if (bekannt == null) {
            // The registry key is compared as text against the full name including namespace.
            bekannt = LAMPE.equals(String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
            IST_LAMPE.put(item, bekannt);
            // The first positive lookup also fills the remembered item, so lampe() usually skips
            // its registry scan.
            if (Boolean.TRUE.equals(bekannt)) lampe = item;
        }
        return bekannt;
    }

    // 🧠 Der Gegenstand, der beim Abnehmen zurückkommt.
    private static volatile Item lampe;

    /**
     * Scans the whole item registry until the flashlight is found. Returns null if no item with
     * that name is registered, and benutzen then leaves the click alone.
     */
    private static Item lampe() {
        Item gefunden = lampe;
        if (gefunden == null) {
            for (Item item : BuiltInRegistries.ITEM) {
                if (LAMPE.equals(String.valueOf(BuiltInRegistries.ITEM.getKey(item)))) {
                    lampe = gefunden = item;
                    break;
                }
            }
        }
        return gefunden;
    }

    private static void melde(net.minecraft.server.level.ServerPlayer player,
            String schluessel) {
        player.sendSystemMessage(Component.translatable(schluessel), true);
    }

    private static void klick(net.minecraft.server.level.ServerPlayer player,
            boolean an) {
        player.level().playSound((Player) null, player.blockPosition(),
                SoundEvents.LEVER_CLICK, SoundSource.PLAYERS, 0.5F,
                an ? 1.5F : 1.1F);
    }

    /**
     * Umschalt + Rechtsklick mit einem Gegenstand: eine Taschenlampe wird an
     * den getragenen Helm gesteckt, ein Helm mit Lampe gibt sie wieder ab.
     * Bei true ist der Klick verbraucht.
     */
    public static boolean benutzen(net.minecraft.server.level.ServerPlayer player,
            ItemStack item) {
        try {
            // Only a sneaking click with a non-empty stack is handled. Everything else keeps its
            // normal behaviour.
            if (item == null || item.isEmpty() || !player.isShiftKeyDown()) return false;
            if (taschenlampe(item)) {
                // 💡 Die Lampe wird AN den Helm gesteckt.
                ItemStack kopf = player.getItemBySlot(EquipmentSlot.HEAD);
                if (kopf.isEmpty()) {
                    melde(player, "b7_leistung.kopflampe.kein_helm");
                    return true;
                }
                // A helmet that already carries a lamp (mark 1 or 2) still consumes the click, but
                // the flashlight stays in the hand.
                if (LastBruecke.lampe(kopf) > 0) {
                    melde(player, "b7_leistung.kopflampe.schon");
                    return true;
                }
                // A newly attached lamp starts switched on (mark 2). In creative mode the
                // flashlight in the hand is not used up.
                LastBruecke.lampe(kopf, 2);
                if (!player.isCreative()) item.shrink(1);
                klick(player, true);
                melde(player, "b7_leistung.kopflampe.angebracht");
                B7Leistung.LOGGER.info(
                        "B7LEISTUNG Kopflampe: {} steckt die Taschenlampe an den Helm ({})",
                        player.getScoreboardName(), kopf);
                return true;
            }
            // A stack without a lamp mark is neither the flashlight nor a helmet with a lamp.
            if (LastBruecke.lampe(item) <= 0) return false;   // Gegenstand ohne Lampe: Standard
            Item lampe = lampe();
            if (lampe == null) return false;
            ItemStack zurueck = new ItemStack(lampe);
            Haendlergabe.still(zurueck);
            // The flashlight must fit into the inventory before the mark is cleared. With a full
            // inventory the lamp stays on the helmet, so it is neither lost nor duplicated.
            if (!player.getInventory().add(zurueck)) {
                melde(player, "b7_leistung.kopflampe.voll");
                return true;  // der Klick soll trotzdem nichts anderes auslösen
            }
            LastBruecke.lampe(item, 0);
            klick(player, false);
            melde(player, "b7_leistung.kopflampe.abgenommen");
            return true;
        } catch (Throwable t) {
            fehler(t);
            return false;
        }
    }

    /**
     * Umschalt + Taste: schaltet die Lampe am Helm an oder aus. Läuft nur im
     * Serverthread.
     */
    public static boolean taste(net.minecraft.server.level.ServerPlayer player) {
        try {
            MinecraftServer server = LastBruecke.server();
            // Called off the server thread, or with no running server, the key is left unhandled.
            if (server == null || !server.isSameThread() || !player.isShiftKeyDown()) return false;
            ItemStack kopf = player.getItemBySlot(EquipmentSlot.HEAD);
            int marke = kopf.isEmpty() ? 0 : LastBruecke.lampe(kopf);
            if (marke <= 0) return false;
            // Mark 2 becomes 1 and any other positive mark becomes 2. For example, mark 1 turns
            // the lamp on and plays the higher click pitch.
            LastBruecke.lampe(kopf, marke == 2 ? 1 : 2);
            klick(player, marke != 2);
            melde(player, marke == 2 ? "b7_leistung.kopflampe.aus" : "b7_leistung.kopflampe.an");
            Zustand zustand = ZUSTAND.get(player.getUUID());
            // Clearing the remembered helmet breaks the identity check in takt, so the new mark is
            // read on the next tick and not up to 31 ticks later.
            if (zustand != null) zustand.helm = null;   // Takt liest den Helm sofort neu
            return true;
        } catch (Throwable t) {
            fehler(t);
            return false;
        }
    }

    /** Prüfbefehl: benutzt die Hauptand so, als wäre Umschalt gedrückt. */
    public static boolean pruefNutzen(net.minecraft.server.level.ServerPlayer player) {
        // The real sneak state is restored in finally, even when benutzen throws.
        boolean alt = player.isShiftKeyDown();
        player.setShiftKeyDown(true);
        try {
            return benutzen(player, player.getMainHandItem());
        } finally {
            player.setShiftKeyDown(alt);
        }
    }

    /** Prüfbefehl: schaltet die Lampe am Helm so, als wäre Umschalt gedrückt. */
    public static boolean pruefSchalten(net.minecraft.server.level.ServerPlayer player) {
        boolean alt = player.isShiftKeyDown();
        player.setShiftKeyDown(true);
        try {
            return taste(player);
        } finally {
            player.setShiftKeyDown(alt);
        }
    }

    /**
     * Selbstauskunft der Kopflampe: zählt die Lichtblöcke rund um den Spieler
     * (Quader von 33 x 17 x 33 Blöcken, die ersten sechs mit Lage und Stufe),
     * meldet Helm, Gegenstand in der Hand und die Blockhelligkeit am Standort.
     */
    public static String pruefZaehlen(net.minecraft.server.level.ServerPlayer player) {
        // Counts every light block in loaded positions, not just the lamp's own, over offsets of
        // -16..16, -8..8 and -16..16.
        net.minecraft.server.level.ServerLevel welt =
                (net.minecraft.server.level.ServerLevel) player.level();
        BlockPos mitte = player.blockPosition();
        int anzahl = 0;
        StringBuilder proben = new StringBuilder();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -16; x <= 16; x++) {
            for (int h = -8; h <= 8; h++) {
                for (int z = -16; z <= 16; z++) {
                    p.set(mitte.getX() + x, mitte.getY() + h, mitte.getZ() + z);
                    if (welt.isLoaded(p)) {
                        BlockState pz = welt.getBlockState(p);
                        // Counting goes on past six; only the first six found are listed with
                        // offset and level.
                        if (pz.is(Blocks.LIGHT) && ++anzahl <= 6) {
                            proben.append(' ').append(x).append('/').append(h)
                                    .append('/').append(z).append('=')
                                    .append(pz.getValue(net.minecraft.world.level.block.LightBlock.LEVEL));
                        }
                    }
                }
            }
        }
        ItemStack kopf = player.getItemBySlot(EquipmentSlot.HEAD);
        return "Lichtbloecke " + anzahl + proben
                + " | Helm " + (kopf.isEmpty() ? "keiner" : kopf + " marke=" + LastBruecke.lampe(kopf))
                + " | Hand " + player.getMainHandItem() + " marke=" + (player.getMainHandItem().isEmpty() ? 0 : LastBruecke.lampe(player.getMainHandItem()))
                + " | Helligkeit am Spieler " + welt.getBrightness(
                        LightLayer.BLOCK, mitte.above());
    }

    /**
     * Prüfbefehl: setzt eine eingeschaltete Lampe unmittelbar an den
     * getragenen Helm. Liefert, ob die Marke danach gesetzt ist.
     */
    public static boolean pruefAnstecken(net.minecraft.server.level.ServerPlayer player) {
        // Does not use up a flashlight and overwrites any existing mark with 2.
        ItemStack kopf = player.getItemBySlot(EquipmentSlot.HEAD);
        if (kopf.isEmpty()) return false;
        LastBruecke.lampe(kopf, 2);
        Zustand zustand = ZUSTAND.get(player.getUUID());
        if (zustand != null) zustand.helm = null;   // Takt sieht den frischen Helm sofort
        return LastBruecke.lampe(kopf) == 2;
    }

    /**
     * Tooltipzeilen: ein Hinweis an der Taschenlampe, am Helm mit Lampe der
     * Zustand (an/aus) und der Hinweis auf die Abnahme.
     */
    public static void text(ItemStack item, List<Component> zeilen) {
        try {
            if (item.isEmpty() || zeilen == null) return;
            if (taschenlampe(item)) {
                zeilen.add(Component.translatable("b7_leistung.kopflampe.text_lampe")
                        .withStyle(ChatFormatting.DARK_AQUA));
                return;
            }
            int marke = LastBruecke.lampe(item);
            if (marke <= 0) return;
            // Die Zustandszeile kommt direkt unter den Namen.
            zeilen.add(Math.min(1, zeilen.size()),
                    Component.translatable(marke == 2 ? "b7_leistung.kopflampe.text_an"
                                    : "b7_leistung.kopflampe.text_aus")
                            .withStyle(ChatFormatting.YELLOW));
            zeilen.add(Component.translatable("b7_leistung.kopflampe.text_ab")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } catch (Throwable ignoriert) {
        }
    }

    // 🧠 Lichtzustand je Spieler.
    private static final class Zustand {
        /**
         * Level in which the lights in licht were placed, or null before the first placement.
         */
        ServerLevel welt;
        final BlockPos[] licht = new BlockPos[2];   // [0] Hauptlicht, [1] Licht auf halbem Weg
        /**
         * Compared by identity, not by content, to detect a swapped helmet.
         */
        ItemStack helm;     // zuletzt gelesener Helm
        int marke;          // dessen Lampenmarke
    }

    /**
     * A player has an entry only while the lamp is switched on. The entry is removed as soon as
     * the mark is no longer 2.
     */
    private static final Map<UUID, Zustand> ZUSTAND = new ConcurrentHashMap<>();

    /**
     * Ein Takt am laufenden Spieler: setzt die zwei Lichtblöcke vor ihm oder
     * nimmt sie weg. Ohne bekannten Zustand wird nur jeden zehnten Takt
     * geprüft.
     */
    public static void takt(net.minecraft.server.level.ServerPlayer player) {
        try {
            int t = player.tickCount;
            UUID uuid = player.getUUID();
            Zustand zustand = ZUSTAND.get(uuid);
            // Players without an entry are checked only on ticks divisible by 10, so idle players
            // cost almost nothing.
            if (zustand == null && (t % 10) != 0) return;

            MinecraftServer server = LastBruecke.server();
            // A new or restarted server resets all state and loads the leftover lights recorded in
            // its world folder.
            if (server != fuer) wechsel(server);
            // Lichtblöcke aus einer abgebrochenen Sitzung verschwinden, sobald
            // ihr Chunk wieder geladen ist.
            if ((t % 40) == 0 && !RESTE.isEmpty()) reste(server);

            // Die Marke wird nur bei einem anderen Helm oder alle 32 Takte neu
            // gelesen, sonst gilt die gemerkte.
            ItemStack kopf = player.getItemBySlot(EquipmentSlot.HEAD);
            boolean an;
            if (kopf.isEmpty()) {
                an = false;
            } else if (zustand != null && zustand.helm == kopf && (t & 31) != 0) {
                an = zustand.marke == 2;
            } else {
                int marke = LastBruecke.lampe(kopf);
                if (zustand == null) {
                    if (marke != 2) {
                        // The hint needs tick % 60 == 0, which is a subset of the every-10-ticks
                        // check above. It shows only for a helmet without a lamp while sneaking
                        // with the flashlight in the main hand.
                        if (marke == 0 && (t % 60) == 0 && player.isShiftKeyDown()
                                && taschenlampe(player.getMainHandItem())) {
                            melde(player, "b7_leistung.kopflampe.hinweis");
                        }
                        return;
                    }
                    zustand = new Zustand();
                    ZUSTAND.put(uuid, zustand);
                }
                zustand.helm = kopf;
                zustand.marke = marke;
                an = marke == 2;
            }
            // Reached with no entry only when the head slot is empty.
            if (zustand == null) return;
            // A spectator or dead player loses the lights but keeps the entry while the lamp is
            // on, so the lights return once the player is alive again.
            if (!an || player.isSpectator() || !player.isAlive()) {
                if (loeschen(zustand)) liste(server);
                if (!an) ZUSTAND.remove(uuid);
                return;
            }
            // Lights move only every third tick, except right after a level change (or on the
            // first placement), when they are placed at once.
            if ((t % 3) != 0 && zustand.welt == player.level()) return;
            if (leuchten(player, zustand)) liste(server);
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /** Beim Abmelden: den Spieler vergessen und sein Licht mitnehmen. */
    public static void weg(net.minecraft.server.level.ServerPlayer player) {
        try {
            Zustand zustand = ZUSTAND.remove(player.getUUID());
            if (zustand != null && loeschen(zustand)) liste(LastBruecke.server());
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /** Setzt die Lichter in Blickrichtung neu. @return ob sich ein Lichtblock geändert hat. */
    private static boolean leuchten(net.minecraft.server.level.ServerPlayer player,
            Zustand zustand) {
        ServerLevel welt = (ServerLevel) player.level();
        boolean geaendert = false;
        // After a dimension change the old lights are removed in the old level before zustand.welt
        // is overwritten.
        if (zustand.welt != null && zustand.welt != welt) {
            geaendert = loeschen(zustand);   // Spieler hat die Dimension gewechselt
        }
        zustand.welt = welt;

        Vec3 auge = player.getEyePosition();
        Vec3 blick = player.getLookAngle();
        // 🧭 Das Hauptlicht liegt etwas vor dem ersten Block, den der Blick trifft.
        Vec3 ende = new Vec3(auge.x + blick.x * WEIT, auge.y + blick.y * WEIT,
                auge.z + blick.z * WEIT);
        BlockHitResult treffer = welt.clip(new ClipContext(auge, ende,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double block = treffer.getLocation().distanceToSqr(auge);
        // The main light sits 1.3 blocks short of the hit point, never behind the eye. For
        // example, a wall 5 blocks away gives vor = 3.7.
        double vor = Math.max(0.0D, Math.sqrt(block) - 1.3D);
        BlockPos hauptlicht = frei(welt, zustand, BlockPos.containing(
                auge.x + blick.x * vor, auge.y + blick.y * vor, auge.z + blick.z * vor));
        // 💡 Ab halber Reichweite kommt ein zweites Licht auf halbem Weg dazu.
        BlockPos nebenlicht = vor > WEIT * 0.5 ? frei(welt, zustand, BlockPos.containing(
                auge.x + blick.x * vor * 0.5, auge.y + blick.y * vor * 0.5,
                auge.z + blick.z * vor * 0.5)) : null;
        // Main light: level 15, kept while within a squared distance of 2 of its target. Second
        // light: level 13, squared tolerance 6. The tolerances stop the lights from jumping on
        // every small head movement.
        geaendert |= setze(welt, zustand, 0, hauptlicht, 15, 2.0D);
        geaendert |= setze(welt, zustand, 1, nebenlicht, 13, 6.0D);
        return geaendert;
    }

    // 🧭 Suchreihenfolge um die Zielstelle: sie selbst, darüber, darunter,
    // die vier Seiten, zwei darüber.
    private static final int[][] NEBEN = {{0, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 2, 0}};

    /**
     * Returns the first loaded free position in NEBEN order, or null if none is free. With null,
     * setze removes the old light and places none.
     */
    private static BlockPos frei(ServerLevel welt, Zustand zustand, BlockPos mitte) {
        for (int[] v : NEBEN) {
            // The zero offset reuses the given position instead of building a new one.
            BlockPos pz = (v[0] == 0 && v[1] == 0 && v[2] == 0)
                    ? mitte : mitte.offset(v[0], v[1], v[2]);
            if (!welt.isLoaded(pz)) continue;
            // Frei ist Luft oder einer der eigenen Lichtblöcke.
            if (pz.equals(zustand.licht[0]) || pz.equals(zustand.licht[1])
                    || welt.getBlockState(pz).isAir()) {
                return pz;
            }
        }
        return null;
    }

    private static boolean setze(ServerLevel welt, Zustand zustand, int fach,
            BlockPos ziel, int wert, double toleranz) {
        BlockPos bisher = zustand.licht[fach];
        // Steht das Licht noch nahe genug am Zielplatz, bleibt es.
        if (bisher != null && ziel != null && bisher.distSqr(ziel) <= toleranz
                && welt.isLoaded(bisher) && welt.getBlockState(bisher).is(Blocks.LIGHT)) {
            return false;
        }
        boolean geaendert = false;
        // The old light is removed before placing, so a target equal to the old position is air
        // again and gets the new light.
        if (bisher != null) {
            entferne(welt, bisher);
            zustand.licht[fach] = null;
            geaendert = true;
        }
        // Only air is replaced. A non-air target leaves the slot empty.
        if (ziel != null && welt.getBlockState(ziel).isAir()) {
            welt.setBlock(ziel,
                    Blocks.LIGHT.defaultBlockState()
                            .setValue(LightBlock.LEVEL, wert), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            zustand.licht[fach] = ziel.immutable();
            geaendert = true;
        }
        return geaendert;
    }

    /**
     * Entfernt einen Lichtblock nur, wenn er noch einer ist. Ist sein Chunk
     * nicht geladen, wird er mit Dimension für später vorgemerkt.
     */
    private static void entferne(ServerLevel welt, BlockPos pos) {
        ChunkAccess kiste = welt.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (kiste == null) {
            // Queued under the dimension's text form, which is the same form liste writes and
            // reste compares against.
            RESTE.add(new Object[]{String.valueOf(welt.dimension()), pos});
            return;
        }
        // Only a block that is still a light block is turned into air. Any other block that took
        // its place stays.
        if (welt.getBlockState(pos).is(Blocks.LIGHT)) {
            welt.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    private static boolean loeschen(Zustand zustand) {
        boolean geaendert = false;
        ServerLevel welt = zustand.welt;
        for (int fach = 0; fach < zustand.licht.length; fach++) {
            BlockPos pos = zustand.licht[fach];
            if (pos == null) continue;
            // With no known level the slots are just cleared and the world is not touched.
            if (welt != null) entferne(welt, pos);
            zustand.licht[fach] = null;
            geaendert = true;
        }
        return geaendert;
    }

    // 💡 Lichtblöcke, die noch entfernt werden müssen: je Eintrag Dimension
    // (als Text) und Lage.
    private static final List<Object[]> RESTE = new CopyOnWriteArrayList<>();

    private static Path datei(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("b7_kopflampe_lichter.txt");
    }

    /** Zuletzt geschriebener Inhalt der Liste; geschrieben wird in einem eigenen Hintergrundthread. */
    private static volatile String geschrieben = "";
    private static final ExecutorService SCHREIBER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "B7 Kopflampe Liste");
                t.setDaemon(true);
                return t;
            });

    /**
     * Writes all current lights plus the pending leftovers, one "dimension<TAB>x y z" line each.
     * This file lets lights that stand when the server stops be found again on the next start.
     */
    private static void liste(MinecraftServer server) {
        if (server == null) return;
        StringBuilder text = new StringBuilder();
        for (Zustand zustand : ZUSTAND.values()) {
            ServerLevel welt = zustand.welt;
            if (welt == null) continue;
            for (BlockPos pos : zustand.licht) {
                if (pos != null) {
                    text.append(welt.dimension()).append('\t').append(pos.getX()).append(' ')
                            .append(pos.getY()).append(' ').append(pos.getZ()).append('\n');
                }
            }
        }
        for (Object[] rest : RESTE) {
            BlockPos pos = (BlockPos) rest[1];
            text.append(rest[0]).append('\t').append(pos.getX()).append(' ')
                    .append(pos.getY()).append(' ').append(pos.getZ()).append('\n');
        }
        String bild = text.toString();
        if (bild.equals(geschrieben)) return;   // unveränderte Liste wird nicht neu geschrieben
        geschrieben = bild;
        Path datei = datei(server);
        // One daemon writer thread runs the jobs in order, so the last snapshot always ends up in
        // the file and it does not keep the JVM alive. An empty list deletes the file.
        SCHREIBER.execute(() -> {
            try {
                if (bild.isEmpty()) Files.deleteIfExists(datei);
                else Files.writeString(datei, bild);
            } catch (Throwable ignoriert) {
                // Fehler beim Schreiben werden übergangen.
            }
        });
    }

    static void serverEnde(MinecraftServer server) {
        // Only the server this state belongs to clears it. A stale stop call for another server
        // changes nothing.
        if (fuer == server) wechsel(null);
    }

    private static volatile MinecraftServer fuer;

    /** Serverwechsel: allen Zustand verwerfen und die Liste übrig gebliebener Lichtblöcke laden. */
    private static void wechsel(MinecraftServer server) {
        fuer = server;
        // Lights of the old session are not removed here. They stay in the file and come back as
        // leftovers on the next start.
        ZUSTAND.clear();
        RESTE.clear();
        geschrieben = "";
        if (server == null) return;
        try {
            Path datei = datei(server);
            if (!Files.isRegularFile(datei)) return;
            for (String zeile : Files.readAllLines(datei)) {
                String[] feld = zeile.split("\t");
                // Lines without exactly one tab, or without three coordinates, are skipped.
                if (feld.length != 2) continue;
                String[] v = feld[1].trim().split(" ");
                if (v.length != 3) continue;
                RESTE.add(new Object[]{feld[0], new BlockPos(Integer.parseInt(v[0]),
                        Integer.parseInt(v[1]), Integer.parseInt(v[2]))});
            }
            // Ein Wert, der keiner Liste gleicht: der nächste Aufruf von
            // liste schreibt die Datei auf jeden Fall neu.
            geschrieben = "\0";
            if (!RESTE.isEmpty()) {
                B7Leistung.LOGGER.info("B7LEISTUNG Kopflampe: {} Lichtbloecke aus der letzten Sitzung werden entfernt, sobald ihre Chunks geladen sind", RESTE.size());
            }
        } catch (Throwable fehler) {
            fehler(fehler);
        }
    }

    private static void reste(MinecraftServer server) {
        boolean geaendert = false;
        for (Object[] rest : RESTE) {
            BlockPos pos = (BlockPos) rest[1];
            for (ServerLevel welt : server.getAllLevels()) {
                if (!String.valueOf(welt.dimension()).equals(rest[0])) continue;
                ChunkAccess kiste = welt.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                // With an unloaded chunk the entry stays queued for a later pass.
                if (kiste == null) break; // Chunk ist gerade nicht geladen
                if (welt.getBlockState(pos).is(Blocks.LIGHT)) {
                    welt.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                // Object[] compares by identity, so exactly this entry is removed even if an equal
                // position is queued twice.
                RESTE.remove(rest);
                geaendert = true;
                break;
            }
        }
        if (geaendert) liste(server);
    }

    private static volatile boolean fehlerGemeldet;

    private static void fehler(Throwable t) {
        // Only the first error is ever logged, across server restarts too, so a failure on every
        // tick cannot flood the log.
        if (fehlerGemeldet) return;
        fehlerGemeldet = true;
        B7Leistung.LOGGER.warn("B7LEISTUNG Kopflampe: Fehler (wird nur einmal gemeldet)", t);
    }

    /** Eine Zeile für den Selbsttest. */
    public static String stand() {
        StringBuilder zeile = new StringBuilder("Kopflampen " + ZUSTAND.size()
                + ", Reste " + RESTE.size());
        for (Map.Entry<UUID, Zustand> e : ZUSTAND.entrySet()) {
            zeile.append(" | marke=").append(e.getValue().marke)
                    .append(" licht=").append(e.getValue().licht[0])
                    .append(" / ").append(e.getValue().licht[1]);
        }
        return zeile.toString();
    }
}

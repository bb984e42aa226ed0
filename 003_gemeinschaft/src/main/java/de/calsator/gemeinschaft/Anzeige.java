/*
 * Builds all player-facing feedback for land claims: timed particle frames, action-bar messages,
 * chat info about a claim and the rule overview. rand() stores frame entries in the shared RAENDER
 * list. tick() is given the current server tick and draws each live entry for its player, drops
 * entries that have expired or whose player is offline, then shows a placement preview to every
 * player holding the claim item. info() and verweigert() both end by queuing a frame through
 * rand(), so their frames appear on the following ticks.
 */
package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Anzeige auf dem Bildschirm: farbige Ränder um Ansprüche, Meldungen und
 * Infos zu einem Anspruch, Regelübersicht samt /mehrspieler-Knopf.
 * Die Ränder sind Partikel-Rahmen über der Fußhöhe des Spielers, die nach
 * Ablauf ihrer Zeit in Server-Ticks verschwinden.
 */
public final class Anzeige {
    private Anzeige() {}

    /**
     * Colours as 0xRRGGBB integers, passed through rand() and zeichne() to Mc.partikel as the
     * frame colour.
     */
    static final int GRUEN = 0x55FF55;
    static final int ROT = 0xFF4040;
    static final int GRAU = 0xB0B0B0;
    static final int GELB = 0xFFD040;

    /**
     * One queued frame: spieler together with dim, x and z identifies the entry, and bis is the
     * last server tick on which it is still drawn, because tick() removes it only once bis < tick.
     */
    private record Rand(UUID spieler, String dim, int x, int y, int z, int farbe, long bis) {}
    /**
     * Shared by rand() and tick(); every access is synchronized on the list itself.
     */
    private static final List<Rand> RAENDER = new ArrayList<>();
    /** Letzte "Bauen verweigert"-Meldung je Spieler, damit sie höchstens einmal pro Sekunde erscheint. */
    private static final Map<UUID, Long> GESPERRT_MELDUNG = new HashMap<>();

    /** Härte als Zahl ohne überflüssige Nachkommastellen. */
    static String haerteText(double haerte) {
        // info() passes positive infinity when the online durability modifier is 0, so that case
        // prints the infinity sign instead of a number.
        if (haerte == Double.POSITIVE_INFINITY) {
            return "\u221E";
        }
        // Values within 0.05 of a whole number print as integers, e.g. 2.96 gives "3", while 2.5
        // stays "2.5". Locale.ROOT keeps the dot as the decimal separator on every server locale.
        return Math.abs(haerte - Math.rint(haerte)) < 0.05
                ? String.valueOf((long) Math.rint(haerte))
                : String.format(Locale.ROOT, "%.1f", haerte);
    }

    static MutableComponent name(String uuid) {
        return Component.literal(Daten.name(uuid)).withStyle(ChatFormatting.YELLOW);
    }

    // ============================================================== Ränder

    /** Merkt sich einen farbigen Rand um einen Anspruch, der dem Spieler einige Sekunden gezeigt wird. */
    static void rand(ServerPlayer player, Daten.Anspruch anspruch, int farbe, int sekunden) {
        // Minecraft runs 20 ticks per second, and the long literal keeps the product in long
        // arithmetic; e.g. at tick 1000 with 4 seconds, bis = 1080.
        long bis = Mc.tick(Mc.server(player)) + sekunden * 20L;
        synchronized (RAENDER) {
            // Removes any earlier entry for the same player and claim centre, so a new call
            // replaces its colour and duration instead of stacking frames. Y is not compared.
            RAENDER.removeIf(r -> r.spieler.equals(player.getUUID()) && r.x == anspruch.x
                    && r.z == anspruch.z && r.dim.equals(anspruch.dim));
            RAENDER.add(new Rand(player.getUUID(), anspruch.dim, anspruch.x, anspruch.y, anspruch.z, farbe, bis));
        }
    }

    /**
     * Zeichnet einen Rahmen aus Partikeln um ein quadratisches Gebiet: zwei
     * waagrechte Linien über der Fußhöhe des Spielers und alle vier Blöcke
     * senkrechte Pfosten. Punkte weiter als 64 Blöcke entfernt entfallen.
     */
    static void zeichne(ServerPlayer player, int cx, int y, int cz, int halbe, int farbe) {
        // The rails are placed relative to the player's feet, not to the claim's own height, so
        // the frame stays visible wherever the player stands.
        double boden = Math.floor(player.getY());
        // The area spans cx-halbe through cx+halbe inclusive, so the far edge lies at +halbe+1.
        // E.g. cx 10 and halbe 2 give a = 8 and b = 13, enclosing the five blocks 8 to 12.
        int a = cx - halbe;
        int b = cx + halbe + 1;
        int c = cz - halbe;
        int d = cz + halbe + 1;
        // Steps i from 0 to 2*halbe+1 so both corner coordinates a and b (and c and d) are
        // reached.
        for (int i = 0; i <= 2 * halbe + 1; i++) {
            // Two horizontal rails, at 1.2 and 2.6 blocks above the floor.
            for (double hoehe : new double[]{boden + 1.2, boden + 2.6}) {
                for (double versatz : new double[]{0.0, 0.5}) {
                    // The 0.5 offset puts a point every half block. On the last step it would land
                    // half a block outside the corner, so it is skipped there.
                    if (i != 2 * halbe + 1 || !(versatz > 0.0)) {
                        punkt(player, a + i + versatz, hoehe, c, farbe);
                        punkt(player, a + i + versatz, hoehe, d, farbe);
                        punkt(player, a, hoehe, c + i + versatz, farbe);
                        punkt(player, b, hoehe, c + i + versatz, farbe);
                    }
                }
            }
            // Posts stand every fourth block plus at the far corner; with halbe 2 that is i = 0, 4
            // and 5.
            if (i % 4 == 0 || i == 2 * halbe + 1) {
                // Four points per post, at 0.3, 1.3, 2.3 and 3.3 above the floor.
                for (int hoehe = 0; hoehe <= 3; hoehe++) {
                    punkt(player, a + i, boden + hoehe + 0.3, c, farbe);
                    punkt(player, a + i, boden + hoehe + 0.3, d, farbe);
                    punkt(player, a, boden + hoehe + 0.3, c + i, farbe);
                    punkt(player, b, boden + hoehe + 0.3, c + i, farbe);
                }
            }
        }
    }

    private static void punkt(ServerPlayer player, double x, double y, double z, int farbe) {
        double dx = x - player.getX();
        double dz = z - player.getZ();
        // 4096 is 64 squared. Only horizontal distance counts; height is ignored.
        if (dx * dx + dz * dz > 4096) {
            return;
        }
        Mc.partikel(player, x, y, z, farbe);
    }

    // ======================================================= Taktschlag

    static void tick(MinecraftServer server, long tick) {
        // Read once per tick and shared by all frames and previews drawn in it.
        int halbe = Schutz.halbe(server);

        synchronized (RAENDER) {
            Iterator<Rand> it = RAENDER.iterator();
            while (it.hasNext()) {
                Rand rand = it.next();
                ServerPlayer player = server.getPlayerList().getPlayer(rand.spieler);
                // Expired entries and entries whose player has left are dropped here, so the list
                // never holds more than the live frames.
                if (player == null || rand.bis < tick) {
                    it.remove();
                    continue;
                }
                // In another dimension the entry is skipped but kept, so it shows again if the
                // player returns before bis.
                if (Mc.dim(Mc.level(player)).equals(rand.dim)) {
                    zeichne(player, rand.x, rand.y, rand.z, halbe, rand.farbe);
                }
            }
        }

        // Runs every tick for each online player holding the claim item in either hand.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ItemStack inHand = player.getItemInHand(InteractionHand.MAIN_HAND);
            ItemStack lebi = player.getItemInHand(InteractionHand.OFF_HAND);
            if (inHand.is(Gemeinschaft.ANSPRUCH_ITEM.get()) || lebi.is(Gemeinschaft.ANSPRUCH_ITEM.get())) {
                vorschau(server, player, halbe);
            }
        }
    }

    /**
     * Vorschau am anvisierten Block, solange der Anspruch in der Hand ist:
     * Ist die Platzierung erlaubt, erscheint ein grüner Rahmen; sonst ein roter
     * Rahmen nebst einem gelben um den blockierenden Anspruch.
     */
    private static void vorschau(MinecraftServer server, ServerPlayer player, int halbe) {
        // Casts a ray up to the player's block interaction range.
        HitResult hit = player.pick(player.blockInteractionRange(), 1f, false);
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() == HitResult.Type.MISS) {
            return;
        }
        // The target is the cell next to the hit face, i.e. where a placed block would go.
        BlockPos ziel = bhr.getBlockPos().relative(bhr.getDirection());
        // A null result means placement is allowed. Otherwise, judging by the casts below, index 0
        // is a translation key prefix and index 1 is the blocking claim.
        Object[] sperre = Schutz.platzierung(server, Mc.dim(Mc.level(player)), ziel.getX(), ziel.getZ(),
                player.getStringUUID());
        if (sperre == null) {
            zeichne(player, ziel.getX(), ziel.getY(), ziel.getZ(), halbe, GRUEN);
            Mc.leiste(player, Component.translatable("b7_gemeinschaft.claim.preview_ok",
                    2 * halbe + 1, 2 * halbe + 1).withStyle(ChatFormatting.GREEN));
            return;
        }
        Daten.Anspruch anspruch = (Daten.Anspruch) sperre[1];
        zeichne(player, ziel.getX(), ziel.getY(), ziel.getZ(), halbe, ROT);
        zeichne(player, anspruch.x, anspruch.y, anspruch.z, halbe, GELB);
        // The message key is the sperre key plus ".preview"; it receives the owner's name and the
        // required distance.
        Mc.leiste(player, Component.translatable((String) sperre[0] + ".preview", name(anspruch.besitzer), abstand(server))
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Mindestabstand zwischen den Mittelpunkten zweier Ansprüche: die volle
     * Gebietsbreite oder halbe Breite plus Pufferzone, je nachdem was größer ist.
     */
    static int abstand(MinecraftServer server) {
        int halbe = Schutz.halbe(server);
        // E.g. with halbe 7 and a dead zone of 3: max(15, 11) = 15; with a dead zone of 10:
        // max(15, 18) = 18.
        return Math.max(2 * halbe + 1, halbe + Regeln.wert(server, "landClaimDeadZone") + 1);
    }

    static void verweigert(ServerPlayer player, Daten.Anspruch anspruch) {
        long jetzt = Schutz.jetzt();
        Long letzte = GESPERRT_MELDUNG.get(player.getUUID());
        // Within 1000 units of Schutz.jetzt() after the last shown message, the denial is silent
        // and draws no frame.
        if (letzte != null && jetzt - letzte < 1000) {
            return;
        }
        // The timestamp is updated only when a message is actually shown, so repeated attempts
        // inside the window do not extend it.
        GESPERRT_MELDUNG.put(player.getUUID(), jetzt);
        Mc.leiste(player, Component.translatable("b7_gemeinschaft.claim.denied_build", name(anspruch.besitzer))
                .withStyle(ChatFormatting.RED));
        // Marks the blocking claim with a red frame for four seconds.
        rand(player, anspruch, ROT, 4);
    }

    // ================================================== Info zu einem Anspruch

    static void info(ServerPlayer player, Daten.Anspruch anspruch) {
        MinecraftServer server = Mc.server(player);
        boolean eigener = anspruch.besitzer.equals(player.getStringUUID());
        // Permission is checked separately from ownership, so an allowed player who is not the
        // owner gets the ally text below.
        boolean erlaubt = Schutz.darfBauen(anspruch.besitzer, player.getStringUUID());
        int halbe = Schutz.halbe(server);
        Mc.chat(player, Component.translatable("b7_gemeinschaft.claim.info.title", name(anspruch.besitzer))
                .withStyle(ChatFormatting.GOLD));
        // "too_many" takes precedence over "expired"; only a claim that is neither counts as
        // active.
        String status = Schutz.uebrigAusAnzahl(server, anspruch)
                ? "too_many" : Schutz.abgelaufen(server, anspruch) ? "expired" : "active";
        Mc.chat(player, Component.translatable("b7_gemeinschaft.claim.info.status",
                Component.translatable("b7_gemeinschaft.claim.status." + status)
                        .withStyle(status.equals("active") ? ChatFormatting.GREEN : ChatFormatting.RED),
                2 * halbe + 1, 2 * halbe + 1, anspruch.x, anspruch.z));
        if (eigener) {
            // The owner sees the expiry time and the online durability; a modifier of 0 is shown
            // as infinite through haerteText.
            Mc.chat(player, Component.translatable("b7_gemeinschaft.claim.info.own",
                    Regeln.wert(server, "landClaimExpiryTime"),
                    haerteText(Regeln.wert(server, "landClaimOnlineDurabilityModifier") == 0
                            ? Double.POSITIVE_INFINITY
                            : Regeln.wert(server, "landClaimOnlineDurabilityModifier")))
                    .withStyle(ChatFormatting.GRAY));
            Mc.chat(player, Component.translatable("b7_gemeinschaft.claim.info.pickup")
                    .withStyle(ChatFormatting.GRAY));
        } else if (erlaubt) {
            Mc.chat(player, Component.translatable("b7_gemeinschaft.claim.info.ally").withStyle(ChatFormatting.GRAY));
        } else {
            Mc.chat(player, Component.translatable("b7_gemeinschaft.claim.info.foreign", haerteText(Schutz.haerte(server, anspruch)))
                    .withStyle(ChatFormatting.GRAY));
        }
        // An inactive claim is always grey, whatever the viewer's permission; otherwise green if
        // the viewer may build, else red. It is shown for ten seconds.
        rand(player, anspruch, !Schutz.aktiv(server, anspruch) ? GRAU : erlaubt ? GRUEN : ROT, 10);
    }

    // ========================================================= Regelübersicht

    static void regeln(ServerPlayer player, boolean mitDetails) {
        MinecraftServer server = Mc.server(player);
        int halbe = Schutz.halbe(server);

        // The short form shows the player-killing mode, the area width, the claim count and the
        // expiry time.
        MutableComponent kurz = Component.translatable("b7_gemeinschaft.rules.short",
                Component.translatable("b7_survival.world_settings.value.playerKillingMode." + Regeln.wert(server, "playerKillingMode"))
                        .withStyle(ChatFormatting.YELLOW),
                2 * halbe + 1, 2 * halbe + 1,
                Regeln.wert(server, "landClaimCount"), Regeln.wert(server, "landClaimExpiryTime"))
                .withStyle(ChatFormatting.GRAY);

        if (!mitDetails) {
            // Without details, the short line ends with a Mc.knopf button labelled by the
            // rules.more key and tied to /mehrspieler.
            Mc.chat(player, kurz.append(" ").append(Mc.knopf("b7_gemeinschaft.rules.more", "/mehrspieler", 0x55FFFF)));
            return;
        }

        Mc.chat(player, Component.translatable("b7_gemeinschaft.rules.title").withStyle(ChatFormatting.GOLD));
        for (Regeln.Regel regel : Regeln.ALLE) {
            int wert = Regeln.wert(server, regel.key());
            // regel.art picks the formatting: 1 gives days with singular or plural, 2 a bare
            // number, 3 minutes, and anything else a translation key built from the rule key and
            // the value.
            Component anzeigeWert = switch (regel.art()) {
                case 1 -> Component.translatable(wert == 1 ? "b7_survival.world_settings.value.day"
                        : "b7_survival.world_settings.value.days", wert);
                case 2 -> Component.literal(Integer.toString(wert));
                case 3 -> Component.translatable("b7_survival.world_settings.value.minutes", wert);
                default -> Component.translatable("b7_survival.world_settings.value." + regel.key() + "." + wert);
            };
            Mc.chat(player, Component.literal(" \u2022 ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("b7_survival.world_settings.rule." + regel.key())
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(anzeigeWert.copy().withStyle(ChatFormatting.WHITE)));
        }
        // The detailed listing closes with a line naming the available commands.
        Mc.chat(player, Component.translatable("b7_gemeinschaft.rules.commands").withStyle(ChatFormatting.DARK_GRAY));
    }
}

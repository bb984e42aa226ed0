/*
 * Registers player-only chat commands, each in a German and an English spelling that share the
 * same handlers: party management with clickable invitations, an ally list, a listing of one's own
 * land claims, and the server rules. an() builds every command tree on the Brigadier dispatcher,
 * and als() wraps every leaf. Handlers read and change state through Daten and Gruppen, then
 * report back with translated, coloured chat lines through meld(). They look up online players by
 * UUID with online(). Each handler returns 1 on success and 0 when it only printed an error or
 * help text.
 */
package de.calsator.gemeinschaft;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Alle Befehle dieser Mod: Gruppe/Party (mit Einladungen und Knöpfen im Chat),
 * Verbündete, Landansprüche und Serverregeln, jeweils deutsch und englisch.
 */
public final class Befehle {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Befehle() {
    }

    /**
     * Macht aus einer Aktion einen Befehl, der nur von Spielern ausgeführt werden kann.
     */
    private static Command<CommandSourceStack> als(Aus aus) {
        // getPlayerOrException throws CommandSyntaxException for a non-player source such as the
        // console, so the wrapped action is never called without a player.
        return c -> aus.los(c, c.getSource().getPlayerOrException());
    }

    /**
     * Handler shape: the command context plus the player already resolved by als(). It may throw
     * CommandSyntaxException, which EntityArgument.getPlayer can raise.
     */
    private interface Aus {
        int los(CommandContext<CommandSourceStack> c, ServerPlayer spieler) throws CommandSyntaxException;
    }

    /**
     * The German and English rows must keep their words in the same order, because w[i] is wired
     * to the i-th subcommand. For example, w[5] is "entfernen" in one row and "kick" in the other,
     * and both reach entfernen().
     */
    static void an(CommandDispatcher<CommandSourceStack> befehl) {
        // Vorschläge aus allen bekannten Spielernamen
        SuggestionProvider<CommandSourceStack> alleSpieler = (c, leiste) -> {
            // Suggestions cover every stored player, online or not. Entries whose name is still
            // null are skipped.
            List<String> namen = new ArrayList<>();
            for (Daten.Spieler spieler : Daten.inhalt().spieler.values()) {
                if (spieler.name != null) {
                    namen.add(spieler.name);
                }
            }
            return SharedSuggestionProvider.suggest(namen, leiste);
        };

        // Gruppe/Party
        for (String[] w : new String[][]{
                {"gruppe", "einladen", "annehmen", "ablehnen", "verlassen", "entfernen", "liste"},
                {"party", "invite", "accept", "decline", "leave", "kick", "list"}}) {
            // Typing the root word with no subcommand lists the party, the same as the list
            // subcommand. Invite takes an entity selector, so the target must be online. Kick
            // takes a plain word, so a member can be removed by stored name while offline.
            befehl.register(Commands.literal(w[0])
                    .executes(als(Befehle::gruppeListe))
                    .then(Commands.literal(w[1])
                            .then(Commands.argument("spieler", EntityArgument.player())
                                    .executes(als((c, s) -> einladen(s, EntityArgument.getPlayer(c, "spieler"))))))
                    .then(Commands.literal(w[2])
                            .executes(als((c, s) -> annehmen(s))))
                    .then(Commands.literal(w[3])
                            .executes(als((c, s) -> ablehnen(s))))
                    .then(Commands.literal(w[4])
                            .executes(als((c, s) -> verlassen(s))))
                    .then(Commands.literal(w[5])
                            .then(Commands.argument("name", StringArgumentType.word())
                                    .suggests(alleSpieler)
                                    .executes(als((c, s) -> entfernen(s, StringArgumentType.getString(c, "name"))))))
                    .then(Commands.literal(w[6])
                            .executes(als(Befehle::gruppeListe))));
        }

        // Vorschläge aus der eigenen Verbündetenliste
        SuggestionProvider<CommandSourceStack> freunde = (c, leiste) -> {
            List<String> namen = new ArrayList<>();
            // getPlayer returns null for a non-player source, and the suggestion list then stays
            // empty.
            ServerPlayer spieler = c.getSource().getPlayer();
            if (spieler != null) {
                for (String freund : Daten.freunde(spieler.getStringUUID())) {
                    // Each ally UUID becomes the string Daten.name returns for it, so the
                    // suggestions are the same names that freundWeg later resolves through
                    // Daten.uuidVonName.
                    namen.add(Daten.name(freund));
                }
            }
            return SharedSuggestionProvider.suggest(namen, leiste);
        };
        for (String[] w : new String[][]{
                {"verbuendet", "hinzufuegen", "entfernen", "liste"},
                {"ally", "add", "remove", "list"}}) {
            // Both the add and remove subcommands take a single word, so a name containing spaces
            // cannot be given.
            befehl.register(Commands.literal(w[0])
                    // nackt getippt zeigt, wen es gibt
                    .executes(als(Befehle::freundListe))
                    .then(Commands.literal(w[1])
                            .then(Commands.argument("name", StringArgumentType.word())
                                    .suggests(alleSpieler)
                                    .executes(als((c, s) -> freundHinzu(
                                            s, StringArgumentType.getString(c, "name"))))))
                    .then(Commands.literal(w[2])
                            .then(Commands.argument("name", StringArgumentType.word())
                                    .suggests(freunde)
                                    .executes(als((c, s) -> freundWeg(
                                            s, StringArgumentType.getString(c, "name"))))))
                    .then(Commands.literal(w[3])
                            .executes(als(Befehle::freundListe))));
        }

        // Landansprüche zeigt nur eigene Ansprüche
        for (String w : new String[]{"landanspruch", "claim"}) {
            // The command has no arguments and lists only the caller's own claims.
            befehl.register(Commands.literal(w)
                    .executes(als(Befehle::ansprueche)));
        }

        // Serverregeln anzeigen
        for (String w : new String[]{"mehrspieler", "serverrules"}) {
            befehl.register(Commands.literal(w)
                    .executes(als((c, s) -> {
                        // Always reports success once the rules have been sent.
                        Anzeige.regeln(s, true);
                        return 1;
                    })));
        }
    }

    // Übersetzte Meldung in einer Farbe an den Spieler
    private static void meld(ServerPlayer s, String schluessel, ChatFormatting farbe, Object... a) {
        // The extra arguments fill the placeholders of the translation key.
        Mc.chat(s, Component.translatable(schluessel, a).withStyle(farbe));
    }

    private static ServerPlayer online(MinecraftServer server, String uuid) {
        // Returns null when the player is not online. UUID.fromString throws
        // IllegalArgumentException if the stored string is not a valid UUID.
        return server.getPlayerList().getPlayer(UUID.fromString(uuid));
    }

    // ──── Gruppe/Party ────────────────────────────────────────────────────────────────

    private static int einladen(ServerPlayer f, ServerPlayer p) {
        // Gruppen.einladen returns null on success or a translation key describing the error. That
        // key is shown with the invitee's name as its argument.
        String fehler = Gruppen.einladen(f.getStringUUID(), p.getStringUUID());
        if (fehler != null) {
            meld(f, fehler, ChatFormatting.RED, Anzeige.name(p.getStringUUID()));
            return 0;
        }
        // Stores the invitee under their current name, so later lookups by name, such as kick or
        // ally, can resolve them.
        Daten.spielerAnlegen(p.getStringUUID(), p.getName().getString());
        meld(f, "b7_gemeinschaft.party.invited",
                ChatFormatting.GREEN, Anzeige.name(p.getStringUUID()));
        // The invitee sees the invitation and its buttons immediately; the leader's UUID is passed
        // only to name them.
        einladungZeigen(p, f.getStringUUID());
        return 1;
    }

    /**
     * Die Einladungszeile mit Knöpfen zum Annehmen und Ablehnen.
     */
    static void einladungZeigen(ServerPlayer p, String fuehrerUuid) {
        // Package-visible rather than private, so other classes in the package can show the
        // invitation again.
        MutableComponent zeile = Component.translatable("b7_gemeinschaft.party.invite",
                Anzeige.name(fuehrerUuid)).withStyle(ChatFormatting.GOLD);
        // Both buttons run the German command words. They reach the same handlers as the English
        // ones, so they work for players of either language.
        zeile.append(" ").append(Mc.knopf("b7_gemeinschaft.button.accept",
                "/gruppe annehmen", 0x55FF55));
        zeile.append(" ").append(Mc.knopf("b7_gemeinschaft.button.decline",
                "/gruppe ablehnen", 0xFF5555));
        Mc.chat(p, zeile);
    }

    private static int annehmen(ServerPlayer s) {
        // Gruppen.annehmen returns null when there is no pending invitation to accept.
        if (Gruppen.annehmen(s.getStringUUID()) == null) {
            meld(s, "b7_gemeinschaft.party.no_invite", ChatFormatting.RED);
            return 0;
        }
        // The group is read after joining, so the new member is among the recipients and is
        // counted. For example, if two members plus the new one are in the group, each online
        // member sees a count of 3.
        Daten.Gruppe g = Daten.gruppeVon(s.getStringUUID());
        MinecraftServer server = Mc.server(s);
        // alle Mitglieder, die online sind, über den Beitritt informieren
        for (String mitglied : g.mitglieder) {
            ServerPlayer m = online(server, mitglied);
            if (m != null) {
                // The constant 8 is passed next to the member count, the same pair gruppeListe
                // prints.
                meld(m, "b7_gemeinschaft.party.joined", ChatFormatting.GREEN,
                        Anzeige.name(s.getStringUUID()), g.mitglieder.size(), 8);
            }
        }
        return 1;
    }

    private static int ablehnen(ServerPlayer s) {
        // Returns the UUID of the player who sent the invitation, or null if there was none.
        String fuehrer = Gruppen.ablehnen(s.getStringUUID());
        if (fuehrer == null) {
            meld(s, "b7_gemeinschaft.party.no_invite", ChatFormatting.RED);
            return 0;
        }
        meld(s, "b7_gemeinschaft.party.declined_self", ChatFormatting.GRAY);
        // The inviter is only told if they are online; otherwise the decline is silent for them.
        ServerPlayer f = online(Mc.server(s), fuehrer);
        if (f != null) {
            meld(f, "b7_gemeinschaft.party.declined",
                    ChatFormatting.GRAY, Anzeige.name(s.getStringUUID()));
        }
        return 1;
    }

    private static int verlassen(ServerPlayer s) {
        // Returns the group the player left, or null if they were in none. The remaining online
        // members of that group are then notified.
        Daten.Gruppe g = Gruppen.verlassen(s.getStringUUID());
        if (g == null) {
            meld(s, "b7_gemeinschaft.party.none", ChatFormatting.RED);
            return 0;
        }
        meld(s, "b7_gemeinschaft.party.left_self", ChatFormatting.GRAY);
        for (String m : g.mitglieder) {
            ServerPlayer mi = online(Mc.server(s), m);
            if (mi != null) {
                meld(mi, "b7_gemeinschaft.party.left",
                        ChatFormatting.GRAY, Anzeige.name(s.getStringUUID()));
            }
        }
        return 1;
    }

    private static int entfernen(ServerPlayer f, String name) {
        Daten.Gruppe g = Daten.gruppeVon(f.getStringUUID());
        // Only the leader may kick. Having no group at all gives the same not_leader message.
        if (g == null || !g.fuehrer.equals(f.getStringUUID())) {
            meld(f, "b7_gemeinschaft.party.not_leader", ChatFormatting.RED);
            return 0;
        }
        String opfer = Daten.uuidVonName(name);
        // An unknown name, the leader's own name and a non-member all produce the same not_member
        // message.
        if (opfer == null || opfer.equals(f.getStringUUID()) || !g.mitglieder.contains(opfer)) {
            meld(f, "b7_gemeinschaft.party.not_member", ChatFormatting.RED, name);
            return 0;
        }
        // Kicking reuses the leave logic on the victim's UUID.
        Gruppen.verlassen(opfer);
        MinecraftServer server = Mc.server(f);
        ServerPlayer op = online(server, opfer);
        // The kicked player gets a separate message, and only if they are online.
        if (op != null) {
            meld(op, "b7_gemeinschaft.party.kicked_self", ChatFormatting.RED);
        }
        for (String m : g.mitglieder) {
            ServerPlayer mi = online(server, m);
            if (mi != null) {
                meld(mi, "b7_gemeinschaft.party.kicked", ChatFormatting.GRAY, Anzeige.name(opfer));
            }
        }
        return 1;
    }

    /**
     * The context is unused; the parameter only exists to match Aus so a method reference can be
     * passed to als().
     */
    private static int gruppeListe(CommandContext<CommandSourceStack> c, ServerPlayer s) {
        Daten.Gruppe g = Daten.gruppeVon(s.getStringUUID());
        if (g == null) {
            meld(s, "b7_gemeinschaft.party.none_help", ChatFormatting.GRAY);
            return 0;
        }
        meld(s, "b7_gemeinschaft.party.list", ChatFormatting.GOLD,
                g.mitglieder.size(), 8);
        MinecraftServer server = Mc.server(s);
        for (String mitglied : g.mitglieder) {
            MutableComponent zeile = Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Anzeige.name(mitglied));
            if (mitglied.equals(g.fuehrer)) {
                zeile.append(Component.translatable(
                        "b7_gemeinschaft.party.leader_tag").withStyle(ChatFormatting.GOLD));
            }
            ServerPlayer mc = online(server, mitglied);
            // Offline members are tagged. Online members other than the caller get a distance only
            // when they are in the same level.
            if (mc == null) {
                zeile.append(Component.translatable(
                        "b7_gemeinschaft.offline_tag").withStyle(ChatFormatting.DARK_GRAY));
            } else if (mc != s && Mc.level(mc) == Mc.level(s)) {
                // distanceToSqr gives the squared distance, so the square root is taken and
                // truncated to whole blocks. For example, a squared distance of 150 gives about
                // 12.25, shown as 12.
                int wegstunden = (int) Math.sqrt(mc.distanceToSqr(s));
                // Entfernung zu anderen Mitgliedern in derselben Welt
                zeile.append(Component.translatable(
                        "b7_gemeinschaft.distance_tag", wegstunden).withStyle(ChatFormatting.GRAY));
            }
            Mc.chat(s, zeile);
        }
        return 1;
    }

    // ──── Verbündet ───────────────────────────────────────────────────────────────────

    /** Verbündete hinzufügen geht über den Namen, online oder aus den gespeicherten Spielern. */
    private static int freundHinzu(ServerPlayer s, String name) {
        // An online player found by name takes precedence. Otherwise the name is resolved from
        // stored players, which may give null.
        ServerPlayer spieler = Mc.server(s).getPlayerList().getPlayerByName(name);
        String uuid = spieler != null ? spieler.getStringUUID() : Daten.uuidVonName(name);
        // Wer online ist, wird mit aktuellem Namen gespeichert
        if (spieler != null) {
            // Refreshes the stored name, so a renamed online player is found by their current name
            // afterwards.
            Daten.spielerAnlegen(uuid, spieler.getName().getString());
        }
        // Reached only when the name matches neither an online nor a stored player.
        if (uuid == null) {
            meld(s, "b7_gemeinschaft.unknown_player", ChatFormatting.RED, name);
            return 0;
        }
        if (uuid.equals(s.getStringUUID())) {
            meld(s, "b7_gemeinschaft.ally.self", ChatFormatting.RED);
            return 0;
        }
        // Daten.freundHinzu returns false when the link already existed, and nothing is sent to
        // the other player then.
        if (!Daten.freundHinzu(s.getStringUUID(), uuid)) {
            meld(s, "b7_gemeinschaft.ally.already", ChatFormatting.GRAY, Anzeige.name(uuid));
            return 0;
        }
        meld(s, "b7_gemeinschaft.ally.added", ChatFormatting.GREEN, Anzeige.name(uuid));
        // den Hinzugefügten benachrichtigen; den Zurückknopf gibt es nur,
        // wenn er selbst noch nicht verbündet ist
        if (spieler != null) {
            MutableComponent hinweis = Component.translatable(
                    "b7_gemeinschaft.ally.added_you", Anzeige.name(s.getStringUUID()))
                    .withStyle(ChatFormatting.GOLD);
            // The back button runs the German add command with the adder's current name. It
            // appears only if the target does not already list the adder.
            if (!Daten.freunde(uuid).contains(s.getStringUUID())) {
                hinweis.append(" ").append(Mc.knopf(
                        "b7_gemeinschaft.button.ally_back",
                        "/verbuendet hinzufuegen " + s.getName().getString(), 0x55FF55));
            }
            Mc.chat(spieler, hinweis);
        }
        return 1;
    }

    private static int freundWeg(ServerPlayer s, String name) {
        // Removal resolves names only from stored players, not from the online list.
        String uuid = Daten.uuidVonName(name);
        // An unknown name and a player who is not an ally both end in the same not_found message.
        if (uuid != null && Daten.freundWeg(s.getStringUUID(), uuid)) {
            meld(s, "b7_gemeinschaft.ally.removed", ChatFormatting.GRAY, Anzeige.name(uuid));
            return 1;
        }
        meld(s, "b7_gemeinschaft.ally.not_found", ChatFormatting.RED, name);
        return 0;
    }

    // Verbündetenliste, gegenseitige Bündnisse grün markiert
    private static int freundListe(CommandContext<CommandSourceStack> c, ServerPlayer s) {
        Set<String> freunde = Daten.freunde(s.getStringUUID());
        // An empty ally set prints help text instead of a list.
        if (freunde.isEmpty()) {
            meld(s, "b7_gemeinschaft.ally.none_help", ChatFormatting.GRAY);
            return 0;
        }
        meld(s, "b7_gemeinschaft.ally.list", ChatFormatting.GOLD, freunde.size());
        for (String freund : freunde) {
            MutableComponent zeile = Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Anzeige.name(freund));
            // An alliance counts as mutual when the ally's own set contains the caller.
            if (Daten.freunde(freund).contains(s.getStringUUID())) {
                zeile.append(Component.translatable(
                        "b7_gemeinschaft.ally.mutual_tag").withStyle(ChatFormatting.GREEN));
            }
            if (Schutz.online(Mc.server(s), freund)) {
                Mc.chat(s, zeile);
            } else {
                Mc.chat(s, zeile.append(Component.translatable(
                        "b7_gemeinschaft.offline_tag").withStyle(ChatFormatting.DARK_GRAY)));
            }
        }
        return 1;
    }

    // ──── Landansprüche ───────────────────────────────────────────────────────────────

    private static int ansprueche(CommandContext<CommandSourceStack> c, ServerPlayer s) {
        MinecraftServer server = Mc.server(s);
        List<Daten.Anspruch> eigene = new ArrayList<>();
        // Scans every stored claim and keeps those whose owner UUID equals the caller's.
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            if (a.besitzer.equals(s.getStringUUID())) {
                eigene.add(a);
            }
        }
        // neueste zuerst
        eigene.sort((a, b) -> Long.compare(b.gesetzt, a.gesetzt));
        int halbe = Schutz.halbe(server);
        if (eigene.isEmpty()) {
            // The help message gets the claim's side length twice. For example, halbe = 8 gives 17
            // by 17.
            meld(s, "b7_gemeinschaft.claim.none_help", ChatFormatting.GRAY,
                    2 * halbe + 1, 2 * halbe + 1);
            return 0;
        }
        // Shows the caller's claim count next to the configured landClaimCount rule value.
        meld(s, "b7_gemeinschaft.claim.list", ChatFormatting.GOLD,
                eigene.size(), Regeln.wert(server, "landClaimCount"));
        for (Daten.Anspruch a : eigene) {
            // too_many is checked before expiry, so a claim that is both over the count and
            // expired shows as too_many. Only a claim that is neither counts as active.
            String stand = Schutz.uebrigAusAnzahl(server, a) ? "too_many"
                    : Schutz.abgelaufen(server, a) ? "expired" : "active";
            Mc.chat(s, Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(a.x + " / " + a.y + " / " + a.z + " ")
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("(" + a.dim.replace("minecraft:", "") + ") ")
                            .withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("b7_gemeinschaft.claim.status." + stand)
                            .withStyle(stand.equals("active")
                                    ? ChatFormatting.GREEN : ChatFormatting.RED)));
            // Rand nur für Ansprüche in der aktuellen Dimension zeigen
            if (Mc.dim(Mc.level(s)).equals(a.dim)) {
                // Only claims in the caller's current dimension get an outline: green when active,
                // grey otherwise.
                Anzeige.rand(s, a, stand.equals("active") ? 0x55FF55 : 0xB0B0B0, 10);
            }
        }
        return 1;
    }
}

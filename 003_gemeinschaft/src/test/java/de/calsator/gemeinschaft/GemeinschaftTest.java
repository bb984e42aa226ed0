/*
 * Drives the community mod inside a launched game with its client side, through real events, the
 * command dispatcher, screens and ticks, then checks the resulting Daten state, the messages each
 * player received and widget positions. All tests share one launcher and world in the temporary
 * game folder, so players, claims and groups made in one test remain for the others; the tests
 * place their claims hundreds of blocks apart. Tests that stop the launcher start it again before
 * they finish.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.survival.xp.client.CreateGameSettingsScreen;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockHpService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** GM1-GM9: the claim block in its tab, claims placed through the place event, their protection, preview, storage and expiry over a restart, spawn rule, commands, party XP and the title-screen button. */
class GemeinschaftTest {
    /**
     * Static so one game folder serves the whole class; every restart in the tests reuses it,
     * which is how saved data carries over a stop.
     */
    @TempDir
    static Path gameDir;
    static StandInLauncher launcher;

    /** Started with the client side, which builds the creative tabs. */
    @BeforeAll
    static void start() {
        // The title-screen and world-settings tests rely on this client as well, not only the
        // creative tabs.
        launcher = StandInLauncher.start(gameDir, true);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** Logs a player in by name (the launcher's /join), or finds the one online. */
    static ServerPlayer join(String name) {
        // Reusing an online player lets several tests, or one test twice, ask for the same name
        // without a second login.
        ServerPlayer player = launcher.server().getPlayerList().getPlayerByName(name);
        return player != null ? player : launcher.join(name);
    }

    /** The player uses the claim item on the top of a stone under {@code pos}, as the client's use packet does; false when the placement was refused. */
    static boolean place(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Clearing the target and putting stone beneath gives every call the same ground whatever
        // earlier tests left there.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        ItemStack claim = new ItemStack(Gemeinschaft.ANSPRUCH_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, claim);
        // The hit targets the upper face of the stone, so a placement lands at pos itself; the
        // result is read from the block there, not from the return value of useItemOn.
        player.gameMode.useItemOn(player, level, claim, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        return level.getBlockState(pos).is(Gemeinschaft.ANSPRUCH.get());
    }

    static boolean told(ServerPlayer player, String key) {
        // Matches translatable messages by key, so the check holds in any language; any message
        // received so far with that key counts.
        return player.received.stream().anyMatch(line -> line.getContents() instanceof TranslatableContents text && text.getKey().equals(key));
    }

    static Daten.Anspruch claimAt(BlockPos pos) {
        // Matches on x and z only, ignoring y and dimension, and returns the first such claim or
        // null.
        return Daten.inhalt().ansprueche.stream().filter(a -> a.x == pos.getX() && a.z == pos.getZ()).findFirst().orElse(null);
    }

    @Test
    void theClaimBlockIsRegisteredAndListedInTheFunctionalBlocksTab() {
        // Looks the block up by its registry id, so a changed id or an unregistered block fails
        // here.
        assertEquals(Gemeinschaft.ANSPRUCH.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.parse("b7_gemeinschaft:land_claim_metal_block")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.FUNCTIONAL_BLOCKS).getDisplayItems().stream()
                .anyMatch(stack -> stack.is(Gemeinschaft.ANSPRUCH_ITEM.get())));
    }

    @Test
    void aClaimIsRecordedAndAForeignPlacementInsideItIsRefused() {
        ServerPlayer alice = join("Alice");
        ServerPlayer bob = join("Bob");
        BlockPos own = new BlockPos(0, 64, 0);
        assertTrue(place(alice, own));
        assertEquals(alice.getStringUUID(), claimAt(own).besitzer);
        assertTrue(told(alice, "b7_gemeinschaft.claim.placed"));
        // A successful placement uses up the single item put in the hand.
        assertTrue(alice.getMainHandItem().isEmpty());

        // Ten blocks off on both x and z from the first claim, a spot the mod must count as inside
        // it.
        BlockPos inside = new BlockPos(10, 64, -10);
        assertFalse(place(bob, inside));
        assertTrue(told(bob, "b7_gemeinschaft.claim.in_foreign"));
        assertEquals(null, claimAt(inside));
        assertTrue(bob.serverLevel().getBlockState(inside).isAir());
        // A refused placement must leave the item in the hand and no block or record behind.
        assertEquals(1, bob.getMainHandItem().getCount());
    }

    @Test
    void breakingAndBlockDamageInAForeignClaimAreDividedByTheOnlineModifier() {
        ServerPlayer gina = join("Gina");
        ServerPlayer hans = join("Hans");
        assertTrue(place(gina, new BlockPos(-800, 64, -800)));
        BlockState stone = Blocks.STONE.defaultBlockState();
        var foreign = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(hans, stone, 8f, new BlockPos(-795, 64, -790)));
        // The default online modifier is 4, so the foreign player's speed of 8 becomes 8 / 4 = 2,
        // while the owner keeps 8.
        assertEquals(2f, foreign.getNewSpeed());
        var own = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(gina, stone, 8f, new BlockPos(-795, 64, -790)));
        assertEquals(8f, own.getNewSpeed());
        // A player in creative mode is exempt.
        hans.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        var creative = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(hans, stone, 8f, new BlockPos(-795, 64, -790)));
        // Survival is restored before asserting, so a failed check does not leave the player in
        // creative for later tests.
        hans.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        assertEquals(8f, creative.getNewSpeed());
        // b7_core's block hit points: the claim divides a player's damage (BlockHpSchadenMixin).
        var hit = BlockHpService.apply(hans.serverLevel(), new BlockPos(-795, 64, -790), null, stone, new BlockHpProfile(100),
                8, 0, BlockHpApi.DamageKind.MELEE, hans, hans, false, null, null);
        // The block hit-point path gets the same division: 8 damage becomes 8 / 4 = 2.
        assertEquals(2, hit.damage());
    }

    @Test
    void holdingTheClaimItemPreviewsTheClaimAtTheTargetedBlock() {
        ServerPlayer jana = join("Jana");
        jana.setPos(2000.5, 65, 2000.5);
        // A pitch of 45 tilts the view downward onto the stone set two blocks further along z.
        jana.setXRot(45);
        jana.serverLevel().setBlock(new BlockPos(2000, 64, 2002), Blocks.STONE.defaultBlockState(), 3);
        jana.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Gemeinschaft.ANSPRUCH_ITEM.get()));
        for (int i = 0; i < 10; i++) {
            // Ten ticks give the preview time to report before the message is checked.
            launcher.tick();
        }
        assertTrue(told(jana, "b7_gemeinschaft.claim.preview_ok"));
    }

    @Test
    void naturalMonsterSpawnsAreCancelledInsideAnActiveClaim() {
        ServerPlayer ida = join("Ida");
        assertTrue(place(ida, new BlockPos(900, 64, -900)));
        ServerLevel level = ida.serverLevel();
        // The spawn position is five blocks off on x and z from the claim; only the spawn reason
        // differs between the two events, NATURAL being cancelled and SPAWNER not.
        var natural = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(new Zombie(EntityType.ZOMBIE, level), level, 905, 64, -895, MobSpawnType.NATURAL));
        assertTrue(natural.isSpawnCancelled());
        var spawner = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(new Zombie(EntityType.ZOMBIE, level), level, 905, 64, -895, MobSpawnType.SPAWNER));
        assertFalse(spawner.isSpawnCancelled());
    }

    @Test
    void partyAllyAndClaimCommandsRunThroughTheDispatcher() {
        ServerPlayer carl = join("Carl");
        ServerPlayer dora = join("Dora");
        var commands = launcher.server().getCommands();
        var asCarl = launcher.server().createCommandSourceStack().withEntity(carl);
        var asDora = launcher.server().createCommandSourceStack().withEntity(dora);

        // German and English command names reach the same handlers: the invite goes through gruppe
        // einladen and is accepted through party accept; 1 is the dispatcher's success result.
        assertEquals(1, commands.performPrefixedCommand(asCarl, "gruppe einladen Dora"));
        assertEquals(1, commands.performPrefixedCommand(asDora, "party accept"));
        Daten.Gruppe party = Daten.gruppeVon(dora.getStringUUID());
        assertNotNull(party);
        assertTrue(party.mitglieder.contains(carl.getStringUUID()));

        assertEquals(1, commands.performPrefixedCommand(asCarl, "verbuendet hinzufuegen Dora"));
        assertTrue(Daten.freunde(carl.getStringUUID()).contains(dora.getStringUUID()));
        // No player has joined under this name, so the command only reports an unknown player.
        commands.performPrefixedCommand(asCarl, "ally add Nobody");
        assertTrue(told(carl, "b7_gemeinschaft.unknown_player"));

        assertTrue(place(carl, new BlockPos(500, 64, 500)));
        commands.performPrefixedCommand(asCarl, "landanspruch");
        String active = Component.translatable("b7_gemeinschaft.claim.status.active").getString();
        // The list line joins the coordinates with ' / ', then the dimension path and the status,
        // so the expected text uses the translated string of the status key.
        assertTrue(carl.received.stream().anyMatch(line -> line.getString().contains("500 / 64 / 500 (overworld) " + active)));
        // The rules overview answers with its title.
        assertEquals(1, commands.performPrefixedCommand(asCarl, "serverrules"));
        assertTrue(told(carl, "b7_gemeinschaft.rules.title"));
    }

    /** An invitation stands for the inviter's group: once he has joined another group as a plain member, accepting it adds no one. */
    @Test
    void anInvitationLapsesWhenTheInviterJoinsAnotherGroup() {
        ServerPlayer paul = join("Paul");
        ServerPlayer quinn = join("Quinn");
        ServerPlayer rita = join("Rita");
        var commands = launcher.server().getCommands();
        // Traced through Gruppen: the first player invites the second, a third invites the first,
        // and the first accepts, becoming a plain member of the third player's group. When the
        // second accepts, annehmen finds the inviter's group led by someone else and returns null,
        // so the command yields 0 and the second player stays without a group.
        assertEquals(1, commands.performPrefixedCommand(launcher.server().createCommandSourceStack().withEntity(paul), "party invite Quinn"));
        assertEquals(1, commands.performPrefixedCommand(launcher.server().createCommandSourceStack().withEntity(rita), "party invite Paul"));
        assertEquals(1, commands.performPrefixedCommand(launcher.server().createCommandSourceStack().withEntity(paul), "party accept"));
        assertEquals(0, commands.performPrefixedCommand(launcher.server().createCommandSourceStack().withEntity(quinn), "party accept"));
        assertEquals(null, Daten.gruppeVon(quinn.getStringUUID()));
    }

    @Test
    void killXpIsSharedWithThePartyThroughTheCoreApi() {
        ServerPlayer kim = join("Kim");
        ServerPlayer lea = join("Lea");
        var commands = launcher.server().getCommands();
        commands.performPrefixedCommand(launcher.server().createCommandSourceStack().withEntity(kim), "party invite Lea");
        commands.performPrefixedCommand(launcher.server().createCommandSourceStack().withEntity(lea), "gruppe annehmen");
        // GM8: Kim kills a zombie with two hits; Lea gets 80% of its 5 experience.
        Zombie victim = new Zombie(EntityType.ZOMBIE, kim.serverLevel());
        victim.hurt(new DamageSource(kim, kim), 10f);
        victim.hurt(new DamageSource(kim, kim), 10f);
        // 80% of 5 experience gives 4 to the party member, while the killer's own snapshot stays
        // at 0.
        assertEquals(4, CharacterProgressionApi.snapshot(lea.getUUID()).orElseThrow().xp());
        assertEquals(0, CharacterProgressionApi.snapshot(kim.getUUID()).orElseThrow().xp());
    }

    /** GM9: leaving the world the client is back on the title screen, which gets the partner button under its menu. */
    @Test
    void theTitleScreenGetsThePartnerButtonUnderItsMenu() {
        // Stopping the server returns the client to the title screen inspected here; the finally
        // block starts a new launcher so later tests still have a server.
        launcher.stop();
        try {
            Screen title = Minecraft.getInstance().screen;
            assertTrue(title instanceof TitleScreen);
            Button partner = (Button) title.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents text && text.getKey().equals("b7_gemeinschaft.title.apex")).findFirst().orElseThrow();
            // Every other child is taken as a widget; the lowest bottom edge among them plus a gap
            // of 4 must equal the button's top.
            int lowest = title.children().stream().filter(w -> w != partner)
                    .mapToInt(w -> ((AbstractWidget) w).getY() + ((AbstractWidget) w).getHeight()).max().getAsInt();
            assertEquals(lowest + 4, partner.getY());
            click(title, partner);
            // The click opens a confirmation screen for the link, not the link itself.
            assertEquals("https://apexhost.gg/partner", ((ConfirmLinkScreen) Minecraft.getInstance().screen).getUrl());
        } finally {
            launcher = StandInLauncher.start(gameDir, true);
        }
    }

    /** GM9: b7_survival's world settings get a fourth tab for the community rules, which keep their values when a code is applied. */
    @Test
    void theWorldSettingsGetACommunityTabAndKeepItsRulesOverACode() {
        // The mixin is on the config's client list: it applies when the agent runs for a client (agent argument "client").
        assumeTrue(MixinEnvironment.getDefaultEnvironment().getSide() == MixinEnvironment.Side.CLIENT);
        // The map is mutable because the screen writes its rules back into it; landClaimSize 7
        // must survive a code that does not name it.
        Map<String, Integer> regeln = new HashMap<>(Map.of("landClaimSize", 7));
        Minecraft.getInstance().setScreen(new CreateGameSettingsScreen(null, regeln));
        List<? extends GuiEventListener> widgets = Minecraft.getInstance().screen.children();
        List<Button> tabs = widgets.stream().filter(w -> w instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents text && text.getKey().contains(".world_settings.page."))
                .map(w -> (Button) w).toList();
        // The four tabs must be the first four children, in this order.
        assertEquals(List.of(tabs.get(0), tabs.get(1), tabs.get(2), tabs.get(3)), widgets.subList(0, 4));
        assertEquals("b7_gemeinschaft.world_settings.page.3", ((TranslatableContents) tabs.get(3).getMessage().getContents()).getKey());
        // The 360-wide row holds four tabs with three gaps of 4.
        assertEquals(List.of(87, 87, 87, 87), tabs.stream().map(AbstractWidget::getWidth).toList());
        assertEquals(tabs.get(0).getX() + 360, tabs.get(3).getX() + 87);
        // A click on the fourth tab opens its page: the active-tab marker is drawn at that tab.
        click(Minecraft.getInstance().screen, tabs.get(3));
        List<Integer> marks = new ArrayList<>();
        // The overridden fill records only the left x of each filled rectangle, and the first one
        // drawn is taken as the active-tab marker.
        Minecraft.getInstance().screen.render(new GuiGraphics() {
            @Override
            public void fill(int x1, int y1, int x2, int y2, int color) {
                marks.add(x1);
            }
        }, 0, 0, 0);
        assertEquals(tabs.get(3).getX(), marks.get(0));
        widgets = Minecraft.getInstance().screen.children();
        // The code names only hunger; after Apply the map must hold that value and still keep the
        // landClaimSize entry from before.
        widgets.stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().setValue("hunger=2");
        widgets.stream().filter(w -> w instanceof Button b && b.getMessage().getString().endsWith(".apply")).map(w -> (Button) w).findFirst().orElseThrow().onPress();
        assertEquals(Map.of("hunger", 2, "landClaimSize", 7), regeln);
    }

    /** A left click at the widget, through the screen. */
    static void click(Screen screen, AbstractWidget widget) {
        // Clicks one pixel inside the widget's top-left corner with button 0, and fails unless the
        // screen reports the click as handled.
        assertTrue(screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0));
    }

    /** Sets the world's rules through b7_survival's world settings: a settings code, Apply, Done. */
    static void worldSettings(String code) {
        Screen settings = new CreateGameSettingsScreen(null, new HashMap<>());
        Minecraft.getInstance().setScreen(settings);
        settings.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().setValue(code);
        // Apply is clicked before Done, each found by the end of its translation key.
        for (String button : List.of(".apply", "gui.done")) {
            click(settings, settings.children().stream().filter(w -> w instanceof Button b
                    && b.getMessage().getContents() instanceof TranslatableContents key && key.getKey().endsWith(button))
                    .map(w -> (Button) w).findFirst().orElseThrow());
        }
    }

    /** GM6: PvP is free by default; mode 0 set in the world settings refuses a player's hit on another. */
    @Test
    void thePvpModeOfTheWorldSettingsDecidesAPlayersHit() {
        ServerPlayer max = join("Max");
        ServerPlayer nina = join("Nina");
        // With the default playerKillingMode of 3, a player's hit is not cancelled.
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(nina, new DamageSource(max, max), 4f)).isCanceled());
        worldSettings("playerKillingMode=0");
        // try/finally runs the second settings pass even when the assertion fails.
        try {
            assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(nina, new DamageSource(max, max), 4f)).isCanceled());
        } finally {
            worldSettings("");
        }
    }

    @Test
    void claimsAreSavedAtStopAndReadAgainAtTheNextStart() throws Exception {
        BlockPos pos = new BlockPos(-2000, 70, 3000);
        // The owner is read first, and the same name is joined again for the placement, which the
        // join helper resolves to the player already online.
        String owner = join("Erik").getStringUUID();
        assertTrue(place(join("Erik"), pos));

        // Stopping saves the file and clears the in-memory state, which the two checks below
        // confirm.
        launcher.stop();
        Path file = launcher.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("b7_gemeinschaft.json");
        assertTrue(Files.readString(file).contains("-2000"));
        assertTrue(Daten.inhalt().ansprueche.isEmpty());
        // GM4: while the server is down a year passes since Erik set his claim and was last seen.
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // 365L keeps the product in long: 365 * 24 * 3600 * 1000 = 31,536,000,000 ms would
        // overflow int. A year is far past the default claim expiry of 7 days.
        long yearAgo = System.currentTimeMillis() - 365L * 24 * 3600 * 1000;
        for (var claim : saved.getAsJsonArray("ansprueche")) {
            // Only this owner's claims and his last-seen time are moved back, and the edited JSON
            // is written before the restart so loading reads it.
            if (claim.getAsJsonObject().get("besitzer").getAsString().equals(owner)) claim.getAsJsonObject().addProperty("gesetzt", yearAgo);
        }
        saved.getAsJsonObject("spieler").getAsJsonObject(owner).addProperty("zuletzt", yearAgo);
        Files.writeString(file, saved.toString());

        launcher = StandInLauncher.start(gameDir, true);
        // The expired claim is still loaded with its owner: expiry keeps the record and only stops
        // it blocking another player's claim three blocks away.
        assertEquals(owner, claimAt(pos).besitzer);
        // The expired claim no longer keeps a stranger from claiming its ground.
        assertTrue(place(join("Fritz"), pos.offset(3, 0, 3)));
        // The same name logs in with the same UUID, so the claim is still Erik's.
        assertEquals(owner, join("Erik").getStringUUID());
    }

    /** A community file that cannot be read at the start is kept: the next save does not overwrite it. */
    @Test
    void aDamagedCommunityFileIsNotOverwrittenBySaving() throws Exception {
        assertTrue(place(join("Olga"), new BlockPos(3000, 64, -3000)));
        launcher.stop();
        Path file = launcher.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("b7_gemeinschaft.json");
        String saved = Files.readString(file);
        // A truncated JSON array makes the next start fail to parse, which leaves Daten without a
        // file path.
        Files.writeString(file, "{\"ansprueche\": [");
        launcher = StandInLauncher.start(gameDir, true);
        // The placement succeeds against the empty state and marks a change, so the following stop
        // would save if a path were set.
        boolean placed = place(join("Olga"), new BlockPos(3000, 64, 3000));
        launcher.stop();
        String after = Files.readString(file);
        // The original file is restored and the launcher restarted before asserting, so a failed
        // assertion does not leave the damaged file for later tests.
        Files.writeString(file, saved);
        launcher = StandInLauncher.start(gameDir, true);
        assertTrue(placed);
        // The file must still hold exactly the damaged text written above.
        assertEquals("{\"ansprueche\": [", after);
    }
}

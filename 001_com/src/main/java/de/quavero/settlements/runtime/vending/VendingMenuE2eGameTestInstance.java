/*
 * Runs one end-to-end server game test of a vending machine: it checks the loaded object profile
 * for the block, places the block at a free spot, registers a POI holding a vending loot node,
 * then drives a fake connected player through a right-click, button packets and a block break. The
 * player has an embedded Netty channel, so button clicks go through the real server packet
 * listener and its container-ID and range checks. Each step compares money, inventory and the
 * saved stock ledger before and after. The world clock is then pushed into the next stock epoch to
 * test a stale menu and fresh stock.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Full server-side vending flow: object profile, exact interaction box, registered menu provider,
 * real container packet, money funding, stock generation and item delivery.
 */
public final class VendingMenuE2eGameTestInstance extends FunctionGameTestInstance {
    /**
     * Registry ID of the block under test; its string form is also the key into the object-profile
     * snapshot and feeds the node's stable key.
     */
    private static final ResourceLocation VENDING_BLOCK_ID = ResourceLocation.parse("doomsday_decoration:vendingmachine_2");
    /**
     * Asset ID shared by the loot node and the POI record, so both refer to the same fixture
     * asset.
     */
    private static final String ASSET_ID = "b7_settlements:vending_menu_e2e";

    /**
     * The ALWAYS_PASS function is only a placeholder for the superclass, since run is overridden
     * and does the real work.
     */
    public VendingMenuE2eGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Any Throwable from execute, including assertion failures raised by the helper, becomes
        // one helper.fail call carrying the exception text; succeed is reached only when execute
        // returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable exception) {
            helper.fail("vending menu E2E failed: " + exception);
        }
    }

    /**
     * Order matters: catalogs must be loaded before the profile is read, the node must be indexed
     * before the right-click listener can find it, and the player must be funded and tiered before
     * the purchase packet.
     */
    private static void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CurrencyAdapter currency = new CurrencyAdapter();
        // Stops early when the currency adapter reports it cannot work, because every later
        // balance check depends on it.
        helper.assertTrue(currency.available(),
                "full-modpack vending E2E requires Survival Instinct Money and a valid catalog");
        Block vending = BuiltInRegistries.BLOCK.getOptional(VENDING_BLOCK_ID).orElseThrow(
                () -> new IllegalStateException("full-modpack registry is missing " + VENDING_BLOCK_ID));
        LootObjectProfileCatalog.Snapshot objectProfiles = LootObjectProfileCatalog.get().snapshot();
        // A generation of zero means the snapshot was never filled, so both catalogs must report a
        // positive generation.
        helper.assertTrue(objectProfiles.generation() > 0L,
                "reviewed loot-object profiles must be loaded before vending interaction");
        helper.assertTrue(LootDataCatalog.get().snapshot().generation() > 0L,
                "reviewed loot-class profiles must be loaded before vending interaction");
        // Profiles are keyed by the string form of the registry ID, for example
        // "doomsday_decoration:vendingmachine_2"; a missing entry fails the next assertion.
        LootObjectProfileCatalog.ObjectProfile reviewed = objectProfiles.objects().get(VENDING_BLOCK_ID.toString());
        helper.assertTrue(reviewed != null, "reviewed vending-machine object profile must exist");
        helper.assertValueEqual(reviewed.lootClass(), LootClass.DRINK_VENDING_MACHINE_SHOP,
                "reviewed vending-machine loot class");
        helper.assertValueEqual(reviewed.mode(), LootNodeMode.VENDING_SHOP, "reviewed vending-machine runtime mode");
        // The profile requires that the block has no block entity; the placed block is checked
        // against this right after placement.
        helper.assertValueEqual(reviewed.blockEntityRule(),
                LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT,
                "reviewed vending-machine block-entity rule");

        String dimension = level.dimension().location().toString();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        // Starts two blocks into the test structure on each axis, then slides along x until no
        // indexed loot node occupies the spot.
        BlockPos absolute = helper.absolutePos(new BlockPos(2, 2, 2));
        absolute = firstUnindexedPosition(absolute, dimension, index);

        BlockState state = vending.defaultBlockState();
        // Facing is set only when the block has a horizontal facing property; WEST must match the
        // facing later used to pick the interaction box.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
        }
        // Flag 3 makes the placement notify neighbours and send the change to clients; a false
        // return means the block was not placed.
        helper.assertTrue(level.setBlock(absolute, state, 3),
                "server must place the exact reviewed vending-machine block");
        helper.assertValueEqual(BuiltInRegistries.BLOCK.getKey(level.getBlockState(absolute).getBlock()), VENDING_BLOCK_ID,
                "server-side vending-machine registry ID");
        helper.assertTrue(level.getBlockEntity(absolute) == null,
                "reviewed vending-machine block must have no native block entity");

        // Fresh random IDs keep repeated runs from colliding with POIs or nodes saved by earlier
        // runs.
        UUID poiId = UUID.randomUUID();
        UUID nodeId = UUID.randomUUID();
        WorldPoint point = point(dimension, absolute);
        // The stable key joins namespace and path, e.g.
        // "loot/doomsday_decoration_vendingmachine_2/e2e_" plus the node UUID, and the interaction
        // box is the profile's WEST box moved to the placed block.
        WorldLootNode node = new WorldLootNode(nodeId,
                "loot/" + VENDING_BLOCK_ID.getNamespace() + "_" + VENDING_BLOCK_ID.getPath() + "/e2e_" + nodeId,
                LootClass.DRINK_VENDING_MACHINE_SHOP, ASSET_ID, point, List.of(point), 3, false,
                worldBox(absolute, reviewedBox(reviewed, Direction.WEST)), LootGroupingRule.SINGLE_BLOCK,
                objectProfiles.lootGenerationVersion(), LootNodeMode.VENDING_SHOP);
        // Registering the POI is what puts the node into the index; the lookup below proves the
        // same node comes back at the exact position.
        index.registerPoi(poi(poiId, nodeId, dimension, absolute, node));
        helper.assertValueEqual(index.lootNodeAt(dimension, absolute).orElseThrow().node().stableKey(), node.stableKey(),
                "exact indexed vending node");
        // Runs the same profile validator the game uses against the placed block and node, so the
        // fixture cannot pass with a block the game would reject.
        helper.assertTrue(objectProfiles.validates(level, node),
                "placed vending machine must pass the production object-profile validator");
        // Saved before the clock is moved, so the finally block can put it back.
        long originalDayTime = level.getDayTime();
        ConnectedPlayer connectedPlayer = connectedPlayer(level);
        ServerPlayer player = connectedPlayer.player();
        // Everything from here on uses the connected player, so the finally block must run even if
        // an assertion fails.
        try {
            placeForInteraction(player, absolute);
            VendingStockService stockService = new VendingStockService();
            // The epoch comes from the 1-based day number that currentWorldDay computes from the
            // level's day time.
            long epoch = stockService.stockEpoch(currentWorldDay(level));
            TierOffers tieredOffers = firstAvailableTier(stockService, level, node.stableKey(), epoch);
            int tier = tieredOffers.tier();
            // Raises the player's saved trader tier to the tier the stock was generated for, so
            // the menu opens with the expected effective tier.
            promoteToTier(player, tier);
            List<VendingStockService.Offer> offers = tieredOffers.offers();
            // Only a basic-water offer is bought; generation with no such offer makes the fixture
            // fail.
            VendingStockService.Offer selected = offers.stream().filter(VendingStockService.Offer::basicWater)
                    .findFirst().orElseThrow(() -> new IllegalStateException("generated vending stock lacks a featured drink"));
            Item product = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(selected.itemId())).orElseThrow(
                    () -> new IllegalStateException("generated vending item is absent: " + selected.itemId()));
            // Deposits one more than the unit price, so the player can afford exactly one unit and
            // keeps one left over after the purchase.
            helper.assertTrue(currency.deposit(player, selected.unitPrice() + 1).complete(),
                    "connected vending E2E player must receive exact physical Money funding");

            // The hit is found by a real server-side ray clip, so the right-click event carries a
            // hit the interaction service accepts.
            PlayerInteractEvent.RightClickBlock event = click(player, absolute, serverHit(player, absolute, node));
            // Posting on the NeoForge event bus runs the game's right-click listener, which must
            // cancel the event, return SUCCESS and open a VendingMenu.
            NeoForge.EVENT_BUS.post(event);
            helper.assertTrue(event.isCanceled(),
                    "production right-click listener must claim the vending node");
            helper.assertValueEqual(event.getCancellationResult(), InteractionResult.SUCCESS,
                    "production vending right-click result");
            helper.assertTrue(player.containerMenu instanceof VendingMenu,
                    "production right-click must open the server-authoritative VendingMenu");
            VendingMenu menu = (VendingMenu) player.containerMenu;
            assertOpening(helper, menu, node, absolute, dimension, epoch, tier, offers);
            helper.assertTrue(menu.stillValid(player), "newly opened vending menu must be valid at interaction range");
            // The menu's balance is compared with the adapter's count cast to int.
            helper.assertValueEqual(menu.money(), (int) currency.count(player),
                    "menu balance is sourced from physical Survival Instinct Money");

            // Looks the offer up in the menu's own list, because the button ID depends on its
            // position there.
            int selectedIndex = indexOf(menu.opening().offers(), selected.itemId());
            // Offer buttons start at id 1000
            int buttonId = 1000 + selectedIndex;
            VendingStockSavedData stockData = VendingStockSavedData.get(level.getServer());
            // Baseline values for the ledger, balance and inventory, taken before any packet, so
            // each rejection can be checked as a no-op.
            int beforeStock = stockData.remaining(node.stableKey(), epoch, selected.itemId(), selected.cycleQuantity());
            long beforeMoney = currency.count(player);
            int beforeItems = count(player, product);

            // A container ID one above the open menu's must not match, so the packet should change
            // nothing and leave the menu READY.
            handleButton(player, menu.containerId + 1, buttonId);
            assertUnchanged(helper, player, currency, product, stockData, node, epoch, selected, beforeMoney,
                    beforeItems, beforeStock, "wrong client container ID must be ignored by the server");
            helper.assertValueEqual(menu.status(), VendingMenu.Status.READY,
                    "wrong container ID must not reach vending menu logic");

            // Moves the player 32.5 blocks along both x and z, far outside interaction range,
            // while the menu stays open.
            player.setPos(absolute.getX() + 32.5D, absolute.getY(), absolute.getZ() + 32.5D);
            handleButton(player, menu.containerId, buttonId);
            assertUnchanged(helper, player, currency, product, stockData, node, epoch, selected, beforeMoney,
                    beforeItems, beforeStock, "out-of-range menu packet must not mutate money, item or stock");
            helper.assertValueEqual(menu.status(), VendingMenu.Status.READY,
                    "out-of-range packet must be rejected before vending menu logic");

            // Moving back into range with the same menu and button must now complete the purchase.
            placeForInteraction(player, absolute);
            handleButton(player, menu.containerId, buttonId);
            // One purchase must take exactly the unit price, add one product item and remove one
            // unit from both the saved ledger and the menu data.
            helper.assertValueEqual(menu.status(), VendingMenu.Status.PURCHASED,
                    "in-range server menu packet must complete one purchase");
            helper.assertValueEqual(menu.lastAmount(), selected.unitPrice(), "server-authoritative exact vending price");
            helper.assertValueEqual(currency.count(player), beforeMoney - selected.unitPrice(),
                    "exact physical Money withdrawal through the menu path");
            helper.assertValueEqual(count(player, product), beforeItems + 1,
                    "one menu click must deliver exactly one item");
            helper.assertValueEqual(stockData.remaining(node.stableKey(), epoch, selected.itemId(), selected.cycleQuantity()),
                    beforeStock - 1, "one menu click must consume exactly one shared-stock unit");
            helper.assertValueEqual(menu.remaining(selectedIndex), beforeStock - 1,
                    "server menu data must broadcast the exact remaining stock");

            long nextEpoch = epoch + 1L;
            // One stock epoch spans five days of 24000 ticks
            long nextEpochDayTime = Math.multiplyExact(nextEpoch, 120000L);
            // The clock is written on the overworld while days are read from the test level; the
            // next assertion checks that the level sees the jump into nextEpoch.
            level.getServer().overworld().setDayTime(nextEpochDayTime);
            helper.assertValueEqual(stockService.stockEpoch(currentWorldDay(level)), nextEpoch,
                    "world clock must cross exactly one five-day vending epoch");

            // New baselines, because the successful purchase has already changed money, items and
            // old-epoch stock.
            long staleMoney = currency.count(player);
            int staleItems = count(player, product);
            int staleStock = stockData.remaining(node.stableKey(), epoch, selected.itemId(), selected.cycleQuantity());
            // The open menu still holds the old epoch, so the click must end in STOCK_CHANGED
            // without touching money, items or the old ledger.
            handleButton(player, menu.containerId, buttonId);
            helper.assertValueEqual(menu.status(), VendingMenu.Status.STOCK_CHANGED,
                    "open menu from the previous epoch must fail closed");
            assertUnchanged(helper, player, currency, product, stockData, node, epoch, selected, staleMoney,
                    staleItems, staleStock, "stale-epoch menu packet must not mutate money, item or old stock");

            // Closing first lets the next right-click open a fresh menu instead of reusing the
            // stale one.
            player.doCloseContainer();
            PlayerInteractEvent.RightClickBlock nextEvent = click(player, absolute, serverHit(player, absolute, node));
            NeoForge.EVENT_BUS.post(nextEvent);
            helper.assertTrue(nextEvent.isCanceled()
                            && nextEvent.getCancellationResult() == InteractionResult.SUCCESS,
                    "next-epoch production right-click must reopen the vending menu");
            helper.assertTrue(player.containerMenu instanceof VendingMenu,
                    "next-epoch right-click must create a fresh VendingMenu");
            VendingMenu nextMenu = (VendingMenu) player.containerMenu;
            // Regenerates with the same seed, node key and tier for the new epoch; the reopened
            // menu must match this list entry by entry.
            List<VendingStockService.Offer> nextOffers = stockService.generate(level.getSeed(), node.stableKey(),
                    nextEpoch, tier);
            assertOpening(helper, nextMenu, node, absolute, dimension, nextEpoch, tier, nextOffers);
            VendingStockService.Offer nextSelected = nextOffers.stream()
                    .filter(VendingStockService.Offer::basicWater).findFirst().orElseThrow(
                            () -> new IllegalStateException("rotated stock lacks a featured drink"));
            int nextIndex = indexOf(nextMenu.opening().offers(), nextSelected.itemId());
            VendingMenuData.OfferView nextView = nextMenu.opening().offers().get(nextIndex);
            // The new epoch's featured drink must start at its full cycle quantity in both the
            // menu and the saved ledger, so old-epoch sales do not carry over.
            helper.assertValueEqual(nextMenu.remaining(nextIndex), nextView.cycleQuantity(),
                    "new epoch must begin with an independent full featured-drink stock");
            helper.assertValueEqual(stockData.remaining(node.stableKey(), nextEpoch, nextView.itemId(),
                            nextView.cycleQuantity()), nextView.cycleQuantity(),
                    "persisted old-epoch consumption must not leak into new stock");

            // Baselines before the break, taken with the menu closed.
            player.doCloseContainer();
            long beforeBreakMoney = currency.count(player);
            int beforeBreakStock = stockData.remaining(node.stableKey(), nextEpoch, nextView.itemId(),
                    nextView.cycleQuantity());
            Item adapterMoney = currency.resolveCurrency().orElseThrow();
            // Breaks the block with drops enabled and the player as breaker, then scans item
            // entities within two blocks for any Money or product item.
            helper.assertTrue(level.destroyBlock(absolute, true, player),
                    "the real reviewed vending-machine block must be breakable in the E2E fixture");
            helper.assertTrue(level.getBlockState(absolute).isAir(),
                    "breaking the vending machine must remove the block");
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(2.0D));
            helper.assertTrue(drops.stream().noneMatch(entity -> entity.getItem().is(adapterMoney)),
                    "breaking a vending machine must never refund or drop paid Money");
            helper.assertTrue(drops.stream().noneMatch(entity -> entity.getItem().is(product)),
                    "breaking a vending machine must never drop its virtual drink stock");
            helper.assertValueEqual(currency.count(player), beforeBreakMoney,
                    "breaking a vending machine must not mutate the player's remaining Money");
            helper.assertValueEqual(stockData.remaining(node.stableKey(), nextEpoch, nextView.itemId(),
                            nextView.cycleQuantity()), beforeBreakStock,
                    "breaking a vending machine must not materialize or reset its shared stock ledger");
        } finally {
            // Cleanup runs on success and failure: restore the clock, close any open menu, and
            // release everything left in the embedded channel.
            level.getServer().overworld().setDayTime(originalDayTime);
            // Closing is skipped when only the inventory menu is open.
            if (player.containerMenu != player.inventoryMenu) {
                player.doCloseContainer();
            }
            connectedPlayer.channel().finishAndReleaseAll();
        }
    }

    /**
     * Compares the opening data with the expected values field by field; offers are compared by
     * index, so the menu must keep the generated order.
     */
    private static void assertOpening(GameTestHelper helper, VendingMenu menu, WorldLootNode node, BlockPos absolute,
                                      String dimension, long epoch, int tier,
                                      List<VendingStockService.Offer> generated) {
        helper.assertValueEqual(menu.opening().stableNodeKey(), node.stableKey(), "server menu stable node key");
        helper.assertValueEqual(menu.opening().dimension(), dimension, "server menu dimension");
        helper.assertValueEqual(new BlockPos(menu.opening().interactionX(), menu.opening().interactionY(),
                menu.opening().interactionZ()), absolute, "server menu interaction position");
        helper.assertValueEqual(menu.opening().stockEpoch(), epoch, "server menu stock epoch");
        helper.assertValueEqual(menu.opening().effectiveTier(), tier, "server menu effective tier");
        helper.assertValueEqual(menu.opening().offers().size(), generated.size(), "server menu generated offer count");
        for (int index = 0; index < generated.size(); index++) {
            VendingStockService.Offer expected = generated.get(index);
            VendingMenuData.OfferView actual = menu.opening().offers().get(index);
            helper.assertValueEqual(actual.itemId(), expected.itemId(), "server-generated offer item at index " + index);
            helper.assertValueEqual(actual.cycleQuantity(), expected.cycleQuantity(),
                    "server-generated offer quantity at index " + index);
            helper.assertValueEqual(actual.unitPrice(), expected.unitPrice(),
                    "server-generated offer price at index " + index);
            helper.assertValueEqual(actual.basicWater(), expected.basicWater(),
                    "server-generated offer water identity at index " + index);
        }
    }

    /**
     * Checks balance, product count and the ledger entry against earlier baselines, adding a
     * suffix to the message to tell which of the three differed.
     */
    private static void assertUnchanged(GameTestHelper helper, ServerPlayer player, CurrencyAdapter currency,
                                        Item product, VendingStockSavedData stockData, WorldLootNode node, long epoch,
                                        VendingStockService.Offer offer, long money, int items, int stock, String message) {
        helper.assertValueEqual(currency.count(player), money, message + " (money)");
        helper.assertValueEqual(count(player, product), items, message + " (product)");
        helper.assertValueEqual(stockData.remaining(node.stableKey(), epoch, offer.itemId(), offer.cycleQuantity()),
                stock, message + " (stock)");
    }

    /**
     * Writing the packet inbound on the embedded channel hands it to the server game listener on
     * the calling thread, so the listener's own checks decide whether the menu sees the click.
     */
    private static void handleButton(ServerPlayer player, int containerId, int buttonId) {
        EmbeddedChannel channel = (EmbeddedChannel) player.connection.getConnection().channel();
        channel.writeInbound(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /**
     * Builds a server player with a real Connection inside an EmbeddedChannel, so packets can be
     * injected without a network socket.
     */
    private static ConnectedPlayer connectedPlayer(ServerLevel level) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "dtc-vending-e2e");
        CommonListenerCookie initialCookie = CommonListenerCookie.createInitial(profile, false);
        // Copies the initial cookie but marks the connection type as NEOFORGE, which the listener
        // and the registry-aware buffer decorator then use.
        CommonListenerCookie cookie = new CommonListenerCookie(profile, initialCookie.latency(),
                initialCookie.clientInformation(), initialCookie.transferred(), ConnectionType.NEOFORGE);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        // Sets up NeoForge's payload state for this connection as a mock, since it never
        // negotiated with a client.
        NetworkRegistry.configureMockConnection(connection);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(level.getServer(), connection, player,
                cookie);
        // Binds the serverbound game protocol to the listener; without this the connection has no
        // inbound handler and injected packets would not reach it.
        connection.setupInboundProtocol(
                GameProtocols.SERVERBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(
                        level.getServer().registryAccess(), listener.getConnectionType())),
                listener);
        // Completes the menu setup that a normal login performs, before any container is opened.
        player.initInventoryMenu();
        return new ConnectedPlayer(player, channel);
    }

    /**
     * Main-hand right-click event at the block, carrying the given hit.
     */
    private static PlayerInteractEvent.RightClickBlock click(ServerPlayer player, BlockPos absolute,
                                                             BlockHitResult hit) {
        return new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, absolute, hit);
    }

    /**
     * Tries 27 target points in the block (each axis at 0.5, 0.25, then 0.75, starting at the
     * centre) and returns the first outline clip that hits this exact block and passes the
     * interaction service's hit check.
     */
    private static BlockHitResult serverHit(ServerPlayer player, BlockPos absolute, WorldLootNode node) {
        Vec3 eye = player.getEyePosition();
        double[] fractions = new double[]{0.5D, 0.25D, 0.75D};
        for (double x : fractions) for (double y : fractions) for (double z : fractions) {
            Vec3 target = new Vec3(absolute.getX() + x, absolute.getY() + y, absolute.getZ() + z);
            BlockHitResult hit = player.level().clip(new ClipContext(eye, target, ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, player));
            // A hit on another block, or a point outside the node's interaction box, moves on to
            // the next sample; if none passes, an exception is thrown.
            if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(absolute)
                    && LootNodeInteractionService.validServerHit(player, hit, node.interactionBox())) {
                return hit;
            }
        }
        throw new IllegalStateException("reviewed vending machine has no valid server-side outline hit");
    }

    /**
     * Picks the box stored under the facing's serialized name, e.g. "west", and falls back to the
     * "default" entry.
     */
    private static List<Integer> reviewedBox(LootObjectProfileCatalog.ObjectProfile profile, Direction facing) {
        List<Integer> box = profile.interactionBoxes().get(facing.getSerializedName());
        if (box == null) {
            box = profile.interactionBoxes().get("default");
        }
        // A box must have six values, min x/y/z then max x/y/z; any other size counts as missing.
        if (box == null || box.size() != 6) {
            throw new IllegalStateException("reviewed vending interaction box is missing for " + facing);
        }
        return box;
    }

    /**
     * Profile boxes are in sixteenths of a block relative to the block corner, so each value is
     * added to the block coordinate times 16; a block at x=10 with box min x 2 gives 162.
     */
    private static WorldInteractionBox worldBox(BlockPos absolute, List<Integer> box) {
        // Exact arithmetic throws ArithmeticException on int overflow instead of wrapping.
        int offsetX = Math.multiplyExact(absolute.getX(), 16);
        int offsetY = Math.multiplyExact(absolute.getY(), 16);
        int offsetZ = Math.multiplyExact(absolute.getZ(), 16);
        return new WorldInteractionBox(
                Math.addExact(offsetX, box.get(0)), Math.addExact(offsetY, box.get(1)),
                Math.addExact(offsetZ, box.get(2)), Math.addExact(offsetX, box.get(3)),
                Math.addExact(offsetY, box.get(4)), Math.addExact(offsetZ, box.get(5)));
    }

    /**
     * The POI's three boxes span from two blocks below the block in x and z and one below in y to
     * two above in x and z and three above in y, so it encloses the block; the node is the POI's
     * only loot node.
     */
    private static PoiRecord poi(UUID poiId, UUID nodeId, String dimension, BlockPos absolute,
                                 WorldLootNode node) {
        BlockBox box = new BlockBox(absolute.getX() - 2, absolute.getY() - 1, absolute.getZ() - 2,
                absolute.getX() + 2, absolute.getY() + 3, absolute.getZ() + 2);
        return new PoiRecord(nodeId, poiId, ASSET_ID, dimension, box, box, box, List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(node), null, null, 0, false,
                2115046958L, 1, 6);
    }

    private static WorldPoint point(String dimension, BlockPos position) {
        return new WorldPoint(dimension, position.getX(), position.getY(), position.getZ());
    }

    /**
     * Steps two blocks along +x per attempt, e.g. attempt 3 is start plus 6, for at most 64 tries
     * before giving up.
     */
    private static BlockPos firstUnindexedPosition(BlockPos start, String dimension,
                                                   SettlementIndexSavedData index) {
        for (int attempt = 0; attempt < 64; attempt++) {
            BlockPos candidate = start.offset(attempt * 2, 0, 0);
            if (index.lootNodeAt(dimension, candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new IllegalStateException("could not allocate an unindexed vending GameTest position");
    }

    /**
     * Stands the player at the block's x centre and feet level, 2.75 blocks along +z from the
     * block corner; the test asserts the menu is still valid from here.
     */
    private static void placeForInteraction(ServerPlayer player, BlockPos absolute) {
        player.setPos(absolute.getX() + 0.5D, absolute.getY(), absolute.getZ() + 2.75D);
    }

    /**
     * Day numbers start at 1: day time 0 to 23999 is day 1 and 24000 is day 2, with floorDiv
     * rounding negative times down.
     */
    private static long currentWorldDay(ServerLevel level) {
        return Math.floorDiv(level.getDayTime(), 24000L) + 1L;
    }

    /**
     * Returns the lowest tier from 1 to 6 whose generated offer list is nonempty; an empty list
     * just moves to the next tier.
     */
    private static TierOffers firstAvailableTier(VendingStockService stockService, ServerLevel level,
                                                 String nodeId, long epoch) {
        RuntimeException lastFailure = null;
        for (int tier = 1; tier <= 6; tier++) {
            try {
                List<VendingStockService.Offer> offers = stockService.generate(level.getSeed(), nodeId, epoch, tier);
                if (!offers.isEmpty()) {
                    return new TierOffers(tier, offers);
                }
            } catch (RuntimeException failure) {
                // Only the last generation failure is kept, and it becomes the cause if no tier
                // works.
                lastFailure = failure;
            }
        }
        throw new IllegalStateException("purchase fixture requires a nonempty eligible drink pool", lastFailure);
    }

    /**
     * Does nothing when the saved tier already meets the request; otherwise adds the required
     * progress for the current tier on each pass, relying on each addition moving the tier up.
     */
    private static void promoteToTier(ServerPlayer player, int requestedTier) {
        TraderEconomySavedData data = TraderEconomySavedData.get(player.level().getServer());
        while (data.tier(player.getUUID()) < requestedTier) {
            int tier = data.tier(player.getUUID());
            data.addTierProgress(player.getUUID(), TraderEconomySavedData.requiredProgress(tier));
        }
    }

    /**
     * Returns the first offer whose item ID matches and throws when the menu lacks it.
     */
    private static int indexOf(List<VendingMenuData.OfferView> offers, String itemId) {
        for (int index = 0; index < offers.size(); index++) if (offers.get(index).itemId().equals(itemId)) return index;
        throw new IllegalStateException("server menu is missing generated offer " + itemId);
    }

    /**
     * Sums matching stacks only in the main inventory list, so armor and offhand slots are not
     * counted.
     */
    private static int count(ServerPlayer player, Item expected) {
        int total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(expected)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Keeps the channel with the player so button packets can be injected and the channel released
     * at the end.
     */
    private record ConnectedPlayer(ServerPlayer player, EmbeddedChannel channel) {}

    /**
     * Pairs the chosen tier with the offers it generated, so the same list is both what the menu
     * is checked against and what is bought from.
     */
    private record TierOffers(int tier, List<VendingStockService.Offer> offers) {}
}

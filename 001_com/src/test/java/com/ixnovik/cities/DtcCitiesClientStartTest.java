/*
 * Starts one client-side launcher for the class and checks, through its registries and live game
 * objects, that the client setup of the leisure, deko, road-sign and settlements modules took
 * effect. The renderer helpers look up the provider registered for a block-entity or entity type
 * and create it with a context on the current font, so the renderer class can be checked without
 * drawing. A private item-property factory and a private radar accessor are reached through
 * reflection.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.deko.DekoWardrobe;
import com.ixnovik.cities.deko.block.PaperNoteBlock;
import com.ixnovik.cities.deko.block.WardrobeMotion;
import com.ixnovik.cities.deko.client.B7PortItemProperties;
import com.ixnovik.cities.deko.client.NoteScreen;
import com.ixnovik.cities.deko.client.OldWardrobeRenderer;
import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.deko.neu.client.NeuContainerRenderer;
import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.client.DtcLeisureClient;
import com.ixnovik.cities.leisure.client.render.GrillRenderer;
import com.ixnovik.cities.leisure.client.render.RideEntityRenderer;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.client.RoadSignRenderer;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.client.StandaloneModels;
import de.quavero.settlements.runtime.client.ClientRadarState;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** CI18, RD2 and ST20 [C]: a client start registers the leisure, deko, road-sign and settlements client parts (nothing is drawn). */
class DtcCitiesClientStartTest {
    /**
     * Shared by every test; set once in start and stopped once in stop.
     */
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) {
        // The flag is true here, while DtcCitiesStartTest passes false. @TempDir gives each run an
        // empty game directory.
        launcher = StandInLauncher.start(gameDir, true);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static Object renderer(BlockEntityType<?> type) {
        // Each call creates a fresh renderer from the provider registered for the type.
        return launcher.renderers().blockEntityRenderers.get(type).create(new BlockEntityRendererProvider.Context(Minecraft.getInstance().font));
    }

    private static Object renderer(EntityType<?> type) {
        return launcher.renderers().entityRenderers.get(type).create(new EntityRendererProvider.Context(Minecraft.getInstance().font));
    }

    @Test
    void leisureDekoAndRoadSignClientPartsAreRegistered() {
        // RD2: the road-sign board renderer of DtcRoadNetworkClient (dist CLIENT).
        assertInstanceOf(RoadSignRenderer.class, renderer(RoadSignBlocks.ROAD_SIGN_TYPE.get()));
        // CI18 leisure: the sit key (E), the ride and helper-entity renderers, the grill renderer.
        assertTrue(launcher.keyMappings().contains(DtcLeisureClient.SIT_KEY));
        // The sit key must be bound to E by default.
        assertEquals(GLFW.GLFW_KEY_E, DtcLeisureClient.SIT_KEY.getKey().getValue());
        assertInstanceOf(RideEntityRenderer.class, renderer(LeisureEntities.SWING.get()));
        // Seat entities must get NoopRenderer, which draws nothing.
        assertInstanceOf(NoopRenderer.class, renderer(LeisureEntities.SEAT.get()));
        assertInstanceOf(GrillRenderer.class, renderer(LeisureBlockEntities.GRILL.get()));
        // English picture pack: offered to a non-German client, required and on top.
        Pack art = launcher.clientPacks().stream().filter(p -> p.getId().equals("dtc_cities_en_art")).findFirst().orElseThrow();
        assertTrue(art.isRequired());
        assertEquals(Pack.Position.TOP, art.getDefaultPosition());
        // Deko: the note block's opener shows the note screen; wardrobe and container renderers with their part models.
        PaperNoteBlock.clientOpener.accept(1);
        assertInstanceOf(NoteScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(OldWardrobeRenderer.class, renderer(DekoWardrobe.BLOCK_ENTITY.get()));
        assertInstanceOf(NeuContainerRenderer.class, renderer(DekoNeu.CONTAINER.get()));
        // Every wardrobe motion model must be registered as an additional model; the model itself
        // serves as the failure message.
        WardrobeMotion.MODELS.forEach(model -> assertTrue(launcher.additionalModels().contains(StandaloneModels.key(model)), model));
    }

    /** CI18: an item property over block-state or string values gives each listed value its own number, above 1 as well. */
    @Test
    void itemPropertyValuesKeepTheirIndexAboveOne() throws Exception {
        // function is private and static, so it is made accessible and invoked with a null
        // receiver.
        var function = B7PortItemProperties.class.getDeclaredMethod("function", JsonObject.class);
        function.setAccessible(true);
        ItemStack stack = new ItemStack(Items.BRICKS);
        // The stack's block state sets age to 3, which the block_state property below maps to 3.
        stack.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(Map.of("age", "3")));
        // Under CMD_KEY the custom data holds a strings list whose entry 0 is "b".
        ListTag strings = new ListTag();
        strings.add(StringTag.valueOf("b"));
        CompoundTag cmd = new CompoundTag();
        cmd.put("strings", strings);
        CompoundTag data = new CompoundTag();
        data.put(B7PortItemProperties.CMD_KEY, cmd);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        var blockState = (ItemPropertyFunction) function.invoke(null, JsonParser.parseString(
                "{\"type\":\"block_state\",\"property\":\"age\",\"values\":{\"0\":0,\"1\":1,\"2\":2,\"3\":3}}").getAsJsonObject());
        // Expecting 3 shows a mapped value above 1 is kept rather than cut down.
        assertEquals(3f, blockState.call(stack, null, null, 0));
        var string = (ItemPropertyFunction) function.invoke(null, JsonParser.parseString(
                "{\"type\":\"cmd_string\",\"index\":0,\"values\":{\"a\":1,\"b\":2}}").getAsJsonObject());
        // Index 0 reads "b", which the values map sends to 2.
        assertEquals(2f, string.call(stack, null, null, 0));
    }

    /** ST20: the radar snapshot the server sends reaches the handler the client setup registered, which aims the radar at the mission's rally point. */
    @Test
    void radarSnapshotAimsTheRadarAtTheRallyPoint() throws Exception {
        // handleClient is called directly, as if the payload had come from the server, with null
        // as its second argument.
        Port211.handleClient(new RadarSnapshotPayload(5, "trader/1", "Trader", "PINE_TRADER", 2, "minecraft:overworld", 10, 64, 20, true, "m-1", "FETCH_TOOLS",
                2, "TRAVEL_TO_RALLY", 0, 0, 0, 0, "mission/m-1/rally", "cabin_01", "RALLY", 2, "minecraft:overworld", -30, 70, 5, List.of()), null);
        // currentTarget is private and static, so only its string form is checked: the rally state
        // and x = -30 from the payload.
        var target = ClientRadarState.class.getDeclaredMethod("currentTarget");
        target.setAccessible(true);
        assertTrue(String.valueOf(target.invoke(null)).contains("state=MISSION_RALLY, dimension=minecraft:overworld, x=-30,"));
    }
}

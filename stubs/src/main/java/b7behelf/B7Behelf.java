// Stand-in for the b7_behelf mod: the mod class, registering the makeshift devices b7_stadtbild's house fittings (Ausstattung) place by id, each with
// its facing and the states Ausstattung sets (the counters it only ever sets to 0, lauf, takt, band and dreh, are left out: an integer property needs two values).
package b7behelf;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(B7Behelf.MOD_ID)
public final class B7Behelf {
    public static final String MOD_ID = "b7_behelf";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);

    static {
        BooleanProperty strom = BooleanProperty.create("strom");
        device("briefkasten", BooleanProperty.create("post"));
        device("alarmanlage", EnumProperty.create("stand", Stand.class, Stand.SCHARF));
        device("wandkalender");
        device("code_zettel");
        // The computer's mail count, 0 to 7; the radio's channel, 8 to 11; the answering machine's tape piece, 0 to 5.
        device("computer", IntegerProperty.create("post", 0, 7), strom);
        device("funkgeraet", IntegerProperty.create("kanal", 8, 11), strom);
        device("anrufbeantworter", BooleanProperty.create("nachricht"), strom, IntegerProperty.create("stueck", 0, 5));
        device("spieluhr", BooleanProperty.create("fach"), BooleanProperty.create("laeuft"));
        device("absperrventil", BooleanProperty.create("offen"));
        device("notstromkasten", EnumProperty.create("stand", Stand.class, Stand.BEREIT));
        // A shelf two blocks high, lower and upper half.
        device("wackelregal", BlockStateProperties.DOUBLE_BLOCK_HALF, EnumProperty.create("stand", Stand.class, Stand.WACKELIG));
        device("notleuchte", BooleanProperty.create("decke"), BlockStateProperties.LIT);
    }

    private static void device(String id, Property<?>... properties) {
        BLOCKS.register(id, () -> new Device(BlockBehaviour.Properties.of().strength(1.0F), properties));
    }

    public B7Behelf(IEventBus bus) {
        BLOCKS.register(bus);
    }

    /** The states a device is set to: armed (alarm system), ready (emergency power box), wobbly (shelf). */
    public enum Stand implements StringRepresentable {
        SCHARF, BEREIT, WACKELIG;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A device: which way it faces, and its own states. */
    public static final class Device extends Block {
        /** The properties of the block being built, read while its state definition is created. */
        private static final ThreadLocal<Property<?>[]> BUILDING = new ThreadLocal<>();

        public Device(BlockBehaviour.Properties properties, Property<?>... states) {
            super(states(properties, states));
            BUILDING.remove();
        }

        private static BlockBehaviour.Properties states(BlockBehaviour.Properties properties, Property<?>[] states) {
            BUILDING.set(states);
            return properties;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING).add(BUILDING.get());
        }
    }
}

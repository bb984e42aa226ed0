// Stand-in for b7_furniture (de.ixvenia.dtcfurniture.DtcFurniture): the mod class, registering the blocks this pack names by id: the classic
// bunker hatch (a trapdoor), the garage doors and garage rollers b7_overgrowth writes into city garages, and the roller grilles and key switch of its shop gates.
package de.ixvenia.dtcfurniture;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcFurniture.MOD_ID)
public final class DtcFurniture {
    public static final String MOD_ID = "b7_furniture";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredBlock<Block> BUNKER_HATCH = BLOCKS.register("bunker_hatch_classic",
            () -> new TrapDoorBlock(BlockSetType.IRON, BlockBehaviour.Properties.of()));

    /** The garage door colours the cities code picks (V6Bauten.garageColour). */
    private static final java.util.List<String> GARAGE_COLOURS = java.util.List.of("white", "gray", "silver", "black");

    static {
        for (String colour : GARAGE_COLOURS) {
            BLOCKS.register("garage_door_" + colour, () -> new GarageDoorBlock(BlockBehaviour.Properties.of().strength(5.0F)));
            // A garage's run of four door columns, three rows high (its bays are four wide, its doors three high).
            BLOCKS.register("garage_roller_" + colour + "_4x3", () -> new GateBlock(BlockBehaviour.Properties.of().strength(5.0F)));
        }
        // Shop window grilles one to three wide and two high, and the key switch beside them.
        for (int width = 1; width <= 3; width++) {
            BLOCKS.register("roller_grille_" + width + "x2", () -> new GateBlock(BlockBehaviour.Properties.of().strength(5.0F)));
        }
        BLOCKS.register("roller_key_switch", () -> new KeySwitchBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    }

    public DtcFurniture(IEventBus bus) {
        BLOCKS.register(bus);
    }

    /** One block of a garage door: which way it faces, open or closed, its place in the door's column and row, and its damage. */
    public static final class GarageDoorBlock extends Block {
        public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
        public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");
        public static final EnumProperty<Damage> DAMAGE = EnumProperty.create("damage", Damage.class);
        public static final EnumProperty<Column> COLUMN = EnumProperty.create("column", Column.class);

        public GarageDoorBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED, BlockStateProperties.OPEN, PART, BOTTOM, DAMAGE, COLUMN);
        }

        public enum Part implements StringRepresentable {
            TOP, MIDDLE;

            @Override
            public String getSerializedName() {
                return name().toLowerCase(java.util.Locale.ROOT);
            }
        }

        public enum Damage implements StringRepresentable {
            INTACT, LIGHT, MEDIUM, HEAVY;

            @Override
            public String getSerializedName() {
                return name().toLowerCase(java.util.Locale.ROOT);
            }
        }

        public enum Column implements StringRepresentable {
            SINGLE, LEFT, MIDDLE, RIGHT;

            @Override
            public String getSerializedName() {
                return name().toLowerCase(java.util.Locale.ROOT);
            }
        }
    }

    /** One cell of a multi-part gate (garage roller, roller grille): its facing, its part number row by row, open or closed. */
    public static final class GateBlock extends Block {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 15);

        public GateBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, PART, BlockStateProperties.OPEN);
        }
    }

    /** The key switch that works a roller grille: its facing, on or off. */
    public static final class KeySwitchBlock extends Block {
        public static final BooleanProperty ON = BooleanProperty.create("on");

        public KeySwitchBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, ON);
        }
    }
}

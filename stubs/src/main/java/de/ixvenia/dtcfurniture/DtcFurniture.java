// Stand-in for b7_furniture (de.ixvenia.dtcfurniture.DtcFurniture): the mod class, registering the blocks this pack names by id: the classic
// bunker hatch (a trapdoor), the garage doors and garage rollers b7_overgrowth writes into city garages, and the roller grilles and key switch of its shop gates;
// the trader gate, the furniture the cities' tidy-up passes name (facing; sofas with their shape), the multi-part pieces and wrecks the town decor writes
// (facing, part, state), the waterworks and yard machines (deko machine blocks with a facing), and the wrench item (also under the refurbished furniture wrench's id).
package de.ixvenia.dtcfurniture;

import de.calsator.deko.machine.MachineBlock;
import de.ixvenia.dtcfurniture.block.SofaBlock;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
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

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    /** The garage door colours the cities code picks (V6Bauten.garageColour). */
    private static final List<String> GARAGE_COLOURS = List.of("white", "gray", "silver", "black");

    /** The furniture the cities code names by id (its tidy-up passes read and turn their facing; range hoods go above stoves). */
    private static final String PLAIN = """
            acacia_drawer birch_chair birch_desk birch_drawer birch_kitchen_cabinetry birch_kitchen_drawer birch_kitchen_sink birch_storage_cabinet
            black_kitchen_drawer black_kitchen_storage_cabinet blue_kitchen_cabinetry blue_kitchen_storage_cabinet computer dark_freezer dark_fridge
            dark_oak_chair dark_oak_desk dark_oak_drawer dark_oak_kitchen_cabinetry dark_oak_kitchen_sink dark_range_hood dark_stove dienst_amt_akten
            dienst_amt_schreibtisch dienst_arzt_empfang dienst_arzt_liege dienst_arzt_medschrank dienst_arzt_ultraschall dienst_bank_schliessfach
            dienst_fw_atemschutz dienst_fw_schlauch dienst_fw_spind dienst_pol_funk dienst_pol_waffenschrank dienst_post_postfach fach_apo_impfkuehl
            fach_apo_regal fach_apo_schubladen gastro_beer_keg_stack gastro_bread_rack gastro_cake_display gastro_coffee_bar gastro_deck_oven
            gastro_fryer gastro_glass_shelf gastro_hot_counter gastro_meat_hooks gastro_pizza_oven gray_kitchen_cabinetry gray_kitchen_drawer
            gray_kitchen_sink jungle_drawer jungle_kitchen_cabinetry jungle_kitchen_sink kueche_haengeschrank_weiss laden2_wasch_trockner light_freezer
            light_fridge light_gray_kitchen_sink light_microwave light_range_hood light_stove markt_crate_stack markt_gondola_cans markt_gondola_drinks
            markt_gondola_dry muellsack oak_basin oak_chair oak_desk oak_drawer oak_kitchen_cabinetry oak_kitchen_drawer oak_kitchen_sink
            oak_kitchen_storage_cabinet oak_storage_cabinet oak_toilet regal_buch1 regal_buch2 regal_elektro1 regal_elektro2 regal_lager1 regal_lager2
            regal_markt1_house regal_markt2_cans regal_markt2_drinks regal_markt2_house regal_mode1 regal_mode2 saw_blade_grinder saw_blade_rack
            saw_chip_boiler saw_kiln spruce_chair spruce_drawer spruce_kitchen_cabinetry spruce_kitchen_sink spruce_storage_cabinet staender_gasmasken
            staender_kleider1 staender_kleider2 staender_reagenzglas staender_waffen2 television treat_blower treat_chem_tank treat_control_bank
            treat_filter_module treat_fume_hood treat_mimic_wall treat_pump_vertical wardrobe waschsalon_trockner_turm waschsalon_waschreihe white_basin
            white_cooler white_kitchen_cabinetry white_kitchen_drawer white_kitchen_sink white_kitchen_storage_cabinet white_toilet workbench
            """;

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
        // The trader yard's gate, eight wide and three high (parts row * 8 + column), and the large silver roller the tidy-up passes name.
        BLOCKS.register("trader_gate", () -> new GateBlock(BlockBehaviour.Properties.of().strength(5.0F)));
        BLOCKS.register("garage_roller_silver_5x5", () -> new GateBlock(BlockBehaviour.Properties.of().strength(5.0F)));
        for (String id : PLAIN.split("\\s+")) {
            BLOCKS.register(id, () -> new FurnitureBlock(BlockBehaviour.Properties.of().strength(2.0F)));
        }
        for (String colour : List.of("black", "blue", "brown", "gray", "green", "light_gray", "red", "white")) {
            BLOCKS.register(colour + "_sofa", () -> new SofaBlock(BlockBehaviour.Properties.of().strength(2.0F)));
        }
        // Multi-part pieces: the kebab shop's spit (1 wide, 2 high) and sauce bar (3 wide, 2 high).
        parts("gastro_doner_spit", 2, 1);
        parts("gastro_sauce_bar", 6, 1);
        // Wrecks and containers of the town decor: their parts as the decor numbers them, and the states it sets.
        parts("wrack_bus_liegend", 4 * 12 * 3, 4);
        parts("wrack_kistentreppe", 4, 1);
        parts("wrack_bremsspur", 1, 2);
        parts("wrack_heli", 3 * 11 * 4, 4);
        parts("wrack_rotorblatt", 3, 1);
        parts("wrack_wohnmobil", 5 * 7 * 3, 4);
        for (String colour : List.of("rot", "blau", "gruen", "orange", "grau", "tuerkis", "weiss", "braun")) {
            parts("container20_" + colour, 3 * 6 * 3, 3);
            parts("container40_" + colour, 3 * 12 * 3, 3);
        }
        // Machines: width along the wall, height, depth into the room, as the waterworks yard and the free areas lay them out.
        machine("waterworks_spare_shelf", 2, 1);
        machine("waterworks_genset", 2, 1);
        machine("waterworks_meter_run", 2, 1);
        machine("waterworks_stop_switch", 1, 1);
        machine("waterworks_fuse_panel", 1, 1);
        machine("waterworks_pump_set", 2, 1);
        machine("waterworks_wellhead", 2, 2);
        machine("waterworks_pressure_vessel", 3, 2);
        machine("waterworks_valve_manifold", 3, 2);
        machine("waterworks_chlorinator", 2, 1);
        machine("waterworks_sign", 2, 1);
        machine("waterworks_tank_ladder", 1, 1);
        machine("bahnlinie", 1, 1);
        machine("bodenriss", 1, 1);
        machine("fahrrad_angelehnt", 2, 1);
        machine("fahrrad_liegend", 2, 1);
        ITEMS.registerSimpleItem("wrench");
        // The wrench answers to the refurbished furniture wrench's id, which the settlements' wrench key asks for (BlockInteractionService.isWrench).
        ITEMS.addAlias(ResourceLocation.parse("refurbished_furniture:wrench"), ResourceLocation.parse("b7_furniture:wrench"));
    }

    private static void parts(String id, int parts, int states) {
        BLOCKS.register(id, () -> new PartBlock(BlockBehaviour.Properties.of().strength(3.0F), parts, states));
    }

    private static void machine(String id, int width, int depth) {
        BLOCKS.register(id, () -> new FurnitureMachine(BlockBehaviour.Properties.of().strength(3.0F), width, 1, depth));
    }

    public DtcFurniture(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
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
                return name().toLowerCase(Locale.ROOT);
            }
        }

        public enum Damage implements StringRepresentable {
            INTACT, LIGHT, MEDIUM, HEAVY;

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }

        public enum Column implements StringRepresentable {
            SINGLE, LEFT, MIDDLE, RIGHT;

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }
    }

    /** One cell of a multi-part gate (garage roller, roller grille, trader gate): its facing, its part number row by row, open or closed. */
    public static final class GateBlock extends Block {
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 29);

        public GateBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, PART, BlockStateProperties.OPEN);
        }
    }

    /** A piece of furniture or decoration: which way it faces, and whether it stands in water. */
    public static final class FurnitureBlock extends Block {
        public FurnitureBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
        }
    }

    /** One cube of a multi-part piece: its facing, which cube it is (part, where it has more than one) and its state (where it has more than one). */
    public static final class PartBlock extends Block {
        /** The part and state counts of the block being built, read while its state definition is created. */
        private static final ThreadLocal<int[]> BUILDING = new ThreadLocal<>();

        public PartBlock(BlockBehaviour.Properties properties, int parts, int states) {
            super(counts(properties, parts, states));
            BUILDING.remove();
        }

        private static BlockBehaviour.Properties counts(BlockBehaviour.Properties properties, int parts, int states) {
            BUILDING.set(new int[] {parts, states});
            return properties;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            int[] counts = BUILDING.get();
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
            if (counts[0] > 1) builder.add(IntegerProperty.create("part", 0, counts[0] - 1));
            if (counts[1] > 1) builder.add(IntegerProperty.create("state", 0, counts[1] - 1));
        }
    }

    /** A machine of several cells that stands facing into the room; each cell carries that facing. */
    public static final class FurnitureMachine extends MachineBlock {
        public FurnitureMachine(BlockBehaviour.Properties properties, int width, int height, int depth) {
            super(properties, width, height, depth);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }

        @Override
        public BlockState cellState(int index, Direction facing, int variant) {
            BlockState state = super.cellState(index, facing, variant);
            return facing.getAxis().isHorizontal() ? state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing) : state;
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

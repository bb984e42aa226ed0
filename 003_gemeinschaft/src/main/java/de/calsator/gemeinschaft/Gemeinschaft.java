/*
 * Mod entry point that registers the claim block and its item, puts the item into a creative tab,
 * and wires up the optional bridges, the game event listeners and a client-only part. The
 * constructor receives the mod event bus for the registries and the tab listener, while
 * Ereignisse.an uses the game bus.
 */
package de.calsator.gemeinschaft;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Gemeinschaft: Landansprueche als Block. Die Bruecken zu {@code b7_survival}
 * und {@code b7_core} werden nur angebunden, wenn diese Mods geladen sind.
 */
@Mod("b7_gemeinschaft")
public final class Gemeinschaft {

    public static final String ID = "b7_gemeinschaft";

    public static final DeferredRegister.Blocks BLOECKE = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);

    /** Der Anspruchblock. */
    public static final DeferredBlock<AnspruchBlock> ANSPRUCH = BLOECKE.registerBlock(
            "land_claim_metal_block",
            AnspruchBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(50.0F, 1200.0F)
                    .sound(SoundType.METAL));

    /**
     * The item for the claim block, registered under the block's own name.
     */
    public static final DeferredItem<BlockItem> ANSPRUCH_ITEM = ITEMS.registerSimpleBlockItem(ANSPRUCH);

    public Gemeinschaft(IEventBus bus) {
        BLOECKE.register(bus);
        ITEMS.register(bus);
        bus.addListener(Gemeinschaft::reiter);

        // The bridges are only called when the named mod is loaded, so their classes that refer to
        // those mods' APIs are not loaded otherwise.
        if (ModList.get().isLoaded("b7_survival")) {
            SurvivalBruecke.an();
        }
        if (ModList.get().isLoaded("b7_core")) {
            KernBruecke.an();
        }

        Ereignisse.an();

        // Client-only setup is skipped on a dedicated server.
        if (aufKlient()) {
            TitelKnopf.an();
        }
    }

    private static boolean aufKlient() {
        return FMLEnvironment.dist.isClient();
    }

    private static void reiter(BuildCreativeModeTabContentsEvent event) {
        // Matches on the tab path alone, so a functional_blocks tab in any namespace receives the
        // item.
        if (event.getTabKey().location().getPath().equals("functional_blocks")) {
            event.accept(ANSPRUCH_ITEM.get());
        }
    }
}

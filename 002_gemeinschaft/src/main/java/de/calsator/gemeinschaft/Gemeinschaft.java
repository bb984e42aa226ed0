/*
 * The mod's entry point. It registers the claim block and its item on the mod bus, puts the item
 * into the functional-blocks creative tab, and starts the game event listeners. Optional bridges
 * start only when their companion mods are loaded, and the server list entry and title button are
 * set up only on the client.
 */
package de.calsator.gemeinschaft;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Einstiegspunkt der Mod: registriert den Anspruchsblock {@link #ANSPRUCH} samt Item und die
 * Ereignisse; optionale Brücken zu {@code b7_survival} und {@code b7_core}.
 */
@Mod(Gemeinschaft.ID)
public final class Gemeinschaft {

    public static final String ID = "b7_gemeinschaft";

    public static final DeferredRegister.Blocks BLOECKE = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);

    /** Der Anspruchsblock aus Metall. */
    public static final DeferredBlock<AnspruchBlock> ANSPRUCH = BLOECKE.registerBlock(
            "land_claim_metal_block",
            AnspruchBlock::new,
            p -> p.mapColor(MapColor.METAL).strength(50.0F, 1200.0F).sound(SoundType.METAL));

    public static final DeferredItem<BlockItem> ANSPRUCH_ITEM = ITEMS.registerSimpleBlockItem(ANSPRUCH);

    public Gemeinschaft(IEventBus bus) {
        // Both deferred registers must be attached to the mod bus during construction, or the
        // block and item are never registered.
        BLOECKE.register(bus);
        ITEMS.register(bus);
        bus.addListener(Gemeinschaft::reiter);
        // Brücken nur laden, wenn die jeweilige Mod vorhanden ist.
        if (ModList.get().isLoaded("b7_survival")) {
            SurvivalBruecke.an();
        }
        if (ModList.get().isLoaded("b7_core")) {
            KernBruecke.an();
        }
        Ereignisse.an();
        // Nur auf dem Client: Serverlisteneintrag und Titelknopf.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ServerEintrag.an();
            TitelKnopf.an();
        }
    }

    private static void reiter(BuildCreativeModeTabContentsEvent evt) {
        // The item is added only to the functional-blocks tab. Every other tab is left unchanged.
        if (evt.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            evt.accept(ANSPRUCH_ITEM.get());
        }
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.CarverDebugSettings): the marker blocks a carver writes in debug mode.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.world.level.block.state.BlockState;

public class CarverDebugSettings {
    /**
     * Here the marker states are empty, whereas Minecraft's default holds a block state for each
     * of them. This stub also has no getters for those states.
     */
    public static final CarverDebugSettings DEFAULT = new CarverDebugSettings(false, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    /** Every field may be left out; the marker states are written only where set. */
    public static final Codec<CarverDebugSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("debug_mode", false).forGetter((CarverDebugSettings s) -> s.debugMode),
            BlockState.CODEC.optionalFieldOf("air_state").forGetter((CarverDebugSettings s) -> s.airState),
            BlockState.CODEC.optionalFieldOf("water_state").forGetter((CarverDebugSettings s) -> s.waterState),
            BlockState.CODEC.optionalFieldOf("lava_state").forGetter((CarverDebugSettings s) -> s.lavaState),
            BlockState.CODEC.optionalFieldOf("barrier_state").forGetter((CarverDebugSettings s) -> s.barrierState))
            .apply(i, CarverDebugSettings::new));

    private final boolean debugMode;
    private final Optional<BlockState> airState;
    private final Optional<BlockState> waterState;
    private final Optional<BlockState> lavaState;
    private final Optional<BlockState> barrierState;

    private CarverDebugSettings(boolean debugMode, Optional<BlockState> airState, Optional<BlockState> waterState,
            Optional<BlockState> lavaState, Optional<BlockState> barrierState) {
        this.debugMode = debugMode;
        this.airState = airState;
        this.waterState = waterState;
        this.lavaState = lavaState;
        this.barrierState = barrierState;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}

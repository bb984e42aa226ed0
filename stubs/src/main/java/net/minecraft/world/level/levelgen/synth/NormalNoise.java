// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.synth.NormalNoise): only the noise parameters' type, by which surface rules name a noise.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }
}

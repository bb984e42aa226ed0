// Stand-in for Minecraft 1.21.1 (net.minecraft.core.particles.ParticleTypes): the vanilla particle kinds this pack names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * These kinds are built directly, not registered in a particle registry as the game's are.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>("falling_dust");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");

    private ParticleTypes() {
    }
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.Transform): only the members this pack calls.
package mcjty.lostcities.worldgen.lost;

import net.minecraft.world.level.block.Rotation;

/** A quarter-turn of a building part. */
public enum Transform {
    ROTATE_NONE(Rotation.NONE),
    ROTATE_90(Rotation.CLOCKWISE_90),
    ROTATE_180(Rotation.CLOCKWISE_180),
    ROTATE_270(Rotation.COUNTERCLOCKWISE_90);

    private final Rotation mcRotation;

    Transform(Rotation mcRotation) {
        this.mcRotation = mcRotation;
    }

    public Rotation getMcRotation() {
        return mcRotation;
    }
}

package de.calsator.world.port211;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Movement keys of a player as seen by the server. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {

    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);

    /** Reflective access to LivingEntity's private jumping flag; null when it cannot be opened. */
    private static final Field JUMPING = jumpingField();

    /**
     * Runs once at class load. A missing field or denied access leaves the field null, and
     * jumping() then always reports false.
     */
    private static Field jumpingField() {
        try {
            Field field = LivingEntity.class.getDeclaredField("jumping");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean jumping(LivingEntity living) {
        try {
            // Access errors are reported as not jumping rather than thrown to the caller.
            return JUMPING != null && JUMPING.getBoolean(living);
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /** Directional and jump input only while riding; otherwise just shift and sprint. */
    public static Input lastClientInput(ServerPlayer player) {
        if (player == null) return EMPTY;
        if (!player.isPassenger()) return new Input(false, false, false, false, false, player.isShiftKeyDown(), player.isSprinting());
        // Only the sign of zza and xxa counts. A positive zza is forward and a negative one
        // backward, and the same holds for xxa with left and right. Zero sets neither flag.
        return new Input(player.zza > 0, player.zza < 0, player.xxa > 0, player.xxa < 0, jumping(player), player.isShiftKeyDown(), player.isSprinting());
    }

    public static boolean startRiding(ServerPlayer player, Entity vehicle) {
        // Clears stale input before mounting, so lastClientInput does not report old keys as
        // vehicle input.
        resetRiding(player);
        /* Forced riding skips the vehicle's own checks. */
        return player.startRiding(vehicle, true);
    }

    public static void resetRiding(ServerPlayer player) {
        /* Clear movement and jump input left over from before. */
        player.xxa = 0;
        player.zza = 0;
        player.setJumping(false);
    }
}

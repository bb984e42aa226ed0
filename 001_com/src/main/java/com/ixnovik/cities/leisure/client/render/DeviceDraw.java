package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;

import net.minecraft.core.Direction;

/**
 * Draws the moving part of each {@link Kind}, turned to the device's facing
 * and rotated around its pivot by the given angle.
 */
public final class DeviceDraw {
    public enum Kind { SWING, SEESAW, CAROUSEL, SPRING_RIDER }

    private DeviceDraw() {}

    /** Yaw so a device authored along +Z answers to a horizontal {@code facing}. */
    public static void face(Geo g, net.minecraft.core.Direction facing) {
        // Turns authored +Z onto the facing. SOUTH gives 0, EAST gives π/2, NORTH gives π and WEST
        // gives -π/2. UP and DOWN have zero X and Z steps, so atan2(0,0) is 0 and they are not
        // turned.
        g.rotY(Math.atan2(facing.getStepX(), facing.getStepZ()));
    }

    public static void drawMoving(Geo g, Kind kind, net.minecraft.core.Direction facing,
                                  double angle, double hangHeight,
                                  LeisureProperties.RiderFigure figure, boolean rideFriendly) {
        // The facing turn stays inside this push/pop, so it never reaches the caller's transform.
        g.push();
        if (kind != Kind.CAROUSEL) face(g, facing); // carousel rotates whole on its axis
        switch (kind) {
            case SWING -> swing(g, angle, hangHeight);
            case SEESAW -> seesaw(g, angle);
            case CAROUSEL -> carousel(g, angle);
            case SPRING_RIDER -> springRider(g, angle, figure);
        }
        g.pop();
    }

    // ---- Each builder moves only its own part around the entity's pivot. -----
    private static void swing(Geo g, double a, double hangHeight) {
        double l = SwingEntity.chainLength(hangHeight);
        // The swing angle is in radians and pivots at the top bar, hangHeight above the base.
        g.push(); g.translate(0, hangHeight, 0); g.rotX(-a);
        // Chain links alternate between the two orientations.
        double linkLen = 0.072;
        // With l = 1.5 this gives floor(1.40 / 0.072) = 19 links. If l is under 0.10 the count is
        // negative, so no links are drawn.
        int links = (int) Math.floor((l - 0.10) / linkLen);
        for (double ax : new double[]{-0.40, 0.40}) for (int i = 0; i < links; i++) {
            double y = -0.02 - i * linkLen;
            // Each link is 0.085 tall but spaced 0.072 apart, so neighbours overlap by 0.013. Even
            // links are wide in x and odd links are wide in z.
            if (i % 2 == 0) g.box(ax - 0.028, y - 0.085, -0.006, ax + 0.028, y, 0.006, Geo.CHAIN);
            else g.box(ax - 0.006, y - 0.085, -0.028, ax + 0.006, y, 0.028, Geo.CHAIN);
        }
        double y = -l, sw = 0.44;
        g.box(-sw, y - 0.05, -0.15, sw, y, 0.15, Geo.RUBBER);
        g.box(-0.30, y - 0.075, -0.13, 0.30, y - 0.05, 0.13, Geo.RUBBER);
        for (double ax : new double[]{-0.40, 0.40}) {
            g.box(ax - 0.045, y - 0.06, -0.17, ax + 0.045, y + 0.03, 0.17, Geo.METAL);
            // This strap runs from just above the seat top up to 0.13 above the seat bottom. It
            // joins the seat to the chain end at x = ±0.40.
            g.box(ax - 0.015, y + 0.03, -0.015, ax + 0.015, -l + 0.13, 0.015, Geo.METAL);
        }
        g.pop();
    }

    private static void seesaw(Geo g, double a) {
        double pivot = 0.62;
        // The seesaw angle is in radians. The plank tips about a pivot 0.62 above the base.
        g.push(); g.translate(0, pivot, 0); g.rotX(-a);
        g.box(-0.13, -0.09, -2.45, 0.13, 0.03, 2.45, Geo.WOOD);                  // plank (tips up)
        g.box(-0.15, -0.11, -0.22, 0.15, 0.05, 0.22, Geo.METAL);               // pivot clamp
        for (int s = -1; s <= 1; s += 2) {
            double tz = s * 2.0;                                                 // seat x tip
            g.box(-0.17, 0.03, tz - 0.19, 0.17, 0.11, tz + 0.19, s > 0 ? Geo.RED : Geo.BLUE);
            // The post sits 0.36 inward from its seat: +1.64 on the red side and -1.64 on the blue
            // side.
            double lz = tz - s * 0.36;                                           // post x side (+/-0.36)
            g.box(-0.035, 0.03, lz - 0.035, 0.035, 0.42, lz + 0.035, Geo.METAL); // handle post
            g.box(-0.20, 0.38, lz - 0.03, 0.20, 0.44, lz + 0.03, Geo.GRIP);      // grip bar
        }
        g.pop();
    }

    private static void carousel(Geo g, double a) {
        // Unlike the other builders, the carousel angle is in degrees.
        g.push(); g.rotY(Math.toRadians(-a));
        double R = 2.35, eaveY = 0.30, m = 0.18;                                 // m = underside height of the disc
        int sectors = 24;
        for (int i = 0; i < sectors; i++) {                                      // platform disc, planar UVs from the disc swatch
            double t0 = 2 * Math.PI * i / sectors, t1 = 2 * Math.PI * (i + 1) / sectors;
            double x0 = Math.cos(t0) * R, z0 = Math.sin(t0) * R, x1 = Math.cos(t1) * R, z1 = Math.sin(t1) * R;
            // Each sector is a triangle sent as a quad whose first and last corners are both the
            // centre. The UVs follow that same corner order.
            float[] uv = {discU(0), discV(0), discU(x1), discV(z1), discU(x0), discV(z0), discU(0), discV(0)};
            g.flatUv(0, 0, x1, z1, x0, z0, 0, 0, eaveY, uv, true);   // top, upward normal
            // Passing false reverses the winding, so the underside faces down.
            g.flatUv(0, 0, x1, z1, x0, z0, 0, 0, m, uv, false);              // underside
            // The rim quad is one chord wide: 2 * 2.35 * sin(π/24) ≈ 0.61. It is eaveY - m = 0.12
            // tall. Because the sector count is even, red and yellow still alternate at the seam.
            g.face(x1, eaveY, z1, x1, m, z1, x0, m, z0, x0, eaveY, z0,
                    (x0 + x1) / 2, 0, (z0 + z1) / 2, Math.hypot(x1 - x0, z1 - z0), eaveY - m,
                    (i % 2 == 0) ? Geo.RED : Geo.YELLOW);                          // rim
        }
        g.box(-0.24, eaveY, -0.24, 0.24, 1.05, 0.24, Geo.RED);                // centre mast
        g.box(-0.30, 1.05, -0.30, 0.30, 1.12, 0.30, Geo.METAL);               // head band
        for (int i = 0; i < 4; i++) {                                            // handle frames
            g.push(); g.rotY(Math.PI / 2 * i);
            g.box(-0.035, 0.90, 0.24, 0.035, 0.96, 2.18, Geo.METAL);          // upper arm
            g.box(-0.040, eaveY, 2.12, 0.040, 0.955, 2.20, Geo.METAL);    // outer post
            g.box(-0.035, 0.60, 0.24, 0.035, 0.65, 2.15, Geo.METAL);          // lower stay → mast
            g.pop();
        }
        for (int i = 0; i < 4; i++) {                                            // seats
            // Seat angles are taken at rotation 0. The outer rotY(-a) already turns them with the
            // disc.
            double sa = Math.toRadians(CarouselEntity.seatAngle(i, 0));
            g.push(); g.rotY(Math.PI / 2 - sa);
            g.box(-0.24, eaveY, 1.33, 0.24, 0.42, 1.77, i % 2 == 0 ? Geo.BLUE : Geo.GREEN);
            g.pop();
        }
        g.pop();
    }

    /** Local (x,z) -> atlas texel in the disc swatch. */
    private static float discU(double x) { return (float) (Geo.DISC.px() + (x / 2.4 * 0.5 + 0.5) * Geo.DISC.size()); }
    /**
     * Maps -2.4..2.4 onto the 64px swatch. At R = 2.35 the edge lands about 63.3 texels in, so the
     * disc stays inside the swatch.
     */
    private static float discV(double z) { return (float) (Geo.DISC.py() + (z / 2.4 * 0.5 + 0.5) * Geo.DISC.size()); }

    private static void springRider(Geo g, double a, LeisureProperties.RiderFigure figure) {
        double top = 0.28, amp = 0.13, tile = 0.035, pitch = 0.05;
        int coils = 6;
        for (int i = 0; i < coils; i++) {                                        // four strips form each square coil
            // t runs from 1/12 to 11/12, so coil heights run from about 0.069 to 0.261.
            double t = (i + 0.5) / coils, y = pitch + t * (top - pitch);
            // Each coil tilts in proportion to its height: the lowest by 0.075a and the highest by
            // 0.825a. The spring therefore bends toward the full tilt of the figure.
            g.push(); g.translate(0, y, 0); g.rotX(-a * t * 0.9);
            g.box(-amp, -0.02, -amp, amp, 0.02, -amp + tile, Geo.SPRING);      // -z face
            g.box(-amp, -0.02, amp - tile, amp, 0.02, amp, Geo.SPRING);     // +z face
            // The x strips are shortened by one tile at each end so they do not overlap the z
            // strips.
            g.box(-amp, -0.02, -amp + tile, -amp + tile, 0.02, amp - tile, Geo.SPRING); // -x
            g.box(amp - tile, -0.02, -amp + tile, amp, 0.02, amp - tile, Geo.SPRING);    // +x
            g.pop();
        }
        g.push(); g.translate(0, top, 0); g.rotX(-a);                            // figure topmost, rocking with it
        g.box(-0.10, 0.0, -0.10, 0.10, 0.06, 0.10, Geo.METAL);
        switch (figure) {
            case DUCK -> duck(g);
            case MOTORBIKE -> motorbike(g);
            // Any figure other than DUCK or MOTORBIKE is drawn as the horse.
            default -> horse(g);
        }
        g.pop();
    }

    /** Wooden horse: body, head, mane stripe, saddle. */
    private static void horse(Geo g) {
        double s = 0.58;                                                         // seat-top height above pivot
        g.box(-0.15, 0.20, -0.36, 0.15, s - 0.05, 0.26, Geo.HORSE);          // body
        g.box(-0.12, 0.10, -0.20, 0.12, 0.20, 0.12, Geo.HORSE);                 // belly block
        g.box(-0.16, s - 0.05, -0.20, 0.16, s, 0.08, Geo.RED);             // saddle / skirt
        g.box(-0.10, s - 0.12, 0.16, 0.10, s + 0.28, 0.32, Geo.HORSE);       // neck
        g.box(-0.11, s + 0.16, 0.20, 0.11, s + 0.34, 0.52, Geo.HORSE);       // head
        g.box(-0.035, s + 0.06, 0.12, 0.035, s + 0.40, 0.22, Geo.MANE);    // mane stripe
        g.box(-0.10, s + 0.34, 0.24, -0.04, s + 0.42, 0.30, Geo.HORSE);       // ears
        g.box(0.04, s + 0.34, 0.24, 0.10, s + 0.42, 0.30, Geo.HORSE);
        g.box(-0.115, s + 0.25, 0.36, 0.115, s + 0.29, 0.42, Geo.EYE);  // eyes
        g.box(-0.26, s + 0.20, 0.27, 0.26, s + 0.24, 0.31, Geo.GRIP);        // handle
        // The corners are given top-first and box() reorders them. The same holds for the
        // negative-side footrests, where x0 > x1.
        g.box(-0.04, s - 0.02, -0.44, 0.04, s - 0.30, -0.36, Geo.MANE);   // tail
        for (int s2 = -1; s2 <= 1; s2 += 2) g.box(s2 * 0.15, 0.28, -0.05, s2 * 0.24, 0.31, 0.03, Geo.METAL); // footrests
    }

    /** Duck: body, tail, neck and head, flat beak. */
    private static void duck(Geo g) {
        double s = 0.58;
        g.box(-0.17, 0.14, -0.34, 0.17, s - 0.04, 0.24, Geo.DUCK);           // body
        g.box(-0.13, s - 0.20, -0.44, 0.13, s + 0.02, -0.30, Geo.DUCK);         // tail bob
        g.box(-0.15, s - 0.04, -0.20, 0.15, s, 0.06, Geo.BLUE);          // seat
        g.box(-0.12, s - 0.10, 0.14, 0.12, s + 0.34, 0.36, Geo.DUCK);        // neck
        g.box(-0.08, s + 0.14, 0.36, 0.08, s + 0.22, 0.52, Geo.ORANGE); // beak
        g.box(-0.125, s + 0.22, 0.24, 0.125, s + 0.27, 0.30, Geo.EYE);  // eye
        g.box(-0.24, s + 0.10, 0.18, 0.24, s + 0.14, 0.22, Geo.GRIP);        // handle
        for (int s2 = -1; s2 <= 1; s2 += 2) g.box(s2 * 0.17, 0.30, -0.22, s2 * 0.20, s - 0.10, 0.12, Geo.ORANGE); // side strips
    }

    /** Motorbike: red frame, tires, yellow headlight, handlebars. */
    private static void motorbike(Geo g) {
        double s = 0.58;
        g.box(-0.10, 0.22, -0.30, 0.10, s - 0.06, 0.30, Geo.RED);            // frame
        g.box(-0.13, s - 0.06, -0.26, 0.13, s, 0.04, Geo.BLACK);        // seat
        g.box(-0.12, s - 0.10, 0.04, 0.12, s + 0.04, 0.26, Geo.RED);            // fuel tank
        g.box(-0.05, 0.02, -0.46, 0.05, 0.36, -0.20, Geo.TIRE);        // rear tire
        g.box(-0.05, 0.02, 0.24, 0.05, 0.36, 0.50, Geo.TIRE);          // front tire
        g.box(-0.03, 0.30, 0.30, 0.03, s + 0.16, 0.36, Geo.CHROME); // steering post
        g.box(-0.28, s + 0.14, 0.31, 0.28, s + 0.18, 0.35, Geo.GRIP);        // handlebars
        g.box(-0.07, s + 0.02, 0.36, 0.07, s + 0.14, 0.42, Geo.YELLOW); // headlight
        g.box(-0.06, 0.12, -0.32, 0.06, 0.20, -0.10, Geo.CHROME);       // exhaust
        for (int s2 = -1; s2 <= 1; s2 += 2) g.box(s2 * 0.10, 0.26, -0.04, s2 * 0.22, 0.29, 0.04, Geo.METAL); // footpegs
    }
}

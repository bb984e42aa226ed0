/*
 * Builds a block shape for ids that match a fixed vehicle naming pattern, or returns null when the
 * id, the shape map or the chosen box list does not apply. Boxes are picked by horizontal facing,
 * falling back to the "all" entry. Each box is clamped along the vehicle's sideways axis to
 * SIDE_MIN..SIDE_MAX pixels, dropped if that empties it, and scaled from pixels to block units
 * before all boxes are unioned.
 */
package de.quavero.dtc.biomes.compat;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DtcVehicleShapes {
    static final double SIDE_MIN = -12.0D, SIDE_MAX = 28.0D;
    static final Pattern VEHICLE = Pattern.compile("(front|rear)_?[a-z]+_sedan|(front|rear)[a-z]+sedan|(discard_?)?[a-z]+_?jeep_[12]|(discard_?)?[a-z]+van_[12]|(discard)?[a-z]+(stationwagon|pickuptruck)|discard[a-z]+car_[12]|(discard)?policecar_[1-4]|taxi_[12]|greentravelcar|greywagon");

    private DtcVehicleShapes() {}

    static boolean vehicle(String id) {
        return id != null && VEHICLE.matcher(id).matches();
    }

    public static VoxelShape aligned(String id, String horizontalFacing, Map<String, double[][]> shapes) {
        if (!vehicle(id) || shapes == null || shapes.isEmpty())
            return null;
        double[][] boxes = shapes.get(horizontalFacing);
        if (boxes == null)
            boxes = shapes.get("all");
        if (boxes == null || boxes.length == 0)
            return null;
        // East or west facing clamps z (index 2), any other facing clamps x (index 0); for
        // example, north with x from -20 to 40 becomes -12 to 28, which is -0.75 to 1.75 blocks.
        int axis = "east".equals(horizontalFacing) || "west".equals(horizontalFacing) ? 2 : 0;
        VoxelShape result = Shapes.empty();
        for (double[] box : boxes) {
            // One malformed box discards the whole shape rather than returning part of it.
            if (box == null || box.length < 6)
                return null;
            // The clamp writes into a copy, so the caller's arrays keep their values.
            double[] shape = box.clone();
            shape[axis] = Math.max(shape[axis], SIDE_MIN);
            shape[axis + 3] = Math.min(shape[axis + 3], SIDE_MAX);
            if (shape[axis] >= shape[axis + 3])
                continue;
            result = Shapes.or(result, Shapes.box(shape[0] / 16.0D, shape[1] / 16.0D, shape[2] / 16.0D, shape[3] / 16.0D, shape[4] / 16.0D, shape[5] / 16.0D));
        }
        return result.optimize();
    }
}

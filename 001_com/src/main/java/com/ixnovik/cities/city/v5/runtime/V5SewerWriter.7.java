package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5Geometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class V5SewerWriter {
    public record Room(boolean lower, String kind, int x0, int z0, int w, int d) {}

    final int w, h;
    private final long seed;
    final Level upper, lower;
    /**
     * Keys are cell indices x + z * w on the map grid.
     */
    private final Map<Integer, String> streetShafts = new HashMap<>(), levelLinks = new HashMap<>();
    private final List<Chamber> lowerHalls = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    /**
     * A key present here marks a cell that the soft-layer walk always treats as open.
     */
    private final Map<Integer, Integer> softCell = new HashMap<>();

    record Chamber(String kind, int x0, int z0, int w, int d) {
    }

    /** Lays out the lower level: a node grid joined by corridors, halls and rooms, links to the upper level, then decoration. */
    private void planLower() {
        Level L = lower;
        Random random = new Random(seed ^ 0x6b6174616bL);
        int margin = 26, spacing = 16;
        // There are always at least two nodes per axis, spaced 16 apart from a 26 margin. For w =
        // 180 this gives (180 - 52) / 16 + 1 = 9 columns, at x = 26.5 to 154.5.
        int columns = Math.max(2, (w - margin * 2) / spacing + 1);
        int rows = Math.max(2, (h - margin * 2) / spacing + 1);
        V5Geometry.P[] nodes = new V5Geometry.P[columns * rows];
        boolean[] ok = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            int index = column + row * columns;
            nodes[index] = new V5Geometry.P(margin + column * spacing + .5, margin + row * spacing + .5);
            ok[index] = areaInside((int) Math.floor(nodes[index].x()) - 4, (int) Math.floor(nodes[index].z()) - 4, 9, 9);
        }
        int centerColumn = columns / 2, centerRow = rows / 2;
        boolean[] columnMajor = new boolean[columns], rowMajor = new boolean[rows];
        for (int column = 0; column < columns; column++)
            columnMajor[column] = column == 0 || column == columns - 1 || Math.floorMod(column - centerColumn, 3) == 0;
        for (int row = 0; row < rows; row++)
            rowMajor[row] = row == 0 || row == rows - 1 || Math.floorMod(row - centerRow, 4) == 0;
        List<int[]> candidates = new ArrayList<>();
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++) {
                int index = column + row * columns;
                if (!ok[index])
                    continue;
                // Horizontal links exist only on major rows, vertical links only on major columns.
                if (column + 1 < columns && rowMajor[row] && ok[index + 1]
                        && linkInside(nodes[index], nodes[index + 1]))
                    candidates.add(new int[]{index, index + 1});
                if (row + 1 < rows && columnMajor[column] && ok[index + columns]
                        && linkInside(nodes[index], nodes[index + columns]))
                    candidates.add(new int[]{index, index + columns});
            }
        boolean[] anchored = new boolean[columns * rows];
        int anchor = -1;
        // The anchor search starts at the centre node and scans forward in index order only. If no
        // usable major-line node is found there, the whole lower level is skipped.
        for (int index = centerColumn + centerRow * columns; index < columns * rows && anchor < 0; index++)
            if (ok[index] && (columnMajor[index % columns] || rowMajor[index / columns]))
                anchor = index;
        if (anchor >= 0) {
            anchored[anchor] = true;
            boolean grew = true;
            // Growth loop. The inner loop repeats passes over the unordered edge list until no
            // edge has exactly one anchored end. Then one unanchored major-line node beside an
            // anchored node gets a bridging edge, and the fill runs again. It stops when no such
            // node is left.
            while (grew) {
                grew = false;
                boolean again = true;
                while (again) {
                    again = false;
                    for (int[] edge : candidates)
                        if (anchored[edge[0]] != anchored[edge[1]]) {
                            anchored[edge[0]] = anchored[edge[1]] = true;
                            again = true;
                        }
                }
                for (int index = 0; index < columns * rows && !grew; index++) {
                    if (anchored[index] || !ok[index]
                            || !(columnMajor[index % columns] || rowMajor[index / columns]))
                        continue;
                    for (int neighbour : neighbours(index, columns, rows))
                        if (anchored[neighbour] && linkInside(nodes[index], nodes[neighbour])) {
                            // Bridging edges keep the smaller index first, like grid edges, and
                            // may run along a non-major line.
                            candidates.add(new int[]{Math.min(index, neighbour), Math.max(index, neighbour)});
                            grew = true;
                            break;
                        }
                }
            }
            // Only edges inside the anchor's network remain, so every corridor carved below
            // connects to it.
            candidates.removeIf(edge -> !anchored[edge[0]] || !anchored[edge[1]]);
            int[] degree = new int[columns * rows];
            for (int[] edge : candidates) {
                degree[edge[0]]++;
                degree[edge[1]]++;
                // A corridor is major only when both ends lie on the centre row or both on the
                // centre column. Major corridors are wider and taller and are never curved.
                boolean major = edge[0] / columns == centerRow && edge[1] / columns == centerRow
                        || edge[0] % columns == centerColumn && edge[1] % columns == centerColumn;
                boolean curve = !major && random.nextInt(100) < 20;
                line(L, lPath(nodes[edge[0]], nodes[edge[1]]), major ? 2.5 : 1.5, curve ? .5 : -1,
                        major ? 5 : 4, (byte) 4);
            }
            // The list repeats four types, so the cycling type index hands those out more often.
            String[] roomTypes = {
                "gruft", "zisterne", "ueberlebendenlager", "schmugglerlager", "labor", "funkraum",
                "lazarett", "einsturzhalle", "pilzkeller", "kapelle",
                "gruft", "ueberlebendenlager", "zisterne", "schmugglerlager"};
            List<Integer> smallJunctions = new ArrayList<>(), hubJunctions = new ArrayList<>();
            for (int index = 0; index < columns * rows; index++)
                if (anchored[index] && degree[index] >= 3)
                    hubJunctions.add(index);
                else if (anchored[index] && degree[index] == 2)
                    smallJunctions.add(index);
            Collections.shuffle(hubJunctions, random);
            Collections.shuffle(smallJunctions, random);
            // Hubs go first, so junctions with three or more corridors get rooms before plain
            // corners. Dead ends are left for crates.
            smallJunctions.addAll(0, hubJunctions);
            List<int[]> placedRooms = new ArrayList<>();
            int typeIndex = 0;
            List<Integer> centralHallNodes = new ArrayList<>();
            // The centre node can appear twice, here and among the hubs. The 44-cell spacing check
            // skips the second copy.
            for (int column : new int[]{centerColumn - 3, centerColumn, centerColumn + 3})
                if (column >= 0 && column < columns && anchored[column + centerRow * columns])
                    centralHallNodes.add(column + centerRow * columns);
            centralHallNodes.addAll(hubJunctions);
            for (int index : centralHallNodes) {
                if (lowerHalls.size() >= 5)
                    break;
                V5Geometry.P node = nodes[index];
                boolean far = true;
                for (Chamber hall : lowerHalls)
                    if (Math.hypot(hall.x0() + hall.w() / 2.0 - node.x(), hall.z0() + hall.d() / 2.0 - node.z()) < 44)
                        far = false;
                if (!far)
                    continue;
                // Central-row halls are 29 or 33 wide, other halls 25, 29 or 33. Depth is 19, 22
                // or 25.
                int width = (index / columns == centerRow && Math.abs(index % columns - centerColumn) <= 3)
                        ? 29 + random.nextInt(2) * 4 : 25 + random.nextInt(3) * 4,
                        depth = 19 + random.nextInt(3) * 3;
                int x0 = (int) Math.floor(node.x()) - (width >> 1), z0 = (int) Math.floor(node.z()) - (depth >> 1);
                // A hall needs 4 cells to the map edge and a 2-cell ring inside the usable area.
                if (x0 < 4 || z0 < 4 || x0 + width > w - 4 || z0 + depth > h - 4
                        || !areaInside(x0 - 2, z0 - 2, width + 4, depth + 4))
                    continue;
                rect(L, x0, z0, width, depth, 9, (byte) 5);
                // Hall kinds cycle by count: cistern, base, old, then cistern again.
                lowerHalls.add(new Chamber((new String[]{"halle_zisterne", "halle_basis", "halle_alt"})[lowerHalls.size() % 3], x0, z0, width, depth));
                // Row layout: node x, node z, x0, z0, width, depth, type index. A type of -1 marks
                // a hall and is dropped from the room list below.
                placedRooms.add(new int[]{(int) node.x(), (int) node.z(), x0, z0, width, depth, -1});
            }
            int[][] measures = {{13, 11}, {15, 11}, {15, 13}, {17, 13}, {19, 13}, {19, 15}, {21, 15}, {15, 15}};
            for (int index : smallJunctions) {
                if (typeIndex >= 40)
                    break;
                V5Geometry.P node = nodes[index];
                boolean free = true;
                for (int[] other : placedRooms)
                    if (Math.hypot(other[0] - node.x(), other[1] - node.z()) < 30)
                        free = false;
                if (!free)
                    continue;
                int[] measure = measures[random.nextInt(measures.length)];
                int kw = measure[0], kd = measure[1];
                int x0 = (int) Math.floor(node.x()) - (kw >> 1), z0 = (int) Math.floor(node.z()) - (kd >> 1);
                // A room must stay at least 4 cells clear of every hall rectangle.
                for (Chamber hall : lowerHalls)
                    if (x0 < hall.x0() + hall.w() + 4 && hall.x0() < x0 + kw + 4
                            && z0 < hall.z0() + hall.d() + 4 && hall.z0() < z0 + kd + 4)
                        free = false;
                if (!free || !areaInside(x0 - 2, z0 - 2, kw + 4, kd + 4))
                    continue;
                // Rooms of 190 cells or more get height 7, for example 19 x 13 = 247. Smaller ones
                // such as 15 x 11 = 165 get 6.
                rect(L, x0, z0, kw, kd, kw * kd >= 190 ? 7 : 6, (byte) 5);
                placedRooms.add(new int[]{(int) node.x(), (int) node.z(), x0, z0, kw, kd, typeIndex % roomTypes.length});
                typeIndex++;
            }
            placedRooms.removeIf(other -> other[6] < 0);
            for (int[] other : placedRooms)
                rooms.add(new Room(true, roomTypes[other[6]], other[2], other[3], other[4], other[5]));
            List<Integer> shaftCandidates = new ArrayList<>();
            for (int index = 0; index < w * h; index++)
                if (upper.kind[index] == 1 && !upper.channel[index] && upper.style[index] == 0
                        && upper.byWall(index) && !upper.props.containsKey(index) && !streetShafts.containsKey(index))
                    shaftCandidates.add(index);
            Collections.shuffle(shaftCandidates, random);
            List<int[]> coveredPoints = new ArrayList<>();
            for (int index : shaftCandidates) {
                if (levelLinks.size() >= 10)
                    break;
                int x = index % w, z = index / w;
                boolean far = true;
                for (int[] point : coveredPoints)
                    if (Math.hypot(point[0] - x, point[1] - z) < 55)
                        far = false;
                // First pass: up to ten links, each at least 55 cells from any earlier link.
                if (far && addLink(L, index, nodes, anchored, 30)) coveredPoints.add(new int[]{x, z});
            }
            for (int index : shaftCandidates) {
                // The stair count is re-read on every candidate, so placement stops at four
                // stairs.
                if (stairBottoms(false).size() >= 4)
                    break;
                levelStair(L, index, nodes, anchored);
            }
            boolean[][] reachable = joinedWalk();
            for (int index : shaftCandidates)
                if (!reachable[0][index] && !levelLinks.containsKey(index) && upper.walkable(index % w, index / w)
                        && addLink(L, index, nodes, anchored, 48)) {
                    // Reachability is recomputed after each added link, so one link can cover many
                    // later candidates.
                    reachable = joinedWalk();
                }
            for (int index : levelLinks.keySet()) {
                clearWallPartsAround(upper, index % w, index / w);
            }
            // The link fix-ups below run after walls(L), so their kind, height and style for these
            // cells are the ones that remain.
            walls(L);
            for (Map.Entry<Integer, String> entry : levelLinks.entrySet()) {
                int cell = entry.getKey();
                String direction = entry.getValue();
                // The reopened cell is the neighbour opposite the link's direction. East at (10,
                // 20) gives (9, 20), and north gives the cell one row further (+w).
                int clear = cell + (direction.equals("east") ? -1 : direction.equals("west") ? 1 : 0)
                        + (direction.equals("south") ? -1 : direction.equals("north") ? 1 : 0) * w;
                L.kind[clear] = 2;
                L.height[clear] = (byte) Math.max(4, L.height[cell]);
                L.style[clear] = 4;
                L.channel[cell] = false;
                L.props.remove(cell);
            }
            for (int[] other : placedRooms)
                markDoors(L, other[2], other[3], other[4], other[5]);
            for (Chamber hall : lowerHalls)
                markDoors(L, hall.x0(), hall.z0(), hall.w(), hall.d());
            machinesLower(L, placedRooms, roomTypes);
            int hallNumber = 0;
            for (Chamber hall : lowerHalls) {
                hallNumber++;
                List<Integer> hallSeats = wallSide(L, hall.x0(), hall.z0(), hall.w(), hall.d());
                if (hall.kind().equals("halle_zisterne")) {
                    pillars(L, hall, V5Decor.mc("deepslate_bricks"), V5Decor.mc("chiseled_deepslate"));
                    // Cistern channels fill the hall interior inset by 3 on each side, on bare
                    // floor only.
                    for (int z = hall.z0() + 3; z < hall.z0() + hall.d() - 3; z++)
                        for (int x = hall.x0() + 3; x < hall.x0() + hall.w() - 3; x++) {
                            int index = x + z * w;
                            if (inside(x, z) && L.kind[index] == 1 && !L.props.containsKey(index))
                                L.channel[index] = true;
                        }
                }
                if (hall.kind().equals("halle_alt"))
                    pillars(L, hall, V5Decor.mc("deepslate_bricks"), V5Decor.mc("chiseled_deepslate"));
                // Cells holding a prop inside the hall, pillars included, lose their channel.
                for (int z = hall.z0(); z < hall.z0() + hall.d(); z++)
                    for (int x = hall.x0(); x < hall.x0() + hall.w(); x++) {
                        int index = x + z * w;
                        if (inside(x, z) && L.props.containsKey(index) && L.props.get(index).length > 0)
                            L.channel[index] = false;
                    }
                if (hall.kind().equals("halle_basis"))
                    survivorBase(L, hall, hallSeats, 2200 + hallNumber);
                if (hall.kind().equals("halle_alt")) {
                    pumpSet(L, hall.x0() + 2, hall.z0(), "north", true);
                    pumpSet(L, hall.x0() + hall.w() - 3, hall.z0(), "north", true);
                    islands(L, hall.x0(), hall.z0(), hall.w(), hall.d(), "maschinen", 40, 2300 + hallNumber);
                    furnishZc(L, hallSeats, new String[]{
                            "sui_shi_dui", "sfz_gangguandui", "electric_box_1",
                            "sfz_shuiniguan", "deadpmc_2"}, 4, 2000 + hallNumber);
                }
                wheels(L, hall.x0(), hall.z0(), hall.w(), hall.d(), 5, 2100 + hallNumber);
                lights(L, hallSeats, 3, "soul_lantern");
            }
            furnishLower(L, placedRooms, roomTypes, random);
            for (int[] edge : candidates) {
                life(L, lPath(nodes[edge[0]], nodes[edge[1]]), 1000 + edge[0] * 31L + edge[1],
                        random.nextInt(4) == 0, "soul_lantern", 7);
            }
            for (int index = 0; index < columns * rows; index++) {
                // Dead ends get one crate on the first free floor cell among the node cell and the
                // two cells east of it. The crate type depends only on position, with a barrel as
                // fallback.
                if (!anchored[index] || degree[index] != 1)
                    continue;
                int ex = (int) Math.floor(nodes[index].x()), ez = (int) Math.floor(nodes[index].z());
                for (int dx = 0; dx <= 2; dx++) {
                    int place = (ex + dx) + ez * w;
                    if (inside(ex + dx, ez) && L.kind[place] == 1
                            && !L.channel[place] && !L.props.containsKey(place)) {
                        long crateSeed = hash(ex, ez, 77);
                        String[] crate = {"woodencrate", "weaponbox", "ammunitionbox", "medicalbox", "knapsack", "remains_4", "toolbox", "luggage"};
                        BlockState box = V5Decor.prop(crate[pick(crateSeed, crate.length)], "south");
                        L.props.put(place, column(box != null ? box : V5Decor.mc("barrel", "facing", "up")));
                        break;
                    }
                }
            }
            // At most three collapses, each junction with a 1-in-20 chance, in index order.
            for (int index = 0, collapsed = 0; index < columns * rows && collapsed < 3; index++)
                if (anchored[index] && degree[index] >= 2 && random.nextInt(20) == 0) {
                    collapse(L, nodes[index]);
                    collapsed++;
                }
            installations(L, false);
            litter(L, false);
            settle(L);
            overgrowth(L, false);
            unblock(L, new ArrayList<>(levelLinks.keySet()));
            List<Integer> sources = new ArrayList<>(levelLinks.keySet());
            sources.addAll(stairBottoms(false));
            pockets(L, sources);
        }
    }

    private static boolean walkThrough(BlockState state) {
        return state.isAir() || state.is(Blocks.VINE) || state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.COBWEB)
                || state.is(Blocks.HANGING_ROOTS) || state.is(Blocks.MOSS_CARPET)
                || state.getBlock() instanceof CarpetBlock || state.getBlock() instanceof CandleBlock
                || state.is(Blocks.BROWN_MUSHROOM) || state.is(Blocks.RED_MUSHROOM)
                || state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN) || state.is(Blocks.SKELETON_SKULL);
    }

    /**
     * A cell counts as blocked when it is reserved, holds an empty prop array, or has a solid
     * state in one of its first two prop layers. A soft-layer cell is never blocked, and that
     * check comes before the reserved check.
     */
    private boolean blocked(Level L, int index, boolean softLayer) {
        if (softLayer && softCovers(L, index))
            return false;
        if (L.reserved.contains(index))
            return true;
        BlockState[] props = L.props.get(index);
        if (props == null)
            return false;
        if (props.length == 0)
            return true;
        // Only layers 0 and 1 can block. A layer is passable if it is null or walk-through, if it
        // is layer 0 on a flat cell, or if it is marked thin.
        for (int k = 0; k < Math.min(2, props.length); k++) {
            BlockState state = props[k];
            if (state == null || walkThrough(state))
                continue;
            if (k == 0 && L.flat.contains(index))
                continue;
            // The key packs cell and layer as index * 16 + k in long arithmetic, so index 100,
            // layer 1 gives 1601, and large indices cannot overflow int.
            if (L.thin.contains(index * 16L + k))
                continue;
            return true;
        }
        return false;
    }

    private boolean softCovers(Level L, int index) {
        return softCell.containsKey(index);
    }

    /**
     * Breadth-first search over floor cells (kind 1) through the four index neighbours. Starts
     * that are not floor are skipped and duplicate starts are queued once. Start cells are not
     * tested with blocked, so a blocked start still spreads.
     */
    private boolean[] walk(Level L, List<Integer> starts, boolean softLayer) {
        boolean[] seen = new boolean[w * h];
        var queue = new ArrayDeque<Integer>();
        for (int start : starts)
            if (L.kind[start] == 1 && !seen[start]) {
                seen[start] = true;
                queue.add(start);
            }
        while (!queue.isEmpty()) {
            int index = queue.poll();
            for (int dest : new int[]{index - 1, index + 1, index - w, index + w})
                if (dest >= 0 && dest < w * h && !seen[dest] && L.kind[dest] == 1
                        && !blocked(L, dest, softLayer)) {
                    seen[dest] = true;
                    queue.add(dest);
                }
        }
        return seen;
    }

}

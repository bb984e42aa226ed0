package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Places the story's scenes in the town. Scenes bind to space as follows:
 *
 *   roles   — near buildings whose id names the role ("hospital_1",
 *             "zeughaus", "fernmelde"…);
 *   themed  — inside a named filler (cemetery → grave, sportplatz → camp,
 *             park → picnic and drop);
 *   generic — claimed from the nearest suitable open filler within reach,
 *             splitting a field around the claim so the rest stays a filler.
 */
final class V6Story {

    private V6Story() {}

    static List<V5TownPlan.Scene> place(V6Town town, List<V5TownPlan.Lot> lots,
                                        List<V5TownPlan.Filler> fillers) {
        List<V5TownPlan.Scene> scenes = new ArrayList<>();

        // checkpoint — a little way inside each town entrance
        for (V6Shape.Gate gate : town.shape.entrances()) {
            take(town, fillers, scenes, "checkpoint",
                    gate.point().plus(gate.inward().times(70 + town.rng.nextInt(40))),
                    90, 12);
        }

        // lazarett and heli — near the hospital (megaklinik first)
        P hospital = centreOf(lots, "megaklinik");
        if (hospital == null) {
            hospital = centreOf(lots, "hospital_1");
        }
        if (hospital != null) {
            take(town, fillers, scenes, "lazarett", hospital, 160, 12);
            take(town, fillers, scenes, "heli", hospital, 200, 13);
        }

        // grab — a grave inside the cemetery, with a fire nearby
        V5TownPlan.Filler cemetery = filler(fillers, "friedhof");
        if (cemetery != null) {
            double alongC = along(cemetery);
            // A quarter of the way along, three quarters of the way back from the front.
            scenes.add(scene("grab", local(cemetery, alongC / 4, depth(cemetery) * 0.75), 10));
            take(town, fillers, scenes, "feuer", centre(cemetery), 200, 8);
        }

        // camp — in the middle of the sportplatz
        V5TownPlan.Filler sport = filler(fillers, "sportplatz");
        if (sport != null) {
            scenes.add(scene("camp", centre(sport), 13));
        }

        // gefecht — open ground near the armory, else near the trader
        P armory = centreOf(lots, "zeughaus");
        if (armory == null) {
            armory = centreOf(lots, "trader");
        }
        if (armory != null) {
            take(town, fillers, scenes, "gefecht", armory, 160, 11);
        }

        // bus — by the school
        P school = centreOf(lots, "schule");
        if (school != null) {
            take(town, fillers, scenes, "bus", school, 140, 10);
        }

        // funk — near the fernmelde building, else the observatory
        P fernmelde = centreOf(lots, "fernmelde");
        if (fernmelde == null) {
            fernmelde = centreOf(lots, "observatorium");
        }
        if (fernmelde != null) {
            take(town, fillers, scenes, "funk", fernmelde, 160, 9);
        }

        // a picnic and a drop scene at either end of the park
        V5TownPlan.Filler park = filler(fillers, "park");
        if (park != null) {
            scenes.add(scene("picknick", local(park, along(park) * 0.2, depth(park) / 2.0), 7));
            scenes.add(scene("abwurf", local(park, along(park) * 0.8, depth(park) / 2.0), 9));
        }

        // garten · wohnmobil · hochsitz — per tile by its role: gardens in
        // residential tiles, camper and tree stand in land tiles
        for (int i = 0; i < town.shape.tiles().size(); i++) {
            // tileRole and hub are indexed per tile, in the same order as shape.tiles().
            String role = town.tileRole[i];
            P hub = town.hub[i];
            if (role.equals("wohnen") || role.equals("villen")) {
                take(town, fillers, scenes, "garten", hub, 260, 11);
            }
            if (role.equals("land")) {
                take(town, fillers, scenes, "wohnmobil", hub, 260, 10);
                take(town, fillers, scenes, "hochsitz", hub, 320, 7);
            }
        }

        return scenes;
    }

    // ────────────────────────────────────────────────────────── primitives

    static V5TownPlan.Filler filler(List<V5TownPlan.Filler> fillers, String kind) {
        // The first filler of that kind in list order wins. Null when none exists.
        for (V5TownPlan.Filler f : fillers) {
            if (f.kind().equals(kind)) {
                return f;
            }
        }
        return null;
    }

    static P centre(V5TownPlan.Filler f) {
        return new P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0);
    }

    /** extent parallel to the filler's front */
    static int along(V5TownPlan.Filler f) {
        // A front facing N or S runs along x, so the along extent is the width.
        return (f.facing().dz != 0) ? f.w() : f.h();
    }

    /** extent away from the filler's front */
    static int depth(V5TownPlan.Filler f) {
        return (f.facing().dz != 0) ? f.h() : f.w();
    }

    /** a point at `a` along and `b` deep from the filler's front corner */
    static P local(V5TownPlan.Filler f, double a, double b) {
        return switch (f.facing()) {
            case N -> new P(f.x0() + a, f.z0() + b);
            case S -> new P(f.x0() + f.w() - a, f.z0() + f.h() - b);
            // Under W and E the along offset moves in z and the depth in x.
            case W -> new P(f.x0() + b, f.z0() + f.h() - a);
            case E -> new P(f.x0() + f.w() - b, f.z0() + a);
        };
    }

    static V5TownPlan.Scene scene(String id, P p, int planRadius) {
        return new V5TownPlan.Scene(id, p.x(), p.z(), planRadius);
    }

    static P centreOf(List<V5TownPlan.Lot> lots, String tag) {
        for (V5TownPlan.Lot l : lots) {
            // A substring match takes the first lot whose id contains the tag, so "hospital_1"
            // also matches any longer id that starts with it.
            if (l.buildingId().contains(tag)) {
                return new P(l.x0() + l.w() / 2.0, l.z0() + l.h() / 2.0);
            }
        }
        return null;
    }

    static P centreOfFiller(List<V5TownPlan.Filler> fillers, String kind) {
        for (V5TownPlan.Filler f : fillers) {
            if (f.kind().equals(kind)) {
                return new P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0);
            }
        }
        return null;
    }

    /** filler kinds a scene may be seated in */
    static final Set<String> OPEN = Set.of(
            "brache", "garten_klein", "kleingarten", "camp", "acker", "weide", "wiese",
            "spielplatz", "basketball", "parkplatz", "lager", "schrott");

    /** seat a scene in the nearest open filler closer than `within` whose
     *  centre keeps more than 70 from every placed scene. Splittable fields
     *  are carved around the claim and their margins go back into the pool;
     *  if no filler qualifies, the scene is not placed. */
    static void take(V6Town town, List<V5TownPlan.Filler> fillers, List<V5TownPlan.Scene> scenes,
                     String id, P near, double within, int half) {
        V5TownPlan.Filler best = null;
        // Starting at `within` means only fillers strictly closer than it qualify.
        double bd = within;
        for (V5TownPlan.Filler f : fillers) {
            // A filler must fit the scene's diameter plus 2 on its short side, e.g. half 12 needs
            // at least 26 both ways.
            if (!OPEN.contains(f.kind()) || Math.min(f.w(), f.h()) < 2 * half + 2) {
                continue;
            }
            P pc = new P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0);
            double d = pc.dist(near);
            // Every scene already placed blocks, including those added directly without this
            // check, so the order of calls in place() decides who wins contested ground. With no
            // scenes yet, allMatch passes.
            if (d < bd && scenes.stream().allMatch(s -> Math.hypot(s.x() - pc.x(), s.z() - pc.z()) > 70)) {
                bd = d;
                best = f;
            }
        }
        if (best == null) {
            return;
        }
        // The claimed filler leaves the pool for good. Only carved margins return, so later calls
        // cannot reuse it.
        fillers.remove(best);
        // carve a square for the claim out of the field and keep the margins
        // that are at least 16 wide and deep as fillers
        int size = 16 * (int) Math.ceil((2 * half + 6) / 16.0);
        int a = along(best), d = depth(best);
        // only splittable fields with room for a margin are carved
        boolean carves = SPLITS.contains(best.kind())
                && (a >= size + 16 || d >= size + 16);
        if (!carves) {
            scenes.add(new V5TownPlan.Scene(id, best.x0() + best.w() / 2.0,
                    best.z0() + best.h() / 2.0, half));
            return;
        }
        // Clamping lets the claim span a field's full extent on a side shorter than `size`.
        int ca = Math.min(size, a), cd = Math.min(size, d);
        // Integer division puts any odd leftover unit in the right margin.
        int oa = (a - ca) / 2, od = 0; // claim in the middle along, at the near side depth
        int[] claim = rect(best, oa, od, ca, cd);
        scenes.add(new V5TownPlan.Scene(id, claim[0] + claim[2] / 2.0, claim[1] + claim[3] / 2.0, half));
        // the margins: left, right, and the far strip across
        int[][] strips = {{0, 0, oa, d}, {oa + ca, 0, a - oa - ca, d}, {oa, cd, ca, d - cd}};
        for (int[] s : strips) {
            // Margins under 16 in either direction are dropped, not returned as fillers.
            if (s[2] >= 16 && s[3] >= 16) {
                int[] r = rect(best, s[0], s[1], s[2], s[3]);
                fillers.add(new V5TownPlan.Filler(best.kind(), r[0], r[1], r[2], r[3], best.facing()));
            }
        }
    }

    /** kinds whose interior the story may carve a claim from */
    static final Set<String> SPLITS =
            Set.of("acker", "weide", "wiese", "brache", "kleingarten", "garten_klein");

    /** u/v rect (along-the-field coords) → world [x,z,w,h] under the filler's facing */
    static int[] rect(V5TownPlan.Filler f, int u, int v, int uW, int vW) {
        return switch (f.facing()) {
            case N -> new int[]{f.x0() + u, f.z0() + v, uW, vW};
            case S -> new int[]{f.x0() + f.w() - u - uW, f.z0() + f.h() - v - vW, uW, vW};
            // West and east fronts run along z, so the along and deep extents swap into h and w.
            case W -> new int[]{f.x0() + v, f.z0() + f.h() - u - uW, vW, uW};
            case E -> new int[]{f.x0() + f.w() - v - vW, f.z0() + u, vW, uW};
        };
    }
}

/*
 * Defines the fixed block-state recipe for a road: one of two driving families, plus sidewalk and
 * marking blocks shared by both, and turns that recipe into game-specific states. definition
 * builds a Definition whose StateSpec entries each pass a per-role allowlist. resolveOnce then
 * calls a caller-supplied StateResolver once per spec and packs the results into Resolved, which
 * picks full blocks or bottom slabs by half-step height and markings by colour. Every state is
 * named by a canonical string, so the checks and the fingerprint need no game classes.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Fixed Minecraft 26.1.2 block-state recipes for the Vanilla road profile.
 *
 * State identities are written as canonical strings (for example {@code minecraft:white_concrete})
 * so they do not depend on Minecraft classes.
 */
public final class VanillaRoadPalette {
    public static final int PALETTE_VERSION = 1;
    public static final String MINECRAFT_VERSION = "26.1.2";
    /**
     * Shared by every slab spec and by the allowlist, which compares with equals, so a slab spec
     * must carry exactly these two properties, no more and no fewer.
     */
    private static final Map<String, String> BOTTOM_SLAB_PROPERTIES = Map.of("type", "bottom", "waterlogged", "false");

    private VanillaRoadPalette() {}

    /**
     * Only the two driving blocks vary with the family; sidewalks and markings are the same for
     * both. The Definition constructor then checks the versions and that both driving specs match
     * the family.
     */
    public static Definition definition(DrivingFamily family) {
        Objects.requireNonNull(family, "Vanilla road family");
        return new Definition(
                PALETTE_VERSION, MINECRAFT_VERSION, family,
                new StateSpec(Role.DRIVING_FULL, family.fullBlockId(), Map.of()),
                new StateSpec(Role.DRIVING_BOTTOM_SLAB, family.bottomSlabId(), BOTTOM_SLAB_PROPERTIES),
                new StateSpec(Role.SIDEWALK_FULL, "minecraft:smooth_stone", Map.of()),
                new StateSpec(Role.SIDEWALK_BOTTOM_SLAB, "minecraft:smooth_stone_slab", BOTTOM_SLAB_PROPERTIES),
                new StateSpec(Role.WHITE_MARKING, "minecraft:white_concrete", Map.of()),
                new StateSpec(Role.YELLOW_MARKING, "minecraft:yellow_concrete", Map.of()));
    }

    /** Resolves every state of the definition once and rejects states the resolver does not know. */
    public static <S> Resolved<S> resolveOnce(Definition definition, StateResolver<S> resolver) {
        Objects.requireNonNull(definition, "Vanilla road palette definition");
        Objects.requireNonNull(resolver, "Vanilla road state resolver");
        // Resolves in the order of the Resolved components; the first unknown state throws and no
        // later state is resolved.
        return new Resolved<>(
                definition,
                required(resolver.resolve(definition.drivingFull()), definition.drivingFull()),
                required(resolver.resolve(definition.drivingBottomSlab()), definition.drivingBottomSlab()),
                required(resolver.resolve(definition.sidewalkFull()), definition.sidewalkFull()),
                required(resolver.resolve(definition.sidewalkBottomSlab()), definition.sidewalkBottomSlab()),
                required(resolver.resolve(definition.whiteMarking()), definition.whiteMarking()),
                required(resolver.resolve(definition.yellowMarking()), definition.yellowMarking()));
    }

    /**
     * Turns a null resolver answer into an IllegalArgumentException naming the canonical state,
     * e.g. minecraft:smooth_stone_slab[type=bottom,waterlogged=false], instead of the generic null
     * check in Resolved.
     */
    private static <S> S required(S state, StateSpec spec) {
        if (state == null) {
            throw new IllegalArgumentException("missing required Vanilla road state " + spec.canonicalState());
        }
        return state;
    }

    /**
     * Each family pairs a full block with its slab; the allowlist in StateSpec accepts exactly
     * these four ids for the two driving roles.
     */
    public enum DrivingFamily {
        POLISHED_ANDESITE("minecraft:polished_andesite", "minecraft:polished_andesite_slab"),
        POLISHED_DEEPSLATE("minecraft:polished_deepslate", "minecraft:polished_deepslate_slab");

        private final String fullBlockId;
        private final String bottomSlabId;

        DrivingFamily(String fullBlockId, String bottomSlabId) {
            this.fullBlockId = fullBlockId;
            this.bottomSlabId = bottomSlabId;
        }

        public String fullBlockId() { return fullBlockId; }
        public String bottomSlabId() { return bottomSlabId; }
    }

    public enum Role {
        DRIVING_FULL, DRIVING_BOTTOM_SLAB,
        SIDEWALK_FULL, SIDEWALK_BOTTOM_SLAB,
        WHITE_MARKING, YELLOW_MARKING
    }

    public enum MarkingColor { WHITE, YELLOW }

    /**
     * Construction fails unless the role, block id and properties together are on the allowlist,
     * so every existing StateSpec is a permitted road state.
     */
    public record StateSpec(Role role, String blockId, Map<String, String> properties) {
        public StateSpec {
            role = Objects.requireNonNull(role, "Vanilla road state role");
            blockId = Objects.requireNonNull(blockId, "Vanilla road block id");
            // Sorting then copying rejects null keys and values and leaves an unmodifiable map,
            // but Map.copyOf does not keep the TreeMap order, which is why canonicalState sorts
            // again.
            properties = Map.copyOf(new TreeMap<>(Objects.requireNonNull(properties, "Vanilla road state properties")));
            validateAllowed(role, blockId, properties);
        }

        /**
         * Builds id[key=value,...] with keys in ascending order, so equal property sets always
         * give the same string; a spec without properties is just the block id.
         */
        public String canonicalState() {
            if (properties.isEmpty()) return blockId;
            StringBuilder state = new StringBuilder(blockId).append('[');
            boolean first = true;
            for (Map.Entry<String, String> entry : new TreeMap<>(properties).entrySet()) {
                if (!first) state.append(',');
                first = false;
                state.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return state.append(']').toString();
        }

        private static void validateAllowed(Role role, String blockId, Map<String, String> properties) {
            // Any id outside the minecraft namespace is refused before the role check.
            if (!blockId.startsWith("minecraft:")) {
                throw new IllegalArgumentException("external road state is forbidden: " + blockId);
            }
            boolean allowed = switch (role) {
                // Either driving block is accepted here; whether full block and slab come from the
                // same family is checked only in the Definition constructor.
                case DRIVING_FULL -> (blockId.equals("minecraft:polished_andesite") || blockId.equals("minecraft:polished_deepslate"))
                        && properties.isEmpty();
                case DRIVING_BOTTOM_SLAB -> (blockId.equals("minecraft:polished_andesite_slab") || blockId.equals("minecraft:polished_deepslate_slab"))
                        && properties.equals(BOTTOM_SLAB_PROPERTIES);
                case SIDEWALK_FULL -> blockId.equals("minecraft:smooth_stone") && properties.isEmpty();
                case SIDEWALK_BOTTOM_SLAB -> blockId.equals("minecraft:smooth_stone_slab")
                        && properties.equals(BOTTOM_SLAB_PROPERTIES);
                case WHITE_MARKING -> blockId.equals("minecraft:white_concrete") && properties.isEmpty();
                case YELLOW_MARKING -> blockId.equals("minecraft:yellow_concrete") && properties.isEmpty();
            };
            if (!allowed) {
                throw new IllegalArgumentException("state is outside the fixed Vanilla road allowlist: " + blockId);
            }
        }
    }

    /**
     * Full recipe for one family; the constructor accepts only the current palette and game
     * version, one spec per role in its own slot, and driving specs that match the chosen family.
     */
    public record Definition(
            int paletteVersion,
            String minecraftVersion,
            DrivingFamily drivingFamily,
            StateSpec drivingFull,
            StateSpec drivingBottomSlab,
            StateSpec sidewalkFull,
            StateSpec sidewalkBottomSlab,
            StateSpec whiteMarking,
            StateSpec yellowMarking
    ) {
        public Definition {
            if (paletteVersion != PALETTE_VERSION || !MINECRAFT_VERSION.equals(minecraftVersion)) {
                throw new IllegalArgumentException("unsupported Vanilla road palette version");
            }
            drivingFamily = Objects.requireNonNull(drivingFamily, "Vanilla road family");
            // requireRole also rejects null, which keeps the blockId calls in the family check
            // below from failing on a missing spec.
            requireRole(drivingFull, Role.DRIVING_FULL);
            requireRole(drivingBottomSlab, Role.DRIVING_BOTTOM_SLAB);
            requireRole(sidewalkFull, Role.SIDEWALK_FULL);
            requireRole(sidewalkBottomSlab, Role.SIDEWALK_BOTTOM_SLAB);
            requireRole(whiteMarking, Role.WHITE_MARKING);
            requireRole(yellowMarking, Role.YELLOW_MARKING);
            if (!drivingFull.blockId().equals(drivingFamily.fullBlockId())
                    || !drivingBottomSlab.blockId().equals(drivingFamily.bottomSlabId())) {
                throw new IllegalArgumentException("mixed Vanilla driving families are forbidden");
            }
        }

        public List<StateSpec> states() {
            // This order is part of the fingerprint input; reordering it changes every
            // fingerprint.
            return List.of(drivingFull, drivingBottomSlab, sidewalkFull, sidewalkBottomSlab, whiteMarking, yellowMarking);
        }

        /**
         * Hashes a text form of the whole recipe with SHA-256 and returns lowercase hex. The input
         * is version|game version|FAMILY, then one line of role|canonical state per spec, so any
         * change to version, family, ids or properties gives a different value.
         */
        public String contractFingerprint() {
            StringBuilder input = new StringBuilder()
                    .append(paletteVersion).append('|').append(minecraftVersion).append('|')
                    .append(drivingFamily.name()).append('\n');
            for (StateSpec state : states()) {
                input.append(state.role()).append('|').append(state.canonicalState()).append('\n');
            }
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(input.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        private static void requireRole(StateSpec state, Role required) {
            if (state == null || state.role() != required) {
                throw new IllegalArgumentException("missing Vanilla road state role " + required);
            }
        }
    }

    @FunctionalInterface
    public interface StateResolver<S> {
        S resolve(StateSpec state);
    }

    /**
     * Holds the resolver's result for each role; all six states must be non-null, which the
     * constructor checks once so the lookups below never return null.
     */
    public record Resolved<S>(
            Definition definition,
            S drivingFull,
            S drivingBottomSlab,
            S sidewalkFull,
            S sidewalkBottomSlab,
            S whiteMarking,
            S yellowMarking
    ) {
        public Resolved {
            Objects.requireNonNull(definition, "Vanilla road palette definition");
            Objects.requireNonNull(drivingFull, "resolved driving full block");
            Objects.requireNonNull(drivingBottomSlab, "resolved driving bottom slab");
            Objects.requireNonNull(sidewalkFull, "resolved sidewalk full block");
            Objects.requireNonNull(sidewalkBottomSlab, "resolved sidewalk bottom slab");
            Objects.requireNonNull(whiteMarking, "resolved white marking");
            Objects.requireNonNull(yellowMarking, "resolved yellow marking");
        }

        public S drivingSurfaceForHalfY(int y) {
            // floorMod keeps negative heights consistent: y 4 and y -2 give the full block, y 3
            // and y -3 give the bottom slab, whereas % would yield -1 for -3.
            return Math.floorMod(y, 2) == 0 ? drivingFull : drivingBottomSlab;
        }

        public S sidewalkSurfaceForHalfY(int y) {
            // Same even/odd rule as the driving surface, applied to the sidewalk pair.
            return Math.floorMod(y, 2) == 0 ? sidewalkFull : sidewalkBottomSlab;
        }

        public S marking(MarkingColor color) {
            // A null colour throws; every colour other than WHITE falls to the yellow state.
            return Objects.requireNonNull(color, "road marking color") == MarkingColor.WHITE ? whiteMarking : yellowMarking;
        }
    }
}

/*
 * Turns a block-state string into a registry-bound state and can later recheck that binding.
 * resolve checks the text size and block id shape and requires the block to be registered. It uses
 * the default state when no properties are given and otherwise parses them, requiring the text to
 * equal its canonical serialization. BoundSourceState keeps the id, block, state and canonical
 * text, and verifyCurrent confirms they still agree with the live registry.
 */
package com.ixnovik.cities.compat.lostcities;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Source-id defaulting is allowed only after this same contract binds the concrete default state. */
public final class DtcNativeSourceStateContract {

    public static final String SOURCE_STATE_CONTRACT =
            "dtc-cities:native-source-explicit-or-bound-default:v1";
    /**
     * A lowercase namespace and path joined by a colon, so a bare name with no namespace is
     * rejected.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private DtcNativeSourceStateContract() {
    }

    public static BoundSourceState resolve(String raw) {
        Objects.requireNonNull(raw, "native source state");
        require(!raw.isEmpty() && raw.length() <= 2048,
                "Native source state text budget exceeded");
        // Everything before the first '[' is the block id; with no '[', the whole text is the id.
        int property = raw.indexOf('[');
        String namespacedBlock = property < 0 ? raw : raw.substring(0, property);
        require(namespacedBlock.length() <= 256
                        && ID.matcher(namespacedBlock).matches(),
                "Native source requires an exact fully qualified block ID: " + raw);
        ResourceLocation id = ResourceLocation.parse(namespacedBlock);
        require(BuiltInRegistries.BLOCK.containsKey(id),
                "Native source block is absent from active registry: " + namespacedBlock);
        Block block = Objects.requireNonNull(BuiltInRegistries.BLOCK.get(id));
        try {
            // Without properties the block's default state is bound; with properties, the full
            // text is parsed with NBT disallowed.
            BlockState state = property < 0
                    ? block.defaultBlockState()
                    : BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK
                            .asLookup(), raw, false).blockState();
            String canonical = BlockStateParser.serialize(state);
            require(!canonical.isEmpty() && canonical.length() <= 2048,
                    "Native canonical source state text budget exceeded");
            // Explicit text must match the serialization character for character, so a state that
            // omits a property or lists properties in another order fails, such as a stairs block
            // given only facing.
            require(state.getBlock() == block && (property < 0 || raw.equals(canonical)),
                    "Native explicit state must name every property canonically: raw="
                            + raw + " canonical=" + canonical);
            BoundSourceState binding = new BoundSourceState(raw, id, block, state,
                    canonical, property < 0);
            // Checked once at creation, so resolve never returns a binding that verifyCurrent
            // would reject.
            binding.verifyCurrent();
            return binding;
        } catch (CommandSyntaxException exception) {
            throw new IllegalArgumentException(
                    "Invalid explicit native source properties: " + raw, exception);
        }
    }

    public static final class BoundSourceState {
        private final String source, canonical;
        private final ResourceLocation id;
        private final Block block;
        private final BlockState state;
        private final boolean usesDefault;

        private BoundSourceState(String source, ResourceLocation id, Block block,
                BlockState state, String canonical, boolean usesDefault) {
            this.source = source;
            this.id = id;
            this.block = block;
            this.state = state;
            this.canonical = canonical;
            this.usesDefault = usesDefault;
        }

        public String source() {
            return source;
        }

        public String canonicalState() {
            return canonical;
        }

        public BlockState state() {
            return state;
        }

        public boolean usesBoundDefault() {
            return usesDefault;
        }

        /**
         * Rechecks the registry mapping in both directions and, when the default was used, that
         * the default state is still the same instance. Also checks that the state still
         * serializes to the recorded text.
         */
        public void verifyCurrent() {
            require(BuiltInRegistries.BLOCK.containsKey(id)
                            && BuiltInRegistries.BLOCK.get(id) == block
                            && id.equals(BuiltInRegistries.BLOCK.getKey(block))
                            && state.getBlock() == block,
                    "Native source registry identity changed: " + source);
            require(!usesDefault || block.defaultBlockState() == state,
                    "Bound native source default changed: " + source);
            require(canonical.equals(BlockStateParser.serialize(state)),
                    "Bound native source state changed: " + source);
        }

        /** A bound source state is provenance, never materialization authority. */
        public boolean authorizesMaterialization() {
            return false;
        }
    }

    private static void require(boolean valid, String message) {
        if (!valid)
            throw new IllegalArgumentException(message);
    }
}

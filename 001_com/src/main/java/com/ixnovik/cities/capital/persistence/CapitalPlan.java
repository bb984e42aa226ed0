/*
 * Stores one CapitalLayout as world saved data through a Codec over CompoundTag. Decoding is
 * strict. The compound must have exactly the five top-level keys and each anchor exactly six keys,
 * every value must have the exact NBT tag type, and the schema string must match. The anchors are
 * then rebuilt through the CapitalAnchor and CapitalLayout constructors, so every model rule is
 * checked again on load. Any failure becomes a DataResult error rather than an exception. Encoding
 * writes the same keys, so an encoded plan decodes to an equal plan, and equality and hashing
 * depend on the layout alone.
 */
package com.ixnovik.cities.capital.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ResourceLocationException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Codec-backed world-state contract for one deterministic capital layout. */
public final class CapitalPlan extends Port211.CodecSavedData {
    /**
     * Written on encode and required verbatim on decode. A stored tag with any other schema string
     * is refused.
     */
    public static final String SCHEMA = "dtc-cities-capital-plan-v1";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "capital_plan");

    /**
     * Compared with Set.equals against the stored keys, so any missing or extra key fails.
     */
    private static final Set<String> FIELDS = Set.of(
        "schema",
        "planner_revision",
        "world_seed",
        "catalog_root_sha256",
        "anchors"
    );
    private static final Set<String> ANCHOR_FIELDS = Set.of(
        "id",
        "role",
        "dimension",
        "x",
        "y",
        "z"
    );

    /**
     * flatXmap lets both directions report failure through DataResult. Decoding here can fail,
     * while encoding here always succeeds.
     */
    public static final Codec<CapitalPlan> CODEC = CompoundTag.CODEC.flatXmap(
        CapitalPlan::decode,
        CapitalPlan::encode
    );

    /**
     * The supplier given here always throws, so this type never yields an empty default plan.
     * Instances come only from decoding or from from(layout).
     */
    public static final Port211.SavedType<CapitalPlan> TYPE = new Port211.SavedType<>(
        ID,
        () -> {
            throw new CapitalPlanBindingException(
                "Capital plans may only be created from one validated deterministic layout"
            );
        },
        CODEC
    );

    private final CapitalLayout layout;

    private CapitalPlan(CapitalLayout layout) {
        this.layout = Objects.requireNonNull(layout, "layout");
    }

    public static CapitalPlan from(CapitalLayout layout) {
        return new CapitalPlan(layout);
    }

    public CapitalLayout layout() {
        return layout;
    }

    /**
     * Returns the same layout as layout().
     */
    public CapitalLayout toLayout() {
        return layout;
    }

    private static DataResult<CapitalPlan> decode(CompoundTag tag) {
        if (!tag.getAllKeys().equals(FIELDS)) {
            return DataResult.error(
                () -> "Capital plan fields differ; expected=" + FIELDS
                    + ", actual=" + tag.getAllKeys()
            );
        }
        // Tag types are checked before any value is read. A mistyped field therefore fails with
        // this message instead of reaching the reads below.
        if (!(tag.get("schema") instanceof StringTag)
            || !(tag.get("planner_revision") instanceof IntTag)
            || !(tag.get("world_seed") instanceof LongTag)
            || !(tag.get("catalog_root_sha256") instanceof StringTag)
            || !(tag.get("anchors") instanceof ListTag anchorTags)) {
            return DataResult.error(
                () -> "Capital plan fields do not use exact String/Int/Long/String/List NBT types"
            );
        }
        String schema = Port211.getString(tag, "schema").orElse("");
        if (!SCHEMA.equals(schema)) {
            return DataResult.error(() -> "Unsupported capital plan schema: " + schema);
        }

        // These fallbacks cannot slip through as valid data: revision 0 is below the minimum of 1,
        // and an empty digest fails the SHA-256 pattern in CapitalLayout.
        int plannerRevision = Port211.getInt(tag, "planner_revision").orElse(0);
        long worldSeed = Port211.getLong(tag, "world_seed").orElse(0L);
        String catalogRootSha256 = Port211.getString(tag, "catalog_root_sha256").orElse("");
        List<CapitalAnchor> anchors = new ArrayList<>(anchorTags.size());
        for (int index = 0; index < anchorTags.size(); index++) {
            if (!(anchorTags.get(index) instanceof CompoundTag anchorTag)) {
                // The index is copied into a local because the lambda needs an effectively final
                // variable.
                int anchorIndex = index;
                return DataResult.error(() -> "Capital anchor " + anchorIndex + " is not a CompoundTag");
            }
            DataResult<CapitalAnchor> anchor = decodeAnchor(anchorTag, index);
            // Decoding stops at the first bad anchor. Its message is rewrapped because the error
            // must be a DataResult of CapitalPlan, not of CapitalAnchor.
            if (anchor.error().isPresent()) {
                return DataResult.error(() -> anchor.error().orElseThrow().message());
            }
            anchors.add(anchor.result().orElseThrow());
        }
        // The CapitalLayout constructor enforces anchor count, role order, uniqueness and
        // separation. Its exceptions are turned into a DataResult error here instead of escaping
        // the codec.
        try {
            return DataResult.success(CapitalPlan.from(
                new CapitalLayout(plannerRevision, worldSeed, catalogRootSha256, anchors)
            ));
        } catch (IllegalArgumentException | NullPointerException exception) {
            return DataResult.error(exception::getMessage);
        }
    }

    private static DataResult<CapitalAnchor> decodeAnchor(CompoundTag tag, int index) {
        if (!tag.getAllKeys().equals(ANCHOR_FIELDS)) {
            return DataResult.error(
                () -> "Capital anchor " + index + " fields differ; expected=" + ANCHOR_FIELDS
                    + ", actual=" + tag.getAllKeys()
            );
        }
        if (!(tag.get("id") instanceof StringTag)
            || !(tag.get("role") instanceof StringTag)
            || !(tag.get("dimension") instanceof StringTag)
            || !(tag.get("x") instanceof IntTag)
            || !(tag.get("y") instanceof IntTag)
            || !(tag.get("z") instanceof IntTag)) {
            return DataResult.error(
                () -> "Capital anchor " + index
                    + " fields do not use exact String/String/String/Int/Int/Int NBT types"
            );
        }
        String idText = Port211.getString(tag, "id").orElse("");
        String roleText = Port211.getString(tag, "role").orElse("");
        String dimensionText = Port211.getString(tag, "dimension").orElse("");
        try {
            ResourceLocation anchorId = ResourceLocation.parse(idText);
            // The role is matched by its full identifier string, the same form encode writes. The
            // match is a linear scan over the ordered roles.
            DtcBiomeRole role = DtcBiomeRole.ordered().stream()
                .filter(candidate -> candidate.identifier().toString().equals(roleText))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                    "Unknown DTC capital biome role: " + roleText
                ));
            ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.parse(dimensionText)
            );
            BlockPos position = new BlockPos(
                Port211.getInt(tag, "x").orElseThrow(),
                Port211.getInt(tag, "y").orElseThrow(),
                Port211.getInt(tag, "z").orElseThrow()
            );
            // The CapitalAnchor constructor checks the stored ID against the role, and also checks
            // the dimension and bounds. An edited ID or a non-overworld dimension is rejected
            // here.
            return DataResult.success(new CapitalAnchor(anchorId, role, dimension, position));
        } catch (IllegalArgumentException | NullPointerException | ResourceLocationException exception) {
            return DataResult.error(exception::getMessage);
        }
    }

    /**
     * Writes exactly the keys in FIELDS and ANCHOR_FIELDS with the tag types decode demands, and
     * anchors in layout order.
     */
    private static DataResult<CompoundTag> encode(CapitalPlan plan) {
        CompoundTag tag = new CompoundTag();
        tag.putString("schema", SCHEMA);
        tag.putInt("planner_revision", plan.layout.plannerRevision());
        tag.putLong("world_seed", plan.layout.worldSeed());
        tag.putString("catalog_root_sha256", plan.layout.catalogRootSha256());
        ListTag anchors = new ListTag();
        for (CapitalAnchor anchor : plan.layout.anchors()) {
            CompoundTag anchorTag = new CompoundTag();
            anchorTag.putString("id", anchor.id().toString());
            anchorTag.putString("role", anchor.role().identifier().toString());
            anchorTag.putString("dimension", anchor.dimension().location().toString());
            anchorTag.putInt("x", anchor.position().getX());
            anchorTag.putInt("y", anchor.position().getY());
            anchorTag.putInt("z", anchor.position().getZ());
            anchors.add(anchorTag);
        }
        tag.put("anchors", anchors);
        return DataResult.success(tag);
    }

    /**
     * Plans compare by layout alone. CapitalPlanResolver relies on this to match a freshly stored
     * plan against its read-back copy.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof CapitalPlan plan && layout.equals(plan.layout);
    }

    @Override
    public int hashCode() {
        return layout.hashCode();
    }

    @Override
    public String toString() {
        // Identifies the plan by revision, catalog root and seed only. The anchors are not
        // included.
        return "capital-plan@" + layout.plannerRevision()
            + "/" + layout.catalogRootSha256()
            + "/seed=" + layout.worldSeed();
    }
}

/*
 * Holds a board's content, yaw and post drop lengths on the master cell, and keeps a cached
 * localized copy that is rebuilt when the language changes or new content arrives. boardParts
 * derives every occupied position from the content size, the master's FACING and the yaw, using
 * RoadSignGeometry for column placement; preRemoveSideEffects hands that set to
 * RoadSignBlock.removeParts on the server. Yaw and drops are clamped both when set for generation
 * and when loaded. Tags keep only non-default values, and the client receives the custom data
 * through the update tag and a block entity data packet.
 */
package com.ixnovik.roadnetwork.roadsign;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The content, yaw and post drops of a board, held on its master cell. */
public final class RoadSignBlockEntity extends BlockEntity implements Port211.PreRemove {

    /** The longest post below an angled board, in blocks. */
    public static final int MAX_DROP = 12;

    /**
     * Tag keys for the encoded content, the yaw and the drops; values equal to their defaults are
     * not written.
     */
    private static final String CONTENT = "DtcRoadSign";
    private static final String YAW = "DtcRoadSignYaw";
    private static final String DROPS = "DtcRoadSignDrops";
    private static final int[] NO_DROPS = {};

    /**
     * Null means no content; boardParts then reports only the master position.
     */
    private @Nullable RoadSignContent content;
    /**
     * Degrees, kept within -45..45; RoadSignGeometry treats the board as angled from an absolute
     * value of 1.
     */
    private float yaw;
    /**
     * One entry per post column index (not board column), at most two, each 0..MAX_DROP.
     */
    private int[] drops = NO_DROPS;
    /** Cached localized view of the content. */
    private @Nullable RoadSignContent shown;
    /**
     * The language shown was built for; a request in the other language rebuilds it.
     */
    private boolean shownGerman;

    public RoadSignBlockEntity(BlockPos pos, BlockState state) {
        super(RoadSignBlocks.ROAD_SIGN_TYPE.get(), pos, state);
    }

    public @Nullable RoadSignContent content() {
        return content;
    }

    public @Nullable RoadSignContent content(boolean german) {
        if (content == null) {
            return null;
        }
        // Any reset of shown to null (new content or a load) also forces a rebuild here.
        if (shown == null || shownGerman != german) {
            shown = content.localized(german);
            shownGerman = german;
        }
        return shown;
    }

    public float yaw() {
        return yaw;
    }

    public int drop(int column) {
        // Indices outside the stored array yield 0, so a missing second post reads as no drop.
        return column >= 0 && column < drops.length ? drops[column] : 0;
    }

    public void setContentForGeneration(RoadSignContent generatedContent) {
        setContentForGeneration(generatedContent, 0.0F, NO_DROPS);
    }

    public void setContentForGeneration(RoadSignContent generatedContent, float generatedYaw, int[] generatedDrops) {
        content = generatedContent;
        yaw = clampYaw(generatedYaw);
        drops = clampDrops(generatedDrops);
        // Drops the cached localized view so the next content(german) call builds from the new
        // content.
        shown = null;
    }

    /**
     * Every block this sign occupies, used to tear the whole board down when a single part is
     * broken.
     */
    public Set<BlockPos> boardParts() {
        // Keeps insertion order and removes duplicates, which matters when snapped angled columns
        // land on the same block.
        Set<BlockPos> parts = new LinkedHashSet<>();
        RoadSignContent content = this.content;
        BlockPos origin = getBlockPos();
        if (content == null || !getBlockState().hasProperty(RoadSignBlock.FACING)) {
            parts.add(origin);
            return parts;
        }
        Direction facing = getBlockState().getValue(RoadSignBlock.FACING);
        // Small styles always take two rows whatever height says; otherwise height is already
        // limited to 1..3 by the content.
        int height = content.small() ? 2 : content.height();
        for (int column = 0; column < content.width(); column++) {
            // Straight example: facing NORTH turns counter-clockwise to WEST, so with the master
            // at x 10 columns 0, 1 and 2 stand at x 10, 9 and 8.
            int[] cell = RoadSignGeometry.cell(origin.getX(), origin.getZ(), facing, yaw, column);
            for (int row = 0; row < height; row++) {
                parts.add(new BlockPos(cell[0], origin.getY() + row, cell[1]));
            }
        }
        // Posts are added only for angled boards; a straight board ignores its drops.
        if (RoadSignGeometry.angled(yaw)) {
            int[] columns = content.postColumns();
            for (int index = 0; index < columns.length; index++) {
                int[] cell = RoadSignGeometry.cell(origin.getX(), origin.getZ(), facing, yaw, columns[index]);
                // drop(index) is read by position in postColumns, so a two-post board uses entries
                // 0 and 1 for its left and right edge columns.
                for (int levels = 1; levels <= drop(index); levels++) {
                    parts.add(new BlockPos(cell[0], origin.getY() - levels, cell[1]));
                }
            }
        }
        return parts;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        Port211.vanillaPreRemove(this, pos);
        // Removing neighbouring blocks is left to the server; on the client only the Port211 call
        // runs.
        if (level != null && !level.isClientSide()) {
            RoadSignBlock.removeParts(level, pos, state, boardParts());
        }
    }

    private static float clampYaw(float value) {
        // NaN or infinite gives 0; for example 60 becomes 45 and -50 becomes -45.
        return Float.isFinite(value) ? Math.max(-45F, Math.min(45F, value)) : 0F;
    }

    private static int[] clampDrops(int[] values) {
        if (values == null || values.length == 0) {
            return NO_DROPS;
        }
        // Extra entries are dropped; for example {15, -3, 4} becomes {12, 0}.
        int[] clamped = new int[Math.min(values.length, 2)];
        for (int i = 0; i < clamped.length; i++) {
            clamped[i] = Math.max(0, Math.min(MAX_DROP, values[i]));
        }
        return clamped;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ValueOutput output = ValueOutput.of(tag, registries);
        super.saveAdditional(output.tag(), output.lookup());
        if (content != null) {
            output.putString(CONTENT, content.encode());
        }
        if (yaw != 0F) {
            output.putFloat(YAW, yaw);
        }
        if (drops.length > 0) {
            output.putIntArray(DROPS, drops);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ValueInput input = ValueInput.of(tag, registries);
        super.loadAdditional(input.tag(), input.lookup());
        // A missing key reads as an empty string, which decode turns into null content.
        content = RoadSignContent.decode(input.getStringOr(CONTENT, ""));
        yaw = clampYaw(input.getFloatOr(YAW, 0F));
        drops = clampDrops(input.getIntArray(DROPS).orElse(NO_DROPS));
        shown = null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only this entity's own data is sent, without position or type fields.
        return saveCustomOnly(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

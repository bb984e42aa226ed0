// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): blocks read from structure NBT and placed through processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    /** The template's palettes; the stand-in reads the first palette only, so there is one. */
    private final List<Palette> palettes = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    /** Reads "size", the first palette ("palette" or "palettes"[0]) and "blocks" of a structure tag. */
    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        ListTag paletteTag = tag.contains("palettes", Tag.TAG_LIST)
                ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockLookup, paletteTag.getCompound(i)));
        }
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            int state = entry.getInt("state");
            if (pos.size() != 3 || state < 0 || state >= palette.size()) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(state),
                    entry.contains("nbt", Tag.TAG_COMPOUND) ? entry.getCompound("nbt") : null));
        }
        palettes.clear();
        palettes.add(new Palette(blocks));
    }

    /**
     * Places every block at {@code offset} turned about {@code pivot}, inside the settings' box: each block runs through the
     * processors in order (null drops it), then is mirrored, rotated and set with {@code flags}; block-entity NBT is loaded.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo original : blocks) {
            BlockPos at = transform(original.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).offset(offset);
            StructureBlockInfo processed = new StructureBlockInfo(at, original.state(), original.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (processed == null) break;
                processed = processor.process(level, offset, pivot, original, processed, settings, this);
            }
            if (processed == null || box != null && !box.isInside(processed.pos())) continue;
            BlockState state = processed.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            // a block with block-entity data first replaces what stands there (its old contents go), as the host does
            if (processed.nbt() != null) level.setBlock(processed.pos(), net.minecraft.world.level.block.Blocks.BARRIER.defaultBlockState(), 20);
            if (level.setBlock(processed.pos(), state, flags) && processed.nbt() != null) {
                BlockEntity entity = level.getBlockEntity(processed.pos());
                if (entity != null) entity.loadWithComponents(processed.nbt(), level.registryAccess());
            }
        }
        return true;
    }

    /** A template-local position mirrored, then turned about {@code pivot} (x/z only). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** A template entity: exact position, block position and its NBT. */
    public static class StructureEntityInfo {
        public final net.minecraft.world.phys.Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(net.minecraft.world.phys.Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }

    /** One block variant of the template. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }

    /** Copies the blocks of the box at corner (with block-entity data) into this template; entities are not kept. */
    public void fillFromWorld(net.minecraft.world.level.Level level, BlockPos corner, Vec3i size, boolean withEntities,
            Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        blocks.clear();
        for (BlockPos at : BlockPos.betweenClosed(corner, corner.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
            BlockState state = level.getBlockState(at);
            if (toIgnore != null && state.is(toIgnore)) continue;
            BlockEntity entity = level.getBlockEntity(at);
            blocks.add(new StructureBlockInfo(at.subtract(corner).immutable(), state,
                    entity == null ? null : entity.saveWithId(level.registryAccess())));
        }
        this.size = size;
        palettes.clear();
        palettes.add(new Palette(blocks));
    }

    /** Writes "size", "palette" (each state once, in first-use order), "blocks", "entities" (the stand-in keeps none) and "DataVersion". */
    public CompoundTag save(CompoundTag tag) {
        List<BlockState> states = new ArrayList<>();
        ListTag palette = new ListTag();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = states.indexOf(info.state());
            if (index < 0) {
                index = states.size();
                states.add(info.state());
                palette.add(NbtUtils.writeBlockState(info.state()));
            }
            CompoundTag entry = new CompoundTag();
            entry.put("pos", intList(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            entry.putInt("state", index);
            if (info.nbt() != null) entry.put("nbt", info.nbt().copy());
            blockList.add(entry);
        }
        tag.put("blocks", blockList);
        tag.put("palette", palette);
        tag.put("entities", new ListTag());
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        tag.putInt("DataVersion", net.minecraft.SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        return tag;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(net.minecraft.nbt.IntTag.valueOf(value));
        return list;
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        return filterBlocks(offset, settings, block, true);
    }

    /** The blocks of that block, where the settings place them at offset. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block, boolean relative) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (!info.state().is(block)) continue;
            BlockPos at = relative ? calculateRelativePosition(settings, info.pos()).offset(offset) : info.pos();
            found.add(new StructureBlockInfo(at, info.state(), info.nbt()));
        }
        return found;
    }

    /** The box the template fills when placed at offset under the settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos offset) {
        BlockPos a = calculateRelativePosition(settings, BlockPos.ZERO).offset(offset);
        BlockPos b = calculateRelativePosition(settings, new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1)).offset(offset);
        return new BoundingBox(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /** Where a template-local position lands under the settings' mirror, rotation and pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }
}

/*
 * Converts a reward ItemStack of count one into an item id plus a bounded byte envelope of its
 * data components, and back again, throwing IllegalArgumentException whenever the result would not
 * round-trip exactly. freeze encodes the components through DataComponentMap.CODEC with
 * registry-aware NBT ops and writes the tag in a canonical form: a header int, sorted compound
 * keys, and limits on bytes, depth and node count. It then thaws its own output and compares that
 * with the input. thaw parses the envelope, encodes the decoded components again and requires byte
 * equality. It then installs them on a fresh stack whose default components were removed first.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Exact DataFixers component codec with one bounded, canonical DataOutputStream envelope. */
final class MissionRewardStackCodec {
  /**
   * Header int written before the root tag; readCanonicalTag rejects an envelope whose first int
   * differs.
   */
  private static final int MAGIC = 0x4454_4331;
  /**
   * Byte cap for an envelope. BoundedBytes enforces it on write, readCanonicalTag enforces it on
   * read, and it is also the NbtAccounter quota for each leaf tag read.
   */
  private static final int LIMIT = 64 * 1024;
  /**
   * Total number of tags allowed in one tree, leaves included, counted by bound() across the whole
   * recursion.
   */
  private static final int MAX_NODES = 4096;
  /**
   * Deepest allowed nesting level, with the root at depth 0.
   */
  private static final int MAX_DEPTH = 64;

  private MissionRewardStackCodec() {
  }

  /**
   * Accepts only a nonempty stack with count exactly 1. Before returning, it thaws its own receipt
   * and compares the result, so components that the codec alters never reach a receipt.
   */
  static MissionRewardReceipt.FrozenStack freeze(ServerPlayer player, ItemStack stack) {
    if (stack.isEmpty() || stack.getCount() != 1) {
      throw new IllegalArgumentException("One nonempty reward prototype required");
    }
    strict(SrvPort.validateStrict(stack));
    DataComponentMap components = SrvPort.immutableComponents(stack);
    // Any transient component type fails here, and fails again in thaw.
    rejectTransient(components);
    RegistryOps<Tag> registry = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    Tag tag = strict(DataComponentMap.CODEC.encodeStart(registry, components));
    // The stored bytes are the canonical form, which is what lets thaw's comparison after
    // re-encoding succeed.
    byte[] frozen = canonicalTagBytes(tag);
    MissionRewardReceipt.FrozenStack stored = new MissionRewardReceipt.FrozenStack(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), new MissionRewardLimits.Bytes(frozen));
    // ItemStack.matches checks item, count and components, and sameComponents also checks exact
    // key sets against the original map.
    ItemStack decoded = thaw(player, stored);
    if (!ItemStack.matches(stack, decoded) || !sameComponents(components, decoded.getComponents())) {
      throw new IllegalArgumentException("Reward components do not round-trip exactly");
    }
    return stored;
  }

  static ItemStack thaw(ServerPlayer player, MissionRewardReceipt.FrozenStack stored) {
    // A malformed id gives null from tryParse, and an unregistered one gives an empty Optional;
    // both end in the same exception.
    ResourceLocation id = ResourceLocation.tryParse(stored.itemId());
    Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    if (item == null) {
      throw new IllegalArgumentException("Frozen reward item is unavailable");
    }
    RegistryOps<Tag> registry = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    byte[] encoded = stored.components().copy();
    Tag tag = readCanonicalTag(encoded);
    DataComponentMap components = strict(DataComponentMap.CODEC.parse(registry, tag));
    rejectTransient(components);
    // Encoding the parsed components again must reproduce the stored bytes exactly, so a codec
    // that normalizes or drops data while parsing is rejected.
    if (!Arrays.equals(encoded, canonicalTagBytes(strict(DataComponentMap.CODEC.encodeStart(registry, components))))) {
      throw new IllegalArgumentException("Frozen component representation changed during decode");
    }
    ItemStack stack = new ItemStack(item, 1);
    // Strips every default component from the new stack, iterating over a copy because removal
    // changes the key set. Without this, defaults absent from the frozen map would survive and the
    // exact key-set check below would fail.
    for (DataComponentType<?> type : List.copyOf(stack.getComponents().keySet())) {
      stack.remove(type);
    }
    stack.applyComponents(components);
    strict(SrvPort.validateStrict(stack));
    if (!sameComponents(components, stack.getComponents()) || stack.isEmpty() || stack.getCount() != 1) {
      throw new IllegalArgumentException("Frozen components were not installed exactly");
    }
    return stack;
  }

  private static void rejectTransient(DataComponentMap map) {
    if (map.keySet().stream().anyMatch(DataComponentType::isTransient)) {
      throw new IllegalArgumentException("Transient components cannot authorize a persistent reward");
    }
  }

  /**
   * Equality regardless of order: identical key sets, then Objects.equals for each key's value.
   */
  private static boolean sameComponents(DataComponentMap expected, DataComponentMap actual) {
    return expected.keySet().equals(actual.keySet())
      && expected.keySet().stream().allMatch(key -> Objects.equals(expected.get(key), actual.get(key)));
  }

  /**
   * Any reported error fails, even one that carries a partial result; a result with neither value
   * nor error also fails.
   */
  private static <T> T strict(DataResult<T> result) {
    if (result.error().isPresent()) {
      throw new IllegalArgumentException("Component codec rejected a complete result");
    }
    return result.result().orElseThrow(() -> new IllegalArgumentException("Missing complete component value"));
  }

  /**
   * Each call starts a fresh node counter. Bound or size violations throw IllegalArgumentException
   * directly, because only IOException is wrapped here.
   */
  static byte[] canonicalTagBytes(Tag tag) {
    try {
      var buffer = new BoundedBytes();
      try (var out = new DataOutputStream(buffer)) {
        out.writeInt(MAGIC);
        writeTag(out, tag, 0, new int[1]);
      }
      return buffer.toByteArray();
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot encode bounded components", e);
    }
  }

  static Tag readCanonicalTag(byte[] bytes) {
    // The smallest possible envelope is 5 bytes: 4 for the header int plus 1 tag type byte.
    if (bytes.length > LIMIT || bytes.length < Integer.BYTES + 1) {
      throw new IllegalArgumentException("Invalid component envelope size");
    }
    try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (in.readInt() != MAGIC) {
        throw new IllegalArgumentException("Unknown component envelope");
      }
      Tag tag = readTag(in, 0, new int[1]);
      // Rejects trailing bytes, and requires that encoding the parsed tag reproduces the input.
      // This leaves exactly one accepted byte string per tag.
      if (in.available() != 0 || !Arrays.equals(bytes, canonicalTagBytes(tag))) {
        throw new IllegalArgumentException("Noncanonical or trailing component bytes");
      }
      return tag;
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot decode bounded components", e);
    }
  }

  /**
   * Counts the current tag through the shared array slot. For example, a compound holding two
   * strings uses 3 nodes: the compound and both leaves.
   */
  private static void bound(int depth, int[] nodes) {
    if (depth > MAX_DEPTH || ++nodes[0] > MAX_NODES) {
      throw new IllegalArgumentException("Component tree exceeds bounds");
    }
  }

  private static void writeTag(DataOutputStream out, Tag tag, int depth, int[] nodes) throws IOException {
    bound(depth, nodes);
    switch (tag) {
      // Keys are written in sorted order, so equal compounds give equal bytes whatever their
      // insertion order.
      case CompoundTag compound -> {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeInt(compound.size());
        List<String> keys = compound.getAllKeys().stream().sorted().toList();
        for (String key : keys) {
          out.writeUTF(key);
          writeTag(out, Objects.requireNonNull(compound.get(key)), depth + 1, nodes);
        }
      }
      // No element type is written for the list; each child carries its own type byte.
      case ListTag list -> {
        out.writeByte(Tag.TAG_LIST);
        out.writeInt(list.size());
        for (Tag child : list) {
          writeTag(out, child, depth + 1, nodes);
        }
      }
      // Compounds and lists matched above, so this covers the remaining ids from TAG_BYTE to
      // TAG_LONG_ARRAY; TAG_END and unknown ids are rejected.
      default -> {
        int type = tag.getId();
        if (type < Tag.TAG_BYTE || type > Tag.TAG_LONG_ARRAY) {
          throw new IllegalArgumentException("Unsupported component tag");
        }
        NbtIo.writeAnyTag(tag, out);
      }
    }
  }

  private static Tag readTag(DataInputStream in, int depth, int[] nodes) throws IOException {
    bound(depth, nodes);
    // The type byte is only peeked. The mark and reset let NbtIo.readAnyTag read the type byte
    // itself for leaf tags.
    in.mark(1);
    int type = in.readUnsignedByte();
    if (type == Tag.TAG_COMPOUND || type == Tag.TAG_LIST) {
      int count = in.readInt();
      // A declared count must fit within the remaining node budget, so huge counts stop before any
      // loop runs. With 10 nodes already counted, any count above 4086 fails.
      if (count < 0 || count > MAX_NODES - nodes[0]) {
        throw new IllegalArgumentException("Invalid component child count");
      }
      if (type == Tag.TAG_COMPOUND) {
        CompoundTag compound = new CompoundTag();
        String previous = null;
        for (int index = 0; index < count; index++) {
          String key = in.readUTF();
          // Keys must be strictly increasing, which rejects both duplicates and any order that
          // canonicalTagBytes would not produce.
          if (previous != null && previous.compareTo(key) >= 0) {
            throw new IllegalArgumentException("Duplicate or unsorted component key");
          }
          compound.put(key, readTag(in, depth + 1, nodes));
          previous = key;
        }
        return compound;
      }
      ListTag list = new ListTag();
      for (int index = 0; index < count; index++) {
        list.add(readTag(in, depth + 1, nodes));
      }
      return list;
    }
    if (type < Tag.TAG_BYTE || type > Tag.TAG_LONG_ARRAY) {
      throw new IllegalArgumentException("Unknown component tag type");
    }
    in.reset();
    return NbtIo.readAnyTag(in, NbtAccounter.create(LIMIT));
  }

  /**
   * Output stream that throws as soon as the total written would pass LIMIT, so an oversized
   * envelope is never fully buffered.
   */
  private static final class BoundedBytes extends ByteArrayOutputStream {
    @Override
    public synchronized void write(int value) {
      if (count >= LIMIT) {
        throw new IllegalArgumentException("Component envelope is too large");
      }
      super.write(value);
    }

    @Override
    public synchronized void write(byte[] values, int offset, int length) {
      if (length < 0 || (long) count + length > LIMIT) {
        throw new IllegalArgumentException("Component envelope is too large");
      }
      super.write(values, offset, length);
    }
  }
}

package b7port.b7_world;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Beschreibt SavedData ueber id, Konstruktor und Codec und verdeckt damit die
 * {@code SavedData.Factory}. Gespeichert wird der Codec-Wert unter dem Schluessel {@code "data"};
 * Zugriff ueber {@link #computeIfAbsent} bzw. {@link #get}, Speichern ueber {@link #save}.
 */
public final class B7Speicher<T extends SavedData> {
    /**
     * Maps each runtime class to its descriptor so the static save can find the codec. A later
     * descriptor for the same class replaces the earlier one.
     */
    private static final Map<Class<?>, B7Speicher<?>> NACH_KLASSE = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final Supplier<T> bau;
    private final Codec<T> codec;

    public B7Speicher(ResourceLocation id, Supplier<T> bau, Codec<T> codec) {
        this.id = id; this.bau = bau; this.codec = codec;
    }

    /** Die DataFixTypes werden ignoriert. */
    public B7Speicher(ResourceLocation id, Supplier<T> bau, Codec<T> codec, net.minecraft.util.datafix.DataFixTypes typ) {
        this(id, bau, codec);
    }

    public ResourceLocation id() { return id; }
    public Supplier<T> constructor() { return bau; }
    public Codec<T> codec() { return codec; }

    /** Dateiname aus der ResourceLocation, Slashes durch Unterstriche ersetzt. */
    private String name() { return id.getNamespace() + "_" + id.getPath().replace('/', '_'); }

    /** Merkt sich den Laufzeittyp, damit {@link #save} den passenden Codec findet. */
    private T merk(T daten) {
        // Registration runs on every creation, load and lookup. A null result passes through
        // without registering anything.
        if (daten != null) NACH_KLASSE.put(daten.getClass(), this);
        return daten;
    }

    private SavedData.Factory<T> fabrik() {
        // Loading reads only the "data" entry. getOrThrow throws on a parse error instead of
        // falling back to a new instance.
        return new SavedData.Factory<>(
                () -> merk(bau.get()),
                (tag, lage) -> merk(codec.parse(lage.createSerializationContext(NbtOps.INSTANCE), tag.get("data")).getOrThrow()),
                null);
    }

    /** {@code DimensionDataStorage#computeIfAbsent}. */
    public static <T extends SavedData> T computeIfAbsent(net.minecraft.world.level.storage.DimensionDataStorage lager, B7Speicher<T> speicher) {
        // The result goes through merk as well, so the instance is registered even when the
        // storage returns one it already holds.
        return speicher.merk(lager.computeIfAbsent(speicher.fabrik(), speicher.name()));
    }

    /** {@code DimensionDataStorage#get}. */
    public static SavedData get(net.minecraft.world.level.storage.DimensionDataStorage lager, B7Speicher speicher) {
        // The storage may return null when no data exists yet.
        return speicher.merk(lager.get(speicher.fabrik(), speicher.name()));
    }

    /** Kodiert die Daten ueber den Codec ihres Typs und legt sie unter dem Schluessel {@code "data"} ab. */
    public static net.minecraft.nbt.CompoundTag save(SavedData daten, net.minecraft.nbt.CompoundTag zugabe,
            net.minecraft.core.HolderLookup.Provider lager) {
        // The lookup uses the exact runtime class. A class that never passed through merk finds no
        // descriptor and fails here.
        B7Speicher speicher = NACH_KLASSE.get(daten.getClass());
        if (speicher == null) throw new IllegalStateException("B7Speicher: kein Typ fuer " + daten.getClass().getName());
        // Encoding errors throw through getOrThrow. The given tag is extended, not replaced, so
        // its other entries remain.
        zugabe.put("data", (Tag) speicher.codec.encodeStart(
                lager.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), daten).getOrThrow());
        return zugabe;
    }
}

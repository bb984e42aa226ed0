package de.calsator.leistung;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.Util;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Bündelt die Zugriffe der Leistungsfunktionen auf NeoForge- und
 * Minecraft-APIs: Umgebung, Server, Pfade, NBT-Dateien und die
 * Kopflampenmarke an Gegenständen.
 */
final class LastBruecke {

    private LastBruecke() {}

    /** Ob auf einem Klienten gelaufen wird. */
    static boolean klient() {
        return FMLEnvironment.dist.isClient();
    }

    /** Der laufende Server oder {@code null}. */
    static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** Minecrafts Hintergrund-Executor. */
    static Object hintergrundPool() {
        return Util.backgroundExecutor();
    }

    /** Der Konfig-Ordner. */
    static Path konfigOrdner() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** Liest eine gepackte NBT-Datei. */
    static CompoundTag nbtLesen(Path datei) throws IOException {
        // Reads without a size limit on the NBT data.
        return NbtIo.readCompressed(datei, NbtAccounter.unlimitedHeap());
    }

    /** Schreibt eine gepackte NBT-Datei. */
    static void nbtSchreiben(CompoundTag werte, Path datei) throws IOException {
        NbtIo.writeCompressed(werte, datei);
    }

    /** Schreibt ungepacktes NBT in einen Datenstrom. */
    static void nbtRoh(CompoundTag werte, DataOutput ausgabe) throws IOException {
        NbtIo.write(werte, ausgabe);
    }

    /** Liest ungepacktes NBT aus Bytes. */
    static CompoundTag nbtAusBytes(byte[] werte) throws IOException {
        return NbtIo.read(new DataInputStream(new ByteArrayInputStream(werte)),
                NbtAccounter.unlimitedHeap());
    }

    /** Datenversion des Spiels. */
    static int datenversion() {
        // Fixed constant, not read from the running game.
        return 3955;
    }

    /** Baut eine Kennung aus Namensraum und Pfad. */
    static Object kennung(String namensraum, String pfad) {
        return ResourceLocation.fromNamespaceAndPath(namensraum, pfad);
    }

    // ─────────── Die Kopflampenmarke am Helm ───────────
    //
    // 0 = keine Lampe
    // 1 = Lampe angesteckt, ausgeschaltet
    // 2 = Lampe angesteckt, eingeschaltet

    static int lampe(ItemStack kopf) {
        CustomData datenbrief = kopf.get(DataComponents.CUSTOM_DATA);
        // A missing custom data component or a missing key both mean 0, no lamp. Stored values
        // other than 1 and 2 are returned unchanged; only 2 counts as on.
        return datenbrief != null && datenbrief.contains("b7_kopflampe")
                ? datenbrief.copyTag().getInt("b7_kopflampe") : 0;
    }

    static void lampe(ItemStack kopf, int stufe) {
        // A level of 0 or less removes the key instead of storing 0. The change is written back
        // into the stack's custom data component.
        CustomData.update(DataComponents.CUSTOM_DATA, kopf, daten -> {
            if (stufe > 0) daten.putInt("b7_kopflampe", stufe);
            else daten.remove("b7_kopflampe");
        });
    }
}

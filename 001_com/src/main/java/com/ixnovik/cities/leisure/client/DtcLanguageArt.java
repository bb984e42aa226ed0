/*
 * Offers a built-in client resource pack with English sign and graffiti pictures whenever the game
 * language is not German. init hooks findPacks onto the mod bus, and findPacks adds a repository
 * source only for client resources. Each time that source runs, it checks the language and then
 * asks root() for the pack folder. root() tries the mod file first and falls back to the class
 * resource. Both the found folder and a failed search are cached in static fields, so the lookup
 * and its warning happen at most once.
 */
package com.ixnovik.cities.leisure.client;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Bietet in nicht-deutschen Spielsprachen ein eingebautes Ressourcenpaket mit den
 * englischen Schild- und Graffitibildern an. Ein deutsches Spiel bekommt das Paket nicht
 * und behält die deutschen Bilder.</p>
 */
public final class DtcLanguageArt {

    public static final String PACK_ID = "dtc_cities_en_art";

    /** Klassenpfad-Ressource der Paketmetadaten. */
    private static final String ROOT = "/resourcepacks/dtc_cities_en/pack.mcmeta";

    /** Paketordner innerhalb der Mod-Datei. */
    private static final String FOLDER = "resourcepacks/dtc_cities_en";

    private static final String MOD_ID = "b7_cities";

    /**
     * Cache of opened jar file systems keyed by jar path; jar() reuses an entry while it is still
     * open and replaces a closed one.
     */
    private static final Map<Path, FileSystem> OPENED = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger("b7_cities/language_art");

    /**
     * A non-null root means the folder was found; failed means both lookups threw, and later calls
     * return null without searching again.
     */
    private static Path root;
    private static boolean failed;

    private DtcLanguageArt() {
    }

    public static void init(IEventBus bus) {
        bus.addListener(DtcLanguageArt::findPacks);
    }

    private static void findPacks(AddPackFindersEvent event) {
        // Server data packs go through the same event and are ignored here.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        // Das Paket wird nur angeboten, wenn die Spielsprache nicht deutsch ist.
        event.addRepositorySource(consumer -> {
            // The language is read when the source is queried, not at registration, so a German
            // game is not offered the pack.
            if (german()) {
                return;
            }
            Path folder = root();
            if (folder == null) {
                return;
            }
            Component title = Component.translatable("pack.b7_cities.language_art");
            PackLocationInfo info = new PackLocationInfo(PACK_ID, title, PackSource.BUILT_IN, Optional.empty());
            Pack.Metadata meta = new Pack.Metadata(title, PackCompatibility.COMPATIBLE, FeatureFlagSet.of(),
                    List.of(), true);
            // The selection config marks the pack as required and places it at the top, so its
            // pictures take precedence over packs below it.
            consumer.accept(new Pack(info, new PathPackResources.PathResourcesSupplier(folder), meta,
                    new PackSelectionConfig(true, Pack.Position.TOP, false)));
        });
    }

    /**
     * Prüft die eingestellte Spielsprache: alle {@code de_}-Codes sowie {@code nds_de}
     * gelten als deutsch.
     */
    private static boolean german() {
        Minecraft mc = Minecraft.getInstance();
        // A missing client or options object leaves code null, which counts as non-German, so the
        // pack is offered.
        String code = mc != null && mc.options != null ? mc.options.languageCode : null;
        // Examples: "de_de" and "de_at" count as German, as does "nds_de"; "en_us" does not, and
        // neither does a bare "de", which has no underscore.
        return code != null && (code.startsWith("de_") || code.equals("nds_de"));
    }

    /**
     * Synchronized so two callers do not search at the same time or write root and failed
     * concurrently.
     */
    private static synchronized Path root() {
        if (root != null || failed) {
            return root;
        }
        // Holds the reason the mod-file lookup gave nothing; it is used only in the warning if the
        // fallback also fails.
        String viaJar = null;
        try {
            root = fromModFile();
            if (root == null) {
                viaJar = "pack folder not among the content roots of the mod file";
            }
        } catch (Exception | LinkageError e) {
            viaJar = e.toString();
        }
        // The fallback runs only when the mod-file lookup returned null or threw.
        if (root == null) {
            try {
                root = fromClassResource();
            } catch (Exception | LinkageError e) {
                // nur einmal melden; danach wird nicht erneut gesucht
                failed = true;
                // The warning is logged only when both routes fail; a successful fallback stays
                // silent.
                LOG.warn("English sign/graffiti pictures not available, the German ones stay"
                        + " (mod file: {}; class resource: {})", viaJar, e.toString());
            }
        }
        return root;
    }

    /**
     * Sucht den Paketordner unter den Inhalten der eigenen Mod-Datei.
     */
    private static Path fromModFile() throws IOException {
        IModFileInfo info = ModList.get().getModFileById(MOD_ID);
        // A null here means the mod id is not in the mod list, so the caller falls back.
        if (info == null) {
            return null;
        }
        Path pack = info.getFile().findResource(FOLDER);
        // The folder is accepted only if pack.mcmeta exists inside it as a regular file.
        return Files.isRegularFile(pack.resolve("pack.mcmeta")) ? pack : null;
    }

    /**
     * Öffnet das Dateisystem einer Jar einmal und hält es zwischengespeichert offen.
     */
    private static FileSystem jar(Path path) throws IOException {
        FileSystem fs = OPENED.get(path);
        // A cached file system that has since been closed is opened again and replaces the stale
        // entry.
        if (fs == null || !fs.isOpen()) {
            fs = FileSystems.newFileSystem(path);
            OPENED.put(path, fs);
        }
        return fs;
    }

    /**
     * Ersatzweg über die Klassenressource; legt bei Bedarf das Dateisystem der URI an,
     * da {@code Path.of} sonst wirft.
     */
    private static Path fromClassResource() throws Exception {
        // The leading slash makes the lookup absolute on the class path rather than relative to
        // this class's package.
        URL url = DtcLanguageArt.class.getResource(ROOT);
        if (url == null) {
            throw new IllegalStateException(ROOT + " missing in the mod jar");
        }
        URI uri = url.toURI();
        Path path;
        try {
            // For a URI inside a jar, Path.of throws until a file system for that jar has been
            // opened; the catch opens it and then retries.
            path = Path.of(uri);
        } catch (FileSystemNotFoundException never) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException raced) {
                // das Dateisystem ist bereits geöffnet
            }
            path = Path.of(uri);
        }
        // The parent of pack.mcmeta is the pack folder that is handed to PathPackResources.
        return path.getParent();
    }
}

/*
 * Builds a one-pack resource manager in a temporary directory that holds two profiles. One is an
 * exact copy of the shipped village_plains profile. The other is the same JSON with a space after
 * every comma and the id changed to desert_pyramid. A reload runs through the listener, and the
 * check is that it reaches READY with one profile kept and the second skipped as non-canonical.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.roadnetwork.profile.ProfileSkipReason;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceDisposition;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RD6: a data-pack reload accepts the shipped canonical profile and skips a non-canonical copy with its reason. */
class StructureProfileReloadListenerTest {
    @Test
    void reloadKeepsCanonicalProfileAndSkipsNonCanonical(@TempDir Path pack) throws Exception {
        // Relative to the working directory, so the test must run from the module root.
        Path shipped = Path.of("src/main/resources/data/b7_roads/b7_roads/structure_connection_profiles/village_plains.json");
        Path dir = Files.createDirectories(pack.resolve("data/b7_roads/b7_roads/structure_connection_profiles"));
        String canonical = Files.readString(shipped);
        Files.writeString(dir.resolve("a_good.json"), canonical);
        // Apart from the id, only the whitespace differs, so the text form alone is what gets this
        // copy skipped.
        Files.writeString(dir.resolve("b_spaced.json"), canonical.replace(",", ", ").replace("village_plains", "desert_pyramid"));

        StructureProfileReloadListener listener = new StructureProfileReloadListener();
        // beginReload is called before reload.
        listener.beginReload();
        // completedFuture as the barrier and Runnable::run as both executors keep the whole reload
        // on this thread, so join returns with the status already settled.
        listener.reload(CompletableFuture::completedFuture, new MultiPackResourceManager(PackType.SERVER_DATA,
                List.of(new PathPackResources("test", pack))), ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();

        StructureProfileReloadListener.Status status = listener.status();
        assertEquals(StructureProfileReloadListener.Phase.READY, status.phase());
        VerifiedStructureProfileSnapshot snapshot = status.snapshot().orElseThrow();
        assertEquals(1, snapshot.profiles().size());
        // One disposition per file, in order: a_good accepted with NONE, then b_spaced with
        // NON_CANONICAL_INPUT.
        assertEquals(List.of(ProfileSkipReason.NONE, ProfileSkipReason.NON_CANONICAL_INPUT),
                snapshot.dispositions().stream().map(StructureProfileResourceDisposition::reason).toList());
    }
}

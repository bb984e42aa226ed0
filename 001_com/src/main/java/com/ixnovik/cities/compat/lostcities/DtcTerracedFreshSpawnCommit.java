/*
 * Writes a planned S8 spawn into the server's Overworld while its fresh-world spawn-position event
 * is being handled, and returns a receipt only once the written values read back unchanged. commit
 * checks the thread and that the event's level and settings are the server's own Overworld
 * objects, converts the spawn through exactRespawn, writes both targets, cancels the event, then
 * hands the readbacks to requireExactReadback. A Receipt can be built only with the private
 * VERIFIED_ORIGIN token; it rebuilds the spawn and derives a SHA-256 root from it, which
 * requireExact later recomputes. Every failed check throws IllegalStateException.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedS8SpawnPlan;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Commits the fresh-world Overworld respawn from an exact S8 spawn and verifies it.
 *
 * <p>The spawn is written to the live Overworld and to its creation settings,
 * and the NeoForge spawn-position event is canceled. If any readback differs,
 * or the event does not remain canceled, no receipt is returned. A receipt is
 * not runtime eligibility and authorizes no later phase.</p>
 */
public final class DtcTerracedFreshSpawnCommit {
    /**
     * The schema is the first field hashed into each receipt root, so changing this text changes
     * every root.
     */
    public static final String RECEIPT_SCHEMA = "dtc-cities:terraced-fresh-spawn-commit:v1";

    /**
     * Origin is a private class, so this instance is the only token the Receipt constructor
     * accepts; in this file only commit passes it.
     */
    private static final Origin VERIFIED_ORIGIN = new Origin();

    private DtcTerracedFreshSpawnCommit() {
    }

    /**
     * Applies the spawn to the Overworld and its creation settings, then verifies
     * both readbacks and the event cancellation. Rejects an event that does not
     * belong to the actual Overworld and its settings.
     */
    public static Receipt commit(
            MinecraftServer server,
            LevelEvent.CreateSpawnPosition position,
            DtcTerracedS8SpawnPlan.Spawn spawn) {
        MinecraftServer checkedServer = Objects.requireNonNull(server, "actual terraced server");
        LevelEvent.CreateSpawnPosition checkedPosition = Objects.requireNonNull(
                position,
                "actual fresh-world spawn event");
        DtcTerracedS8SpawnPlan.Spawn checkedSpawn = Objects.requireNonNull(spawn, "exact S8 spawn");
        // The commit must run on the server's own thread and only while the server has not
        // stopped.
        require(checkedServer.isSameThread() && !checkedServer.isStopped(),
                "Terraced spawn commit requires the live server thread");
        ServerLevel level = Objects.requireNonNull(checkedServer.overworld(), "actual Overworld");
        require(level.getServer() == checkedServer && level.dimension().equals(Level.OVERWORLD),
                "Terraced spawn commit requires the actual Overworld");
        // Reference comparison: the event must carry this exact level instance, not merely an
        // equal one.
        require(checkedPosition.getLevel() == level,
                "Terraced spawn event belongs to another level");
        ServerLevelData settings = Objects.requireNonNull(
                checkedPosition.getSettings(),
                "fresh-world Overworld settings");
        // The settings must be the very object the server holds as Overworld data, so the write
        // below lands in the server's own world data.
        require(settings == checkedServer.getWorldData().overworldData(),
                "Terraced spawn event carries foreign Overworld settings");

        // The range checks run before any write, so an out-of-range Y or yaw throws while level
        // and settings are still untouched.
        RespawnData respawn = exactRespawn(checkedSpawn);
        level.setDefaultSpawnPos(respawn.pos(), respawn.yaw());
        settings.setSpawn(respawn.pos(), respawn.yaw());
        checkedPosition.setCanceled(true);
        // Pitch is fixed at 0.0F in both readbacks and in the expected value, so the comparison
        // rests on dimension, position and yaw; record equality compares floats with
        // Float.compare, so a yaw of -0.0F would not match 0.0F.
        requireExactReadback(
                respawn,
                new RespawnData(GlobalPos.of(level.dimension(), level.getSharedSpawnPos()), level.getSharedSpawnAngle(), 0.0F),
                new RespawnData(GlobalPos.of(Level.OVERWORLD, settings.getSpawnPos()), settings.getSpawnAngle(), 0.0F),
                checkedPosition.isCanceled());
        return new Receipt(VERIFIED_ORIGIN, checkedSpawn, respawn);
    }

    /** Checks both readbacks and the event cancellation against the expected respawn. */
    static void requireExactReadback(
            RespawnData expected,
            RespawnData overworldReadback,
            RespawnData settingsReadback,
            boolean canceled) {
        // The Overworld readback is checked first, so when both readbacks differ only the
        // Overworld message is thrown.
        RespawnData exact = Objects.requireNonNull(expected, "expected terraced respawn data");
        require(exact.equals(Objects.requireNonNull(
                overworldReadback,
                "Overworld respawn readback")), "Overworld respawn readback differs from the exact S8 spawn");
        require(exact.equals(Objects.requireNonNull(
                settingsReadback,
                "creation-settings respawn readback")), "Creation-settings respawn readback differs from the exact S8 spawn");
        require(canceled, "Fresh-world spawn event did not remain canceled");
    }

    /**
     * Domain-separated SHA-256 over the receipt schema, the exact respawn tuple,
     * the S8 spawn fields and the three verification flags.
     */
    static String canonicalReceiptRoot(DtcTerracedS8SpawnPlan.Spawn spawn) {
        // Hashing a rebuilt copy with an immutable position keeps the hashed position from being
        // altered through the caller's object.
        DtcTerracedS8SpawnPlan.Spawn checkedSpawn = immutableSpawn(spawn);
        RespawnData respawn = exactRespawn(checkedSpawn);
        MessageDigest digest = sha256();
        // Each string goes in as a 4-byte length and then its UTF-8 bytes, so neighbouring fields
        // cannot run together: "ab" then "c" hashes differently from "a" then "bc".
        put(digest, RECEIPT_SCHEMA);
        put(digest, respawn.dimension().location().toString());
        put(digest, respawn.pos().getX());
        put(digest, respawn.pos().getY());
        put(digest, respawn.pos().getZ());
        // Raw bits hash the float exactly, for example 90.0F as 0x42B40000, and they keep -0.0F
        // apart from 0.0F.
        put(digest, Float.floatToRawIntBits(respawn.yaw()));
        put(digest, Float.floatToRawIntBits(respawn.pitch()));
        put(digest, checkedSpawn.landingPlane().name());
        put(digest, checkedSpawn.publicExitId());
        put(digest, checkedSpawn.cityId());
        put(digest, checkedSpawn.publicExitGeometryRootSha256());
        put(digest, checkedSpawn.landingGeometryRootSha256());
        put(digest, checkedSpawn.respawnRadiusBlocks());
        // The three flags are constants rather than values read back, so the root depends only on
        // the spawn fields and can be recomputed from a spawn alone.
        put(digest, 1); // Overworld respawn readback verified.
        put(digest, 1); // Creation-settings respawn readback verified.
        put(digest, 1); // Spawn event remained canceled.
        // HexFormat.of() gives lowercase hex, so the 32-byte digest becomes a 64-character string.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static RespawnData exactRespawn(DtcTerracedS8SpawnPlan.Spawn spawn) {
        // The accepted Y range is -4095 to 4096, both ends inclusive.
        require(spawn.position().getY() >= -4095 && spawn.position().getY() <= 4096,
                "Terraced spawn Y is outside the supported S8 range");
        // isFinite rules out NaN and infinities; both -180.0F and 180.0F are accepted.
        require(Float.isFinite(spawn.yaw()) && spawn.yaw() >= -180.0F && spawn.yaw() <= 180.0F,
                "Terraced spawn yaw is outside Minecraft's canonical range");
        BlockPos pos = spawn.position().immutable();
        // The dimension is always the Overworld and the pitch always 0.0F, whatever the spawn plan
        // holds.
        return new RespawnData(GlobalPos.of(Level.OVERWORLD, pos), spawn.yaw(), 0.0F);
    }

    private static DtcTerracedS8SpawnPlan.Spawn immutableSpawn(DtcTerracedS8SpawnPlan.Spawn spawn) {
        DtcTerracedS8SpawnPlan.Spawn checkedSpawn = Objects.requireNonNull(spawn, "exact S8 spawn");
        // Every field is copied unchanged except the position, which is replaced by its immutable
        // form.
        return new DtcTerracedS8SpawnPlan.Spawn(
                checkedSpawn.position().immutable(),
                checkedSpawn.yaw(),
                checkedSpawn.landingPlane(),
                checkedSpawn.publicExitId(),
                checkedSpawn.cityId(),
                checkedSpawn.publicExitGeometryRootSha256(),
                checkedSpawn.landingGeometryRootSha256(),
                checkedSpawn.respawnRadiusBlocks());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so reaching this branch is treated as an
            // impossible state.
            throw new AssertionError(e);
        }
    }

    private static void put(MessageDigest digest, String text) {
        byte[] bytes = Objects.requireNonNull(text, "canonical receipt field").getBytes(StandardCharsets.UTF_8);
        put(digest, bytes.length);
        digest.update(bytes);
    }

    private static void put(MessageDigest digest, int value) {
        // ByteBuffer writes big-endian by default, so the int is hashed as 4 bytes, most
        // significant byte first.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Holds the values actually written to or read back from the game, compared as a whole through
     * record equality.
     */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        ResourceKey<Level> dimension() {
            return globalPos.dimension();
        }

        BlockPos pos() {
            return globalPos.pos();
        }
    }

    /**
     * Has no members; its only use is identity, as the token compared with == in Receipt.
     */
    private static final class Origin {
    }

    /** Evidence of a verified fresh-world spawn commit; not runtime eligibility. */
    public static final class Receipt {
        private final Origin origin;
        private final DtcTerracedS8SpawnPlan.Spawn spawn;
        private final RespawnData respawn;
        private final String rootSha256;

        private Receipt(Origin origin, DtcTerracedS8SpawnPlan.Spawn spawn, RespawnData respawnData) {
            this.origin = Objects.requireNonNull(origin, "private commit origin");
            this.spawn = immutableSpawn(spawn);
            this.respawn = Objects.requireNonNull(respawnData, "verified Minecraft respawn data");
            // The origin is compared by identity, so an Origin made elsewhere in this file would
            // still be rejected.
            require(origin == VERIFIED_ORIGIN, "Terraced spawn receipt has a foreign origin");
            // The stored respawn must equal the one derived again from the copied spawn, binding
            // the receipt to its S8 spawn.
            require(respawn.equals(exactRespawn(this.spawn)),
                    "Terraced spawn receipt data differs from its S8 spawn");
            // The root is taken from the stored copy, not from the argument the caller passed in.
            this.rootSha256 = canonicalReceiptRoot(this.spawn);
        }

        /**
         * Throws rather than returning a result; callers treat a normal return as a match.
         */
        void requireExact(DtcTerracedS8SpawnPlan.Spawn expectedSpawn) {
            DtcTerracedS8SpawnPlan.Spawn checkedSpawn = immutableSpawn(expectedSpawn);
            require(origin == VERIFIED_ORIGIN && spawn.equals(checkedSpawn),
                    "Terraced spawn receipt is foreign or bound to another S8 spawn");
            // Both the respawn and the root are recomputed from the expected spawn, not taken from
            // the stored fields.
            require(respawn.equals(exactRespawn(checkedSpawn))
                    && rootSha256.equals(canonicalReceiptRoot(checkedSpawn)),
                    "Terraced spawn receipt root or respawn data drifted");
        }

        public BlockPos position() {
            return respawn.pos();
        }

        public float yaw() {
            return respawn.yaw();
        }

        public float pitch() {
            return respawn.pitch();
        }

        public String publicExitGeometryRootSha256() {
            return spawn.publicExitGeometryRootSha256();
        }

        public String landingGeometryRootSha256() {
            return spawn.landingGeometryRootSha256();
        }

        public int respawnRadiusBlocks() {
            return spawn.respawnRadiusBlocks();
        }

        /**
         * Returns the same value as canonicalRootSha256.
         */
        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return rootSha256;
        }

        /**
         * These flags are constant true because a Receipt is only returned by commit after all
         * three checks have passed.
         */
        public boolean worldRespawnVerified() {
            return true;
        }

        public boolean creationSettingsVerified() {
            return true;
        }

        public boolean eventCancellationVerified() {
            return true;
        }

        /** The commit is not eligibility and authorizes no later materialization phase. */
        public boolean runtimeEligible() {
            return false;
        }

        /**
         * Constant false, whatever the receipt holds.
         */
        public boolean authorizesMaterialization() {
            return false;
        }
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.multiplayer.ServerList): the multiplayer server list, kept in <game dir>/servers.dat (NBT).
package net.minecraft.client.multiplayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = minecraft.gameDirectory.toPath().resolve("servers.dat");
    }

    public void load() {
        servers.clear();
        if (!Files.exists(file)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            ListTag list = NbtIo.read(in).getList("servers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                servers.add(new ServerData(entry.getString("name"), entry.getString("ip"), ServerData.Type.OTHER));
            }
        } catch (IOException e) {
            // Load and save errors are thrown as UncheckedIOException in this stub, while the game
            // catches them and logs the failure.
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        ListTag list = new ListTag();
        for (ServerData server : servers) {
            CompoundTag entry = new CompoundTag();
            entry.putString("name", server.name);
            entry.putString("ip", server.ip);
            list.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("servers", list);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            NbtIo.write(root, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public int size() {
        return servers.size();
    }

    /**
     * The hidden flag is ignored here and every server joins the one shown list, unlike the game,
     * which keeps hidden servers in a separate list.
     */
    public void add(ServerData server, boolean hidden) {
        servers.add(server);
    }
}

// Stand-in for the game server's API: the worlds and online players of the running server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Universe {
    private static volatile Universe instance;

    private final Map<UUID, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    /** The host makes one on start; it is then the running universe. */
    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public void addWorld(World world) {
        worlds.put(world.getUuid(), world);
    }

    public void addPlayer(PlayerRef player) {
        players.add(player);
    }

    public List<PlayerRef> getPlayers() {
        return players;
    }

    public PlayerRef getPlayer(UUID uuid) {
        for (PlayerRef player : players) {
            if (player.getUuid().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public World getWorld(UUID uuid) {
        return worlds.get(uuid);
    }
}

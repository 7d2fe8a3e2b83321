// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package org.bukkit;

import org.bukkit.entity.Player;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class World {

    private final String name;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<Long, Chunk> loadedChunks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public List<Player> getPlayers() { return List.copyOf(players); }

    /** Stand-in only: puts a player into the world, as a join would. */
    public void addPlayer(Player player) { players.add(player); }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.containsKey(key(x, z)); }

    /** Loads the chunk when it is not loaded yet. */
    public Chunk getChunkAt(int x, int z) { return loadedChunks.computeIfAbsent(key(x, z), k -> new Chunk()); }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
}

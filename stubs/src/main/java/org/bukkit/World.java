// Stand-in for the Bukkit server API: a world of blocks kept in memory. Blocks never set are AIR, and
// every chunk is loaded.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
	private final String name;
	private final Map<String, Block> blocks = new HashMap<String, Block>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private static String key(int x, int y, int z) {
		return x + " " + y + " " + z;
	}

	public Block getBlockAt(int x, int y, int z) {
		Block block = blocks.get(key(x, y, z));
		if (block == null) blocks.put(key(x, y, z), block = new Block(this, x, y, z));
		return block;
	}

	public Block getBlockAt(Location loc) {
		return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
	}

	public int getBlockTypeIdAt(int x, int y, int z) {
		Block block = blocks.get(key(x, y, z));
		return block == null ? Material.AIR.getId() : block.getType().getId();
	}

	public boolean isChunkLoaded(int x, int z) {
		return true;
	}

	public Location getSpawnLocation() {
		return new Location(this, 0, 64, 0);
	}
}

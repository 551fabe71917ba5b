// Stand-in for the Bukkit server API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public class BlockState {
	protected final Block block;

	public BlockState(Block block) {
		this.block = block;
	}

	public World getWorld() {
		return block.getLocation().getWorld();
	}

	public Location getLocation() {
		return block.getLocation();
	}
}

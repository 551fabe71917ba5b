// Stand-in for the Bukkit server API: a block is checked, as when its support goes.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPhysicsEvent extends BlockEvent {
	public BlockPhysicsEvent(Block block) {
		super(block);
	}
}

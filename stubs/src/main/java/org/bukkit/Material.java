// Stand-in for the Bukkit server API: the block and item types, with their old numeric ids.
package org.bukkit;

public enum Material {
	AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), SIGN_POST(63), WALL_SIGN(68), WOOD_AXE(271), SIGN(323);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}

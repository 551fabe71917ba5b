// Stand-in for the Bukkit server API: one block of a stand-in world, with its type and, for a sign, its
// four lines.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
	private final World world;
	private final int x, y, z;
	private Material type = Material.AIR;
	private String[] lines = { "", "", "", "" };

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public Material getType() {
		return type;
	}

	/** A new type also clears the sign lines. */
	public void setType(Material type) {
		this.type = type;
		this.lines = new String[] { "", "", "", "" };
	}

	public String[] getLines() {
		return lines.clone();
	}

	public void setLines(String[] lines) {
		this.lines = lines.clone();
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public BlockState getState() {
		return type == Material.SIGN_POST || type == Material.WALL_SIGN ? new Sign(this) : new BlockState(this);
	}
}

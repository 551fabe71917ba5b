// Stand-in for the Bukkit server API: a position in a world.
package org.bukkit;

import java.util.Arrays;

public class Location {
	private final World world;
	private final double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Location)) return false;
		Location loc = (Location) other;
		return world == loc.world && x == loc.x && y == loc.y && z == loc.z;
	}

	/**
	 * The hash leaves out the world, unlike Bukkit's Location.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new double[] { x, y, z });
	}
}

/*
 * Describes a cuboid between two corners in one world, with one flag per corner saying whether
 * that corner has been set. The corners are filled in one at a time by player clicks, or both at
 * once by the full constructor or by parsing the "x y z - x y z" text that toLocationString
 * writes. sort() puts each axis in ascending order, which the volume formula and the counting
 * loops rely on. The two counting methods scan every block in the box and count those that are not
 * air. Each probes once whether the id-based block lookup works and falls back to Material checks
 * if it does not.
 */
package eu.quavoria.wnblockusage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class WNBULocation {
	
	/**
	 * Corner 1 coordinates; they only count when use1 is true, and stale values are otherwise
	 * ignored by equals.
	 */
	int x1, y1, z1;
	int x2, y2, z2;
	World world = null;
	/**
	 * use1 and use2 record which corners have been set; a new empty instance has neither.
	 */
	boolean use1 = false, use2 = false;
	
	public WNBULocation() {}
	
	public WNBULocation(World w, int x1, int y1, int z1, int x2, int y2, int z2) {
		this.world = w;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.x2 = x2;
		this.y2 = y2;
		this.z2 = z2;
		this.use1 = true;
		this.use2 = true;
	}
	
	/**
	 * Swaps each axis independently so that x1<=x2, y1<=y2 and z1<=z2; corners (5,0,9) and (3,4,1)
	 * become (3,0,1) and (5,4,9). Unsorted bounds would make the counting loops run zero times on
	 * that axis.
	 */
	public void sort() {
		if (this.x1 > this.x2) {
			int x = this.x1;
			this.x1 = this.x2;
			this.x2 = x;
		}
		if (this.y1 > this.y2) {
			int y = this.y1;
			this.y1 = this.y2;
			this.y2 = y;
		}
		if (this.z1 > this.z2) {
			int z = this.z1;
			this.z1 = this.z2;
			this.z2 = z;
		}
	}
	
	/**
	 * Needs sorted bounds; with x1=5 and x2=3 the x factor is -1. The 1L terms keep the product
	 * from overflowing int, e.g. 2000*256*2000 = 1,024,000,000,000.
	 */
	public long getMaxBlocks() {
		return (this.x2 - this.x1 + 1L) * (this.y2 - this.y1 + 1L) * (this.z2 - this.z1 + 1L);
	}
	
	@SuppressWarnings("deprecation")
	public int getBlocks() {
		boolean useUnsafe = false;
		// Calls the id lookup once at the spawn block as a probe; catching Throwable means an
		// absent method (a linkage error) also falls through to the Material-based path.
		try {
			Location sp = this.world.getSpawnLocation();
			this.world.getBlockTypeIdAt(sp.getBlockX(), sp.getBlockY(), sp.getBlockZ()); // test method
			useUnsafe = true;
		} catch (Throwable e) {}
		int blocks = 0, x, y, z;
		if (useUnsafe) {
			// Walks the inclusive box and counts every block whose type id is not 0.
			for (x = this.x1; x <= this.x2; x++)
				for (y = this.y1; y <= this.y2; y++)
					for (z = this.z1; z <= this.z2; z++)
						if (this.world.getBlockTypeIdAt(x, y, z) != 0) blocks++;
			return blocks;
		} else {
			Block cur = null;
			for (x = this.x1; x <= this.x2; x++)
				for (y = this.y1; y <= this.y2; y++)
					for (z = this.z1; z <= this.z2; z++) {
						cur = this.world.getBlockAt(x, y, z);
						// Fallback path counts blocks whose Material is not AIR; a null block is
						// skipped.
						if (cur != null && cur.getType() != Material.AIR) blocks++;
					}
			return blocks;
		}
	}
	
	@SuppressWarnings("deprecation")
	public long getBlocksLong() {
		boolean useUnsafe = false;
		try {
			Location sp = this.world.getSpawnLocation();
			// With no spawn location, the probe uses block 0,0,0 instead, so a null spawn doesn't
			// force the fallback.
			if (sp == null) this.world.getBlockTypeIdAt(0, 0, 0);
			else this.world.getBlockTypeIdAt(sp.getBlockX(), sp.getBlockY(), sp.getBlockZ()); // test method
			useUnsafe = true;
		} catch (Throwable e) {}
		// Same scan as getBlocks but with a long counter, so the count itself cannot overflow on
		// very large areas.
		long blocks = 0;
		int x, y, z;
		if (useUnsafe) {
			for (x = this.x1; x <= this.x2; x++)
				for (y = this.y1; y <= this.y2; y++)
					for (z = this.z1; z <= this.z2; z++)
						if (this.world.getBlockTypeIdAt(x, y, z) != 0) blocks++;
			return blocks;
		} else {
			Block cur = null;
			for (x = this.x1; x <= this.x2; x++)
				for (y = this.y1; y <= this.y2; y++)
					for (z = this.z1; z <= this.z2; z++) {
						cur = this.world.getBlockAt(x, y, z);
						if (cur != null && cur.getType() != Material.AIR) blocks++;
					}
			return blocks;
		}
	}
	
	public String toLocationString() {
		// Writes corner 1 and corner 2 separated by " - ", e.g. "1 64 -3 - 10 70 5", which
		// fromLocationString reads back.
		return this.x1 + " " + this.y1 + " " + this.z1 + " - " + this.x2 + " " + this.y2 + " " + this.z2;
	}
	
	public boolean fromLocationString(String str) {
		if (str == null) return false;
		// The separator must appear exactly once; a second " - " makes the string invalid.
		int index = str.indexOf(" - ");
		if (index == -1) return false;
		if (index != str.lastIndexOf(" - ")) return false;
		String from = str.substring(0, index);
		String to = str.substring(index+3, str.length());
		// Each side must split into exactly three parts on single spaces, so a doubled space gives
		// an empty part and the string is rejected.
		String[] froms = from.split(" ");
		String[] tos = to.split(" ");
		if (froms.length != 3 || tos.length != 3) return false;
		int i=0;
		int[] ifroms = new int[3], itos = new int[3];
		// All six numbers are parsed before any field is assigned, so a bad number returns false
		// and leaves this object unchanged.
		try {
			for (; i < 3; i++) {
				ifroms[i] = Integer.parseInt(froms[i]);
				itos[i] = Integer.parseInt(tos[i]);
			}
		} catch (Throwable t) { return false; }
		// Only coordinates and flags are set; world is left as it was and the corners are not
		// sorted.
		this.x1 = ifroms[0]; this.y1 = ifroms[1]; this.z1 = ifroms[2];
		this.x2 = itos[0]; this.y2 = itos[1]; this.z2 = itos[2];
		this.use1 = true; this.use2 = true;
		return true;
	}
	
	/**
	 * Copies coordinates and flags; the new object refers to the same World instance.
	 */
	public WNBULocation copy() {
		WNBULocation loc = new WNBULocation();
		loc.x1 = this.x1; loc.y1 = this.y1; loc.z1 = this.z1; loc.use1 = this.use1;
		loc.x2 = this.x2; loc.y2 = this.y2; loc.z2 = this.z2; loc.use2 = this.use2;
		loc.world = this.world;
		return loc;
	}
	
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof WNBULocation)) return false;
		WNBULocation loc = (WNBULocation) another;
		// Worlds must match, with two null worlds counting as equal.
		if (this.world == null ? loc.world != null : !this.world.equals(loc.world)) return false;
		if (this.use1 != loc.use1 || this.use2 != loc.use2) return false;
		// Each corner's coordinates are compared only when that corner is set, so two instances
		// with corner 2 unset match regardless of x2, y2 and z2.
		if (this.use1 && !(this.x1 == loc.x1 && this.y1 == loc.y1 && this.z1 == loc.z1)) return false;
		if (this.use2)
			return this.x2 == loc.x2 && this.y2 == loc.y2 && this.z2 == loc.z2;
		return true;
	}
}

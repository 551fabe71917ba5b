// Stand-in for the Bukkit server API: the stand-in world keeps every chunk loaded.
package org.bukkit;

public class Chunk {
	public boolean isLoaded() {
		return true;
	}
}

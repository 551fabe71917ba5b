// Stand-in for the Bukkit server API: the server's static entry points, over the state that the console keeps.
package org.bukkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	static PluginManager pluginManager;
	static BukkitScheduler scheduler;
	static final Map<String, World> worlds = new HashMap<String, World>();
	static final Map<String, Player> players = new LinkedHashMap<String, Player>();

	private Bukkit() {}

	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	public static BukkitScheduler getScheduler() {
		return scheduler;
	}

	public static World getWorld(String name) {
		return worlds.get(name);
	}

	public static Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}
}

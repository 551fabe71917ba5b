// Stand-in for the Bukkit server API: an online player whose messages the console prints as
// "[name] message", with colour codes shown as '&' and the code.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.World;

public class Player {
	private final String name;
	private final PrintStream out;
	private World world;
	private boolean op;
	private Set<String> permissions = new HashSet<String>();

	public Player(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public World getWorld() {
		return world;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	public boolean isOp() {
		return op;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public void setRights(boolean op, Collection<String> permissions) {
		this.op = op;
		this.permissions = new HashSet<String>(permissions);
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message.replace(ChatColor.COLOR_CHAR, '&'));
	}
}

// Stand-in for the Bukkit server API: handlers are called in this order, NORMAL first.
package org.bukkit.event;

public enum EventPriority {
	NORMAL, HIGH, HIGHEST
}

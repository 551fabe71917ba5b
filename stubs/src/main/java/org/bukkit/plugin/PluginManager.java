// Stand-in for the Bukkit server API: calls the @EventHandler methods of registered listeners, in
// EventPriority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private static class Handler {
		final JavaPlugin plugin;
		final Listener listener;
		final Method method;

		Handler(JavaPlugin plugin, Listener listener, Method method) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
		}
	}

	private final List<Handler> handlers = new ArrayList<Handler>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1)
				handlers.add(new Handler(plugin, listener, method));
		Collections.sort(handlers, new Comparator<Handler>() {
			@Override
			public int compare(Handler a, Handler b) {
				return a.method.getAnnotation(EventHandler.class).priority().compareTo(b.method.getAnnotation(EventHandler.class).priority());
			}
		});
	}

	/**
	 * An exception from a handler leaves callEvent here and skips the handlers after it, where
	 * Bukkit logs it and goes on.
	 */
	public void callEvent(Event event) throws IllegalAccessException, InvocationTargetException {
		for (Handler handler : new ArrayList<Handler>(handlers))
			if (handler.method.getParameterTypes()[0].isInstance(event)) handler.method.invoke(handler.listener, event);
	}

	/** Calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
	public void disablePlugin(JavaPlugin plugin) {
		// onDisable runs even for a plug-in already disabled, where Bukkit disables only an
		// enabled one.
		plugin.onDisable();
		Bukkit.getScheduler().cancelTasks(plugin);
		for (Handler handler : new ArrayList<Handler>(handlers))
			if (handler.plugin == plugin) handlers.remove(handler);
	}
}

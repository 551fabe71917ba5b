// Stand-in for the Bukkit server: a console that loads the plug-in jar named on its command line and does
// the host's part, reading one command a line from standard input until quit or the end of input. See
// the README for the commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Console {
	private final PrintStream out;
	private final ClassLoader loader;
	private final Handler log;
	private final Map<Player, ItemStack> hands = new HashMap<Player, ItemStack>();
	private JavaPlugin plugin;

	/** Starts an empty server on out and enables the plug-in in jar (a jar or a class folder). */
	public Console(File jar, final PrintStream out) throws Exception {
		this.out = out;
		this.loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Console.class.getClassLoader());
		this.log = new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println(record.getLevel() + ": " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Bukkit.pluginManager = new PluginManager();
		Bukkit.scheduler = new BukkitScheduler();
		Bukkit.worlds.clear();
		Bukkit.players.clear();
		enable();
	}

	public static void main(String[] args) throws Exception {
		Console console = new Console(new File(args[0]), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				console.run(line);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		console.disable();
	}

	private void enable() throws Exception {
		plugin = JavaPlugin.load(loader, log);
		plugin.onEnable();
	}

	public void disable() {
		Bukkit.getPluginManager().disablePlugin(plugin);
	}

	/** Runs one command. */
	public void run(String line) throws Exception {
		String[] a = line.trim().split(" ");
		Player player = a.length > 1 ? Bukkit.players.get(a[1]) : null;
		Block block;
		switch (a[0]) {
		case "join":
			if (player == null) Bukkit.players.put(a[1], player = new Player(a[1], out));
			player.setWorld(world("world"));
			List<String> rights = Arrays.asList(a).subList(2, a.length);
			player.setRights(rights.contains("op"), rights);
			break;
		case "hold":
			hands.put(player, new ItemStack(Material.valueOf(a[2])));
			break;
		case "world":
			player.setWorld(world(a[2]));
			break;
		case "fill":
			int[] n = new int[6];
			for (int i = 0; i < 6; i++) n[i] = Integer.parseInt(a[i + 1]);
			for (int x = Math.min(n[0], n[3]); x <= Math.max(n[0], n[3]); x++)
				for (int y = Math.min(n[1], n[4]); y <= Math.max(n[1], n[4]); y++)
					for (int z = Math.min(n[2], n[5]); z <= Math.max(n[2], n[5]); z++)
						world("world").getBlockAt(x, y, z).setType(Material.valueOf(a[7]));
			break;
		case "left":
		case "right":
			Action action = a[0].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
			report(new PlayerInteractEvent(player, action, hands.get(player), block(player.getWorld(), a, 2)));
			break;
		case "sign":
			block = block(player.getWorld(), a, 2);
			block.setType(Material.SIGN_POST);
			String[] lines = { "", "", "", "" };
			String[] given = line.trim().split(" ", 6)[5].split("\\|", -1);
			System.arraycopy(given, 0, lines, 0, Math.min(4, given.length));
			SignChangeEvent change = new SignChangeEvent(block, player, lines);
			Bukkit.getPluginManager().callEvent(change);
			block.setLines(change.getLines());
			break;
		case "break":
			block = block(player.getWorld(), a, 2);
			if (!report(new BlockBreakEvent(block, player))) block.setType(Material.AIR);
			break;
		case "physics":
			block = block(world("world"), a, 1);
			// A sign whose physics event goes uncancelled is always removed here, whether or not
			// anything supports it; the real server removes a sign only when its support is gone.
			if (!report(new BlockPhysicsEvent(block)) && block.getState() instanceof Sign) block.setType(Material.AIR);
			break;
		case "tick":
			for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) Bukkit.getScheduler().tick();
			break;
		case "look":
			block = block(world("world"), a, 1);
			String text = block.getState() instanceof Sign ? " " + String.join("|", block.getLines()) : "";
			out.println(block.getType() + text.replace(ChatColor.COLOR_CHAR, '&'));
			break;
		case "reload":
			disable();
			enable();
			break;
		default:
			out.println("unknown command: " + a[0]);
		}
	}

	/** Calls the event, prints "cancelled" when a listener cancelled it, and tells whether one did. */
	private boolean report(Event event) throws Exception {
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled()) out.println("cancelled");
		return event.isCancelled();
	}

	private static World world(String name) {
		if (!Bukkit.worlds.containsKey(name)) Bukkit.worlds.put(name, new World(name));
		return Bukkit.worlds.get(name);
	}

	private static Block block(World world, String[] a, int i) {
		return world.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
	}
}

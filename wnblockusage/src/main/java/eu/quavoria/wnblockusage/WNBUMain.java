/*
 * Lets players mark a box with a wooden axe and turn a sign into a live readout of how full that
 * box is. A left click sets corner 1 and a right click sets corner 2 in a per-player selection
 * map. A sign whose text has the configured prefix stores its raw lines and the sorted area in the
 * config under "<world>.<x y z>". A synchronous repeating task reads those entries back, rewrites
 * each loaded sign with placeholders filled from block counts, and uses one WNBUCache per sign so
 * the area is scanned at most once per pass. The selection map is put into the JVM system
 * properties on disable and taken back on enable, so it can outlive a plugin reload.
 */
package eu.quavoria.wnblockusage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class WNBUMain extends JavaPlugin implements Listener, Runnable
{
	/**
	 * Each player's current selection, shared by the click handler, sign creation and
	 * getLocationFor.
	 */
	protected Map<Player, WNBULocation> selects = null;
	/**
	 * The "default_settings" section; an empty YamlConfiguration stands in when it is absent, so
	 * lookups fall back to their defaults.
	 */
	protected ConfigurationSection def = null;
	protected long refreshMilis = 0L;
	
	protected static String chatPref = ChatColor.GREEN + "[WNBU] " + ChatColor.AQUA;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEnable() {
		File curconf = new File(this.getConfig().getCurrentPath());
		// When the config file is absent, writes the bundled default config and reloads it so
		// getConfig sees its contents.
		if (!curconf.exists()) {
			try {
				this.saveDefaultConfig();
			} catch (Throwable t) {
				this.getLogger().severe("Cannot create & save config file! Details:");
				t.printStackTrace();
			}
			this.reloadConfig();
		}
		
		this.def = this.getConfig().getConfigurationSection("default_settings");
		if (this.def == null) this.def = new YamlConfiguration();
		
		if (this.selects == null) {
			try {
				Properties props = System.getProperties();
				Object val = props.get("wnbu-selects");
				// A stored map is taken back only if it is non-empty and its first key and value
				// have the expected types; otherwise a fresh empty map is used.
				if (val instanceof HashMap) {
					HashMap<?, ?> map = (HashMap<?, ?>) val;
					Set<?> keys = map.keySet();
					Collection<?> vals = map.values();
					if (keys.size() > 0 && vals.size() > 0) {
						if ((keys.toArray()[0] instanceof Player) &&
							(vals.toArray()[0] instanceof WNBULocation)
						)
							this.selects = ((Map<Player, WNBULocation>) map);
					}
				}
			} catch (Throwable e) {}
			if (this.selects == null) this.selects = new HashMap<Player, WNBULocation>();
		}
		
		// "rate" is in milliseconds and defaults to 5000.
		this.refreshMilis = this.def.getLong("rate", 5000);
		
		Bukkit.getPluginManager().registerEvents(this, this);
		// Converts the rate to ticks at 50 ms per tick (5000 ms gives a 100-tick period), after an
		// initial 10-tick delay.
		Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this, 10L, this.refreshMilis / 50L);
		this.getLogger().info(this.getName() + " was enabled!");
	}
	
	public boolean isWNBU(Location loc) {
		// A sign is registered when a config section exists at "<world name>.<x y z>" for its
		// block.
		if (this.getConfig().getConfigurationSection(loc.getWorld().getName() + "." + this.blockLocationToString(loc)) != null) return true;
		return false;
	}
	
	@Override
	public void onDisable() {
		try {
			// Leaves the selection map in the system properties so the next onEnable can take it
			// back.
			System.getProperties().put("wnbu-selects", this.selects);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		this.getLogger().info(this.getName() + " was disabled!");
	}
	
	@EventHandler(priority=EventPriority.HIGH)
	public void onPlayerInteract(PlayerInteractEvent event) {
		Player p = event.getPlayer();
		 if (p == null) return;
		 if (!this.hasPerm(p, "create")) return;
		 ItemStack ih = event.getItem();
		 Block cb = event.getClickedBlock();
		 if (ih == null) return;
		 if (!ih.getType().equals(Material.WOOD_AXE)) return;
		 if (cb == null) return;
		 Action act = event.getAction();
		 // Left-click sets corner 1; it requires the "create" permission, a wooden axe in hand and
		 // a clicked block.
		 if (act == Action.LEFT_CLICK_BLOCK) {
			 WNBULocation loc = this.selects.get(p);
			 if (loc == null) loc = new WNBULocation();
			 // Both corners must lie in one world, so corner 2 is dropped when it was set in
			 // another world.
			 if (loc.use2 && !loc.world.equals(p.getWorld())) loc.use2 = false;
			 loc.world = p.getWorld();
			 if (loc.use1) {
				 // Clicking the same block again returns early, sending no message and leaving the
				 // event uncancelled.
				 if (loc.x1 == cb.getX() && loc.y1 == cb.getY() && loc.z1 == cb.getZ()) return;
			 }
			 loc.use1 = true;
			 loc.x1 = cb.getX();
			 loc.y1 = cb.getY();
			 loc.z1 = cb.getZ();
			 if (loc.use2) {
				 String partOne = ("X:" + loc.x1 + ", Y:" + loc.y1 + ", Z:" + loc.z1);
				 // The volume is computed on a sorted copy, so the stored corner 1 stays the block
				 // that was left-clicked; for example, corners (0,0,0) and (-1,1,2) show [12].
				 WNBULocation disloc = loc.copy();
				 disloc.sort();
				 p.sendMessage(WNBUMain.chatPref + "1. point was selected at: " + partOne + " " + ChatColor.YELLOW + "[" + disloc.getMaxBlocks() + "]");
			 } else p.sendMessage(WNBUMain.chatPref + "1. point was selected at: X:" + loc.x1 + ", Y:" + loc.y1 + ", Z:" + loc.z1);
			 this.selects.put(p, loc);
			 // Cancelling the event stops the click from breaking or using the block.
			 event.setCancelled(true);
		 } else if (act == Action.RIGHT_CLICK_BLOCK) {
			 WNBULocation loc = this.selects.get(p);
			 if (loc == null) loc = new WNBULocation();
			 if (loc.use1 && !loc.world.equals(p.getWorld())) loc.use1 = false;
			 loc.world = p.getWorld();
			 if (loc.use2) {
				 if (loc.x2 == cb.getX() && loc.y2 == cb.getY() && loc.z2 == cb.getZ()) return;
			 }
			 loc.use2 = true;
			 loc.x2 = cb.getX();
			 loc.y2 = cb.getY();
			 loc.z2 = cb.getZ();
			 if (loc.use1) {
				 String partOne = ("X:" + loc.x2 + ", Y:" + loc.y2 + ", Z:" + loc.z2);
				 WNBULocation disloc = loc.copy();
				 disloc.sort();
				 p.sendMessage(WNBUMain.chatPref + "2. point was selected at: " + partOne + " " + ChatColor.YELLOW + "[" + disloc.getMaxBlocks() + "]");
			 } else p.sendMessage(WNBUMain.chatPref + "2. point was selected at: X:" + loc.x2 + ", Y:" + loc.y2 + ", Z:" + loc.z2);
			 this.selects.put(p, loc);
			 event.setCancelled(true);
		 } else return;
	}
	
	@EventHandler
	public void onSignChange(SignChangeEvent event) {
		Player p = event.getPlayer();
		 Block block = event.getBlock();
		 if (p == null || block == null) return;
		 if (!this.hasPerm(p, "create")) return;
		 BlockState bl = block.getState();
		 if (!(bl instanceof Sign)) return;
		 String[] lines = event.getLines();
		 if (lines == null || lines.length == 0) return;
		 // Finds the first line that starts with the prefix (default "[WNBU]"), strips the prefix
		 // and trims it, so "[WNBU] $fb" becomes "$fb". If no line matches, the loop ends with i
		 // equal to the line count and nothing is created.
		 int i = 0; String pref = this.def.getString("prefix", "[WNBU]");
		 for (; i < lines.length; i++) {
			 String line = lines[i];
			 if (!line.startsWith(pref)) continue;
			 line = line.substring(pref.length(), line.length()).trim();
			 event.setLine(i, line);
			 lines[i] = line; break;
		 }
		 if (i == lines.length) return;
		 // Both corners must be set, otherwise the player is told no valid selection exists.
		 WNBULocation loc = this.getLocationFor(p);
		 if (loc == null) {
			 p.sendMessage(WNBUMain.chatPref + ChatColor.RED + "Cannot create sign, no valid locations were selected.");
			 return;
		 }
		 // The area is stored sorted, while the player's own selection keeps its original corner
		 // order.
		 loc = loc.copy();
		 loc.sort();
		 String w = bl.getWorld().getName() + "." + this.blockLocationToString(bl.getLocation());
		 // The lines are stored with their placeholders intact; run() renders them on every pass.
		 this.getConfig().set(w + ".lines", lines);
		 this.getConfig().set(w + ".area", loc.toLocationString());
		 try {
			 this.saveConfig();
		 } catch (Throwable t) {
			 this.getLogger().severe("Cannot save config, details:");
			 t.printStackTrace();
		 }
		 this.reloadConfig();
		 p.sendMessage(WNBUMain.chatPref + "Sign created!");
	}
	
	@EventHandler(priority=EventPriority.HIGHEST)
	public void signDetachCheck(BlockPhysicsEvent event) {
		if (event.isCancelled()) return;
		 Block block = event.getBlock();
		 if (block == null) return;
		 // Only registered positions are affected, and only while the block there is still a sign.
		 if (!this.isWNBU(block.getLocation())) return;
		 BlockState bl = block.getState();
		 if (bl == null) return;
		 if (block.getType() == Material.WALL_SIGN || block.getType() == Material.SIGN_POST || block.getType() == Material.SIGN)
			 event.setCancelled(true);
	}
	
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onBlockBreak(BlockBreakEvent event) {
		if (event.isCancelled()) return;
		Player p = event.getPlayer();
		 Block block = event.getBlock();
		 if (p == null || block == null) return;
		 // Breaking a registered sign needs the "break" permission; without it the break is
		 // cancelled.
		 if (!this.isWNBU(block.getLocation())) return;
		 BlockState bl = block.getState();
		 if (!(bl instanceof Sign)) return;
		 if (!this.hasPerm(p, "break")) {
			 p.sendMessage(WNBUMain.chatPref + ChatColor.RED + "You haven't got permissions to break this sign!");
			 event.setCancelled(true);
			 return;
		 }
		 try {
			 // Setting the section to null removes the sign's entry, so run() stops updating that
			 // position.
			 this.getConfig().set(bl.getWorld().getName() + "." + this.blockLocationToString(bl.getLocation()), null);
			 try {
				 this.saveConfig();
			 } catch (Throwable ex) {
				 this.getLogger().severe("Cannot save config, details:");
				 ex.printStackTrace();
			 }
		 } catch (Throwable e) {}
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public void run() {
		// getOnlinePlayers may return either an array or a Collection, so it is called
		// reflectively and both shapes are checked. The whole pass is skipped when nobody is
		// online. The direct call in the catch handles the array form.
		try {
			Method m = Bukkit.class.getDeclaredMethod("getOnlinePlayers");
			m.setAccessible(true);
			Object val = m.invoke(null);
			if (val instanceof Player[]) {
				if (((Player[]) val).length == 0) return;
			} else if (val instanceof Collection) {
				if (((Collection<? extends Player>) val).size() == 0) return;
			}
		} catch (Throwable t) {
			try {
				if (Bukkit.getOnlinePlayers().length == 0) return;
			} catch (Throwable e) {}
		}
		// Top-level keys are world names; "default_settings" shares that level and is skipped.
		Set<String> keys = this.getConfig().getKeys(false);
		Object[] keys_arr = keys.toArray();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys_arr[i];
			if (key.equals("default_settings")) continue;
			World w = null;
			try {
				w = Bukkit.getWorld(key);
			} catch (Throwable t) { t.printStackTrace(); continue; }
			ConfigurationSection signs_keys_conf = null;
			Set<String> signs_keys = null;
			Object[] signs_keys_arr = null;
			try {
				signs_keys_conf = this.getConfig().getConfigurationSection(key);
				
				signs_keys = signs_keys_conf.getKeys(false);
				signs_keys_arr = signs_keys.toArray();
			} catch (Throwable t) {continue;}
			
			// Sign cache
			Map<WNBULocation, WNBUCache> caches = new HashMap<WNBULocation, WNBUCache>();
			
			for (int q = 0; q < signs_keys.size(); q++) {
				
				String sign_key = (String) signs_keys_arr[q];
				// Keys that do not parse as "x y z" are skipped.
				Location sloc = this.fromBlockLocationString(w, sign_key);
				if (sloc == null) continue;
				ConfigurationSection sign_conf = signs_keys_conf.getConfigurationSection(sign_key);
				if (sign_conf == null) continue;
				WNBULocation buloc = new WNBULocation();
				buloc.world = w;
				// Entries without a parseable "area" string are skipped.
				if (!buloc.fromLocationString(sign_conf.getString("area", null))) continue;
				try {
					
					// Signs in unloaded chunks are skipped; shifting by 4 converts block
					// coordinates to chunk coordinates (16 blocks per chunk).
					if (!w.isChunkLoaded(sloc.getBlockX() >> 4, sloc.getBlockZ() >> 4)) continue;
					Block curblock = w.getBlockAt(sloc);
					if (curblock == null) continue;
					BlockState cblock = curblock.getState();
					if (!(cblock instanceof Sign)) continue;
					List<String> lines = sign_conf.getStringList("lines");
					if (lines == null) continue;
					
					Sign sgn = (Sign) cblock;
					// One cache serves all lines of this sign, so $fb, $pb and $cb on different
					// lines trigger at most one scan.
					WNBUCache cach = caches.get(buloc);
					if (cach == null) cach = new WNBUCache();
					
					Object[] lines_arr = lines.toArray();
					for (int q2 = 0; q2 < lines.size(); q2++)
						 sgn.setLine(q2, this.formatLine((String) lines_arr[q2], cach, buloc, sign_conf));
					// Pushes the changed lines to the world; setLine alone only changes the state
					// object.
					sgn.update();
					
					caches.put(buloc, cach);
					
				} catch (Throwable t) { t.printStackTrace(); }
				 
			}
			 
		}
		 
	}
	
	///////////////////////
	/// Other functions ///
	///////////////////////
	
	public boolean hasPerm(Player pl, String perm) {
		// A null name checks plain "wnbu", otherwise "wnbu.<perm>"; operators always pass.
		if (perm == null) perm = "wnbu";
		else perm = ("wnbu." + perm);
		if (pl.isOp() || pl.hasPermission(perm)) return true;
		return false;
	}
	
	public WNBULocation getLocationFor(Player pl) {
		WNBULocation loc = this.selects.get(pl);
		// A selection is usable only when both corners are set.
		if (loc != null && loc.use1 && loc.use2) return loc;
		return null;
	}
	
	public String blockLocationToString(Location loc) {
		return loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
	}
	
	public Location fromBlockLocationString(World w, String str) {
		if (str == null) return null;
		String[] strings = str.split(" ");
		if (strings == null || strings.length != 3) return null;
		try {
			// Builds a Location at the parsed block coordinates, returning null when the string is
			// not three integers.
			return new Location(w, Integer.parseInt(strings[0]), Integer.parseInt(strings[1]), Integer.parseInt(strings[2]));
		} catch (Throwable e) {return null;}
	}
	
	public String outputColor(int in, ConfigurationSection cf) {
		// Keys of the "dynamic" subsection are integer percentage thresholds mapped to colour
		// strings. Any non-integer key or a missing section yields null.
		cf = cf.getConfigurationSection("dynamic");
		if (cf == null) return null;
		Set<String> keys = cf.getKeys(false);
		Object[] keys_arr = keys.toArray();
		
		int[] ikeys = new int[keys.size()];
		int ikey = 0; String val = null, bval = null;
		for (int i = 0; i < keys.size(); i++) {
			try {
				ikeys[i] = Integer.parseInt((String) keys_arr[i]);
			} catch (Throwable t) {return null;}
		}
		// After sorting ascending, the loop keeps the value of the largest threshold not above in;
		// with keys 0, 50 and 90 and in=72, it returns the value stored under 50. If every key is
		// above in, it returns null.
		Arrays.sort(ikeys);
		for (int i = 0; i < keys.size(); i++) {
			ikey = ikeys[i];
			val = cf.getString(ikey + "");
			if (ikey <= in) bval = val;
		}
		return bval;
	}
	
	public String formatLine(String in, WNBUCache ch, WNBULocation loc, ConfigurationSection cf) {
		if (in == null) return "";
		in = in.replace("$x1", loc.x1 + "").replace("$y1", loc.y1 + "").replace("$z1", loc.z1 + "")
				.replace("$x2", loc.x2 + "").replace("$y2", loc.y2 + "").replace("$z2", loc.z2 + "")
				.replace("$w", loc.world.getName());
		if (in.contains("$fb")) {
			if (ch.max == -1) ch.max = loc.getMaxBlocks();
			if (ch.cur == -1) {
				// Areas with a volume up to 21474836 are counted with the int counter, larger ones
				// with the long counter.
				if (ch.max <= 21474836L) ch.cur = loc.getBlocks();
				else ch.cur = loc.getBlocksLong();
			}
			in = in.replace("$fb", ch.cur + "");
		}
		if (in.contains("$mb")) {
			if (ch.max == -1) ch.max = loc.getMaxBlocks();
			in = in.replace("$mb", ch.max + "");
		}
		if (in.contains("$pb")) {
			if (ch.max == -1) ch.max = loc.getMaxBlocks();
			if (ch.cur == -1) {
				if (ch.max <= 21474836L) ch.cur = loc.getBlocks();
				else ch.cur = loc.getBlocksLong();
			}
			in = in.replace("$pb", ch.cur * 100 / ch.max + "");
		}
		if (in.contains("$cb")) {
			if (ch.max == -1) ch.max = loc.getMaxBlocks();
			if (ch.cur == -1) {
				if (ch.max <= 21474836L) ch.cur = loc.getBlocks();
				else ch.cur = loc.getBlocksLong();
			}
			int prc = (int) (ch.cur * 100 / ch.max);
			// The colour comes from the sign's own "dynamic" thresholds first, then from
			// default_settings, and is empty if neither matches.
			String col = this.outputColor(prc, cf);
			if (col == null) {
				col = this.outputColor(prc, this.def);
				if (col == null) col = "";
			}
			in = in.replace("$cb", col);
		}
		// '&' colour codes, including those brought in by $cb, are turned into chat colours last.
		return ChatColor.translateAlternateColorCodes('&', in);
	}
	
}

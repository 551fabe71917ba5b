/*
 * Lets permitted players mark a cuboid with a wooden axe and bind signs to it, then keeps those
 * signs' text updated with block counts for the area. A left click stores point 1 and a right
 * click stores point 2, both in a per-player selection in `selects`. Writing a sign whose line
 * starts with the configured prefix saves the sign's lines and the sorted area under "world.x y z"
 * in the config. A repeating sync task walks those entries and rewrites each loaded sign by
 * expanding placeholders, reusing block counts within one world's pass. Selections are parked in
 * the JVM system properties on disable and picked up again on enable.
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

/**
 * Serves as both the event listener and the scheduled task; onEnable registers it for each role,
 * so run and the handlers share one set of fields.
 */
public class WNBUMain extends JavaPlugin implements Listener, Runnable {

	/**
	 * Per-player selection, keyed by the Player object; filled by onPlayerInteract and read by
	 * getLocationFor.
	 */
	protected Map<Player, WNBULocation> selects = null;
	/**
	 * The "default_settings" config section, used for prefix, rate and fallback dynamic colours.
	 */
	protected ConfigurationSection def = null;
	/**
	 * Refresh period in milliseconds, read from "rate".
	 */
	protected long refreshMilis = 0;
	protected static String chatPref = ChatColor.GREEN + "[WNBU] " + ChatColor.AQUA;
	
	@Override
	public void onEnable() {
		
		File configFile = new File(getConfig().getCurrentPath());
		
		if(!configFile.exists())
		{
			try {
				saveDefaultConfig();
			}
			catch(Throwable t)
			{
				getLogger().severe("Cannot create & save config file! Details:");
				t.printStackTrace();
			}
			
			reloadConfig();
		}
		
		def = getConfig().getConfigurationSection("default_settings");
		
		// An empty YamlConfiguration makes later getLong and getString calls fall back to their
		// supplied defaults.
		if(def == null) def = new YamlConfiguration();
		
		if(selects == null)
		{
			//restore selections kept in the system properties across a reload
			try {
				Properties props = System.getProperties();
				Object val = props.get("wnbu-selects");
				// Only the first key and first value are type-checked; an empty or mismatched map
				// leaves selects null, so a fresh map is made below.
				if(val instanceof HashMap) {
					HashMap<?, ?> map = (HashMap<?, ?>)val;
					Set<?> keys = map.keySet();
					Collection<?> vals = map.values();
					if(keys.size() > 0 && vals.size() > 0)
						if(keys.toArray()[0] instanceof Player)
							if(vals.toArray()[0] instanceof WNBULocation)
								selects = (Map<Player, WNBULocation>) map;
				}
			}
			catch(Throwable t) {}
			if(selects == null) selects = new HashMap<Player, WNBULocation>();
		}
		
		refreshMilis = def.getLong("rate", 5000);
		
		Bukkit.getPluginManager().registerEvents(this, this);
		
		// A tick is 50 ms, so the default 5000 ms gives a period of 100 ticks; the first run comes
		// after 10 ticks.
		Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this, 10, refreshMilis / 50);
		
	}
	
	@Override
	public void onDisable() {
		try {
			// System properties live as long as the JVM, so the map outlasts a plugin reload and
			// onEnable can restore it.
			System.getProperties().put("wnbu-selects", selects);
		}
		catch(Throwable t) { t.printStackTrace(); }
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerInteract(PlayerInteractEvent event)
	{
		
		Player p = event.getPlayer();
		
		if(p == null)
			return;
		
		if(!hasPerm(p, "create"))
			return;
		
		ItemStack ih = event.getItem();
		Block cb = event.getClickedBlock();
		
		if(ih == null)
			return;
		
		if(!ih.getType().equals(Material.WOOD_AXE))
			return;
		
		if(cb == null)
			return;
		
		Action act = event.getAction();
		
		if(act == Action.LEFT_CLICK_BLOCK)
		{
			
    		WNBULocation loc = selects.get(p);
    		
    		if(loc == null)
    			loc = new WNBULocation();
    		
    		// Point 2 is dropped when it lies in a different world, so both points always refer to
    		// loc.world.
    		if ((loc.use2) &&
    			(!loc.world.equals(p.getWorld())))
    			loc.use2 = false;
    		
    		loc.world = p.getWorld();
    		
    		// Clicking the same block again returns before any message and without cancelling the
    		// event.
    		if(loc.use1 &&
    		   loc.x1 == cb.getX() &&
    		   loc.y1 == cb.getY() &&
    		   loc.z1 == cb.getZ())
    			return;
    		
    		loc.use1 = true;
    		
    		loc.x1 = cb.getX();
    		loc.y1 = cb.getY();
    		loc.z1 = cb.getZ();

    		if(loc.use2)
    		{
    			String partOne = "X:" + loc.x1 + ", Y:" + loc.y1 + ", Z:" + loc.z1;
    			// The size is shown from a sorted copy so the stored points keep the order in
    			// which they were clicked.
    			WNBULocation disloc = loc.copy();
    			disloc.sort();
    			p.sendMessage(chatPref + "1. point was selected at: " + partOne + " " + ChatColor.YELLOW + "[" + disloc.getMaxBlocks() + "]");
    		}
    		else p.sendMessage(chatPref + "1. point was selected at: X:" + loc.x1 + ", Y:" + loc.y1 + ", Z:" + loc.z1);
    		
    		selects.put(p, loc);
    		
    		// Cancelling stops the axe click from acting on the block itself.
    		event.setCancelled(true);
    		
		}
		else if(act == Action.RIGHT_CLICK_BLOCK)
		{
			
    		WNBULocation loc = selects.get(p);
    		
    		if(loc == null)
    			loc = new WNBULocation();
    		
    		// Mirrors the left-click branch: point 1 is discarded if it was set in another world.
    		if ((loc.use1) &&
    			(!loc.world.equals(p.getWorld())))
    			loc.use1 = false;
    		
    		loc.world = p.getWorld();
    		
    		if(loc.use2 &&
    		   loc.x2 == cb.getX() &&
    		   loc.y2 == cb.getY() &&
    		   loc.z2 == cb.getZ())
    			return;
    		
    		loc.use2 = true;
    		
    		loc.x2 = cb.getX();
    		loc.y2 = cb.getY();
    		loc.z2 = cb.getZ();

    		if(loc.use1)
    		{
    			String partOne = "X:" + loc.x2 + ", Y:" + loc.y2 + ", Z:" + loc.z2;
    			WNBULocation disloc = loc.copy();
    			disloc.sort();
    			p.sendMessage(chatPref + "2. point was selected at: " + partOne + " " + ChatColor.YELLOW + "[" + disloc.getMaxBlocks() + "]");
    		}
    		else p.sendMessage(chatPref + "2. point was selected at: X:" + loc.x2 + ", Y:" + loc.y2 + ", Z:" + loc.z2);
    		
    		selects.put(p, loc);
    		
    		event.setCancelled(true);
    		
		}
		
	}
	
	@EventHandler
	public void onSignChange(SignChangeEvent event)
	{
		
		Player p = event.getPlayer();
		Block block = event.getBlock();
		
		if(p == null || block == null)
			return;
		
		if(!hasPerm(p, "create"))
			return;
		
		BlockState bl = block.getState();
		
		if(!(bl instanceof Sign))
			return;
		
		String[] lines = event.getLines();
		
		if(lines == null || lines.length == 0)
			return;
		
		String pref = def.getString("prefix", "[WNBU]");
		
		for(int i = 0; i < lines.length; i++)
		{
			
			String line = lines[i];
			
			// Only the first line carrying the prefix is handled; e.g. with prefix "[WNBU]",
			// "[WNBU] $pb%" becomes "$pb%" on the sign and in the stored lines.
			if(line.startsWith(pref))
			{
				
				line = line.substring(pref.length(), line.length()).trim();
				
				event.setLine(i, line);
				lines[i] = line;
				
				// Returns null unless both points are set, which ends sign creation with an error.
				WNBULocation loc = getLocationFor(p);
				
				if(loc == null)
				{
					p.sendMessage(chatPref + ChatColor.RED + "Cannot create sign, no valid locations were selected.");
					return;
				}
				
				// Sorting a copy leaves the player's own selection untouched for later signs.
				loc = loc.copy();
				loc.sort();
				
				// Key looks like "world.10 64 -3"; run and onBlockBreak rebuild the same key to
				// find this entry.
				String w = bl.getWorld().getName() + "." + blockLocationToString(bl.getLocation());
				
				getConfig().set(w + ".lines", lines);
				// Stored as text and parsed back with fromLocationString in run.
				getConfig().set(w + ".area", loc.toLocationString());
				
				try {
					saveConfig();
				}
				catch(Throwable t)
				{
					getLogger().severe("Cannot save config, details:");
					t.printStackTrace();
				}
				
				reloadConfig();
				
				p.sendMessage(chatPref + "Sign created!");
				
				return;
				
			}
			
		}
		
	}
	
	@EventHandler(priority = EventPriority.HIGHEST)
	public void signDetachCheck(BlockPhysicsEvent event) {
		
		//cancels physics updates on sign blocks so signs don't drop off
		
		if(event.isCancelled())
			return;
		
		Block block = event.getBlock();
		
		if(block == null)
			return;
		
		BlockState bl = block.getState();
		
		if(bl == null)
			return;
		
		// Applies to every sign block, registered or not.
		if(block.getType() == Material.WALL_SIGN || 
		   block.getType() == Material.SIGN_POST || 
		   block.getType() == Material.SIGN)
			event.setCancelled(true);
		
	}
	
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onBlockBreak(BlockBreakEvent event)
	{
		
		// At HIGHEST priority this sees other plugins' cancellations and leaves such breaks alone.
		if(event.isCancelled())
			return;
		
		Player p = event.getPlayer();
		Block block = event.getBlock();
		
		if(p == null || block == null)
			return;
		
		BlockState bl = block.getState();
		
		if(!(bl instanceof Sign))
			return;
		
		// Only registered signs are guarded; anybody may break an ordinary one.
		if(getConfig().getConfigurationSection(bl.getWorld().getName() + "." + blockLocationToString(bl.getLocation())) == null)
			return;
		
		if(!hasPerm(p, "break"))
		{
			p.sendMessage(chatPref + ChatColor.RED + "You haven't got permissions to break this sign!");
			event.setCancelled(true);
			return;
		}
		
		try {
			// Setting the path to null removes the whole sign entry, so run stops updating it.
			getConfig().set(bl.getWorld().getName() + "." + blockLocationToString(bl.getLocation()), null);
			try {
				saveConfig();
			}
			catch(Throwable t)
			{
				getLogger().severe("Cannot save config, details:");
				t.printStackTrace();
			}
		}
		catch(Throwable t) {}
		
	}
	
	@Override
	public void run() {
		
		try {
			// getOnlinePlayers is looked up by reflection, and the result is accepted either as a
			// Player array or as a Collection.
			Method m = Bukkit.class.getDeclaredMethod("getOnlinePlayers");
			m.setAccessible(true);
			Object val = m.invoke(null);
			if(val instanceof Player[])
			{
				if(((Player[]) val).length == 0)
					return; //nobody online, nothing to refresh
			}
			else if(val instanceof Collection)
			{
				if(((Collection<?>) val).size() == 0)
					return;
			}
		}
		catch(Throwable t)
		{
			// Fallback when reflection fails; any error here is ignored and the refresh goes
			// ahead.
			try {
				if(Bukkit.getOnlinePlayers().length == 0)
					return;
			}
			catch(Throwable t2) {}
		}
		
		// Top-level keys are world names plus "default_settings", which is skipped below.
		Set<String> keys = getConfig().getKeys(false);
		Object[] keys_arr = keys.toArray();
		
		for(int i = 0; i < keys.size(); i++)
		{
			
			String key = (String) keys_arr[i];
			
			if(key.equals("default_settings"))
				continue;
			
			World w = null;
			
			try {
				w = Bukkit.getWorld(key);
			}
			catch(Throwable t) {
				t.printStackTrace();
				continue;
			}
			
			Object[] signs_keys_arr = null;
			Set<String> signs_keys = null;
			ConfigurationSection signs_keys_conf = null;
			
			try {
				// A key that is not a section makes getKeys throw, and the world is skipped.
				signs_keys_conf = getConfig().getConfigurationSection(key);
				signs_keys = signs_keys_conf.getKeys(false);
				signs_keys_arr = signs_keys.toArray();
			}
			catch(Throwable t) {
				continue;
			}
			
			// Built fresh for each world on each run, so counts are recomputed every period but
			// reused by signs whose areas the map treats as equal.
			Map<WNBULocation, WNBUCache> caches = new HashMap<WNBULocation, WNBUCache>();
			
			for(int j = 0; j < signs_keys.size(); j++)
			{
				
				String sign_key = (String) signs_keys_arr[j];
				Location sloc = fromBlockLocationString(w, sign_key);
				
				if(sloc == null)
					continue;
					
				ConfigurationSection sign_conf = signs_keys_conf.getConfigurationSection(sign_key);
				
				if(sign_conf == null)
					continue;
				
				WNBULocation buloc = new WNBULocation();
				buloc.world = w;
				
				// A missing or unparseable "area" skips the sign.
				if(!buloc.fromLocationString(sign_conf.getString("area", null)))
					continue; //invalid value
				
				try {
					// Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = -17
					// gives chunk -2.
					if(!w.isChunkLoaded(sloc.getBlockX() >> 4, sloc.getBlockZ() >> 4))
						continue; //chunk unloaded, so won't calculate and set.
					
					Block curblock = w.getBlockAt(sloc);
					
					if(curblock == null)
						continue;
					
					BlockState cblock = curblock.getState();
					
					if(!(cblock instanceof Sign))
						continue;
					
					List<String> lines = sign_conf.getStringList("lines");
					
					if(lines == null)
						continue;
					
					Sign sgn = (Sign) cblock;
					
					WNBUCache cach = caches.get(buloc);
					
					if(cach == null)
						cach = new WNBUCache();
					
					Object[] lines_arr = lines.toArray();
					
					// Each stored template line is expanded with the shared cache, so counting
					// happens at most once per area per pass.
					for(int k = 0; k < lines.size(); k++)
						sgn.setLine(k, formatLine((String)lines_arr[k], cach, buloc, sign_conf));
					
					// update writes the changed text back to the block in the world.
					sgn.update();
					
					caches.put(buloc, cach);
				}
				catch(Throwable t) { t.printStackTrace(); }
				
			}
			
		}
		
	}
	
	/**
	 * Ops pass every check; otherwise "create" is checked as "wnbu.create", and null as plain
	 * "wnbu".
	 */
	public boolean hasPerm(Player pl, String perm)
	{
		if(perm == null)
			perm = "wnbu";
		else perm = "wnbu." + perm;
		if(!pl.isOp() && !pl.hasPermission(perm))
			return false;
		return true;
	}
	
	public WNBULocation getLocationFor(Player pl)
	{
		WNBULocation loc = selects.get(pl);
		
		if(loc != null && loc.use1 && loc.use2)
			return loc;
		else return null;
		
	}
	
	/**
	 * Produces "x y z" from block coordinates, the form used as a config key.
	 */
	public String blockLocationToString(Location loc)
	{
		return loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
	}
	
	/**
	 * Reverse of blockLocationToString; anything other than exactly three integers returns null.
	 */
	public Location fromBlockLocationString(World w, String str) {
		
		if(str == null)
			return null;
		
		String[] strings = str.split(" ");
		
		if(strings == null || strings.length != 3)
			return null;
		
		try {
			return new Location(w, Integer.parseInt(strings[0]), Integer.parseInt(strings[1]), Integer.parseInt(strings[2]));
		}
		catch(Throwable t) {
			return null;
		}
		
	}
	
	/**
	 * Reads the "dynamic" section, whose keys are integer thresholds, and returns the value of the
	 * largest threshold not above in. With keys 0, 50 and 90 and in = 75, the value under 50 is
	 * returned. It returns null when the section is missing, any key is not an integer, or in is
	 * below every threshold.
	 */
	public String outputColor(int in, ConfigurationSection cf) {
		
		cf = cf.getConfigurationSection("dynamic");
		
		if(cf == null)
			return null;
		
		Set<String> keys = cf.getKeys(false);
		Object[] keys_arr = keys.toArray();
		int[] ikeys = new int[keys.size()];
		
		int ikey = 0;
		String val = null;
		String bval = null;
		
		int i = 0;
		for(i = 0; i < keys.size(); i++)
		{
			try {
				ikeys[i] = Integer.parseInt((String) keys_arr[i]);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
		
		// Keys must be sorted for the loop to stop at the first threshold above in.
		Arrays.sort(ikeys);
			
		for(i = 0; i < keys.size(); i++)
		{
			
			ikey = ikeys[i];
			val = cf.getString(ikey + "");
			
			if(ikey <= in)
				bval = val;
			else break;
			
		}
		
		return bval;
		
	}
	
	//max, cur long; for large areas (more than 21474836 blocks), will use getBlocksLong
	public String formatLine(String in, WNBUCache ch, WNBULocation loc, ConfigurationSection cf) {
		
		// A value of -1 in the cache means not yet computed, so each placeholder fills in only
		// what is still missing.
		if(in == null)
			return "";
		
		in = in.replace("$x1", "" + loc.x1)
		       .replace("$y1", "" + loc.y1)
		       .replace("$z1", "" + loc.z1)
		       .replace("$x2", "" + loc.x2)
		       .replace("$y2", "" + loc.y2)
		       .replace("$z2", "" + loc.z2)
		       .replace("$w", loc.world.getName());
		
		if(in.contains("$fb")) //block count of the area
		{
			// 21474836 × 100 = 2,147,483,600 stays below Integer.MAX_VALUE; larger areas switch to
			// getBlocksLong.
			if(ch.max == -1)
				ch.max = loc.getMaxBlocks();
		    if(ch.cur == -1)
				if(ch.max <= 21474836)
					ch.cur = loc.getBlocks();
				else ch.cur = loc.getBlocksLong();
		    in = in.replace("$fb", "" + ch.cur);
		}
		if(in.contains("$mb")) //max blocks
		{
			if(ch.max == -1)
		    	ch.max = loc.getMaxBlocks();
		    in = in.replace("$mb", "" + ch.max);
		}
		// Integer percentage: 250 of 1000 blocks gives 25.
		if(in.contains("$pb")) //percentage blocks
		{
			if(ch.max == -1)
				ch.max = loc.getMaxBlocks();
		    if(ch.cur == -1)
				if(ch.max <= 21474836)
					ch.cur = loc.getBlocks();
				else ch.cur = loc.getBlocksLong();
		    in = in.replace("$pb", "" + (ch.cur * 100) / ch.max);
		}
		if(in.contains("$cb")) //color for block usage
		{
			if(ch.max == -1)
				ch.max = loc.getMaxBlocks();
		    if(ch.cur == -1)
				if(ch.max <= 21474836)
					ch.cur = loc.getBlocks();
				else ch.cur = loc.getBlocksLong();
		    int prc = (int)((ch.cur * 100) / ch.max);
		    // Thresholds are matched against the integer percentage, so 249 of 1000 blocks is 24.
		    String col = outputColor(prc, cf); //sign's own dynamic colors first
		    if(col == null)
		    {
		    	col = outputColor(prc, def); //fall back to default settings
		    	if(col == null)
		    		col = "";
		    }
		    in = in.replace("$cb", col);
		}
		
		// Turns "&" colour codes from the config or the $cb value into chat colours.
		return ChatColor.translateAlternateColorCodes('&', in);
		
	}
	
}

// Stand-in for the Bukkit server API: a section of a YAML configuration, read and written by dotted
// paths such as "world.10 64 -3.area". Keys are strings and keep their file order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	private final String path;
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	protected ConfigurationSection(String path) {
		this.path = path;
	}

	public String getCurrentPath() {
		return path;
	}

	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<String>(map.keySet());
	}

	private Object get(String path) {
		int dot = path.indexOf('.');
		if (dot < 0) return map.get(path);
		ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
		return section == null ? null : section.get(path.substring(dot + 1));
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	/** The text of any scalar; def for a section, a list or nothing. */
	public String getString(String path, String def) {
		Object value = get(path);
		return value == null || value instanceof ConfigurationSection || value instanceof List ? def : value.toString();
	}

	public long getLong(String path, long def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : def;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		if (value instanceof List) for (Object item : (List<?>) value) list.add(String.valueOf(item));
		return list;
	}

	/** Null removes the entry; an array is kept as a list. */
	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			if (value == null) map.remove(path);
			else map.put(path, value instanceof Object[] ? new ArrayList<Object>(Arrays.asList((Object[]) value)) : value);
			return;
		}
		String key = path.substring(0, dot);
		if (!(map.get(key) instanceof ConfigurationSection)) {
			if (value == null) return;
			map.put(key, new ConfigurationSection(child(key)));
		}
		((ConfigurationSection) map.get(key)).set(path.substring(dot + 1), value);
	}

	private String child(String key) {
		return path.isEmpty() ? key : path + "." + key;
	}

	/** Takes in what snakeyaml read: nested maps become sections, and every key a string. */
	protected void fill(Map<?, ?> data) {
		for (Map.Entry<?, ?> entry : data.entrySet()) {
			String key = String.valueOf(entry.getKey());
			Object value = entry.getValue();
			if (value instanceof Map) {
				ConfigurationSection section = new ConfigurationSection(child(key));
				section.fill((Map<?, ?>) value);
				value = section;
			}
			map.put(key, value);
		}
	}

	/** What snakeyaml writes: sections become nested maps. */
	protected Map<String, Object> toMap() {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			data.put(entry.getKey(), value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value);
		}
		return data;
	}
}

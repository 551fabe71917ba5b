// Stand-in for the Bukkit server API: the base of a plug-in, with its name, its data folder
// plugins/<name> under the working directory, its config.yml and its logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
	private String name;
	private File dataFolder;
	private File configFile;
	private Logger logger;
	private YamlConfiguration config;

	/** Reads plugin.yml from the loader and creates the main class that it names; log takes the log lines. */
	public static JavaPlugin load(ClassLoader loader, Handler log) throws Exception {
		Map<?, ?> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.name = (String) description.get("name");
		plugin.dataFolder = new File("plugins", plugin.name);
		plugin.configFile = new File(plugin.dataFolder, "config.yml");
		plugin.logger = Logger.getAnonymousLogger();
		plugin.logger.setUseParentHandlers(false);
		plugin.logger.addHandler(log);
		return plugin;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public String getName() {
		return name;
	}

	public Logger getLogger() {
		return logger;
	}

	public YamlConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(configFile);
	}

	public void saveConfig() throws IOException {
		getConfig().save(configFile);
	}

	/** Copies config.yml out of the plug-in's jar unless the data folder has one. */
	public void saveDefaultConfig() throws IOException {
		if (configFile.exists()) return;
		dataFolder.mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			Files.copy(in, configFile.toPath());
		}
	}
}

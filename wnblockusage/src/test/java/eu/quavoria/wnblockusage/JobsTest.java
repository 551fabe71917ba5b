/*
 * Drives the plugin by typing commands into a console and checks what it prints, what the signs
 * show and what is saved to the config file. Each test begins with no config file and no selection
 * property left from an earlier test, so onEnable starts from defaults. The run helper clears the
 * captured output first, so each assertion sees only the output of its own commands.
 */
package eu.quavoria.wnblockusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Arrays;

import org.bukkit.Console;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-in's jobs, driven through the stand-in server's console in a fresh working folder. Both builds
 * run these; wnblockusage-all-signs guards every sign from physics, wnblockusage only registered
 * ones.
 */
public class JobsTest {
	/**
	 * Decides the expectation in the physics test: when the part property ends with all-signs, a
	 * plain sign is expected to be guarded too.
	 */
	private static final boolean EVERY_SIGN = System.getProperty("part").endsWith("all-signs");
	private static final File CONFIG = new File("plugins/WNBlockUsage/config.yml");
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Console console;

	@Before
	public void start() throws Exception {
		CONFIG.delete();
		// Without this, onEnable would reuse selections that an earlier test's onDisable stored in
		// this JVM.
		System.getProperties().remove("wnbu-selects");
		console = new Console(new File(System.getProperty("plugin")), new PrintStream(printed, true));
	}

	private String run(String... commands) throws Exception {
		printed.reset();
		for (String command : commands) console.run(command);
		return printed.toString();
	}

	/**
	 * Reads the file from disk, so only what saveConfig wrote is seen.
	 */
	private static YamlConfiguration saved() {
		return YamlConfiguration.loadConfiguration(CONFIG);
	}

	/** An op selects 0 0 0 to 2 2 2 and registers a sign at 9 0 9. */
	private void createSign() throws Exception {
		run("join admin op", "hold admin WOOD_AXE", "left admin 0 0 0", "right admin 2 2 2", "sign admin 9 0 9 [WNBU] $fb");
	}

	@Test
	public void enableSavesDefaultsAndRefreshesEveryRateOver50Ticks() throws Exception {
		ConfigurationSection defaults = saved().getConfigurationSection("default_settings");
		assertEquals(5000, defaults.getLong("rate", 0));
		assertEquals("[WNBU]", defaults.getString("prefix"));
		createSign();
		// The refresh task first runs on the tenth tick and then every 5000 / 50 = 100 ticks. So
		// the sign still shows the raw template after 9 ticks, and the stone only counts at the
		// run 100 ticks after the first.
		assertEquals("SIGN_POST $fb|||\n", run("tick 9", "look 9 0 9"));
		assertEquals("SIGN_POST 0|||\n", run("tick", "look 9 0 9"));
		assertEquals("SIGN_POST 0|||\n", run("fill 0 0 0 0 0 0 STONE", "tick 99", "look 9 0 9"));
		assertEquals("SIGN_POST 1|||\n", run("tick", "look 9 0 9"));
	}

	@Test
	public void woodenAxeSelectsPointsOnlyWithCreateRight() throws Exception {
		run("join admin wnbu.create", "hold admin WOOD_AXE");
		assertEquals("[admin] &a[WNBU] &b1. point was selected at: X:0, Y:0, Z:0\ncancelled\n", run("left admin 0 0 0"));
		// The box from 0 0 0 to 2 -1 3 is 3 by 2 by 4 blocks, which gives the 24.
		assertEquals("[admin] &a[WNBU] &b2. point was selected at: X:2, Y:-1, Z:3 &e[24]\ncancelled\n", run("right admin 2 -1 3"));
		run("join guest", "hold guest WOOD_AXE", "hold admin STONE");
		// The guest lacks wnbu.create and the admin holds stone, so neither click selects anything
		// or prints.
		assertEquals("", run("left guest 1 1 1", "left admin 1 1 1"));
	}

	@Test
	public void prefixedSignIsRegisteredWithTheSortedSelection() throws Exception {
		run("join admin op");
		// Colours print as & codes: &a, &b and &c for green, aqua and red.
		assertEquals("[admin] &a[WNBU] &b&cCannot create sign, no valid locations were selected.\n", run("sign admin 9 0 9 [WNBU] $fb|two"));
		assertNull(saved().getConfigurationSection("world"));
		// The points are given in reverse, so the saved area shows the sorting.
		run("hold admin WOOD_AXE", "left admin 2 2 2", "right admin 0 0 0");
		assertEquals("[admin] &a[WNBU] &bSign created!\n", run("sign admin 9 0 9 [WNBU] $fb|two"));
		assertEquals("SIGN_POST $fb|two||\n", run("look 9 0 9"));
		ConfigurationSection sign = saved().getConfigurationSection("world.9 0 9");
		assertEquals(Arrays.asList("$fb", "two", "", ""), sign.getStringList("lines"));
		assertEquals("0 0 0 - 2 2 2", sign.getString("area", null));
	}

	@Test
	public void refreshFillsPlaceholdersWhileSomeoneIsOnline() throws Exception {
		run("fill 0 0 0 2 0 0 STONE", "fill 9 0 9 9 0 10 SIGN_POST");
		try (Writer out = new FileWriter(CONFIG, true)) {
			out.write("world:\n  9 0 9: {area: 0 0 0 - 2 2 2, lines: [$fb/$mb $pb, $cb]}\n"
					+ "  9 0 10: {area: 0 0 0 - 2 2 2, lines: [$cb $w $x2], dynamic: {10: '&9'}}\n");
		}
		// Nobody is online yet, so the refresh skips and the lines stay empty. The replaceAll
		// drops the reload's log lines.
		assertEquals("SIGN_POST |||\n", run("reload", "tick 10", "look 9 0 9").replaceAll("INFO.*\n", ""));
		run("join guest", "tick 100");
		// Three stones out of 27 blocks give 300 / 27 = 11 percent. The sign at 9 0 10 has its own
		// threshold of 10, and 11 reaches it, so it shows &9.
		assertEquals("SIGN_POST 3/27 11|&a||\nSIGN_POST &9 world 2|||\n", run("look 9 0 9", "look 9 0 10"));
	}

	@Test
	public void physicsDropsOnlyUnguardedSigns() throws Exception {
		createSign();
		run("sign admin 8 0 8 plain");
		assertEquals("cancelled\n", run("physics 9 0 9"));
		assertEquals(EVERY_SIGN ? "cancelled\n" : "", run("physics 8 0 8"));
		assertEquals(EVERY_SIGN ? "SIGN_POST plain|||\n" : "AIR\n", run("look 8 0 8"));
	}

	@Test
	public void breakingAGuardedSignNeedsBreakRightAndUnregistersIt() throws Exception {
		createSign();
		run("sign admin 8 0 8 plain", "join guest");
		String refused = "[guest] &a[WNBU] &b&cYou haven't got permissions to break this sign!\ncancelled\n";
		assertEquals(refused, run("break guest 9 0 9"));
		// The plain sign is not registered, so the guest breaks it freely.
		assertEquals("AIR\n", run("break guest 8 0 8", "look 8 0 8"));
		assertNotNull(saved().getConfigurationSection("world.9 0 9"));
		assertEquals("AIR\n", run("join guest wnbu.break", "break guest 9 0 9", "look 9 0 9"));
		assertNull(saved().getConfigurationSection("world.9 0 9"));
	}

	@Test
	public void selectionSurvivesReload() throws Exception {
		run("join admin op", "hold admin WOOD_AXE", "left admin 1 1 1", "reload");
		// A 2 by 2 by 2 box gives the 8, which proves point 1 outlived the reload.
		assertTrue(run("right admin 2 2 2").contains("[8]"));
	}
}

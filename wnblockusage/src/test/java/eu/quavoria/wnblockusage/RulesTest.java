/*
 * Checks the rules behind the jobs through JUnit assertions: the text form of an area's two
 * corners, corner sorting and block counting, area equality, and picking a colour from numbered
 * thresholds in a configuration section.
 */
package eu.quavoria.wnblockusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Test;

/** The rules that the jobs rest on; both builds run these. */
public class RulesTest {
	@Test
	public void fromLocationStringTakesOneSeparatorAndSixIntegers() {
		WNBULocation loc = new WNBULocation();
		assertTrue(loc.fromLocationString("1 2 3 - -4 5 6"));
		// Each string breaks one rule: null, no separator, a second separator, a two-and-four
		// split, or a non-integer.
		for (String bad : new String[] { null, "1 2 3 4 5 6", "1 2 3 - 4 5 6 - 7", "1 2 - 3 4 5", "1 2 x - 4 5 6" })
			assertFalse(bad, loc.fromLocationString(bad));
		// The failed parses leave the corners from the first successful parse in place.
		assertEquals("1 2 3 - -4 5 6", loc.toLocationString());
	}

	@Test
	public void sortedBoxCountsBeyondAnInt() {
		WNBULocation loc = new WNBULocation(null, 2000, 255, 2000, -1999, 0, -1999);
		loc.sort();
		assertEquals("-1999 0 -1999 - 2000 255 2000", loc.toLocationString());
		// Inclusive spans are 4000, 256 and 4000, so 4,096,000,000 blocks, past Integer.MAX_VALUE;
		// the long literal keeps the expected product from overflowing.
		assertEquals(4000L * 256 * 4000, loc.getMaxBlocks());
	}

	@Test
	public void equalAreasShareWorldAndBothCorners() {
		World world = new World("world");
		WNBULocation area = new WNBULocation(world, 0, 0, 0, 2, 2, 2);
		assertTrue(area.equals(new WNBULocation(world, 0, 0, 0, 2, 2, 2)));
		assertFalse(area.equals(new WNBULocation(world, 0, 0, 0, 3, 3, 3)));
		assertFalse(area.equals(new WNBULocation(new World("nether"), 0, 0, 0, 2, 2, 2)));
		assertFalse(new WNBULocation(null, 0, 0, 0, 2, 2, 2).equals(new WNBULocation(null, 1, 1, 1, 3, 3, 3)));
	}

	@Test
	public void outputColorTakesTheLargestThresholdNotAbove() {
		WNBUMain main = new WNBUMain();
		YamlConfiguration conf = new YamlConfiguration();
		conf.set("dynamic.90", "red");
		conf.set("dynamic.0", "green");
		conf.set("dynamic.50", "yellow");
		// 89 is below 90, so 50 is the largest threshold not above it.
		assertEquals("yellow", main.outputColor(89, conf));
		assertEquals("red", main.outputColor(90, conf));
		conf.set("dynamic.0", null);
		// With 0 removed, 49 is below every threshold.
		assertNull(main.outputColor(49, conf));
		conf.set("dynamic.high", "blue");
		// A non-numeric key makes the result null, even though 95 is above 90.
		assertNull(main.outputColor(95, conf));
	}
}

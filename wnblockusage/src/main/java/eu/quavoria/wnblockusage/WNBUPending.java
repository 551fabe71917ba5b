/*
 * Pairs a block location with sign lines; two instances are equal when their locations are equal
 * and their line arrays match element by element.
 */
package eu.quavoria.wnblockusage;

import java.util.Arrays;

import org.bukkit.Location;

public class WNBUPending
{
	
	public Location loc = null;
	public String[] lines = null;
	
	public WNBUPending(Location loc, String[] lines) {
		this.loc = loc;
		this.lines = lines;
	}
	
	public WNBUPending() {}
	
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof WNBUPending)) return false;
		// A null loc on this side throws inside the try, so equals returns false.
		try {
			if (this.loc.equals(((WNBUPending) another).loc))
				if (Arrays.equals(this.lines, ((WNBUPending) another).lines))
					return true;
		} catch (Throwable e) {}
		return false;
	}
	
}

/*
 * Holds one area's filled and total block counts, where -1 means not yet computed.
 */
package eu.quavoria.wnblockusage;

public class WNBUCache
{
	long cur = -1L;
	long max = -1L;
	
	public void reset() {
		cur = -1L;
		max = -1L;
	}
}

// Stand-in for the Bukkit server API: a snapshot of a sign block; update() writes its lines back.
package org.bukkit.block;

public class Sign extends BlockState {
	private final String[] lines;

	public Sign(Block block) {
		super(block);
		this.lines = block.getLines();
	}

	public void setLine(int index, String line) {
		lines[index] = line;
	}

	public boolean update() {
		block.setLines(lines);
		return true;
	}
}

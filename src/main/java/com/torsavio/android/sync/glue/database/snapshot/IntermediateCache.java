/*
 * Holds one item's item CRC, photo CRC and version, each set separately; a field never set reads
 * as zero, Java's default for long and int.
 */
package com.torsavio.android.sync.glue.database.snapshot;

public class IntermediateCache {

	private long itemCrC;
	private long photoCRC;
	private int version;

	public long getItemCrC() {
		return itemCrC;
	}

	public void setItemCrC(long itemCrC) {
		this.itemCrC = itemCrC;
	}

	public long getPhotoCRC() {
		return photoCRC;
	}

	public void setPhotoCRC(long photoCRC) {
		this.photoCRC = photoCRC;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}

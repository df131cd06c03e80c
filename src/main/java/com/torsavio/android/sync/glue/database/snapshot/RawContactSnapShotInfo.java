/*
 * Holds one raw contact's snapshot values: CRC, photo CRC, source id, association, LUID and
 * version, all set once by the constructor and read through getters, with no setters.
 */
package com.torsavio.android.sync.glue.database.snapshot;

public class RawContactSnapShotInfo {

	private long crc;
	private String sourceId;
	private String assosiation;
	private String luid;
	private long photoCrc;
	private int version;

	public RawContactSnapShotInfo(long crc, String sourceId, String assosiation, String luid,
			long photoCrc, int versionNo) {

		this.crc = crc;
		this.sourceId = sourceId;
		this.assosiation = assosiation;
		this.luid = luid;
		this.photoCrc = photoCrc;
		version = versionNo;
	}

	public long getCrc() {
		return crc;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getLuid() {
		return luid;
	}

	public long getPhotoCrc() {
		return photoCrc;
	}

	@Override
	public String toString() {
		// This is the only place the association value is visible, as it has no getter; photoCrc
		// and version are shown in quotes although they are numeric.
		return "RawContactSnapShotInfo{" + "crc=" + crc + ", photoCrc='" + photoCrc + "'"
				+ ", sourceId='" + sourceId + "'" + ", assosiation='" + assosiation + "'"
				+ ", luid='" + luid + "'" + ", version='" + version + "'" + "}";
	}

	public int getVersion() {
		return version;
	}

}

package com.altarel.IMP.chromecast;

/**
 * Checked exception carrying the castability value that made an item impossible to cast, read back
 * through getCastability.
 */
public class UncastableItemException extends Exception {
	private static final long serialVersionUID = 8246987467278778961L;

	private int castability;

	public UncastableItemException(int castability) {
		this.castability = castability;
	}

	public int getCastability() {
		return castability;
	}
}

/*
 * Describes a repeating tile layout: its grid size, its block size and each position's tile.
 */
package com.bridato.syncdrive.android.ui.gui.widget.mosaic;

public interface Pattern {

    public boolean isConfigDependent();

    public int getTilesPerPattern();

    public int getPatternHeight();

    public int getColumnCount();

    public boolean usesCustomHeight();

    public Tile getTile(int position);

}

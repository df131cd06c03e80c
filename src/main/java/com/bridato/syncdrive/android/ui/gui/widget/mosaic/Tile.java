package com.bridato.syncdrive.android.ui.gui.widget.mosaic;

/**
 * One cell of a Pattern: its column and row inside the pattern and how many columns and rows it
 * spans. Written from its callers (PatternResource builds them, MosaicLayoutManager reads them).
 */
public class Tile {

    private final int column;

    private final int row;

    private final int columnSpan;

    private final int rowSpan;

    public Tile(int column, int row, int columnSpan, int rowSpan) {
        this.column = column;
        this.row = row;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
    }

    public final int getColumn() {
        return column;
    }

    public final int getRow() {
        return row;
    }

    public final int getColumnSpan() {
        return columnSpan;
    }

    public final int getRowSpan() {
        return rowSpan;
    }
}

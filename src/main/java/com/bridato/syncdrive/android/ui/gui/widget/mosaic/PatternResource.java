/*
 * Builds a tile layout from an XML resource. loadPattern walks the parser: each "grid" element
 * adds a block of repeated tiles, each "tile" element adds one tile, and a "pattern" element sets
 * the size outright, while column and row counts grow to fit. The resources and id are kept so
 * isConfigDependent can rerun the parse, and getTile hands the tiles out cyclically by offset.
 */
package com.bridato.syncdrive.android.ui.gui.widget.mosaic;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.bridato.syncdrive.android.ui.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PatternResource implements Pattern
{
    private ArrayList<Tile> tiles;
    private int columns;
    private int rows;
    private int maxSpan;
    private boolean spanning;
    private boolean reloadable;
    private Resources resources;
    private int resourceId;

    public PatternResource(final Resources resources, final int resourceId)
    {
        tiles = new ArrayList<Tile>();

        this.resources = resources;
        this.resourceId = resourceId;
        // Must be set before loadPattern runs, because its tile branch reads it; this form never
        // shifts rows.
        this.reloadable = false;
        loadPattern(resources, resourceId);
    }
    
    public PatternResource(final Resources resources, final int resourceId, boolean reloadable)
    {
        tiles = new ArrayList<Tile>();

        this.resources = resources;
        this.resourceId = resourceId;
        this.reloadable = reloadable;
        loadPattern(resources, resourceId);
    }

    private void loadPattern(Resources resources, int resourceId)
    {
        XmlResourceParser parser = null;
        try
        {
            // Results build in locals and reach the fields only after the whole document parses,
            // so a failed parse leaves tiles, columns and rows as they were, while maxSpan and
            // spanning are reset and updated directly.
            final ArrayList<Tile> tiles = new ArrayList<Tile>();
            int columns = 0;
            int rows = 0;
            maxSpan = 0;
            spanning = false;
            int spanningEnd = 0;

            parser = resources.getXml(resourceId);

            // The event starts at 0 (START_DOCUMENT) and is refreshed by next() at the bottom, so
            // the loop ends once next() reports END_DOCUMENT.
            for (int event = 0; XmlPullParser.END_DOCUMENT != event;)
            {
                event = parser.getEventType();

                if (XmlPullParser.START_TAG == event)
                {
                    final String name = parser.getName();

                    if ("grid".equals(name))
                    {
                        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.bY);

                        final int tileRows = array.getInt(R.styleable.bY_ce, 0);
                        final int tileCols = array.getInt(R.styleable.bY_bZ, 0);
                        final int repeatHor = array.getInt(R.styleable.bY_cc, 0);
                        final int repeatVer = array.getInt(R.styleable.bY_cd, 0);
                        final int gridRows = array.getInt(R.styleable.bY_cb, 1);
                        final int gridCols = array.getInt(R.styleable.bY_ca, 1);
                        
                        rows = Math.max(rows, repeatHor * gridRows);

                        array.recycle();

                        // One tile per cell of a repeatHor by repeatVer block; if either count is
                        // 0 the loop never runs, which also keeps grid / repeatHor from dividing
                        // by zero. Example: repeatHor 2, repeatVer 2, gridCols 1, gridRows 1,
                        // offsets 0 gives (0,0), (0,1), (1,0), (1,1), so columns becomes 2 and
                        // spanningEnd counts the two tiles at x 0.
                        for (int grid = 0; grid < (repeatHor * repeatVer); ++grid)
                        {
                            final int x = (grid / repeatHor) * gridCols + tileRows;
                            final int y = (grid % repeatHor) * gridRows + tileCols;
                            
                            if (x == 0)
                            {
                            	spanningEnd++;
                            }

                            tiles.add(new Tile(x, y, gridCols, gridRows));

                            columns = Math.max(columns, x + gridCols);
                        }
                        
                        maxSpan = Math.max(maxSpan, repeatVer);
                    }

                    else if ("tile".equals(name))
                    {
                        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.ci);

                        final int x = array.getInt(R.styleable.ci_cl, 0);
                        int y = array.getInt(R.styleable.ci_cj, 0);
                        // This int shadows the boolean field, which is why the branch below writes
                        // this.spanning.
                        final int spanning = array.getInt(R.styleable.ci_cm, 1);
                        final int rowsSpanning = array.getInt(R.styleable.ci_ck, 1);
                        
                        if (reloadable)
                        {
	                        // Shift the tile past rows already taken by earlier spanning tiles
	                        int end;
	                        // A multi-row tile at y 0 starts a run ending at rowsSpanning - 1, a
	                        // later multi-row tile extends it, and a single-row tile is pushed
	                        // down by spanningEnd. Example: from spanningEnd 0, a tile at y 0
	                        // spanning 2 rows sets end 1; a following single-row tile at y 0 moves
	                        // to y 1 and keeps end 1.
	                        if (y == 0 && rowsSpanning > 1)
	                        {
	                        	this.spanning = true;
	                        	end = rowsSpanning - 1;
	                        }
	                        else if (rowsSpanning > 1)
	                        {
	                        	this.spanning = true;
	                        	end = spanningEnd + rowsSpanning - 1;
	                        	y += rowsSpanning - spanningEnd;
	                        }
	                        else
	                        {
	                        	end = spanningEnd;
	                        	y += spanningEnd;
	                        }
	                        
	                        maxSpan = Math.max(maxSpan, spanning);
	                        spanningEnd = end;
                        }

                        tiles.add(new Tile(x, y, spanning, rowsSpanning));

                        array.recycle();

                        columns = Math.max(columns, x + spanning);
                        rows = Math.max(rows, y + rowsSpanning);
                    }

                    else if ("pattern".equals(name))
                    {
                        final TypedArray styles = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.cf);

                        // Assigned outright rather than by max, so grid or tile elements parsed
                        // earlier lose their contribution, while later ones can still enlarge
                        // these values.
                        rows = styles.getInt(R.styleable.cf_ch, 0);
                        columns = styles.getInt(R.styleable.cf_cg, 0);

                        styles.recycle();
                    }
                }

                event = parser.next();
            }

            this.tiles = tiles;
            this.columns = columns;
            this.rows = rows;
        } catch (final IOException exception)
        {
            throw new RuntimeException("failed to load pattern", exception);
        } catch (final XmlPullParserException exception)
        {
            throw new RuntimeException("failed to load pattern", exception);
        } finally
        {
            // The parser stays null if getXml itself throws.
            if (parser != null)
            {
                parser.close();
            }
        }
    }

    @Override
    public final Tile getTile(final int offset)
    {
        // With 4 tiles, offset 9 maps to 1. A negative offset leaves a negative remainder in Java,
        // so the range check returns null, and an empty list makes the modulo throw
        // ArithmeticException.
        final int position = offset % tiles.size();

        return ((position >= 0) && (position < tiles.size()))
            ? tiles.get(position)
            : null;
    }

    @Override
    public final int getColumnCount()
    {
        return columns;
    }

    @Override
    public final int getPatternHeight()
    {
        return rows;
    }

    @Override
    public final int getTilesPerPattern()
    {
        return tiles.size();
    }

    @Override
    public final boolean isConfigDependent()
    {
    	// Reparses the resource as a side effect of this query, so every call rebuilds tiles and
    	// counts from the current resources; the answer is always true.
    	loadPattern(resources, resourceId);
        return true;
    }
    
    @Override
    public final boolean usesCustomHeight()
    {
    	// True for instances made with the three-argument constructor given true.
    	return reloadable;
    }
    
    public final boolean isSpanning()
    {
    	return spanning;
    }
    
    /**
     * Largest of each grid's repeatVer and, when reloadable, each tile's column span from the last
     * parse.
     */
    public final int getMaxSpan()
    {
    	return maxSpan;
    }
}

/*
 * Finds the rotation of a video file by walking its track header boxes. getOrientation repeatedly
 * asks BoxSearcher for the next tkhd box after the current position, reads 36 matrix bytes at a
 * fixed distance from it, and lets TransformMatrix map them to degrees. The first rotation other
 * than ROTATED_0 or UNDEFINED ends the walk. Otherwise the walk continues until a search fails,
 * and the best value seen is returned. The file opened by the constructor stays open until close
 * is called.
 */
package com.altarel.IMP.chromecast.analyzer.metadata;

import com.altarel.IMP.chromecast.Orientation;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OrientationReader
{
    private RandomAccessFile file;
    /**
     * Where the next track header search starts; it is moved past each matrix that is read.
     */
    private long position;

    public OrientationReader(File file) throws FileNotFoundException
    {
    	this.file = new RandomAccessFile(file, "r");
    }

    public Orientation getOrientation()
    {
    	Orientation orientation = Orientation.UNDEFINED;
    	Orientation candidateOrientation = Orientation.UNDEFINED;

    	// Reset so that each call scans the file from the start.
    	position = 0;

        try {
        	boolean nested = false;

            while (true) {
            	candidateOrientation = readOrientation(nested);

            	if (isBetter(candidateOrientation, orientation)) {

                    orientation = candidateOrientation;
                }

                if (orientation == Orientation.UNDEFINED || orientation == Orientation.ROTATED_0) {
                    // Only the first search may skip past an mdat box; every later search fails
                    // when it reaches one.
                    nested = true;
                }
                else {
                	return orientation;
                }
            }

        } catch (BoxNotFoundException ex) {
        	
        	// Running out of boxes is the normal end of the walk, so it is logged only when
        	// nothing was found.
        	if (orientation == Orientation.UNDEFINED)
        	{
                TagLogger.error("RP-ChromeCast", "Box containing the transformation info was not found");
        	}
            
        } catch (Exception ex) {
            // Any other failure is logged and still returns the best orientation found so far.
            TagLogger.errorWithStackTrace("RP-ChromeCast", "There was a problem when searching for Orientation", ex);
        }
     
        return orientation;
    }

    private Orientation readOrientation(boolean nested) throws IOException, BoxNotFoundException
    {
        long matrixOffset = findTrackHeader(position, nested);

        byte[] bytes = readMatrixBytes(matrixOffset);
        TransformMatrix matrix = new TransformMatrix(bytes);

        position = matrixOffset + 36;

        return Orientation.fromDegrees(matrix.getRotation());
    }

    private boolean isBetter(Orientation newOrientation, Orientation currentOrientation) {
    	// An UNDEFINED current value is always replaced, even by another UNDEFINED.
    	if (currentOrientation == Orientation.UNDEFINED) {
    		return true;
    	}
    	// ROTATED_0 gets replaced by any defined orientation
    	if (currentOrientation == Orientation.ROTATED_0 && newOrientation != Orientation.UNDEFINED) {
    		return true;
    	}
    	return false;
    }
    
    private long findTrackHeader(long startingAt, boolean nested) throws IOException, BoxNotFoundException
    {
    	BoxSearcher boxSearcher = new BoxSearcher(file);

    	return boxSearcher.search("tkhd", "mdat", startingAt, nested);
    }

    private byte[] readMatrixBytes(long matrixOffset) throws IOException
    {
        byte[] bytes = null;
       
        if (matrixOffset != -1)
        {
            bytes = readBytes(matrixOffset + 41, 36);
        }

        return bytes;
    }

    private byte[] readBytes(long offset, int length) throws IOException
    {
        file.seek(offset);

        byte[] bytes = new byte[length];
        // A short read leaves the rest of the array zero.
        file.read(bytes, 0, length);

        return bytes;
    }
    
    public void close()
    {
    	if (file != null)
    	{
    		try
    		{
				file.close();
			}
    		catch (IOException ignore) {}
    	}
    }
}

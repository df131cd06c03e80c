/*
 * Rewrites the creation time stored in the movie, track and media header boxes of an MP4 file in
 * place. The constructor checks that the file exists and parses it into an IsoFile using the
 * box-type mapping below. updateCreationTime then searches the parsed tree for mvhd, tkhd and mdhd
 * boxes, sets the new date on each one, closes the parsed file and writes each changed box back at
 * the byte offset it was read from. After that call the instance's IsoFile is closed.
 */
package com.altarel.mp4;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Mp4DateEditor {

	private IsoFile isoFile;
	private String filePath;
	private long offset = -1;
	
	/**
	 * Each line pairs a four-character box type with the class name to use for it, and the default
	 * entry covers all other types; the whole string is handed to the IsoFile constructor.
	 */
	private static String boxTypeMap = 
			"ftyp=com.coremedia.iso.boxes.FileTypeBox\n" +
			"mdat=com.coremedia.iso.boxes.mdat.MediaDataBox\n" +
			"moov=com.coremedia.iso.boxes.MovieBox\n" +
			"mvhd=com.coremedia.iso.boxes.MovieHeaderBox\n" +
			"trak=com.coremedia.iso.boxes.TrackBox\n" +
			"tkhd=com.coremedia.iso.boxes.TrackHeaderBox\n" +
			"mdia=com.coremedia.iso.boxes.MediaBox\n" +
			"mdhd=com.coremedia.iso.boxes.MediaHeaderBox\n" +
			"minf=com.coremedia.iso.boxes.MediaInformationBox\n" +
			"udta=com.coremedia.iso.boxes.UserDataBox\n" +
			"meta=com.coremedia.iso.boxes.MetaBox\n" +
			"stbl=com.coremedia.iso.boxes.SampleTableBox\n" +
			"stco=com.coremedia.iso.boxes.StaticChunkOffsetBox\n" +
			"moof=com.coremedia.iso.boxes.fragment.MovieFragmentBox\n" +
			"meta-ilst=com.coremedia.iso.boxes.apple.AppleItemListBox\n" +
			"desc=com.coremedia.iso.boxes.apple.AppleDescriptionBox\n" +
			"\u00a9wrt=com.coremedia.iso.boxes.apple.AppleTrackAuthorBox\n" +
			"\u00a9nam=com.coremedia.iso.boxes.apple.AppleNameBox\n" +
			"default=com.coremedia.iso.boxes.UnknownBox(type)\n" +
			"";


	public Mp4DateEditor(String filePath) {

		this.open(filePath);
	}

	/**
	 * Both failure cases become unchecked exceptions, so a constructor call either leaves a parsed
	 * file and its path in place or throws.
	 */
	private void open(String filePath) {

        File f = new File(filePath);
        if (!f.exists()) {
        	throw new RuntimeException("File " + filePath + " not exists");
        }
        try {
        	// filePath is stored only after parsing succeeds, because updateCreationTime later
        	// reopens this same path for writing.
        	isoFile = new IsoFile(boxTypeMap,f.getAbsolutePath());
        	this.filePath = filePath;
		} catch(IOException e) {
			throw new RuntimeException("Error parsing data from file " + filePath);
		}
	}

	/**
	 * Allows to easily find boxes that might be nested in several levels.
	 *
	 * @param someBox container
	 * @param types   the 4CCs of the searched boxes
	 * @return the boxes present as children or grand children of <code>someBox</code>
	 */
	public static List<Box> findBoxes(Container someBox, final String[] types, List<Box> results) {

		// The search is depth-first in document order. A box is added once for each entry in types
		// that equals its type, so a duplicated type adds the box twice.
		for (Box box : someBox.getBoxes()) {
			for(int i = 0; i < types.length; i ++) {
				if (box.getType().equals(types[i])) {
					results.add(box);
				}
			}
			if (box instanceof Container) {
				// The search recurses into every container, matched or not, so nested matches are
				// found too, for example each trak's tkhd and the mdhd under its mdia.
				results = findBoxes((Container) box, types, results);
			}
		}
		return results;
	}

	/**
	 * Allows to easily find boxes that might be nested in several levels.
	 *
	 * @param someBox container
	 * @param types   the 4CCs of the searched boxes
	 * @return the boxes present as children or grand children of <code>someBox</code>
	 */
	public static List<Box> findBoxes(Container someBox, final String[] types) {
		List<Box> results = new ArrayList<Box>();
		return findBoxes(someBox, types, results);
	}
	
	/**
	 * Returns the number of boxes written back; it is 0 when the file has none of the three header
	 * types.
	 */
	public int updateCreationTime(Date creationTime) throws IOException {

		List<Box> boxes = findBoxes(isoFile, new String[] {"mvhd","mdhd","tkhd"});

		Map<String, Box> updatedBoxes = new HashMap<String, Box>();
		Map<String, Long> offsets = new HashMap<String, Long>();
		int count = 0;

		for(Iterator<Box> it = boxes.iterator(); it.hasNext();) {

			Box box = it.next();

			// Only these three header classes get the new date; a matched box of another class is
			// still recorded below and written back unchanged.
			if (box instanceof MediaHeaderBox) {
				((MediaHeaderBox)box).setCreationTime(creationTime);
			} else if(box instanceof MovieHeaderBox) {
				((MovieHeaderBox)box).setCreationTime(creationTime);
			} else if(box instanceof TrackHeaderBox) {
				((TrackHeaderBox)box).setCreationTime(creationTime);
			}

			// The box's path in the tree is the map key, and its original offset is saved under
			// the same key for the write pass.
			String sig = Path.createPath(box);

			updatedBoxes.put(sig, box);
			offsets.put(sig, box.getOffset());
		}

		// The parsed file is closed before the same path is opened again read-write for the
		// in-place writes.
		isoFile.close();

		FileChannel fc = new RandomAccessFile(filePath,"rw").getChannel();
		try {

		// write each modified box back over its original position
		for (Iterator<String> it = updatedBoxes.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			Box newBox = updatedBoxes.get(key);
			// Each box is serialized starting at the offset it was parsed from, so the bytes
			// before and after that box stay as they were.
			fc.position(offsets.get(key).longValue());
			newBox.getBox(fc);
			count ++;
		}

		} finally {
			fc.close();
		}

		return count;

	}
	
}

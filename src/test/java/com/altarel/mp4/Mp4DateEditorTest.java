/*
 * Writes a small two-track MP4 with isoparser into a JUnit temporary folder, runs Mp4DateEditor on
 * it, and reads the result back with IsoFile. The file length, the order of top-level boxes and
 * the major brand are captured before the edit and compared after it, which shows the dates
 * changed without any box moving or resizing. A second test checks that the constructor refuses a
 * path that does not exist.
 */
package com.altarel.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Mp4DateEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A short MP4 of two subtitle tracks, written with isoparser. */
    private File movie() throws Exception {
        Movie movie = new Movie();
        for (int i = 0; i < 2; i++) {
            TextTrackImpl track = new TextTrackImpl();
            // Each track gets two one-second cues, at 0–1000 ms and 1000–2000 ms.
            track.getSubs().add(new TextTrackImpl.Line(0, 1000, "first " + i));
            track.getSubs().add(new TextTrackImpl.Line(1000, 2000, "second " + i));
            movie.addTrack(track);
        }
        File file = folder.newFile("story.mp4");
        // try-with-resources closes the stream once the whole container has been written through
        // its channel.
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    private static List<String> types(IsoFile iso) {
        List<String> types = new ArrayList<String>();
        for (Box box : iso.getBoxes()) {
            types.add(box.getType());
        }
        return types;
    }

    @Test
    public void rewritesTheCreationTimeOfEveryHeaderInPlace() throws Exception {
        File file = movie();
        long length = file.length();
        IsoFile before = new IsoFile(file.getAbsolutePath());
        List<String> boxes = types(before);
        String brand = before.getBoxes(FileTypeBox.class).get(0).getMajorBrand();
        // Closed before the editor opens the same file.
        before.close();
        // The value is a whole number of seconds; MP4 header times hold seconds, so a fraction
        // would not read back equal.
        Date taken = new Date(1400000000000L);

        // mvhd, and tkhd and mdhd of each track
        assertEquals(5, new Mp4DateEditor(file.getAbsolutePath()).updateCreationTime(taken));

        // After 1 + 2 × 2 = 5 headers are rewritten, an unchanged length and an unchanged box
        // order show the edit happened in place.
        assertEquals(length, file.length());
        IsoFile iso = new IsoFile(file.getAbsolutePath());
        assertEquals(boxes, types(iso));
        assertEquals(brand, iso.getBoxes(FileTypeBox.class).get(0).getMajorBrand());
        assertEquals(taken, iso.getMovieBox().getMovieHeaderBox().getCreationTime());
        List<TrackBox> tracks = iso.getMovieBox().getBoxes(TrackBox.class);
        assertEquals(2, tracks.size());
        for (TrackBox trak : tracks) {
            assertEquals(taken, trak.getTrackHeaderBox().getCreationTime());
            assertEquals(taken, trak.getMediaBox().getMediaHeaderBox().getCreationTime());
        }
        iso.close();
    }

    @Test
    public void aMissingFileIsRefused() {
        File missing = new File(folder.getRoot(), "missing.mp4");
        try {
            new Mp4DateEditor(missing.getAbsolutePath());
            fail();
        } catch (RuntimeException e) {
            assertEquals("File " + missing.getAbsolutePath() + " not exists", e.getMessage());
        }
        // The refused constructor leaves no file behind.
        assertFalse(missing.exists());
    }
}

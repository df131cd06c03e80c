package com.coremedia.iso;

import static org.junit.Assert.assertEquals;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsoFileTest {
    /** The box type map in the form the date editor hands in. */
    private static final String BOX_TYPES =
            "ftyp=com.coremedia.iso.boxes.FileTypeBox\n"
            + "moov=com.coremedia.iso.boxes.MovieBox\n"
            + "mvhd=com.coremedia.iso.boxes.MovieHeaderBox\n"
            + "trak=com.coremedia.iso.boxes.TrackBox\n"
            + "tkhd=com.coremedia.iso.boxes.TrackHeaderBox\n"
            + "mdia=com.coremedia.iso.boxes.MediaBox\n"
            + "mdhd=com.coremedia.iso.boxes.MediaHeaderBox\n"
            + "default=com.coremedia.iso.boxes.UnknownBox(type)\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File movie(int tracks) throws Exception {
        File file = folder.newFile("movie.mp4");
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date(1000000000000L));
        mvhd.setModificationTime(new Date(1000000000000L));
        moov.addBox(mvhd);
        for (int i = 1; i <= tracks; i++) {
            TrackBox trak = new TrackBox();
            TrackHeaderBox tkhd = new TrackHeaderBox();
            tkhd.setTrackId(i);
            tkhd.setCreationTime(new Date(1000000000000L));
            tkhd.setModificationTime(new Date(1000000000000L));
        tkhd.setModificationTime(new Date(1000000000000L));
            trak.addBox(tkhd);
            MediaBox mdia = new MediaBox();
            MediaHeaderBox mdhd = new MediaHeaderBox();
            mdhd.setCreationTime(new Date(1000000000000L));
            mdhd.setModificationTime(new Date(1000000000000L));
        mdhd.setModificationTime(new Date(1000000000000L));
            mdia.addBox(mdhd);
            trak.addBox(mdia);
            moov.addBox(trak);
        }
        try (FileChannel out = new RandomAccessFile(file, "rw").getChannel()) {
            new FileTypeBox("isom", 0, Arrays.asList("isom", "mp42")).getBox(out);
            moov.getBox(out);
        }
        return file;
    }

    @Test
    public void headerDatesAreRewrittenInPlace() throws Exception {
        File file = movie(2);
        long length = file.length();
        Date taken = new Date(1400000000000L);

        IsoFile iso = new IsoFile(BOX_TYPES, file.getAbsolutePath());
        List<Box> headers = Path.getPaths(iso, "moov/mvhd");
        headers.addAll(Path.getPaths(iso, "moov/trak/tkhd"));
        headers.addAll(Path.getPaths(iso, "moov/trak/mdia/mdhd"));
        assertEquals(5, headers.size());
        long[] offsets = new long[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            Box box = headers.get(i);
            if (box instanceof MovieHeaderBox) ((MovieHeaderBox) box).setCreationTime(taken);
            if (box instanceof TrackHeaderBox) ((TrackHeaderBox) box).setCreationTime(taken);
            if (box instanceof MediaHeaderBox) ((MediaHeaderBox) box).setCreationTime(taken);
            offsets[i] = box.getOffset();
        }
        iso.close();
        try (FileChannel out = new RandomAccessFile(file, "rw").getChannel()) {
            for (int i = 0; i < headers.size(); i++) {
                out.position(offsets[i]);
                headers.get(i).getBox(out);
            }
        }

        assertEquals(length, file.length());
        IsoFile again = new IsoFile(BOX_TYPES, file.getAbsolutePath());
        assertEquals("isom", again.getBoxes(FileTypeBox.class).get(0).getMajorBrand());
        assertEquals(taken, again.getMovieBox().getMovieHeaderBox().getCreationTime());
        for (TrackBox trak : again.getMovieBox().getBoxes(TrackBox.class)) {
            assertEquals(taken, trak.getTrackHeaderBox().getCreationTime());
            assertEquals(taken, trak.getMediaBox().getMediaHeaderBox().getCreationTime());
        }
        again.close();
    }
}

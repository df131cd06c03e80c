package com.altarel.IMP.transfermanager.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class MdatLocatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An mdat box whose size field ends in 0x6d ('m'), right before the tag, is still found. */
    @Test
    public void findsMdatAfterSizeEndingInM() throws Exception {
        byte[] ftyp = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
        byte[] mdat = new byte[0x16d];
        mdat[2] = 0x01;
        mdat[3] = 0x6d;
        mdat[4] = 'm';
        mdat[5] = 'd';
        mdat[6] = 'a';
        mdat[7] = 't';
        File file = folder.newFile("movie.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(mdat);
        }

        MdatLocator locator = new MdatLocator(file);

        // The tag sits at 28; the window of the 8 bytes before it starts at 20.
        assertEquals(20L, locator.findFirstOffset());
        assertArrayEquals(new byte[] { 'm', 'p', '4', '1', 0, 0, 0x01, 0x6d }, locator.getFirstBytes());
    }
}

package com.coremedia.iso;

import com.googlecode.mp4parser.BasicContainer;
import com.coremedia.iso.boxes.MovieBox;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Represents a MP4 or 3GPP file. It consists of a bunch of boxes which are stacked upon each other.
 * To preserve at least the look&feel relation to the ISO standards this model refers to 'Boxes'.
 */
public class IsoFile extends BasicContainer implements Closeable {
    public IsoFile(String name, String fileName) throws IOException {
        this(name, new FileDataSourceImpl(new File(fileName)));
    }

    private IsoFile(String name, DataSource dataSource) throws IOException {
        this(dataSource, new PropertyBoxParserImpl(boxTypes(name)));
    }

    /** The box type map is given as the text of a properties file ("type=class" lines). */
    private static Properties boxTypes(String map) throws IOException {
        Properties types = new Properties();
        types.load(new StringReader(map));
        return types;
    }

    // The forms the served isoparser's boxes call.
    public IsoFile(String fileName) throws IOException {
        this(new FileDataSourceImpl(new File(fileName)));
    }

    public IsoFile(DataSource dataSource) throws IOException {
        this(dataSource, new PropertyBoxParserImpl());
    }

    public static byte[] fourCCtoBytes(String fourCC) {
        return fourCCBytes(fourCC);
    }

    public static String bytesToFourCC(byte[] type) {
        return type == null ? null : IsoTypeReader.readFourCC(java.nio.ByteBuffer.wrap(type));
    }

    public MovieBox getMovieBox() {
        return getBoxes(MovieBox.class).isEmpty() ? null : getBoxes(MovieBox.class).get(0);
    }

    public IsoFile(DataSource dataSource, BoxParser boxParser) throws IOException {
        // The container covers the whole data source, from its start to dataSource.size().
        initContainer(dataSource, dataSource.size(), boxParser);

    }

    /**
     * Generates <code>byte[4]</code> with the four CC bytes. Returns a valid <code>byte[4]</code> even
     * if <code>fourCC</code> is <code>null</code>. Do not use this method if <code>fourCC</code> can be
     * <code>null</code> but you have to be sure about the validity of the <code>fourCC</code> string are.
     *
     * @param fourCC The four CC string to get the bytes from
     * @return the four byte long <code>fourCC</code> byte presentation being <code>00</code> for unsupported values of <code>fourCC</code>.
     */
    public static byte[] fourCCBytes(String fourCC) {
        // Bytes not set stay 0. Null gives four zero bytes, "ab" gives 'a', 'b', 0, 0.
        byte[] typeBytes = new byte[4];
        if (fourCC != null) {
            for (int i = 0; i < Math.min(4, fourCC.length()); i++) {
                // Characters after the fourth are dropped. Each char keeps only its low 8 bits.
                typeBytes[i] = (byte) fourCC.charAt(i);
            }
        }
        return typeBytes;

    }

    @Override
    public void close() throws IOException {
        // Closes the data source given at construction.
        dataSource.close();
    }

    @Override
    public String toString() {
        return "model(" + dataSource.toString() + ")";
    }
}

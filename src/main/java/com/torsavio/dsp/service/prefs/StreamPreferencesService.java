package com.torsavio.dsp.service.prefs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Preferences service implementation for anything that can
 * be expressed via Input- and OutputStreams.
 */

public abstract class StreamPreferencesService extends PreferencesService {

    /**
     * Loads the saved settings and merges with the current values.
     * If the stored data cannot be opened nothing is loaded; if reading
     * fails, the preferences are cleared and the error is rethrown.
     */
    @Override
    public final void load(Preferences prefs) throws IOException {
        InputStream stream;
        try {
            // Any failure to open counts as "nothing stored". prefs is left untouched and no error
            // is raised.
            stream = openInput(prefs.getName());
        } catch (IOException e) {
            // no stored preferences to load
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(stream);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                // Entries go in through put, so stored keys replace current ones and other current
                // keys remain.
                readEntry(in, prefs, name);
            }
        } catch (IOException ioe) {
            // On a read failure the whole set is cleared, including values held before this load,
            // so no half-read state remains.
            prefs.clear();
            throw ioe;
        } finally {
            // Closing the data stream also closes the stream from openInput.
            closeQuietly(in);
        }
    }
    
    /**
     * Save the preferences settings to the storage.
     * This method may be called several times during the
     * lifetime of the preferences object.
     * 
     * @param prefs preferences to be saved
     */
    @Override
    public final void save(Preferences prefs) throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(openOutput(prefs.getName()));
            // The count comes first and must match the number of entries written below, or load
            // reads the wrong number.
            out.writeInt(prefs.size());
            for (Enumeration e = prefs.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                // The type code is written before the value, in the order readEntry expects.
                out.writeInt(prefs.getType(key));
                switch (prefs.getType(key)) {
                    case 0:
                        // writeUTF throws UTFDataFormatException for strings whose encoding
                        // exceeds 65535 bytes.
                        out.writeUTF((String) prefs.get(key));
                        break;
                    case 1:
                        byte [] arr = (byte []) prefs.get(key);
                        // Byte arrays are stored as an int length followed by the raw bytes.
                        out.writeInt(arr.length);
                        out.write(arr);
                        break;
                    case 2:
                        out.writeBoolean(((Boolean) prefs.get(key)).booleanValue());
                        break;
                    case 3:
                        out.writeInt(((Integer) prefs.get(key)).intValue());
                        break;
                    case 4:
                        out.writeLong(((Long) prefs.get(key)).longValue());
                        break;
                    default:
                        // Entries written before this point are already in the stream when it is
                        // closed in the finally block.
                        throw new IOException("Write of non-supported type: " +
                                prefs.getType(key));
                }
            }
        } finally {
            // Close errors are printed, not thrown, so they cannot hide an error raised while
            // writing.
            closeQuietly(out);
        }
    }
    
    /**
     * Reads a single entry to the preferences set.
     * Has separated the logic to a separate method
     * for easier overriding.
     * 
     * @param in data stream to read from
     * @param pref preference set to write to
     * @param key name of the entry to read
     */
    public void readEntry(DataInputStream in, Preferences pref, String key) 
        throws IOException {
        // Must decode exactly what save encodes for each type code.
        int type = in.readInt();
        switch (type) {
            case 0:
                pref.put(key, in.readUTF(), type);
                break;
            case 1:  {
                    byte [] arr = new byte[in.readInt()];
                    in.readFully(arr);
                    pref.put(key, arr, type);
                }
                break;
            case 2:
                pref.put(key, Boolean.valueOf(in.readBoolean()), type);
                break;
            case 3:
                pref.put(key, Integer.valueOf(in.readInt()), type);
                break;
            case 4:
                pref.put(key, Long.valueOf(in.readLong()), type);
                break;
            default:
                // An IOException here makes load clear the whole set.
                throw new IOException("Read of non-supported type: " + type);
        }
    }
    
    /**
     * Opens a resource named by the given name
     * and returns its contents as an InputStream.
     * 
     * @param name name of the resource to open
     * @return InputStream for the resource
     * @throws IOException
     */
    abstract protected InputStream openInput(String name) throws IOException;
    
    /**
     * Opens a resource named by the given name
     * and returns its contents as an OutputStream.
     * 
     * @param name name of the resource to open
     * @return OutputStream for the resource
     * @throws IOException
     */
    abstract protected OutputStream openOutput(String name) throws IOException;
        
    /**
     * Hide the complexity of closing in an exception-safe way
     * 
     * @param resource resource to close
     */
    private static void closeQuietly(final Object resource) {
        // A null resource is skipped. Objects of other types are not closed.
        if (null == resource) return;
        try {
            if (resource instanceof InputStream) {
                ((InputStream) resource).close();
            } else if (resource instanceof OutputStream) {
                ((OutputStream) resource).close();
            } else if (resource instanceof Reader) {
                ((Reader) resource).close();
            } else if (resource instanceof Writer) {
                ((Writer) resource).close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.torsavio.android.dsp.service.prefs;

import android.content.Context;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.StreamPreferencesService;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the android implementation of the preferences service. 
 */
public class AndroidPreferencesService extends StreamPreferencesService implements BundleActivator {
	
	private Context appContext;
	
    /**
     * Opens a stream on files
     * 
     * @param fileName The file name to open 
     * @return the opened stream
     * @throws IOException If the file cannot be found.
     */
    @Override
    protected final  InputStream openInput(String fileName) throws IOException {
    	// If start has not set appContext yet, the resulting NullPointerException is reported as a
    	// missing file.
    	try {
    		return appContext.openFileInput(fileName);
		} catch (NullPointerException e) {
			throw new FileNotFoundException("The file " + fileName + " not exists.");
		}
    }
    
    /**
     * Opens a stream on files
     * 
     * @param fileName The file name to open 
     * @return the opened stream
     * @throws IOException If the file cannot be opened.
     */
    @Override
    protected final  OutputStream openOutput(String fileName) throws IOException {
    	// The file is private to the app, and this mode overwrites it rather than appending.
    	return appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
    }

    /**
     * Looks up the context service.
     * 
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {
		appContext = (Context) context.getService(Context.class.getName());
	}
    
    /**
     * Reads a typed entry from the input stream.
     * 
     * {@inheritDoc}
     */
    @Override
    public final void readEntry(DataInputStream is, Preferences preferences, String name) throws IOException {
        // Each entry is an int type tag followed by its value: 0 a UTF string, 1 an int length
        // plus raw bytes, 2 a boolean, 3 an int, 4 a long. The tag is passed unchanged to
        // preferences.put.
        int type = is.readInt();
        switch(type) {
        case 0:
            preferences.put(name, is.readUTF(), type);
            break;
        case 1:
            {
                // The length is used as read; a negative value makes the array allocation throw.
                int len = is.readInt();
                byte[] buffer = new byte[len];
                is.readFully(buffer);
                preferences.put(name, buffer, type);
            }
            break;
        case 2:
            preferences.put(name, Boolean.valueOf(is.readBoolean()), type);
            break;
        case 3:
            preferences.put(name, Integer.valueOf(is.readInt()), type);
            break;
        case 4:
            preferences.put(name, Long.valueOf(is.readLong()), type);
            break;
            // An unknown tag aborts the read, since the size of its value cannot be known.
            default:
            throw new IOException("Read of non-supported type: " + type);
        }
    }

    /**
     * Touches only the inherited cache; this method opens no file itself.
     */
    public final void clear() throws IOException {
    	cache.clear();
    }
}

/*
 * Supplies a per-install identifier. The first call creates a file named INSTALLATION in the app
 * files directory holding the hex MD5 of a random UUID, then reads that file back and caches its
 * content. Later calls on the same instance return the cached value, while a new process rereads
 * the file, so the id survives restarts. A static lock serializes creating and reading the file
 * across instances and threads.
 */
package com.bridato.syncdrive.android.model.appenrich;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;
import com.minonia.mockable.java.io.RandomAccessFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class Installation {
    private String installationId;
    private final Context context;
    private final Provider<Log> logProvider;
    private final FileFactory fileFactory;
    private final RandomAccessFileFactory randomAccessFileFactory;
    private final FileOutputStreamFactory fileOutputStreamFactory;
    /**
     * Static, so it guards the file even if more than one Installation exists.
     */
    private static final Object lock = new Object();

    @Inject
    public Installation (final Context context, final Provider<Log> logProvider, final FileFactory fileFactory, final RandomAccessFileFactory randomAccessFileFactory, final FileOutputStreamFactory fileOutputStreamFactory) {
        this.context = context;
        this.logProvider = logProvider;
        this.fileFactory = fileFactory;
        this.randomAccessFileFactory = randomAccessFileFactory;
        this.fileOutputStreamFactory = fileOutputStreamFactory;
    }

    // On first use, stores an MD5-hashed random UUID in the installation file
    public final String getInstallationId() {
        // installationId stays null after a failure, so the next call tries again.
        if (installationId == null) {
            File installation = FileFactory.createChildFile(context.getApplicationContext().getFilesDir(), "INSTALLATION");
            try {
                // Checked outside the lock to skip locking once the file exists.
                if (!installation.exists()) {
                    


                    synchronized (lock) {
                        FileOutputStream out = null;
                        try {
                            // Rechecked under the lock, so a thread that lost the race does not
                            // overwrite the id another thread just wrote.
                            if (!installation.exists()) {
                                out = fileOutputStreamFactory.createFileOutputStream(installation);
                            }
                        } catch (FileNotFoundException e) {
                            // On failure out stays null, nothing is written, and the method goes
                            // on to read the file.
                            logProvider.get().warn("AppEnrich.Installation", "writeInstallationFile() Not able to write installation file ==> Exception: " + e);
                        }

                        if (out != null) {
                        	// The cast only succeeds if the factory returns a
                        	// java.io.FileOutputStream subclass. Otherwise the ClassCastException
                        	// is rethrown below as RuntimeException.
                        	java.io.FileOutputStream out1 = (java.io.FileOutputStream) out;

                            String id = UUID.randomUUID().toString();
                            String hashedId = computeMd5(id);

							out1.write(hashedId.getBytes());
							out1.close();
                        }
                    }
                }
                // Reading back instead of using hashedId returns what is on disk, including an id
                // written earlier by another thread or run.
                installationId = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return installationId;
    }
    
    private String readInstallationFile(File installation) throws IOException {
        byte[] bytes;
        synchronized (lock) {
            RandomAccessFile f = RandomAccessFileFactory.createRandomAccessFile(installation, "r");
            // Reads the whole file at once; the int cast holds because the file contains only a
            // short hex string.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
        }
        return new String(bytes);
    }

    private String computeMd5(String string) {
        String result = string;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Passing the char count as the byte count works because a UUID string is ASCII.
            digest.update(string.getBytes(), 0, string.length());
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // starting 0x0a gives a string starting with a and fewer than 32 characters.
            result = new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
			// Without MD5 the raw UUID is returned unchanged and becomes the id.
			logProvider.get().verboseWithThrowable("AppEnrich.Installation", "MD5", e);
        }

        return result;
    }
}

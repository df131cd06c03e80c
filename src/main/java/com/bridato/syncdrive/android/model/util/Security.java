/*
 * Computes SHA-256 digests of byte arrays and files. hashBytes and hashFile return lowercase hex,
 * two characters per byte, while computeFileDigest returns the raw 32 bytes. computeFileDigest
 * reads the file through the injected stream factory in 1024-byte chunks, covering the whole file
 * or a window set by offset and length. Errors are logged and turned into "" or null instead of
 * being thrown.
 */
package com.bridato.syncdrive.android.model.util;

import com.minonia.android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Security {
    private static final String TAG = "Security";

    private final CustomFileInputStreamFactory streamFactory;

    private final Log log;


    @Inject
    public Security(CustomFileInputStreamFactory streamFactory, Log log) {
        this.streamFactory = streamFactory;
        this.log = log;
    }

    public final String hashBytes(byte[] bytes) {
        // Returned as "" when SHA-256 is unavailable.
        String ret = "";

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            bytes = digest.digest();
            StringBuilder sb = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff". A
                // one-digit result such as "a" for 10 is padded to "0a", so every byte takes two
                // characters.
                String st = Integer.toHexString(b & 0xFF);
                if (1 == st.length()) {
                    st = "0" + st;
                }
                sb.append(st);
            }
            ret = sb.toString();

        }
        catch (NoSuchAlgorithmException e) {
            log.verboseWithThrowable(TAG, e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Attempts to hash the file.
     * 
     * @param file path of the file
     * @return a hexadecimal formatted string of the SHA-256
     */
    public final String hashFile(String file) {
        // A negative length selects the whole-file branch, so no offset applies.
        byte[] hash = computeFileDigest(file, -1, -1);
        
        String ret = "";
        // A null digest, from a missing file or a read error, becomes an empty string.
        if (null != hash) {
            StringBuilder sb = new StringBuilder(hash.length);
            for (byte b : hash) {
                String st = Integer.toHexString(b & 0xFF);
                if (1 == st.length()) {
                    st = "0" + st;
                }
                sb.append(st);
            }
            ret = sb.toString();
        }
        return ret;
    }

    public final byte[] computeFileDigest(String filePath, long offset, long length) {

        byte[] hash = null;

        File file = new File(filePath);
        if (file.exists()) {
            if (!(0 <= file.length())) {
                log.warn(TAG, "File has length < 0: %s", filePath);
                return null;
            }

            CustomFileInputStream fileStream = null;
            try {

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                fileStream = streamFactory.create(file);
                byte[] buffer = new byte[1024];
                int bytesRead;

                if (0 > length) { // compute total hash
                    while (-1 != (bytesRead = fileStream.read(buffer))) {
                        digest.update(buffer, 0, bytesRead);
                    }
                }
                else { // compute partial hash
                    // Bytes before offset are read and thrown away in chunks. Example: offset 2500
                    // reads 1024, 1024, then 452. If the file ends first, the next loop gets -1 at
                    // once and the digest covers no bytes.
                    if (0 < offset) {
                        // skip bytes
                        long bytesSkipped = offset;
                        while (0 < bytesSkipped) {
                            bytesRead = fileStream.read(buffer, 0, (int) Math.min(buffer.length,
                                    bytesSkipped));
                            if (-1 == bytesRead) {
                                break; // no data to digest
                            }
                            bytesSkipped -= bytesRead;
                        }
                    }

                    // Reads at most length bytes, capping each read at the buffer size: length
                    // 3000 reads 1024, 1024, then 952. A window running past the end hashes only
                    // the bytes that exist, and length 0 hashes empty input.
                    long bytesToRead = length;
                    while (0 < bytesToRead) {
                        bytesRead = fileStream.read(buffer, 0,
                                (int) Math.min(buffer.length, bytesToRead));
                        if (-1 == bytesRead) {
                            break; // no data to digest
                        }
                        digest.update(buffer, 0, bytesRead);
                        bytesToRead -= bytesRead;
                    }
                }

                hash = digest.digest();

            }
            catch (IOException e) {
                log.verboseWithThrowable(TAG, e.getMessage(), e);
            }
            catch (NoSuchAlgorithmException e) {
                log.verboseWithThrowable(TAG, e.getMessage(), e);
            }
            finally {
                // Runs on every path, including after exceptions.
                IOUtils.closeQuietly(fileStream);
            }
        }
        else {
            // A missing file yields null, which hashFile turns into "".
            log.warn(TAG, "File does not exist: %s", filePath);
        }
        return hash;
    }
}

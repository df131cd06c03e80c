/*
 * Captures the device log by running logcat with time-stamped lines and copying its output, line
 * by line, into a text file under the app's external files directory, and can pack that file into
 * a zip beside it. A single instance comes from getInstance. start launches the process and a
 * reader thread, and stop ends both. The reader clears the shared logProcess and logThread fields
 * itself when the output ends or fails. The file names sit in static fields set by the first
 * constructor call, so getLogFile resolves the configured name only once an instance has been
 * built.
 */
package com.bridato.syncdrive.android.model.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipOutputStream;

public class LogWriter {
    /**
     * Static so the static getLogFile can read it; each constructor call overwrites it together
     * with zipFileName.
     */
    private static String logFileName;
    private static String zipFileName;
    @SuppressLint("StaticFieldLeak")
    private static LogWriter instance = null;
    private final Context context;
    private ThreadUtils threadUtils;

    private Process logProcess = null;
    /**
     * The reader currently registered; a reader compares itself with this field before clearing
     * shared state.
     */
    private Thread logThread;

    // Copies the logcat output into the log file until the thread is interrupted or the output ends.
    private final Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            BufferedWriter writer = null;
            BufferedReader reader = null;
            try {
                // Opens in append mode, so lines from earlier start and stop cycles stay in the
                // file.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getLogFile(context), true)));
                reader = new BufferedReader(new InputStreamReader(logProcess.getInputStream()));
                while (!Thread.currentThread().isInterrupted()) {
                    String line = reader.readLine();
                    if (line == null) {
                        synchronized (LogWriter.this) {
                            // Clears the fields only if this thread is still the registered
                            // reader, so an old reader finishing after stop and a new start cannot
                            // wipe the new thread and process.
                            if (logThread == Thread.currentThread()) {
                                logThread = null;
                                logProcess = null;
                            }
                        }
                        break;
                    }
                    writer.write(line);
                    writer.newLine();
                    // Flushing each line keeps the file current on disk while capture continues,
                    // so createZip packs what has been read so far.
                    writer.flush();
                }
            } catch (IOException e) {
                // Clearing logThread under the instance lock lets the next start launch a fresh
                // reader after a read or write failure.
                synchronized (LogWriter.this) {
                    if (logThread == Thread.currentThread()) {
                        logThread = null;
                    }
                }
            } finally {
                closeQuietly(writer);
                closeQuietly(reader);
            }
        }
    };

    /**
     * Swallows close errors so that in the finally block the reader is still closed when closing
     * the writer fails.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Derives both file names from name. Null becomes log_file, and vault appends _tab, so a null
     * name with vault true gives log_file_tab.txt and log_file_tab.zip.
     */
    private LogWriter(ThreadUtils threadUtils, Context context, String name, boolean vault) {
        this.context = context;
        this.threadUtils = threadUtils;
        if (name == null) {
            name = "log_file";
        }
        if (vault) {
            name = name + "_tab";
        }
        logFileName = name + ".txt";
        zipFileName = name + ".zip";
    }

    /**
     * Creates the process and the reader only where missing, so a second call while running
     * changes nothing. After a reader ends on an IOException, only logThread is cleared, so the
     * next call starts a new reader on the still-running process.
     */
    public final synchronized void start() throws IOException {
        if (logProcess == null) {
            // If starting logcat throws, the IOException leaves start with logProcess still null,
            // so a later call tries again.
            logProcess = new ProcessBuilder().command(new String[]{"logcat", "-v", "time"}).start();
        }
        if (logThread == null) {
            logThread = new Thread(this.readerTask);
            logThread.start();
        }
    }

    public final void stop() {
        // The process is destroyed before the thread is interrupted and joined. An interrupt alone
        // does not unblock readLine, but ending the process makes the read return or fail, so the
        // join can finish. The join runs without the instance lock, which the reader takes when its
        // read fails; the next start starts a new reader.
        Thread reader;
        synchronized (this) {
            if (logProcess != null) {
                logProcess.destroy();
                logProcess = null;
            }
            reader = logThread;
            logThread = null;
        }
        if (reader != null) {
            reader.interrupt();
            try {
                reader.join();
            } catch (InterruptedException e) {
                // join clears the interrupt flag when it throws, so it is set again for the caller
                // to see.
                ThreadUtils.currentThread().interrupt();
            }
        }
    }

    /**
     * Replaces any old zip with one that holds the current log file as a single entry. On an
     * IOException the partial zip is deleted and null is returned, so callers must check for null.
     */
    public final File createZip(DataStorage dataStorage) {
        File zipFile = getZipFile();
        DataStorage.deleteIfExists(zipFile);
        try {
            new ZipDownloader();
            File logFile = getLogFile(this.context);
            ZipOutputStream zipOutputStream = ZipDownloader.createZipOutputStream(zipFile);
            try {
                ZipDownloader.addFileToZip(logFile, zipOutputStream, ZipDownloader.createZipEntry(logFile));
                zipOutputStream.flush();
            } finally {
                // Closing in finally releases the zip file even when adding the entry or flushing
                // fails, before the outer catch deletes it.
                zipOutputStream.close();
            }
        } catch (IOException e) {
            DataStorage.deleteIfExists(zipFile);
            zipFile = null;
        }
        return zipFile;
    }

    /**
     * Removes the zip and the log file, resolved by the same names createZip and the reader use.
     */
    public final void deleteLogFiles(DataStorage dataStorage) {
        DataStorage.deleteIfExists(getZipFile());
        DataStorage.deleteIfExists(getLogFile(this.context));
    }

    public static File getLogFile(Context context) {
        return new File(context.getExternalFilesDir(null), logFileName);
    }

    private File getZipFile() {
        return new File(context.getExternalFilesDir(null), zipFileName);
    }

    /**
     * Returns the first instance built, and later calls ignore their arguments. The name and vault
     * flag of that first call therefore fix the file names while the class stays loaded.
     */
    public static synchronized LogWriter getInstance(ThreadUtils threadUtils, Context context, String name, boolean vault) {
        LogWriter logWriter;
        synchronized (LogWriter.class) {
            if (instance == null) {
                instance = new LogWriter(threadUtils, context, name, vault);
            }
            logWriter = instance;
        }
        return logWriter;
    }
}

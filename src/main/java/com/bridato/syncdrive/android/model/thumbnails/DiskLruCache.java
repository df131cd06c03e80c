/*
 * Entries live in lruEntries, an access-ordered map whose first key is the least recently used,
 * and size counts the committed bytes against maxSize. Opening runs readJournal and then
 * processJournal, and journalWriter must be set (rebuildJournal sets it) before get, edit, remove
 * or flush, which throw IllegalStateException while it is null. An edit goes edit, then
 * Editor.newOutputStream, then commit or abort, both of which end in completeEdit. completeEdit
 * moves the files in, updates size, appends the journal line, evicts down to maxSize and compacts
 * the journal when enough redundant lines have gathered.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.minonia.mockable.java.io.FileFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded cache of files on disk, least recently used first out. Each key holds
 * valueCount files ("key.N" in the cache directory); an edit writes them in the temporary
 * directory and a commit moves them in. A journal in the cache directory records each edit
 * (DIRTY), commit (CLEAN with the sizes), read (READ) and removal (REMOVE), so that the cache
 * is found again on the next start ({@link DiskLruCacheFactory#createCache} reads it back).
 */
public final class DiskLruCache implements Closeable {

    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    /**
     * The journal starts with five header lines (magic, version, appVersion, valueCount, a blank
     * line), then one record per line: "CLEAN key len0 len1 ...", "DIRTY key", "REMOVE key" or
     * "READ key".
     */
    static final String MAGIC = "syncdrive.DiskLruCache";
    static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    private final FileFactory fileFactory;
    private final File directory;
    private final File tmpDirectory;
    /**
     * appVersion and valueCount are written into the header, and readJournal refuses a journal
     * whose header holds other values.
     */
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    final File journalFile;
    private final File journalFileTmp;
    /**
     * Null means closed; isClosed and checkNotClosed read it.
     */
    Writer journalWriter;
    private long size;
    /**
     * Counts journal lines beyond the one line per entry a rebuilt journal needs; rebuildJournal
     * resets it to 0.
     */
    private int redundantOpCount;
    /**
     * The true argument selects access order, so every lruEntries.get (containsKey's too) moves
     * the key to the end and iterator().next() yields the eldest.
     */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    DiskLruCache(FileFactory fileFactory, File directory, File tmpDirectory, int appVersion, int valueCount,
            long maxSize) {
        this.fileFactory = fileFactory;
        this.directory = directory;
        this.tmpDirectory = tmpDirectory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.journalFile = FileFactory.createChildFile(directory, JOURNAL_FILE);
        this.journalFileTmp = FileFactory.createChildFile(directory, JOURNAL_FILE_TMP);
    }

    /** Reads the journal back into the entries; throws when it is not one of this cache. */
    void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(journalFile), 8192);
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String appVersionString = reader.readLine();
            String valueCountString = reader.readLine();
            String blank = reader.readLine();
            // For appVersion 3 and valueCount 2 the header must read "syncdrive.DiskLruCache",
            // "1", "3", "2" and an empty line.
            if (!MAGIC.equals(magic) || !VERSION.equals(version)
                    || !Integer.toString(appVersion).equals(appVersionString)
                    || !Integer.toString(valueCount).equals(valueCountString) || !"".equals(blank)) {
                throw new IOException("unexpected journal header: [" + magic + ", " + version + ", "
                        + appVersionString + ", " + valueCountString + ", " + blank + "]");
            }
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
            }
        } finally {
            reader.close();
        }
    }

    private void readJournalLine(String line) throws IOException {
        // With valueCount 2, "CLEAN abc 120 45" splits into four parts, 2 + valueCount, and sets
        // abc's lengths to 120 and 45.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String key = parts[1];
        // REMOVE returns before the lookup below, so a removed key is not created again.
        if (REMOVE.equals(parts[0]) && parts.length == 2) {
            lruEntries.remove(key);
            return;
        }
        // The lookup also moves the key to the end of access order, so replaying every line, READ
        // included, restores the LRU order; a key first met here starts unreadable with zero
        // lengths.
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        }
        // A CLEAN line with the wrong number of lengths falls to the last branch and throws.
        if (CLEAN.equals(parts[0]) && parts.length == 2 + valueCount) {
            entry.readable = true;
            entry.currentEditor = null;
            for (int i = 0; i < valueCount; i++) {
                try {
                    entry.lengths[i] = Long.parseLong(parts[2 + i]);
                } catch (NumberFormatException e) {
                    throw new IOException("unexpected journal line: " + line);
                }
            }
        } else if (DIRTY.equals(parts[0]) && parts.length == 2) {
            // A later CLEAN line clears this; if none follows, processJournal drops the entry.
            entry.currentEditor = new Editor(entry);
        } else if (!READ.equals(parts[0]) || parts.length != 2) {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /** Counts the size of the clean entries and drops the ones left in the middle of an edit. */
    void processJournal() throws IOException {
        // A journal.tmp left by an interrupted rebuild is discarded.
        deleteIfExists(journalFileTmp);
        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext();) {
            Entry entry = i.next();
            if (entry.currentEditor == null) {
                for (int t = 0; t < valueCount; t++) {
                    size += entry.lengths[t];
                }
            } else {
                // An edit left open is not resumed: its clean and temporary files are deleted and
                // the entry dropped.
                entry.currentEditor = null;
                for (int t = 0; t < valueCount; t++) {
                    deleteIfExists(entry.getCleanFile(t));
                    deleteIfExists(entry.getDirtyFile(t));
                }
                i.remove();
            }
        }
    }

    /** Writes a new journal holding only the current entries, and replaces the old one with it. */
    synchronized void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        Writer writer = new BufferedWriter(new FileWriter(journalFileTmp), 8192);
        try {
            writer.write(MAGIC + "\n" + VERSION + "\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                // Entries under edit are written as DIRTY so that, if the cache stops before their
                // commit, the next read of the journal still discards them.
                if (entry.currentEditor != null) {
                    writer.write(DIRTY + ' ' + entry.key + '\n');
                } else {
                    writer.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
                }
            }
        } finally {
            writer.close();
        }
        // The old journal stays in place until this rename, so a failure before it leaves a
        // complete journal behind.
        if (!journalFileTmp.renameTo(journalFile)) {
            throw new IOException("cannot rename " + journalFileTmp + " to " + journalFile);
        }
        // Append mode, so later records follow the ones just written.
        journalWriter = new BufferedWriter(new FileWriter(journalFile, true), 8192);
        redundantOpCount = 0;
    }

    private static void deleteIfExists(File file) throws IOException {
        // A missing file is not an error; one that exists but cannot be deleted is.
        if (file.exists() && !file.delete()) {
            throw new IOException("failed to delete " + file);
        }
    }

    /** The values of key as they were last committed, or null when there are none. */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // When any value file is gone, the streams already opened are closed, the entry reads
            // as absent and no READ line is written.
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            return null;
        }
        // Appended without a flush; get never rebuilds the journal itself, only completeEdit and
        // remove check for that.
        redundantOpCount++;
        journalWriter.append(READ + ' ' + key + '\n');
        // The caller must close the Snapshot to release the streams.
        return new Snapshot(ins);
    }

    public synchronized boolean containsKey(String key) {
        Entry entry = lruEntries.get(key);
        return entry != null && entry.readable;
    }

    /** An editor of key's values, or null when another edit of key is under way. */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        // A new key gets an entry before any value exists; it stays unreadable until a commit.
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        // The DIRTY line is flushed at once so that an edit interrupted before its commit is seen
        // by processJournal on the next start.
        journalWriter.write(DIRTY + ' ' + key + '\n');
        journalWriter.flush();
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // Commit and abort clear currentEditor, so a second call through the same editor throws
        // here.
        if (entry.currentEditor != editor) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            // On commit, an index that was never written keeps its old file and length; on abort,
            // each temporary file is deleted.
            if (success && dirty.exists()) {
                File clean = entry.getCleanFile(i);
                deleteIfExists(clean);
                if (!dirty.renameTo(clean)) {
                    throw new IOException("cannot rename " + dirty + " to " + clean);
                }
                long oldLength = entry.lengths[i];
                long newLength = clean.length();
                entry.lengths[i] = newLength;
                // Example: replacing a 100-byte value with a 250-byte one raises size by 150.
                size = size - oldLength + newLength;
            } else {
                deleteIfExists(dirty);
            }
        }
        redundantOpCount++;
        entry.currentEditor = null;
        // An entry readable before, or committed now, gets a CLEAN line; aborting the first edit
        // of a new key removes it with a REMOVE line.
        if (entry.readable | success) {
            entry.readable = true;
            journalWriter.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
        } else {
            lruEntries.remove(entry.key);
            journalWriter.write(REMOVE + ' ' + entry.key + '\n');
        }
        journalWriter.flush();
        // An entry larger than maxSize on its own is evicted right after its commit.
        trimToSize();
        if (journalRebuildRequired()) {
            rebuildJournal();
        }
    }

    private boolean journalRebuildRequired() {
        // Example: with 500 entries the journal is rebuilt after 2000 redundant lines; with 3000
        // entries, after 3000.
        return redundantOpCount >= 2000 && redundantOpCount >= lruEntries.size();
    }

    /** Drops key and its files; false when there was no committed entry of key. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        // Returns false for an unknown key or one under edit.
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            deleteIfExists(file);
            // size drops by each recorded length, and the lengths are zeroed.
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        redundantOpCount++;
        journalWriter.append(REMOVE + ' ' + key + '\n');
        lruEntries.remove(key);
        if (journalRebuildRequired()) {
            rebuildJournal();
        }
        return true;
    }

    public synchronized boolean isClosed() {
        return journalWriter == null;
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        journalWriter.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        // Iterates over a copy because aborting a new key's edit removes it from lruEntries.
        for (Entry entry : new ArrayList<Entry>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        // Trimming writes REMOVE lines, so it must run before the writer is closed.
        trimToSize();
        journalWriter.close();
        journalWriter = null;
    }

    private void trimToSize() throws IOException {
        while (size > maxSize) {
            // The first key in access order is the least recently used.
            Map.Entry<String, Entry> toEvict = lruEntries.entrySet().iterator().next();
            remove(toEvict.getKey());
        }
    }

    /** Closes the cache and deletes all its files. */
    public void delete() throws IOException {
        // Closing first stops further journal writes; the two directories are emptied but stay in
        // place.
        close();
        deleteContents(directory);
        deleteContents(tmpDirectory);
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A subdirectory is emptied first so that its own delete can succeed.
            if (file.isDirectory()) {
                deleteContents(file);
            }
            deleteIfExists(file);
        }
    }

    /** Makes the cache's directories again where they were removed under it. */
    public void mkdirsIfRequired() {
        // The results of mkdirs are not checked here; recreateDirectory checks the outcome.
        directory.mkdirs();
        tmpDirectory.mkdirs();
    }

    /** Makes the directories again; true when the cache's directory can be written. */
    public boolean recreateDirectory() {
        mkdirsIfRequired();
        return directory.isDirectory() && directory.canWrite();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /** The values of an entry as they were when it was read. */
    public final class Snapshot implements Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        /**
         * index runs from 0 to valueCount - 1; closing the Snapshot closes this stream.
         */
        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
        }
    }

    /** Writes the values of an entry; nothing is seen until {@link #commit}. */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                // Only the entry's open editor may write; once it has committed or aborted this
                // throws.
                if (entry.currentEditor != this) {
                    throw new IllegalStateException();
                }
                // The temporary directory is made again in case it was removed.
                tmpDirectory.mkdirs();
                // Opening the value's temporary file ("key.i.tmp") replaces any earlier partial
                // write of it.
                return new FileOutputStream(entry.getDirtyFile(index));
            }
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String key;
        /**
         * Byte length of each committed value by index; 0 until a commit.
         */
        private final long[] lengths;
        private boolean readable;
        /**
         * Non-null while an edit is open; edit allows one editor per key at a time.
         */
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        /**
         * Lengths 120 and 45 give " 120 45", which follows the key in a CLEAN line.
         */
        String getLengths() {
            StringBuilder result = new StringBuilder();
            for (long length : lengths) {
                result.append(' ').append(length);
            }
            return result.toString();
        }

        File getCleanFile(int i) {
            // Key "abc", index 1 gives "abc.1" here and "abc.1.tmp" in the temporary directory.
            return FileFactory.createChildFile(directory, key + "." + i);
        }

        File getDirtyFile(int i) {
            return FileFactory.createChildFile(tmpDirectory, key + "." + i + ".tmp");
        }
    }
}

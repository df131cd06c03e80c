/*
 * Opens a disk LRU cache by replaying an existing journal, or builds an empty one with a fresh
 * journal when there is none or replay fails.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.minonia.mockable.java.io.FileFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DiskLruCacheFactory {

    private final FileFactory fileFactory;

    @Inject
    public DiskLruCacheFactory(FileFactory fileFactory) {
        this.fileFactory = fileFactory;
    }

    public final DiskLruCache createCache(File dir, File tmp, int appVersion, int valueCount, long maxSize) throws IOException {
        if (0 >= maxSize) {
            throw new IllegalArgumentException("maxSize <= 0");
        }

        DiskLruCache cache = new DiskLruCache(fileFactory, dir, tmp, appVersion, 1, maxSize);
        // Replays the journal and reopens it for appending through an 8 KB buffered writer.
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
                cache.processJournal();
                cache.journalWriter = new BufferedWriter(new FileWriter(cache.journalFile, true), 8192);
                return cache;
            } catch (IOException e) {
                // A journal that cannot be read wipes the cache, then the fresh path below runs.
                cache.delete();
            }
        }

        // Both directories must exist before rebuildJournal writes the new journal.
        tmp.mkdirs();
        dir.mkdirs();
        cache = new DiskLruCache(fileFactory, dir, tmp, appVersion, 1, maxSize);
        cache.rebuildJournal();
        return cache;
    }
}

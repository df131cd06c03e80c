/*
 * Resolves and manages where the app keeps its files on Android: public files and caches on the
 * phone or external storage, private config, cache and index folders, and a download storage
 * chosen by free space. Two pieces of shared state steer the paths. publicFilesOnExternalSdCard
 * picks where the public files root lies, and storageLocked with externalStorage picks the
 * download root. generatePath combines them with the configured download folder, and its result
 * feeds generateFile, fileExists, the preview folder and the cache path. When creating a file
 * fails, storageFallBack flips publicFilesOnExternalSdCard and resetConfigAndCachePaths rebuilds
 * and empties the cache folder at the new place before one retry.
 */
package com.bridato.syncdrive.android.model.util;

import static com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.StatFsFactory;
import com.minonia.mockable.java.io.FileFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single injected instance holds the flags and paths below for all of its callers.
 */
@Singleton
public class DataStorage {

    /**
     * Passed by generatePathWithDefaults as the fallBackToPublicFilesRoot flag of generatePath, so
     * every default path is generated with that flag false.
     */
    public static final Boolean DEBUG = false;

    /**
     * Chooses the public files root: true puts it under the external storage through
     * getDownloadBasePath, false under the secondary storage folder. Defaults to false and is
     * changed by storageFallBack, backupPublicFilesToExternalStorage and handleNonDefaultStorage.
     */
    boolean publicFilesOnExternalSdCard;

    private final Log log;

    private final Converter converter;

    private final Storage storage;

    private final StatFsFactory statFsFactory;

    private final FileFactory fileFactory;

    private final FileOutputStreamFactory fileOutputStreamFactory;

    private final CustomFileInputStreamFactory customFileInputStreamFactory;

    private final Context context;

    private final ErrorListener errorListener;

    /**
     * File name placed under the "Cache/" folder by resetCachePaths, whose only use of it is
     * making sure that folder exists.
     */
    private String cacheListName = "cacheList";

    /**
     * The config file paths here are set by initConfigPaths under the app's private "config"
     * folder and do not depend on the chosen storage.
     */
    private String sncConfigPath;

    private String carrierConfigPath;

    private String clientConfigPath;

    /**
     * Null until getCachePath first builds it; once set by resetCachePaths or
     * backupPublicFilesToExternalStorage it always ends with "/".
     */
    private String cachePath;

    /**
     * Recomputed on every getPublicFilesRoot call; an earlier non-null value is what allows the
     * switch to external storage there.
     */
    private String publicFilesRoot;

    private String unversionedConfigPath;

    /**
     * Source of the download folder name; null makes that folder name empty in generatePath.
     */
    private Config config;

    // Boolean to define if we have choosen the external SD card.
    private Boolean externalStorage = true;

    /**
     * Once true, the download root stays on the storage named by externalStorage until unlocked;
     * false lets getDownloadRoot and isDownloadStorageconnected prefer the external storage
     * whenever it is mounted.
     */
    private Boolean storageLocked = false;

    public boolean appAlive;

    /** True once the application has been prepared for a start (SyncDrive.prepareForStart). */
    public boolean started;

    @Inject
    public DataStorage(Log log, Storage storage, Converter converter,
            StatFsFactory statFsFactory, FileFactory fileFactory,
            FileOutputStreamFactory fileOutputStreamFactory,
            CustomFileInputStreamFactory customFileInputStreamFactory,
            Context context, ErrorListener errorListener,
            Config config) {

        this.log = log;
        this.storage = storage;
        this.converter = converter;
        this.statFsFactory = statFsFactory;
        this.fileFactory = fileFactory;
        this.fileOutputStreamFactory = fileOutputStreamFactory;
        this.customFileInputStreamFactory = customFileInputStreamFactory;
        this.context = context;
        this.errorListener = errorListener;
        this.config = config;
        // The configuration files' paths are under the app's own config folder, known at once.
        initConfigPaths(context);
    }

    /**
     * Made by resetCachePaths on first use (the thumbnail cache asks for it while the application
     * is injected); storage changes make it again.
     */
    public final String getCachePath() {
        // resetCachePaths also empties and recreates the cache folder, so the first read wipes
        // whatever an earlier run left there.
        if (cachePath == null) {
            resetCachePaths(false);
        }
        return cachePath;
    }

    /*
     * Checks the available space on the external storage first and then on the phone storage.
     * The first storage with more free space than required is locked as the download storage
     * (externalStorage is true for the external storage, false for the phone storage) and true is
     * returned. Returns false if neither storage has enough space or the check fails.
     */

    public final Boolean chooseStorageWithAvailableSpace(DetectionReason reason, Long requiredSpace) {
        // Any exception, including a null requiredSpace being unboxed or a null storage state, is
        // logged and ends the whole check with false.
        try {
            // Check if external (SD card) is available and has enough space
            if (storage.getExternalStorageState(reason).equals(Environment.MEDIA_MOUNTED)) {
                final StatFs externalStorageStatus = statFsFactory.createStatFs(storage.getExternalStoragePath(reason));
                // Available blocks are widened to long before multiplying by the block size, so
                // large storages do not overflow int. For example, 1000 blocks of 4096 bytes give
                // 4,096,000 bytes, which passes for 4,000,000 required.
                final long extSpace = (long) externalStorageStatus.getAvailableBlocks()
                        * externalStorageStatus.getBlockSize();

                long finalSpace = extSpace - requiredSpace;
                // A storage qualifies only if strictly more than requiredSpace is free, so
                // 4,096,000 required against 4,096,000 free leaves zero and is rejected.
                if (0 < finalSpace) {
                    externalStorage = true;
                    storageLocked = true;
                    log.error("util.DataStorage",
                            "chooseStorageWithAvailableSpace(): storageLocked true, externalStorage true");
                    return true;
                }
            }

            // Check if internal is mounted and has enough space
            if ("mounted".equals(storage.getPhoneStorageState(reason))) {
                final StatFs phoneStorageStatus = statFsFactory.createStatFs(storage.getPhoneStoragePath(reason));
                final long internalSpace = (long) phoneStorageStatus.getAvailableBlocks()
                        * phoneStorageStatus.getBlockSize();

                long finalSpace = internalSpace - requiredSpace;
                if (0 < finalSpace) {
                    externalStorage = false;
                    storageLocked = true;
                    log.error("util.DataStorage",
                            "chooseStorageWithAvailableSpace(): storageLocked true, externalStorage false");
                    return true;
                }
            }
        } catch (Exception e) {
            log.verboseWithThrowable("util.DataStorage",
                    "chooseStorageWithAvailableSpace(): Exception when assessing memory",
                    e);
        }

        return false;
    }

    public final Boolean isSdcardConnected(DetectionReason reason) {
        log.info("util.DataStorage", "> isSdcardConnected");
        // The literal comes first, so a null state yields false instead of throwing.
        boolean isM = "mounted".equals(storage
                .getExternalStorageState(reason));
        log.info("util.DataStorage", "< isSdcardConnected");
        return isM;
    }

    private String generatePathWithDefaults(String fileName, String prefix) {
        return generatePath(fileName, prefix, DEBUG);
    }

    private String getDownloadFolder() {
        // With no config the folder name is empty. Since every string ends with "", generatePath
        // then treats every prefix as a download path.
        return config != null ? config.getDownloadFolderPath() : "";
    }

    /**
     * Builds an absolute file path from a category folder and a root, creating the parent
     * directories on the way. The prefix picks the folder: "ALL" gives "Cache/", a prefix ending
     * in "_PREVIEW" gives ".Temp/", and anything else gives the configured download folder. Only
     * download paths whose storage is connected go under getDownloadRoot; all others go under the
     * public files root.
     */
    private String generatePath(String fileName, String prefix, boolean fallBackToPublicFilesRoot) {
        log.info("util.DataStorage", "> generatePath(name=%s, content=%s)", fileName, prefix);

        String path = "";
        // A null prefix fails this test and then throws on endsWith below.
        if ("ALL".equals(prefix)) {
            path += "Cache/";
        } else if (prefix.endsWith("_PREVIEW")) {
            path += ".Temp/"; // temporary files
        } else {
            path += getDownloadFolder();
        }

        String infix;
        // Download folder paths skip this branch only while isDownloadStorageconnected is true.
        // Cache and preview folders take it unless their name ends with the download folder name.
        if (!path.endsWith(getDownloadFolder()) || !isDownloadStorageconnected()) {
            // Each branch asks getPublicFilesRoot again, which may first switch the public files
            // to external storage when the phone storage has turned read-only.
            if (isPublicFileStorageConnected(READ_WRITE_ACCESS)) {
                infix = getPublicFilesRootOrEmpty();
            } else if (fallBackToPublicFilesRoot) {
                infix = getPublicFilesRoot();
            } else {
                log.error("util.DataStorage", "< generatePath(): null");
                infix = getPublicFilesRoot();
            }
            // Example: public root R ending in "/" with prefix "ALL" gives R + "Cache/".
            infix += path;
        } else {
            // getDownloadRoot has no trailing slash, hence the separator; root D and folder F give
            // D + "/" + F.
            infix = getDownloadRoot();
            infix += "/";
            infix += getDownloadFolder();
        }

        path = infix;

        String result = path;
        // A separator is added only if it is missing, so an empty fileName with a folder ending in
        // "/" gives that folder itself, which getPreviewPath uses.
        if (!result.endsWith("/")) {
            result += "/";
        }
        result += fileName;

        // Creates everything up to the last "/". For a file, its parent folders exist afterwards;
        // for a path ending in "/", the folder itself does. The outcome is not checked.
        createDirectories(result);
        log.info("util.DataStorage", "< generatePath(): %s", result);
        return result;
    }

    /*
     * Moves the public files to the other storage if that storage is available and resets the paths.
     */
    public final void storageFallBack(String fromTag, DetectionReason reason) {
        log.verboseFormat("util.DataStorage", "*** storageFallBack start, publicFilesOnExternalSdCard: %b", publicFilesOnExternalSdCard);
        // Moving from external to phone needs storage.isAvailable and a mounted phone storage;
        // moving to external needs only a mounted external state. When the condition fails nothing
        // changes and only a log line is written.
        if (publicFilesOnExternalSdCard) {
            boolean externalIsAvailable = storage.isAvailable(reason);
            if (externalIsAvailable && "mounted".equals(storage.getPhoneStorageState(reason))) {
                setPublicFilesOnExternalSdCard(!publicFilesOnExternalSdCard);
                // Rebuilds the cache path on the new root, which empties the cache folder there,
                // and re-derives the config paths.
                resetConfigAndCachePaths(fromTag, false);
            } else {
                log.verboseFormat("util.DataStorage", "storageFallBack: Can not fallback. The other storage is not available either.");
            }
        } else {
            if ("mounted".equals(storage.getExternalStorageState(reason))) {
                setPublicFilesOnExternalSdCard(!publicFilesOnExternalSdCard);
                resetConfigAndCachePaths(fromTag, false);
            } else {
                log.verboseFormat("util.DataStorage", "storageFallBack: Can not fallback. The other storage is not available either.");
            }
        }
        log.verboseFormat("util.DataStorage", "*** storageFallBack end, publicFilesOnExternalSdCard: %b", publicFilesOnExternalSdCard);
    }

    /**
     * Either returns a File whose path exists on disk or throws; with overwrite false an existing
     * file is kept and returned as it is.
     */
    public final File generateFile(String fileName, String prefix, Boolean overwrite) throws ModelException {
        log.info("util.DataStorage", "> generateFile(name=%s, content=%s)", fileName, prefix);

        String path = generatePathWithDefaults(fileName, prefix);
        if (path == null) {
            log.info("util.DataStorage", "< generateFile(): null");
            return null;
        }

        // A failed create is taken as the storage being full or gone. The public files root is
        // switched to the other storage and the path regenerated once; a second failure throws
        // ModelException with the err_no_space_on_device key.
        if (!createNewFile(path, overwrite)) {
            storageFallBack("DataStorage:generateFile", READ_WRITE_ACCESS);
            path = generatePathWithDefaults(fileName, prefix);
            if (path == null) {
                return null;
            }

            if (!createNewFile(path, overwrite)) {
                ModelException exception = new ModelException("err_no_space_on_device");
                throw exception;
            }
        }

        File result = FileFactory.createFile(path);

        log.info("util.DataStorage", "< generateFile(): path = %s", path);
        return result;
    }

    /**
     * Creates the file like generateFile but returns null instead of throwing, then grows it to
     * fileSize bytes by writing one byte at offset fileSize - 1. For fileSize 1024 the byte lands
     * at offset 1023, so the file length becomes 1024.
     */
    public final File generateFileWithGivenSize(String fileName, int fileSize, String prefix, Boolean overwrite, boolean useExternal, boolean restoringTid) {
        String path = generatePathWithDefaults(fileName, prefix);
        if (path == null) {
            return null;
        }

        if (!createNewFile(path, overwrite)) {
            storageFallBack("DataStorage:generateFileWithGivenSize:1", READ_WRITE_ACCESS);
            path = generatePathWithDefaults(fileName, prefix);
            if (path == null) {
                return null;
            }

            if (!createNewFile(path, overwrite)) {
                return null;
            }
        }

        log.info("util.DataStorage", "generateFileWithGivenSize proceed 1");

        File result = FileFactory.createFile(path);
        FileOutputStream fos = null;
        FileChannel out = null;

        try {
            log.info("util.DataStorage", "generateFileWithGivenSize proceed 2");
            fos = fileOutputStreamFactory.create(result);
            out = fos.getChannel();
            // go to offset
            ByteBuffer buf = ByteBuffer.wrap(new byte[] { 1 });
            // With fileSize 0 the offset is -1, which FileChannel.write rejects with
            // IllegalArgumentException. That lands in the last catch, which only prints it, so the
            // empty file is still returned.
            out.write(buf, fileSize - 1);
        } catch (IOException exception) {
            log.verboseFormat("util.DataStorage", "generateFileWithGivenSize first exception");
            // The stream of the failed attempt is closed before retrying. The retry regenerates
            // the path after the fallback and opens the file directly, without createNewFile.
            IOUtils.closeQuietly(fos);

            storageFallBack("DataStorage:generateFileWithGivenSize:2", READ_WRITE_ACCESS);
            result = FileFactory.createFile(generatePathWithDefaults(fileName, prefix));
            try {
                fos = fileOutputStreamFactory.create(result);
                out = fos.getChannel();
                // go to offset
                ByteBuffer buf = ByteBuffer.wrap(new byte[] { 1 });
                out.write(buf, fileSize - 1);
            } catch (Exception e) {
                log.verboseFormat("util.DataStorage", "generateFileWithGivenSize second exception");
                e.printStackTrace();
                // Null tells the caller that neither storage could take the file.
                result = null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // Closes the channel of the last attempt, then its stream.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            IOUtils.closeQuietly(fos);
        }
        log.verboseFormat("util.DataStorage", "generateFileWithGivenSize before return");

        return result;
    }

    /**
     * Returns the path as converter.decodeUrl gives it when a file exists there, else null. The
     * parent folders are created even when the file is absent, so the existence check also writes
     * to storage.
     */
    public final String fileExists(String fileName, String prefix) {
        String path = generatePathWithDefaults(fileName, prefix);
        String result = null;
        if (path != null) {
            String decodedURI = converter.decodeUrl(path);
            log.info("util.DataStorage", "fileExists(%s)", decodedURI);
            createDirectories(decodedURI);
            try {
                final File file = FileFactory.createFile(decodedURI);
                boolean exist = file.exists();
                log.verboseFormat("util.DataStorage", "\t%b", exist);
                if (exist) {
                    result = decodedURI;
                }
            } catch (Exception e) {
                log.verboseFormat("util.DataStorage",
                        "\tException caught while checking: %s", e.getMessage());
            }
        }

        return result;
    }

    /**
     * Creates every folder before the last "/" of path: "/a/b/c.txt" yields "/a/b", and "/a/b/"
     * also yields "/a/b". Returns true when that folder was made or already exists, and false for
     * null or for a path with no slash.
     */
    private Boolean createDirectories(String path) {
        log.info("util.DataStorage", "> createDirectories()");

        if (path == null) {
            return false;
        }

        Boolean done = false;
        int lastSlash = -1;

        lastSlash = path.lastIndexOf('/');
        if ((-1 != lastSlash)) {
            String directory = path.substring(0, lastSlash);
            File dir = FileFactory.createFile(directory);
            // mkdirs returns false both on failure and when the folder already exists, so
            // existence decides the result.
            if (!(done = dir.mkdirs())) {
                log.info("util.DataStorage", "createDirectories() - file with was not created - perhaps it already exists?");
                done = dir.exists();
            }
        } else {
             log.info("util.DataStorage", "createDirectories() - no symbol '/' in path: %s", path);
        }

        log.info("util.DataStorage", "< createDirectories(): %b", done);
        return done;
    }

    /**
     * Reports whether a file is ready at path. An existing file counts as ready unless overwrite
     * asks for a fresh empty one, in which case it is deleted and recreated. Any exception,
     * including unboxing a null overwrite, gives false, which generateFile treats as a reason to
     * fall back.
     */
    private Boolean createNewFile(String path, Boolean overwrite) {
        Boolean result = false;
        createDirectories(path);
        try {
            File access = FileFactory.createFile(path);
            boolean filExist = access.exists();
            if (filExist) {
                if (!overwrite) {
                    result = true;
                } else {
                    // The delete result is ignored; if the old file survives, createNewFile
                    // returns false and so does this method.
                    access.delete();
                    result = access.createNewFile();
                }
            } else {
                result = access.createNewFile();
            }

            log.verboseFormat("util.DataStorage", "createNewFile(%s), succeed: %b", path, result);
        } catch (Exception e) {
            log.verboseWithThrowable("util.DataStorage", "createNewFile failed: %s", e);
            result = false;
        }

        return result;
    }

    /**
     * A null or empty path throws FileNotFoundException at once, and a missing file rethrows the
     * factory's FileNotFoundException. Any other failure is logged and null is returned, so
     * callers must handle both outcomes.
     */
    public final CustomFileInputStream getFileInputStream(String path) throws FileNotFoundException {
        log.verboseFormat("util.DataStorage", "getFileInputStream(path=%s)", path);
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException();
        }

        final File file = FileFactory.createFile(path);
        CustomFileInputStream result = null;

        try {
            result = customFileInputStreamFactory.create(file);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            log.verboseWithThrowable("util.DataStorage", "getFileInputStream: %s", e);
        }

        return result;
    }

    public final String getThumbnailsPath() {
        // Appends "thumbnails/" under the app cache folder with exactly one separator; the folder
        // itself is not created here.
        File dir = context.getCacheDir();
        return dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() + "thumbnails/"
                : dir.getAbsolutePath() + "/thumbnails/";
    }

    /**
     * The root of the app's own folders on the handset's storage (its "Cache/", ".Temp/" and
     * download folders are under it), ending in "/"; empty when no storage is known. The callers
     * append "Cache/.Temp" to it and the reset empties it.
     */
    public final String getRootPath() {
        return getPublicFilesRootOrEmpty();
    }

    /**
     * The app's private files folder, without a trailing "/" (the message backup keeps its
     * attachment copies under it).
     */
    public final String getBasePath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public final String getUploadCachePath() {
        // Context.getDir creates the private "uploadcache" folder if needed; the returned path
        // always ends with "/".
        File dir = context.getDir("uploadcache", Context.MODE_PRIVATE);
        return dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() : dir.getAbsolutePath()
                + "/";
    }

    public final String getModelCachePath() {
        // Same pattern as getThumbnailsPath, for "model/", the folder clearDatabase empties; it is
        // not created here.
        File dir = context.getCacheDir();
        return dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() + "model/" : dir
                .getAbsolutePath() + "/model/";
    }

    public final String getShareStatePath() {
        // Same pattern for "sharestate/"; not created here.
        File dir = context.getCacheDir();
        return dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() + "sharestate/" : dir
                .getAbsolutePath() + "/sharestate/";
    }

    public final String getIndexerPath() {
        // Private "indexer" folder, created by getDir if needed, returned with a trailing "/".
        File dir = context.getDir("indexer", Context.MODE_PRIVATE);
        return dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() : dir.getAbsolutePath() + "/";
    }

    /**
     * Reads the whole stream into chunks of at most 4096 bytes appended to data and returns the
     * total byte count. Each chunk is copied to an array of exactly the bytes read, because
     * readBuffer is reused on the next read; a 10,000 byte stream may give 4096, 4096 and 1808.
     * The stream is left open for the caller, and the count is an int.
     */
    public final int saveStreamToArrayList(InputStream inputStream, ArrayList<byte[]> data)
            throws IOException {
        log.verboseFormat("util.DataStorage", "saveStreamToArrayList start");
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);

        int count = 0;
        int read = 0;
        byte[] readBuffer = new byte[4096];
        while ((read = bufferedInput.read(readBuffer)) != -1) {
            count += read;
            byte[] array = new byte[read];
            System.arraycopy(readBuffer, 0, array, 0, read);
            data.add(array);
        }

        return count;
    }

    /**
     * Writes the chunks in list order to destFilePath, replacing any existing file, and returns
     * that File. totalBytesRead is only logged. Any IOException, including one from creating the
     * file, is reported as a FallbackException without its cause.
     */
    public final File saveArrayListToFile(ArrayList<byte[]> data, String destFilePath, int totalBytesRead) throws FallbackException, IOException {
        File destFile = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutput = null;
        log.verboseFormat("util.DataStorage",
                "saveArrayListToFile start, size: %d, outputFile: %s, total: %dbytes",
                data.size(), destFilePath, totalBytesRead);
        try {
            destFile = FileFactory.createFile(destFilePath);
            if (!destFile.exists()) {
                destFile.createNewFile();
                log.verboseFormat("util.DataStorage", "destFile created: %s", destFilePath);
            } else {
                destFile.delete();
                destFile.createNewFile();
                log.verboseFormat("util.DataStorage", "destFile deleted and created: %s",
                        destFilePath);
            }

            fileOutputStream = fileOutputStreamFactory.create(destFile);
            bufferedOutput = new BufferedOutputStream(fileOutputStream);

            for (byte[] block : data) {
                bufferedOutput.write(block);
            }
            log.verboseFormat("util.DataStorage", "saveArrayListToFile after for");

            // The flush is inside the try, so write errors surface here as FallbackException
            // rather than in the closing below.
            bufferedOutput.flush();
        } catch (IOException e) {
            log.verboseFormat("util.DataStorage", "IOException1 caught: %s", e.toString());
            throw new FallbackException();
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(bufferedOutput);
        }

        return destFile;
    }

    /**
     * Absent files count as success; for an existing file the result of delete is returned.
     */
    public static boolean deleteIfExists(File file) {
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Deletes the direct children of dirPath; File.delete does not remove a non-empty folder, so
     * nested folders with content survive. With mkDir true the folder itself is deleted
     * afterwards, which succeeds only if it was emptied. Returns the File for dirPath whether or
     * not it exists.
     */
    public final File cleanDirectory(String dirPath, boolean mkDir) {
        File file = FileFactory.createFile(dirPath);
        log.verboseFormat("util.DataStorage", "cleanDirectory(%s)", dirPath);
        if (file != null && file.exists()) {
            File[] list = file.listFiles();
            // listFiles returns null for a non-folder or on an I/O error, which skips the loop.
            if (list != null) {
                for (File temp : list) {
                    try {
                        temp.delete();
                        log.verboseFormat("util.DataStorage", "\tcleared %s", temp.getPath());
                    } catch (SecurityException ignored) {
                    }
                }
            }

            if (mkDir) {
                file.delete();
            }
        }

        return file;
    }

    /**
     * Empties what the model keeps of the account's lists (the model cache folder); with
     * removeFolder the folder goes too.
     */
    public final void clearDatabase(boolean removeFolder) {
        cleanDirectory(getModelCachePath(), removeFolder);
    }

    /**
     * Deletes the kept records of one kind: "tempupload" is the upload cache, the copies made for
     * uploads in progress (the app keeps them for one user at a time, so userUid and type narrow
     * nothing here); with removeFolder the folder goes too. Other kinds are kept in no store of
     * DataStorage and are left alone.
     */
    public final void deleteRecords(String kind, String userUid, String type, Boolean logChanges,
            boolean removeFolder, boolean notify) {
        if ("tempupload".equals(kind)) {
            if (Boolean.TRUE.equals(logChanges)) {
                log.verboseFormat("util.DataStorage", "deleteRecords(%s, %s, %s)", kind, userUid, type);
            }
            cleanDirectory(getUploadCachePath(), removeFolder);
        }
    }

    /**
     * Ends the use of the storage at the app's end: the download storage is unlocked, so the next
     * start chooses again.
     */
    public final void close() {
        unlockDownloadStorage();
    }

    /**
     * Like cleanDirectory, but dirPath itself is never removed, and a child named "temp" is
     * emptied of its own entries instead of deleted, so that folder stays in place. A null dirPath
     * returns null.
     */
    public final File cleanCacheDirectory(String dirPath) {
        if (dirPath == null) {
            return null;
        }

        File file = FileFactory.createFile(dirPath);
        log.verboseFormat("util.DataStorage", "cleanCacheDirectory(%s)", dirPath);
        if (file != null) {
            if (file.exists()) {
                File[] list = file.listFiles();
                if (list != null) {
                    for (File temp : list) {
                        try {
                            if (temp.getName().equals("temp")) {
                                File[] tmplist = temp.listFiles();
                                if (tmplist != null) {
                                    for (File tmp : tmplist) {
                                        try {
                                            tmp.delete();
                                            log.verboseFormat("util.DataStorage",
                                                    "\tcleaned tmp file %s%s", tmp.getPath(),
                                                    tmp.getName());
                                        } catch (SecurityException ignored) {
                                        }
                                    }
                                }
                            } else {
                                temp.delete();
                                log.verboseFormat("util.DataStorage", "\tcleaned %s%s",
                                        temp.getPath(), temp.getName());
                            }
                        } catch (SecurityException ignored) {
                        }
                    }
                }
            }
        }

        return file;
    }

    public final File getPreviewFile() {
        // Removes the preview folder after emptying it.
        return getPreviewFile(true);
    }

    public final String getPreviewPath() {
        // Returns the ".Temp/" folder path with a trailing "/", creating the folder on the way
        // without touching its content.
        return generatePath("", "_PREVIEW", false);
    }

    /**
     * Empties and removes the upload cache folder first, then empties the ".Temp/" preview folder
     * and, with mkDir, removes it too. resetCachePaths recreates it afterwards. Returns the
     * preview folder's File.
     */
    public final File getPreviewFile(boolean mkDir) {
        String cacheStr = getUploadCachePath();
        if (!TextUtils.isEmpty(cacheStr)) {
            cleanDirectory(cacheStr, true);
        }

        String previewStr = generatePath("", "_PREVIEW", false);
        return previewStr != null ? cleanDirectory(previewStr, mkDir) : null;
    }

    /**
     * Recomputes the root on every call from the current flag and storage paths, so its value
     * follows mounts and fallbacks. Before that, the public files are switched to external storage
     * when a root was already known, they sit on the phone, and the phone storage reports
     * "mounted_ro".
     */
    public final String getPublicFilesRoot() {
        if (publicFilesRoot != null && !publicFilesOnExternalSdCard
                && "mounted_ro".equals(storage.getPhoneStorageState(READ_WRITE_ACCESS))) {
            // backupPublicFilesToExternalStorage sets the flag to true before calling
            // generatePath, which reaches this method again; the flag then fails the test above,
            // so the calls do not recurse endlessly.
            backupPublicFilesToExternalStorage();
        }
        publicFilesRoot = computePublicFilesRoot();
        log.info("util.DataStorage", "getPublicFilesRoot(): %s", publicFilesRoot);

        return publicFilesRoot;
    }

    private String computePublicFilesRoot() {
        String result;
        // The external root is used only when the flag is set and the storage reports available;
        // otherwise the secondary storage folder plus "/" is used. Either result can be null when
        // its storage files are unknown.
        if (storage.isAvailable(READ_WRITE_ACCESS) && publicFilesOnExternalSdCard) {
            result = getDownloadBasePath(READ_WRITE_ACCESS);
        } else {
            File secondaryStorage = storage.getSecondaryStorageFile(READ_WRITE_ACCESS);

            if (secondaryStorage == null) {
                result = null;
            } else {
                result = secondaryStorage.getAbsolutePath() + "/";
            }
        }

        return result;
    }

    /*
     * Maps the secondary storage path, relative to the phone storage, onto the external storage root.
     */
    public final String getDownloadBasePath(DetectionReason reason) {
        String result = null;
        String phoneStorageFile = null;
        String secondaryStorageFile = null;

        if (storage.getSecondaryStorageFile(reason) == null) {
            secondaryStorageFile = null;
        } else {
            secondaryStorageFile = storage.getSecondaryStorageFile(reason)
                    .getAbsolutePath();
        }
        if (storage.getPhoneStorageFile(reason) == null) {
            phoneStorageFile = null;
        } else {
            phoneStorageFile = storage.getPhoneStorageFile(reason)
                    .getAbsolutePath();
        }
        // Null unless all three storage files are known. The secondary path is assumed to start
        // with the phone path: phone "/p", secondary "/p/App" and external "/e" give "/e/App/". A
        // secondary path shorter than the phone path makes substring throw.
        if (null != secondaryStorageFile && null != phoneStorageFile) {
            int phoneLength = phoneStorageFile.length();
            int secondaryLength = secondaryStorageFile.length();
            String afterPhone = secondaryStorageFile.substring(phoneLength,
                    secondaryLength);
            if (storage.getExternalStorageFile(reason) != null) {
                result = storage.getExternalStorageFile(reason)
                        .getAbsolutePath() + afterPhone + "/";
            }

        }
        return result;
    }

    public final boolean isPublicFileStorageConnected(DetectionReason reason) {
        boolean isConnected;

        // Environment.MEDIA_MOUNTED is the string "mounted", so both branches test the same state,
        // each on the storage that currently holds the public files.
        if (publicFilesOnExternalSdCard) {
            isConnected = Environment.MEDIA_MOUNTED.equals(storage.getExternalStorageState(reason));
        } else {
            isConnected = "mounted".equals(storage.getPhoneStorageState(reason));
        }

        log.info("util.DataStorage", "isPublicFileStorageConnected(): %b", isConnected);

        return isConnected;
    }

    /**
     * Needs both the phone's secondary path and its mapped external path; if either is null it
     * returns false and changes nothing. On success it sets the flag to external and rebuilds the
     * public root and cache path from it.
     */
    final boolean backupPublicFilesToExternalStorage() {
        boolean isAbleToBackup = false;
        log.verboseFormat("util.DataStorage", "backupPublicFilesToExternalStorage()");

        String phoneVaultDir = storage.getSecondaryStoragePath(READ_WRITE_ACCESS);
        if (phoneVaultDir == null) {
            return false; // we do not have an available path yet
        }

        String externalVaultDir = getDownloadBasePath(READ_WRITE_ACCESS);
        if (externalVaultDir == null) {
            return false; // we do not have an available path yet
        }

        // externalVaultDir ends with "/", so createDirectories makes that folder itself.
        if (createDirectories(externalVaultDir)) {
            log.verboseFormat("util.DataStorage", "phoneVaultDir=%s, externalVaultDir=%s", phoneVaultDir, externalVaultDir);

            setPublicFilesOnExternalSdCard(true);
            publicFilesRoot = computePublicFilesRoot();

            // Points cachePath at ".temp/" under "Cache/" on the new root. Unlike resetCachePaths,
            // this neither empties nor creates that folder; only its "Cache/" parent is created by
            // generatePath.
            String result = generatePath(".temp", "ALL", true);
            if (result == null) {
                result = "";
            }
            if (!result.endsWith("/")) {
                result += "/";
            }
            cachePath = result;

            log.verboseFormat("util.DataStorage", "backupPublicFilesToExternalStorage: public files moved to externalVaultDir");
            isAbleToBackup = true;
        } else {
            log.warn("util.DataStorage", "backupPublicFilesToExternalStorage: failed to create directory %s", externalVaultDir);
        }

        return isAbleToBackup;
    }

    /**
     * @method : isDownloadStorageconnected
     * @return :true in case of storage is connected else false
     */
    public final boolean isDownloadStorageconnected() {
        // While locked, only the locked storage counts: the external storage must be mounted, or
        // the phone storage must be, and when the phone state is null the external state decides.
        // Unlocked, it returns true when the external storage is mounted, else when the phone
        // storage is.
        log.verboseFormat("util.DataStorage", "isDownloadStorageconnected(): storageLocked = %s, externalStorage = %s", storageLocked, externalStorage);

        boolean result = true;
        if (storageLocked) {
            if (externalStorage) {
                result = storage.getExternalStorageState(READ_WRITE_ACCESS).equals(
                        Environment.MEDIA_MOUNTED);
            } else {
                if (storage.getPhoneStorageState(READ_WRITE_ACCESS) != null) {
                    result = "mounted".equals(storage.getPhoneStorageState(READ_WRITE_ACCESS));
                } else {
                    result = storage.getExternalStorageState(READ_WRITE_ACCESS).equals(
                            Environment.MEDIA_MOUNTED);
                }
            }
        } else {
            if (!storage.getExternalStorageState(READ_WRITE_ACCESS).equals(
                    Environment.MEDIA_MOUNTED)) {
                result = storage.getPhoneStorageState(READ_WRITE_ACCESS) != null &&
                        storage.getPhoneStorageState(READ_WRITE_ACCESS).equals("mounted");
            }
        }
        return result;
    }

    /**
     * @Method : getDownloadRoot
     * @return : return the root path.
     */

    public final String getDownloadRoot() {
        // Mirrors isDownloadStorageconnected. When locked on the phone, the phone storage file is
        // used, or the external one if that is null. In every other case the external storage file
        // is used, unless the external storage is not mounted and a phone storage file exists. The
        // path has no trailing "/" and is null when the chosen file is null.
        log.verboseFormat("util.DataStorage", "getDownloadRootFile(): storageLocked= %s externalStorage = %s", storageLocked, externalStorage);

        File rootFile;
        if (storageLocked && !externalStorage) {
            if (storage.getPhoneStorageFile(READ_WRITE_ACCESS) != null) {
                rootFile = storage.getPhoneStorageFile(READ_WRITE_ACCESS);
            } else {
                rootFile = storage.getExternalStorageFile(READ_WRITE_ACCESS);
            }
        } else {
            if (storageLocked) {
                storage.getExternalStorageFile(READ_WRITE_ACCESS);
            }
            if (!storage.getExternalStorageState(READ_WRITE_ACCESS).equals(Environment.MEDIA_MOUNTED)
                    && storage.getPhoneStorageFile(READ_WRITE_ACCESS) != null) {
                rootFile = storage.getPhoneStorageFile(READ_WRITE_ACCESS);
            } else {
                rootFile = storage.getExternalStorageFile(READ_WRITE_ACCESS);
            }
        }

        String result;
        if (rootFile == null) {
            result = null;
        } else {
            result = rootFile.getAbsolutePath();
        }
        log.verboseFormat("util.DataStorage", "getDownloadRoot(): %s", result);
        return result;
    }

    /**
     * @Method : getPublicFilesRootOrEmpty
     * @return : (getPublicFilesRoot==NULL)?"":getPublicFilesRoot
     */

    public final String getPublicFilesRootOrEmpty() {
        String path = getPublicFilesRoot();
        return (path == null) ? "" : path;
    }

    /**
     * Unlocks the download storage so that a new storage can be chosen.
     */

    public final void unlockDownloadStorage() {
        log.verboseFormat("util.DataStorage",
                "unlockDownloadStorage(): storageLocked = %s", storageLocked);
        // externalStorage is left as it was; only the lock is cleared, so the unlocked rules apply
        // until chooseStorageWithAvailableSpace or setExternalStorageLocked locks again.
        storageLocked = false;
    }

    /**
     * Check if the external storage is locked
     *
     * @return true if storage is locked, else false
     */
    public final Boolean isExternalStorageLocked() {
        log.verboseFormat("util.DataStorage", "storageLocked: %s, externalStorage: %s",
                storageLocked, externalStorage);
        // True only when locked on the external storage; a lock on the phone storage gives false.
        Boolean result = false;
        if (storageLocked && externalStorage) {
            result = true;
            log.verboseFormat("util.DataStorage", "isExternalStorageLocked(): true");
        } else {
            log.verboseFormat("util.DataStorage", "isExternalStorageLocked(): false");
        }
        return result;
    }

    /**
     * Locks the download storage to the external storage (the card that came back), or unlocks it.
     */
    public final void setExternalStorageLocked(boolean locked) {
        storageLocked = locked;
        // Unlocking keeps externalStorage unchanged.
        if (locked) {
            externalStorage = true;
        }
    }

    public final Boolean isPublicFilesOnExternalSdCard() {
        return this.publicFilesOnExternalSdCard;
    }

    /**
     * A new download was created off the external storage (generateFile fell back to the phone):
     * public files are kept on the phone from now on, and the paths are rebuilt for it.
     */
    public final void handleNonDefaultStorage() {
        if (publicFilesOnExternalSdCard) {
            setPublicFilesOnExternalSdCard(false);
            resetConfigAndCachePaths("DataStorage:handleNonDefaultStorage", false);
        }
    }

    public final void setPublicFilesOnExternalSdCard(boolean value) {
        log.verboseFormat("util.DataStorage", "setPublicFilesOnExternalSdCard(%b)", value);
        // Changes only the flag. Paths follow only once resetConfigAndCachePaths runs or the root
        // is recomputed, as storageFallBack and handleNonDefaultStorage do.
        this.publicFilesOnExternalSdCard = value;
    }

    /**
     * Points cachePath at "Cache/.temp/" under the current root, deletes the folder's direct
     * children and the folder, and makes it again empty. It then prepares the ".Temp/" preview
     * folder and the "Cache/" folder. With mkPrev the preview folder and upload cache are emptied
     * too, through getPreviewFile; without it an existing preview folder keeps its content.
     */
    public final void resetCachePaths(boolean mkPrev) {
        log.verboseFormat("util.DataStorage", "resetCachePaths start");
        String result = generatePath(".temp", "ALL", true);
        // generatePath's result ends with the file name, so the separator turns ".temp" into a
        // folder path.
        if (!result.endsWith("/")) {
            result += "/";
        }
        cachePath = result;

        File cacheDir = FileFactory.createFile(cachePath);
        // Delete and recreate all content of cached files
        synchronized (cacheDir) {
            if (cacheDir.exists()) {
                File[] list = cacheDir.listFiles();
                if (list != null) {
                    for (File temp : list) {
                        try {
                            temp.delete();
                            log.verboseFormat("util.DataStorage", "File deleted: %s", temp.getName());
                        } catch (SecurityException ignored) {
                        }
                    }
                }

                // Deleting the folder succeeds only if every child was removed. mkdirs below then
                // either recreates it or finds it still there and logs a failure.
                cacheDir.delete();
                log.verboseFormat("util.DataStorage", "File deleted: %s", cacheDir.getName());
            }

            try {
                if (!cacheDir.mkdirs()) {
                    log.info("util.DataStorage", "Failed to create: %s", cachePath);
                } else {
                    log.info("util.DataStorage", "created: %s", cachePath);
                }
            } catch (SecurityException ignored) {
            }
        }

        // Delete and recreate Preview Cache Files
        File preview;

        if (mkPrev) {
            // getPreviewFile(true) deletes the preview folder after emptying it, so mkdir brings
            // it back empty.
            preview = getPreviewFile(true);

            if (preview != null) {
                try {
                    if (!preview.mkdir()) {
                        log.info("util.DataStorage", "Failed to create: %s", cachePath);
                    }
                } catch (SecurityException ignored) {
                }
            }
        } else {
            preview = FileFactory
                    .createFile(generatePath("", "_PREVIEW", false));

            if (preview != null && !preview.exists()) {
                try {
                    if (!preview.mkdir()) {
                        log.info("util.DataStorage", "Failed to create: %s", cachePath);
                    }
                } catch (SecurityException ignored) {
                }
            }
        }

        // The returned path is discarded; the call's only effect is generatePath creating the
        // "Cache/" folder.
        generatePathWithDefaults(cacheListName, "ALL");
    }

    public final void resetConfigAndCachePaths(String fromTag, boolean mkPrev) {
        log.verboseFormat("util.DataStorage", "resetConfigAndCachePaths start");
        // Rebuilds the cache path on the current root and empties the cache folder. The config
        // paths are then re-derived from the app's private folder, so they do not move with the
        // storage.
        resetCachePaths(false);

        log.verboseFormat("util.DataStorage",
                "resetConfigAndCachePaths mFileConfig before: %s mFileSncConfig before: %s",
                clientConfigPath, sncConfigPath);
        initConfigPaths(context);
        log.verboseFormat("util.DataStorage",
                "resetConfigAndCachePaths mFileConfig after: %s mFileSncConfig after: %s",
                clientConfigPath, sncConfigPath);
    }

    public final String getClientConfigPath() {
        return clientConfigPath;
    }

    public final String getUnversionedConfigPath() {
        return unversionedConfigPath;
    }

    public final void initConfigPaths(Context context) {
        // Sets the four config file paths as children of the private "config" folder. Three use
        // the given context, while sncConfigPath uses the injected context field. Only the paths
        // are built; the files are not created.
        File dir = getConfigDir(context);
        clientConfigPath = FileFactory
                .createChildFile(dir, "clientconfig").getAbsolutePath();
        unversionedConfigPath = FileFactory.createChildFile(dir,
                "unversionedclientconfig").getAbsolutePath();
        carrierConfigPath = FileFactory.createChildFile(dir, "carrier")
                .getAbsolutePath();

        File sncConfigDir = getConfigDir(this.context);
        sncConfigPath = FileFactory.createChildFile(sncConfigDir, "sncconfig")
                .getAbsolutePath();
    }

    private File getConfigDir(Context context) {
        // Context.getDir creates the folder if needed, so the config folder exists after this
        // call.
        File dir = context.getDir("config", Context.MODE_PRIVATE);
        log.verboseFormat("util.DataStorage", "Config dir = %s", dir.getAbsolutePath());
        return dir;
    }

    public final String getSncConfigPath() {
        return sncConfigPath;
    }

    public final String getCarrierConfigPath() {
        return carrierConfigPath;
    }

    public final void setConfig(Config config) {
        // Replaces the source of the download folder name; paths already built keep the old
        // folder.
        this.config = config;
    }
}

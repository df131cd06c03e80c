/*
 * Reports storage details from two hidden Environment methods, found by reflection, that give an
 * SD card directory and its state, and passes the work to HandsetStorageOther when they fail or
 * give unusable results. The constructor looks both methods up once and sets available only if
 * both exist. fillDetails calls them and decides from the returned paths whether to keep the
 * result or fall back.
 */
package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;
import android.text.TextUtils;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Environment;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class HandsetStorageSony extends HandsetStorage {
    private final Context context;
    private final FileFactory fileFactory;
    private final HandsetStorageOther otherStorage;

    private final Environment environment;

    private Method externalDirMethod;

    private Method externalStateMethod;

    private boolean available;

    @Inject
    public HandsetStorageSony(final Log l, final Environment environment, final Context context, final FileFactory fileFactory,
                              final HandsetStorageOther otherStorage)
    {
        super(l);
        this.environment = environment;
        this.context = context;
        this.fileFactory = fileFactory;
        this.otherStorage = otherStorage;

        log.verboseFormat("HandsetStorageSony", "initReflection()");
        externalDirMethod = findMethod(Environment.getEnvironmentClass(), "getExternalStorageDirectory_SD");
        externalStateMethod = findMethod(Environment.getEnvironmentClass(), "getExternalStorageState_SD");

        // Both lookups must succeed. fillDetails invokes the methods without checking for null, so
        // it relies on this being true.
        available = ((externalDirMethod != null) && (externalStateMethod != null));
    }

    @Override
    public final boolean isAvailable() {
        return available;
    }

    /**
     * Type 3 is set first and becomes 7 once the SD method returns a directory. Internal storage
     * starts unavailable and is set available only after a directory comes back.
     */
    public final void fillDetails(HandsetStorageDetails details) {
        details.setStorageType(3);

        boolean needUseFallback = false;
        details.setInternalStorageAvailable(false);
        try {
            // The reflected methods are static, so no receiver object is passed.
            File externalDirectoryFile = (File) externalDirMethod.invoke(null);
            String externalDirectoryPath = externalDirectoryFile!=null? externalDirectoryFile.getAbsolutePath():null;
            String externalDirectoryState = (String) externalStateMethod.invoke(null);
            if (externalDirectoryFile!=null) {
                details.setStorageType(7);
                details.setInternalStorageAvailable(true);
                details.setExternalStorageDirectory(externalDirectoryFile);
                details.setExternalStorageState(externalDirectoryState);

                // If the SD method returns "/storage/sdcard1" and primary storage is
                // "/storage/emulated/0", the SD card is kept. If both give "/storage/emulated/0",
                // or either path is empty, the result is treated as fake and the fallback runs.
                File file = Environment.getExternalStorageDirectory();
                String filePath = file != null? file.getAbsolutePath():null;
                if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(externalDirectoryPath)
                        || filePath.equals(externalDirectoryPath)){
                    log.verboseFormat("HandsetStorageSony", "Sony: Fake API results => Fall back");
                    needUseFallback = true;
                }else{
                    details.setInternalStorageDirectory(file);
                    details.setInternalStorageState(Environment.getExternalStorageState());
                    details.setExternalStorageAvailable(true);
                    String appPackageName = context.getPackageName();
                    File appDirFile = context.getExternalFilesDir(null);
                    // If there is no app files directory, one is built under the SD card as
                    // Android/data/<package>/files, and internal storage is then reported as
                    // unavailable.
                    if (appDirFile == null || TextUtils.isEmpty(appDirFile.getAbsolutePath())) {
                        appDirFile = FileFactory.createChildFile(externalDirectoryFile, String.format("/Android/data/%s/files", appPackageName));
                        details.setInternalStorageAvailable(false);
                        details.setInternalStorageDirectory((File)null);
                        details.setInternalStorageState((String)null);
                        log.verboseFormat("HandsetStorageSony", "appDirFile fallback to %s", appDirFile);
                    }
                    details.setAppDirectory(appDirFile);
                }
            }else{
                needUseFallback = true;
            }
        } catch (IllegalArgumentException e) {
            log.verboseFormat("HandsetStorageSony", "getHandsetStorageDetails(): IllegalArgumentException");
			needUseFallback = true;
        } catch (IllegalAccessException e) {
            log.verboseFormat("HandsetStorageSony", "getHandsetStorageDetails(): IllegalAccessException");
            needUseFallback = true;
        } catch (InvocationTargetException e) {
            log.verboseFormat("HandsetStorageSony", "getHandsetStorageDetails(): InvocationTargetException");
            needUseFallback = true;
        }
		// The fallback writes the type and every storage field set above, so a partly filled
		// result from this method never survives it.
		if (needUseFallback) {
			otherStorage.fillDetails(details);
		}
    }
}

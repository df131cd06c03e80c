/*
 * Reports storage details from two hidden Environment methods, found by reflection, that give an
 * SD card directory and its state. It hands the work to HandsetStorageOther when those methods
 * fail or give unusable results. The constructor looks the methods up once and records in
 * available whether all of them were found; fillDetails then calls the two it kept.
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

public class HandsetStorageSamsung extends HandsetStorage {

	private final HandsetStorageOther otherStorage;

	private final Environment environment;

    private Context context;
    private FileFactory fileFactory;

    private Method externalDirMethod;

    private Method externalStateMethod;

    private boolean available;

	@Inject
	public HandsetStorageSamsung(final Log l, final HandsetStorageOther other, final Environment environment, final Context c,
								 final FileFactory fileFactory) {
		super(l);
		this.otherStorage = other;
		this.environment = environment;
        this.context = c;
        this.fileFactory = fileFactory;

		log.verboseFormat("HandsetStorageSamsung", "initReflection()");
		// The two memory status methods are only checked for presence and count toward available;
		// they are never stored or called.
		Method getExternalMemoryStatus = findMethod(Environment.getEnvironmentClass(), "getExternalMemoryStatus");
        Method getInternalMemoryStatus = findMethod(Environment.getEnvironmentClass(), "getInternalMemoryStatus");
        externalDirMethod = findMethod(Environment.getEnvironmentClass(), "getExternalStorageDirectorySd");
        externalStateMethod = findMethod(Environment.getEnvironmentClass(), "getExternalStorageStateSd");

		// All four lookups must succeed. fillDetails calls the two stored methods without a null
		// check, so it relies on this being true.
		available = ((getExternalMemoryStatus != null) && (getInternalMemoryStatus != null)
						&& (externalDirMethod != null) && (externalStateMethod != null));
	}

	@Override
	public final boolean isAvailable() {
		return available;
	}

    /**
     * Type 2 is set first and becomes 5 once the SD method returns a directory. The SD directory
     * is accepted only when both it and primary storage have non-empty paths that differ, for
     * example "/storage/extSdCard" against "/storage/emulated/0". If both give the same path, the
     * result is treated as fake.
     */
    public final void fillDetails(HandsetStorageDetails details) {
		details.setStorageType(2);

        boolean needUseFallback = false;
		details.setInternalStorageAvailable(false);
		try {
            // Both reflected methods are static, hence the null receiver.
            File externalDirectoryFile = (File) externalDirMethod.invoke(null);
            String externalDirectoryPath = externalDirectoryFile!=null? externalDirectoryFile.getAbsolutePath():null;
            String externalDirectoryState = (String) externalStateMethod.invoke(null);
            if (externalDirectoryFile!=null) {
                details.setStorageType(5);
                details.setInternalStorageAvailable(true);
                details.setExternalStorageDirectory(externalDirectoryFile);
                details.setExternalStorageState(externalDirectoryState);

                File file = Environment.getExternalStorageDirectory();
                String filePath = file != null? file.getAbsolutePath():null;

                if(!TextUtils.isEmpty(filePath)
                        && !TextUtils.isEmpty(externalDirectoryPath)
                        && !filePath.equals(externalDirectoryPath)
                        ){
                    details.setInternalStorageDirectory(file);
                    details.setInternalStorageState(Environment.getExternalStorageState());
                    details.setExternalStorageAvailable(true);
                    String appPackageName = context.getPackageName();
                    File appDirFile = context.getExternalFilesDir(null);
                    // If there is no app files directory, one is built under the SD card as
                    // Android/data/<package>/files, and internal storage is then reported as
                    // unavailable.
                    if (appDirFile == null || TextUtils.isEmpty(appDirFile.getAbsolutePath())) {
                        appDirFile = FileFactory.createChildFile(externalDirectoryFile,
                                String.format("/Android/data/%s/files", appPackageName));
                        details.setInternalStorageAvailable(false);
                        details.setInternalStorageDirectory((File)null);
                        details.setInternalStorageState((String)null);
                        log.verboseFormat("HandsetStorageSamsung", "appDirFile fallback to %s", appDirFile);
                    }
                    details.setAppDirectory(appDirFile);
                }else{
                    log.verboseFormat("HandsetStorageSamsung", "Samsung: Fake API results => Fall back");
                    needUseFallback = true;
                }
            }else{
                needUseFallback = true;
            }
        } catch (IllegalArgumentException e) {
            log.verboseFormat("HandsetStorageSamsung", "getHandsetStorageDetails(): IllegalArgumentException");
            needUseFallback = true;
        } catch (IllegalAccessException e) {
            log.verboseFormat("HandsetStorageSamsung", "getHandsetStorageDetails(): IllegalAccessException");
			needUseFallback = true;
		} catch (InvocationTargetException e) {
            log.verboseFormat("HandsetStorageSamsung", "getHandsetStorageDetails(): InvocationTargetException");
            needUseFallback = true;
        }
        // The fallback writes the type and every storage field set above, so nothing partial from
        // this method survives it.
        if (needUseFallback) {
			otherStorage.fillDetails(details);
		}
    }
}

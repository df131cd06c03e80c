package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Environment;
import com.motorola.android.storage.MotoEnvironment;

import java.io.File;

/**
 * Storage detection of Motorola handsets: the second card comes from the vendor's MotoEnvironment
 * (null on other handsets, see SyncDriveModule). Without that card, or without MotoEnvironment, the
 * generic detection fills the details.
 */
public class HandsetStorageMotorola extends HandsetStorage {

    private final HandsetStorageOther otherStorage;
    private final Context context;
    private final Environment environment;
    private final MotoEnvironment motoEnvironment;

    public HandsetStorageMotorola(Log log, HandsetStorageOther otherStorage, Context context,
                                  Environment environment, MotoEnvironment motoEnvironment) {
        super(log);
        this.otherStorage = otherStorage;
        this.context = context;
        this.environment = environment;
        this.motoEnvironment = motoEnvironment;
    }

    @Override
    public final boolean isAvailable() {
        return motoEnvironment != null;
    }

    /**
     * The primary storage is the internal one and the vendor's second storage the external one;
     * the generic detection answers when there is no second storage.
     */
    @Override
    public final void fillDetails(HandsetStorageDetails details) {
        File altDirectory = motoEnvironment != null ? motoEnvironment.getExternalAltStorageDirectory() : null;
        File primary = Environment.getExternalStorageDirectory();
        if (altDirectory == null || primary == null
                || altDirectory.getAbsolutePath().equals(primary.getAbsolutePath())) {
            log.verboseFormat("HandsetStorageMotorola", "no second storage => fall back");
            otherStorage.fillDetails(details);
            return;
        }
        details.setStorageType(7);
        details.setInternalStorageAvailable(true);
        details.setInternalStorageDirectory(primary);
        details.setInternalStorageState(Environment.getExternalStorageState());
        details.setExternalStorageAvailable(true);
        details.setExternalStorageDirectory(altDirectory);
        details.setExternalStorageState(motoEnvironment.getExternalAltStorageState());
        File appDirectory = context.getExternalFilesDir(null);
        details.setAppDirectory(appDirectory != null ? appDirectory
                : new File(primary, "Android/data/" + context.getPackageName() + "/files"));
    }
}

/* Stand-in for the Motorola handsets' MotoEnvironment (a vendor class no registry serves): it answers as a
   handset without a second storage card does, so HandsetStorageMotorola falls back to the generic detection. */
package com.motorola.android.storage;

import java.io.File;

public class MotoEnvironment {

    /** The second (removable) storage's root, or null when the handset has none. */
    public File getExternalAltStorageDirectory() {
        return null;
    }

    /** The second storage's media state (android.os.Environment's MEDIA_* values). */
    public String getExternalAltStorageState() {
        return "removed";
    }
}

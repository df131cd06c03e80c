package start;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;

/**
 * Stand-in for the system's app-ops service, part of the host: as on a device, it sets an operation's mode only for
 * a caller holding {@code MANAGE_APP_OPS_MODES}, a permission the system gives its own apps and no ordinary one, and
 * refuses any other with a SecurityException (Robolectric's sets any mode asked). Registered for every run in
 * {@code robolectric.properties} (shadows are bound when the sandbox is made; none can be added at run time).
 */
@Implements(AppOpsManager.class)
public class AppOpsStandIn extends ShadowAppOpsManager {

    @Implementation
    @Override
    public void setMode(int op, int uid, String packageName, int mode) {
        if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission("android.permission.MANAGE_APP_OPS_MODES")
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("uid " + uid + " does not have android.permission.MANAGE_APP_OPS_MODES");
        }
        super.setMode(op, uid, packageName, mode);
    }
}

package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * The start command (README): runs a program of this tree under Robolectric, its host here, from
 * its launcher in the manifest, follows the screens it opens by itself (answering the runtime
 * permissions they ask for with Allow, and handing a finished screen's result back to the one that
 * waits for it) and prints the screen it comes to rest on. Not a test: surefire runs it only when named,
 * {@code mvn -B -q test -Dtest=StartProgram -Dprogram=media-hub}. The cloud app runs against the stand-ins,
 * as a new user who taps Continue and signs in (CloudSignIn), on mobile data or with {@code -Dnetwork=wifi}
 * on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartProgram {

    @Test
    public void start() throws Exception {
        if (!"media-hub".equals(System.getProperty("program"))) {
            Host.Network network = "wifi".equals(System.getProperty("network")) ? Host.Network.WIFI : Host.Network.MOBILE;
            try (CloudSignIn session = CloudSignIn.start(network)) {
                session.app();
                Host.mediaStore(); // the device's media store, which both programs read
                Activity screen = session.launch(Integer.getInteger("secs", 120));
                System.out.println("Screen: " + screen.getClass().getName());
                Screens.print(screen.getWindow().getDecorView(), "  ");
            }
            return;
        }
        Application context = RuntimeEnvironment.getApplication();
        Host.mediaStore();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // the media hub is the launcher named Splash
        found.removeIf(r -> !r.activityInfo.name.equals("com.norritix.Splash"));
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher com.norritix.Splash in the manifest");
        }
        intent.setClassName(context, found.get(0).activityInfo.name);
        Activity screen = Screens.follow(context, intent, null, 60, null);
        System.out.println("Screen: " + screen.getClass().getName());
        Screens.print(screen.getWindow().getDecorView(), "  ");
    }
}

package start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

import cloud.CloudServer;
import wsg.SyncMlServer;
import wsg.WsgServer;

/**
 * A new user signs in to the cloud app as on a device: the stand-ins (cloud, wsg, SyncML) start on
 * loopback, the one setting (the debug properties file) is written before the app's SyncDrive starts,
 * then the app runs from its launcher under its own Application and graph, the permissions are allowed,
 * Continue is tapped and the screens are followed to the signed-in home screen.
 *
 * <p>The test class runs with {@code @LazyApplication(LazyApplication.LazyLoad.ON)}, so that SyncDrive
 * starts only after the setting is written:
 * <pre>
 * try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
 *     Activity home = session.signIn();   // MainMenuActivity; session.cloud, session.wsg, session.syncMl
 * }
 * </pre>
 */
public final class CloudSignIn implements AutoCloseable {

    /** The home screen a signed-in user comes to. */
    public static final String HOME = "com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity";

    /** The new user's e-mail address, typed where the sign-up asks for it. */
    public static final String EMAIL = "user@example.com";

    public final CloudServer cloud;
    public final WsgServer wsg;
    public final SyncMlServer syncMl;
    public final Host.Network network;
    private Application app;

    private CloudSignIn(Host.Network network) throws Exception {
        this.network = network;
        cloud = CloudServer.start();
        wsg = WsgServer.start();
        syncMl = SyncMlServer.start(wsg);
        wsg.setLocationUri(cloud.configUrl() + "/");
        wsg.onSignIn(account -> cloud.addAccount(account[0], account[1], account[2]));
    }

    /** Starts the stand-ins and writes the setting; SyncDrive must not have started yet. */
    public static CloudSignIn start(Host.Network network) throws Exception {
        CloudSignIn session = new CloudSignIn(network);
        session.writeSetting();
        return session;
    }

    /** The debug properties file on external storage, where the app's DebugProperties reads it. */
    private void writeSetting() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "syncdrive.debug.properties");
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write("sncconfig.url=" + cloud.configUrl() + "\n");
            writer.write("wsg.url=" + wsg.baseUrl() + "\n");
            writer.write("sync.url=" + syncMl.baseUrl() + "\n");
        }
    }

    /**
     * SyncDrive, started now if it has not been: the host binds its services, installs the phone's providers
     * and puts it on the network.
     */
    public Application app() throws Exception {
        if (app == null) {
            List<Service> services = Host.bindServices();
            Host.grantOwnPermissions();
            Host.logcat();
            app = RuntimeEnvironment.getApplication();
            Host.phoneProviders();
            Host.installed(app);
            Host.createServices(app, services);
            Host.network(app, network);
            Host.storage(app);
        }
        return app;
    }

    /** Runs the app from its launcher, taps Continue and follows the screens; returns where it rests. */
    public Activity launch(int seconds) throws Exception {
        return launch(seconds, HOME);
    }

    /** As {@link #launch(int)}, stopping at the screen named {@code end}. */
    public Activity launch(int seconds, String end) throws Exception {
        Application context = app();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        intent.setClassName(context,
                context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        return Screens.follow(context, intent, end, seconds, EMAIL, "Continue", "Accept", "Next", "Done");
    }

    /** Signs the new user in: the signed-in home screen, or an error naming where the app rested. */
    public Activity signIn() throws Exception {
        Activity screen = launch(90);
        if (!HOME.equals(screen.getClass().getName())) {
            throw new IllegalStateException("signed in to no home screen, rested at " + screen.getClass().getName());
        }
        return screen;
    }

    @Override
    public void close() {
        System.clearProperty("f1.emulate.sso_token"); // the device's SSO token goes with the run
        syncMl.stop();
        wsg.stop();
        cloud.stop();
    }
}

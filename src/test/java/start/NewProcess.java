package start;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

/**
 * The host's part: every test starts the app as a device starts it, in a new process. Robolectric
 * runs the tests in one JVM and keeps the classes' static fields, so the singletons the app keeps
 * per process (the contacts engine's databases and data snapshot, the contacts client's binding, the account
 * authenticator, the queue of background tasks) are dropped here before the test's application is
 * created. Registered in META-INF/services for Robolectric.
 */
public final class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // a device's shared storage is mounted: the app's public files root is on it
            Class.forName("org.robolectric.shadows.ShadowEnvironment", true, loader)
                    .getMethod("setExternalStorageState", String.class).invoke(null, "mounted");
            clear(loader, "com.torsavio.android.sync.provider.settings.SettingsDatabaseHelper", "instance");
            clear(loader, "com.torsavio.android.sync.provider.dataclasses.DataclassesDatabaseHelper", "instance");
            clear(loader, "com.torsavio.android.sync.glue.database.snapshot.DataSnapShotImpl", "instance");
            clear(loader, "com.bridato.syncdrive.android.model.nab.AccountAuthenticatorService", "theAccountAuthenticator");
            Class<?> client = Class.forName("com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper", false, loader);
            ((AtomicMarkableReference<?>) field(client, "SyncMgrRef").get(null)).set(null, false);
            ((AtomicBoolean) field(client, "bindInProgress").get(null)).set(false);
            // a new process has its own queue of background tasks: one an earlier test's app left
            // waiting (a sign-in callback waits for the first vault sync) holds up no other
            Class<?> asyncTask = Class.forName("android.os.AsyncTask", false, loader);
            Constructor<?> serial = Class.forName("android.os.AsyncTask$SerialExecutor", false, loader)
                    .getDeclaredConstructor();
            serial.setAccessible(true);
            asyncTask.getDeclaredMethod("setDefaultExecutor", Executor.class).invoke(null, serial.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("a new process for the test: " + e, e);
        }
    }

    private static void clear(ClassLoader loader, String type, String name) throws ReflectiveOperationException {
        field(Class.forName(type, false, loader), name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's sync manager: Robolectric records ContentResolver.requestSync and runs nothing, so
 * the host delivers a requested sync as the system does. It finds the program's service that
 * declares a sync adapter (the android.content.SyncAdapter action and meta-data) for the
 * authority and the account's type, binds it and starts the sync on its binder with the
 * request's extras, and waits for the adapter to report it finished.
 */
public final class SyncHost {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The services the host started that have not stopped. */
    private static final List<ServiceController<? extends Service>> RUNNING = new ArrayList<>();

    private SyncHost() {
    }

    /**
     * Runs the sync the program requested for the account and authority, if one is pending (the
     * requests that came since the last run go as one, with the newest extras); returns its result,
     * or null when none is pending. Robolectric counts the requests (a sync it reports active while
     * any is counted) and a cancelSync sets the count to 0; as a device's sync manager, the host takes
     * the requests it ran off the count, so a finished sync is no longer active and every request
     * made later is pending, as a request made while the sync ran is.
     */
    public static SyncResult deliver(Context context, Account account, String authority, long timeoutSeconds)
            throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        if (status == null || status.syncRequests <= 0) {
            return null;
        }
        int taken = status.syncRequests;
        Bundle requested = status.syncExtras;
        try {
            return run(context, account, authority, requested, timeoutSeconds);
        } finally {
            // a request made while it ran (its own extras) stays pending
            status.syncRequests = Math.max(status.syncExtras == requested ? 0 : 1, status.syncRequests - taken);
        }
    }

    private static SyncResult run(Context context, Account account, String authority, Bundle requested,
            long timeoutSeconds) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo found : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (declares(context, found, account.type, authority)) {
                intent.setClassName(context, found.serviceInfo.name);
                Service service = Robolectric.buildService(
                        Class.forName(found.serviceInfo.name).asSubclass(Service.class), intent).create().get();
                IBinder binder = service.onBind(intent);
                SyncResult[] result = new SyncResult[1];
                CountDownLatch finished = new CountDownLatch(1);
                ISyncContext syncContext = new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult syncResult) {
                        result[0] = syncResult;
                        finished.countDown();
                    }
                };
                Bundle extras = requested == null ? new Bundle() : new Bundle(requested);
                // the sync manager calls as the system; the adapter ignores any other caller
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                try {
                    ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, authority, account, extras);
                } finally {
                    ShadowBinder.setCallingUid(Process.myUid());
                }
                long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
                while (finished.getCount() > 0 && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                    runStartedServices(context);
                    finished.await(20, TimeUnit.MILLISECONDS);
                }
                if (result[0] == null) {
                    throw new IllegalStateException("the sync adapter of " + authority + " did not finish");
                }
                return result[0];
            }
        }
        throw new IllegalStateException("no sync adapter declared for " + authority + " and " + account.type);
    }

    /**
     * The system runs the services the program started meanwhile and ends those that stopped
     * themselves (Robolectric only records a start and a stop).
     */
    public static void runStartedServices(Context context) throws Exception {
        Application app = (Application) context.getApplicationContext();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() != null) {
                RUNNING.add(Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().startCommand(0, 1));
            }
        }
        for (Iterator<ServiceController<? extends Service>> running = RUNNING.iterator(); running.hasNext(); ) {
            ServiceController<? extends Service> service = running.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                running.remove();
                service.destroy();
            }
        }
    }

    /** Whether the service's sync-adapter meta-data names the authority and the account type. */
    private static boolean declares(Context context, ResolveInfo found, String accountType, String authority)
            throws Exception {
        try (XmlResourceParser parser = found.serviceInfo.loadXmlMetaData(context.getPackageManager(),
                "android.content.SyncAdapter")) {
            if (parser == null) {
                return false;
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "sync-adapter".equals(parser.getName())) {
                    return authority.equals(value(context, parser, "contentAuthority"))
                            && accountType.equals(value(context, parser, "accountType"));
                }
            }
        }
        return false;
    }

    private static String value(Context context, XmlResourceParser parser, String name) {
        int resource = parser.getAttributeResourceValue(ANDROID, name, 0);
        return resource != 0 ? context.getString(resource) : parser.getAttributeValue(ANDROID, name);
    }
}

package zzsmoke;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NabSmoke {
    static final String U = "com.bridato.syncdrive.android.ui.";

    private void report(String what, Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        System.out.println("SMOKE FAIL " + what + ": " + root);
        int n = 0;
        for (StackTraceElement e : root.getStackTrace()) {
            if (e.getClassName().startsWith("com.bridato") || e.getClassName().startsWith("com.minonia")) {
                System.out.println("    at " + e);
                if (++n > 5) break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void service(String name, Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(U + name);
            org.robolectric.android.controller.ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
            if (intent != null) c.startCommand(0, 1);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            c.destroy();
            System.out.println("SMOKE OK " + name);
        } catch (Throwable t) { report(name, t); }
    }

    private void receiver(String name, Intent intent) {
        try {
            BroadcastReceiver r = (BroadcastReceiver) Class.forName(U + name).getDeclaredConstructor().newInstance();
            r.onReceive(RuntimeEnvironment.getApplication(), intent);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            System.out.println("SMOKE OK " + name);
        } catch (Throwable t) { report(name, t); }
    }

    @SuppressWarnings("unchecked")
    private void activity(String name, Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(U + name);
            intent.setClass(RuntimeEnvironment.getApplication(), cls);
            org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            c.pause().stop().destroy();
            System.out.println("SMOKE OK " + name);
        } catch (Throwable t) { report(name, t); }
    }

    @Test public void musicService() { service("musicplayer.MusicService", new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.TOGGLE_PLAYBACK")); }
    @Test public void castNotification() { service("cast.CastNotificationService", new Intent()); }
    @Test public void smsReceiverService() { service("messaging.SmsReceiverService", new Intent("com.android.mms.transaction.SEND_MESSAGE")); }
    @Test public void musicIntent() { receiver("musicplayer.MusicIntentReceiver", new Intent("android.media.AUDIO_BECOMING_NOISY")); }
    @Test public void diagnostic() { receiver("receiver.DiagnosticTimeOutReceiver", new Intent()); }
    @Test public void logout() { receiver("receiver.LogoutReceiver", new Intent()); }
    @Test public void storageUpgrade() { receiver("receiver.StorageUpgradeActionReceiver", new Intent()); }
    @Test public void castAction() { receiver("cast.CastManagerActionReceiver", new Intent()); }
    @Test public void deepLink() { activity("deeplinking.DeepLinkingActivity", new Intent(Intent.ACTION_VIEW, Uri.parse("vzcloud://photos"))); }
    @Test public void photosDeepLink() { activity("deeplinking.PhotosAndVideosDeeplinkingActivity", new Intent(Intent.ACTION_VIEW)); }
    @Test public void printDeepLink() { activity("deeplinking.PrintServiceDeepLinking", new Intent(Intent.ACTION_VIEW)); }
    @Test public void errorDialog() { activity("nab.util.ErrorDialogActivity", new Intent()); }
    @Test public void snapshot() { activity("nab.ContactSnapshotFoundActivity", new Intent()); }
    @Test public void tabletSignUp() { activity("nab.TabletSignUpFlowDataClasses", new Intent()); }
    @Test public void signUpStep() { activity("nab.SignUpFlowStepDataClasses", new Intent()); }
    @Test public void vzTosDetail() { activity("nab.VzSelectTosDetailActivity", new Intent()); }
    @Test public void selectsLoading() { activity("nab.SelectsLoading", new Intent()); }
    @Test public void redeem() { activity("nab.ReedemNow", new Intent()); }
    @Test public void permissionDialog() { activity("permission.activities.PermissionDialogActivity", new Intent()); }
}
